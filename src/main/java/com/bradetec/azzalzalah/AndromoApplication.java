/*
 * Application subclass that installs MultiDex before anything else runs, then in onCreate disables
 * the leak watcher, caches the resources and application context in static fields, starts the
 * interstitial controller, and touches the tracker and alarm scheduler holders so both singletons
 * exist from launch.
 */
package com.bradetec.azzalzalah;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication
	extends AirBopApplication {

	@Override
	protected void attachBaseContext(
		Context base) {

		super.attachBaseContext(base);
		// MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
		// be loaded by the code that follows.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.watcher = RefWatcher.DISABLED;

		resources = getResources();
		appContext = getApplicationContext();

		// make sure the tracker singleton exists
		Tracker tracker = Tracker.Holder.INSTANCE;

		InterstitialController.initialize(this);

		// make sure the alarm scheduler singleton exists
		AlarmScheduler scheduler = AlarmScheduler.Holder.INSTANCE;
	}
	
	private static Resources resources;

	/**
	 * Package-private and static; it stays null until onCreate has run.
	 */
	static Context appContext;

	private RefWatcher watcher;

}
