/*
 * Callback that receives the new ActivityState when the activity's state changes.
 */
package com.orange.otvp;

public interface StateListener {
    public abstract void onStateChanged(ActivityState activitystate);
}
