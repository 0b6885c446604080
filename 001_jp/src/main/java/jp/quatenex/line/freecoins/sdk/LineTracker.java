/*
 * Records conversion events (the install and named in-app actions) and posts each one to a remote
 * endpoint once an install referrer is known. A process-wide singleton holds the application
 * context, the app's meta-data and an in-memory queue of pending action names, and it stores each
 * action's delivery status in shared preferences so that unfinished actions are reloaded on the
 * next start. startTracker must run before any event is sent. sendEvent and sendUndoneTasks start
 * a worker thread that waits on a latch until a referrer is saved or a timeout passes, then drains
 * the queue with growing pauses between retries. A stored no-referrer marker cancels sending for
 * the session.
 */
package jp.quatenex.line.freecoins.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.Thread.State;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * LINE Free Coins SDK tracker
 * sends install conversion result
 * sends in app event conversion result
 * 
 * 
 */
public class LineTracker {
	/**
	 * Used as the install action name and as the preference key that stores the install event's
	 * status.
	 */
	public static final String ACTION_INSTALL = "install";

	private static final String REQUEST_URL = "https://api.freecoin.line.quatenex.jp/v1/cv";

	/**
	 * Default upper bound for mRetryCount, which is used when the Line.RetryNum meta-data entry is
	 * missing or 0.
	 */
	private static final int RETRY_NUM = 20;

	private static final int CONNECTION_TIMEOUT = 10000;

	private static final int SOCKET_TIMEOUT = 10000;

	/**
	 * Default wait for a referrer, in milliseconds (120 s), which the Line.ReferrerTimeout
	 * meta-data entry can override.
	 */
	private static final int REFERRER_TIMEOUT = 120000;

	/**
	 * RETRY and DONE are the per-action statuses kept in preferences, and the server's reply
	 * status is parsed into the same numbering; getStatus returns -1 when nothing is stored.
	 */
	public static final int RETRY = 0;

	public static final int DONE = 1;

	/**
	 * Cleared by stopTracker, so the next getInstance builds a fresh tracker with a closed latch
	 * and an empty queue.
	 */
	private static LineTracker sInstance = null;

	private Context mContext;

	/**
	 * Pending action names in FIFO order; the head stays queued until it is delivered or its
	 * retries run out. Caller threads and the worker both touch it, hence the concurrent queue.
	 */
	private Queue<String> mTasks;

	/**
	 * A new worker is started only when this is null or has terminated.
	 */
	private Thread mThread;

	private ReentrantLock mRefLock;

	private ReentrantLock mStatusLock;

	/**
	 * Has a count of 1, so only the first countDown (from setReferrer or from sendUndoneTasks
	 * finding a stored referrer) releases the worker; later calls have no effect.
	 */
	private CountDownLatch mReferrerLatch;

	private Bundle mMetaData;

	private String mPackageName;

	private boolean isDebug = false;

	/**
	 * Volatile because caller threads set it and the worker loop reads it at each iteration.
	 */
	private volatile boolean isCancelled;

	/**
	 * Reset to 0 by startTracker and incremented by the worker; it is shared by all queued
	 * actions, sent as the retry field, and sets the back-off sleep in seconds.
	 */
	private volatile int mRetryCount = 0;

	private String mReferrer;

	/**
	 * mStart is set when the singleton is built and mEnd when the worker's referrer wait ends; for
	 * example, a start at 1000 ms and a latch release at 4500 ms report reftime "3500".
	 */
	private long mStart = 0;
	private long mEnd = 0;

	private LineTracker() {
		super();

		mStart = System.currentTimeMillis();

		CLog.d("LineTracker constructor");

		mRefLock = new ReentrantLock();
		mStatusLock = new ReentrantLock();
		mReferrerLatch = new CountDownLatch(1);
		mTasks = new ConcurrentLinkedQueue<String>();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static LineTracker getInstance() {
		CLog.d("getInstance : sInstance is null?" + (sInstance == null));
		if (sInstance == null) {
			sInstance = new LineTracker();
		}

		return sInstance;
	}

	/**
	 * starts LineTracker. call this on Application's or Activity's onCreate().
	 * 
	 * @param context
	 */
	public static void startTracker(Context context) {
		CLog.ld("Line Free Coins Tracker has been started.");
		if (context == null) {
			CLog.le("startTracker(Context context): Illegal Argument. context can not be null");
			return;
		}
		// The context must be set first because every later step reads preferences or system
		// services through it. Clearing the retry count and the cancel flag lets a restarted
		// tracker send again.
		getInstance().setContext(context.getApplicationContext());
		getInstance().setRetryCount(0);
		getInstance().setCancelled(false);

		getInstance().setMetaData(context);

		getInstance().setPackageName(context);

		getInstance().sendUndoneTasks();
	}

	private void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	private void setPackageName(Context context) {
		this.mPackageName = context.getPackageName();
	}

	private void setMetaData(Context context) {
		try {
			// If the package lookup fails, mMetaData keeps its previous value (null on a first
			// start), and getMetaInt and getMetaString then return their defaults.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			mMetaData = ai.metaData;
		} catch (NameNotFoundException e) {
			CLog.d("Failed to load meta-data: " + e.getMessage());
		}
	}

	private void setRetryCount(int count) {
		mRetryCount = count;
	}

	private void setCancelled(boolean cancelled) {
		this.isCancelled = cancelled;
	}

	private void sendUndoneTasks() {
		// Null means no referrer has been stored yet: undone actions are not reloaded here and the
		// latch stays closed, so queued work then comes only from sendEvent.
		mReferrer = getReferrer();
		if (mReferrer != null) {
			mReferrerLatch.countDown();
			// The marker is stored by a worker that gave up waiting, so every event is suppressed
			// from now on.
			if (mReferrer.equals(Constants.NO_REFERRER)) {
				isCancelled = true;
				CLog.ld("Event not sent.Free Coins referrer was not found.");
			} else {
				// Puts back only the actions whose stored status is still RETRY.
				getUndoneTasks(mTasks);
				try {
					CLog.d("mTask size:" + mTasks.size());

					// When offline, the reloaded actions stay in the queue and keep their RETRY
					// status for a later start or sendEvent.
					if (!isOnline()) {
						// オフライン
						CLog.ld("Event not Sent. Offline");
					} else if (mTasks.size() > 0 && (mThread == null || mThread.getState() == State.TERMINATED)) {
						mThread = new Thread(new ConversionTask());
						mThread.start();
					}
				} catch (RuntimeException e) {
					if (isDebug) {
						e.printStackTrace();
						throw e;
					}
				}
			}
		}
	}

	/**
	 * show/hide log
	 * 
	 * @param mode
	 */
	public static void showLog(boolean mode) {
		CLog.showLog(mode);
	}

	/**
	 * stops LineTracker. call this on Application's or Activity's onTerminate
	 * or onDestroy().
	 */
	public static void stopTracker() {
		CLog.d("stopTracker");

		// The worker sees the flag at its next loop check. The old instance's queue and thread are
		// no longer reachable through getInstance.
		sInstance.isCancelled = true;
		sInstance = null;
	}

	/**
	 * sends install conversion event to LINE Free Coins server
	 */
	public void sendInstallEvent() {
		CLog.d("sendInstallEvent");
		sendEvent(ACTION_INSTALL);
	}

	/**
	 * sends in app event conversion event to LINE Free Coins server
	 * 
	 * @param action
	 */
	public void sendActionEvent(String action) {
		CLog.d("sendActionEvent:" + action);
		sendEvent(action);
	}

	/**
	 * gets referrer from shared preference
	 * 
	 * @return
	 */
	public String getReferrer() {
		CLog.d("getReferrer is called:" + mReferrer);
		// Re-reads preferences on every call and overwrites the cached mReferrer, so a value from
		// setReferrer in another instance or process is picked up; it returns null when none is
		// stored.
		mRefLock.lock();
		try {
			SharedPreferences pref = mContext.getSharedPreferences(Constants.REFERRER_PREF_KEY, Context.MODE_PRIVATE);
			mReferrer = pref.getString(Constants.REFERRER, null);
			CLog.d("getReferrer:" + mReferrer);
		} finally {
			mRefLock.unlock();
		}
		return mReferrer;
	}

	/**
	 * saves referrer into shared preference
	 * 
	 * @param referrer
	 * @param context
	 */
	public void setReferrer(String referrer, Context context) {
		CLog.d("setReferrer is called:" + referrer);
		mRefLock.lock();
		try {
			mReferrer = referrer;
			SharedPreferences pref = context.getSharedPreferences(Constants.REFERRER_PREF_KEY, Context.MODE_PRIVATE);
			String ref = pref.getString(Constants.REFERRER, null);
			CLog.d("setReferrer: ref=" + ref);
			Editor editor = pref.edit();
			editor.putString(Constants.REFERRER, referrer);
			// commit writes synchronously, so the value is in preferences before the latch opens
			// and the worker reads it.
			editor.commit();

			mReferrerLatch.countDown();
		} finally {
			mRefLock.unlock();
		}
		CLog.d("referrer is saved to Pref:" + referrer);
	}

	private synchronized void sendEvent(String action) {
		// mContext is set only by startTracker; every preference and connectivity call below
		// depends on it.
		if (mContext == null) {
			throw new IllegalStateException("You must call LineTracker.startTracker(Context context) before sending event.");
		}

		CLog.d("sendEvent: action=" + action);
		if (isCancelled) {
			CLog.d("sendEvent: isCancelled");
		} else {
			int status = getStatus(action);
			CLog.d("sendEvent: status=" + status);

			// Any stored status (RETRY or DONE) means the action was recorded before, so a
			// repeated call is ignored; for example, a second sendInstallEvent after the install
			// reached DONE does nothing. Actions left at RETRY are resent by sendUndoneTasks on
			// the next start.
			if (status < 0) {
				// no status saved yet
				addTaskToQueue(action);

				try {
					if (!isOnline()) {
						// Offline
						CLog.ld("Event Not Sent. offline");
					} else {
						CLog.d("sendEvent: online");
						// If a worker is still running, its loop picks up the newly queued action,
						// because it runs until the queue is empty.
						if (mThread == null || mThread.getState() == State.TERMINATED) {
							mThread = new Thread(new ConversionTask());
							mThread.start();
						}
					}
				} catch (RuntimeException e) {
					if (isDebug) {
						e.printStackTrace();
						throw e;
					}
				}
			}
		}
	}

	private void addTaskToQueue(String action) {
		CLog.d("addTaskToQueue: action=" + action);

		// Stored before queuing, so the action survives the process dying and getUndoneTasks can
		// reload it.
		saveStatus(action, RETRY);

		if (!mTasks.contains(action)) {
			mTasks.add(action);
		}
	}

	private Queue<String> getUndoneTasks(Queue<String> tasks) {
		SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE);
		Map<String, ?> map = pref.getAll();
		Set<? extends Entry<String, ?>> mapset = map.entrySet();
		for (Entry<String, ?> entry : mapset) {
			// Non-integer preference entries are skipped, and only RETRY entries are appended;
			// DONE, -1 and any other value leave the queue unchanged. The passed-in queue is
			// filled and returned.
			if (entry.getValue() instanceof Integer) {
				String task = entry.getKey();
				int val = (Integer) entry.getValue();
				switch (val) {
				case RETRY:
					// タスク追加
					if (!tasks.contains(task)) {
						tasks.add(task);
					}
					CLog.d(task + " retry ");
					break;
				case DONE:
					CLog.d(task + "is aready sent. no need to request");
					break;
				default:
					break;
				}
			}
		}
		return tasks;
	}

	/**
	 * set debug mode. default value is false.
	 * 
	 * @param mode
	 */
	public void setDebug(boolean mode) {
		this.isDebug = mode;
	}

	private void saveStatus(String action, int status) {

		CLog.d("saveStatus(action=" + action + ", status=" + status + ")");

		mStatusLock.lock();
		try {
			SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putInt(action, status);
			// commit is synchronous, so a following getStatus on any thread sees the new value.
			edit.commit();
		} finally {
			mStatusLock.unlock();
		}
	}

	public int getStatus(String action) {

		CLog.d("getStatus(action=" + action + ")");
		mStatusLock.lock();
		try {
			SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE);
			int status = pref.getInt(action, -1);
			return status;
		} finally {
			mStatusLock.unlock();
		}
	}

	/**
	 * reads an int from the app's meta-data; 0 or missing falls back to defValue
	 */
	private int getMetaInt(String key, Integer defValue) {
		int result = 0;
		if (mMetaData != null) {
			// Bundle.getInt returns 0 for a missing key or a non-int value, so both cases reach
			// the fallback below.
			result = mMetaData.getInt(key);
		}

		if (result == 0) {
			result = defValue;
		}

		return result;
	}

	/**
	 * reads a string from the app's meta-data; empty or missing falls back to defValue
	 */
	private String getMetaString(String key, String defValue) {
		String result = null;
		if (mMetaData != null) {
			result = mMetaData.getString(key);
		}

		if (TextUtils.isEmpty(result)) {
			result = defValue;
		}

		return result;
	}

	private String getBenchTime() {
		// Meaningful only after the worker has set mEnd; requestConversion is called only from the
		// worker, after its wait.
		String benchTime = String.valueOf(mEnd - mStart);
		return benchTime;
	}

	private HashMap<String, String> requestConversion(String action) {
		// Returns a map from action to the server's status string, or null on a non-200 reply, an
		// encoding, protocol or I/O error, or a swallowed runtime error; the worker treats a null
		// result as RETRY.
		HashMap<String, String> resultMap = null;
		String json = null;
		try {
			DefaultHttpClient httpClient = getDefaultHttpClient();

			// A new client and connection manager are built on every request, with timeouts taken
			// from meta-data.
			HttpPost httpPost = new HttpPost(getMetaString("Line.RequestUrl", REQUEST_URL));
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			CLog.d("getReferrer():" + getReferrer());

			String apptoken = getMetaString("Line.ApplicationToken", "");

			// getReferrer re-reads preferences here, so the referrer sent is the one currently
			// stored.
			urlParameters.add(new BasicNameValuePair("digest", getReferrer()));
			urlParameters.add(new BasicNameValuePair(Constants.ACTION, action));
			urlParameters.add(new BasicNameValuePair("apptoken", apptoken));
			urlParameters.add(new BasicNameValuePair("pkgname", mPackageName));
			urlParameters.add(new BasicNameValuePair("reftime", getBenchTime()));
			urlParameters.add(new BasicNameValuePair("retry", String.valueOf(mRetryCount)));
			urlParameters.add(new BasicNameValuePair("sdk_version", Constants.SDK_VERSION));

			// The User-Agent combines the SDK version, package name, app token, OS release,
			// language, device model and build ID.
			String ua = String.format("LineFreeCoinsSDK/%s; %s/%s (Linux; U; Android %s; %s; %s Build/%s)", Constants.SDK_VERSION,
					mPackageName, apptoken, Build.VERSION.RELEASE, Locale.getDefault().getLanguage(), Build.MODEL,
					Build.ID);
			httpPost.addHeader("User-Agent", ua);
			httpPost.setEntity(new UrlEncodedFormEntity(urlParameters, "utf-8"));

			HttpResponse response = httpClient.execute(httpPost);

			int responseStatus = response.getStatusLine().getStatusCode();
			CLog.d("status code:" + responseStatus);
			if (responseStatus == HttpStatus.SC_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				response.getEntity().writeTo(baos);
				// ByteArrayOutputStream.toString decodes with the platform default charset.
				json = baos.toString();
				baos.close();
				if (json != null) {
					resultMap = parseConversionResult(json);
				}
			}

			CLog.d("json:" + json);

		} catch (UnsupportedEncodingException e) {
			CLog.d("UnsupportedEncodingException");
			if (isDebug) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			CLog.d("ClientProtocolException");
			if (isDebug) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			CLog.d("IOExceptoin:" + e.getClass().getSimpleName());
			if (isDebug) {
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			if (isDebug) {
				e.printStackTrace();
				throw e;
			}
		}

		return resultMap;
	}

	private HashMap<String, String> parseConversionResult(String json) {
		// Expects a top-level "response" object that holds the status and action fields (keys from
		// Constants) and a "result" string. On a JSON error, the map created above is returned
		// empty rather than null. Because "result" is read after the put, an entry that is already
		// added stays in the map if that read fails.
		HashMap<String, String> retMap = null;
		try {
			retMap = new HashMap<String, String>();
			JSONObject jobj = new JSONObject(json);
			JSONObject response = jobj.getJSONObject("response");
			String status = response.getString(Constants.STATUS);
			String action = response.getString(Constants.ACTION);
			retMap.put(action, status);
			CLog.d("status :" + status + ", action:" + action + ", result:" + response.getString("result"));
		} catch (JSONException e) {
			CLog.d("JSONExecption");
			if (isDebug) {
				e.printStackTrace();
			}
		}

		return retMap;
	}

	private DefaultHttpClient getDefaultHttpClient() {
		// Bundle-backed timeouts fall back to 10 s each when the meta-data entry is missing or 0.
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, getMetaInt("Line.ConnectionTimeout", CONNECTION_TIMEOUT));
		HttpConnectionParams.setSoTimeout(httpParams, getMetaInt("Line.SocketTimeout", SOCKET_TIMEOUT));

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);
		return httpClient;
	}

	private boolean isOnline() {
		boolean result = false;

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A missing active network (null) counts as offline.
		if (ni != null && ni.isConnected()) {
			result = true;
		}

		return result;
	}

	private class ConversionTask implements Runnable {
		@Override
		public void run() {
			CLog.d("ConversionTask referrer:" + mReferrer);
			synchronized (this) {
				try {
					// Returns when a referrer is saved or the timeout passes; after a timeout,
					// mReferrer may still be null.
					mReferrerLatch.await(getMetaInt("Line.ReferrerTimeout", REFERRER_TIMEOUT),
							TimeUnit.MILLISECONDS);
					mEnd = System.currentTimeMillis();
				}catch (InterruptedException e) {
					CLog.d("interrupted");
					if (isDebug) {
						e.printStackTrace();
					}
					// Ends the worker without sending, so queued actions keep their RETRY status
					// for a later start.
					return;
				}
				
			}
			CLog.d("referrerLatch size end");
			try {
				while (!isCancelled && mTasks.size() > 0) {
					String action = mTasks.peek();
					// After the wait, a missing referrer or the marker cancels the session. The
					// marker is stored so that later starts stop early, and the head action's
					// status is reset to -1, so getUndoneTasks skips it; other queued actions keep
					// their stored status.
					if (mReferrer == null || mReferrer.equals(Constants.NO_REFERRER)) {
						// referrer見つからず
						CLog.ld("Event not sent. No valid referrer received within "
								+ TimeUnit.MILLISECONDS.toSeconds(getMetaInt("Line.ReferrerTimeout", REFERRER_TIMEOUT))
								+ " seconds.");
						isCancelled = true;
						// Cancel event, set no_referrer
						setReferrer(Constants.NO_REFERRER, mContext);
						saveStatus(action, -1);
						break;
					} else {
						CLog.ld("Sending event. action code=" + action);

						CLog.d("ConversionTask is called action=" + action);
						Map<String, String> resultMap = requestConversion(action);

						// A missing or unparseable reply counts as RETRY; a non-numeric status
						// string throws, and the catch at the end of run handles it.
						int status = RETRY;
						if (resultMap != null && resultMap.get(action) != null) {
							status = Integer.parseInt(resultMap.get(action));
						}

						if (status == DONE) {
							CLog.ld("Event sent successfully: action code=" + action
									+ ", status code=" + status + ", referrer=" + mReferrer);
						} else {
							CLog.ld("Failed to send event: action code=" + action
									+ ", status code=" + status + ", referrer=" + mReferrer);
						}

						saveStatus(action, status);

						// リトライ判定
						CLog.d("retry count:" + mRetryCount + ", max retry:" + getMetaInt("Line.RetryNum", RETRY_NUM));
						// The counter is shared and never reset within a run. With the default of
						// 20, the pauses grow from 1 s to 20 s (210 s in total) while the head is
						// resent, and after that cap every failing action is dequeued after a
						// single attempt. A status other than RETRY is dequeued at once.
						if (mRetryCount < getMetaInt("Line.RetryNum", RETRY_NUM) && status == RETRY) {
							// リトライ
							mRetryCount++;
							try {
								Thread.sleep(mRetryCount * 1000);
							} catch (InterruptedException e) {
								if (isDebug) {
									e.printStackTrace();
								}
							}
						} else {
							// Removes the head; a failed action keeps its stored RETRY status, so
							// the next startTracker queues it again.
							mTasks.poll();
						}
					}

				}
			} catch (RuntimeException e) {
				// Runtime errors end the worker silently unless debug mode is on, in which case
				// they are rethrown.
				if (isDebug) {
					e.printStackTrace();
					throw e;
				}
			}
		}

	}
}
