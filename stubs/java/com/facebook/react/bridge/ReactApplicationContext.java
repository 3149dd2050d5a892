// Stand-in for React Native's ReactApplicationContext: the Android context a native module gets.
// This app has no React Native host; here it simply wraps an Android Context.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
