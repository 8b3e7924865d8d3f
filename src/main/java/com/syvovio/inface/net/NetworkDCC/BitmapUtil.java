package com.syvovio.inface.net.NetworkDCC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtil {
    /**
     * Base64 text of an encoded image to a Bitmap; null when it is no image.
     */
    public static Bitmap string2Bitmap(String str) {
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
