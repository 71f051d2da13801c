/*
 * A static coupon SDK for Android: init loads the server's RSA public key and the stored email in
 * the background. It then keeps a pool of coupons fetched from the core server, shows one in a
 * dialog or activity, and hands coupons to an email address or a wallet app. Every request body is
 * a JSON object encrypted with that key, base64-encoded and posted over HttpURLConnection, and the
 * JSON answer's fields become a Coupon. Each Coupon adds itself to the shared TreeSet pool when
 * built, starts loading its image into the LRU bitmap cache, and schedules a lifetime extension on
 * the shared Timer that re-requests the same uuid. Releasing the last coupon runs the no-coupon
 * callback, which after a successful init fetches one more, so the pool refills itself; every
 * public entry point does nothing until init_done is set on the UI thread.
 */
package jp.ne.elvavio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.ne.elvavio.helpers.StrictMode;
import jp.ne.elvavio.ui.AbstractDialog;
import jp.ne.elvavio.ui.DefaultLandscapeCouponDialog;
import jp.ne.elvavio.ui.DefaultPortraitCouponDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so one pool, timer, key and configuration are shared by every caller in the
 * process, and the class is used only through its static methods and nested types.
 */
@SuppressLint("NewApi")
public final class Elvavio {

	// ///////////////////////////////////////////
	// public static constants
	// ///////////////////////////////////////////

	/**
	 * Log tag to use for logs from the SDK
	 */
	public static final String TAG = "elvavio-sdk";

	// /////////////////////
	// network
	// /////////////////////
	/**
	 * network timeout for connect
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000; // 5s
	/**
	 * Default bitmap cache size, in images.
	 */
	private static final int ELVAVIO_BITMAP_CACHE_SIZE = 10;
	/**
	 * network timeout for read
	 */
	private static final int READ_TIMEOUT = 5 * 1000; // 5s

	// ///////////////////////////////////////////////
	// invariable fields (i.e. final)
	// ///////////////////////////////////////////////

	/**
	 * Access mutex going into the coupon pool
	 */
	private static final Object couponListMutex = new Object();
	/**
	 * A pool of coupons that can be consumed at any time by the user.
	 */
	private static final TreeSet<Coupon> coupons = new TreeSet<Coupon>();

	/**
	 * Name of the private preferences file read by load_shared_preferences and written by
	 * setEmail; the only key stored there is "email".
	 */
	private static final String SHARED_PREFERENCES = "ElvavioSdkSharedPrefsFile";

	/**
	 * Run dialog creation by acquiring a permit from this.
	 */
	private static final Semaphore dialogMutex = new Semaphore(1);

	/**
	 * used to wait for new coupons: held while a fetch runs, and signalled
	 * each time a coupon was fetched.
	 */
	private static final Lock fetching_lock = new ReentrantLock();
	/**
	 * Signalled by the fetch task once per coupon obtained while it holds fetching_lock;
	 * awaitFetchAndTake waits on it with the same lock held.
	 */
	private static final Condition fetch_done = fetching_lock.newCondition();

	// ///////////////////////////////////////////
	// I/O
	// ///////////////////////////////////////////

	private static LruCache<URL, Drawable> bitmap_cache = new LruCache<URL, Drawable>(1);

	// ///////////////////////////////////////////
	// coupon
	// ///////////////////////////////////////////

	/**
	 * Seconds subtracted from the lifetime announced by the server for a
	 * coupon.
	 */
	private static final int COUPON_EXPIRATION_SECURITY_MARGIN = 15; // seconds

	/**
	 * If you want to send a coupon to wallet later, let it live this long
	 */
	private static final int COUPON_TO_WALLET_WAIT_LIFETIME = 60 * 60 * 24 * 7; // 1 week (in seconds)
	// ///////////////////////////////////////////
	// app state
	// ///////////////////////////////////////////

	/**
	 * Last set application context, as provided to init.
	 */
	@Nullable
	private static Context ctx;
	/**
	 * Timer to be used by the SDK
	 */
	private static Timer timer = new Timer();
	/**
	 * Was SDK initialized?
	 */
	private static boolean init_done = false;
	/**
	 * callback to run when no coupon is left
	 */
	@Nullable
	private static Runnable noCouponLeftCallback;
	/**
	 * Load the email from shared preferences during init
	 */
	@Nullable
	private static String email;
	/**
	 * Local cache of orientation kept by the sdk.
	 */
	@Nullable
	private static String orientation;
	/**
	 * Local cache of company id kept by the sdk.
	 */
	@Nullable
	private static String companyid;
	/**
	 * Local cache of game id kept by the sdk.
	 */
	@Nullable
	private static String gid;
	/**
	 * Core public key used to secure communications with the server
	 */
	@Nullable
	private static PublicKey core_key;
	/**
	 * core url of targetted servers
	 */
	@Nullable
	private static String core_url;
	/**
	 * Mutex used to protect the coupon release.
	 */
	private static final Object release_mutex = new Object();
	/**
	 * Mutex used to protect multi-threaded access to advanced initialization.
	 */
	private static final Object mutex = new Object();

	/**
	 * Blocking convenience calls built on the non-blocking take and fetch.
	 */
	public static class Helpers {
		/***
		 * WIFI, FAST_MOBILE or SLOW_MOBILE radio.
		 */
		public static enum RadioState {
			WIFI, FAST_MOBILE, SLOW_MOBILE
		}

		/**
		 * Returns a pool coupon at once if one exists; otherwise it starts a fetch of nb_coupons
		 * and blocks until the fetch task signals a coupon or the timeout passes, then tries take
		 * again. Before init, both take and fetch skip, so the call returns null only after the
		 * full timeout. It can block for the whole timeout, so it belongs off the UI thread.
		 */
		public static Coupon awaitFetchAndTake(long timeout, TimeUnit unit,
				int nb_coupons) {
			Coupon c = Elvavio.take();
			if (c == null) {
				Elvavio.fetch(nb_coupons);
				fetching_lock.lock();
				try {
					// await releases fetching_lock while waiting, which lets the fetch task take
					// it and signal; the boolean result is ignored because the pool is checked
					// again either way.
					fetch_done.await(timeout, unit);
				} catch (InterruptedException e) {
					Log.e(TAG, "interrupted while waiting for a fetch to be done", e);
				} finally {
					// Taking again in finally means an interrupted wait still returns any coupon
					// that arrived; the lock is released only afterwards.
					c = Elvavio.take();
					fetching_lock.unlock();
				}
			}
			return c;
		}
	}

	/**
	 * Remove the given coupon from the pool, and run the 'no coupon left'
	 * callback when the pool becomes empty.
	 * 
	 * @param c
	 *            to release
	 */
	public static void release(@Nullable Coupon c) {
		// Coupons stay in the pool after take, so this is how one leaves it once it is sent to
		// email or wallet. Calls before init completes are ignored, and a null coupon does
		// nothing.
		if (ensure_init()) {
			synchronized (release_mutex) {
				if (c != null) {
					Log.i(TAG, "Releasing coupon: " + c.uuid);
					// Removal and the emptiness test run together under the pool lock, so a coupon
					// added by another thread cannot slip in between them.
					synchronized (couponListMutex) {
						coupons.remove(c);
						if (coupons.isEmpty()) {
							Log.i(TAG, "calling 'no coupon left callback'");
							// The callback runs on an AsyncTask worker, so whatever it does runs
							// outside release_mutex and the pool lock.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									noCouponLeftCallback.run();
									return null;
								}
							}.execute((Void[]) null);
						}
					}
				}
			}
		} else {
			Log.w(TAG, "release/1 called without init. Skipping.");
		}
	}

	/**
	 * Add a coupon to the local coupon pool.
	 * 
	 * @param c
	 *            to add in the coupon candidates
	 */
	private static void addCoupon(Coupon c) {
		Log.i(TAG, "adding coupon in local store: " + c.uuid);
		synchronized (couponListMutex) {
			// TreeSet.add returns false when a coupon with the same uuid is present (equality
			// comes from compareTo), so the existing entry is kept and this object is not stored.
			if (!coupons.add(c)) {
				Log.w(TAG, "coupon was already present in coupon set. uuid: "
						+ c.uuid);
			}
		}
	}

	/**
	 * Remove a coupon from the local coupon pool, e.g. for the time of its
	 * lifetime extension.
	 * 
	 * @param c
	 *            to remove from the coupon candidates
	 * @return false if the coupon was not in the pool
	 */
	private static boolean removeCoupon(Coupon c) {
		// Returns false when no coupon with this uuid is in the pool, which
		// lifetimeExtensionProcedure reads as "already released".
		Log.i(TAG, "Removing coupon: " + c.uuid);
		synchronized (couponListMutex) {
			return coupons.remove(c);
		}
	}

	/**
	 * Return the first coupon of the pool without removing it, or null if
	 * none is available.
	 */
	@Nullable
	public static Coupon take() {

		// The coupon is left in the pool, so repeated calls return the same one until it is
		// released or removed for its lifetime extension. TreeSet order is uuid string order, so
		// "first" is the smallest uuid, not the oldest coupon.
		if (ensure_init()) {
			Log.i(TAG, "taking a coupon");
			Coupon c = null;
			try {
				synchronized (couponListMutex) {
					// first() throws NoSuchElementException on an empty set; the catch below turns
					// that into a null result.
					c = coupons.first();
				}
			} catch (NoSuchElementException exc) {
				Log.w(TAG, "no coupon available to take!");
			}

			return c;
		} else {
			Log.w(TAG, "take/0 called without init. Skipping.");
			return null;
		}
	}

	/**
	 * Entry point of the SDK.
	 * 
	 * Initialize library for use, with a bitmap cache of 10 images. Must be
	 * called in advance of any other call.
	 */
	public static void activate(Activity act, String companyId, String appId,
			boolean productionMode, String orientation) {
		// Any InitException is logged and swallowed, so callers learn of a failed init only from
		// later calls being skipped.
		try {
			init(act, companyId, appId, productionMode, orientation, ELVAVIO_BITMAP_CACHE_SIZE);
		} catch (InitException e) {
			Log.e(TAG, "Failed to initialize the WAKU-WAKU SDK", e);
		}
	}

	/**
	 * Entry point of the SDK done asynchronously.
	 * 
	 * See {@link #activate(Activity, String, String, boolean, String)}.
	 */
	public static void activateAsync(final Activity act, final String companyId, final String appId,
			final boolean productionMode, final String orientation) {
		// Runs the synchronous part of init, including the network-compatibility check, on a
		// worker thread; init then starts its own AsyncTask for the key and preference load.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... args) {
				Elvavio.activate(act, companyId, appId, productionMode, orientation);
				return args;
			}
		}.execute();
	}

	/**
	 * Initialize library for use. Must be called in advance of any other call.
	 * 
	 * @param ctx
	 *            context of the app
	 * @param companyId
	 *            aka "myid"
	 * @param appId
	 *            aka "uaid". This identifies the app for which the coupon
	 *            request is done.
	 * @param productionMode
	 *            when in production mode, the sdk will not be active on
	 *            networks not compatible with WAKU-WAKU.
	 * @param orientation
	 *            supported orientations: 'portrait', 'landscape'. Defaults to
	 *            landscape
	 * @param bitmap_cache_size
	 *            maximum number of images in the bitmap cache
	 * @throws InitException
	 *             when the system fails to initialize
	 */
	public static void init(Context ctx, String companyId, String appId,
			boolean productionMode, String orientation, int bitmap_cache_size)
			throws InitException {
		// Only reorders the arguments for the package-private overload.
		init(ctx, productionMode, orientation, companyId, appId,
				bitmap_cache_size);
	}

	/**
	 * Configures the SDK in three steps: an optional network-compatibility gate in production
	 * mode, a synchronized update of the shared configuration, and a background load of the core
	 * key and stored email whose success alone sets init_done. A second call replaces the
	 * configuration and bitmap cache and starts another background load.
	 */
	static void init(Context ctx, boolean productionMode, String orient,
			String companyId, String appId, int bitmap_cache_size)
			throws InitException {
		// A null context returns before any state is touched, so init_done stays as it was.
		if (ctx == null) {
			Log.e(TAG , "failed to initialize the ElvaVio sdk, context provided is null.");
			return;
		}

		if (productionMode) {
			// In production mode, a device that CountryDetection does not accept returns here,
			// leaving the SDK uninitialized so every entry point skips.
			if (!CountryDetection.isWakuCompatible(ctx)) {
				Log.i(TAG,"This device is not running on a network served by WAKU WAKU. The SDK will not serve coupons.");
				return;
			} else {
				Log.i(TAG,"Detected network compatible with WAKU WAKU. The SDK will serve coupons.");
			}
		} else {
			Log.i(TAG,"Detected development mode. The SDK will serve coupons, EVEN IN UNSUPPORTED COUNTRIES.");
			// in development mode, enable strict mode for debuggable apps
			int appFlags = ctx.getApplicationInfo().flags;

			// Strict mode is enabled only for debuggable apps in test mode; production mode never
			// reaches this branch.
			if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				Log.i(TAG, "Enabling strict mode.");
				StrictMode.enableSafe();
			} else {
				Log.i(TAG, "Skipping strict mode as debuggable flag unset.");
			}
		}
		// ///////////////////////
		// synchronized global init
		// ///////////////////////
		synchronized (mutex) {

			// Configuration is written under mutex, the lock fetch, to_wallet and to_email also
			// take, so those calls cannot interleave with this update.
			companyid = companyId;
			gid = appId;
			Elvavio.orientation = orient;
			// orientation here is the static field just assigned, so a null argument ends up as
			// "landscape", the value couponDialog and fetch_coupon then use.
			if (orientation == null) {
				orientation = "landscape";
			}

			// set mode
			final String mode;
			// The mode picks the server base URL that every request path is appended to: HTTPS in
			// production, plain HTTP on a separate port in test.
			if (productionMode) {
				mode = "production";
				core_url = "https://core.sdk-service.example";
			} else {
				mode = "test";
				core_url = "http://uat.sdk-service.example:2929";
			}

			Elvavio.ctx = ctx;

			// A no-op callback is installed first, so the pool-empty paths have something to run
			// until the background load installs the refill callback.
			whenNoCouponLeftDoNothing();

			// Key and preferences load off the UI thread; && skips the preferences when the key
			// fails, and either failure leaves init_done unchanged.
			new AsyncTask<Void, Void, Boolean>() {
				protected Boolean doInBackground(Void... args) {
					return (load_core_key() && load_shared_preferences());
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// onPostExecute runs on the UI thread, so init_done becomes true only here,
					// after core_key and email are set; public calls made earlier are skipped.
					if (result.booleanValue() == true) {
						init_done = true;
						Log.d(TAG, "init done");
						// Preloads one coupon, so the pool is not empty at the first dialog
						// request if the server returns one.
						Elvavio.fetch(1); // preload a coupon

						// Replaces the no-op callback: each time the pool empties, through release
						// or a failed extension, one more coupon is requested.
						whenNoCouponLeft(new Runnable() {

							@Override
							public void run() {
								Elvavio.fetch(1); // fetch a new coupon when the
													// last one is gone
							}
						});
					} else {
						Log.w(TAG,
								"init could not complete. Please check internet and disk access permissions/connectivity.");
					}
				}
			}.execute((Void[]) null);

			// The cache is replaced, so images cached under an earlier init are dropped; until
			// this line runs the cache holds a single image.
			bitmap_cache = new LruCache<URL, Drawable>(bitmap_cache_size);
			Log.i(TAG, "Initialization in " + mode + " mode, company ID='"
					+ companyid + "', app ID='" + gid + "'.");
		}
	}

	/**
	 * The callback is run by release and lifetimeExtensionProcedure when the pool becomes empty;
	 * the last setter wins, and init overwrites any earlier value twice.
	 */
	public static void whenNoCouponLeft(@Nullable Runnable callback) {
		noCouponLeftCallback = callback;
	}

	/**
	 * An empty callback turns off the automatic refill until another callback is set.
	 */
	public static void whenNoCouponLeftDoNothing() {
		whenNoCouponLeft(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Fetch the given count of coupons and try to create their drawable as well
	 * on demand.
	 * 
	 * @param coupons
	 *            count of coupons to fetch
	 */
	public static void fetch(final int coupons) {
		// Integer.MAX_VALUE as the image ceiling lets every fetched coupon load its image here.
		fetch(coupons, Integer.MAX_VALUE);
	}

	/**
	 * Fetch the given count of coupons and try to create their drawable as well
	 * on demand.
	 * 
	 * @param coupons
	 *            count of coupons to fetch at once
	 * @param images
	 *            ceiling for images in memory: images are loaded only while
	 *            fewer than this are in memory
	 */
	public static void fetch(final int coupons, final int images) {
		// mutex covers only the init check and the scheduling; the network work runs later in the
		// background task without it.
		synchronized (mutex) {
			Log.i(TAG, "acting on request for " + coupons + " coupons, with less than " + images + " images in memory.");
			if (ensure_init()) {
				// This is only a warning: the LRU cache evicts beyond its size, so more images can
				// be loaded than stay cached.
				if (images > bitmap_cache.maxSize()) {
					Log.w(TAG, "cache maximum size is smaller than the number of images that might get loaded");
				}
				new AsyncTask<Void, Void, Void>() {
					// The whole loop runs with fetching_lock held, which fetch_done.signal()
					// requires; the coupons are fetched one after another on this worker.
					protected Void doInBackground(Void... args) {
						// hold the lock so that fetch_done can be signalled
						fetching_lock.lock();
						try {
							// The count is read once and then advanced locally. Example: images =
							// 2 with one image already loaded gives 1, so only the next download
							// made here is allowed, and later coupons skip the eager load.
							int current_image_count = countImages();
							for (int i = 0; i < coupons; i++) {
								Coupon c = fetch_coupon();
								if (c != null) {
									// loadDrawable returns true for any download attempt made
									// here, even a failed one, and false when the image is already
									// present from the cache or from the constructor's own load,
									// so only attempts made here count toward the ceiling. A null
									// coupon neither counts nor signals.
									if (current_image_count < images
											&& c.loadDrawable()) {
										current_image_count += 1;
									}
									// signal for each coupon fetched so that
									// waiting callers are released as soon as
									// possible
									fetch_done.signal();
								}
							}
						} finally {
							// Unlocking in finally keeps waiters from being stuck on the lock if a
							// fetch throws.
							fetching_lock.unlock();
						}

						return null;
					}
				}.execute((Void[]) null);
			} else {
				Log.w(TAG, "fetch/2 called without init. Skipping.");
			}
		}
	}

	/**
	 * Launch the coupon activity if coupons are available.
	 * 
	 * @param ctx
	 *            or null.
	 */
	public final static boolean couponActivity(@Nullable Context ctx) {
		// Only checks that the pool is non-empty, not that an image is loaded, before launching;
		// ctx is passed through unchanged.
		if (ensure_init()) {
			Log.i(TAG, "Launching a coupon activity...");
			boolean launched = false;
			if (coupons.size() > 0) {
				CouponActivity.launch_from_game(ctx);
				launched = true;
			} else {
				Log.i(TAG, "No coupon available at this time!");
			}
			return launched;
		} else {
			Log.w(TAG, "couponActivity/1 called without init. Skipping.");
			return false;
		}
	}

	/**
	 * Prepare a coupon dialog and show it on the UI thread of the given
	 * {@link Activity}.
	 * @param activity the activity on which the dialog is displayed
	 * @return {@code true} if a dialog may be displayed, {@code false} if not.
	 */
	public final static boolean couponDialog(@Nullable final Activity activity) {
		// At most one dialog is prepared or shown at a time. The single dialogMutex permit is
		// taken here and given back either in finally when nothing is shown, or on the UI thread
		// after showDialog.
		if (ensure_init()) {
			// A quick check so that a second caller returns false at once instead of blocking in
			// acquire.
			if(dialogMutex.availablePermits()==0) {
				Log.w(TAG, "Ignoring the creation of multiple coupon dialogs.");
				return false;
			}
			boolean showing = false;
			try {
				dialogMutex.acquire();
				Log.i(TAG, "Preparing a coupon dialog...");
				Coupon selectedCoupon = take();
				// A coupon whose image has not loaded yet is not shown, so the method can return
				// false while coupons exist; hasDrawableLoaded also picks up an image from the
				// bitmap cache.
				if (selectedCoupon != null && selectedCoupon.hasDrawableLoaded()) {
					WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics ();
					wm.getDefaultDisplay().getMetrics(metrics);
					AbstractDialog d;
					// A value other than "portrait" or "landscape" leaves d null and returns
					// false. The stored email, possibly empty, is handed to the dialog.
					if(orientation.equals("portrait")){
						d = new DefaultPortraitCouponDialog(selectedCoupon, activity, activity, metrics.widthPixels, metrics.heightPixels, email);
					} else if(orientation.equals("landscape")){
						d = new DefaultLandscapeCouponDialog(selectedCoupon, activity, activity, metrics.widthPixels, metrics.heightPixels, email);
					} else {
						d = null;
					}
					if(d==null){
						Log.e(TAG, "Could not create coupon dialog (no known reason).");
						return false;
					}
					final AbstractDialog newDialog = d;
					// Creating and showing must happen on the activity's UI thread; this method
					// can be called from any thread and returns before the dialog appears.
					activity.runOnUiThread(new Runnable(){
						public void run() {
							newDialog.createDialog();
							newDialog.showDialog();
							// The permit comes back only after the dialog is shown, so further
							// couponDialog calls are rejected until then.
							dialogMutex.release();
						}
					});
					// Setting showing tells finally not to release the permit, because the UI
					// runnable now owns it; every return in this try, including the d == null one,
					// passes through that finally.
					showing=true;
				} else {
					Log.i(TAG, "No coupon available at this time!");
				}
				return showing;
			} catch (InterruptedException e) {
				Log.d(TAG, "Coupon dialog interrupted, ignoring", e);
				return false;
			} finally {
				if (!showing) {
					dialogMutex.release();
				}
			}
		} else {
			Log.w(TAG, "couponDialog/1 called without init. Skipping.");
			return false;
		}
	}

	/**
	 * Prepare a coupon dialog using the context given at init as
	 * {@link Activity}.
	 * @return {@code true} if a dialog may be displayed, {@code false} if not.
	 */
	public final static boolean couponDialog() {
		if (ensure_init()) {
			// The cast requires the context given at init to be an Activity, as activate passes;
			// any other context makes it throw ClassCastException.
			return couponDialog((Activity)ctx);
		} else {
			Log.w(TAG, "couponDialog/0 called without init. Skipping.");
			return false;
		}
	}

	/**
	 * Request a lifetime extension of the coupon. If the server returns
	 * another coupon, that one is registered instead.
	 * 
	 * @param c
	 *            the coupon to refresh
	 */
	private static void lifetimeExtensionProcedure(final Coupon c) {
		// Runs on the SDK Timer thread when a coupon's adjusted lifetime has elapsed; the coupon
		// leaves the pool first, so take and couponDialog cannot hand it out while its extension
		// is pending.
		Log.i(TAG, "Marking coupon as temporarily unavailable: " + c.uuid);
		// A false result means the coupon was released before its timer fired, so nothing is
		// extended, no new timer is scheduled, and its cycle ends here.
		if (!removeCoupon(c)) {
			Log.i(TAG, "Coupon was released, no extension: " + c.uuid);
			return;
		}

		// The constructor subtracted the 15-second margin, so adding it back asks for the lifetime
		// the server announced. Example: a server lifetime of 300 becomes 285 on the coupon, and
		// the extension requests 300 again. Any coupon returned was already added to the pool and
		// given its own timer by its constructor.
		Log.i(TAG, "Requesting lifetime extension for " + c.uuid);
		// request the same coupon with the lifetime the server gave it
		Coupon result = fetch_coupon(c.uuid, (int) c.lifetime + COUPON_EXPIRATION_SECURITY_MARGIN);

		if (result != null) {
			if (result.uuid.equals(c.uuid)) {
				Log.i(TAG, "Marking coupon as available: " + c.uuid);
				addCoupon(c);
			} else {
				Log.i(TAG, "Could not refresh coupon: " + c.uuid);
				Log.i(TAG, "Register freshly acquired coupon: " + result.uuid);
				addCoupon(result);
			}
		} else {
			Log.w(TAG, "Could not refresh coupon: " + c.uuid
					+ ", and no new coupon available for now.");
			// When the extension fails and this was the last coupon, the removal above left the
			// pool empty, so the no-coupon callback runs just as release would run it.
			if (coupons.size() == 0) {
				Log.i(TAG, "Running 'noCouponLeftCallback'...");
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						noCouponLeftCallback.run();
						return null;
					}
				}.execute((Void[]) null);
			}
		}
	}

	/**
	 * Install the wallet app on the phone (opens its market page) if it is
	 * not installed yet.
	 */
	public static void installWallet() {
		// Opens the store page for the wallet package only when getPackageInfo cannot find it; it
		// uses the context set by init.
		if (!walletInstalled()) {
			Log.i(TAG, "sending intent to install wallet");
			Intent install_wallet = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("market://details?id=" + WALLET_PACKAGE_NAME));
			ctx.startActivity(install_wallet);
		}
	}

	/**
	 * Install the wallet if necessary, then broadcast the coupon as a sticky
	 * intent so that the wallet can pick it up.
	 * 
	 * @param c
	 *            to be sent to the wallet
	 */
	public static void installWalletWithCoupon(@Nullable Coupon c) {
		// The sticky broadcast goes out whether or not the wallet is installed yet, since a sticky
		// intent stays available to a receiver registered later.
		installWallet();
		ensure_init();
		broadcast_sticky_coupon(c);
	}

	/**
	 * Broadcast the coupon as a sticky intent.
	 * 
	 * @param c
	 *            to broadcast
	 */
	private static void broadcast_sticky_coupon(@Nullable Coupon c) {
		// The new intent is built from the current sticky intent, so coupons broadcast earlier
		// stay in its extras next to this one.
		if (c == null) {
			Log.w(TAG, "cannot broadcast null coupon!");
		} else {
			Log.i(TAG, "broadcasting sticky coupon with uuid: " + no_null(c.uuid));
			Context ctx = Elvavio.ctx;
			ctx.sendStickyBroadcast(make_intent(c.uuid, c.code,get_previous_sticky(ctx)));
		}
	}

	/**
	 * Build the next sticky intent carrying the coupon uuid and code under an
	 * index derived from the "n" of the previous sticky intent.
	 * 
	 * @param uuid
	 * @param code
	 * @param prev_sticky
	 *            previous sticky intent, or null.
	 * @return the next sticky intent
	 */
	private static Intent make_intent(String uuid, String code,
			Intent prev_sticky) {
		// With no earlier sticky intent, counting starts from n = 0, so the first coupon goes to
		// slot 1.
		Intent n_intent = (prev_sticky == null ? new Intent(BIND_COUPON)
				.putExtra("n", 0) : prev_sticky);
		int n = n_intent.getIntExtra("n", 0);

		// Slots cycle through 1 to 50: n = 0 gives 1, n = 49 gives 50, and n = 50 wraps to 1,
		// overwriting the oldest slot's uuid and code.
		n = (n % MAXIMUM_NUMBER_OF_COUPONS_IN_A_STICKY) + 1;

		// A fresh intent with the same action copies all earlier extras, keeping every earlier
		// uuidK and codeK pair.
		n_intent = new Intent(BIND_COUPON).putExtras(n_intent);
		// n records the slot used last, which the next call reads to pick the following slot; min
		// keeps it at most 50.
		n_intent.putExtra("n", Math.min(n, MAXIMUM_NUMBER_OF_COUPONS_IN_A_STICKY));
		// Keys are indexed by slot, such as "uuid3" and "code3", so up to 50 coupons share one
		// sticky intent.
		n_intent.putExtra("uuid" + n, uuid).putExtra("code" + n, code);
		return n_intent;
	}

	// /////////////////////////////////////
	// package name of the wallet app
	private static final String WALLET_PACKAGE_NAME = "jp.ne.elvavio.wallet";

	/**
	 * Number of uuid and code slots kept in one sticky intent before make_intent wraps around.
	 */
	private static final int MAXIMUM_NUMBER_OF_COUPONS_IN_A_STICKY = 50;
	/**
	 * Action of the sticky intents binding coupons to the wallet.
	 */
	private static final String BIND_COUPON = "jp.ne.elvavio.intent.BIND_COUPON";
	// filter for bind_coupon intents
	private static final IntentFilter BIND_FILTER = new IntentFilter(
			BIND_COUPON);

	/**
	 * @return true if the wallet package is installed on the phone.
	 */
	public static boolean walletInstalled() {
		// getPackageInfo throws NameNotFoundException when the package is absent, which maps to
		// false; it needs the context set by init.
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(WALLET_PACKAGE_NAME,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Fetch a new coupon with a random uuid, see fetch_coupon/2.
	 * 
	 * @return coupon
	 */
	private static Coupon fetch_coupon() {
		// A new random uuid asks the server for a fresh coupon with a 300-second lifetime; later
		// extensions reuse that uuid.
		return fetch_coupon(UUID.randomUUID().toString(), 300);
	}

	/**
	 * Fetch a coupon from the server.
	 * 
	 * @param ucid
	 *            uuid of the coupon
	 * 
	 * @param lifetime
	 *            for that coupon
	 * 
	 * @return coupon
	 */
	@Nullable
	private static Coupon fetch_coupon(final String ucid, final int lifetime) {
		Log.i(TAG, "fetching coupon");

		// Runs synchronously on the calling thread. Every failure along the way (URL, JSON,
		// encryption, network, status, parsing) returns null, which callers read as "no coupon".
		URL url = make_url(core_url + "/1.0/coupon/take");
		if (url == null) {
			return null;
		}

		// The request names the coupon uuid, the wanted lifetime in seconds, and the configured
		// app, company and orientation; a reused uuid is what lets the server extend an existing
		// coupon.
		JSONObject payload_json = new JSONObject();
		try {
			payload_json.put("uuid", ucid);
			payload_json.put("lifetime", lifetime);
			payload_json.put("uaid", gid);
			payload_json.put("myid", companyid);
			payload_json.put("orientation", orientation);
		} catch (JSONException e) {
			Log.e(TAG, "failed to compose json payload for bind request", e);
			return null;
		}

		String payload = null;
		try {
			// The JSON is RSA-encrypted as one block, so it must fit the PKCS#1 limit of key size
			// in bytes minus 11 (245 bytes for a 2048-bit key); a longer payload fails in doFinal
			// and ends here as a CryptoException.
			payload = base64(public_core_encrypt(payload_json.toString()));
		} catch (CryptoException e) {
			Log.e(TAG, "failed to generate message for coupon fetch", e);
			return null;
		}

		// post returns null when the network is down, on any I/O failure, and for a non-200
		// status.
		String respbody = post(url, payload);
		if (respbody == null) {
			Log.w(TAG, "failed to fetch coupon with url: " + url);
			return null;
		} else {
			JSONObject response_json;
			try {
				response_json = new JSONObject(respbody);
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse: " + respbody, e);
				return null;
			}
			// An empty JSON object is how the server reports that no coupon is available, as
			// opposed to an error.
			if (response_json.length() == 0) {
				Log.i(TAG, "No coupon available at this time.");
				return null;
			}

			// Impressions are optional: a missing array gives an empty list, and a malformed one
			// keeps the entries read before the error instead of rejecting the coupon.
			List<String> extraActions = new LinkedList<String>();
			if (response_json.has("impressions")) {
				try {
					JSONArray ja = response_json.getJSONArray("impressions");
					for (int i = 0; i < ja.length(); i++) {
						extraActions.add((String) ja.get(i));
					}
				} catch (JSONException e) {
					Log.e(TAG,"failed to parse impressions in : " + respbody, e);
				}

			}

			String curl;
			try {
				// url, code and lifetime are required; any of them missing or of the wrong type
				// discards the response.
				curl = response_json.getString("url");
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse url in : " + respbody, e);
				return null;
			}

			String code;
			try {
				code = response_json.getString("code");
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse code in : " + respbody, e);
				return null;
			}

			long response_lifetime;
			try {
				// lifetime is in seconds; the Coupon constructor subtracts the safety margin from
				// it.
				response_lifetime = response_json.getLong("lifetime");
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse lifetime in : " + respbody, e);
				return null;
			}

			// Building the Coupon adds it to the pool, starts its image load and schedules its
			// extension, so callers that ignore the return value still get it stored.
			URL gcurl = make_url(curl);
			if (gcurl == null) {
				Log.w(TAG, "failed to parse url fetched from server: " + curl);
				return null;
			} else {
				// private constructor registers the coupon in store
				return new Coupon(gcurl, code, ucid, response_lifetime,
						extraActions);
			}
		}
	}

	/**
	 * registering impression
	 * 
	 * @param urls
	 *            to send a GET request to
	 */
	private static void registerImpression(List<String> urls) {
		// Sends one blocking GET per impression URL and ignores the responses; malformed URLs are
		// skipped.
		for (String urlString : urls) {
			URL url = make_url(urlString);
			if (url != null) {
				Log.d(TAG, "Coupon impression registration at: " + urlString);
				get(url);
			}
		}
	}

	/**
	 * Coupon for display.
	 */
	public final static class Coupon implements Comparable<Coupon> {

		// ////////////////
		// tech data
		// ////////////////

		/**
		 * Time at which the coupon will expire, in milliseconds.
		 */
		private final long release_ms;

		// ////////////////
		// data
		// ////////////////

		private final URL url;
		/**
		 * Code of the coupon, used to bind it.
		 */
		private final String code;
		/**
		 * Identity of the coupon: equals, hashCode and compareTo all use it, so the pool keeps one
		 * entry per uuid.
		 */
		private final String uuid;
		/**
		 * Lifetime in seconds after the margin was subtracted.
		 */
		private final long lifetime;

		/**
		 * Soft reference to the loaded coupon image.
		 */
		@Nullable
		private SoftReference<Drawable> drawableRef;

		/**
		 * Creates the coupon, starts loading its image, schedules its
		 * lifetime extension and adds it to the pool.
		 */
		private Coupon(URL url_, String code_, String uuid_, long lifetime_,
				List<String> impressions) {

			// Order matters: the lifetime is reduced before release_ms is computed, and the timer
			// uses timeLeft_ms, so the coupon refreshes 15 seconds before the server's expiry.
			Log.i(TAG, "creating coupon with uuid: " + uuid_ + " and lifetime: "
					+ lifetime_);

			// Example: a server lifetime of 300 s gives 285 s here; 15 s or less gives zero or a
			// negative value, which timeLeft_ms clamps so the extension is scheduled at once.
			lifetime_ = (lifetime_ - COUPON_EXPIRATION_SECURITY_MARGIN);
			Log.i(TAG, "retracted " + COUPON_EXPIRATION_SECURITY_MARGIN
					+ "s from lifetime for coupon: " + uuid_);

			url = url_;
			code = code_;
			uuid = uuid_;

			// Absolute local time of the adjusted expiry, for example now plus 285000 ms for a 300
			// s server lifetime.
			release_ms = System.currentTimeMillis() + 1000L * lifetime_;
			lifetime = lifetime_;
			impressionsRegistration = impressions;

			// The image loads in the background so construction does not wait for the download.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... args) {
					return loadDrawable();
				}
			}.execute((Void[]) null);

			// One timer task per coupon; it runs lifetimeExtensionProcedure, and a coupon returned
			// there schedules its own next task through this same constructor.
			scheduleLifetimeExtend(timeLeft_ms());
			// The coupon enters the pool last, after its fields are set; if a coupon with the same
			// uuid is already present, this object is not added.
			addCoupon(this);
		}

		/**
		 * List of impressions to register when the coupon drawable is accessed
		 * by getDrawable() method
		 */
		private final List<String> impressionsRegistration;

		/***
		 * @return how much time is left in milliseconds before expiration.
		 * */
		public long timeLeft_ms() {
			// Clamped at zero so an expired coupon never gives a negative delay, which
			// Timer.schedule rejects with IllegalArgumentException.
			return Math.max(release_ms - System.currentTimeMillis(), 0L);
		}

		/**
		 * Send this coupon to an email. Does not check coupon status, just
		 * forwards it to the sdk.
		 * 
		 * @throws NoEmailProvidedException
		 */
		public boolean toEmail() throws NoEmailProvidedException {
			// to_email releases the coupon and posts the bind request in the background.
			return to_email(this);
		}
		
		/**
		 * Send this coupon to the installed wallet app. Does not check coupon status, just
		 * forwards it to the sdk.
		 * 
		 * @throws NoWalletInstalledException
		 */
		public boolean toWallet() throws NoWalletInstalledException {
			// to_wallet asks the server for a one-week lifetime, releases the coupon and
			// broadcasts it.
			return to_wallet(this);
		}

		/**
		 * Get the image of the coupon, registering its impressions in the
		 * background. Returns null if no image is loaded.
		 */
		@Nullable
		public Drawable getDrawable() {

			Drawable drawable;
			// A null reference means no image on this coupon object; unlike hasDrawableLoaded, the
			// bitmap cache is not consulted here.
			if (drawableRef == null) {
				drawable = null;
			} else {
				// register the coupon impressions in the background
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... args) {
						registerImpression(impressionsRegistration);
						return impressionsRegistration;
					}
				}.execute();
				// Each call with a reference starts another impression round, so the URLs are
				// requested once per getDrawable call. The soft reference may have been cleared by
				// the garbage collector, in which case null is returned although the impressions
				// were sent.
				drawable = drawableRef.get();
			}
			return drawable;
		}

		/**
		 * Load the coupon image if it is not loaded yet, and put it in the
		 * bitmap cache.
		 * 
		 * @return false if the image was already loaded, true otherwise
		 */
		private boolean loadDrawable() {
			// Blocks on the network, so it is called from background tasks only; an image cached
			// under the same URL by another coupon is reused instead of downloaded.
			if (hasDrawableLoaded()) {
				return false;
			} else {
				drawableRef = new SoftReference<Drawable>(download_image(url));
				// On failure the reference is reset to null, so hasDrawableLoaded stays false and
				// a later call retries the download.
				if (url == null || drawableRef.get() == null) {
					Log.w(TAG, "failed to load drawable:url:"
							+ no_null(url) + ":d.get:"
							+ no_null(drawableRef.get()));
					drawableRef = null;
				} else {
					// Caching by URL lets other coupons with the same image reuse it through
					// hasDrawableLoaded.
					bitmap_cache.put(url, drawableRef.get());
				}
				// true means a download was attempted, successful or not; fetch counts these
				// attempts against its image ceiling.
				return true;
			}
		}

		/**
		 * @return true if a drawable is already loaded on the coupon or in the
		 *         bitmap cache.
		 */
		public boolean hasDrawableLoaded() {
			// A non-null reference counts as loaded even if its soft referent has since been
			// cleared.
			if (drawableRef == null) {
				Drawable cached = bitmap_cache.get(url);
				if (cached == null) {
					return false;
				} else {
					// Adopting the cached image means later getDrawable calls return it without a
					// download.
					drawableRef = new SoftReference<Drawable>(cached);
					return true;
				}
			} else {
				return true;
			}
		}

		/**
		 * Schedule the lifetime extension of this coupon on the SDK timer, once,
		 * after the given delay in milliseconds. The coupon that the extension
		 * fetches schedules its own.
		 */
		private void scheduleLifetimeExtend(final long delay_ms) {

			Log.i(TAG, "scheduling release for coupon: " + uuid);

			final Coupon coupon = this;

			TimerTask extend_task = new TimerTask() {
				@Override
				public void run() {
					Log.i(TAG, "Refreshing lifetime, expiring for coupon: " + uuid);
					lifetimeExtensionProcedure(coupon);
				}
			};

			// All coupons share the one static Timer thread, so extension tasks run one after
			// another and a slow network call delays the next due task.
			timer.schedule(extend_task, delay_ms);
		}

		@Override
		public boolean equals(@Nullable Object o) {
			// Equality goes through compareTo, keeping equals consistent with the TreeSet's uuid
			// ordering.
			if (o != null && o instanceof Coupon) {
				Coupon c = (Coupon) o;
				if (compareTo(c) == 0) {
					// same uuid => leads to equality in the tree set
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the uuid, matching equals.
			return uuid.hashCode();
		}

		/**
		 * Implemented for use in TreeSets
		 */
		@Override
		public int compareTo(@Nullable Coupon c) {
			// Orders by uuid string: a null argument sorts before this coupon (result 1), a null
			// uuid sorts before any non-null uuid, and two null uuids compare equal.
			int c2;
			if (c == null) {
				c2 = 1;
			} else if (uuid != null && c.uuid != null) {
				c2 = uuid.compareTo(c.uuid);
			} else {
				if (uuid == c.uuid) { // both are null
					c2 = 0;
				} else {
					if (uuid == null) {
						c2 = -1;
					} else {
						c2 = 1;
					}
				}
			}
			return c2;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// exceptions
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Exception thrown when the sdk could not initialize due to an underlying
	 * runtime exception.
	 * 
	 * @see InitException
	 */
	public final static class InitRuntimeException extends RuntimeException {
		private static final long serialVersionUID = -5114352830441926515L;
	}

	/**
	 * Exception thrown when the sdk could not initialize due to an underlying
	 * exception.
	 * 
	 * @see InitRuntimeException
	 */
	public final static class InitException extends Exception {
		private static final long serialVersionUID = 5627168074447388555L;
	}

	/**
	 * Exception thrown when the stored email is required but not provided.
	 */
	public static final class NoEmailProvidedException extends Exception {
		private static final long serialVersionUID = -7185714616460385773L;
	}

	/**
	 * Checked wrapper for every JCE failure in public_core_encrypt, so callers handle one
	 * exception type; the cause is kept.
	 */
	public static class CryptoException extends Exception {
		private static final long serialVersionUID = -9002198609504059332L;

		public CryptoException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Exception thrown when the wallet is required but not installed.
	 */
	public static final class NoWalletInstalledException extends Exception {
		private static final long serialVersionUID = 1724680393414253020L;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// public impure functional interface
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Extend the coupon lifetime on the server, release it and broadcast it
	 * to the wallet as a sticky intent.
	 * 
	 * @param c
	 *            to bind to the installed wallet app
	 * 
	 * @throws NoWalletInstalledException
	 *             if no wallet is installed
	 */
	private static boolean to_wallet(final Coupon c)
			throws NoWalletInstalledException {
		// Holds mutex across a blocking network request, so it cannot interleave with init or
		// to_email.
		synchronized (mutex) {
			Log.i(TAG, "sending to wallet coupon: " + c.uuid);
			if (!ensure_init()) {
				Log.w(TAG, "to_wallet/1 called without init. Skipping.");
				return false;
			}
			// Throws NoWalletInstalledException before anything changes when the wallet package is
			// absent.
			ensure_wallet();
			// Asks the server to keep this uuid for a week (604800 s); the result is not checked,
			// so the hand-off goes on even if the request fails.
			fetch_coupon(c.uuid, COUPON_TO_WALLET_WAIT_LIFETIME);
			// Released before broadcasting, so the coupon cannot be shown again once it is handed
			// to the wallet.
			release(c);
			// Uses the same slot-indexed sticky intent as broadcast_sticky_coupon.
			ctx.sendStickyBroadcast(make_intent(c.uuid, c.code,get_previous_sticky(ctx)));
			return true;
		}
	}

	/**
	 * Get email address, as loaded from shared preferences or last set.
	 */
	public static String getEmail() {
		// Returns an empty string after init when no email was stored, and null before init's
		// background load.
		return email;
	}

	/**
	 * Set email address, store it in the shared preferences.
	 */
	public static void setEmail(@Nullable String email) {
		// Uses the context from init; commit writes synchronously and reports failure, and the
		// in-memory email is updated even when the write fails.
		Log.i(TAG,"setting email to: " + email);
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES,Context.MODE_PRIVATE);
		boolean success = prefs.edit().putString("email", email).commit();
		if (!success) {
			Log.w(TAG,"failed to save email value in shared preferences");
		}
		// update email in any case
		Elvavio.email = email;
	}

	/**
	 * @return true if a non-empty email is known.
	 */
	public static boolean hasEmail() {
		// An empty string counts as no email, which is what load_shared_preferences stores when
		// the key is missing.
		return (email != null && !"".equals(email));
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// private static functional interface - do not use directly.
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Ensure that email is provided.
	 * 
	 * @throws NoEmailProvidedException
	 *             if no email is provided.
	 */
	private static void ensure_email() throws NoEmailProvidedException {
		if (!hasEmail()) {
			Log.w(TAG,"email required but not provided!");
			throw new NoEmailProvidedException();
		}
	}

	/**
	 * Ensure that the wallet is installed.
	 * 
	 * @throws NoWalletInstalledException
	 *             if no wallet is installed.
	 */
	private static void ensure_wallet() throws NoWalletInstalledException {
		if (!walletInstalled()) {
			Log.w(TAG, "wallet required but not installed!");
			throw new NoWalletInstalledException();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// private static state, signals not tolerant to concurrency
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Pre-check that init was done.
	 * 
	 * @return true if a call to init has already successfully run once through.
	 */
	private static boolean ensure_init() {
		// init_done is set only on the UI thread after the background key and preference load
		// succeeds, and no shown code resets it.
		return init_done;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// helpers
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return number of unique images loaded for the coupons of the pool.
	 */
	public static int countImages() {
		// Counts distinct image URLs, so two coupons sharing one image count once;
		// hasDrawableLoaded may adopt a cached image while the pool lock is held.
		HashSet<URL> urls = new HashSet<URL>();
		synchronized (couponListMutex) {
			for (Coupon c : coupons) {
				if (c.hasDrawableLoaded()) {
					urls.add(c.url);
				}
			}
		}
		return urls.size();
	}

	/**
	 * @return "null" if the object is null, and its toString() message if it
	 *         is not.
	 * @param o
	 *            any object.
	 */
	private static String no_null(Object o) {
		return (o != null ? o.toString() : "null");
	}

	private static Intent get_previous_sticky(Context ctx) {
		// registerReceiver with a null receiver registers nothing and returns the current sticky
		// intent matching BIND_FILTER, or null if none was sent.
		return ctx.registerReceiver(null, BIND_FILTER);
	}

	/**
	 * Bind a coupon to the stored email, posting the request in the
	 * background.
	 * 
	 * @param c
	 *            coupon to bind
	 * @return true if sent, false not.
	 * @throws NoEmailProvidedException
	 */
	private static boolean to_email(final Coupon c)
			throws NoEmailProvidedException {
		synchronized (mutex) {
			if (!ensure_init()) {
				Log.w(TAG, "to_email/1 called without init. Skipping.");
				return false;
			}
			// Throws NoEmailProvidedException when no non-empty email is known, before the coupon
			// is touched.
			ensure_email();
			// payload for bind
			JSONObject json = new JSONObject();
			try {
				json.put("type", "email");
				json.put("uid", getEmail());
				json.put("gid", gid);
				json.put("uuid", c.uuid);
				json.put("code", c.code);
			} catch (JSONException e) {
				Log.e(TAG, "failed to compose json payload for bind request", e);
				return false;
			}

			// The bind endpoint carries the coupon uuid in the path as well as in the encrypted
			// body.
			URL url = make_url(core_url + "/1.0/coupon/" + c.uuid + "/bind");
			if (url == null) {
				return false;
			} else {
				String payload;
				try {
					payload = base64(public_core_encrypt(json.toString()));
				} catch (CryptoException e) {
					Log.e(TAG, "failed to generate message for email bind", e);
					return false;
				}

				// post to bind the coupon
				release(c);
				
				// The coupon was released just before, so it leaves the pool even if this
				// background post fails; true means the request was queued, not that the server
				// accepted it.
				new AsyncTask<Object, Object, Object>() {
					protected Object doInBackground(Object... args) {
						return Elvavio.post(url, payload);
					}
				}.execute();

				return true;
			}
		}
	}

	/**
	 * Build a URL from a string.
	 * 
	 * @param url
	 *            informing of resource's location
	 */
	@Nullable
	private static URL make_url(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			Log.e(TAG, "malformed url: " + url);
			return null;
		}
	}

	/**
	 * Retrieve the core public key from the server.
	 */
	private static boolean load_core_key() {
		// Runs in init's background task; without a key no request can be encrypted, so a failure
		// here keeps init from completing.
		Log.i(TAG, "loading core key");
		URL url = make_url(core_url + "/1.0/public-key");
		if (url == null) {
			return false;
		} else {
			// get joins the response lines without separators, so a PEM key arrives as one string
			// with header, base64 body and footer side by side.
			String key = get(url);
			if (key == null) {
				Log.w(TAG,
						"failed to load core key. ELVAVIO cannot fetch coupons without it.");
				return false;
			}

			Log.d(TAG, "core key: " + key);

			KeyFactory kf;
			try {
				kf = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "key factory doesn't support RSA. ELVAVIO cannot fetch coupons without it.", e);
				return false;
			}

			// strip the PEM header and footer, keeping the base64 X509 body
			String keyPem = key
					.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("-----END PUBLIC KEY-----", "");

			// The decoded bytes must be an X.509 SubjectPublicKeyInfo for an RSA key, otherwise
			// generatePublic throws.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(
					keyPem, 0));
			try {
				core_key = kf.generatePublic(keySpec);
			} catch (InvalidKeySpecException e) {
				Log.e(TAG, "invalid key specification (base64nowrap x509 rsa public key)", e);
				return false;
			}

			return (core_key != null);
		}
	}

	/**
	 * Load user preferences. Currently, only load email.
	 * 
	 * @return true if the preferences were loaded
	 */
	private static boolean load_shared_preferences() {
		// A missing email key yields an empty string, which hasEmail treats as no email.
		Log.d(TAG, "loading shared preferences");
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES,Context.MODE_PRIVATE);
		if (prefs == null) {
			Log.w(TAG, "failed to load shared preferences");
			return false;
		} else {
			// retrieve email
			email = prefs.getString("email", "");
			return true;
		}
	}

	/**
	 * Connection creator, sets charset, cache, timeouts and input.
	 */
	@Nullable
	private static HttpURLConnection make_conn(URL url) {

		// openConnection does not contact the server yet; the settings below take effect at the
		// first request in post or processResponseAndClose.
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			Log.e(TAG, "failed to open connection to: " + url, e);
			return null;
		}

		// Both timeouts are 5 seconds: one bounds connecting, the other each blocking read.
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setUseCaches(false); // disable cache access
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setConnectTimeout(CONNECT_TIMEOUT);

		// incomings
		conn.setDoInput(true);

		return conn;
	}

	/**
	 * @return true if the network connection is up, false if it is not.
	 */
	private static boolean is_network_up() {
		// Only the active network is checked; with none, or one not connected, post and get return
		// null without opening a connection.
		ConnectivityManager connMgr =
				(ConnectivityManager) ctx.getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Perform http POST, discarding the newlines of the response.
	 * 
	 * @param url
	 *            to contact using a post
	 * @param payload
	 */

	@Nullable
	private static String post(URL url, String payload) {

		Log.i(TAG, "POST: " + no_null(url) + " payload length: "
				+ (payload == null ? -1 : payload.length()));

		if (!is_network_up()) {
			Log.i(TAG, "network is down, cannot execute post to: " + url);
			return null;
		}

		HttpURLConnection conn = make_conn(url);
		if (conn == null) {
			return null;
		}

		// setDoOutput lets the connection send a request body and must be set before
		// getOutputStream.
		conn.setDoOutput(true);
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			Log.e(TAG, "POST is not supported", e);
			return null;
		}

		// send payload
		OutputStream os;
		try {
			os = conn.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "failed to open output stream on connection to: " + url);
			conn.disconnect();
			return null;
		}

		BufferedWriter bufferedWriter;
		try {
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(os,
					"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "unsupported UTF-8 encoding", e);
			return null;
		}
		try {
			bufferedWriter.write(payload);
		} catch (IOException e) {
			Log.e(TAG, "failed to write payload (to connection): " + payload, e);
			conn.disconnect();
			return null;
		}
		try {
			bufferedWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "failed to flush writer to connection: " + url, e);
			conn.disconnect();
			return null;
		}
		try {
			// Closing the writer also closes the connection's output stream, which completes the
			// request body before the response is read.
			bufferedWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "failed to close writer to connection: " + url, e);
			conn.disconnect();
			return null;
		}

		// The response is read and the connection disconnected in processResponseAndClose.
		return processResponseAndClose(conn);
	}

	/**
	 * Read the response body if the status code is 200, otherwise return
	 * null. Always closes the reader and disconnects.
	 * */
	@Nullable
	private static String processResponseAndClose(HttpURLConnection conn) {
		// Only status 200 produces a body; any other status, including other 2xx codes, returns
		// null.
		if (conn == null) {
			Log.w(TAG,"Cannot process response without connection.");
		} else {
			BufferedReader bufferedReader = null;
			try {
				String body;
				int respcode = conn.getResponseCode();// triggers connection
				switch (respcode) {
				case HttpURLConnection.HTTP_OK:
					bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					break;
				default:
					Log.w(TAG,"request(" + conn.getURL() + ") unsuccesful, status: " + respcode);
					return null; 
				}
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					// readLine drops line terminators and the lines are appended directly, so a
					// multi-line body comes back joined into one line.
					while ((line = bufferedReader.readLine()) != null) {
						sb.append(line);
					}
					bufferedReader.close();
					body = sb.toString();
					return body;
				} catch (IOException e) {
					Log.e(TAG,"failed to read input stream from: "+ conn.getURL(), e);
					return null;
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "unsupported UTF-8 encoding", e);
				return null;
			} catch (IOException e) {
				Log.e(TAG,"failed to read input stream from: "+ conn.getURL(), e);
				return null;
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						Log.w(TAG, "failed to close stream in finally block. Ignored.", e);
					}
				}
				// Disconnect runs on every path once a connection was given, including non-200
				// returns and read errors.
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * Perform http GET, discarding the newlines of the response.
	 * 
	 * @param url
	 *            to execute a HTTP GET query
	 */
	@Nullable
	private static String get(URL url) {

		Log.i(TAG, "GET: " + no_null(url));
		if (!is_network_up()) {
			Log.i(TAG, "network is down, cannot execute get to: " + url);
			return null;
		}

		HttpURLConnection conn = make_conn(url);
		if (conn == null) {
			return null;
		}

		try {
			conn.setRequestMethod("GET");
		} catch (ProtocolException e) {
			Log.e(TAG, "GET is not supported", e);
			return null;
		}

		return processResponseAndClose(conn);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// image fetch
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Load image at url and build a bitmap out of its bytes.
	 * 
	 * @param url
	 *            of the image to bitmapize
	 */
	@Nullable
	private static Drawable download_image(URL url) {
		// Blocking download of the whole image; the Bitmap is wrapped with the init context's
		// resources, so it takes the screen density.
		Log.i(TAG, "downloading image at: " + url);
		InputStream stream = null;
		try {
			stream = url.openStream();
			stream = new BufferedInputStream(stream);
			Bitmap b = BitmapFactory.decodeStream(stream);
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(TAG, "failed to close input stream to: " + url, e);
			}
			Log.i(TAG, "image downloaded from:" + url);
			return new BitmapDrawable(ctx.getResources(),b);
		} catch (IOException e) {
			Log.e(TAG, "failed to open an input stream to: " + url, e);
		} finally {
			// The stream may already be closed above; closing again here covers the paths where
			// reading threw.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.w(TAG,"Failed closing input stream in finally clause. Ignored.",e);
				}
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// encryption
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Base64 encoding with default flags.
	 */
	private static String base64(byte[] data) {
		// DEFAULT flags break lines every 76 characters, so the posted payload is multi-line
		// base64.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/**
	 * Encode string into bytes according to the utf8 charset.
	 */
	private static byte[] utf8bytes(String string) {
		// Every Java platform supports UTF-8, so the checked exception becomes a RuntimeException
		// instead of being declared.
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UTF-8 encoding not supported.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronously encrypt with public core key (in advance of a request upstream)
	 * @param string
	 *            to encrypt, as utf8 bytes
	 * @throws CryptoException
	 */
	private static byte[] public_core_encrypt(String string)
			throws CryptoException {
		// A new Cipher per call means concurrent requests never share cipher state.
		final String _cipher = "RSA/ECB/PKCS1Padding";
		Cipher c;
		try {
			c = Cipher.getInstance(_cipher);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "unsupported algorithm in algorithm/mode/padding: "
					+ _cipher, e);
			throw new CryptoException(e);
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "unsupported padding in algorithm/mode/padding: "
					+ _cipher, e);
			throw new CryptoException(e);
		}
		try {
			// core_key is set by load_core_key during init.
			c.init(Cipher.ENCRYPT_MODE, core_key);
		} catch (InvalidKeyException e) {
			Log.e(TAG, "invalid public core key", e);
			throw new CryptoException(e);
		}
		try {
			// One doFinal call encrypts the whole UTF-8 payload as a single RSA block.
			return c.doFinal(utf8bytes(string));
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "public core key encryption(" + _cipher
					+ ") => illegal block size for: " + string, e);
			throw new CryptoException(e);
		} catch (BadPaddingException e) {
			Log.e(TAG, "public core key encryption(" + _cipher
					+ ") => bad padding for: " + string, e);
			throw new CryptoException(e);
		}
	}
}
