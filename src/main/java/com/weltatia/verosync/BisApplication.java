package com.weltatia.verosync;

import lib.support.core.CountUpdater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltatia.verosync.gcm.RegistrationIntentService;
import com.weltatia.verosync.model.ErrorDetails;
import com.weltatia.verosync.model.FileLogger;
import com.weltatia.verosync.model.FolderAdapter;
import com.weltatia.verosync.model.BrowserEntry;
import com.weltatia.verosync.model.FileEntry;
import com.weltatia.verosync.model.VersionInfo;
import com.weltatia.verosync.model.FolderEntry;
import com.weltatia.verosync.model.Notification;
import com.weltatia.verosync.model.NodeTree;
import com.weltatia.verosync.model.FileVersionsDialog;
import com.weltatia.verosync.model.FolderListing;
import com.weltatia.verosync.model.ServerDataTask;
import com.weltatia.verosync.model.InstallationId;
import com.weltatia.verosync.model.AesCrypto;
import com.weltatia.verosync.model.DocFile;
import com.weltatia.verosync.model.EulaManager;
import com.weltatia.verosync.model.SecureFileMgr;
import com.weltatia.verosync.model.ShareParameters;
import com.weltatia.verosync.model.ShareMember;
import com.weltatia.verosync.model.SharedFolderOptionsDialog;
import com.weltatia.verosync.model.TrustAllCertificates;
import com.weltatia.verosync.rest.RestClient;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class BisApplication extends Application {
    /**
     * Set to this object in onCreate; static helpers and several instance methods, such as
     * showFileMenu and startServerTask, read state through it, so it is null until the Application
     * has been created.
     */
    static BisApplication instance = null;
    public static String LOG_FILE_SUFFIX = ".txt";

    /**
     * Used by isServerTaskTimedOut. A running task older than this stops blocking new ones once
     * isTaskRunning() is called.
     */
    final int SERVER_TASK_TIMEOUT_SECONDS = 60;

	String ROOT_FOLDER_NAME = "Docs";
	final String PHOTO_FILE_NAME = "bis_photo_image.jpg";
	final String ANDROID_ID_PREFIX = "android_";
	
	/**
	 * Holds 2, the same value as SORT_MODE_DATE.
	 */
	public static int SORT_MODE_DEFAULT = 2; 
    public static int SORT_MODE_NONE = 0;
    public static int SORT_MODE_NAME = 1;
    public static int SORT_MODE_DATE = 2;
    
    /**
     * Handler modes for launchFileHandler. getHandlerMode turns task 9 into MODE_SEND and task
     * 10 into MODE_FAX.
     */
    public static int MODE_VIEW = 0;
    public static int MODE_SEND = 1;
    public static int MODE_FAX = 2;
    
    /**
     * Share-draft settings (allow upload, recipient, use-auth, message) are kept here between
     * screens through their getters and setters; the recipient getter turns a stored null into an
     * empty string.
     */
    private boolean shareDraftAllowUpload = false;

	/**
	 * Only stored and returned here through setShareIntentPending and isShareIntentPending.
	 */
	boolean shareIntentPending = false;
	/**
	 * getShareLinkActivity returns this only when it is a ShareLinkActivity, and null otherwise.
	 */
	Activity currentActivity = null;
    /**
     * Decrypted replication key. loadAccount fills it from the encrypted pref_rep_key preference
     * or, when that gives nothing, clears the secure repository and generates a new one.
     */
    private String replicationKey;
    private String username = "";
    private String password = "";
    private String serverName = "";
    private boolean sslEnabled = true;

    /**
     * Push-registration inputs; shouldRegisterGcm needs a non-empty gcmSenderId along with its
     * other conditions.
     */
    String gcmSenderId = null;
    String gcmToken = null;
    
    /**
     * Both lists are recreated by their getters if a setter stored null, so callers of the getters
     * always get a list.
     */
    private List<ErrorDetails> phoneBookContacts = new ArrayList<ErrorDetails>();
    private List<ErrorDetails> recipientTokens = new ArrayList<ErrorDetails>();

	/**
	 * Ids given to ActionItems in createQuickAction and matched by actionId in its click listener;
	 * they only need to be distinct from each other.
	 */
	final int ACTION_DELETE = 1;
	final int ACTION_SHARE = 2; 
	final int ACTION_RENAME = 3;
	final int ACTION_FAVORITE = 4;
	final int ACTION_EXPORT = 5;
	final int ACTION_FAX = 6;
	final int ACTION_VERSIONS = 7;
	final int ACTION_MORE = 8;
    /**
     * Read buffer size in bytes for getFileHash.
     */
    private int hashBufferSize = 50000;

	/**
	 * Application context captured in onCreate; used for toasts and for InstallationId when no
	 * activity is at hand.
	 */
	Context appContext;

	private static boolean testMode = false;
	
	private String shareMessage = "";
	
	private String shareDraftRecipient = "";

	/**
	 * Fragment the menus and dialogs act on; the quick-action, file-menu and delete handlers
	 * branch on whether it is a FileListFragment or a FavoritesFragment and do nothing for other
	 * types.
	 */
	SherlockFragment currentFragment = null;
	
    /**
     * Single-task guard: serverTask is the last ServerDataTask started, serverTaskRunning blocks
     * new starts in startServerTask, and serverTaskStart stamps when it was launched for the
     * timeout check.
     */
    ServerDataTask serverTask = null;
    boolean serverTaskRunning = false;
    Date serverTaskStart;
    boolean pendingRefresh = false;

    /**
     * 0, 1 or 2 as set by checkServerStatus from the compatibility result 0, -904 or -905;
     * meaningful only while serverStatusKnown is true.
     */
    int serverStatus = 0;
    
    boolean gcmRegistered = false;
    boolean gcmEnabled = false;
    boolean loggedIn = false;
	
	/**
	 * Mirrors the boolRanSetupWizard preference after loadAccount; isConfigured, getLoginState and
	 * isReadyForEvents read it.
	 */
	boolean hasRanSetupWizard = false;
	
	BrowserEntry currentEntry;
	ErrorDetails selectedContact;

	/**
	 * Action code stored by openShareActivity for ShareLinkActivity to read back through
	 * getShareType.
	 */
	int shareType;

	/**
	 * Folder id used for the check request in login; starts at ROOT_FOLDER_ID, which is 0.
	 */
	int defaultFolderId = ROOT_FOLDER_ID;

	String ELLIPSIS = "...";
	/**
	 * 3600 seconds is one hour: clearOldFiles multiplies by 1000 and deletes files last modified
	 * more than an hour ago. STACK_TRACE_MAX_AGE is 2592000 / 86400 = 30 days.
	 */
	long DOWNLOAD_CACHE_AGE = 3600L; // Time in seconds
    long UPLOAD_CACHE_AGE = 3600L; // Time in seconds
    long STACK_TRACE_MAX_AGE = 2592000L; // Time in seconds
    /**
     * Read from the is_large_screen boolean resource in onCreate; it chooses the name-length limit
     * and whether quick actions overflow into a more item.
     */
    boolean largeScreen = false;
  	boolean fileCacheReady = false;
  	boolean tabletLayout = false;

    public static int MAX_NAME_LENGTH = 256;

    /**
     * Shared by isPhotoTaken, setPhotoTaken, clearPhotoTaken and setPendingUpload;
     * resetSessionState also clears it.
     */
    boolean pendingUpload = false;
    boolean cameraAvailable = true;
    boolean myFilesSelectPending = false;
	private boolean shareDraftUseAuth = true;
	/**
	 * When true, startServerTask still refuses a second task but skips its please-wait toast.
	 */
	boolean pending = false;
    /**
     * Only one versions dialog is tracked; showVersionInfo dismisses the previous one before
     * creating another.
     */
    FileVersionsDialog versionsDialog = null;
    
    boolean invitable = false;
	
	/**
	 * getEntries reads the favorites tree when this is 1 and the My Files tree for any other
	 * value; resetAppState puts it back to 0.
	 */
	int currentViewIndex = 0;
	/**
	 * Stamped by onContactsLoadStarted and read back through getContactsLoadedTime; null until the
	 * first load starts.
	 */
	Date contactsLoadedTime;
	
	SherlockFragment myFilesFragment = null;
	SherlockFragment favoritesFragment = null;
	SherlockFragment settingsFragment = null;
	SherlockFragment notificationsFragment = null;
    /**
     * Null until onCreate builds it; logWithTimestamp silently drops messages while it is null.
     */
    FileLogger fileLogger = null;
	
	/**
	 * Browse trees for the two list views; setters replace them wholesale and unlinkAccount sets
	 * both to null, so readers such as getEntries, showFileMenu and openNotification need the
	 * relevant tree already set.
	 */
	NodeTree myFilesTree = null;
	NodeTree favoritesTree = null;
    FolderListing folderListing = null;
    
    /**
     * Held for other screens; setFolderStack and getFolderStack work on remoteFolders,
     * setLocalFolders and getLocalFolders on localFolders.
     */
    List<FolderEntry> localFolders = null;
    List<FolderEntry> remoteFolders = null;

    /**
     * serverStatusKnown becomes true only through checkServerStatus or setServerStatusKnown and is
     * cleared by resetSessionState.
     */
    boolean serverStatusKnown = false;
    boolean serverWarningShown = false;
    boolean sharedFoldersLoaded = false;

 	/**
 	 * Upper-case digits; getFileHash lower-cases the result.
 	 */
 	protected static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };

	public static String MIME_ANY = "*/*";
	public static String DEFAULT_MIME_TYPE = "application/octet-stream";
	public static String MIME_JSON = "application/json";
    
    public static String FAX_PACKAGE = "com.weltatia.android";
    public static String CAMERA_PACKAGE = "com.android.camera";

    private boolean setupFlag = false;
    /**
     * Built with no server or credentials; login and rebuildRestClient replace it, so callers
     * should fetch it through getRestClient each time rather than keep an old reference.
     */
    RestClient restClient = new RestClient(this);

    public static String LOG_FILE_PREFIX = "weltatia_vs_android_log";
    public static String LOG_BACKUP_TAG = ".old";
    /**
     * Escaped Java literal holding 13 characters: pipe, backslash, question mark, asterisk,
     * less-than, double quote, colon, greater-than, plus, both square brackets, slash and
     * apostrophe. With the percent sign the combined set has 14.
     */
    static String INVALID_FILENAME_CHARS = "|\\?*<\":>+[]/'";
    static String PERCENT_SIGN = "%";
    public static final String INVALID_CHARS_WITH_PERCENT = INVALID_FILENAME_CHARS+PERCENT_SIGN;
	public static int NO_SELECTION = -1;
	public static int CMD_TYPE_NONE = 0;
	public static int CMD_OPEN_FOLDER = 1;
	public static int CMD_FOLDER_UP = 2;
	public static int CMD_LIST_FOLDER = 3;
	/**
	 * resetFolderState gives the root FolderEntry id ROOT_PARENT_FOLDER_ID (-1) and the tree
	 * folder id ROOT_FOLDER_ID (0).
	 */
	public static int ROOT_FOLDER_ID = 0;
	public static int ROOT_PARENT_FOLDER_ID = -1;
	public static String rootPath = "";
	public static int CMD_NAVIGATE_DOWN = 1;
	public static int CMD_NAVIGATE_UP = 2;
	public static int CMD_RELOAD_FOLDER = 3;
	public static int MIN_FOLDER_STACK_SIZE = 2;

    private static TrustManager[] trustManagers;

	/**
	 * Characters kept by truncateName before it appends the ellipsis: 45 on large screens, 25
	 * otherwise.
	 */
	public static int LARGE_NAME_LIMIT = 45;
    public static int SMALL_NAME_LIMIT = 25;
    
    /**
     * isValidEmail rejects trimmed input shorter than this; a@b is the shortest form that can
     * pass.
     */
    public static int MIN_EMAIL_LENGTH = 3;

	/**
	 * Trust every server - don't check for any certificate
	 */
	public static void initialize() {
        // Does nothing unless isTestMode() is true. In that case it replaces the process-wide
        // HttpsURLConnection hostname verifier and default socket factory, so every later
        // connection through that class is affected. The trust-manager array is built on the first
        // such call and reused afterwards.
        SSLContext sc=null;
        if (isTestMode()) {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            if (trustManagers == null) {
                trustManagers = new TrustManager[]{new TrustAllCertificates()};
            }

            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new java.security.SecureRandom());
            } catch (NoSuchAlgorithmException e) {
            } catch (KeyManagementException e) {
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
	}

	/**
	 * Two hex characters per byte, high nibble first, from the upper-case table; for example bytes
	 * {0x0A, 0xFF} give 0AFF. An empty array gives an empty string.
	 */
	public static String toHex(byte[] data) {
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The & 0xFF mask turns a negative byte into 0..255 before the shift; without it
			// (byte)0xF0 would sign-extend to 0xFFFFFFF0 and >>> 4 would give an index far beyond
			// 15.
			chars[i * 2] = HEX_DIGITS[(data[i] & 0xFF) >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Closes a possibly null stream and swallows IOException, for use in finally blocks where a
	 * close failure must not replace the method's real result.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	public static boolean isTestMode() {
		return testMode;
	}
	
	private boolean isLoggingEnabled() {
		return true;
	}

	public static boolean isLegacyMode() {
		return false;
	}

	public static boolean isRestrictedMode() {
		return false;
	}

	/**
	 * Reads an asset text file line by line; readLine drops line terminators, so newline_flag
	 * decides whether each line is followed by a newline. s is assigned only after the whole file
	 * was read, so an IOException at any point, including a missing asset, returns an empty
	 * string.
	 */
	private static CharSequence readAssetText(Activity activity, String file_name, boolean newline_flag) {
        CharSequence s = "";
        BufferedReader reader = null;
        try
        {	
        	reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(file_name)));
            StringBuilder sb = new StringBuilder();

            String line;
            while (null != (line = reader.readLine()))
            {
                sb.append(line);
                if (newline_flag)
                {
                    sb.append('\n');
                }
            }
            s = sb;
        }
        catch (IOException e)
        {
        }
        finally {
        	closeQuietly(reader);
        }

        return s;
	}
	
	/**
	 * Clears the setup flag, user, password and server and turns SSL back on; these are the keys
	 * loadAccount reads. pref_rep_key is left as it is, so the replication key survives.
	 */
	private void resetPreferences(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor edit = prefs.edit();
    	if (edit != null) {
            edit.putBoolean("boolRanSetupWizard", false);
            edit.putString("pref_acount_info_user", "");
            edit.putString("pref_acount_info_pw", "");
            edit.putString("pref_server_name", "");
            edit.putBoolean("pref_ssl_checkbox", true);
            // commit() writes synchronously, so a following loadAccount sees the cleared values.
            edit.commit();
    	}
	}

	private void setPending(boolean pending) {
		this.pending = pending;
	}

	/**
	 * Reads the net.hostname system property by reflection on the hidden Build.getString method.
	 * Any failure, such as the method being absent or a null result making toString throw, returns
	 * def unchanged.
	 */
	public static String getHostnameProperty(String def) {
		String h = def;
		try
		{
			Method get = Build.class.getDeclaredMethod("getString", String.class);
            get.setAccessible(true);
            h=get.invoke(null, "net.hostname").toString();
		}catch (Exception e)
		{
		}
		return h;
    }
	
	public void logMessage(String s) {
		logWithTimestamp("BisApplication: " + s);
	}
	
	/**
	 * Requires both the flag set by setCameraAvailable and at least one activity answering
	 * IMAGE_CAPTURE.
	 */
	public boolean isCameraEnabled() {
    	return cameraAvailable && isIntentAvailable(appContext, "android.media.action.IMAGE_CAPTURE");
    }

	public void setCameraAvailable(boolean available) {
		this.cameraAvailable = available;
	}
	
	/**
	 * Every app folder is derived from getAppDataDir, so they all move between external and
	 * internal storage together with it.
	 */
	public String getSecureFilesDir() {
		return getAppDataDir()+"/secureFiles";
	}
	
	void ensureSecureFilesDir() {
		ensureNomediaDir(getSecureFilesDir());
	}
	
	/**
	 * force with timeout 0 deletes every file in the folder except the .nomedia marker.
	 */
	public void clearSecureFiles() {
		clearOldFiles(getSecureFilesDir(), true,  0L);
	}

	public String getReplicationKey() {
		return replicationKey;
	}

	/**
	 * Generates random session tokens.
	 */
	public final class SessionTokenGenerator {
		private SecureRandom random = new SecureRandom();
		public String generateRandomToken() {
			// 130 random bits written in base 32 give at most 26 digits, fewer when the high bits
			// are zero because BigInteger drops leading zeros.
			return new BigInteger(130, random).toString(32);
		}
	}
	
	/**
	 * Builds a new generator, and so a new SecureRandom, on every call; loadAccount uses it for a
	 * new replication key.
	 */
	String generateToken() {
		return new SessionTokenGenerator().generateRandomToken();
	}

	/**
	 * True when any network of type Wi-Fi, mobile, Bluetooth, WiMAX or Ethernet reports
	 * isConnected(); networks of other types are not counted.
	 */
	public boolean hasNetworkConnection() {
		boolean wifi = false;
		boolean mobile = false;
		boolean bluetooth = false;
		boolean wimax = false;
		boolean ethernet = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] nets = cm.getAllNetworkInfo();

		for (NetworkInfo net : nets) {
			if (net.getType() == ConnectivityManager.TYPE_WIFI && net.isConnected()) {
				wifi = true;
			}
			if (net.getType() == ConnectivityManager.TYPE_MOBILE && net.isConnected()) {
				mobile = true;
			}
			if (net.getType() == ConnectivityManager.TYPE_BLUETOOTH && net.isConnected()) {
				bluetooth = true;
			}
			if (net.getType() == ConnectivityManager.TYPE_WIMAX && net.isConnected()) {
				wimax = true;
			}
			if (net.getType() == ConnectivityManager.TYPE_ETHERNET && net.isConnected()) {
				ethernet = true;
			}
		}

		return wifi || mobile || bluetooth || wimax || ethernet;
	}

	/**
	 * Returns true when an unfinished task existed and was asked to cancel. requestCancel and the
	 * 25 ms pause give the task a moment, but serverTaskRunning is cleared afterwards whether or
	 * not the task has stopped, so a new task can start at once.
	 */
	boolean cancelRunningTask() {
		boolean cancelFlag = false;
		if (serverTask != null && (serverTask.getStatus() != AsyncTask.Status.FINISHED)) {
			// Set suppression flag and cancel the task
			cancelFlag = true;
			logMessage("cancelGetServerDataTask: cancel get server data task");
			serverTask.requestCancel(true);
			
			// give it time to cancel
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}

			resetServerTaskFlag();
		}
		
		return cancelFlag;
	}

	/**
	 * Undoes setUiSuppressed(true) from onMainActivityPaused so the running task may show its UI
	 * again.
	 */
	void resumeServerTaskUi() {
		if (serverTask != null) {
			serverTask.setUiSuppressed(false);
		}
	}
	
	public void resetServerTaskFlag() {
		serverTaskRunning = false;
	}

	/**
	 * True only while a task is marked running, its start time is set, and now is strictly after
	 * start plus 60000 ms. Example: a start stamp of 1,000,000 ms gives true at 1,060,001 ms and
	 * false at 1,060,000 ms.
	 */
	boolean isServerTaskTimedOut() {
		boolean flag = false;
		
		if (serverTaskRunning) {
			Date date = new Date();
			
			// Checking for complete loss of server connection
			if (serverTaskStart != null) {
				if (date.after(new Date(serverTaskStart.getTime() + (SERVER_TASK_TIMEOUT_SECONDS * 1000)))) {
					logMessage("isServerTaskTimeout(): task taking too long, reset it");
					flag = true;
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * Has the side effect of clearing serverTaskRunning once the timeout has passed, which then
	 * lets startServerTask accept a new task.
	 */
	public boolean isTaskRunning() {
		if (isServerTaskTimedOut()) {
			serverTaskRunning = false;
		}
		
		return serverTaskRunning;
	}
	
	/**
	 * Re-reads the account from preferences on every call, which can also create and store a
	 * replication key or write boolRanSetupWizard, before reporting whether setup has run.
	 */
	public boolean isConfigured() {
		loadAccount(this);
		return hasRanSetupWizard;
	}


	/**
	 * Turns a null field into an empty string so callers can concatenate or compare without a null
	 * check; getUsername does the same.
	 */
	public String getServerName() {
		if (serverName == null) {
			serverName = "";
		}

		return serverName;
	}
	
	public String getUsername() {
		if (username == null) {
			username = "";
		}
		return username;
	}


	public boolean useSsl() {
		return sslEnabled;
	}
	
	/**
	 * Clears the in-memory account and rebuilds the client after the fields are blank, so the new
	 * RestClient carries no credentials. Stored preferences are untouched; resetPreferences
	 * handles those.
	 */
	void resetSessionState() {
		username = "";
		password = "";
		serverName = "";
		rebuildRestClient();
		serverStatus = 0;
		pendingUpload = false;
		serverStatusKnown = false;
	}

    public boolean isPendingRefresh() {
		return pendingRefresh;
	}

	public boolean supportsLinks() {
		return true;
	}

	public boolean isTabletLayout() {
		return tabletLayout;
	}
	
	/**
	 * Returns LARGE_NAME_LIMIT (45) when largeScreen is set, else SMALL_NAME_LIMIT (25); it reads
	 * the field directly rather than through isLargeScreen.
	 */
	public int getMaxNameLength() {
		int limit = 0;
		
		if (largeScreen) {
			limit = LARGE_NAME_LIMIT;
		} else {
			limit = SMALL_NAME_LIMIT;
		}
		
		return limit;
	}

	public boolean isSetupFlag() {
		return setupFlag;
	}

	/**
	 * External storage is used only when mounted read-write; a read-only or absent card falls back
	 * to the app's internal files directory. The folder name is the same in both places, and the
	 * result can change between calls when the storage state changes.
	 */
	public String getAppDataDir() {

		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}

		String root = null;
		if (mExternalStorageAvailable == true
				&& mExternalStorageWriteable == true) {
			root = Environment.getExternalStorageDirectory() + "/"
					+ "WeltatiaVerosyncAppData";
		} else {
			root = getFilesDir() + "/" + "WeltatiaVerosyncAppData";
		}
		return root;
	}
	
	/**
	 * A null dialog is skipped; the field is cleared in both cases.
	 */
	public void dismissSharedFolderDialog() {
		if (sharedFolderDialog != null) {
			sharedFolderDialog.dismiss();
		}
		
		sharedFolderDialog = null;
	}
	
	public int readNotifications() {
		return getRestClient().fetchNotifications();
	}
	
	/**
	 * Counts the notifications whose isSeen() is false. A null or empty list gives 0.
	 */
	public int getUnreadNotificationCount() {
		int count = 0;
		List<Notification> entries = getNotifications();
		if (entries != null && !entries.isEmpty()) {
			for (Notification entry : entries) {
				if (!entry.isSeen()) {
					count += 1;
				}
			}
		}
		
		return count;
	}
	
    /**
     * acceptFlag chooses accept or decline; the client's status code is returned as it is.
     */
    public int respondToShare(int notificationId, int shareId, boolean acceptFlag) {
    	int nRet = 0;

    	if (acceptFlag) {
    		nRet = getRestClient().acceptSharedFolder(notificationId, shareId);
    	} else {
    		nRet = getRestClient().declineSharedFolder(notificationId, shareId);
    	}
    	return nRet;
	}
    
    public int unshareUser(int folderId, String email, boolean retainFolder) {
 	    return getRestClient().removeSharedUsers(folderId, email, retainFolder);
	}
    
    public int unshareFolder(int nodeId, boolean retainFolder) {
		return getRestClient().unshareFolder(nodeId, retainFolder);
	}

	public int renameItem(int nodeId, boolean isFile, String newName) {
		return getRestClient().renameNode(nodeId, isFile,  newName);
	}

	public void setCurrentViewIndex(int viewIndex) {
		this.currentViewIndex = viewIndex;
	}

	/**
	 * Gathers up to three attachments in a fixed order: the backup log, the current log, then the
	 * newest stack trace. Returns -1 for a null activity, no logger, nothing found, or no app for
	 * the chooser, and 0 once the chooser is started.
	 */
	public int sendLogs(Activity activity) {
		int nRet = 0;
	
		if (activity == null) {
			nRet = -1;
		} else {
			Resources res = activity.getResources();
		
			FileLogger logger = getFileLogger();
			if (logger == null) {
				nRet = -1;
			} else {
				// Collect log files available in the root log directory
				File target = null;
				int nCount = 0;
				String sSuffix = "";
				ArrayList<Uri> uris = new ArrayList<Uri>();
				
				// 1) Backup log file (if available)
				target = logger.getBackupFile();
				// isUsable is the FileLogger's own test; a file that fails it is simply left out
				// of the attachments.
				if (logger.isUsable(target)) {
					nCount += 1;
					uris.add(Uri.fromFile(target));
				}
				
				// 2) Primary log file	
				target = logger.getLogFile();
				if (logger.isUsable(target)) {
					nCount += 1;
					uris.add(Uri.fromFile(target));
				}
					
				// 3) Stack trace file (if available)
				target = findNewestStackTrace();
				// A null result means the stack-trace folder held no trace file.
				if (target != null) {
					nCount += 1;
					uris.add(Uri.fromFile(target));
				}
							
				// Email logic to process one or more log files
				if (nCount == 0) {
					logMessage("emailLogs: Error, aborted operation, no log files found");
					nRet = -1;
				} else { 
					Intent intent = null;
						
					// Handle 1 or more email attachments
					if (nCount == 1) {
						// A single attachment is the one file found.
						intent = new Intent(Intent.ACTION_SEND);

						// Set log file name for the email attachment
						intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					} else {
						// Two or three files need ACTION_SEND_MULTIPLE with a parcelable list
						// under EXTRA_STREAM, while a single file uses ACTION_SEND with one Uri.
						intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					}

					// Set Intent flag to allow resolver to pick app based on the data
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
					// Assemble the email body
					sSuffix = getFileExtension(logger.getLogFileName());
					// One MIME type, taken from the primary log file name's extension, is set for
					// all attachments; with no extension the lookup gets an empty string and the
					// type may come back null.
					if (sSuffix == null)
						sSuffix = "";
					String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(stripLeadingDot(sSuffix));
					intent.setType(type);
					intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.email_logs_subject));
					intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.email_logs_body));
						
					// Start the chooser activity
					try {
						// Both exceptions are turned into -1 so the caller only sees a status
						// code.
						activity.startActivity(Intent.createChooser(intent,
							res.getString(R.string.email_logs_chooser_title)));
					} catch (ActivityNotFoundException e) {
						// No GMail or email app installed
						logMessage("emailLogs: aborted operation, activity not found");
						nRet = -1;
					} catch (IllegalStateException e1) {
						logMessage("emailLogs: abort operation, illegal state exception");
						nRet = -1;
					}
				}
	        }
		}
			
		return nRet;
    }

	/**
	 * Renames a cached file and sets its doc type for the current user and server; returns -1 for
	 * a null activity, otherwise the manager's status, logging its message when that status is
	 * non-zero.
	 */
	public int updateFileNameInSecureRepository(Activity activity, int docType, int fileId, String sNewName) {
		int nSuccess = 0;
		
		if (activity == null) {
			nSuccess = -1;
		} else {
			SecureFileMgr mgr = new SecureFileMgr(this, activity.getApplicationContext());
			nSuccess = mgr.updateFileNameAndDocType(getUsername(), getServerName(), docType, fileId, sNewName);
			if (nSuccess != 0) {
				logMessage("updateFileNameInSecureRepository: Error detected: " + mgr.getStatusMessage());
			}
		}
		
		return nSuccess;
	}

	/**
	 * MODE_SEND shares sFile, MODE_FAX hands it to the FAX_PACKAGE app, and any other mode views
	 * it. Returns 0 when started, -1 for a null activity or no matching handler, and -2 when the
	 * fax app is not installed.
	 */
	public int launchFileHandler(Activity activity, int mode, String sFile) {
		int nRet = 0;

        if (activity == null) {
			String message = "launchFileHandler:" + "Error, missing required parameter" + ", activity is null";
			logMessage(message);
			Toast.makeText(appContext, "Error, missing required parameter", Toast.LENGTH_SHORT).show();
            return -1;
		}
                
        // Start handler activity based on file type
        File file = new File(sFile);
        
        // Determine MIME type from file extension
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // MIME resolution first asks the platform map with the bare extension, without its dot.
        String sType = BisApplication.MIME_ANY;
    	String sExt = getFileExtension(sFile);
        if (sExt == null)
        	sExt = "";
        sExt = stripLeadingDot(sExt);
        sType = myMime.getMimeTypeFromExtension(sExt);
        if (TextUtils.isEmpty(sType)) {
        	sExt = getFileExtension(sFile);
        	if (TextUtils.isEmpty(sExt) || !isBinaryExtension(sExt)) {
				sType = getMimeType(sExt);
				if (TextUtils.isEmpty(sType)) {
					sType = BisApplication.MIME_ANY;
				}
        	} else {
        		sType = BisApplication.MIME_ANY;
        	}
        }
                
        Intent myIntent = null;
        // MODE_SEND and MODE_FAX attach the file as EXTRA_STREAM with a type; any other mode sets
        // the file Uri as data for viewing.
        if (mode == MODE_SEND) { 
        	myIntent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(file);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra(Intent.EXTRA_STREAM, uri);
            myIntent.setType(sType);
        } else if (mode == MODE_FAX) {
			PackageManager manager = getPackageManager();
			Intent i;
			try {
				// A null launch intent is handled the same way as a missing package, so both
				// return -2 with a toast.
				i = manager.getLaunchIntentForPackage(FAX_PACKAGE);
				if (i == null) {
					throw new PackageManager.NameNotFoundException();
				}
			} catch (PackageManager.NameNotFoundException e) {
				String sMsg = "Not able to launch fax application";
	            logMessage("launchFileHandler: " + sMsg);
	            Toast.makeText(appContext, sMsg, Toast.LENGTH_SHORT).show();
				return -2;
			}

			// The fax app's own launch intent names its component, so switching its action to SEND
			// sends the file to that package only.
			i.setAction(Intent.ACTION_SEND);
			i.addCategory(Intent.CATEGORY_DEFAULT);

            Uri uri = Uri.fromFile(file);
            myIntent = i;
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra(Intent.EXTRA_STREAM, uri);
            myIntent.setType(sType);
		} else {
        	myIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.setDataAndType(uri, sType);
        }
        
        // ActivityNotFoundException and IllegalStateException both give -1 without a toast, unlike
        // the earlier failures.
        try {
        	activity.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
        	nRet = -1;
			logMessage("launchFileHandler: aborted operation");
		} catch (IllegalStateException e) {
        	nRet = -1;
			logMessage("launchFileHandler: abort operation");
		}
        
		return nRet;
	}

	/**
	 * Counts occurrences of c; a null string gives 0.
	 */
	public int countChar(String sValue, char c) {
		int num = 0;
		
		if (sValue != null) {
			for (int i = 0; i < sValue.length(); i++) {
				// Get the current character for processing
				if (sValue.charAt(i) == c) {
					num += 1;
				}
			}
		}
		
		return num;
	}
	
	/*
	 * Copies the source file to the destination and verifies the copied byte count
	 */
	public int copyFile(String src, String dest) {
		int nSuccess = -1;
		FileInputStream input = null;
		FileOutputStream output = null;
		
		logMessage("copyFile: called to copy file: " + src + " to " + dest);
		
		// Do the src file size
		File srcFile = new File(src);
		// Source length is read before copying, and success below requires the copied byte count
		// to equal it. A missing source has length 0 but fails at the open and returns -1.
		int srcSize = (int) srcFile.length();

		try {
			input = new FileInputStream(srcFile);
		} catch (IOException e1) {
			e1.printStackTrace();
			logMessage("copyFile: Error opening src file " + src);
			return nSuccess;
		}
		
		// When the destination cannot be opened, the already open source is closed before
		// returning -1.
		try {
			output = new FileOutputStream(dest);
		} catch (IOException e) {
			e.printStackTrace();
			logMessage("copyFile: Error opening dest file " + dest);
			try {
				input.close();
			} catch (IOException e1) {
				// Do nothing
			}
			return nSuccess;
		}
		
		// At most 500000 bytes per read; a 1,200,000-byte file needs at least three reads.
		byte[] buf = new byte[500000];
		int nCopied = 0;
		try {
			// A read or write error stops the loop but still falls through to closing both
			// streams, and the result is left to the size check below.
			while (true) {
				int bytesRead = input.read(buf);
				if (bytesRead < 0) {
					break;	
				}
				output.write(buf, 0, bytesRead);
				nCopied += bytesRead;
			}
		} catch (IOException e) {
			logMessage("copyFile: Error during data copy of file " + src + " to " + dest);
		}
		
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
		
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
		
		// Confirm file size before declaring success
		if (srcSize != nCopied) {
			logMessage("copyFile: Error, file mistmatch detected during copy of file  " + src + " to " + dest);
		} else {
			nSuccess = 0;
			logMessage("copyFile: successful copy of file  " + src + " to " + dest);
		}
		
		return nSuccess;
	}
	
	
	/**
	 * Returns -1 without any server call when server, user or password is empty. Otherwise it
	 * builds a fresh RestClient for http or https, sets credentials and client identity, and uses
	 * one folder change-set request as the login test, returning that call's status. The new
	 * client stays in place even when the check fails.
	 */
	public int login(String sServer, String sUser, String sPwd, boolean ssl) {
		int nRet = -1;
		
		// Guard against empty fields
		if (TextUtils.isEmpty(sServer) || TextUtils.isEmpty(sUser) || TextUtils.isEmpty(sPwd)) {
			return nRet;
		}
			
        restClient = new RestClient(this);

		String sProtocol = "http://";
		if (ssl) {
			sProtocol = "https://";
		}
		
        restClient.setServerUrl(sProtocol+sServer);
        restClient.setUsername(sUser);
        restClient.setPassword(sPwd);

        // The client id comes from InstallationId with the Android id as input; the client name
        // prefers the device host name, see getClientName.
        String clientId = InstallationId.getInstallationId(appContext, getAndroidId());

    	restClient.setClientId(clientId);
        restClient.setClientName(getClientName());
        
        // Credentials ready, do a server call in silent mode
		nRet = restClient.getFolderChangeSet(defaultFolderId, "");
		if (nRet != 0) {
			logMessage("checkConnection: failed login");
		} else {
			nRet = 0;
			logMessage("checkConnection: successful login");
		}
		
		return nRet;
	}

	/**
	 * Expects the extension with its leading dot, as getFileExtension returns it, and compares
	 * case-insensitively, so .PDF and .pdf get the same icon. Favorites get the hollow star
	 * whatever the extension; a null, empty or unlisted extension gets the blank icon.
	 */
	public Drawable getFileIcon(Activity activity, String ext, boolean bIsFavorite) {
		// We are passed the file extension such as .doc or .txt
		Resources res = activity.getResources(); 
		
		if (bIsFavorite == true) {
			return res.getDrawable(R.drawable.ic_star_hollow);
		}
		
		if (TextUtils.isEmpty(ext)) {
			return res.getDrawable(R.drawable.ic_blank);
		}
		
		if (ext.equalsIgnoreCase(".jpeg")) {
			return res.getDrawable(R.drawable.ic_jpg);
		} else if (ext.equalsIgnoreCase(".jpg")) {
			return res.getDrawable(R.drawable.ic_jpg);
		} else if (ext.equalsIgnoreCase(".bmp")) {
			return res.getDrawable(R.drawable.ic_bmp);
		} else if (ext.equalsIgnoreCase(".doc")) {
			return res.getDrawable(R.drawable.ic_doc);
		} else if (ext.equalsIgnoreCase(".docx")) {
			return res.getDrawable(R.drawable.ic_doc);
		} else if (ext.equalsIgnoreCase(".dotx")) {
			return res.getDrawable(R.drawable.ic_dotx);
		} else if (ext.equalsIgnoreCase(".exe")) {
			return res.getDrawable(R.drawable.ic_exe);
		} else if (ext.equalsIgnoreCase(".gif")) {
			return res.getDrawable(R.drawable.ic_gif);
		} else if (ext.equalsIgnoreCase(".htm")) {
			return res.getDrawable(R.drawable.ic_html);
		} else if (ext.equalsIgnoreCase(".html")) {
			return res.getDrawable(R.drawable.ic_html);
		} else if (ext.equalsIgnoreCase(".mp3")) {
			return res.getDrawable(R.drawable.ic_mp3);
		} else if (ext.equalsIgnoreCase(".mp4")) {
			return res.getDrawable(R.drawable.ic_mp4);
		} else if (ext.equalsIgnoreCase(".pdf")) {
			return res.getDrawable(R.drawable.ic_pdf);
		} else if (ext.equalsIgnoreCase(".png")) {
			return res.getDrawable(R.drawable.ic_png);
		} else if (ext.equalsIgnoreCase(".ppt")) {
			return res.getDrawable(R.drawable.ic_ppt);
		} else if (ext.equalsIgnoreCase(".tif")) {
			return res.getDrawable(R.drawable.ic_tiff);
		} else if (ext.equalsIgnoreCase(".tiff")) {
			return res.getDrawable(R.drawable.ic_tiff);
		} else if (ext.equalsIgnoreCase(".txt")) {
			return res.getDrawable(R.drawable.ic_txt);
		} else if (ext.equalsIgnoreCase(".cmd")) {
			return res.getDrawable(R.drawable.ic_txt);
		} else if (ext.equalsIgnoreCase(".bat")) {
			return res.getDrawable(R.drawable.ic_txt);
		} else if (ext.equalsIgnoreCase(".cfg")) {
			return res.getDrawable(R.drawable.ic_txt);
		} else if (ext.equalsIgnoreCase(".log")) {
			return res.getDrawable(R.drawable.ic_txt);
		} else if (ext.equalsIgnoreCase(".xls")) {
			return res.getDrawable(R.drawable.ic_xls);
		} else if (ext.equalsIgnoreCase(".xlsx")) {
			return res.getDrawable(R.drawable.ic_xlsx);
		} else if (ext.equalsIgnoreCase(".xml")) {
			return res.getDrawable(R.drawable.ic_xml);
		} else if (ext.equalsIgnoreCase(".zip")) {
			return res.getDrawable(R.drawable.ic_zip);
		} else if (ext.equalsIgnoreCase(".7z")) {
			return res.getDrawable(R.drawable.ic_7z);
		} else if (ext.equalsIgnoreCase(".ai")) {
			return res.getDrawable(R.drawable.ic_ai);
		} else if (ext.equalsIgnoreCase(".avi")) {
			return res.getDrawable(R.drawable.ic_avi);
		} else if (ext.equalsIgnoreCase(".bn")) {
			return res.getDrawable(R.drawable.ic_bn);
		} else if (ext.equalsIgnoreCase(".css")) {
			return res.getDrawable(R.drawable.ic_css);
		} else if (ext.equalsIgnoreCase(".csv")) {
			return res.getDrawable(R.drawable.ic_csv);
		} else if (ext.equalsIgnoreCase(".dat")) {
			return res.getDrawable(R.drawable.ic_dat);
		} else if (ext.equalsIgnoreCase(".dll")) {
			return res.getDrawable(R.drawable.ic_dll);
		} else if (ext.equalsIgnoreCase(".dmg")) {
			return res.getDrawable(R.drawable.ic_dmg);
		} else if (ext.equalsIgnoreCase(".docx")) {
			return res.getDrawable(R.drawable.ic_docx);
		} else if (ext.equalsIgnoreCase(".eml")) {
			return res.getDrawable(R.drawable.ic_eml);
		} else if (ext.equalsIgnoreCase(".flv")) {
			return res.getDrawable(R.drawable.ic_flv);
		} else if (ext.equalsIgnoreCase(".gz")) {
			return res.getDrawable(R.drawable.ic_gz);
		} else if (ext.equalsIgnoreCase(".hlp")) {
			return res.getDrawable(R.drawable.ic_hlp);
		} else if (ext.equalsIgnoreCase(".htm")) {
			return res.getDrawable(R.drawable.ic_htm);
		} else if (ext.equalsIgnoreCase(".ics")) {
			return res.getDrawable(R.drawable.ic_ics);
		} else if (ext.equalsIgnoreCase(".iso")) {
			return res.getDrawable(R.drawable.ic_iso);
		} else if (ext.equalsIgnoreCase(".jar")) {
			return res.getDrawable(R.drawable.ic_jar);
		} else if (ext.equalsIgnoreCase(".java")) {
			return res.getDrawable(R.drawable.ic_java);
		} else if (ext.equalsIgnoreCase(".js")) {
			return res.getDrawable(R.drawable.ic_js);
		} else if (ext.equalsIgnoreCase(".lib")) {
			return res.getDrawable(R.drawable.ic_lib);
		} else if (ext.equalsIgnoreCase(".log")) {
			return res.getDrawable(R.drawable.ic_log);
		} else if (ext.equalsIgnoreCase(".mov")) {
			return res.getDrawable(R.drawable.ic_mov);
		} else if (ext.equalsIgnoreCase(".mpp")) {
			return res.getDrawable(R.drawable.ic_mpp);
		} else if (ext.equalsIgnoreCase(".msg")) {
			return res.getDrawable(R.drawable.ic_msg);
		} else if (ext.equalsIgnoreCase(".pps")) {
			return res.getDrawable(R.drawable.ic_pps);
		} else if (ext.equalsIgnoreCase(".pptx")) {
			return res.getDrawable(R.drawable.ic_pptx);
		} else if (ext.equalsIgnoreCase(".ra")) {
			return res.getDrawable(R.drawable.ic_ra);
		} else if (ext.equalsIgnoreCase(".rar")) {
			return res.getDrawable(R.drawable.ic_rar);
		} else if (ext.equalsIgnoreCase(".rm")) {
			return res.getDrawable(R.drawable.ic_rm);
		} else if (ext.equalsIgnoreCase(".rtf")) {
			return res.getDrawable(R.drawable.ic_rtf);
		} else if (ext.equalsIgnoreCase(".sql")) {
			return res.getDrawable(R.drawable.ic_sql);
		} else if (ext.equalsIgnoreCase(".tar")) {
			return res.getDrawable(R.drawable.ic_tar);
		} else if (ext.equalsIgnoreCase(".tft")) {
			return res.getDrawable(R.drawable.ic_tft);
		} else if (ext.equalsIgnoreCase(".ttf")) {
			return res.getDrawable(R.drawable.ic_ttf);
		} else if (ext.equalsIgnoreCase(".vcd")) {
			return res.getDrawable(R.drawable.ic_vcd);
		} else if (ext.equalsIgnoreCase(".vcf")) {
			return res.getDrawable(R.drawable.ic_vcf);
		} else if (ext.equalsIgnoreCase(".war")) {
			return res.getDrawable(R.drawable.ic_war);
		} else if (ext.equalsIgnoreCase(".wav")) {
			return res.getDrawable(R.drawable.ic_wav);
		} else if (ext.equalsIgnoreCase(".wma")) {
			return res.getDrawable(R.drawable.ic_wma);
		} else if (ext.equalsIgnoreCase(".wmv")) {
			return res.getDrawable(R.drawable.ic_wmv);
		} else {
			return res.getDrawable(R.drawable.ic_blank);
		}
	}
	
	/**
	 * Deletes files in folder older than timeout seconds, or all of them when force is set. The
	 * .nomedia marker always stays.
	 */
	void clearOldFiles(String folder, boolean force, long timeout) {
		File dir = new File(folder);
		// mkdirs first, so a missing folder is created and then simply has nothing to clear.
		dir.mkdirs();
		String[] children = dir.list();
        Date date = new Date();
            
		// The loop runs only when the folder lists at least two entries; with the marker present
		// that means at least one other file.
		if (children != null && children.length > 1) {
			for (String child : children) {
				if (child.equalsIgnoreCase(".nomedia") == false) {
					File file = new File(folder + "/" + child);
					// With timeout 3600, a file last modified at time T is deleted once now is
					// after T + 3,600,000 ms; force deletes regardless of age. Failed deletes are
					// ignored.
					if (date.after(new Date(file.lastModified() + (timeout * 1000)))|| force) {
						logMessage("clearFiles: delete file: " + file.getName() + " in folder: " + folder);
						file.delete();
					}
				}
			}
		}
    }

	
	/**
	 * Returns null for a null activity; otherwise whatever the manager returns for this user,
	 * server and key.
	 */
	public DocFile getSecureFile(Activity activity, int fileKey) {
		DocFile file = null;
		
		if (activity == null) {
			return file;
		} else {
			SecureFileMgr mgr = new SecureFileMgr(this, activity.getApplicationContext());
			file = mgr.getFile( getUsername(), getServerName(), fileKey);
		}
			
		return file;
	}

	/**
	 * An empty or null name becomes just the ellipsis. Example on a small screen: a 30-character
	 * name keeps its first 25 characters plus ..., 28 in all, while a 25-character name comes back
	 * unchanged.
	 */
	String truncateName(String name) {
		String limitedName = "";
		if (TextUtils.isEmpty(name)) {
			limitedName = this.ELLIPSIS;
		} else {
			if (name.length() > getMaxNameLength()) {
				limitedName = name.substring(0, getMaxNameLength()) + ELLIPSIS;
			} else {
				limitedName = name;
			}
		}
		return limitedName;
	}
	
	/**
	 * Pattern month/day/year with 24-hour time in the US locale; null gives Unknown. A new
	 * formatter is made on each call.
	 */
	public String formatDate(Date date)
	{
		String strDate = "";
		
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		if (date == null) {
			strDate = "Unknown";
		} else {
			strDate = formatter.format(date);
		}
		return strDate;
	}
	
	/**
	 * Builds the per-item popup menu. Each flag adds one item and counts it; when more than four
	 * are counted and the screen is not large, only favorite, rename and share are shown, followed
	 * by a more item that opens showFileMenu. Example: all seven flags on a phone count 7, so
	 * versions, delete, export and fax sit behind more. On a large screen no more item is added.
	 */
	public QuickAction createQuickAction(final Context context, final FolderAdapter adapter, boolean showFavorite, 
			boolean exportable, boolean showRename, boolean showDelete, boolean showShare, boolean versions, boolean fax) {
		QuickAction quickAction = null;
		int nActions = 0;
		
		Resources res = context.getResources();
		
		// Add the more option last
		ActionItem moreItem = new ActionItem(ACTION_MORE, res.getString(R.string.quick_menu_more_desc), getResources()
				.getDrawable(R.drawable.ic_menu_moreoverflow));

		ActionItem deleteItem = null;
		if (showDelete) {
			deleteItem = new ActionItem(ACTION_DELETE, res.getString(R.string.quick_menu_delete_desc), getResources()
					.getDrawable(R.drawable.ic_menu_delete));
			nActions += 1;
		}

		ActionItem shareItem = null;
		if (showShare) {
			shareItem = new ActionItem(ACTION_SHARE, res.getString(R.string.quick_menu_share_desc), getResources()
					.getDrawable(R.drawable.ic_menu_share));
			nActions += 1;
		}

		ActionItem renameItem = null;
		if (showRename) {
			renameItem = new ActionItem(ACTION_RENAME, res.getString(R.string.quick_menu_rename_desc), getResources()
					.getDrawable(R.drawable.ic_menu_edit));
			nActions += 1;       	
		}

		ActionItem favoriteItem = null;
		if (showFavorite) {
			String sLabel = res.getString(R.string.quick_menu_favorite_desc);
			// The label switches to remove-favorite when the selected item is already a starred
			// file; the adapter must already have a selection, because isFileFavoriteCheck reads
			// it directly.
			if (isFileFavoriteCheck(adapter.getSelectedItem())) { 
				sLabel = res.getString(R.string.quick_menu_remove_favorite_desc);
			}
			
			favoriteItem = new ActionItem(ACTION_FAVORITE, sLabel, getResources().getDrawable(
					R.drawable.ic_menu_star));

			nActions += 1;
		}

		ActionItem exportItem = null;
		if (exportable) {	
			exportItem = new ActionItem(ACTION_EXPORT, res.getString(R.string.quick_menu_export_desc), getResources()
					.getDrawable(R.drawable.ic_menu_set_as));

			nActions += 1;
		}
		
		ActionItem faxItem = null;
		if (fax) {	
			faxItem = new ActionItem(ACTION_FAX, res.getString(R.string.quick_menu_fax_desc), getResources()
					.getDrawable(R.drawable.ic_menu_send));
			nActions += 1;
		}
		
		ActionItem versionsItem = null;
		if (versions) {	
			versionsItem = new ActionItem(ACTION_VERSIONS, res.getString(R.string.quick_menu_versions_desc), getResources()
					.getDrawable(R.drawable.ic_menu_copy));
			nActions += 1;
		}
		
		// Small screens move the remaining actions behind the "more" item
		boolean bHideOverflow = false;
		if (nActions > 4 && !isLargeScreen()) {
			bHideOverflow = true;
		} 
		
		// Items are added in a fixed order: favorite, rename, share, then either more, or
		// versions, delete, export and fax.
		quickAction = new QuickAction(context, 0);
		if (showFavorite) {
			quickAction.addActionItem(favoriteItem);
		}
		if (showRename) {
			quickAction.addActionItem(renameItem);
		}
		if (showShare) {
			quickAction.addActionItem(shareItem);
		}
		
		if (bHideOverflow) {
			quickAction.addActionItem(moreItem);
		} else {
			if (versions) {
				quickAction.addActionItem(versionsItem);
			}
			if (showDelete) {
				quickAction.addActionItem(deleteItem);
			}
			if (exportable) {
				quickAction.addActionItem(exportItem);
			}
			if (fax) {
				quickAction.addActionItem(faxItem);
			}
		}
		
		// set listener for on dismiss event
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				BrowserEntry selection = adapter.getSelectedItem();
				// Nothing happens without a current fragment, a selection or a network; the
				// context is cast to Activity for the network check, so it must be one.
				if ((currentFragment == null) || (selection == null) || (!checkNetworkOrWarn((Activity) context))) {
					return;
				}
				
				// Both fragment branches map the same action ids, except that FileListFragment
				// also records the selected position, and its favorite action either removes a
				// starred file or starts task 8 for one not yet starred, whereas FavoritesFragment
				// always removes.
				if (currentFragment instanceof FileListFragment) {
					// Get handle to the current fragment
					FileListFragment fragment = (FileListFragment) currentFragment;
					fragment.setSelectedPosition(adapter.getSelectedPosition());
					
					if (actionId == ACTION_DELETE) {
						source.dismiss();
						confirmDelete(context, selection);
					} else if (actionId == ACTION_RENAME) {
						fragment.showRenameDialog(adapter.getSelectedPosition());
					} else if (actionId == ACTION_FAVORITE) {
						if (isFileFavoriteCheck(selection)) {
							fragment.removeFromFavorites(selection);
						} else {
							// Task codes passed to startServerTask here: 8 when the file is not
							// yet a favorite, 9 for export and 10 for fax; getHandlerMode maps 9
							// and 10 to send and fax.
							startServerTask(fragment, true, 8, selection, null, null, false, null, null);
						}
					} else if (actionId == ACTION_SHARE) {
						// Share opens the send-or-share choice for folders or the share-link
						// screen for files, through openEntry.
						openEntry(context, selection);
					} else if (actionId == ACTION_EXPORT) {
						startServerTask(fragment, true, 9, selection, null, null, false, null, null);
					} else if (actionId == ACTION_FAX) {
						startServerTask(fragment, true, 10, selection, null, null, false, null, null);
					} else if (actionId == ACTION_VERSIONS) {
						runVersionsTask(fragment, selection);
					} else if (actionId == ACTION_MORE) {
						showFileMenu(context, adapter.getSelectedPosition());
					}
				} else if (currentFragment instanceof FavoritesFragment) {
					// Get handle to the current fragment
					FavoritesFragment fragment = (FavoritesFragment) currentFragment;
					
					if (actionId == ACTION_DELETE) {
						source.dismiss();
						confirmDelete(context, selection);
					} else if (actionId == ACTION_RENAME) {
						fragment.showRenameDialog(adapter.getSelectedPosition());
					} else if (actionId == ACTION_FAVORITE) {
						fragment.removeFromFavorites(selection);
					} else if (actionId == ACTION_SHARE) {
						openEntry(context, selection);
					} else if (actionId == ACTION_EXPORT) {
						startServerTask(fragment, true, 9, selection, null, null, false, null, null);
					} else if (actionId == ACTION_FAX) {
						startServerTask(fragment, true, 10, selection, null, null, false, null, null);
					} else if (actionId == ACTION_VERSIONS) {
						runVersionsTask(fragment, selection);
					} else if (actionId == ACTION_MORE) {
						showFileMenu(context, adapter.getSelectedPosition());
					}
				}
			}
		});
   	
		return quickAction;
	}
	
    /**
     * On status 0 shows the shared-folder options with the collaborator list from the client; on
     * any other status it only logs.
     */
    public void onSharedFolderMembersRead(int nRet, Activity activity, BrowserEntry fileEntry, ShareLinkActivity shareActivity) {
    	if (nRet != 0) {
        	logMessage("updateSharedFolderResults: Error detected");
    	} else {
			showSharedFolderOptions(activity, fileEntry, getMembers());
    	}
    }
    
    /**
     * On failure shows a toast with the file name and, when the client has one, the error text for
     * nRet; on success replaces any open versions dialog with a new one.
     */
    public void showVersionInfo(Activity activity, int nRet, BrowserEntry fileEntry) {
    	if (nRet != 0) {
    		String sMsg = "Failed retrieval of versions data for file " + fileEntry.getName();
    		String sError = RestClient.errorMessage(nRet);
    		if (!TextUtils.isEmpty(sError)) {
    			sMsg += ", " + sError;
    		}
    		Toast.makeText(activity, sMsg, Toast.LENGTH_SHORT).show();
    		logMessage("updateFileVersionResults: Error, " + sMsg);
    	} else {
    		dismissVersionsDialog();
    		versionsDialog = new FileVersionsDialog(activity, this, fileEntry);
    		versionsDialog.show();
    	}
    }
    
    /*
     * Shows a toast message through a background task
     */
    void showMessage(Activity activity, String msg) {
    	MessageToastTask task = new MessageToastTask(activity, msg);
    	task.execute();
    }
    
    // Internal helper class
    private class MessageToastTask extends AsyncTask<Void, Void, Long> {
    	String message;
    	Activity activity;
    	
    	public MessageToastTask(Activity act, String msg) {
        	message = msg;
        	activity = act;
		}
    	
    	
    	/**
    	 * onPreExecute runs on the thread that called execute(), so the toast appears there, and
    	 * doInBackground does no work; showMessage and checkNetworkOrWarn therefore need to be
    	 * called on the main thread.
    	 */
    	@Override
        protected void onPreExecute() { 
    		System.out.println(message);
    		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    	    super.onPreExecute();
    	}
    	
        @Override
        protected Long doInBackground(Void... params) {
			return null;
        }
    }

    
    /**
     * The context is cast to Activity to read the asset, so it must be one. The HTML asset is
     * rendered with Html.fromHtml into a padded TextView.
     */
    void showLicenses(Context context) {
    	String sTitle = (String) context.getResources().getText(R.string.app_name);
    	// readAssetText returns an empty string on any read error, which gives an empty dialog
    	// body.
    	String sContent = readAssetText((Activity)context, "Weltatia Verosync Client Third Party Components.htm",
				false).toString();
    	
    	TextView tv = new TextView(context);
		tv.setText(Html.fromHtml(sContent));
		tv.setPadding(30, 20, 30, 10);
		
		final AlertDialog.Builder alertDialogBuilder;
    	alertDialogBuilder = new AlertDialog.Builder(context);

    	alertDialogBuilder.setTitle(sTitle).setIcon(R.drawable.ic_verosync).setCancelable(false).setView(tv)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// The dialog's view is replaced by a ScrollView wrapping the text, so long license text
		// can scroll inside the dialog.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(tv);
		alertDialog.setView(scrollView);
		
		alertDialog.show();	
    }

    /**
     * position indexes the My Files tree when the current fragment is a FileListFragment and the
     * favorites tree otherwise; that tree must already be set. The items are versions (task 12),
     * delete, export (task 9) and, only for files in tablet layout, fax (task 10).
     */
    void showFileMenu(final Context context, int position){
		Resources res = context.getResources();

    	String[] menu_items = null;
    	final BrowserEntry selected;
    	if (currentFragment instanceof FileListFragment) { 
    		selected = getMyFilesTree().getNode(position);
    	} else {
    		selected = getFavoritesTree().getNode(position);
    	}
    	
		boolean exportable = false;
    	if ((selected.isFile() == true) && (instance.isTabletLayout() == true)) {
    		exportable = true;
    	}

   		boolean fax = false;
    	if ((selected.isFile() == true) && (instance.isTabletLayout() == true)) {
    		fax = true;
    	}
   	    	
    	// exportable and fax share one condition, so the array has four entries for files in
    	// tablet layout and three otherwise; the export label at index 2 is present in both cases.
    	if (exportable == true || fax == true) {
        	menu_items = new String[4];
        } else {
        	menu_items = new String[3];
        }
        menu_items[0] = res.getString(R.string.quick_menu_versions_desc);
        menu_items[1] = res.getString(R.string.quick_menu_delete_desc);
        menu_items[2] = res.getString(R.string.quick_menu_export_desc);
        if (exportable == true || fax == true) {
            menu_items[3] = res.getString(R.string.quick_menu_fax_desc);
        }
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(res.getString(R.string.quick_menu_file_desc));
    	builder.setItems(menu_items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    			if ((currentFragment instanceof FileListFragment) || 
    					(currentFragment instanceof FavoritesFragment)) {
    				// Item 0 starts task 12, 1 asks to confirm a delete, 2 starts task 9, and any
    				// other index task 10. Nothing runs when the current fragment is neither list
    				// type.
    				if (item == 0) {
    					startServerTask(currentFragment, true, 12, selected, null, null, false, null, null); 								
    				} else if (item == 1) {
    					confirmDelete(context, selected);
    				} else if (item == 2) {
    			        startServerTask(currentFragment, true, 9, selected, null, null, false, null, null); 
    				} else {
    					startServerTask(currentFragment, true, 10, selected, null, null, false, null, null); 
    				}
    			}
   	    	}
    	});
      	
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * Returns quietly without a network or a list fragment. On OK a file goes out as task 2 and a
     * folder as task 3, through requestServerTask on FileListFragment or startFileAction on
     * FavoritesFragment; the title is the name shortened by truncateName.
     */
    void confirmDelete(Context context, BrowserEntry selected){
		Resources res = context.getResources();

    	final BrowserEntry entry = selected;
    	
    	// check the network status and the current fragment before execution
		if (this.checkNetworkOrWarn((Activity) context) == false) {
			return;
		}
		if (!((currentFragment instanceof FileListFragment) || 
				(currentFragment instanceof FavoritesFragment))) {
			return;
		}
		
    	// Confirm the delete action
    	final AlertDialog.Builder alertDialogBuilder;
    	alertDialogBuilder = new AlertDialog.Builder(context);
    	String message = "\nAre you sure you want to delete this";
    	if (selected.isFile()) {
    		message += " file?\n";
    	} else {
    		message += " folder?\n";
    	}
		String title = truncateName(selected.getName());
		alertDialogBuilder.setTitle(title).setCancelable(true).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
			   			if (currentFragment instanceof FileListFragment) { 
							((FileListFragment) currentFragment).requestServerTask(true, entry.isFile() ? 2 : 3, entry);
			   			} else {
							((FavoritesFragment) currentFragment).startFileAction(true, entry.isFile() ? 2 : 3, entry);			   				
			   			}
					}
				});
    	
    	 String negText = res.getString(R.string.cancel_desc);
		alertDialogBuilder.setNegativeButton(negText, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
    	
        AlertDialog alert = alertDialogBuilder.create();
    	alert.show();
    }
    
	/**
	 * Does nothing without a network. The entry and the action code (0 link, 1 folder invite, 2
	 * share folder) are stored in currentEntry and shareType before ShareLinkActivity starts.
	 */
	public void openShareActivity(Context context, BrowserEntry fileEntry, int action) {
		if (this.checkNetworkOrWarn((Activity)context) == true) {
		this.setCurrentEntry(fileEntry);
		this.setShareType(action); 
		Intent intent = new Intent(context, ShareLinkActivity.class);
		context.startActivity(intent);
		}
		
	}

	/**
	 * Folders get the send-or-share choice dialog; files go straight to the share-link screen with
	 * action 0.
	 */
	void openEntry(Context context, BrowserEntry entry) {
		if (entry.isFolder()) {
			showSendOrShareDialog(context, entry);
		} else {
			openShareActivity(context, entry, 0);
		}
	}
	
	/*
	 * Shared folder dialog invoked from main activity via a dialog fragment
	 */
    SharedFolderOptionsDialog sharedFolderDialog = null;

    /**
     * Any previous dialog is dismissed first, so only one is tracked. Full-screen width and height
     * are copied into the window parameters and applied after show().
     */
    public void showSharedFolderOptions(Context context, BrowserEntry fileEntry, List<ShareMember> members) {
		if (sharedFolderDialog != null) {
			sharedFolderDialog.dismiss();
		}
		sharedFolderDialog = new SharedFolderOptionsDialog(context, this, fileEntry, members);
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    params.copyFrom(sharedFolderDialog.getWindow().getAttributes());
	    params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    params.height = WindowManager.LayoutParams.MATCH_PARENT;
		sharedFolderDialog.show();
		sharedFolderDialog.getWindow().setAttributes(params);
    }
	
	public void setMyFilesFragment(SherlockFragment myFilesFragment) {
		this.myFilesFragment = myFilesFragment;
	}
	
	public void setFileLogger(FileLogger logger) {
		this.fileLogger = logger;
	}
	
	public void setMyFilesTree(NodeTree tree) {
		this.myFilesTree = tree;
	}
	
	public void setCurrentEntry(BrowserEntry entry) {
		this.currentEntry = entry;
	}
	
	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}

	public ShareLinkActivity getShareLinkActivity() {
		return (currentActivity instanceof ShareLinkActivity) ? (ShareLinkActivity) currentActivity : null;
	}
	
	public void setShareIntentPending(boolean pending) {
		this.shareIntentPending = pending;
	}

	public boolean isShareIntentPending() {
		return shareIntentPending;
	}
	
	public void setSelectedContact(ErrorDetails details) {
		this.selectedContact = details;
	}
	
	public void setFolderListing(FolderListing folderListing) {
		this.folderListing = folderListing;
	}

	// Task 12 retrieves the file versions
	void runVersionsTask(Object fragment, BrowserEntry selection) {
		startServerTask(fragment, true, 12, 
				selection, null, null, false, null, null);
	}
	
	/**
	 * Task 16 carries a collaborator, which startServerTask sets on the task; both this and
	 * runUnshareFolderTask pass retainFolder on as the task's remove flag.
	 */
	public void runCollaboratorTask(Object fragment, BrowserEntry selection, ShareMember member, boolean retainFolder) {
		startServerTask(fragment, true, 16, selection, null, null, retainFolder, member, null);
	}

	public void runUnshareFolderTask(Object fragment, BrowserEntry selection, boolean retainFolder) {
		startServerTask(fragment, true, 15, 
				selection, null, null, retainFolder, null, null);
	}
	
	/**
	 * Resolves an Activity for toasts from the caller, refuses when a task is already marked
	 * running, checks the network for certain caller and task combinations, then creates and
	 * executes one ServerDataTask. Callers of none of the accepted types are ignored without a
	 * message. The running flag and start time are set only after execute succeeds.
	 */
	@SuppressLint("InlinedApi")
	public synchronized void startServerTask(Object fragment, boolean showProgress, int task, 
			BrowserEntry entry, String uploadPath, ShareParameters params, 
			boolean removeFlag, ShareMember member, Notification notification) {
		String sMsg = "runConnectToServerTask: called";
		logMessage(sMsg);
		Activity activity = null; 
		
		if (fragment == null || !(fragment instanceof FileListFragment || 
				fragment instanceof FavoritesFragment ||
				fragment instanceof ShareLinkActivity ||
				fragment instanceof Activity ||
				fragment instanceof NotificationsFragment)) {
			return;
		} else {
			// ShareLinkActivity is tested before the generic Activity case, though both give the
			// caller itself.
			if (fragment instanceof ShareLinkActivity) {
				activity = (Activity) fragment;
			} else if (fragment instanceof FileListFragment) {
				activity = ((FileListFragment) fragment).getActivity();
			} else if (fragment instanceof FavoritesFragment) {
				activity = ((FavoritesFragment) fragment).getActivity();
			} else if (fragment instanceof NotificationsFragment) {
				activity = ((NotificationsFragment) fragment).getActivity();			
			} else {
				activity = (Activity) fragment;
			}
		}
		
		// Guard against launching multiple server tasks
		if (serverTaskRunning == true) {
			// This reads the field directly. A task past its 60-second timeout keeps blocking here
			// until isTaskRunning() has been called and has cleared the flag.
			sMsg = "runConnectToServerTask: Please wait, another task is already running";
			logMessage(sMsg);
			
			if (instance.isPending() == false) {
				Toast.makeText(activity, "Please wait for previous task to complete", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		// Guard against no network connection
		if ((fragment instanceof FileListFragment) || (fragment instanceof ShareLinkActivity) || 
				((fragment instanceof FavoritesFragment) && (task == 12)) ||
				((fragment instanceof Activity) && (task == 14)) || 
				((fragment instanceof NotificationsFragment))) {
			// The network test applies to every FileListFragment, ShareLinkActivity and
			// NotificationsFragment call, but to FavoritesFragment only for task 12 and to a plain
			// Activity only for task 14; other combinations start without it.
			if (instance.hasNetworkConnection() == false) {
				Toast.makeText(activity, "No network connection detected", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if (params == null) {
			// Without share parameters, uploadPath and removeFlag go to the task. With them, the
			// other constructor is used and both values are not passed on.
			serverTask = new ServerDataTask(fragment, showProgress, task, entry, uploadPath, removeFlag);
		} else {
			serverTask = new ServerDataTask(fragment, showProgress, task, entry, params);
		}
		
		// Task 16 gets the member and tasks 18, 19 and 20 the notification; other tasks ignore
		// these arguments.
		if (task == 16) {
			serverTask.setCollaborator(member);
		}
		
		if ((task == 18) || (task == 19) || (task == 20)) {
			serverTask.setNotification(notification);
		}

		try {
			// From Honeycomb on, plain execute() uses a single serial executor, so the thread-pool
			// executor lets this task run without queuing behind other AsyncTasks such as
			// MessageToastTask.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]); 
			} else {
				serverTask.execute(new String[0]);
			}
		} catch (IllegalStateException e) {
			sMsg = "runConnectToServerTask: Error, not able to execute background task";
			logMessage(sMsg);
			Toast.makeText(activity, "Error, not able to execute background task", Toast.LENGTH_SHORT).show();
			return;
		}

		// isServerTaskTimedOut measures its 60 seconds from this stamp.
		serverTaskStart = new Date();
		serverTaskRunning = true;
   		logMessage("runConnectToServerTask: return");
	}
	
	public void setLocalFolders(List<FolderEntry> folders) {
		this.localFolders = folders;
	}
	
	/**
	 * force deletes everything but the marker; otherwise only files older than DOWNLOAD_CACHE_AGE,
	 * one hour, go.
	 */
	void clearDownloadCache(boolean force) {
		clearOldFiles(getDownloadedFilesDir(), force,  DOWNLOAD_CACHE_AGE);
	}

	void clearUploadCache(boolean force) {
		clearOldFiles(getUploadedFilesDir(), force, UPLOAD_CACHE_AGE);
	}
	
	/**
	 * isRestrictedMode() returns false, so the result is largeScreen.
	 */
	public boolean isLargeScreen() {
		if (isRestrictedMode() == true) {
			return false;
		} else {
			return largeScreen;
		}
	}
	
	/**
	 * True when at least one activity resolves the bare action under MATCH_DEFAULT_ONLY, that is,
	 * one that declares the default category.
	 */
	public boolean isIntentAvailable(Context context, String action) {
		
		final Intent intent = new Intent(action);
		
		List<ResolveInfo> list = context.getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		
		return list.size() > 0;
	}

	
	public FileLogger getFileLogger() {
		return fileLogger;
	}
	
	String getHomeTitle() {
		return getString(R.string.title_section_home);
	}
	
	/**
	 * Builds a fresh tree rooted at ROOT_PARENT_FOLDER_ID and rootPath under the home title. Folder changes are
	 * added before file changes, and the result replaces myFilesTree.
	 */
	public void resetFolderState() {
		NodeTree tree = null;
		int folderId = ROOT_FOLDER_ID;
		String title = getHomeTitle();
		String path = rootPath;
		int nId = ROOT_PARENT_FOLDER_ID;
		
    	FolderEntry fld = new FolderEntry(path);
    	fld.setId(nId);
    	
    	tree = new NodeTree(fld);
    	tree.setName(title);
    	tree.setFolderId(folderId);
		List<FolderEntry> nodes = getRestClient().getFolderChanges();
		for (FolderEntry node : nodes) {
			tree.addNode(node);
		}

		List<FileEntry> children = getRestClient().getFileChanges();
		for (FileEntry child : children) {
			tree.addNode(child);
		}
		
		setMyFilesTree(tree);
	}
	
	/**
	 * The Android id, or just android_ when the secure setting is null or empty; it feeds
	 * InstallationId for the client id.
	 */
	String getAndroidId() {
		String id = null;
		id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = ANDROID_ID_PREFIX;
		} 
		return id;
	}
	
	/**
	 * The result is the net.hostname system property when it can be read, and "android_" plus
	 * ANDROID_ID only as the fallback.
	 */
	String getClientName() {
		String id = null;
		String clientName = null;
		// An empty id also yields the bare prefix, through concatenation rather than through the
		// null branch.
		id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			clientName = ANDROID_ID_PREFIX;
		} else {
			clientName = ANDROID_ID_PREFIX + id;
		} 
		
		clientName = getHostnameProperty(clientName);
		return clientName;
	}

	/**
	 * Status 0 sets serverStatus 0, -904 sets 1 and -905 sets 2; each of these also marks the
	 * status as known (serverStatusKnown). Any other status leaves both unchanged.
	 */
	public void checkServerStatus() {
		int status = getRestClient().checkCompatibility();
		if (status == 0) {
		    setServerStatusKnown(true);
		    serverStatus = 0;
		} else if (status == -904) {
		    setServerStatusKnown(true);
		    serverStatus = 1;
		} else if (status == -905) {
		    setServerStatusKnown(true);
		    serverStatus = 2;
		}
	}
	
	public String getServerStatusMessage() {
		return getRestClient().getCompatibilityMessage();
	}

	public boolean hasServerStatus() {
		return serverStatusKnown;
	}

	public int getServerStatus() {
		return serverStatus;
	}

	public boolean isServerWarningShown() {
		return serverWarningShown;
	}

	public void setServerWarningShown(boolean shown) {
		serverWarningShown = shown;
	}

	public void setSharedFoldersLoaded(boolean loaded) {
		sharedFoldersLoaded = loaded;
	}

	/**
	 * Same field as pendingUpload, which setPendingUpload and resetSessionState also change.
	 */
	public boolean isPhotoTaken() {
		return pendingUpload;
	}

	public void setPhotoTaken() {
		this.pendingUpload = true;
	}

	public void clearPhotoTaken() {
		this.pendingUpload = false;
	}

	/**
	 * After a lost process the photo's folder view is rebuilt empty, for the caller to set its
	 * folder id.
	 */
	public void restorePhotoState() {
		if (myFilesTree == null) {
			setMyFilesTree(new NodeTree(null));
		}
	}

	public boolean isMyFilesSelectPending() {
		return myFilesSelectPending;
	}

	public void setMyFilesSelectPending(boolean pending) {
		this.myFilesSelectPending = pending;
	}

	public int getShareType() {
		return shareType;
	}

	public boolean isInvitable() {
		return invitable;
	}

	/**
	 * Backed by gcmRegistered, the same field that setGcmTokenRegistered and sendGcmTokenToServer write.
	 */
	public boolean isGcmTokenRegistered() {
		return gcmRegistered;
	}

	public boolean isGcmSupported() {
		return false;
	}
	
	/**
	 * All four conditions must hold: support, enablement, a non-empty sender id and no earlier
	 * registration.
	 */
	public boolean shouldRegisterGcm() {
		boolean shouldRegister = false;
		
		if (isGcmSupported()) {
		   if (isGcmEnabled()) {
		       if (!TextUtils.isEmpty(gcmSenderId)) {
		   	       if (gcmRegistered == false) {
		    	      shouldRegister = true;
		   	       }
		       }
		   }
		}
		
		return shouldRegister;
	}
	
	public String getGcmSenderId() {
		return gcmSenderId;
	}

	/**
	 * Passes the sender id to RegistrationIntentService under the SenderIdKey extra.
	 */
	public void registerGcm() {
		if (shouldRegisterGcm()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
		    intent.putExtra("SenderIdKey", gcmSenderId);
			startService(intent);
		}
	}

	/**
	 * Registers for push messages when due and drops expired downloads, uploads and stack traces.
	 */
	public void onMainActivityCreated() {
		registerGcm();
		clearExpiredDownloads();
		clearExpiredUploads();
		clearStackTraces();
	}

	/**
	 * The running task's progress dialog is dismissed, so that it does not outlive the activity.
	 */
	public void onMainActivityPaused() {
		if (serverTask != null) {
			serverTask.setUiSuppressed(true);
		}
	}

	/**
	 * Loads the stored account and rebuilds the server client with it.
	 */
	public void loadAppState() {
		loadAccount(this);
		rebuildRestClient();
	}

	/**
	 * Without a camera photo pending, the main screen starts again on My Files.
	 */
	public void resetAppState() {
		currentViewIndex = 0;
	}

	/**
	 * Menu events need a configured account and an accepted EULA.
	 */
	public boolean isReadyForEvents(Activity activity) {
		return hasRanSetupWizard && EulaManager.isEulaAccepted(activity);
	}

	public static boolean useNavigationDrawer() {
		return true;
	}

	public boolean isShareEnabled() {
		return true;
	}

	public boolean isGcmEnabled() {
		return gcmEnabled;
	}

	/**
	 * Sends the client's current notification list back to the client to be marked.
	 */
	public int markNotificationsRead() {
		return getRestClient().markNotifications(getNotifications());
	}

	public List<Notification> getNotifications() {
		return getRestClient().getNotifications();
	}

	public List<ShareMember> getMembers() {
		return getRestClient().getCollaborators();
	}

	public BrowserEntry getShareNode() {
		return currentEntry;
	}

	public ErrorDetails getSelectedContact() {
		return selectedContact;
	}
	
	/**
	 * Stamps the start of a contacts load; read back through getContactsLoadedTime.
	 */
	void onContactsLoadStarted() {
		this.contactsLoadedTime = new Date();
	}

	public Date getContactsLoadedTime() {
		return contactsLoadedTime;
	}
	
	/**
	 * Never returns null, even after setPhoneBookContacts(null).
	 */
	public List<ErrorDetails> getPhoneBookContacts() {
        // Create the in-memory list on first use
        if(this.phoneBookContacts == null) {
        	this.phoneBookContacts = new ArrayList<ErrorDetails>();
        }
        
        return phoneBookContacts;	
    }
	
	public List<ErrorDetails> getRecipientTokens() {
        // Create the in-memory list on first use
        if(this.recipientTokens == null) {
        	this.recipientTokens = new ArrayList<ErrorDetails>();
        }
        
        return recipientTokens;	
    }


	public String getShareDraftRecipient() { 
		if (shareDraftRecipient == null) {
			shareDraftRecipient = "";
		}

		return shareDraftRecipient ;
	}
	
	public boolean getShareDraftUseAuth() {
		return shareDraftUseAuth;
	}
	
	public boolean getShareDraftAllowUpload() {
		return shareDraftAllowUpload;
	}
	
	public String getShareDraftMessage() {
		return shareMessage;
	}
	
	public String getPhotoFileName() {
		return PHOTO_FILE_NAME;
	}
	
	/**
	 * Goes through the static instance rather than this; the photo lives in the upload folder,
	 * which clearUploadCache prunes after an hour unless forced.
	 */
	public String getPhotoDirectory() {
		return BisApplication.instance.getUploadedFilesDir();
	}

	public boolean isPending() {
		return pending;
	}
	
	public void clearPending() {
		setPending(false);
	}
	
	public void markPending() {
		setPending(true);
	}
	
	public List<VersionInfo> getFileVersions() {
		return getRestClient().getFileVersionList();
	}

	/**
	 * Dismisses only when showing and always drops the reference.
	 */
	public void dismissVersionsDialog() {
		if (versionsDialog != null) {
			if (versionsDialog.isShowing()) {
				versionsDialog.dismiss();
			}
			versionsDialog = null;
		}
	}
	
	String getStackTraceDir() {
		return getAppDataDir()+"/stackTrace";
	}
	
	void ensureStackTraceDir() {
		ensureNomediaDir(getStackTraceDir());
	}
	
	String getLogFilesDir() {
		return getAppDataDir()+"/logFiles";
	}
	
	void ensureLogFilesDir() {
		ensureNomediaDir(getLogFilesDir());
	}
	
	// Task 9 exports a file, task 10 faxes it
	int getHandlerMode(int task) {
		if (task == 9) {
			return MODE_SEND;
		} 
		
		if (task == 10) {
			return MODE_FAX;
		} 
		
		return MODE_VIEW;
	}
	
	public int deleteItem(int nodeId, boolean isFile) {
    	return getRestClient().deleteNode(nodeId, isFile);
	}
	
	/**
	 * Exports the cached file with this key to destPath; -1 for a null activity, otherwise the
	 * manager's status.
	 */
	public int loadCachedDoc(Activity activity, int fileKey, String destPath) {
		int nSuccess = 0;
		
		// Guard against missing parameters
		if (activity == null) {
			nSuccess = -1;
		} else {
			SecureFileMgr mgr = new SecureFileMgr(this, activity.getApplicationContext());
			nSuccess = mgr.exportFile(getUsername(), instance.getServerName(), fileKey, destPath);
		}
			
		return nSuccess;
	}

	/**
	 * currentViewIndex 1 reads the favorites tree and any other value the My Files tree. The chosen
	 * tree must already be set.
	 */
	public List<BrowserEntry> getEntries() {
		List<BrowserEntry> entries = null;
		if (this.currentViewIndex == 1) {
			entries = getFavoritesTree().getSortedNodes();
		} else {
			entries = getMyFilesTree().getSortedNodes();
		}				
		return entries;
	}

	/**
	 * Unlike the other helpers, this hands the activity itself rather than its application context
	 * to SecureFileMgr.
	 */
	public void removeCachedDoc(Activity activity, int entryId) {
		if (activity != null) {
			SecureFileMgr mgr = new SecureFileMgr(this, activity);
			mgr.removeFile(getUsername(), instance.getServerName(), entryId);
		}
	}
	
	/**
	 * Refreshes the in-memory account from default preferences. The stored password and
	 * replication key are AES-decrypted; user and server are lower-cased with the US locale, so
	 * MyServer becomes myserver. SSL defaults to on.
	 */
	public void loadAccount(Context context) {
		if (context == null) {
			return;
		}

		SharedPreferences my_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// An empty preference leaves the previous in-memory password as it was; a null decrypt
		// result becomes an empty password below.
		String encPass = my_prefs.getString("pref_acount_info_pw", "");
		if (!TextUtils.isEmpty(encPass)) {
			this.password = AesCrypto.decrypt(encPass);
		}
		
		if (this.password == null) {
 			this.password = "";
		}
		
		this.username = my_prefs.getString("pref_acount_info_user", "");
		this.username = username.toLowerCase(Locale.US);
		this.serverName = my_prefs.getString("pref_server_name", "");
		this.serverName = serverName.toLowerCase(Locale.US);
	
		this.sslEnabled = my_prefs.getBoolean("pref_ssl_checkbox", true);
		this.hasRanSetupWizard = my_prefs.getBoolean("boolRanSetupWizard", false);

		// The key is read from preferences only while none is held in memory, so once set it is
		// not re-read.
		if (TextUtils.isEmpty(replicationKey)) {
			String encKey = my_prefs.getString("pref_rep_key", "");
			if (!TextUtils.isEmpty(encKey)) {
				this.replicationKey = AesCrypto.decrypt(encKey);
			}
		}

		// No replication key yet: clear the secure repository and store a new encrypted key
		if (TextUtils.isEmpty(replicationKey)) {
			new SecureFileMgr(this, context).clearAll();
			// A new key means cached secure files are cleared first. If encryption gives nothing
			// or commit fails, the in-memory key is dropped again, so the next loadAccount repeats
			// the clear and the generation.
			replicationKey = generateToken();
			SharedPreferences.Editor edit = my_prefs.edit();
			if (edit != null && !TextUtils.isEmpty(replicationKey)) {
				String encryptStr = AesCrypto.encrypt(replicationKey);
				if(!TextUtils.isEmpty(encryptStr)){
				edit.putString("pref_rep_key", encryptStr);
				if (!edit.commit())
					this.replicationKey = null;
				}else{
					this.replicationKey = null;
				}
			} else {
				replicationKey = null;
			}
		}
					
		// A stored account with user, password and server but no setup flag is treated as set up,
		// and the flag is written back.
		if (this.hasRanSetupWizard == false) {
			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(serverName)) {
				hasRanSetupWizard = true;
				SharedPreferences.Editor edit = my_prefs.edit();
				if(edit != null)
				{
					edit.putBoolean("boolRanSetupWizard", hasRanSetupWizard);
					edit.commit();
				}
			}
		}
	}

	/**
	 * Hands the count to CountUpdater for the given context.
	 */
	public void setUnreadNotificationCount(Context context, int count) {
		CountUpdater.getInstance(context).update(count);
	}
	
	/**
	 * Sets instance first so the helpers below can use it, reads the screen-size resource, creates
	 * the app folders, and only then builds the FileLogger in the log folder. Messages logged
	 * before setFileLogger are dropped, because logWithTimestamp skips a null logger.
	 */
	@Override
	public void onCreate() {
        super.onCreate();
        
        appContext = getApplicationContext();
        instance = this;
		
    	Resources res = getResources(); 
    	// A missing is_large_screen resource counts as a small screen.
    	try {
    		largeScreen = res.getBoolean(R.bool.is_large_screen);
    	} catch (Resources.NotFoundException ex) {
    		largeScreen = false;
    	}

        // Build any needed directories
		initializeDirectories();
        
    	// Initialize the primary log file handler
    	setFileLogger(new FileLogger(this, getLogFilesDir()));
    	
    	logMessage("onCreate: called");
    }
	
	public String getDownloadedFilesDir() {
		return getAppDataDir()+"/downloadedFiles";
	}
	
	public String getUploadedFilesDir() {
		return getAppDataDir()+"/uploadedFiles";
	}
	
	public void setShareDraftRecipient(String shareDraftRecipient) {
		this.shareDraftRecipient = shareDraftRecipient;
	}
	
	/**
	 * Creates the app data folder and its five subfolders, each with a .nomedia marker.
	 */
	public void initializeDirectories() {
		// Make sure the app directories exist
		ensureAppDir();
		ensureDownloadDir();
		ensureUploadDir();
		ensureSecureFilesDir();
		ensureStackTraceDir();
		ensureLogFilesDir();
	}
	
	
	public void setShareDraftMessage(String shareMessage) {
		this.shareMessage = shareMessage;
	}
	
	void ensureAppDir() {ensureNomediaDir(getAppDataDir());	}
	
	/**
	 * Sets gcmRegistered and returns 0 without a server call.
	 */
	public int sendGcmTokenToServer(String token) {
		int nRet = 0;
		
		gcmRegistered = true;
		
		return nRet;
	}
    
	void ensureDownloadDir() {
		ensureNomediaDir(getDownloadedFilesDir());
	}
	
	void clearExpiredDownloads() {
		clearDownloadCache(false);
	}
	
	void clearStackTraces() {
		clearOldFiles(getStackTraceDir(), false, STACK_TRACE_MAX_AGE);
	}

	void ensureUploadDir() {
		ensureNomediaDir(getUploadedFilesDir());
	}
	
	void clearExpiredUploads() {
		clearUploadCache(false);
	}
	
	/**
	 * Creates the folder tree and an empty .nomedia file in it; by Android convention that file
	 * keeps the media scanner from indexing the folder. Failure to create the marker is shown as a
	 * toast and not returned to the caller.
	 */
	void ensureNomediaDir(String folder) {
		File dir = new File(folder);
		dir.mkdirs();
		String no_media = folder+"/"+".nomedia";
		File file = new File(no_media);
		if (file.exists() == false) {
            try {
	            file.createNewFile();
            } catch (IOException e) {
	            e.printStackTrace();
	            Toast.makeText(this, "Error creating nomedia file", Toast.LENGTH_SHORT).show();
            }
		}
	}

	/**
	 * Returns the stack-trace file with the greatest lastModified, ignoring the .nomedia marker.
	 * Like clearOldFiles it needs at least two entries in the folder; on equal times the file
	 * listed first is kept.
	 */
	File findNewestStackTrace() {
		File newest = null;
		String folder = getStackTraceDir();
		String[] children = new File(folder).list();
		if (children != null && children.length > 1) {
			for (String child : children) {
				if (child.equalsIgnoreCase(".nomedia") == false) {
					File file = new File(folder + "/" + child);
					if (newest == null) {
						newest = file;
					} else if (file.lastModified() > newest.lastModified()) {
						newest = file;
					}
				}
			}
		}
		return newest;
	}
	
	public void setFavoritesTree(NodeTree favoritesTree) {
		this.favoritesTree = favoritesTree;
	}
	
	public void setSettingsFragment(SherlockFragment fragment) {
		this.settingsFragment = fragment;
	}
	
	public void setFolderStack(List<FolderEntry> remoteFolders) {
		this.remoteFolders = remoteFolders;
	}
	
	/**
	 * Shows a no-network toast through MessageToastTask and returns false when
	 * hasNetworkConnection() is false; otherwise returns true with no UI.
	 */
	public boolean checkNetworkOrWarn(Activity activity) {
		boolean hasConnection = true;
		
		String sMsg = null;
		if (this.hasNetworkConnection() == false) {
	    	sMsg = "no network connection detected";
	    	MessageToastTask toastTask = new MessageToastTask(activity, sMsg);
			toastTask.execute();
			hasConnection = false;
		}
		
		return hasConnection;
	}

	/**
	 * Folders are never favorites here; a file is one when isStarred() is true. An entry reporting
	 * isFile() must be a FileEntry for the cast below.
	 */
	public boolean isFileFavoriteCheck(BrowserEntry entry) {
		if (!entry.isFile()) {
			return false;
		}
		
		boolean bResult = false;
		
		FileEntry f = (FileEntry) entry;
		if (f.isStarred()) {
			bResult = true;
		}
		
		return bResult;
	}

	public int readSharedFolderMembers(int nodeId) {
		return getRestClient().getSharedFolder(nodeId);
	}
	
	/**
	 * Returns 0 for a null activity, or when the user or server is empty, without asking the
	 * manager.
	 */
	public int getCachedFileCount(Activity activity) {
		int count = 0;
		
		// Guard against missing parameters
		if (activity != null) {
			SecureFileMgr mgr = new SecureFileMgr(this, activity.getApplicationContext());
	    	if (!TextUtils.isEmpty(getUsername()) && 
					!TextUtils.isEmpty(getServerName())) {
				count = mgr.getFileCount(getUsername(), getServerName());
			}
		}
		
		return count;
	}
	
	public NodeTree getMyFilesTree() {
		return myFilesTree;
	}

	/**
	 * Drops one leading dot only when something follows it: .pdf gives pdf, while a lone dot and
	 * dotless strings come back unchanged, and null stays null.
	 */
	String stripLeadingDot(String ext) {
		if (!TextUtils.isEmpty(ext) && ext.length() >= 2 && ext.charAt(0) == '.') {
			return ext.substring(1);
		}
		return ext;
	}

	/**
	 * Clears both trees, force-empties the download and upload caches, wipes the stored account,
	 * clears the session and rebuilds the client, then sets the setup flag. The replication key
	 * preference is left in place.
	 */
	public void unlinkAccount(Context context) {
		new SecureFileMgr(this, context);
		setMyFilesTree(null);
		setFavoritesTree(null);
		clearDownloadCache(true);
		clearUploadCache(true);
		resetPreferences(context);
		resetSessionState();
		setSetupFlag(true);
	}
	
    /**
     * Offers two choices: options for a shared folder or sharing for an unshared one, plus sending
     * a link. The click is matched by label text, so sharing starts action 2, send link action 0,
     * and the options label runs task 14 through runSharedFolderAction.
     */
    void showSendOrShareDialog(Context context, BrowserEntry entry){
		Resources res = context.getResources(); 
		
		final BrowserEntry fileEntry = entry;
		final Context cxt = context;
		final String sendLinkLabel = res.getString(R.string.sel_send_link_desc);
		final String shareFolderLabel = res.getString(R.string.sel_share_folder_desc);
		final String folderOptionsLabel = res.getString(R.string.sel_share_folder_options_desc);

    	boolean shared = false;
		if(fileEntry.isFolder()) {
			FolderEntry folder = (FolderEntry) fileEntry;
				if (folder.isShared()) {
					shared = true;
				}
		}
		
		final String[] choices = new String[2];
		if (shared == true) {
			choices[0] = res.getString(R.string.sel_share_folder_options_desc);
		} else {
			choices[0] = res.getString(R.string.sel_share_folder_desc);
		}
		choices[1] = res.getString(R.string.sel_send_link_desc);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(res.getString(R.string.sel_choose_send_or_share_dlg_title));
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (choices[item].contentEquals(sendLinkLabel)) {
					openShareActivity(cxt, fileEntry, 0);
				} else if (choices[item].contentEquals(shareFolderLabel)) {
					openShareActivity(cxt, fileEntry, 2);
				} else if (choices[item].contentEquals(folderOptionsLabel)) {
					runSharedFolderAction(cxt, fileEntry);
				}
			}
		});
    	builder.show();
    }

	public void setFavoritesFragment(SherlockFragment fragment) {
		this.favoritesFragment = fragment;
	}
	
	public void setPhoneBookContacts(List<ErrorDetails> phoneBookContacts) {
		this.phoneBookContacts= phoneBookContacts;
	}

	public void setPendingRefresh(boolean pending) {
		this.pendingRefresh = pending;
	}

	public int deleteNotification(int notificationId) {
		return getRestClient().deleteNotification(notificationId);
	}

	/**
	 * Removes each favorite for which readFileVersions returns -903. Always returns 0.
	 */
	public int validateFavorites(Context context) {
		SecureFileMgr mgr = new SecureFileMgr(instance, context);
		List<DocFile> favorites = mgr.getFiles(instance.getUsername(), instance.getServerName(),
				SecureFileMgr.favoriteType, true);
		for (DocFile file : favorites) {
			int nId = file.getDocId();
			String sName = file.getName();
			if (readFileVersions(nId) == -903) {
				logMessage("validateFavorites: file: " + sName + ", no longer valid, remove from favorites");
				mgr.removeFile(instance.getUsername(), instance.getServerName(), nId);
			}
		}
		return 0;
	}
	
	public FolderListing getFolderListing() {
		return folderListing;
	}

	/**
	 * Returns the text from the last dot on, dot included, or null when there is no dot or the
	 * name is shorter than 2. Examples: a.tar.gz gives .gz, report. gives a lone dot, readme gives
	 * null.
	 */
	public String getFileExtension(String name) {
		String ext = null;
		if (name != null && name.length() >= 2 && name.indexOf(".") != -1) {
			int nIndex = name.lastIndexOf(".");
			if (nIndex != -1) {
				ext = name.substring(nIndex);
			}
		}
		return ext;
	}
	
	// Task 14 loads the active shares of a folder
	public void runSharedFolderAction(Context context, BrowserEntry entry) {
		if (sharedFolderDialog != null) {
			if (sharedFolderDialog.isShowing()) {
				sharedFolderDialog.dismiss();
			}
			sharedFolderDialog = null;
		}
		
		startServerTask(context, true, 14, entry, null, null, false, null, null);
	}
	
	public void setNotificationsFragment(SherlockFragment fragment) {
		this.notificationsFragment = fragment;
	}
	
	public void setRecipientTokens(List<ErrorDetails> recipientTokens) {
		this.recipientTokens = recipientTokens;
	}
	
	public void setTabletLayout(boolean tabletLayout) {
		this.tabletLayout = tabletLayout;
	}
	
	public int readFileVersions(int fileId) {
		return getRestClient().getFileVersions(fileId);
	}
	
	/**
	 * Counts favorite-type cached files for the current user and server.
	 */
	int getFavoriteCount(Context activity) {
		SecureFileMgr mgr = new SecureFileMgr(instance, activity);
		return mgr.getFileCountByType(getUsername(), getServerName(), SecureFileMgr.favoriteType);
	}
	
	public SherlockFragment getMyFilesFragment() {
		return myFilesFragment;
	}

	/**
	 * Expects a dotted extension and matches case-insensitively, so .Pdf maps to application/pdf.
	 * Binary extensions and null give null, as does an unmatched extension outside
	 * isTextExtension, which is also logged.
	 */
	public String getMimeType(String ext) {
		String sType = null;
		if (ext != null && !isBinaryExtension(ext)) {
			if (ext.compareToIgnoreCase(".PDF") == 0) {
				sType = "application/pdf";
			} else if (ext.compareToIgnoreCase(".TIF") == 0 || ext.compareToIgnoreCase(".TIFF") == 0) {
				sType = "image/tiff";
			} else if (ext.compareToIgnoreCase(".JPG") == 0 || ext.compareToIgnoreCase(".JPEG") == 0
					|| ext.compareToIgnoreCase(".JPE") == 0) {
				sType = "image/jpeg";
			} else if (ext.compareToIgnoreCase(".TXT") == 0 || ext.compareToIgnoreCase(".TEXT") == 0
					|| ext.compareToIgnoreCase(".CONF") == 0 || ext.compareToIgnoreCase(".DEF") == 0
					|| ext.compareToIgnoreCase(".LIST") == 0 || ext.compareToIgnoreCase(".LOG") == 0
					|| ext.compareToIgnoreCase(".IN") == 0) {
				sType = "text/plain";
			} else if (ext.compareToIgnoreCase(".DOC") == 0 || ext.compareToIgnoreCase(".DOT") == 0) {
				sType = "application/msword";
			} else if (ext.compareToIgnoreCase(".AI") == 0 || ext.compareToIgnoreCase(".EPS") == 0
					|| ext.compareToIgnoreCase(".PS") == 0) {
				sType = "application/postscript";
			} else if (ext.compareToIgnoreCase(".APK") == 0) {
				sType = "application/vnd.android.package-archive";
			} else if (ext.compareToIgnoreCase(".PCL") == 0) {
				sType = "application/vnd.hp-pcl";
			} else if (ext.compareToIgnoreCase(".XLS") == 0 || ext.compareToIgnoreCase(".XLM") == 0
					|| ext.compareToIgnoreCase(".XLA") == 0 || ext.compareToIgnoreCase(".XLC") == 0
					|| ext.compareToIgnoreCase(".XLT") == 0 || ext.compareToIgnoreCase(".XLW") == 0) {
				sType = "application/vnd.ms-excel";
			} else if (ext.compareToIgnoreCase(".PPT") == 0 || ext.compareToIgnoreCase(".PPS") == 0
					|| ext.compareToIgnoreCase(".POT") == 0) {
				sType = "application/vnd.ms-powerpoint";
			} else if (ext.compareToIgnoreCase(".MPP") == 0 || ext.compareToIgnoreCase(".MPT") == 0) {
				sType = "application/vnd.ms-project";
			} else if (ext.compareToIgnoreCase(".WPS") == 0 || ext.compareToIgnoreCase(".WKS") == 0
					|| ext.compareToIgnoreCase(".WCM") == 0 || ext.compareToIgnoreCase(".WDB") == 0) {
				sType = "application/vnd.ms-works";
			} else if (ext.compareToIgnoreCase(".ZIP") == 0) {
				sType = "application/zip";
			} else if (ext.compareToIgnoreCase(".MID") == 0 || ext.compareToIgnoreCase(".MIDI") == 0
					|| ext.compareToIgnoreCase(".KAR") == 0 || ext.compareToIgnoreCase(".RMI") == 0) {
				sType = "audio/midi";
			} else if (ext.compareToIgnoreCase(".MP4A") == 0) {
				sType = "audio/mp4";
			} else if (ext.compareToIgnoreCase(".MPGA") == 0 || ext.compareToIgnoreCase(".MP2") == 0
					|| ext.compareToIgnoreCase(".MP2A") == 0 || ext.compareToIgnoreCase(".MP3") == 0
					|| ext.compareToIgnoreCase(".M2A") == 0 || ext.compareToIgnoreCase(".M3A") == 0) {
				sType = "audio/mpeg";
			} else if (ext.compareToIgnoreCase(".OGA") == 0 || ext.compareToIgnoreCase(".OGG") == 0
					|| ext.compareToIgnoreCase(".SPX") == 0) {
				sType = "audio/ogg";
			} else if (ext.compareToIgnoreCase(".WAV") == 0) {
				sType = "audio/x-wav";
			} else if (ext.compareToIgnoreCase(".BMP") == 0) {
				sType = "image/bmp";
			} else if (ext.compareToIgnoreCase(".G3") == 0) {
				sType = "image/g3fax";
			} else if (ext.compareToIgnoreCase(".GIF") == 0) {
				sType = "image/gif";
			} else if (ext.compareToIgnoreCase(".PNG") == 0) {
				sType = "image/png";
			} else if (ext.compareToIgnoreCase(".HTML") == 0 || ext.compareToIgnoreCase(".HTM") == 0) {
				sType = "text/html";
			} else if (ext.compareToIgnoreCase(".RTX") == 0) {
				sType = "text/richtext";
			} else if (ext.compareToIgnoreCase(".MP4") == 0 || ext.compareToIgnoreCase(".MP4V") == 0
					|| ext.compareToIgnoreCase(".MPG4") == 0) {
				sType = "video/mp4";
			} else if (ext.compareToIgnoreCase(".MPEG") == 0 || ext.compareToIgnoreCase(".MPG") == 0
					|| ext.compareToIgnoreCase(".MPE") == 0 || ext.compareToIgnoreCase(".M1V") == 0
					|| ext.compareToIgnoreCase(".M2V") == 0) {
				sType = "video/mpeg";
			} else if (ext.compareToIgnoreCase(".QT") == 0 || ext.compareToIgnoreCase(".MOV") == 0) {
				sType = "video/quicktime";
			} else if (ext.compareToIgnoreCase(".AVI") == 0) {
				sType = "video/x-msvideo";
			} else if (ext.compareToIgnoreCase(".CSV") == 0) {
				sType = "text/csv";
			} else if (ext.compareToIgnoreCase(".RTF") == 0) {
				sType = "application/rtf";
			} else if (isTextExtension(ext)) {
				sType = "text/plain";
			} else {
				logMessage("getMimeType: Failed to find matching mimetype for file ext: " + ext);
			}
		}
		return sType;
	}
	
	/**
	 * Removing a favorite here means setting the cached entry's doc type back to TYPE_CACHED under
	 * its current name; a failure is only logged.
	 */
	void removeFavorite(Context activity, BrowserEntry entry) {
		SecureFileMgr mgr = new SecureFileMgr(this, activity);
		int nSuccess = mgr.updateFileNameAndDocType(getUsername(), 
				getServerName(), DocFile.TYPE_CACHED, entry.getId(), entry.getName());
		if (nSuccess != 0) {
			logMessage("removeFileFromFavorites: Error detected: " + mgr.getStatusMessage());
		}
	}
	
	public void setCurrentFragment(SherlockFragment fragment) {
		this.currentFragment = fragment;
	}
	
	public void setSetupFlag(boolean flag) {
		this.setupFlag = flag;
	}

	public SherlockFragment getFavoritesFragment() {
		return favoritesFragment;
	}
	

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}
	
	public void setShareDraftUseAuth(boolean flag) {
		this.shareDraftUseAuth = flag;
	}
	
	/**
	 * Dotted, case-insensitive list of source and script extensions that getMimeType maps to
	 * text/plain.
	 */
	boolean isTextExtension(String ext) {
		if (ext != null) {
			if (ext.compareToIgnoreCase(".C") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".H") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".M") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".CPP") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".JAVA") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".ASM") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".BAT") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".CMD") == 0) {
				return true;
			}
		}
		return false;
	}

	public SherlockFragment getSettingsFragment() {
		return settingsFragment;
	}
	
	public void setShareDraftAllowUpload(boolean flag) {
		this.shareDraftAllowUpload = flag;
	}
	
	boolean isBinaryExtension(String ext) {
		if (ext != null) {
			if (ext.compareToIgnoreCase(".EXE") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".JAR") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".LIB") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".A") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".MSI") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".GZ") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".VSIX") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".DMG") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".RAR") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".DAT") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".DLL") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".COM") == 0) {
				return true;
			}
			if (ext.compareToIgnoreCase(".GZIP") == 0) {
				return true;
			}
		}
		return false;
	}
	
	public SherlockFragment getNotificationsFragment() {
		return this.notificationsFragment;
	}
	
	/**
	 * Prefixes formatDate(now) and a colon; isLoggingEnabled() returns true, so only a missing
	 * file logger stops the write.
	 */
	public void logWithTimestamp(String message) {
		if (isLoggingEnabled()) {
			String sFinal = "";
			Date now = new Date();
		    sFinal = formatDate(now) + ": " + message;
		    if (fileLogger != null) {
		    	fileLogger.write(sFinal);
		    }
		}
	}
	
	public void setServerStatusKnown(boolean serverStatusKnown) {
		this.serverStatusKnown = serverStatusKnown;
	}
		
	public int getCurrentViewIndex() {
		return currentViewIndex;
	}
	
	public void setPendingUpload(boolean bPending) {
		this.pendingUpload = bPending;
	}
	
	/*
	 * Returns true if the string contains an illegal char
	 */
	public boolean containsInvalidChars(String name) {
		boolean bResult = false;
		
		if (!TextUtils.isEmpty(name)) {
			byte[] chars = INVALID_CHARS_WITH_PERCENT.getBytes();
			byte[] input = name.getBytes(); 
			
			for (int i = 0; i < input.length; i++) {
				byte acheck = input[i];
				
				// See if the current char is in the list or not
				boolean bInList = false;
				
				// Check each element in the restricted list for a match
				for (int j = 0; j < chars.length; j++) {
					if (acheck == chars[j]) {
						bInList = true;
						break;
					}
				}
				
				if (bInList) {
					bResult = true;
					break;
				}
			}
		}
		
		return bResult;
	}
	
	public SherlockFragment getCurrentFragment() {
		return this.currentFragment;
	}
	
	/*
	 * Calculates an SHA-1 file hash.
	 */
    public String getFileHash(String path) {
    	String sHash = null;
       	FileInputStream fis = null;
    	
        // Guard against missing parameters
        if (TextUtils.isEmpty(path)) {
        	logMessage("getFileHash: error, missing required parameter");
            return sHash;
        }

    	try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            fis = new FileInputStream(path);
            
            byte[] dataBytes = new byte[hashBufferSize];
            int nRead = 0;
            int nTotal = 0;
            
            while ((nRead = fis.read(dataBytes)) != -1) {
              md.update(dataBytes, 0, nRead);
              nTotal += nRead;
            }
            byte[] mdbytes = md.digest();
            
            // Convert to hex representation
            sHash = toHex(mdbytes).toLowerCase(Locale.US);

			logMessage("calculateHash: file: " + path + ", size: " + nTotal + ", hash: "  + sHash);
            fis.close();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        	logMessage("calculateHash: error, not able to open stream");
        } catch (IOException e) {
        	logMessage("calculateHash: error, io exception");
        	e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
            logMessage("calculateHash: error, no such algorithm exception");
			e.printStackTrace();
        } finally {
        	if (fis != null) {
        		try {
					fis.close();
				} catch (IOException e) {
					// Do nothing
				}
        	}
        }
    
    	return sHash;
    }
    
	public void setInvitable(boolean flag) {
		this.invitable = flag;
	}

	
	void rebuildRestClient() {
		// Create a new rest client object
        restClient = new RestClient(this);
        
		String sProtocol = "http://";
		if (sslEnabled) {
			sProtocol = "https://";
		}
		
        restClient.setServerUrl(sProtocol+serverName);
        restClient.setUsername(username);
        restClient.setPassword(password);
        String clientId = InstallationId.getInstallationId(appContext, getAndroidId());
    	restClient.setClientId(clientId);
        restClient.setClientName(getClientName());
	}
	
	/**
	 * A failed delete is ignored.
	 */
	public void deleteLocalFile(String filePath) {
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
	}
	
	public void setGcmTokenRegistered(boolean flag) {
		this.gcmRegistered = flag;
	}
	
	public int validateEmailAddresses(String value) {
		int nCount = 0;
		
		// Determine number of email addresses the user is sending to
		StringTokenizer st = new StringTokenizer(value, ",");
		while (st.hasMoreElements()) {
			// Get the next email address
			String sEmail = st.nextElement().toString();
			if (isValidEmail(sEmail) == false) {
				nCount = 0;
				break;
			} else {
				nCount += 1;
			}
		}
		
		return nCount;
	}
	
	public RestClient getRestClient() {
		return restClient;
	}
	
	public NodeTree getFavoritesTree() {
		return favoritesTree;
	}
	
	public boolean isValidEmail(String input) {
		boolean bResult = false;
		
    	if (TextUtils.isEmpty(input)) {
    		bResult = false;
    	} else {
    		// Validate string
    		String sEmail = input.trim();
    		if (sEmail.length() < MIN_EMAIL_LENGTH) {
    			bResult = false;
    		} else if (sEmail.indexOf("@") == -1) {
    			bResult = false;
    		} else {
    			// Look specifically for only a single @
    			String sAt = "@";
    			byte[] bytes = sAt.getBytes();
    			byte b = bytes[0];
    		
    			// The @ is turned into a char through its bytes, and countChar then counts it in
    			// the trimmed string.
    			int nAtCount = countChar(sEmail, (char) b);
    			if (nAtCount != 1) {
        			bResult = false;
    			} else {
    				String sDomain = getEmailDomain(sEmail);
    				String sUser = getEmailUser(sEmail);
    				if (TextUtils.isEmpty(sDomain) || TextUtils.isEmpty(sUser)) {
    					bResult = false;
    				} else {
        				// Otherwise address is good
        				bResult = true;
        			}
    			}
    		}
    	}
    	
    	return bResult;
    }
	
	/**
	 * Everything after the first @; an address ending in @ gives an empty string. Without any @
	 * the index becomes 0 and the whole string is returned.
	 */
	String getEmailDomain(String sEmail) {
		String sDomain = "";
		int nIndex = sEmail.indexOf("@");
		nIndex += "@".length();
		sDomain = sEmail.substring(nIndex);
		
		if (sDomain == null) {
			sDomain = "";
		}
		
		return sDomain;
	}
	
	public List<FolderEntry> getLocalFolders() {
		return localFolders;
	}
	
	/**
	 * Everything before the first @; a string without @ would make substring throw, so
	 * isValidEmail calls this only after confirming exactly one @.
	 */
	String getEmailUser(String sEmail) {
		String sUser = "";
		int nIndex = sEmail.indexOf("@");
		sUser = sEmail.substring(0, nIndex);
		
		if (sUser == null) {
			sUser = "";
		}
		
		return sUser;
	}
	
	public List<FolderEntry> getFolderStack() {
		return remoteFolders;
	}

	/**
	 * Read through isNotificationPending and getNotificationFileId; setNotificationPending changes
	 * the flag.
	 */
	boolean notificationPending = false;
	int notificationFileId;

	public boolean isNotificationPending() {
		return notificationPending;
	}

	public void setNotificationPending(boolean pending) {
		this.notificationPending = pending;
	}

	public int getNotificationFileId() {
		return notificationFileId;
	}

	/**
	 * Views the file fileId when the current folder lists it.
	 */
	void openNotification(Activity activity, int fileId) {
		// Scans the current My Files nodes, which must already be loaded, and starts task 1 for
		// the file whose id matches.
		for (BrowserEntry entry : getMyFilesTree().getNodes()) {
			if (entry.isFile() && entry.getId() == fileId) {
				startServerTask(currentFragment, true, 1, entry, null, null, false, null, null);
			}
		}
	}

	/**
	 * True when the taken photo has been written by the camera and is not uploaded yet.
	 */
	public boolean isCameraPhotoPending() {
		return isPhotoTaken() && new File(getPhotoDirectory() + "/" + getPhotoFileName()).exists();
	}

	public int getLoginState(Activity activity) {
		return hasRanSetupWizard ? 1 : 0;
	}

	/**
	 * True when the FAX_PACKAGE app has a launch intent, the same test launchFileHandler applies
	 * before faxing.
	 */
	public boolean isFaxEnabled() {
		return getPackageManager().getLaunchIntentForPackage(FAX_PACKAGE) != null;
	}

	public boolean isVersioningEnabled() {
		return true;
	}

	/**
	 * The built-in browser is used when no app picks files.
	 */
	public boolean useFileBrowserActivity() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("file/*");
		return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Favorites are checked against the server after each folder read.
	 */
	public boolean isSyncRequired() {
		// Creates a SecureFileMgr and counts favorites on every call.
		return getFavoriteCount(this) > 0;
	}



}
