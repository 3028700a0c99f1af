/*
 * Converts between byte arrays and lower-case hex text, between bitmaps and PNG bytes, and cuts a
 * bitmap into a centred circular image. Every method is static and stands alone; the hex pair also
 * serves MD5 digests in Tools and hex decoding in StringUtils.
 */
package com.teldario.turgoscope.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class BitMapTools {

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // Two hex digits per byte; (b >> 4) & 0xF takes the high nibble even for negative bytes,
        // e.g. (byte) 0xFE gives 'f' then 'e'.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // Null or empty input gives null, not an empty array.
        if (hex == null || hex.equals("")) {
            return null;
        }
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            // hi << 4 | lo rebuilds the byte, e.g. "7f" gives 7 << 4 | 15 = 127; values above 127
            // wrap negative through the cast, so "fe" becomes -2.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    public static byte[] convertBitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    // Returns null when there are no bytes or they do not decode.
    public static Bitmap convertBytesToBimap(Context context, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // A circle-clipped square copy, side = min(width, height), cut from the centre.
    public static Bitmap toRoundBitmap2(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The shorter side sets the output size, e.g. a 200x120 bitmap gives a 120x120 result.
        int side = Math.min(w, h);
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so pixels outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        // SRC_IN keeps source pixels only where the circle already drawn is opaque, which clips
        // the picture to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the crop: for 200x120, left = (200 - 120) / 2 = 40 and top = 0, so source
        // columns 40 to 160 are drawn.
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        Rect src = new Rect(left, top, left + side, top + side);
        Rect dst = new Rect(0, 0, side, side);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
