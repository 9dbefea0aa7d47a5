/*
 * Stand-in for the speech SDK's synthesizer entry point (a cloud speech service, not served by
 * any registry here). init signs in to the cloud, which is not there: nothing to do.
 */
package com.myhexin.synthesize.library;

import android.content.Context;

public class SynthesizeSdk {
    public static void init(Context context, String appId, String appKey) {
    }
}
