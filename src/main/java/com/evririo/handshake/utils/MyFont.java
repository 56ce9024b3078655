/*
 * Loads each of three typefaces from bundled font assets on first request and caches it in a
 * static field, so later calls return that same instance.
 */
package com.evririo.handshake.utils;

import android.content.Context;
import android.graphics.Typeface;

public class MyFont {
    private static Typeface tfl, tfm, tfb;

    public static Typeface getTypeFaceLight(Context mContext) {
        // The Context is only read on this first load; later calls ignore whichever Context is
        // passed.
        if (tfl == null) {
             tfl = Typeface.createFromAsset(mContext.getAssets(), "fonts/DINNeuzeitGroteskStd-Light.otf");
        }
        return tfl;
    }

    public static Typeface getTypeFaceMedium(Context mContext) {
        if (tfm == null) {
            tfm = Typeface.createFromAsset(mContext.getAssets(), "fonts/DINMittelschriftStd.otf");
        }
        return tfm;
    }

    public static Typeface getTypeFaceBold(Context mContext){
        if(tfb == null){
            tfb = Typeface.createFromAsset(mContext.getAssets(), "fonts/DINNeuzeitGroteskStd-BdCond.otf");
        }
        return tfb;
    }


}
