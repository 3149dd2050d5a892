// Stand-in for React Native's ReactContextBaseJavaModule: base class of a native module, holding
// its ReactApplicationContext.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext context;

    public ReactContextBaseJavaModule(ReactApplicationContext context) {
        this.context = context;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return context;
    }

    public abstract String getName();

    public Map<String, Object> getConstants() {
        return null;
    }
}
