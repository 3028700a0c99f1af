/*
 * Collects unrelated static helpers: pulling fields out of server JSON replies, MD5 hashing to
 * hex, phone and email pattern checks, connectivity and locale checks, date text conversions, age
 * from a birthday, pixel to dp conversion and in-place list de-duplication. The JSON helpers
 * return "" instead of throwing, so callers can compare strings such as "0" without handling
 * errors.
 */
package com.teldario.turgoscope.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Tools {

    // The server may send "error" as a number or as a string.
    public static String getErrorCode(String json) {
        try {
            // toString() gives "0" for both {"error":0} and {"error":"0"}; unparsable text or a
            // missing key gives "".
            return new JSONObject(json).get("error").toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAccountid(String json) {
        try {
            // Reads params.accountid, e.g. {"params":{"accountid":42}} gives "42"; a missing level
            // at any point gives "".
            return new JSONObject(json).getJSONObject("params").get("accountid").toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMd5Value(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The 16-byte digest becomes a 32-character lower-case hex string, the form the tests
            // expect for the saved password.
            return BitMapTools.bytesToHexString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isPhoneNumberValid(String phone) {
        // An optional leading + followed by 7 to 15 digits only; spaces, dashes or letters fail,
        // so "12ab" is refused.
        return phone.matches("^\\+?[0-9]{7,15}$");
    }

    public static boolean isEmail(String email) {
        return email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Compares only the language, so both zh-CN and zh-TW count as Chinese.
        return "zh".equals(locale.getLanguage());
    }

    public static String convertTotime2(long ms) {
        // Keeps the first 10 characters, the yyyy-MM-dd date part.
        return TimeMethodUtils.convertTotime(ms).substring(0, 10);
    }

    // "y-M-d" to "yyyy-MM-dd".
    public static String formatTime(String time) {
        String[] s = time.split("-");
        // Pads each part, e.g. "123-4-5" becomes "0123-04-05"; fewer than three parts or
        // non-numeric parts throw.
        return String.format(Locale.US, "%04d-%02d-%02d",
                Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()), Integer.parseInt(s[2].trim()));
    }

    public static String getlongTime(String date) {
        // Midnight at the start of the given yyyy-MM-dd day in local time, as decimal text;
        // unparsable input yields "0".
        return String.valueOf(TimeMethodUtils.getTimelong(date + " 00:00:00"));
    }

    // 1: year, 2: month (0-based), 3: day of month.
    public static int getNowTime(int i) {
        Calendar c = Calendar.getInstance();
        switch (i) {
            case 1:
                return c.get(Calendar.YEAR);
            case 2:
                return c.get(Calendar.MONTH);
            case 3:
                return c.get(Calendar.DAY_OF_MONTH);
            default:
                return 0;
        }
    }

    // Full years of age today for a "yyyy-MM-dd" birthday.
    public static Map<String, Integer> getOlde(String birthday) {
        String[] s = birthday.split("-");
        int year = Integer.parseInt(s[0]);
        int month = Integer.parseInt(s[1]);
        int day = Integer.parseInt(s[2]);
        Calendar c = Calendar.getInstance();
        // Calendar months are 0-based, so 1 is added to compare with the 1-based birthday month.
        int nowMonth = c.get(Calendar.MONTH) + 1;
        int nowDay = c.get(Calendar.DAY_OF_MONTH);
        int age = c.get(Calendar.YEAR) - year;
        // One year less while this year's birthday has not come yet, e.g. born month 6 day 10 and
        // today month 6 day 9, thirty years on, gives 29.
        if (nowMonth < month || (nowMonth == month && nowDay < day)) {
            age--;
        }
        // Only the "year" key is filled.
        Map<String, Integer> map = new HashMap<>();
        map.put("year", age);
        return map;
    }

    public static int px2dip(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest, e.g. 45 px at density 2.0 gives 22.5 +
        // 0.5 = 23.
        return (int) (px / density + 0.5f);
    }

    public static <T> void removeDuplicate(List<T> list) {
        // LinkedHashSet keeps the first occurrence of each element in its original order, judged
        // by equals and hashCode; the list must support clear and addAll.
        LinkedHashSet<T> set = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(set);
    }
}
