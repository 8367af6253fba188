package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad request class of Google's mobile ads library
 * (com.google.android.gms.ads.AdRequest), which no registry here serves. It holds only what the
 * app reads: the test device id that stands for any emulator (model.AppConst.adTestDevice).
 * No ads are requested or shown.
 */
public class AdRequest {

    /**
     * Test device id that stands for every emulator
     */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";
}
