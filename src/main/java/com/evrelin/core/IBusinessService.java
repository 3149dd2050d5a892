/*
 * Declares a start step that receives an Activity, and a destory step.
 */
package com.evrelin.core;

import android.app.Activity;

public interface IBusinessService {
    void start(Activity activity);

    void destory();
}
