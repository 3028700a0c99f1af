package com.teldario.turgoscope;

import static com.teldario.turgoscope.AppHost.backend;
import static com.teldario.turgoscope.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldario.turgoscope.activity.HomeActivity;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.bean.DataBean;
import com.teldario.turgoscope.curve.ChartView_lei;
import com.teldario.turgoscope.curve.ChartView_wai;
import com.teldario.turgoscope.standin.MeterStandIn;
import com.teldario.turgoscope.util.PreferenceUtils;
import com.teldario.turgoscope.util.TimeMethodUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to date readings back from now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Taken one minute before the test runs, so a reading stamped now is already in the past when
     * it is added and fetched.
     */
    private final long now = System.currentTimeMillis() - 60000;
    private HomeActivity home;
    private int account;

    @Before
    public void setUp() throws Exception {
        AppHost.boot("1.0");
        // The signed-in account's id; every backend call and cache key below is built from it.
        account = AppHost.signedIn("13833330000", "secret1");
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private void reading(int member, long at, int high, int low, int heart) throws Exception {
        AppHost.call("add_bloodpressure", new JSONObject().put("accountid", account).put("memberid", member)
                .put("datetime", at).put("bloodpressure_high", high).put("bloodpressure_low", low).put("heart_rate", heart));
    }

    /** Home on the records tab once the week's readings of the first member are in. */
    private void records(int members, int weekReadings) throws Exception {
        home = AppHost.launch(HomeActivity.class, new Intent());
        // Switching tabs waits until the member list holds the expected count and the backend's
        // pushSign for this account is 1.
        AppHost.waitFor(() -> MyApplication.params.size() == members && backend.pushSign(account) == 1);
        AppHost.pass(100);
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_record);
        // Returns only once listDatas holds exactly weekReadings entries, so callers must pass the
        // number of the first member's readings that fall in the last week.
        AppHost.waitFor(() -> MyApplication.listDatas.size() == weekReadings);
        AppHost.pass(100);
    }

    /**
     * Clicking iv_list switches the records tab to its list view; the ListView is looked up only
     * after the click.
     */
    private ListView list() {
        click(home, R.id.iv_list);
        AppHost.pass(100);
        return (ListView) home.findViewById(R.id.lv_data);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the DataBean stored under the key for this range and member; when nothing is stored it
     * returns an empty list, so a size of 0 means that range was not cached.
     */
    @SuppressWarnings("unchecked")
    private static List<DataBean.ListData> cached(String range, int member) {
        DataBean bean = (DataBean) PreferenceUtils.getObjectFromShare(AppHost.app(),
                MyApplication.getMyApplication().getMemberDataKey(range, member));
        return bean == null ? new ArrayList<>() : bean.getParams();
    }

    @Test
    public void rangesFetchTheirSpanAndAreCachedPerMember() throws Exception {
        int dad = AppHost.member(account, "Dad");
        int mum = AppHost.member(account, "Mum");
        reading(dad, now, 120, 80, 70);
        reading(dad, now - 10 * DAY, 130, 85, 72);
        reading(dad, now - 100 * DAY, 140, 88, 75);
        reading(mum, now, 110, 70, 65);
        // Two members, and Dad's week holds only the reading at now; the readings 10 and 100 days
        // back fall outside it.
        records(2, 1);
        click(home, R.id.rl_month);
        // The month range adds the reading 10 days back: 2 in all.
        AppHost.waitFor(() -> MyApplication.listDatas.size() == 2);
        click(home, R.id.rl_year);
        // The year range also takes the reading 100 days back: 3 in all.
        AppHost.waitFor(() -> MyApplication.listDatas.size() == 3);
        assertEquals(1, cached(RecordFragmentKeys.WEEK, dad).size());
        assertEquals(2, cached(RecordFragmentKeys.MONTH, dad).size());
        assertEquals(3, cached(RecordFragmentKeys.YEAR, dad).size());

        // Until the data changes, a range is shown from its cache.
        AppHost.call("delete_bloodpressure", new JSONObject().put("presid", "1"));
        // This click follows a delete on the backend, yet listlocal must still hold the 2 month
        // entries.
        click(home, R.id.rl_month);
        AppHost.pass(500);
        assertEquals(2, MyApplication.listlocal.size());

        // Choosing another member in the measure tab switches the records to that member.
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.vp_icons)).setCurrentItem(1);
        AppHost.pass(100);
        click(home, R.id.rl_week);
        // Mum's week cache fills with her single reading, which carries 110 as its high value.
        AppHost.waitFor(() -> cached(RecordFragmentKeys.WEEK, mum).size() == 1);
        assertEquals(110, (int) MyApplication.listDatas.get(0).getBloodpressure_high());
        // Dad's week cache is untouched by Mum's fetch, because each cache key includes the
        // member.
        assertEquals(1, cached(RecordFragmentKeys.WEEK, dad).size());
    }

    /** The range names RecordFragment caches under. */
    private static final class RecordFragmentKeys {
        /**
         * Reusing RecordFragment's own constants keeps these keys identical to the ones it writes
         * under.
         */
        static final String WEEK = com.teldario.turgoscope.fragment.RecordFragment.DATA_WEEK;
        static final String MONTH = com.teldario.turgoscope.fragment.RecordFragment.DATA_MONTH;
        static final String YEAR = com.teldario.turgoscope.fragment.RecordFragment.DATA_YEAR;
    }

    /**
     * Draws the view into a fixed 480×300 bitmap and returns every string the ShadowCanvas
     * recorded, in the order drawn.
     */
    private static List<String> drawnTexts(View view) {
        Bitmap bitmap = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void curveDrawsTheAxesAndEachReading() throws Exception {
        int dad = AppHost.member(account, "Dad");
        reading(dad, now - 2 * DAY, 125, 82, 71);
        reading(dad, now, 135, 86, 74);
        records(1, 2);
        ViewGroup axes = (ViewGroup) home.findViewById(R.id.relaer_lei_curve);
        ViewGroup curve = (ViewGroup) home.findViewById(R.id.relaer_wai_curve);
        assertTrue(axes.getChildAt(0) instanceof ChartView_lei);
        assertTrue(curve.getChildAt(0) instanceof ChartView_wai);
        List<String> axisTexts = drawnTexts(axes.getChildAt(0));
        // The axis view must draw labels from 180 down to 30 in steps of 30, plus "1" and "31".
        assertTrue(axisTexts.containsAll(List.of("180", "150", "120", "90", "60", "30", "1", "31")));
        List<String> points = drawnTexts(curve.getChildAt(0));
        for (long at : new long[]{now - 2 * DAY, now}) {
            // The first part of the formatted time gives characters 5 to 9, with dashes turned
            // into slashes; the second part gives its first five characters. Each reading's point
            // must show both.
            String[] t = TimeMethodUtils.convertTotime(at).split(" ");
            assertTrue(points.contains(t[0].substring(5, 10).replace("-", "/")));
            assertTrue(points.contains(t[1].substring(0, 5)));
        }
    }

    @Test
    public void listShowsNewestFirstAndATappedRowAtTheTop() throws Exception {
        int dad = AppHost.member(account, "Dad");
        reading(dad, now - 3 * DAY, 190, 115, 80);
        reading(dad, now, 120, 80, 70);
        reading(dad, now - DAY, 85, 55, 60);
        reading(dad, now - 2 * DAY, 170, 105, 75);
        // Readings are added out of order; the list must show them newest first: 120 at now, then
        // 85, 170 and 190 at one, two and three days back.
        records(1, 4);
        ListView list = list();
        assertEquals(4, list.getAdapter().getCount());
        String[] expected = {"120", "85", "170", "190"};
        // One expected status colour for each row, in the same order as expected.
        int[] colours = {Color.parseColor("#7CDE56"), Color.parseColor("#4794EE"), Color.parseColor("#FD514C"), Color.parseColor("#F01E1E")};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], text(row, R.id.tv_high));
            assertEquals(colours[i], ((TextView) row.findViewById(R.id.tv_status)).getCurrentTextColor());
        }
        String[] newest = TimeMethodUtils.convertTotime(now).split(" ");
        assertEquals(newest[0].substring(5, 10).replace("-", "/"), text(list.getChildAt(0), R.id.tv_date));
        assertEquals(newest[1].substring(0, 5), text(list.getChildAt(0), R.id.tv_clock));

        // Row 1 is the 85/55/60 reading, one day back; tapping it puts its three values into the
        // detail fields above.
        list.getChildAt(1).performClick();
        AppHost.pass(100);
        assertEquals("85", text(home.getWindow().getDecorView(), R.id.tv_high_d));
        assertEquals("55", text(home.getWindow().getDecorView(), R.id.tv_low_d));
        assertEquals("60", text(home.getWindow().getDecorView(), R.id.tv_heart_d));
    }

    @Test
    public void longPressDeletesAReadingEverywhere() throws Exception {
        int dad = AppHost.member(account, "Dad");
        reading(dad, now - DAY, 130, 85, 72);
        reading(dad, now, 120, 80, 70);
        records(1, 2);
        ListView list = list();
        // Row 0 is the newest reading (120); a long press opens the dialog, and tv_sure confirms
        // the delete.
        list.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // The backend deletes first; the list and Dad's week cache follow once its answer is
        // handled.
        AppHost.waitFor(() -> backend.readingCount(dad) == 1);
        AppHost.waitFor(() -> MyApplication.listDatas.size() == 1 && cached(RecordFragmentKeys.WEEK, dad).size() == 1);
        AppHost.pass(100);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("130", text(list.getChildAt(0), R.id.tv_high));
        assertEquals(130, (int) cached(RecordFragmentKeys.WEEK, dad).get(0).getBloodpressure_high());
        assertEquals(130, (int) MyApplication.listDatas.get(0).getBloodpressure_high());
    }

    @Test
    public void twoDeletesConfirmedBeforeTheAnswersRemoveTheirOwnRows() throws Exception {
        int dad = AppHost.member(account, "Dad");
        reading(dad, now - 2 * DAY, 140, 88, 75);
        reading(dad, now - DAY, 130, 85, 72);
        reading(dad, now, 120, 80, 70);
        records(1, 3);
        ListView list = list();
        // Both deletes, on rows 0 and 1 (120 and 130), are confirmed while the lock is held, so
        // work that locks backend cannot run between them.
        synchronized (backend) {
            for (int row = 0; row < 2; row++) {
                list.getChildAt(row).performLongClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
            }
        }
        // Sleeping outside the lock lets that waiting work go on before the check.
        Thread.sleep(300);
        synchronized (backend) {
            AppHost.pass(100);
            // Only the 140 reading, two days back, may remain, so each delete must have removed
            // its own row.
            assertEquals(1, MyApplication.listDatas.size());
            assertEquals(140, (int) MyApplication.listDatas.get(0).getBloodpressure_high());
        }
    }

    @Test
    public void tappingTheShownRangeAgainKeepsItsReadings() throws Exception {
        int dad = AppHost.member(account, "Dad");
        reading(dad, now, 120, 80, 70);
        records(1, 1);
        // Switches to the list view; tapping the week range that is already shown must not clear
        // its readings.
        list();
        click(home, R.id.rl_week);
        AppHost.pass(100);
        click(home, R.id.iv_curve);
        assertEquals("120", text(home.getWindow().getDecorView(), R.id.tv_high_d));
    }

    @Test
    public void aMemberSwitchDuringAFetchKeepsEachMembersStoredReadings() throws Exception {
        int dad = AppHost.member(account, "Dad");
        int mum = AppHost.member(account, "Mum");
        reading(dad, now, 120, 80, 70);
        reading(mum, now, 110, 70, 65);
        records(2, 1);
        android.support.v4.view.ViewPager icons = (android.support.v4.view.ViewPager) home.findViewById(R.id.vp_icons);
        icons.setCurrentItem(1);
        AppHost.pass(100);
        click(home, R.id.rl_week);
        AppHost.waitFor(() -> cached(RecordFragmentKeys.WEEK, mum).size() == 1);
        // Back on Dad, with Mum's week already cached.
        icons.setCurrentItem(0);
        AppHost.pass(100);
        // The month fetch for Dad starts, and the member switches to Mum while the lock is held,
        // so the switch comes before any work that locks backend.
        synchronized (backend) {
            click(home, R.id.rl_month);
            icons.setCurrentItem(1);
            AppHost.pass(100);
        }
        // Dad's month fetch still lands under Dad's key despite the switch.
        AppHost.waitFor(() -> cached(RecordFragmentKeys.MONTH, dad).size() == 1);
        DatabaseDao dao = new DatabaseDao(home);
        // The local database must hold exactly one reading for each member, searched over the time
        // range 0 to Long.MAX_VALUE.
        assertEquals(1, dao.findNetDataById(String.valueOf(account), mum, 0, Long.MAX_VALUE).size());
        assertEquals(1, dao.findNetDataById(String.valueOf(account), dad, 0, Long.MAX_VALUE).size());
    }

    @Test
    public void aNewMeasurementShowsInTheRecords() throws Exception {
        int dad = AppHost.member(account, "Dad");
        reading(dad, now - DAY, 130, 85, 72);
        records(1, 1);
        MeterStandIn meter = new MeterStandIn(MeterStandIn.NAME_001, "00:11:22:33:44:66");
        AppHost.link(meter);
        AppHost.pass(100);
        meter.setReading(118, 76, 64);
        click(home, R.id.iv_start);
        AppHost.pass(1500);
        // The new reading first shows in the measure tab's detail fields.
        assertEquals("118", text(home.getWindow().getDecorView(), R.id.tv_high_d));
        // The records tab picks the reading up as a second week entry, and the list shows it first
        // as the newest.
        AppHost.waitFor(() -> MyApplication.listDatas.size() == 2);
        AppHost.pass(100);
        ListView list = list();
        assertEquals("118", text(list.getChildAt(0), R.id.tv_high));
    }
}
