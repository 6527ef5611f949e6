/*
 * At process start, registers an AppLifecycleListener with the process-wide lifecycle, so the
 * listener sees the app as a whole start and stop.
 */
package com.ralrodex.riddler.pro;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;

public class RiddlerApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
	}
}
