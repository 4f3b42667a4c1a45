/*
 * Routes process lifecycle events to ApplicationLifeCycle: ON_START calls onMoveToForeground and
 * ON_STOP calls onMoveToBackground, while other events are ignored.
 */
package com.wl.usrapp;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ApplicationLifeCycle_LifecycleAdapter implements GeneratedAdapter {
    final ApplicationLifeCycle receiver;

    ApplicationLifeCycle_LifecycleAdapter(ApplicationLifeCycle receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls made for any event return at once, since neither handler listens to every event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger present, a handler runs only when the logger approves that method name
            // for this dispatch.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.receiver.onMoveToForeground();
                return;
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP && (!hasLogger || logger.approveCall("onMoveToBackground", 1))) {
            this.receiver.onMoveToBackground();
        }
    }
}
