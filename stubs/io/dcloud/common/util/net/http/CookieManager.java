/*
 * Stand-in for the uni-app runtime's cookie class, which the host app ships and which can't be had
 * here. It holds only the static method that CookieBootstrapProvider.bootstrap calls by reflection,
 * and leaves a log line so a test can see that it was called and with which context.
 */
package io.dcloud.common.util.net.http;

import android.content.Context;
import android.util.Log;

public class CookieManager {

    public static void initCookieConfig(Context context) {
        Log.i("DCloudCookieManager", "initCookieConfig " + context);
    }
}
