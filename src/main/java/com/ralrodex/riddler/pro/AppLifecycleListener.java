/*
 * Watches lifecycle events: each ON_STOP sets the static RiddlerHelper.loginDone to true, while
 * ON_START is observed but does nothing.
 */
package com.ralrodex.riddler.pro;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

class AppLifecycleListener implements LifecycleObserver {
    public AppLifecycleListener() {
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        RiddlerHelper.loginDone=true;
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
    }
}
