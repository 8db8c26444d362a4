/*
 * Stand-in for SafeDK's BrandSafetyUtils (an ad-monitoring SDK that no registry serves). Only the
 * member the module calls: detectAdClick checks nothing, so the intent is started as given.
 */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {

    public static void detectAdClick(Intent intent, String packageName) {
    }
}
