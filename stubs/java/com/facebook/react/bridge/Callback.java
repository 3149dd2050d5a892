// Stand-in for React Native's bridge Callback: a JavaScript callback a native module answers once.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
