package com.qualatec.android.xdoolii;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.utils.ActivityUtils;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;

/**
 * The application: holds the global data, the server path, the image loader and the push agent.
 */
public class MainApp extends Application {

	private static final String TAG = "MainApp";

	private static MainApp instance;

	/** Push registration answer: on success the push tags and alias are uploaded (DefaultPushDataReceiver). */
	public static IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String registrationId) {
			Utils.logh(TAG, "push registered: " + registrationId);
			if (registrationId != null && registrationId.length() > 0) {
				instance.sendBroadcast(new Intent(Const.TDB_UMENG_REGISTER_CALLBACK)
						.setPackage(instance.getPackageName()));
			}
		}
	};

	public static IUmengUnregisterCallback mUnregisterCallback = new IUmengUnregisterCallback() {
		@Override
		public void onUnregistered(String registrationId) {
			Utils.logh(TAG, "push unregistered: " + registrationId);
		}
	};

	private GlobalData globalData;
	private String serverPath;
	private CacheImageLoader imageLoader;
	private PushAgent pushAgent;

	public static MainApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Utils.LOG_H = Const.LOG_OPEN;
		globalData = new GlobalData();
		serverPath = Const.SERVER_PATH;
		pushAgent = PushAgent.getInstance(this);
		registerActivityLifecycleCallbacks(ActivityUtils.newTracker());
		// Utils.isConnected() only reports what the last check found: check once at start.
		Utils.ConnectionCheck(this);
	}

	public GlobalData getGlobalData() {
		return globalData;
	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public PushAgent getPushAgent() {
		return pushAgent;
	}

	/** Made on first use: its request queue starts threads. */
	public synchronized CacheImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new CacheImageLoader(Volley.newRequestQueue(this), new BitmapLruCache());
		}
		return imageLoader;
	}

	/** Memory cache of decoded images, sized in bytes: an eighth of the heap. */
	private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		BitmapLruCache() {
			super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String key) {
			return get(key);
		}

		@Override
		public void putBitmap(String key, Bitmap bitmap) {
			put(key, bitmap);
		}
	}

	/**
	 * Volley's ImageLoader that also reads and writes its memory cache directly, under the key
	 * Volley itself uses, so get() and isCached() find what putCache() stored. Without a size the
	 * size is 0 x 0, as for get(url, listener).
	 */
	public static class CacheImageLoader extends ImageLoader {

		private final BitmapLruCache cache;

		CacheImageLoader(RequestQueue queue, BitmapLruCache cache) {
			super(queue, cache);
			this.cache = cache;
		}

		/** Volley 1.0.19's cache key; get(url, listener) and isCached(url, w, h) use CENTER_INSIDE. */
		private static String cacheKey(String url, int maxWidth, int maxHeight) {
			return "#W" + maxWidth + "#H" + maxHeight + "#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + url;
		}

		public Bitmap getCache(String url) {
			return getCache(url, 0, 0);
		}

		public Bitmap getCache(String url, int maxWidth, int maxHeight) {
			return url == null ? null : cache.get(cacheKey(url, maxWidth, maxHeight));
		}

		public void putCache(String url, Bitmap bitmap) {
			putCache(url, bitmap, 0, 0);
		}

		public void putCache(String url, Bitmap bitmap, int maxWidth, int maxHeight) {
			if (url != null && bitmap != null) {
				cache.put(cacheKey(url, maxWidth, maxHeight), bitmap);
			}
		}
	}
}
