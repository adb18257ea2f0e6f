/*
 * Central client for the backend. It keeps the login session in memory and in shared preferences,
 * builds command, REST and multipart requests, runs them on a daemon thread pool and hands every
 * result back on the main looper. Each request captures the current token and session generation
 * when it is sent. On the main thread, deliverOp and deliverJson pass the reply through
 * checkSession, so a reply to an ended session becomes ERROR_LOGGED_OUT and a 401 for the live
 * token ends the session. Session changes reach the "loginOK" key observers, and some rc values
 * become named notifications. initialize must run first, because the preferences and the content
 * resolver use the context it stores.
 */
package com.velvivex.itofoolibrary.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's only way to its backend: the session (login, trial, logout), command calls (form
 * fields "request" = command and "parameters" = JSON, answered with {"rc":int,"result":{...}}),
 * REST calls and multipart uploads. Every call runs on a background thread and answers on the
 * main thread.
 *
 * The server address is a setting: the system property "toddlercare.server" (for example
 * "http://127.0.0.1:8080"), or the api address saved with the region. All three domains derive
 * from it.
 */
public class Network
{
	public static final String TAG = "Network";

	/**
	 * Region codes saved by saveRegion; isCN compares against CN ignoring case.
	 */
	public static final String DOMAIN_REGION_CN = "CN";
	public static final String DOMAIN_REGION_TW = "TW";
	public static final String DOMAIN_REGION_JP = "JP";
	public static final String DOMAIN_REGION_KR = "KR";
	public static final String DOMAIN_REGION_EARTH = "EARTH";

	/** The setting that names the server, e.g. "http://127.0.0.1:8080". */
	public static final String SETTING_SERVER = "toddlercare.server";
	/** Comma-separated hosts that old CN tags and codes still carry; they are rewritten to the current domain. */
	public static final String SETTING_DEPRECATED_HOSTS_CN = "toddlercare.server.deprecated.cn";

	public static final int ERROR_OK = 0;
	/** Error codes below -10 are network failures. */
	public static final int ERROR_CONNECTION = -11;
	public static final int ERROR_TIMEOUT = -12;
	public static final int ERROR_BAD_REPLY = -13;
	public static final int ERROR_NOT_CONNECTED = -9999;
	/** The user logged out while the request was in flight. */
	public static final int ERROR_LOGGED_OUT = 999;
	/** Command codes that the library turns into notifications as well. */
	public static final int RC_PROTOCOL_VERSION = 9;
	public static final int RC_AUTHENTICATION = 1075;
	/** The account is a trial account and the server does not do this for trials. */
	public static final int RC_TRIAL_NOT_SUPPORT = 1120;
	/** The unit's community authorization (its licence) has expired. */
	public static final int RC_COMMUNITY_AUTH_EXPIRED = 1121;
	/** HTTP status of a call whose session the server no longer knows. */
	public static final int HTTP_SESSION_INVALID = 401;

	/**
	 * The key whose observers hear applySession with the session JSON and endSession with null.
	 */
	public static final String KEY_LOGIN_OK = "loginOK";
	public static final String NOTIFY_AUTHENTICATION_ERROR = "ToddlerAuthenticationError";
	public static final String NOTIFY_REQUIRE_HIGH_PROTOCOL_VERSION = "ToddlerRequireHighProtocolVersion";
	public static final String NOTIFY_SESSION_STATUS = "ToddlerSessionStatus";
	public static final String NOTIFY_TRIAL_NOT_SUPPORT = "ToddlerTrialNotSupport";
	public static final String NOTIFY_COMMUNITY_AUTH_EXPIRED = "ToddlerCommunityAuthExpired";

	/**
	 * Path under the service root used by login, trial and logout.
	 */
	static final String SCRIPT_AUTH = "auth/service";
	static final String COMMAND_LOGIN = "LOGIN";
	static final String COMMAND_TRIAL = "TRIAL";
	static final String COMMAND_LOGOUT = "LOGOUT";

	/**
	 * Preferences file holding region, api address, account, password and the last session JSON;
	 * initialize reads them back.
	 */
	private static final String PREFS = "itofoo_network";
	private static final String PREF_REGION = "region";
	private static final String PREF_API = "api";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_SESSION = "session";

	/**
	 * Milliseconds for HttpURLConnection; exceeding either surfaces as ERROR_TIMEOUT from execute.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public interface OnOpResult
	{
		/**
		 * For command calls rc is the reply's "rc" and result its "result"; for REST-style calls
		 * rc is 0 on 2xx or the HTTP status and result is the parsed body. Network failures give a
		 * negative rc. commandOrPath is the command name or the script.
		 */
		void onOpResult(long requestId, String commandOrPath, JSONObject result, int rc);
	}

	public interface OnJsonResult
	{
		/**
		 * json is the raw reply text, also on HTTP errors; it is null only when the request never
		 * got a reply.
		 */
		void onJsonResult(long requestId, String json, int error);
	}

	public interface OnHttpResult
	{
		void onHttpResult(long requestId, JSONObject json, int code);
	}

	/**
	 * Called in order: onLoginGet and onLoginTask on the caller's thread before login returns,
	 * then onLoginResult later on the main thread. taskNo and cmdNo are separate request ids.
	 */
	public interface OnLoginResult
	{
		void onLoginGet(long taskNo, int loginStatus);
		void onLoginTask(long taskNo, long cmdNo);
		void onLoginResult(long cmdNo, JSONObject json, int error);
	}

	public interface OnVariableChangeObserver
	{
		void onKeyChangedListener(String key, JSONObject value);
	}

	public interface OnNotificationObserver
	{
		void onNotification(String name, Object data);
	}

	/**
	 * A file part of a multipart form. getName() is the part name, getFileName() and
	 * getMimeType() describe the file. After a successful upload copyTo(url) keeps the local file
	 * in the image cache under the server's url, so it is not downloaded again.
	 */
	public static abstract class FormInputStreamObject
	{
		/**
		 * A null name makes Multipart use the form key as the part name.
		 */
		public abstract String getName();
		public abstract String getFileName();
		public abstract String getMimeType();
		protected abstract InputStream openInputStream() throws IOException;

		/**
		 * Opens the source a second time, so it must still be readable after the upload. Nothing
		 * happens when url is empty or the image loader is not initialized, and read failures are
		 * only logged.
		 */
		public void copyTo(String url)
		{
			if (TextUtils.isEmpty(url) || !ImageLoader.getInstance().isInited())
			{
				return;
			}
			try (InputStream in = openInputStream())
			{
				ImageLoader.getInstance().getDiskCache().save(url, in, null);
			}
			catch (IOException e)
			{
				Log.w(TAG, "copyTo " + url, e);
			}
		}
	}

	/** A photo given by uri: a file path, a file:// uri or a content:// uri. */
	public static abstract class FormPhotoObject extends FormInputStreamObject
	{
		private final String mUri;

		public FormPhotoObject(String uri)
		{
			mUri = uri;
		}

		@Override
		protected InputStream openInputStream() throws IOException
		{
			if (TextUtils.isEmpty(mUri))
			{
				// No photo was picked (a poll choice without an icon): the part goes empty.
				return new ByteArrayInputStream(new byte[0]);
			}
			Uri uri = Uri.parse(mUri);
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && sContext != null)
			{
				InputStream in = sContext.getContentResolver().openInputStream(uri);
				if (in == null)
				{
					throw new IOException("cannot open " + mUri);
				}
				return in;
			}
			return new FileInputStream(localPath(mUri));
		}
	}

	/** A local file given by path (or file:// uri). */
	public static abstract class FormFileInputStreamObject extends FormInputStreamObject
	{
		private final String mPath;

		public FormFileInputStreamObject(String path)
		{
			mPath = path;
		}

		public String getPath()
		{
			return mPath;
		}

		@Override
		protected InputStream openInputStream() throws IOException
		{
			return new FileInputStream(localPath(mPath));
		}
	}

	private static String localPath(String pathOrUri)
	{
		if (pathOrUri != null && pathOrUri.startsWith("file://"))
		{
			return Uri.parse(pathOrUri).getPath();
		}
		return pathOrUri;
	}

	private static final Network sInstance = new Network();
	/**
	 * Set by initialize. While it is null, the network check reports connected, nothing is written
	 * to preferences and cacheDir falls back to java.io.tmpdir.
	 */
	private static Context sContext;
	private static SystemInfo sSystemInfo;
	/**
	 * Created lazily under the class lock, because worker threads reach it through deliverOp and
	 * deliverJson.
	 */
	private static Handler sMainHandler;

	public boolean hasNewVersion;

	/**
	 * One daemon thread per concurrent request, reused while idle; daemon threads do not keep the
	 * process alive.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Network");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Shared counter for every request id and login task number; the first id handed out is 1.
	 */
	private final AtomicLong mRequestId = new AtomicLong();
	/**
	 * Guarded by its own monitor. The lists inside are copy-on-write, so notifyKeyChanged can
	 * iterate them without the lock.
	 */
	private final Map<String, List<OnVariableChangeObserver>> mKeyObservers = new HashMap<>();
	private final List<OnNotificationObserver> mNotificationObservers = new CopyOnWriteArrayList<>();

	// Session state; changed on the main thread only.
	private volatile String mToken;
	/**
	 * Bumped by every applySession and endSession. Requests remember the value they were sent
	 * under, so checkSession can spot a reply that belongs to an older session.
	 */
	private volatile int mSessionGeneration;
	private JSONObject mLoginInfo;
	private int mUserId;
	private String mUserName;
	private String mPassword;
	private String mNickName;
	private String mUserLogo;
	private int mIdentity;
	private int mTrial;
	private String mRegion = DOMAIN_REGION_EARTH;
	private String mApi;

	public static Network getInstance()
	{
		return sInstance;
	}

	/**
	 * Restores the saved region, account and session. A saved session logs in again at once, so
	 * the "loginOK" observers hear of it.
	 */
	public static void initialize(Context context)
	{
		// Keeps the application context when there is one, so a passed activity is not held for
		// the process lifetime.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		SharedPreferences prefs = prefs();
		Network network = getInstance();
		network.mRegion = prefs.getString(PREF_REGION, DOMAIN_REGION_EARTH);
		network.mApi = prefs.getString(PREF_API, null);
		network.mUserName = prefs.getString(PREF_USERNAME, null);
		network.mPassword = prefs.getString(PREF_PASSWORD, null);
		// Only a stored session with a non-empty token is restored. applySession is used, not
		// startSession, so the preferences are not rewritten, and the "loginOK" observers
		// registered so far are notified on this thread.
		JSONObject session = parseJSONObject(prefs.getString(PREF_SESSION, null));
		if (session != null && !TextUtils.isEmpty(session.optString("token")))
		{
			network.applySession(session);
		}
	}

	public static void setSystemInfo(SystemInfo info)
	{
		sSystemInfo = info;
	}

	public static SystemInfo getSystemInfo()
	{
		return sSystemInfo;
	}

	private static SharedPreferences prefs()
	{
		return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static Handler mainHandler()
	{
		// Double creation is prevented because worker threads can reach this method concurrently.
		synchronized (Network.class)
		{
			if (sMainHandler == null)
			{
				sMainHandler = new Handler(Looper.getMainLooper());
			}
			return sMainHandler;
		}
	}

	/** Whether the device has a connected network. Without a context it cannot tell and says yes. */
	public static boolean isNetworkConnected()
	{
		if (sContext == null)
		{
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			// With no connectivity service, the network counts as down.
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ------------------------------------------------------------------ session

	public boolean isLoginOK()
	{
		return mToken != null;
	}

	public int getUserId()
	{
		return mUserId;
	}

	/** The account the user logs in with. */
	public String getUserName()
	{
		return mUserName;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String password)
	{
		// The password is kept in memory even when there is no context to persist it.
		mPassword = password;
		if (sContext != null)
		{
			prefs().edit().putString(PREF_PASSWORD, password).apply();
		}
	}

	public String getNickName()
	{
		return mNickName;
	}

	/** Takes the nickname and photo that the server now keeps for the user (an EDITUSER answer). */
	public void updateUser(JSONObject user)
	{
		// A missing or JSON-null key keeps the current value.
		mNickName = parseStringValue(user, "nickname", mNickName);
		mUserLogo = parseStringValue(user, "logo", mUserLogo);
	}

	/** The relative path of the user's photo. */
	public String getUserLogo()
	{
		return mUserLogo;
	}

	/** 2 teacher, 3 unit head, 4 manager, 5 proxy unit. */
	public int getUserIdentity()
	{
		return mIdentity;
	}

	/** 1 for an account made by "try without registering". */
	public int getTrial()
	{
		return mTrial;
	}

	public String getCountry()
	{
		return mRegion;
	}

	public boolean isCN()
	{
		return DOMAIN_REGION_CN.equalsIgnoreCase(mRegion);
	}

	/** Saves the region (one of DOMAIN_REGION_* or a country code) and, when given, the api server address. */
	public void saveRegion(String country, String api)
	{
		// A null or empty country becomes EARTH. A null api is saved too, which makes
		// serverAddress fall back to the system property.
		mRegion = TextUtils.isEmpty(country) ? DOMAIN_REGION_EARTH : country;
		mApi = api;
		if (sContext != null)
		{
			prefs().edit().putString(PREF_REGION, mRegion).putString(PREF_API, api).apply();
		}
	}

	/**
	 * Logs in. loginResult hears onLoginGet at once (a non-zero status when the login cannot be
	 * sent), onLoginTask when it is sent and onLoginResult with the server's answer: 0 is
	 * success, 1010 no such account, 1011 wrong password, and so on.
	 */
	public void login(final String account, final String password, final OnLoginResult loginResult)
	{
		// The task number comes from the same counter as request ids. When offline, no command is
		// sent and onLoginTask and onLoginResult are never called.
		final long taskNo = mRequestId.incrementAndGet();
		if (!isNetworkConnected())
		{
			loginResult.onLoginGet(taskNo, ERROR_NOT_CONNECTED);
			return;
		}
		loginResult.onLoginGet(taskNo, 0);
		JSONObject params = new JSONObject();
		jsonObjectPut(params, "account", account);
		jsonObjectPut(params, "password", password);
		// The login is sent without a session, so there is no Authorization header. On rc 0 the
		// account and password are stored before startSession, but a "username" in the reply then
		// replaces mUserName.
		long cmdNo = sendCommand(COMMAND_LOGIN, SCRIPT_AUTH, params, 0, false, new OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if (rc == 0 && result != null)
				{
					mUserName = account;
					mPassword = password;
					if (sContext != null)
					{
						prefs().edit().putString(PREF_USERNAME, account).putString(PREF_PASSWORD, password).apply();
					}
					startSession(result);
				}
				// Runs for every outcome; on failure result may be null and rc is the server's
				// code or a network code.
				loginResult.onLoginResult(requestId, result, rc);
			}
		});
		loginResult.onLoginTask(taskNo, cmdNo);
	}

	/** Starts a trial account ("try without registering"); code 0 means the trial session is on. */
	public void trial(final OnHttpResult callback)
	{
		// Sent without a session; a successful reply is stored as the new session exactly like a
		// login.
		sendCommand(COMMAND_TRIAL, SCRIPT_AUTH, new JSONObject(), 0, false, new OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if (rc == 0 && result != null)
				{
					startSession(result);
				}
				if (callback != null)
				{
					callback.onHttpResult(requestId, result, rc);
				}
			}
		});
	}

	/** Ends the session here and tells the server; the "loginOK" observers hear of it. */
	public void logout()
	{
		// Without a session nothing is sent.
		if (mToken == null)
		{
			return;
		}
		// The server is told with the old session; its answer is not waited for.
		sendCommand(COMMAND_LOGOUT, SCRIPT_AUTH, new JSONObject(), 0, true, null);
		endSession();
	}

	/**
	 * The session is persisted before it is applied, so a restart restores it through initialize.
	 */
	private void startSession(JSONObject session)
	{
		if (sContext != null)
		{
			prefs().edit().putString(PREF_SESSION, session.toString()).apply();
		}
		applySession(session);
	}

	private void applySession(JSONObject session)
	{
		// All fields are set before the token and notification, so observers and isLoginOK see a
		// complete session. A reply without "username" keeps the name stored by login.
		mLoginInfo = session;
		mUserId = session.optInt("userid");
		if (session.has("username"))
		{
			mUserName = session.optString("username");
		}
		mNickName = parseStringValue(session, "nickname", null);
		mUserLogo = parseStringValue(session, "logo", null);
		mIdentity = session.optInt("identity");
		mTrial = session.optInt("trial");
		mSessionGeneration++;
		mToken = session.optString("token");
		notifyKeyChanged(KEY_LOGIN_OK, session);
	}

	private void endSession()
	{
		// Clearing the token and bumping the generation first makes every in-flight reply map to
		// ERROR_LOGGED_OUT. The account name and password are left in place.
		mToken = null;
		mSessionGeneration++;
		mLoginInfo = null;
		mUserId = 0;
		mNickName = null;
		mUserLogo = null;
		mIdentity = 0;
		mTrial = 0;
		if (sContext != null)
		{
			prefs().edit().remove(PREF_SESSION).apply();
		}
		notifyKeyChanged(KEY_LOGIN_OK, null);
	}

	// ------------------------------------------------------------------ observers

	/** Observes a key ("loginOK": the value is the login information, null after logout). */
	public void addObserverForKey(String key, OnVariableChangeObserver observer)
	{
		// Registering the same observer twice for a key has no extra effect.
		synchronized (mKeyObservers)
		{
			List<OnVariableChangeObserver> list = mKeyObservers.get(key);
			if (list == null)
			{
				list = new CopyOnWriteArrayList<>();
				mKeyObservers.put(key, list);
			}
			if (!list.contains(observer))
			{
				list.add(observer);
			}
		}
	}

	public void removeObserverForKey(String key, OnVariableChangeObserver observer)
	{
		synchronized (mKeyObservers)
		{
			List<OnVariableChangeObserver> list = mKeyObservers.get(key);
			if (list != null)
			{
				list.remove(observer);
			}
		}
	}

	private void notifyKeyChanged(String key, JSONObject value)
	{
		List<OnVariableChangeObserver> list;
		// The list is taken under the lock and walked outside it, so observers may add or remove
		// observers while being notified.
		synchronized (mKeyObservers)
		{
			list = mKeyObservers.get(key);
		}
		if (list != null)
		{
			for (OnVariableChangeObserver observer : list)
			{
				observer.onKeyChangedListener(key, value);
			}
		}
	}

	/** Hears the named notifications: "ToddlerSessionStatus", "ToddlerAuthenticationError", ... */
	public void addNotificationObserver(OnNotificationObserver observer)
	{
		// An observer already present is not added twice.
		if (!mNotificationObservers.contains(observer))
		{
			mNotificationObservers.add(observer);
		}
	}

	public void removeNotificationObserver(OnNotificationObserver observer)
	{
		mNotificationObservers.remove(observer);
	}

	private void postNotification(String name, Object data)
	{
		// Runs on the caller's thread, which is the main thread for notifications raised by
		// replies.
		for (OnNotificationObserver observer : mNotificationObservers)
		{
			observer.onNotification(name, data);
		}
	}

	// ------------------------------------------------------------------ domains and urls

	/** Static files and web apps: "<domainSSL>/a/b.jpg", "<domainSSL>/app/x/i.html". */
	public String getDomainSSL()
	{
		return serverAddress();
	}

	/** The REST and command root: "<service>/v1/...", "<service>/kidsrun/service". */
	public String getDomainSSLService()
	{
		return serverAddress();
	}

	/** The IM gateway: "<gateway>/im/group/...". */
	public String getDomainSSLGateway()
	{
		return serverAddress();
	}

	private String serverAddress()
	{
		String address = !TextUtils.isEmpty(mApi) ? mApi : System.getProperty(SETTING_SERVER, "");
		while (address.endsWith("/"))
		{
			address = address.substring(0, address.length() - 1);
		}
		return address;
	}

	/** Whether url points at this app's server (same host and port). */
	public boolean verifyUrlDomain(String url)
	{
		if (TextUtils.isEmpty(url))
		{
			return false;
		}
		Uri server = Uri.parse(getDomainSSL());
		Uri uri = Uri.parse(url.trim());
		return server.getHost() != null && uri.getHost() != null
				&& server.getHost().equalsIgnoreCase(uri.getHost())
				&& port(server) == port(uri);
	}

	private static int port(Uri uri)
	{
		if (uri.getPort() != -1)
		{
			return uri.getPort();
		}
		// An absent port means 443 for https and 80 for any other scheme.
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/** A url of this server is given the server's scheme (https where the server has it). */
	public String verifyUrlHttps(String url)
	{
		if (url == null || !verifyUrlDomain(url))
		{
			return url;
		}
		String scheme = Uri.parse(getDomainSSL()).getScheme();
		Uri uri = Uri.parse(url.trim());
		if (scheme != null && !scheme.equalsIgnoreCase(uri.getScheme()))
		{
			return uri.buildUpon().scheme(scheme).build().toString();
		}
		return url;
	}

	/** The path of a url of this server ("/qrcode/kindergarten/12/x"), or null for other urls. */
	public String getVerifyUrlPath(String url)
	{
		if (!verifyUrlDomain(url))
		{
			return null;
		}
		return Uri.parse(url.trim()).getPath();
	}

	public static boolean isHostDeprecatedUrlCN(String host)
	{
		if (TextUtils.isEmpty(host))
		{
			return false;
		}
		// With the setting unset the list is one empty entry, which never equals the non-empty
		// host checked here.
		for (String deprecated : System.getProperty(SETTING_DEPRECATED_HOSTS_CN, "").split(","))
		{
			if (deprecated.trim().equalsIgnoreCase(host))
			{
				return true;
			}
		}
		return false;
	}

	/** Moves a url of a deprecated host onto the current server, keeping path, query and fragment. */
	public static String fixDeprecatedUri(Uri uri)
	{
		Uri server = Uri.parse(getInstance().getDomainSSL());
		return uri.buildUpon().scheme(server.getScheme()).encodedAuthority(server.getEncodedAuthority()).build().toString();
	}

	private String resolveUrl(String scriptOrUrl)
	{
		// Absolute urls pass through. Others lose leading slashes and go under the service root:
		// "/v1/a" becomes "<service>/v1/a".
		if (scriptOrUrl.startsWith("http://") || scriptOrUrl.startsWith("https://"))
		{
			return scriptOrUrl;
		}
		String path = scriptOrUrl;
		while (path.startsWith("/"))
		{
			path = path.substring(1);
		}
		return getDomainSSLService() + "/" + path;
	}

	private static String appendQuery(String url, List<? extends Pair> query)
	{
		if (query == null || query.isEmpty())
		{
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Appends to an existing query with '&'. Pairs with a null key are skipped and a null
		// value becomes empty. For example "/v1/x" with (a,"b c"),(n,null) gives "/v1/x?a=b+c&n=".
		char separator = url.indexOf('?') >= 0 ? '&' : '?';
		for (Pair pair : query)
		{
			if (pair == null || pair.first == null)
			{
				continue;
			}
			sb.append(separator).append(urlEncode(String.valueOf(pair.first))).append('=')
					.append(urlEncode(pair.second == null ? "" : String.valueOf(pair.second)));
			separator = '&';
		}
		return sb.toString();
	}

	private static String urlEncode(String value)
	{
		try
		{
			// The catch is required because this overload declares UnsupportedEncodingException,
			// an IOException; on that path the value goes out unencoded.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (IOException e)
		{
			return value;
		}
	}

	// ------------------------------------------------------------------ command calls

	/**
	 * A command in the context of a community (or, with command null, a POST of params to the
	 * REST path script). The callback gets the command's result and rc 0, or the failing rc.
	 */
	public void postCommunityTask(String command, String script, JSONObject params, int communityId, OnOpResult callback)
	{
		// Sent with the current session and, for a non-zero id, the X-Community header.
		sendCommand(command, script, params, communityId, true, callback);
	}

	public void postDataTask(String command, String script, JSONObject params, OnOpResult callback)
	{
		sendCommand(command, script, params, 0, true, callback);
	}

	/** A command that needs no session, such as applying for a community while logged out. */
	public void authDataTask(String command, String script, JSONObject params, OnOpResult callback)
	{
		sendCommand(command, script, params, 0, false, callback);
	}

	/**
	 * A multipart form to scriptOrPath. Values are Strings, numbers, JSON or
	 * FormInputStreamObject file parts. A form with a "request" field is a command call.
	 */
	public void submitFormData(String scriptOrPath, Map<String, Object> form, OnOpResult callback)
	{
		// The form is copied, so later changes by the caller do not affect the upload. Token and
		// generation are fixed now, and the current token is always sent when there is one. Files
		// are read on the worker thread; a read failure there becomes ERROR_CONNECTION.
		final long id = mRequestId.incrementAndGet();
		final boolean isCommand = form != null && form.get("request") != null;
		final String name = isCommand ? String.valueOf(form.get("request")) : scriptOrPath;
		final String url = resolveUrl(scriptOrPath);
		final Map<String, Object> parts = form == null ? new HashMap<String, Object>() : new HashMap<>(form);
		final int generation = mSessionGeneration;
		final String token = mToken;
		if (!isNetworkConnected())
		{
			deliverOp(id, name, new Response(ERROR_NOT_CONNECTED), isCommand, token, generation, callback);
			return;
		}
		mExecutor.execute(() -> {
			Response response;
			try
			{
				response = execute("POST", url, 0, token, null, Multipart.build(parts));
			}
			catch (IOException e)
			{
				response = new Response(ERROR_CONNECTION);
			}
			deliverOp(id, name, response, isCommand, token, generation, callback);
		});
	}

	/**
	 * Returns the request id at once, even offline; the callback always comes later, posted to the
	 * main thread.
	 */
	long sendCommand(final String command, String script, JSONObject params, final int communityId,
			boolean withSession, final OnOpResult callback)
	{
		final long id = mRequestId.incrementAndGet();
		final boolean isCommand = command != null;
		final String name = isCommand ? command : script;
		final String url = resolveUrl(script);
		final String token = withSession ? mToken : null;
		final int generation = mSessionGeneration;
		final byte[] body;
		final String contentType;
		if (isCommand)
		{
			// A command goes as form fields: command "LOGIN" with {"a":1} becomes
			// "request=LOGIN&parameters=%7B%22a%22%3A1%7D". Without a command, params are sent as
			// a JSON body.
			body = ("request=" + urlEncode(command) + "&parameters="
					+ urlEncode(params == null ? "{}" : params.toString())).getBytes(StandardCharsets.UTF_8);
			contentType = "application/x-www-form-urlencoded; charset=utf-8";
		}
		else
		{
			body = (params == null ? "{}" : params.toString()).getBytes(StandardCharsets.UTF_8);
			contentType = "application/json; charset=utf-8";
		}
		if (!isNetworkConnected())
		{
			deliverOp(id, name, new Response(ERROR_NOT_CONNECTED), isCommand, token, generation, callback);
			return id;
		}
		mExecutor.execute(() -> {
			// execute turns every transport failure into a Response, so this worker task does not
			// throw.
			Response response = execute("POST", url, communityId, token, null, new Body(contentType, body));
			deliverOp(id, name, response, isCommand, token, generation, callback);
		});
		return id;
	}

	private void deliverOp(final long id, final String name, final Response response, final boolean isCommand,
			final String token, final int generation, final OnOpResult callback)
	{
		// A network error keeps its code. For a 2xx command reply, rc and result come from the
		// body, and a body that is not a JSON object or lacks "rc" gives ERROR_BAD_REPLY. In all
		// other cases rc is 0 on 2xx or the HTTP status, and result is the parsed body or null.
		// For example, 200 with {"rc":1120,"result":{}} gives rc 1120, then the trial
		// notification.
		mainHandler().post(() -> {
			int rc;
			JSONObject result = null;
			if (response.error != 0)
			{
				rc = response.error;
			}
			else
			{
				JSONObject body = parseJSONObject(response.body);
				if (response.isSuccess() && isCommand)
				{
					if (body == null || !body.has("rc"))
					{
						rc = ERROR_BAD_REPLY;
					}
					else
					{
						rc = body.optInt("rc");
						result = body.optJSONObject("result");
					}
				}
				else
				{
					rc = response.isSuccess() ? 0 : response.status;
					result = body;
				}
			}
			// Runs before the callback, so the callback already sees ERROR_LOGGED_OUT, or a
			// session that has been ended after a 401.
			rc = checkSession(rc, result, token, generation);
			if (callback != null)
			{
				callback.onOpResult(id, name, result, rc);
			}
			// Notifications follow the callback; the protocol-version one fires only for requests
			// that carried a session.
			if (rc == RC_PROTOCOL_VERSION && token != null)
			{
				postNotification(NOTIFY_REQUIRE_HIGH_PROTOCOL_VERSION, null);
			}
			else if (rc == RC_AUTHENTICATION)
			{
				postNotification(NOTIFY_AUTHENTICATION_ERROR, null);
			}
			else if (rc == RC_TRIAL_NOT_SUPPORT)
			{
				postNotification(NOTIFY_TRIAL_NOT_SUPPORT, null);
			}
			else if (rc == RC_COMMUNITY_AUTH_EXPIRED)
			{
				postNotification(NOTIFY_COMMUNITY_AUTH_EXPIRED, null);
			}
		});
	}

	/**
	 * Runs on the main thread before a callback. A reply to a session that ended meanwhile gives
	 * 999; a session the server refuses ends here and "ToddlerSessionStatus" is posted.
	 */
	private int checkSession(int code, JSONObject body, String token, int generation)
	{
		// Requests sent without a token are passed through untouched.
		if (token == null)
		{
			return code;
		}
		if (generation != mSessionGeneration)
		{
			// Even a successful reply is reported as logged out once the session has changed since
			// sending.
			return ERROR_LOGGED_OUT;
		}
		if (code == HTTP_SESSION_INVALID && token.equals(mToken))
		{
			endSession();
			// The status comes from the reply body and defaults to 1; values of 0 or below are
			// posted as 1. For example {"status":3} posts 3 and {"status":0} posts 1. The caller
			// still receives 401.
			int status = body == null ? 1 : body.optInt("status", 1);
			postNotification(NOTIFY_SESSION_STATUS, Integer.valueOf(status > 0 ? status : 1));
		}
		return code;
	}

	// ------------------------------------------------------------------ REST calls

	public long jsonCommunityAppGet(int communityId, String url, List<? extends Pair> query, OnJsonResult callback)
	{
		// The community variants differ from jsonMethod* only by the X-Community header for a
		// non-zero id.
		return sendJson("GET", communityId, appendQuery(url, query), null, null, callback);
	}

	public long jsonCommunityAppPost(int communityId, Map<String, String> headers, String url, List<? extends Pair> query, JSONObject body, OnJsonResult callback)
	{
		return sendJson("POST", communityId, appendQuery(url, query), headers, body, callback);
	}

	public long jsonCommunityAppPut(int communityId, Map<String, String> headers, String url, List<? extends Pair> query, JSONObject body, OnJsonResult callback)
	{
		return sendJson("PUT", communityId, appendQuery(url, query), headers, body, callback);
	}

	public long jsonCommunityAppDelete(int communityId, String url, List<? extends Pair> query, JSONObject body, OnJsonResult callback)
	{
		return sendJson("DELETE", communityId, appendQuery(url, query), null, body, callback);
	}

	/**
	 * A multipart POST: the part "parameters" holds the JSON, and each attachment is a file part
	 * named by the JsonPath of the field it fills (e.g. "$.choices[2].icon").
	 */
	public long jsonCommunityAppFormPost(int communityId, String url, List<? extends Pair> query, Map<String, String> headers,
			JSONObject parameters, Map<String, Object> attachments, OnJsonResult callback)
	{
		// "parameters" is put last, so it replaces any attachment under that key.
		Map<String, Object> parts = new HashMap<>();
		if (attachments != null)
		{
			parts.putAll(attachments);
		}
		parts.put("parameters", parameters == null ? "{}" : parameters.toString());
		return send("POST", communityId, appendQuery(url, query), headers, parts, callback);
	}

	public long jsonMethodGet(String url, List<? extends Pair> query, OnJsonResult callback)
	{
		return sendJson("GET", 0, appendQuery(url, query), null, null, callback);
	}

	public long jsonMethodPost(Map<String, String> headers, String url, List<? extends Pair> query, JSONObject body, OnJsonResult callback)
	{
		return sendJson("POST", 0, appendQuery(url, query), headers, body, callback);
	}

	public long jsonMethodPut(Map<String, String> headers, String url, List<? extends Pair> query, JSONObject body, OnJsonResult callback)
	{
		return sendJson("PUT", 0, appendQuery(url, query), headers, body, callback);
	}

	public long jsonMethodDelete(String url, List<? extends Pair> query, JSONObject body, OnJsonResult callback)
	{
		return sendJson("DELETE", 0, appendQuery(url, query), null, body, callback);
	}

	/** A GET whose answer is read as a JSON object; code 0 on success, else the HTTP status or a network code, with no object. */
	public long httpMethodGet(String url, List<? extends Pair> query, final OnHttpResult callback)
	{
		return sendJson("GET", 0, appendQuery(url, query), null, null, new OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				// The callback is called without a null check. A 2xx reply that is not a JSON
				// object gives null with code 0.
				callback.onHttpResult(requestId, error == 0 ? parseJSONObject(json) : null, error);
			}
		});
	}

	private long sendJson(String method, int communityId, String url, Map<String, String> headers, JSONObject body, OnJsonResult callback)
	{
		return send(method, communityId, url, headers, body, callback);
	}

	private long send(final String method, final int communityId, final String url, final Map<String, String> headers,
			final Object content, final OnJsonResult callback)
	{
		final long id = mRequestId.incrementAndGet();
		// REST calls always carry the current token when there is one.
		final String token = mToken;
		final int generation = mSessionGeneration;
		if (!isNetworkConnected())
		{
			deliverJson(id, new Response(ERROR_NOT_CONNECTED), token, generation, callback);
			return id;
		}
		mExecutor.execute(() -> {
			Response response;
			try
			{
				Body body = null;
				// A JSONObject becomes a JSON body, a Map a multipart form; null sends no body, as
				// for GET.
				if (content instanceof JSONObject)
				{
					body = new Body("application/json; charset=utf-8", content.toString().getBytes(StandardCharsets.UTF_8));
				}
				else if (content instanceof Map)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> parts = (Map<String, Object>) content;
					body = Multipart.build(parts);
				}
				response = execute(method, url, communityId, token, headers, body);
			}
			catch (IOException e)
			{
				response = new Response(ERROR_CONNECTION);
			}
			deliverJson(id, response, token, generation, callback);
		});
		return id;
	}

	private void deliverJson(final long id, final Response response, final String token, final int generation, final OnJsonResult callback)
	{
		mainHandler().post(() -> {
			// 0 for 2xx, otherwise the HTTP status, unless a network code is set; checkSession may
			// still turn the result into 999 or end the session.
			int error = response.error != 0 ? response.error : (response.isSuccess() ? 0 : response.status);
			error = checkSession(error, parseJSONObject(response.body), token, generation);
			if (callback != null)
			{
				// The body is passed on HTTP errors too, so callers can read the server's error
				// JSON.
				callback.onJsonResult(id, response.error != 0 ? null : response.body, error);
			}
		});
	}

	// ------------------------------------------------------------------ transport

	static final class Response
	{
		/**
		 * Either a network failure (error set, status 0, body null) or a received reply (error 0,
		 * status and body text).
		 */
		final int error;
		final int status;
		final String body;

		Response(int error)
		{
			this.error = error;
			this.status = 0;
			this.body = null;
		}

		Response(int status, String body)
		{
			this.error = 0;
			this.status = status;
			this.body = body;
		}

		boolean isSuccess()
		{
			return status >= 200 && status < 300;
		}
	}

	static final class Body
	{
		final String contentType;
		final byte[] bytes;

		Body(String contentType, byte[] bytes)
		{
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	/** Opens a connection to url with the session and the client's identity. */
	HttpURLConnection open(String method, String url, int communityId, String token, Map<String, String> headers) throws IOException
	{
		// Caller headers are applied last, so a caller can replace Authorization, X-Community or
		// User-Agent.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		if (token != null)
		{
			conn.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (communityId != 0)
		{
			conn.setRequestProperty("X-Community", String.valueOf(communityId));
		}
		if (sSystemInfo != null)
		{
			conn.setRequestProperty("User-Agent", sSystemInfo.getUserAgent());
		}
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return conn;
	}

	/** Opens a GET of url with the current session, for downloads. */
	HttpURLConnection openDownload(String url) throws IOException
	{
		// Uses whatever session is current at call time; the caller reads the stream and
		// disconnects.
		return open("GET", url, 0, mToken, null);
	}

	private Response execute(String method, String url, int communityId, String token, Map<String, String> headers, Body body)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = open(method, url, communityId, token, headers);
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", body.contentType);
				// The length is known up front, so the body streams with a Content-Length instead
				// of being buffered again.
				conn.setFixedLengthStreamingMode(body.bytes.length);
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(body.bytes);
				}
			}
			int status = conn.getResponseCode();
			// Replies of 400 and above are read from the error stream, which may be absent, giving
			// an empty body. The text is always decoded as UTF-8.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			return new Response(status, text);
		}
		catch (SocketTimeoutException e)
		{
			Log.w(TAG, method + " " + url + ": " + e);
			return new Response(ERROR_TIMEOUT);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// Other transport failures and invalid arguments from the connection both become
			// ERROR_CONNECTION.
			Log.w(TAG, method + " " + url + ": " + e);
			return new Response(ERROR_CONNECTION);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		// Closes the stream it is given, even on failure.
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** multipart/form-data from a form: text fields and FormInputStreamObject file parts. */
	static final class Multipart
	{
		static Body build(Map<String, Object> form) throws IOException
		{
			// Each part is "--boundary", its headers, a blank line, the content and CRLF; the body
			// ends with "--boundary--". Null values are skipped, files are read fully into memory,
			// and parts follow the map's iteration order.
			String boundary = "----itofoo" + Long.toHexString(System.nanoTime());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, Object> entry : form.entrySet())
			{
				Object value = entry.getValue();
				if (value == null)
				{
					continue;
				}
				out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
				if (value instanceof FormInputStreamObject)
				{
					FormInputStreamObject file = (FormInputStreamObject) value;
					String name = file.getName() != null ? file.getName() : entry.getKey();
					out.write(("Content-Disposition: form-data; name=\"" + quote(name) + "\"; filename=\""
							+ quote(file.getFileName()) + "\"\r\nContent-Type: " + file.getMimeType() + "\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(readAll(file.openInputStream()));
				}
				else
				{
					out.write(("Content-Disposition: form-data; name=\"" + quote(entry.getKey())
							+ "\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
				}
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return new Body("multipart/form-data; boundary=" + boundary, out.toByteArray());
		}

		private static String quote(String s)
		{
			// A null name gives an empty string, and double quotes become %22 so they cannot end
			// the header value.
			return s == null ? "" : s.replace("\"", "%22");
		}
	}

	// ------------------------------------------------------------------ JSON helpers

	public static JSONObject parseJSONObject(String json)
	{
		// Null, empty and invalid text, including a JSON array, give null instead of throwing.
		if (TextUtils.isEmpty(json))
		{
			return null;
		}
		try
		{
			return new JSONObject(json);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public static JSONArray parseJSONArray(String json)
	{
		if (TextUtils.isEmpty(json))
		{
			return null;
		}
		try
		{
			return new JSONArray(json);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public static JSONObject parseJSONObjectValue(JSONObject obj, String key)
	{
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static JSONArray parseJSONArrayValue(JSONObject obj, String key)
	{
		return obj == null ? null : obj.optJSONArray(key);
	}

	private static boolean hasValue(JSONObject obj, String key)
	{
		// A JSON null counts as missing, so the typed getters return their default for it.
		return obj != null && key != null && obj.has(key) && !obj.isNull(key);
	}

	public static String parseStringValue(JSONObject obj, String key, String defaultValue)
	{
		// optString converts other types, so 5 reads as "5".
		return hasValue(obj, key) ? obj.optString(key, defaultValue) : defaultValue;
	}

	public static int parseIntValue(JSONObject obj, String key, int defaultValue)
	{
		// optInt coerces numeric strings, so "12" gives 12, while a non-numeric string gives the
		// default.
		return hasValue(obj, key) ? obj.optInt(key, defaultValue) : defaultValue;
	}

	public static int parseIntegerValue(JSONObject obj, String key, int defaultValue)
	{
		return parseIntValue(obj, key, defaultValue);
	}

	public static long parseLongValue(JSONObject obj, String key, long defaultValue)
	{
		return hasValue(obj, key) ? obj.optLong(key, defaultValue) : defaultValue;
	}

	public static double parseDoubleValue(JSONObject obj, String key, double defaultValue)
	{
		return hasValue(obj, key) ? obj.optDouble(key, defaultValue) : defaultValue;
	}

	/** A boolean sent as true/false, as a number (0 is false) or as such a string. */
	public static boolean parseBooleanExValue(JSONObject obj, String key, boolean defaultValue)
	{
		if (!hasValue(obj, key))
		{
			return defaultValue;
		}
		Object value = obj.opt(key);
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		if (value instanceof Number)
		{
			return ((Number) value).doubleValue() != 0;
		}
		// Strings are matched as true/false or read as numbers: "1" gives true, "0.0" false and
		// "yes" the default.
		String text = String.valueOf(value).trim();
		if (text.equalsIgnoreCase("true"))
		{
			return true;
		}
		if (text.equalsIgnoreCase("false"))
		{
			return false;
		}
		try
		{
			return Double.parseDouble(text) != 0;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static String encodeJSONObject(JSONObject obj)
	{
		return obj == null ? null : obj.toString();
	}

	public static String encodeJSONArray(JSONArray array)
	{
		return array == null ? null : array.toString();
	}

	public static JSONArray encodeArrayListInteger(ArrayList<Integer> list)
	{
		JSONArray array = new JSONArray();
		if (list != null)
		{
			for (Integer value : list)
			{
				array.put(value);
			}
		}
		return array;
	}

	/** "[1,2,3]" for a list; parseList reads it back. */
	public static String encodeList(ArrayList<Integer> list)
	{
		return encodeArrayListInteger(list).toString();
	}

	public static ArrayList<Integer> parseList(String text)
	{
		// Returns null for text that is not a JSON array; elements that are not numbers read as 0.
		JSONArray array = parseJSONArray(text);
		if (array == null)
		{
			return null;
		}
		ArrayList<Integer> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++)
		{
			list.add(array.optInt(i));
		}
		return list;
	}

	public static JSONObject createJSONObject(String key, Object value)
	{
		JSONObject obj = new JSONObject();
		jsonObjectPut(obj, key, value);
		return obj;
	}

	public static void jsonObjectPut(JSONObject obj, String key, Object value)
	{
		try
		{
			// A value JSONObject refuses is logged and left out rather than thrown.
			obj.put(key, value);
		}
		catch (JSONException e)
		{
			Log.w(TAG, "jsonObjectPut " + key, e);
		}
	}

	static File cacheDir()
	{
		// Without a context the JVM temp directory stands in for the app cache directory.
		return sContext != null ? sContext.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
	}
}
