package com.velralio.app;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/*
 * MainThreadBus
 * This bus allows publishing on the non-main thread.
 * This causes the posting to occur on the main thread.
 */
public final class BusProvider extends Bus {


	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final BusProvider instance = new BusProvider();

	public static BusProvider getInstance() {
		return instance;
	}

	private BusProvider() {
		// ANY turns off Otto's thread check; post() below moves delivery to the main thread
		// itself.
		super(ThreadEnforcer.ANY);
	}

	@Override
	public void post(final Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.post(event);
		} else {
			// A post from another thread reaches subscribers asynchronously, after the caller has
			// already returned.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					post(event);
				}
			});
		}
	}

}
