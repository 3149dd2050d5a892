// Stand-in for the Baidu map SDK's SDKInitializer: there is no native map engine to start, so
// initialize only records the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context c) {
        context = c;
    }
}
