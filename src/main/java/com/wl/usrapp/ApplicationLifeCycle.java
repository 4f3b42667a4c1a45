/*
 * Keeps a process-wide static flag that ON_START sets and ON_STOP clears, logging each change.
 */
package com.wl.usrapp;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Observes the whole process (ProcessLifecycleOwner) through ApplicationLifeCycle_LifecycleAdapter
 * and records whether the app is in the foreground.
 */
public class ApplicationLifeCycle implements LifecycleObserver {

    /**
     * Stays false until the first ON_START arrives, so code that reads it earlier sees the app as
     * backgrounded.
     */
    public static boolean inForeground;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        inForeground = true;
        Log.d("ApplicationLifeCycle", "App moved to foreground");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        inForeground = false;
        Log.d("ApplicationLifeCycle", "App moved to background");
    }
}
