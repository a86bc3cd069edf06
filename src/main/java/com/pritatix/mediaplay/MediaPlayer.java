/*
 * Application class for the process. attachBaseContext installs MultiDex; onCreate then keeps the
 * application context, installs LeakCanary, builds the OkHttp client and registers it with Glide,
 * so Glide's URL loads go through that client. The static getters return null before onCreate has
 * run.
 */
package com.pritatix.mediaplay;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Holds the shared OkHttp client and wires it into Glide.
 */
public class MediaPlayer extends Application {
	private static Context context;
	private static OkHttpClient httpClient;
	private RefWatcher refWatcher;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context, not an activity, is kept in the static field, so the field
		// outlives no screen.
		context = getApplicationContext();
		refWatcher = LeakCanary.install(this);
		// Must run before the Glide registration, which passes the httpClient field.
		initOkHttp();
		Glide.get(this).register(GlideUrl.class, InputStream.class, 
	               new OkHttpUrlLoader.Factory(httpClient));
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Connect timeout is 10 s and write timeout 30 s, with other OkHttp defaults kept. The system
	 * agent is stored so later requests can send it as User-Agent.
	 */
	private void initOkHttp() {
		httpClient = new OkHttpClient();
		httpClient
				.setConnectTimeout(10L, TimeUnit.SECONDS);
		httpClient
				.setWriteTimeout(30L, TimeUnit.SECONDS);
		ShareedPreferenceUtils.setUserAgent(this,
				System.getProperty("http.agent"));
	}

	public static OkHttpClient getHttpClient() {
		return httpClient;
	}

	public static EventBus getEventBus() {
		return EventBus.getDefault();
	}

	/**
	 * Works only when the context's application is this class; otherwise the cast throws.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		return ((MediaPlayer) context.getApplicationContext()).refWatcher;
	}

	/**
	 * Runs before onCreate. MultiDex must be installed here, before classes from secondary dex
	 * files are loaded.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
