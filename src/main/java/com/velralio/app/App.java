/*
 * Application entry point that wires up process-wide services once in onCreate. It stores the
 * application context, starts crash reporting, assigns the three analytics clients EventTracker
 * needs, and on a first launch reports the install to the backend and logs a matching event. It
 * then replaces the default typefaces, points the shared PreferenceStore at its preferences file,
 * binds and starts the two offline services, and registers lifecycle and connectivity listeners.
 */
package com.velralio.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.FontReplacer;
import com.velralio.app.common.PrefStore;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.db.PreferenceStore;
import com.velralio.offline.NetworkChangeReceiver;
import com.velralio.offline.action.ConsumerActionService;
import com.velralio.offline.file.ConsumerFileSenderService;

import io.fabric.sdk.android.Fabric;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.HashMap;
import java.util.Map;

public class App extends MultiDexApplication {

	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getAppContext returns a usable context to anything that runs later in
		// onCreate.
		appContext = this;

		Fabric.with(this, new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder().disabled(false).build())
				.build());

		FacebookSdk.sdkInitialize(this);
		AppEventsLogger.activateApp(this);

		// These assignments must come before markFirstLaunch and logEventWithProperties below,
		// which use the static clients.
		EventTracker.facebookLogger = AppEventsLogger.newLogger(this);
		EventTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		EventTracker.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_app_id));

		boolean isFirstLaunchApp = EventTracker.markFirstLaunch(this);
		// markFirstLaunch returns false only when it had to create the marker file, so this block
		// runs on the first launch, or again on a later launch if creating the file failed.
		if (!isFirstLaunchApp) {
			Map<String, String> antData = new HashMap<>();
			antData.put("deviceId", Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID));
			antData.put("deviceType", "ANDROID");
			antData.put("deviceVersion", Build.VERSION.RELEASE);

			// The request runs on a new thread and its result and any error are ignored, so a
			// failed install report is not retried here.
			ApiServiceProvider.createAppApiService().sendAppInstalled(antData)
					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new DisposableSubscriber<Object>() {
						@Override
						public void onNext(Object result) {}

						@Override
						public void onError(Throwable e) {}

						@Override
						public void onComplete() {
							dispose();
						}
					});

			// The same device fields go out as event properties, together with the user name when
			// one is stored.
			EventTracker.logEventWithProperties("vq_app_first_lunch", antData);
		}

		// All four named typeface slots are replaced with the same asset font.
		FontReplacer.setFontFromAsset(this, "DEFAULT", "fonts/HelveticaNeueCyr-Roman.otf");
		FontReplacer.setFontFromAsset(this, "MONOSPACE", "fonts/HelveticaNeueCyr-Roman.otf");
		FontReplacer.setFontFromAsset(this, "SERIF", "fonts/HelveticaNeueCyr-Roman.otf");
		FontReplacer.setFontFromAsset(this, "SANS_SERIF", "fonts/HelveticaNeueCyr-Roman.otf");

		PreferenceStore preferenceStore = PreferenceStore.getInstance();
		// The context is assigned first because the PrefStore below is built from it.
		preferenceStore.context = getApplicationContext();
		preferenceStore.prefs = new PrefStore(preferenceStore.context, "NCVPreferences");

		// Each service is both bound with BIND_AUTO_CREATE and started; the connections ignore
		// their callbacks, and startService keeps each service running independently of the
		// binding.
		bindService(new Intent(this, ConsumerFileSenderService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		}, BIND_AUTO_CREATE);

		bindService(new Intent(this, ConsumerActionService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		}, BIND_AUTO_CREATE);
		startService(new Intent(this, ConsumerActionService.class));
		startService(new Intent(this, ConsumerFileSenderService.class));
		ViewTarget.setTagId(R.id.glide_tag);


		LifecycleTracker lifecycleTracker = new LifecycleTracker();
		// The same tracker receives both activity lifecycle callbacks and component callbacks.
		registerActivityLifecycleCallbacks(lifecycleTracker);
		registerComponentCallbacks(lifecycleTracker);

		// From Android 7.0 on, CONNECTIVITY_ACTION reaches only receivers registered at runtime,
		// so the receiver is registered here on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(new NetworkChangeReceiver(), filter);
		}
	}
}
