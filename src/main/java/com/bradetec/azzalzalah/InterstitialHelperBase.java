/*
 * Base for interstitial ad helpers that runs a caller's action at one chosen moment around an ad.
 * The moment is picked by the subclass's getState(). show() stores the action, then the
 * BEFORE_SHOW, AFTER_SHOW or failure path, or the later onAdClosed/onAdFailed callbacks, run it
 * and refresh InterstitialState. Separately, static helpers register one broadcast receiver that
 * records the audio item reported when the audio service pauses.
 */
package com.bradetec.azzalzalah;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;

	/**
	 * Static, so this flag is shared by every helper instance.
	 */
	static boolean shown;
	/**
	 * Holds the action from the latest show() call, replacing any earlier one that never ran.
	 */
	private Runnable pendingAction;
	static Context appContext;
	// the item reported by the service when it paused.
	static AudioItem pausedItem;
	// set while waiting for the service to report the paused item.
	static boolean awaitingPausedItem;

	private static AudioServiceReceiver stateReceiver;

	static void registerStateReceiver(Context c) {
        // The null check keeps repeated calls from registering a second receiver.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradetec.azzalzalah.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            c.registerReceiver(stateReceiver, filter);
        }
	}

    static void unregisterStateReceiver(Context c) {
	    if (stateReceiver != null) {
	        try {
	            c.unregisterReceiver(stateReceiver);
	        } catch (IllegalArgumentException e) {
	        	e.printStackTrace();
	        }
	        // Cleared even if unregistering threw, so a later registerStateReceiver can register
	        // again.
	        stateReceiver = null;
	    }
	}
	
	// runs the pending action once and clears it.
	private void runPendingAction() {
    	if (pendingAction != null) {
    		pendingAction.run();
    		// Cleared after running, so every later trigger in the same show cycle finds nothing
    		// to run.
    		pendingAction = null;
    	}
	}

	protected abstract int getState();
	
	protected abstract boolean canShow(Activity act);
	
	public final boolean show(Activity act, Runnable onClose) {
    	// Stored first so that whichever timing path applies can find it.
    	pendingAction = onClose;
    	// in this mode the pending action runs before the ad is shown
    	if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
    		InterstitialState.refresh();
    	}
        boolean result = tryShow(act);
    	// A failed show also runs the action, so the caller is not left waiting. With BEFORE_SHOW
    	// the action already ran and was cleared, so only the refresh repeats.
    	if (!result || getState() == ActionTiming.AFTER_SHOW) {
    		runPendingAction();
    		InterstitialState.refresh();
    	}
        return result;
	} 
	
	protected abstract boolean isLoaded();

	protected abstract boolean tryShow(Activity act);

	protected void onDismissed(Activity act) {}
	
	protected final void onAdClosed() {
		// ON_CLOSE_OR_FAIL runs the action here and in onAdFailed, but it runs at most once
		// because it is cleared.
		if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAIL)
			runPendingAction();
		InterstitialState.refresh();
	}
	
	protected final void onAdFailed() {
		if (getState() == ActionTiming.ON_CLOSE_OR_FAIL)
			runPendingAction();
		InterstitialState.refresh();
	}

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.bradetec.azzalzalah.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String currentAction = intent.getStringExtra("com.bradetec.azzalzalah.extra.STATE");
                // The state extra holds a PlaybackState constant name, parsed back with valueOf.
                switch (AudioService.PlaybackState.valueOf(currentAction)) {
                    case Paused:
                        // Takes only the first paused item after a request, then stops listening
                        // for it.
                        if (awaitingPausedItem) {
                            pausedItem = intent.getParcelableExtra("com.bradetec.azzalzalah.extra.CURRENT_ITEM");
                            awaitingPausedItem = false;
                        }
                        break;
                }
            }
        }
	}
}
