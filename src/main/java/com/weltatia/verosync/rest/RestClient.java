/*
 * Calls a server's HTTP API: most operations POST a JSON body whose "@api" field names the action,
 * read a one-line JSON reply and return an int status, which errorMessage maps to text for some
 * codes. downloadFile GETs raw bytes, and uploadFileDataUsingChunks chains startChunkUpload, one
 * uploadChunkData per block and finishChunkUpload. openConnection puts the user and client
 * identity and either the password or apiKey into headers. Successful replies may replace apiKey,
 * and the token-expired code clears it and resends the request. All calls share one connection
 * field and leave their outputs in fields that the getters read afterwards.
 */
package com.weltatia.verosync.rest;

import android.text.TextUtils;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.model.BrowserEntry;
import com.weltatia.verosync.model.FileEntry;
import com.weltatia.verosync.model.FolderEntry;
import com.weltatia.verosync.model.Notification;
import com.weltatia.verosync.model.ServerDataTask;
import com.weltatia.verosync.model.ShareMember;
import com.weltatia.verosync.model.UserInfo;
import com.weltatia.verosync.model.UserType;
import com.weltatia.verosync.model.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one session: the credentials and client identity given through the setters,
 * the current apiKey, and the outputs of the latest call of each kind.
 */
public class RestClient {

	/**
	 * Only log uses it; with a null app every log line is dropped.
	 */
	BisApplication app;

	// Configuration items
	public final int termsErrorCode = -97;
	/**
	 * When the first error of a reply carries this code, the operation empties apiKey and loops to
	 * send the same body again, so the retry authenticates with the password.
	 */
	public final int tokenExpiredCode = -122;
	/**
	 * Reported to callers as -901, just as termsErrorCode (-97) is reported as -902.
	 */
	public final int loginFailedCode = 1111;
	/**
	 * Feeds both userAgent and the default clientType, so both headers carry the same platform
	 * name.
	 */
	final String clientPlatform = "Android";
	/**
	 * deleteNode and getFileVersions return -903 when the first error has code -1 and a message
	 * equal to this text, ignoring case; code -1 with any other message stays -1.
	 */
	String invalidFileIdMessage = "Invalid file id provided.";

	/**
	 * Sent as the User-Agent header on each connection opened after it is set; being public, a
	 * caller can change it between requests.
	 */
	public String userAgent = "VerosyncClient/1.1.1003.00" + " (" + clientPlatform + ")";

	/**
	 * Base of apiPath and downloadPath, while both upload paths hang off isPath.
	 */
	String restPath = "/sync/rest";
	String isPath = "/sync/is";

	String apiPath = restPath + "/api";

	/**
	 * downloadFile appends "?fileId=" and "&version=" to this path and expects raw file bytes, not
	 * JSON, in reply.
	 */
	String downloadPath = restPath + "/download_file";
	String uploadDataPath = isPath + "/upload_data";
	/**
	 * uploadChunkData appends "?id=" and "&offset=" and posts the chunk bytes as the whole body.
	 */
	String uploadChunkPath = isPath + "/upload_datafile_chunk";

	// Verosync authentication fields
	String usernameKey = "username";
	String passwordKey = "password";

	// Content types
	String formContentType = "application/x-www-form-urlencoded";
	/**
	 * openJsonConnection sends this Content-Type for every request, including the raw bytes of
	 * uploadChunkData.
	 */
	String jsonContentType = "application/json";
	String multipartContentType = "multipart/form-data";
	String binaryContentType = "application/octet-stream";
	String jsonAcceptType = "application/json";

	// Line ends/boundary markers
	String lineBreak = "\r\n";
	String boundaryPrefix = "--";
	String boundary = "314159265354220472897932384686";
	String fileFieldName = "file";

	// Connection related
	String methodPost = "POST";
	/**
	 * openConnection compares the method with this text, ignoring case; only a match turns request
	 * output off.
	 */
	String methodGet = "GET";

	/**
	 * Size of each read in downloadFile's copy loop, so progress reports arrive at most this many
	 * bytes apart.
	 */
	final int bufferSize = 50000;
	/**
	 * Used as the connect timeout only, converted to milliseconds (30 becomes 30000) in
	 * openConnection.
	 */
	int timeoutSeconds = 30;

	// App Variables
	String username = null;
	/**
	 * Sent as the AuthPassword header while apiKey is empty, which holds for the first request,
	 * after every token-expired reply and after every download.
	 */
	String password;
	/**
	 * Each request URL is this value plus a path that starts with "/", so it should end without a
	 * slash; while it is null the URL begins with "null" and URL parsing rejects it.
	 */
	String serverUrl = null;

	/**
	 * Holds the connection of the most recent request; every operation overwrites it, and
	 * disconnect and logHttpError act on whatever it holds.
	 */
	HttpURLConnection connection = null;

	// Verosync service settings
	String apiKey;

	/**
	 * Sent as the VSClientId header and, in most file, folder and upload operations, also as
	 * clientId in the body.
	 */
	String clientId = null;
	String clientName = null;
	/**
	 * Sent as the VSClientType header and as clientType in the compatibility check body.
	 */
	String clientType = clientPlatform;
	String clientVersion = "1.1.1003.00";

	// returned result messages from server
	String serverMessage = null;
	/**
	 * checkCompatibility empties it, then stores the message of the first error or, if there is
	 * none, of the first warning.
	 */
	String compatibilityMessage = "";

	// lists to fill with results from (list) rest operations
	List<Notification> notifications = null;
	/**
	 * Replaced by a new list at each getFileVersions call; getFileVersionList returns it as is, so
	 * it stays null until that method has run once.
	 */
	List<VersionInfo> fileVersions;
	/**
	 * fileChanges and folderChanges are both replaced at the start of getFolderChangeSet, so a
	 * failed call leaves them empty rather than holding the previous set.
	 */
	List<FileEntry> fileChanges;
	List<FolderEntry> folderChanges;
	/**
	 * Replaced at each getSharedFolder call, even when that call rejects a non-positive folder id.
	 */
	List<ShareMember> collaborators;

	/**
	 * Cleared at the start of startChunkUpload, uploadChunkData and finishChunkUpload; only the
	 * first two set it true, when the reply's dataFile status equals "V" ignoring case.
	 */
	boolean uploadComplete = false;
	/**
	 * "-1" until startChunkUpload reads an id from its reply; finishChunkUpload resets it to "-1"
	 * and then stores the id its own reply returns.
	 */
	String uploadFileId = "-1";
	/**
	 * Set to -1 at the start of every addFile call, before any input check, and to the reply's
	 * file id only on success.
	 */
	int addedFileId;

	/**
	 * Leaves server, user and client identity null; setServerUrl, setUsername, setPassword,
	 * setClientId and setClientName supply them, and openConnection copies their current values
	 * into every later request.
	 */
	public RestClient(BisApplication app) {
		this.app = app;
		username = null;
		password = null;
		serverUrl = null;
		connection = null;
		clientId = null;
		clientName = null;
		clientType = clientPlatform;
		clientVersion = "1.1.1003.00";
		// An empty apiKey makes openConnection send the password. The first request of a session
		// therefore authenticates with username and password, and the key returned in the reply
		// replaces the empty value.
		apiKey = "";
	}

	// client initiated rest operations

	public static String errorMessage(int errorCode) {
		// Only -901, -900, -902 and -1 have text; 0, -903, -904, -905 and any other code give an
		// empty string.
		String message = "";
		if (-901 == errorCode) {
			message = "login failed";
		} else if (-900 == errorCode) {
			message = "unable to connect to server";
		} else if (-902 == errorCode) {
			message = "Please accept the terms of service using a web browser and then try again";
		} else if (-1 == errorCode) {
			message = "error detected";
		}
		return message;
	}

	/**
	 * Posts get_notifications and fills the notifications list; serverMessage and the list are
	 * reset first, so a failed call leaves an empty list and, for a server error, the server's
	 * message.
	 */
	public int fetchNotifications() {

		String url = "";
		int result = 0;

		// Built once outside the loop, so each retry posts to the same URL.
		url = serverUrl + apiPath;
		boolean retryOperation = false;
		// Created once; on a retry the same keys are put again, so the resent body is identical.
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		serverMessage = "";
		notifications = new ArrayList<Notification>();

		try {
			// Repeats only after the token-expired code; each pass opens a new connection, and
			// with apiKey now empty that pass authenticates with the password.
			do {
				retryOperation = false;
				// If serverUrl is null the URL string becomes "null/sync/rest/api". URL rejects
				// that string, openConnection returns null, and this method returns -1 without
				// any network traffic.
				connection = openJsonConnection(url, methodPost);
				// there will be no connection if bad url
				if (null != connection) {
					// getOutputStream works because openConnection enabled output for every method
					// other than GET; obtaining it also opens the network connection.
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "get_notifications");
					obj.put("includeDeletedNotifications", "false");

					obj.put("ssv", 0);

					// getBytes uses the platform default charset, which on Android is UTF-8.
					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				// Any status other than 200 returns -1 at once, after logHttpError logs the error
				// body; the retry loop is not re-entered.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("getNotifications: ");
					disconnect();
					result = -1;
					return result;
				}
				// Reads only the first line of the reply, so the server's JSON must arrive on one
				// line; text after the first line break is ignored.
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				// A reply without an "errors" array throws JSONException and ends with -1; an
				// empty array means success.
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				// Only the first error is examined. Example: code -97 gives -902, code 1111 gives
				// -901, the token-expired code retries, and any other code keeps -1.
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					serverMessage = errorMessage;
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("getNotifications: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("getNotifications: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					// getString throws when "apiKey" is missing, so a success reply without it
					// ends in the JSONException branch with -1; a differing key replaces the
					// stored one for all later requests.
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("getNotifications: " + "new token detected");
					}

					JSONArray notificationsArray = (JSONArray) jObject.get("notifications");
					// The null check only guards the loop condition; get itself throws when
					// "notifications" is absent, giving -1.
					for (int i = 0; (null != notificationsArray) && (i < notificationsArray.length()); i++) {
						JSONObject tmp = (JSONObject) notificationsArray.get(i);
						Notification notification = createNotification(tmp);
						// Inserting at index 0 reverses the reply's order: a reply array [a, b, c]
						// leaves the list as [c, b, a].
						notifications.add(0, notification);
					}

					log("getNotifications: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			// URL errors are normally caught inside openConnection, which returns null; this
			// branch and the null-pointer one both map to -1.
			disconnect();
			log("getNotifications: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("getNotifications: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			// Any I/O failure while writing the body, reading the status or reading the reply maps
			// to -900, which errorMessage reports as unable to connect.
			ioe.printStackTrace();
			disconnect();
			log("getNotifications: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("getNotifications: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts accept_shared_folder with the share and notification ids. It follows the same retry,
	 * status mapping and serverMessage handling as fetchNotifications and changes no list.
	 */
	public int acceptSharedFolder(int notificationId, int shareId) {

		String url = "";
		int result = 0;
		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		serverMessage = "";

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "accept_shared_folder");
					obj.put("shareId", shareId);
					obj.put("notificationId", notificationId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("acceptSharedFolderCall: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					// Copied to serverMessage before the code is mapped, so getServerMessage
					// returns the first error's text whatever status results.
					serverMessage = errorMessage;
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("acceptSharedFolderCall: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("acceptSharedFolderCall: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("acceptSharedFolderCall: " + "new token detected");
					}

					log("acceptSharedFolderCall: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("acceptSharedFolderCall: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("acceptSharedFolderCall: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("acceptSharedFolderCall: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("acceptSharedFolderCall: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Fetches one version of a file with GET and writes the bytes to fullPath, reporting
	 * cumulative byte counts to task when one is given; a null task is allowed here. Returns 0, -1
	 * on bad input, HTTP error or cancel, and -900 on I/O failure.
	 */
	public int downloadFile(int fileId, int version, String fullPath, ServerDataTask task) {
		String url = serverUrl + downloadPath + "?fileId=" + fileId + "&version=" + version;

		InputStream downloadStream = null;
		FileOutputStream fileOutStream = null;
		byte[] buffer = new byte[bufferSize];
		int bytesRead = 0;
		int result = 0;

		// Clearing apiKey makes this request authenticate with the password. The reply is file
		// data, not JSON, so no new key is read, and later JSON requests also send the password
		// until one of their replies returns a key.
		apiKey = "";

		// Checked after apiKey is cleared, so even a rejected call leaves the client on password
		// authentication.
		if (fullPath == null || fullPath.length() == 0) {
			return -1;
		}

		try {
			try {
				// The file is created or truncated before the request, so an HTTP error, cancel or
				// I/O failure leaves an empty or partial file at fullPath.
				fileOutStream = new FileOutputStream(new File(fullPath));
			} catch (IOException ioe) {
				log("downloadFile: Error, failed to open file output stream for file: " + fullPath);
				return -1;
			}

			// This is a GET with no request body; openConnection disables output for GET.
			connection = openJsonConnection(url, methodGet);
			if (null != connection) {
				// A non-200 status returns -1 before any byte is written; the finally block closes
				// the output file.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("downloadFile: ");
					disconnect();
					result = -1;
					return result;
				}
				// open a stream for reading file download content
				downloadStream = connection.getInputStream();
			} else {
				result = -1;
				return result;
			}

			int totalBytesRead = 0;
			// read the file download data and write it out to the file
			while ((bytesRead = downloadStream.read(buffer)) >= 0) {
				fileOutStream.write(buffer, 0, bytesRead);
				totalBytesRead += bytesRead;
				if (null != task) {
					// On cancel the streams are closed and nulled so the finally block does not
					// close them again; the partial file remains on disk.
					if (task.isCancelRequested()) {
						downloadStream.close();
						downloadStream = null;
						fileOutStream.close();
						fileOutStream = null;
						connection.disconnect();
						return -1;
					}
					task.updateProgress(totalBytesRead);
				}
			}

			log("downloadFile: Successful, " + "server returned " + totalBytesRead + " file bytes");

			// Streams are nulled after closing for the same reason as on cancel.
			downloadStream.close();
			downloadStream = null;
			fileOutStream.close();
			fileOutStream = null;
			connection.disconnect();
			result = 0;
		} catch (MalformedURLException mue) {
			disconnect();
			log("downloadFile: failed, bad url: " + url);
			result = -1;
			return result;
		} catch (NullPointerException e) {
			log("downloadFile: failed, null pointer exception. url: " + url);
			result = -1;
			return result;
		} catch (IOException ioe) {
			// -900 also covers failures writing the local file, since FileOutputStream errors are
			// IOExceptions as well.
			disconnect();
			log("downloadFile: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
			return result;
		} finally {
			if (null != fileOutStream) {
				try {
					fileOutStream.close();
				} catch (IOException ioe) {
				}
			}
			if (null != downloadStream) {
				try {
					downloadStream.close();
				} catch (IOException ioe) {
				}
			}
		}
		return result;
	}

	/**
	 * Posts get_folder_changeset for one folder and splits the reply into fileChanges and
	 * folderChanges, read afterwards with getFileChanges and getFolderChanges. Returns the same
	 * status codes as the other JSON operations.
	 */
	public int getFolderChangeSet(int folderId, String clientChangesetOffset) {
		String url = "";
		int result = 0;

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		fileChanges = new ArrayList<FileEntry>();
		folderChanges = new ArrayList<FolderEntry>();

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "get_folder_changeset");
					obj.put("folderId", folderId);

					obj.put("ssv", 0);
					obj.put("includeDeletedItems", 0);
					// A null clientId makes JSONObject.put drop the key, so the body then has no
					// clientId.
					obj.put("clientId", clientId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("getFolderChangeSet: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("getFolderChangeSet: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("getFolderChangeSet: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("getFolderChangeSet: " + "new token detected");
					}
					// Both arrays are fetched before either loop, so a reply missing either key
					// ends with -1 and both lists stay empty.
					JSONArray fileChangeArray = (JSONArray) jObject.get("fileChangeset");
					JSONArray folderChangeArray = (JSONArray) jObject.get("folderChangeset");

					for (int i = 0; (null != fileChangeArray) && (i < fileChangeArray.length()); i++) {
						JSONObject tmp = (JSONObject) fileChangeArray.get(i);
						// createNode ignores parseNode's status, so an entry whose JSON lacks a
						// field is still added with the fields set before the failing key.
						FileEntry fileEntry = (FileEntry) createNode(tmp, true);
						fileChanges.add(fileEntry);
					}

					for (int i = 0; (null != folderChangeArray) && (i < folderChangeArray.length()); i++) {
						JSONObject tmp = (JSONObject) folderChangeArray.get(i);
						FolderEntry folderEntry = (FolderEntry) createNode(tmp, false);
						folderChanges.add(folderEntry);
					}

					log("getFolderChangeSet: " + "Successful, " + "server returned " + json.length() + " bytes");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("getFolderChangeSet: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("getFolderChangeSet: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("getFolderChangeSet: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("getFolderChangeSet: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts save_shared_folder with the addresses under emailsToAdd; a null or empty emails string
	 * returns -1 without a request. Unlike the notification calls, it neither clears nor sets
	 * serverMessage.
	 */
	public int sendFolderInvite(int folderId, String emails, String message) {
		String url = "";
		int result = 0;

		if (TextUtils.isEmpty(emails)) {
			return -1;
		}

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "save_shared_folder");
					obj.put("emailsToAdd", emails);
					obj.put("folderId", folderId);
					// A null message is dropped from the body by JSONObject.put rather than sent
					// as a JSON null.
					obj.put("message", message);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("sendInvites: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("sendInvites: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("sendInvites: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("sendInvites: " + "new token detected");
					}
					log("sendInvites: " + "Successful");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("sendInvites: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("sendInvites: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("sendInvites: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("sendInvites: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Registers a file under folderId. On success the new id is available from getLastUploadedFileId(). A
	 * null or "" fileName returns -1 without a request.
	 */
	public int addFile(int folderId, String fileName, String contentHash, String mimeType) {
		// The retry loop, status mapping and apiKey update match the other JSON operations;
		// success also needs a "file" object with an int "id" in the reply.
		String url = "";
		int result = 0;

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		String json = null;

		// Reset before the name check, so getLastUploadedFileId gives -1 after any failure,
		// including a rejected name.
		addedFileId = -1;

		if (TextUtils.isEmpty(fileName)) {
			return -1;
		}
		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "add_file");
					obj.put("parentFolderId", folderId);
					obj.put("name", fileName);
					// A null hash or mimeType is left out of the body rather than sent as null.
					obj.put("hash", contentHash);
					obj.put("mimeType", mimeType);
					obj.put("clientId", clientId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("addFile: ");
					disconnect();
					result = -1;
					return result;
				}
				json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("addFile: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("addFile: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("addFile: " + "new token detected");
					}

					// get throws when "file" is missing and getInt when its id is not a number;
					// both end with -1 and addedFileId stays -1.
					JSONObject tmp = (JSONObject) jObject.get("file");
					addedFileId = tmp.getInt("id");

					log("addFile: " + "Successful, " + "added fileId " + addedFileId + ", " + "server returned " + json.length() + " bytes");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("addFile: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("addFile: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("addFile: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("addFile: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts save_shared_folder with the addresses under emails plus three permission flags; null
	 * or empty emails return -1 without a request. sendFolderInvite and removeSharedUsers use the
	 * same action name and differ only in the keys they send.
	 */
	public int shareFolder(int folderId, String emails, String message, boolean sendEmail, boolean writable, boolean admin) {
		String url = "";
		int result = 0;

		if (TextUtils.isEmpty(emails)) {
			return -1;
		}

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "save_shared_folder");
					obj.put("emails", emails);
					obj.put("folderId", folderId);
					obj.put("message", message);

					// sendEmail, writable and admin go out as JSON booleans under sendEmail,
					// editor and manager; sendLink, by contrast, sends two of its flags as
					// strings.
					obj.put("sendEmail", sendEmail);
					obj.put("editor", writable);
					obj.put("manager", admin);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("shareFolder: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("shareFolder: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("shareFolder: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("shareFolder: " + "new token detected");
					}
					log("shareFolder: " + "Successful");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("shareFolder: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("shareFolder: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("shareFolder: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("shareFolder: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts save_shared_folder with emailsToRemove and retainFolder; only a folderId of zero or
	 * less is rejected locally, and a null emails value leaves its key out of the body.
	 */
	public int removeSharedUsers(int folderId, String emails, boolean retainFolder) {
		String url = "";
		int result = 0;

		if (folderId <= 0) {
			return -1;
		}

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "save_shared_folder");
					obj.put("folderId", folderId);
					obj.put("emailsToRemove", emails);
					obj.put("retainFolder", retainFolder);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("removeSharedUsers: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("removeSharedUsers: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("removeSharedUsers: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("removeSharedUsers: " + "new token detected");
					}

					log("removeSharedUsers: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("removeSharedUsers: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("removeSharedUsers: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("removeSharedUsers: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("removeSharedUsers: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts delete_file or delete_folder depending on isFile, with the id under the matching key.
	 * Besides the usual codes it returns -903 when the server reports the file id as invalid.
	 */
	public int deleteNode(int id, boolean isFile) {
		int result = 0;

		int errorCode = 0;
		String errorMessage = null;

		String url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					if (isFile) {
						obj.put("@api", "delete_file");
						obj.put("fileId", id);
					} else {
						obj.put("@api", "delete_folder");
						obj.put("folderId", id);
					}
					obj.put("clientId", clientId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("deleteNode: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					// Keeps the equalsIgnoreCase call below from running on a null message.
					if (TextUtils.isEmpty(errorMessage)) {
						errorMessage = "";
					}
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if ((errorCode == -1) && errorMessage.equalsIgnoreCase(invalidFileIdMessage)) {
						result = -903;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("deleteNode: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("deleteNode: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("deleteNode: " + "new token detected");
					}

					log("deleteNode: " + "Successful, " + "server returned " + json.length() + " bytes");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("deleteNode: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("deleteNode: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("deleteNode: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("deleteNode: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * An empty name returns -1 without a request.
	 */
	public int renameNode(int id, boolean isFile, String newNodeName) {
		// Posts rename_file or rename_folder with the new name and clientId; the name is sent
		// unchanged, without trimming.
		int result = 0;

		if (TextUtils.isEmpty(newNodeName)) {
			// Falls through to the single return at the end instead of returning early.
			result = -1;
		} else {

			int errorCode = 0;
			String errorMessage = null;

			String url = serverUrl + apiPath;
			boolean retryOperation = false;
			JSONObject obj = new JSONObject();
			try {
				do {
					retryOperation = false;
					connection = openJsonConnection(url, methodPost);
					if (null != connection) {
						OutputStream out = connection.getOutputStream();

						if (isFile) {
							obj.put("@api", "rename_file");
							obj.put("fileId", id);
						} else {
							obj.put("@api", "rename_folder");
							obj.put("folderId", id);
						}
						obj.put("name", newNodeName);
						obj.put("clientId", clientId);

						out.write(obj.toString().getBytes());
						out.flush();
					} else {
						result = -1;
						break;
					}
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						logHttpError("renameNode: ");
						disconnect();
						result = -1;
						return result;
					}
					final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
					final JSONObject jObject = new JSONObject(json);
					JSONArray errorArray = (JSONArray) jObject.get("errors");
					if (errorArray.length() > 0) {
						result = -1;
						JSONObject errorObject = (JSONObject) errorArray.get(0);
						errorCode = errorObject.getInt("errorCode");
						errorMessage = errorObject.getString("message");
						if (errorCode == termsErrorCode) {
							result = -902;
						} else if (errorCode == tokenExpiredCode) {
							apiKey = "";
							retryOperation = true;
							connection.disconnect();
							log("renameNode: " + "retry operation, new token needed");
						} else if (errorCode == loginFailedCode) {
							result = -901;
						}
						if (!retryOperation) {
							connection.disconnect();
							log("renameNode: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
							break;
						}
					} else {
						String key = jObject.getString("apiKey");
						if ((null != key) && !key.equals(apiKey)) {
							apiKey = key;
							log("renameNode: " + "new token detected");
						}

						log("renameNode: " + "Successful, " + "server returned " + json.length() + " bytes");

						connection.disconnect();
						result = 0;
					}
				} while (retryOperation);
			} catch (MalformedURLException mue) {
				disconnect();
				log("renameNode: failed, bad url: " + url);
				result = -1;
			} catch (NullPointerException e) {
				disconnect();
				log("renameNode: failed, null pointer exception. url: " + url);
				result = -1;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				disconnect();
				log("renameNode: failed, server not reachable: bad connectivity or invalid server name: " + url);
				result = -900;
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
				disconnect();
				log("renameNode: " + "Error, JSONException");
				result = -1;
			}
		}
		return result;

	}

	/**
	 * Posts save_share_link for a file or folder, with type "FILE" or "FOLDER" chosen by isFile;
	 * null or empty emails return -1 without a request.
	 */
	public int sendLink(int id, boolean isFile, String emails, String message, boolean requireSignIn, boolean sendEmail, boolean uploadAllowed) {
		String url = "";
		int result = 0;

		if (TextUtils.isEmpty(emails)) {
			return -1;
		}

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;

		String fileType = (isFile) ? "FILE" : "FOLDER";
		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "save_share_link");

					obj.put("clientId", clientId);
					obj.put("emails", emails);
					obj.put("id", id);
					obj.put("message", message);
					// requireSignIn and uploadAllowed go out as the strings "true" or "false",
					// while sendEmail is a JSON boolean.
					obj.put("requireSignIn", (requireSignIn) ? "true" : "false");
					obj.put("sendEmail", sendEmail);
					obj.put("type", fileType);
					obj.put("uploadAllowed", (uploadAllowed) ? "true" : "false");

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("shareLink: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("shareLink: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("shareLink: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("shareLink: " + "new token detected");
					}

					log("shareLink: " + "Successful");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("shareLink: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("shareLink: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("shareLink: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("shareLink: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Copies a node's fields from a reply object into node and returns 0, or -1 when a user object
	 * fails to parse or any key is missing or of the wrong type. The do/while(false) lets break
	 * skip the remaining fields.
	 */
	int parseNode(BrowserEntry node, JSONObject jObject) {
		JSONObject tmp = null;
		UserInfo user = new UserInfo();
		int status = 0;

		try {
			do {
				// Both user objects are parsed before any plain field, so a bad user leaves id,
				// name and the rest unset.
				tmp = (JSONObject) jObject.get("lastUpdatedBy");
				user = parseUser(tmp);
				if (null == user) {
					status = -1;
					break;
				}
				node.setCreator(user);

				tmp = (JSONObject) jObject.get("createdBy");
				user = parseUser(tmp);
				if (null == user) {
					status = -1;
					break;
				}
				node.setModifier(user);

				node.setId(jObject.getInt("id"));
				node.setStatus(jObject.getString("status"));

				// Date(long) treats the value as milliseconds since the epoch, so the server must
				// send it in that unit.
				long millis = jObject.getLong("dateLastUpdated");
				node.setModified(new Date(millis));

				node.setParentId(jObject.getInt("parentFolderId"));
				node.setName(jObject.getString("name"));
				node.setServerPath(jObject.getString("path"));
				// The same id is stored a second time through setIdCopy.
				node.setIdCopy(jObject.getInt("id"));

				// File entries also get size, version and mime type; folder entries get only the
				// shared flag.
				if (node instanceof FileEntry) {
					FileEntry file = (FileEntry) node;
					file.setSize(jObject.getLong("size"));
					file.setRevision(jObject.getInt("version"));
					file.setMimeType(jObject.getString("mimeType"));

				} else if (node instanceof FolderEntry) {
					FolderEntry folder = (FolderEntry) node;
					folder.setShared(jObject.getBoolean("shared"));
				}
			} while (false);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			status = -1;
		}
		return status;
	}

	/**
	 * Fills a VersionInfo with the reply's id, version number and dateCreated in milliseconds;
	 * returns -1 when any key is missing, leaving later fields unset.
	 */
	int parseFileVersion(VersionInfo version, JSONObject jObject) {
		int status = 0;

		try {
			do {
				version.setVersionId(jObject.getInt("id"));
				version.setNumber(jObject.getInt("version"));

				long millis = jObject.getLong("dateCreated");
				version.setDate(new Date(millis));
			} while (false);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			status = -1;
		}
		return status;
	}

	/**
	 * Fills a Notification from one reply entry, mapping its type to a group id and, for group 0,
	 * reading share fields from a nested JSON string. Returns -1 on the first missing or mistyped
	 * key, leaving later fields unset.
	 */
	int parseNotification(Notification note, JSONObject jObject) {
		int status = 0;

		try {
			do {
				note.setTitle(jObject.getString("message"));
				note.setNotificationId(jObject.getInt("id"));
				long millis = jObject.getLong("dateCreated");
				note.setDate(new Date(millis));
				note.setSeen(jObject.getBoolean("seen"));

				// Types compare ignoring case: FileFolderShare gives group 0, FileFolderReceive 1,
				// FileFolderSentLink 2; any other type leaves the group id the Notification
				// already holds, and the group-0 check below uses that value.
				String type = jObject.getString("type");
				if (type != null) {
					if (type.equalsIgnoreCase("FileFolderReceive")) {
						note.setGroupId(1);
					} else if (type.equalsIgnoreCase("FileFolderShare")) {
						note.setGroupId(0);
					} else if (type.equalsIgnoreCase("FileFolderSentLink")) {
						note.setGroupId(2);
					}
				}
				// "data" is a string holding JSON, so it is parsed a second time; it is required
				// for every type, even those that read nothing from it.
				JSONObject dataObject = new JSONObject(jObject.getString("data"));
				// group 0 is a folder share
				if (note.getGroupId() == 0) {
					note.setActionRequired(dataObject.getBoolean("actionRequired"));
					note.setShareId(dataObject.getInt("shareId"));
					note.setFolderName(dataObject.getString("folderName"));
				}
			} while (false);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			status = -1;
		}
		return status;
	}

	/**
	 * Reads the share state, then the nested collaborator object (id, status, editor, owner, and
	 * manager stored as canInvite), then its nested user (id, email as user id, name as nickname,
	 * status). Returns -1 at the first missing key, leaving later fields unset.
	 */
	int parseCollaborator(ShareMember collaborator, JSONObject jObject) {
		JSONObject tmp;
		int status = 0;

		try {
			do {
				collaborator.setState(jObject.getString("state"));

				tmp = (JSONObject) jObject.get("collaborator");
				collaborator.setCollaboratorId(tmp.getInt("id"));
				collaborator.setCollaboratorStatus(tmp.getString("status"));
				collaborator.setEditor(tmp.getBoolean("editor"));
				collaborator.setOwner(tmp.getBoolean("owner"));
				collaborator.setCanInvite(tmp.getBoolean("manager"));

				tmp = (JSONObject) tmp.get("user");
				collaborator.setUserNumericId(tmp.getInt("id"));
				collaborator.setUserId(tmp.getString("email"));
				collaborator.setNickname(tmp.getString("name"));
				collaborator.setUserStatus(tmp.getString("status"));
			} while (false);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			status = -1;
		}
		return status;
	}

	// uploads one chunk at the given offset; uploadComplete follows the returned dataFile status
	public int uploadChunkData(String dataFileId, long offset, int length, byte[] data, ServerDataTask task) {
		// Retries and status codes follow the JSON operations, but the body is raw bytes; a
		// successful reply must carry a dataFile object with a status.
		String url = "";
		int result = 0;
		boolean retryOperation = false;
		int errorCode = 0;
		String errorMessage = null;

		// Cleared before any check so that every failure leaves isUploadComplete false.
		uploadComplete = false;

		// The id and byte offset travel in the query string; the body holds nothing but the chunk
		// bytes.
		url = serverUrl + uploadChunkPath + "?id=" + dataFileId + "&offset=" + offset;

		JSONObject obj = new JSONObject();

		try {
			// A negative offset or empty id returns -1 before any connection is opened.
			if (offset < 0) {
				result = -1;
				return result;
			}
			if (TextUtils.isEmpty(dataFileId)) {
				log("uploadChunkData: " + "Error, missing required id");
				result = -1;
				return result;
			}

			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					// Only the first length bytes of data are sent, so a reused buffer may hold
					// stale bytes past length. length must lie between 0 and data.length, since
					// write throws IndexOutOfBoundsException otherwise and that is not caught
					// here.
					out.write(data, 0, length);
					out.flush();
				} else {
					// Returns directly instead of breaking, with the same -1 result.
					result = -1;
					return result;
				}

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("uploadChunkData: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("uploadChunkData: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("uploadChunkData: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("uploadChunkData: " + "new token detected");
					}

					// A missing dataFile or status throws and ends with -1; an empty status leaves
					// uploadComplete false.
					JSONObject tmp = (JSONObject) jObject.get("dataFile");
					String status = tmp.getString("status");
					if (TextUtils.isEmpty(status) ? false : true) {
						// Only a status equal to "V", ignoring case, marks the upload complete;
						// the caller reads it through isUploadComplete.
						if (status.compareToIgnoreCase("V") == 0) {
							uploadComplete = true;
						} else {
							uploadComplete = false;
						}
					}
					log("uploadChunkData: " + "Successful, " + "server returned " + json.length() + " bytes");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("uploadChunkData: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("uploadChunkData: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("uploadChunkData: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
			return result;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("uploadChunkData: " + "Error, JSONException");
			result = -1;
			return result;
		}
		return result;
	}

	/**
	 * Posts upload_start with the total size, a name hint, the content hash and clientId, and
	 * stores the server's upload id in uploadFileId. If the reply's status already equals "V",
	 * uploadComplete is set and uploadFileDataUsingChunks sends no data.
	 */
	public int startChunkUpload(String fileName, long length, String contentHash) {
		String url = "";
		int result = 0;
		boolean retryOperation = false;
		int errorCode = 0;
		String errorMessage = null;

		url = serverUrl + apiPath;

		// Both upload fields are reset before the length check, so a rejected call still clears a
		// previous upload's id and flag.
		uploadComplete = false;
		uploadFileId = "-1";
		// A zero length is rejected, so uploadFileDataUsingChunks cannot upload an empty file.
		if (length <= 0) {
			return -1;
		}
		JSONObject obj = new JSONObject();
		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "upload_start");
					obj.put("size", length);
					obj.put("nameHint", fileName);
					obj.put("hash", contentHash);
					obj.put("clientId", clientId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					return result;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("uploadChunkDataStart: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("uploadChunkDataStart: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("uploadChunkDataStart: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("uploadChunkDataStart: " + "new token detected");
					}

					JSONObject tmp = (JSONObject) jObject.get("dataFile");
					String status = tmp.getString("status");
					// The id is kept as a string; Android's getString converts a numeric JSON id
					// to text.
					uploadFileId = tmp.getString("id");

					// An empty id returns -1 even though the reply had no errors.
					if (TextUtils.isEmpty(uploadFileId)) {
						log("uploadChunkDataStart: " + "failed to retrieve file id");
						result = -1;
						return result;
					}

					if (TextUtils.isEmpty(status) ? false : true) {
						if (status.compareToIgnoreCase("V") == 0) {
							uploadComplete = true;
						} else {
							uploadComplete = false;
						}
					}
					log("uploadChunkDataStart: " + "Successful, " + "server returned " + json.length() + " bytes");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("uploadChunkDataStart: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("uploadChunkDataStart: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("uploadChunkDataStart: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
			return result;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("uploadChunkDataStart: " + "Error, JSONException");
			result = -1;
			return result;
		}
		return result;
	}

	/**
	 * Uploads a local file in 50000-byte chunks: startChunkUpload opens the upload,
	 * uploadChunkData sends each block at its byte offset, and finishChunkUpload closes it. task
	 * must be non-null here, since progress and cancel are checked after every chunk. Any failing
	 * step returns -1 at once; -900 and other codes from the steps are not passed through.
	 */
	public int uploadFileDataUsingChunks(String fullPath, String fileName, String contentHash, ServerDataTask task) {
		int result = 0;

		FileInputStream fileIn = null;
		int fileChunkSize = 50000;
		byte[] buffer = new byte[fileChunkSize];
		int bytesRead = 0;

		long fileLength = 0;
		try {
			// File.length returns 0 for a missing file; the FileInputStream below then throws and
			// the call returns -1.
			fileLength = new File(fullPath).length();
			try {
				fileIn = new FileInputStream(new File(fullPath));
			} catch (IOException ioe) {
				log("uploadFileDataUsingChunks: Error, failed to open file input stream for: " + fullPath);
				result = -1;
				return result;
			}
			// Any non-zero status from the start call, including -900 or -902, becomes -1.
			if (0 != startChunkUpload(fileName, fileLength, contentHash)) {
				log("uploadFileDataUsingChunks: Error, failed to start upload chunk data: " + fullPath);
				result = -1;
				return result;
			}
			// Read right after the start call, since finishChunkUpload later resets the field
			// before storing its own reply's id.
			String uploadFileId = getUploadFileId();
			// When the start reply's status already equals "V", no chunk is sent,
			// finishChunkUpload is not called, and the result is 0.
			if (isUploadComplete()) {
				log("uploadFileDataUsingChunks: Server reported that the file with fileId " + uploadFileId + " is already uploaded: " + fullPath);
				result = 0;
				return result;
			}

			int uploadOffset = 0;
			// Offsets follow the bytes actually read: a 120000-byte file goes out as chunks of
			// 50000, 50000 and 20000 bytes at offsets 0, 50000 and 100000; read returns -1 at end
			// of file.
			while ((bytesRead = fileIn.read(buffer)) >= 0) {
				if (0 != uploadChunkData(uploadFileId, uploadOffset, bytesRead, buffer, task)) {
					log("uploadFileDataUsingChunks: Error, failed to upload chunk data: " + fullPath);
					result = -1;
					return result;
				}
				uploadOffset += bytesRead;
				// Progress is reported after each chunk is accepted, as the total bytes sent so
				// far.
				task.updateProgress(uploadOffset);
				// Cancel is checked only between chunks, and returning here skips
				// finishChunkUpload, so the upload is left without an upload_finish call.
				if (task.isCancelRequested()) {
					log("uploadFileDataUsingChunks: " + "task cancel request detected, exit");
					fileIn.close();
					result = -1;
					return result;
				}
			}

			// Finish succeeds only when the server reports status "V" for the id.
			if (0 != finishChunkUpload(uploadFileId)) {
				log("uploadFileDataUsingChunks: Error, failed to finish upload of chunk data: " + fullPath);
				result = -1;
				return result;
			}
			result = 0;
		} catch (IOException ioe) {
			// Read errors on the local file end with -1, not -900.
			log("uploadFileDataUsingChunks: Error, io exception while reading file data for upload: " + fullPath);
			result = -1;
		} finally {
			if (null != fileIn) {
				try {
					fileIn.close();
				} catch (IOException ioe) {
				}
			}
		}
		return result;
	}

	/**
	 * Sends the ids of notifications whose isSeen() is false, under the key
	 * unseenNotificationsId. A null or empty list returns -1. A list with no such entries returns
	 * 0 without a request. Example: three notifications of which two are not seen send a
	 * two-element array.
	 */
	public int markNotifications(List<Notification> updateNotificationList) {
		// serverMessage is cleared before the list check, so even a null list resets it.
		String url = "";
		int result = 0;

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		serverMessage = "";

		if (updateNotificationList == null || updateNotificationList.isEmpty()) {
			return -1;
		}
		try {
			// The id array is built once before the loop, so a token-expired retry sends the same
			// ids.
			JSONArray unseenNotificationIds = new JSONArray();
			for (Notification updateNotification : updateNotificationList) {
				if (!updateNotification.isSeen()) {
					unseenNotificationIds.put(updateNotification.getNotificationId());
				}
			}
			if (unseenNotificationIds.length() == 0) {
				return 0;
			}

			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();
					obj.put("@api", "mark_notification");
					obj.put("unseenNotificationsId", unseenNotificationIds);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("markNotifications: ");
					disconnect();
					result = -1;
					return result;
				}

				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					serverMessage = errorMessage;
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("markNotifications: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("markNotifications: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("markNotifications: " + "new token detected");
					}

					log("markNotifications: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("markNotifications: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("markNotifications: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("markNotifications: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("markNotifications: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Returns a FileEntry or an empty FolderEntry filled by parseNode; the parse status is
	 * dropped, so the result can be partly filled but is never null.
	 */
	BrowserEntry createNode(JSONObject jObject, boolean isFile) {
		BrowserEntry node = null;

		if (isFile) {
			node = new FileEntry();
		} else {
			node = FolderEntry.empty();
		}
		parseNode(node, jObject);
		return node;
	}

	/**
	 * Reads email, id and name as required keys, returning null if any is missing; roles is
	 * optional and a missing value leaves the default type. Quota is set to -1 for every user.
	 */
	UserInfo parseUser(JSONObject jO) {
		UserInfo user = new UserInfo();

		try {
			do {
				user.setName(jO.getString("email"));
				user.setId(jO.getInt("id"));
				user.setEmail(jO.getString("name"));

				try {
					user.setType(parseRole(jO.getString("roles")));
				} catch (JSONException createUserRoleException) {
				}
				user.setQuota(-1L);
			} while (false);
		} catch (JSONException createUserException) {
			createUserException.printStackTrace();
			user = null;
		}
		return user;
	}

	/**
	 * Only the exact text ROLE_SUPER_USER, ignoring case, maps to TYPE_SUPER_USER; null, empty or
	 * any other value, including a list such as "ROLE_SUPER_USER,ROLE_X", gives TYPE_UNKNOWN.
	 */
	UserType parseRole(String role) {
		UserType type = UserType.TYPE_UNKNOWN;

		if (!TextUtils.isEmpty(role)) {
			if (role.equalsIgnoreCase("ROLE_SUPER_USER")) {
				type = UserType.TYPE_SUPER_USER;
			}
		}
		return type;
	}

	/**
	 * Tags the version with the file id it was requested for, since parseFileVersion reads only
	 * the entry's own id, number and date; parse failures are ignored.
	 */
	VersionInfo createFileVersion(JSONObject jO, int fileId) {
		VersionInfo version = new VersionInfo(fileId);

		parseFileVersion(version, jO);
		return version;
	}

	/**
	 * Every caller, including the download GET and the raw chunk upload, goes through here, so all
	 * requests send the JSON Content-Type.
	 */
	HttpURLConnection openJsonConnection(String urlStr, String method) {
		return openConnection(urlStr, method, jsonContentType);
	}

	/**
	 * Prepares but does not send a request: url.openConnection only creates the object, and the
	 * network connection starts when the caller writes the body or asks for the status. Returns
	 * null on any of the failures caught below.
	 */
	HttpURLConnection openConnection(String urlStr, String method, String contentType) {
		HttpURLConnection retval = null;
		try {
			URL url = new URL(urlStr);
			retval = (HttpURLConnection) url.openConnection();
			// Output is enabled for every method except GET, compared ignoring case; a null method
			// makes this comparison throw NullPointerException, which returns null.
			if (methodGet.compareToIgnoreCase(method) != 0) {
				retval.setDoOutput(true);
			} else {
				retval.setDoOutput(false);
			}
			// setRequestMethod throws ProtocolException, an IOException, for a method
			// HttpURLConnection does not know, and that also returns null.
			retval.setRequestMethod(method);

			retval.setRequestProperty("Accept", "application/json");
			retval.setRequestProperty("Content-Type", contentType);
			retval.setRequestProperty("AuthUsername", username);
			retval.setRequestProperty("VSClientId", clientId);
			retval.setRequestProperty("VSClientName", clientName);
			retval.setRequestProperty("VSClientType", clientType);
			retval.setRequestProperty("VSClientVersion", clientVersion);

			// we send one, or the other. not both.
			// an empty api key means the password is sent; otherwise the api key is used.
			if ((null != apiKey) && (apiKey.length() <= 0)) {
				retval.setRequestProperty("AuthType", "STD");
				retval.setRequestProperty("AuthPassword", password);
			} else {
				retval.setRequestProperty("AuthType", "API_KEY");
				retval.setRequestProperty("AuthPassword", apiKey);
			}

			retval.setRequestProperty("User-Agent", userAgent);
			// No read timeout is set, so reads use HttpURLConnection's default.
			retval.setConnectTimeout(timeoutSeconds * 1000);
		} catch (MalformedURLException e) {
			// disconnect here acts on the previous request's connection, because retval has not
			// yet been stored in the connection field.
			disconnect();
			log("getConn: failed, bad url: " + urlStr);
			retval = null;
		} catch (NullPointerException e) {
			disconnect();
			log("getConn: failed, null pointer exception. url: " + urlStr);
			retval = null;
		} catch (IOException ioe) {
			disconnect();
			log("getConn: failed, server not reachable: bad connectivity or invalid server name: " + urlStr);
			retval = null;
		}
		return retval;
	}

	/**
	 * Posts get_file_versions and rebuilds fileVersions from the reply's versions array, each
	 * entry tagged with fileId; like deleteNode it returns -903 for the invalid file id message.
	 */
	public int getFileVersions(int fileId) {
		String url = "";
		int result = 0;

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		// Replaced before the request, so a failed call leaves an empty list.
		fileVersions = new ArrayList<VersionInfo>();

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "get_file_versions");
					obj.put("fileId", fileId);
					obj.put("clientId", clientId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("getFileVersions: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if ((errorCode == -1) && errorMessage.equalsIgnoreCase(invalidFileIdMessage)) {
						result = -903;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("getFileVersions: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("getFileVersions: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("getFileVersions: " + "new token detected");
					}

					JSONArray versionsArray = (JSONArray) jObject.get("versions");
					for (int i = 0; (null != versionsArray) && (i < versionsArray.length()); i++) {
						JSONObject tmp = (JSONObject) versionsArray.get(i);
						VersionInfo version = createFileVersion(tmp, fileId);
						fileVersions.add(version);
					}

					log("getFileVersions: " + "Successful, " + "server returned " + json.length() + " bytes");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("getFileVersions: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("getFileVersions: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("getFileVersions: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("getFileVersions: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Mirror of acceptSharedFolder with the decline_shared_folder action: same body keys, retry,
	 * status codes and serverMessage handling.
	 */
	public int declineSharedFolder(int notificationId, int shareId) {

		String url = "";
		int result = 0;
		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		serverMessage = "";

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "decline_shared_folder");
					obj.put("shareId", shareId);
					obj.put("notificationId", notificationId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("declineSharedFolderCall: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					serverMessage = errorMessage;
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("declineSharedFolderCall: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("declineSharedFolderCall: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("declineSharedFolderCall: " + "new token detected");
					}

					log("declineSharedFolderCall: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("declineSharedFolderCall: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("declineSharedFolderCall: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("declineSharedFolderCall: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("declineSharedFolderCall: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts add_folder under parentFolderId; the reply is checked only for errors and apiKey, so
	 * the new folder's id is not kept. A null or empty name returns -1 without a request.
	 */
	public int addFolder(int parentFolderId, String newFolderName) {
		String url = "";
		int result = 0;

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;

		if (TextUtils.isEmpty(newFolderName)) {
			return -1;
		}
		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "add_folder");
					obj.put("parentFolderId", parentFolderId);
					obj.put("name", newFolderName);
					obj.put("clientId", clientId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("addFolder: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("addFolder: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("addFolder: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("addFolder: " + "new token detected");
					}

					log("addFolder: " + "Successful, " + "server returned " + json.length() + " bytes");

					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("addFolder: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("addFolder: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("addFolder: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("addFolder: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts unshare_folder with retainFolder as a JSON boolean; a folderId of zero or less returns
	 * -1 without a request.
	 */
	public int unshareFolder(int folderId, boolean retainFolder) {
		String url = "";
		int result = 0;

		if (folderId <= 0) {
			return -1;
		}

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "unshare_folder");
					obj.put("folderId", folderId);
					obj.put("retainFolder", retainFolder);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("unshareFolder: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("unshareFolder: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("unshareFolder: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("unshareFolder: " + "new token detected");
					}

					log("unshareFolder: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("unshareFolder: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("unshareFolder: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("unshareFolder: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("unshareFolder: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Returns a ShareMember filled by parseCollaborator; the parse status is dropped, so a failed
	 * parse still yields an entry.
	 */
	ShareMember createCollaborator(JSONObject jO) {
		ShareMember collaborator = new ShareMember();

		parseCollaborator(collaborator, jO);
		return collaborator;
	}

	/**
	 * Acts on the connection field, which still holds the last request's connection after that
	 * request ends; before any request it does nothing.
	 */
	public void disconnect() {
		if (null != connection) {
			connection.disconnect();
		}
	}

	/**
	 * Logs the status and error body of the current connection. getResponseCode is called again
	 * here and returns the status already received; nothing is logged when the body is empty.
	 */
	void logHttpError(String message) {
		if (null != connection) {
			int status = 0;
			try {
				status = connection.getResponseCode();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return;
			}
			BufferedReader readerE = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
			String errorBody = "";
			String errorLine = "";
			// Lines are joined with no separator, so a body of "a", a line break and "b" is logged
			// as "ab"; the first pass appends the initial empty string.
			do {
				errorBody += errorLine;
				try {
					errorLine = readerE.readLine();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					errorLine = null;
				}
			} while (null != errorLine);
			if (errorBody.length() > 0) {
				log(message + "Error, Http response code: " + status + ", Output from Server: " + errorBody + "\n");
			}
		}
	}

	/**
	 * Posts delete_notification with the id, following fetchNotifications' retry, status codes and
	 * serverMessage handling; the local notifications list is not touched.
	 */
	public int deleteNotification(int id) {
		String url = "";
		int result = 0;

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		serverMessage = "";

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();
					obj.put("@api", "delete_notification");
					obj.put("notificationId", id);
					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("deleteNotifications: ");
					disconnect();
					result = -1;
					return result;
				}

				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					serverMessage = errorMessage;
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("deleteNotifications: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("deleteNotifications: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("deleteNotifications: " + "new token detected");
					}

					log("deleteNotifications: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("deleteNotifications: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("deleteNotifications: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("deleteNotifications: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("deleteNotifications: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Posts upload_finish for the upload id and succeeds only when the reply's dataFile status
	 * equals "V"; any other or missing status returns -1. Both upload fields are reset first, and
	 * a success stores the id from this reply in uploadFileId.
	 */
	public int finishChunkUpload(String dataFileId) {
		String url = "";
		int result = 0;
		boolean retryOperation = false;
		int errorCode = 0;
		String errorMessage = null;

		url = serverUrl + apiPath;

		uploadComplete = false;
		uploadFileId = "-1";
		if (TextUtils.isEmpty(dataFileId)) {
			result = -1;
			return result;
		}
		JSONObject obj = new JSONObject();
		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "upload_finish");
					obj.put("id", dataFileId);
					obj.put("clientId", clientId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					return result;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("uploadChunkDataFinish: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("uploadChunkDataFinish: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("uploadChunkDataFinish: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("uploadChunkDataFinish: " + "new token detected");
					}

					JSONObject tmp = (JSONObject) jObject.get("dataFile");
					String status = tmp.getString("status");
					uploadFileId = tmp.getString("id");

					if (TextUtils.isEmpty(uploadFileId)) {
						log("uploadChunkDataFinish: " + "failed to retrieve file id");
						result = -1;
						return result;
					}

					// Every branch below returns from inside the loop, so a reply without errors
					// never reaches the loop condition.
					if (TextUtils.isEmpty(status) ? false : true) {
						if (status.compareToIgnoreCase("V") != 0) {
							log("uploadChunkDataFinish: " + "Error, server dataFile status returned " + status);
							connection.disconnect();
							result = -1;
							return result;
						}
						log("uploadChunkDataFinish: " + "Successful, " + "server returned " + json.length() + " bytes");

						connection.disconnect();
						result = 0;
						return result;
					} else {
						log("uploadChunkDataFinish: " + "Error, server dataFile status not returned ");
						connection.disconnect();
						result = -1;
						return result;
					}
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("uploadChunkDataFinish: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("uploadChunkDataFinish: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("uploadChunkDataFinish: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
			return result;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("uploadChunkDataFinish: " + "Error, JSONException");
			result = -1;
			return result;
		}
		return result;
	}

	/**
	 * Returns a Notification filled by parseNotification; the parse status is dropped, so a failed
	 * parse still yields an entry.
	 */
	Notification createNotification(JSONObject jO) {
		Notification notification = new Notification();

		parseNotification(notification, jO);
		return notification;
	}

	public String getUserName() {
		return username;
	}

	/**
	 * Posts get_shared_folder and rebuilds collaborators from the reply's collaborators array
	 * through createCollaborator.
	 */
	public int getSharedFolder(int folderId) {

		String url = "";
		int result = 0;

		url = serverUrl + apiPath;
		boolean retryOperation = false;
		JSONObject obj = new JSONObject();
		int errorCode = 0;
		String errorMessage = null;
		// Reset before the folderId check, so a rejected id still clears the previous list.
		collaborators = new ArrayList<ShareMember>();

		if (folderId <= 0) {
			return -1;
		}

		try {
			do {
				retryOperation = false;
				connection = openJsonConnection(url, methodPost);
				if (null != connection) {
					OutputStream out = connection.getOutputStream();

					obj.put("@api", "get_shared_folder");
					obj.put("folderId", folderId);

					out.write(obj.toString().getBytes());
					out.flush();
				} else {
					result = -1;
					break;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logHttpError("getSharedFolder: ");
					disconnect();
					result = -1;
					return result;
				}
				final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
				final JSONObject jObject = new JSONObject(json);
				JSONArray errorArray = (JSONArray) jObject.get("errors");
				if (errorArray.length() > 0) {
					result = -1;
					JSONObject errorObject = (JSONObject) errorArray.get(0);
					errorCode = errorObject.getInt("errorCode");
					errorMessage = errorObject.getString("message");
					if (errorCode == termsErrorCode) {
						result = -902;
					} else if (errorCode == tokenExpiredCode) {
						apiKey = "";
						retryOperation = true;
						connection.disconnect();
						log("getSharedFolder: " + "retry operation, new token needed");
					} else if (errorCode == loginFailedCode) {
						result = -901;
					}
					if (!retryOperation) {
						connection.disconnect();
						log("getSharedFolder: failed, " + "server returned errorcode: " + errorCode + ", " + "message: " + errorMessage + ", entire response: " + json);
						break;
					}
				} else {
					String key = jObject.getString("apiKey");
					if ((null != key) && !key.equals(apiKey)) {
						apiKey = key;
						log("getSharedFolder: " + "new token detected");
					}

					JSONArray arry = (JSONArray) jObject.get("collaborators");
					for (int i = 0; (null != arry) && (i < arry.length()); i++) {
						JSONObject tmp = (JSONObject) arry.get(i);
						ShareMember collaborator = createCollaborator(tmp);
						collaborators.add(collaborator);
					}
					log("getSharedFolder: " + "Successful");
					connection.disconnect();
					result = 0;
				}
			} while (retryOperation);
		} catch (MalformedURLException mue) {
			disconnect();
			log("getSharedFolder: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {

			disconnect();
			log("getSharedFolder: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("getSharedFolder: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("getSharedFolder: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Creates an empty list when getFolderChangeSet has not run yet, so callers never receive
	 * null.
	 */
	public List<FileEntry> getFileChanges() {
		if (null == fileChanges) {
			fileChanges = new ArrayList<FileEntry>();
		}
		return fileChanges;
	}

	/**
	 * Prefixes each line with "RestClient: " and passes it to the application's timestamped log;
	 * without an application nothing is written.
	 */
	public void log(String string) {
		if (app != null) {
			app.logWithTimestamp("RestClient: " + string);
		}

	}

	public List<FolderEntry> getFolderChanges() {
		if (null == folderChanges) {
			folderChanges = new ArrayList<FolderEntry>();
		}
		return folderChanges;
	}

	public void setServerUrl(String string) {
		serverUrl = string;
	}

	/**
	 * 0 before any addFile call, -1 after a failed one, and the new file's id after a success.
	 */
	public int getLastUploadedFileId() {
		return addedFileId;
	}

	public void setUsername(String user) {
		username = user;
	}

	/**
	 * Null until getFileVersions has run, unlike the other list getters, which create an empty
	 * list.
	 */
	public List<VersionInfo> getFileVersionList() {
		return fileVersions;
	}

	public void setPassword(String pword) {
		password = pword;
	}

	public List<ShareMember> getCollaborators() {
		if (null == collaborators) {
			collaborators = new ArrayList<ShareMember>();
		}
		return collaborators;
	}

	public void setClientId(String id) {
		this.clientId = id;
	}

	public void setClientName(String name) {
		this.clientName = name;
	}

	/**
	 * Reflects the most recent startChunkUpload or uploadChunkData reply; finishChunkUpload resets
	 * it to false.
	 */
	public boolean isUploadComplete() {
		return uploadComplete;
	}

	/**
	 * "-1" means no id; finishChunkUpload resets it before storing its reply's id.
	 */
	public String getUploadFileId() {
		return uploadFileId;
	}

	/**
	 * Holds the first error or warning text from the last checkCompatibility call, or "" when that
	 * call found none.
	 */
	public String getCompatibilityMessage() {
		if (null == compatibilityMessage) {
			compatibilityMessage = "";
		}
		return compatibilityMessage;
	}

	/**
	 * Posts check_compatibility with clientId, clientName and clientType and returns 0, -904 when
	 * the reply carries warnings, -905 when it carries errors, or the usual -1 and -900. The
	 * reply's apiKey is not read, so the stored key is unchanged.
	 */
	public int checkCompatibility() {
		String url = "";
		int result = 0;

		url = serverUrl + apiPath;

		compatibilityMessage = "";
		JSONObject obj = new JSONObject();

		try {
			// no retry loop here, any error falls through
			connection = openJsonConnection(url, methodPost);
			if (null != connection) {
				OutputStream out = connection.getOutputStream();

				obj.put("@api", "check_compatibility");
				obj.put("clientId", clientId);
				obj.put("clientName", clientName);
				obj.put("clientType", clientType);

				log("checkServerCompatibility: " + " connecting to server" + " with clientId: " + clientId + ", clientName: " + clientName + ", clientType: " + clientType);

				out.write(obj.toString().getBytes());
				out.flush();
			} else {
				result = -1;
				return result;
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logHttpError("checkServerCompatibility: ");
				disconnect();
				result = -1;
				return result;
			}

			final String json = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
			final JSONObject jObject = new JSONObject(json);
			// serverVersion is read before errors, so a reply without it ends with -1 even when it
			// lists errors.
			String serverVersion = jObject.getString("serverVersion");
			JSONArray errorArray = (JSONArray) jObject.get("errors");
			if (errorArray.length() > 0) {
				result = -905;
				JSONObject errorObject = (JSONObject) errorArray.get(0);
				int errorCode = errorObject.getInt("errorCode");
				String errorMessage = errorObject.getString("message");
				compatibilityMessage = errorMessage;
				connection.disconnect();
				log("checkServerCompatibility: compatibility check ERROR, server returned errorCode: " + errorCode + ", message: " + errorMessage + ", server version: " + serverVersion + ", entire response: " + json);
			} else {
				// Warnings are examined only when there are no errors, and the "warnings" array is
				// then required; a missing array ends with -1.
				JSONArray warningArray = (JSONArray) jObject.get("warnings");
				if (warningArray.length() > 0) {
					result = -904;
					JSONObject warningObject = (JSONObject) warningArray.get(0);
					int warningCode = warningObject.getInt("code");
					String warningMessage = warningObject.getString("message");
					compatibilityMessage = warningMessage;
					connection.disconnect();
					log("checkServerCompatibility: compatibility check WARNING, server returned code: " + warningCode + ", message: " + warningMessage + ", server version: " + serverVersion + ", entire response: " + json);
				} else {
					log("checkServerCompatibility: Compatibility check successful, server version: " + serverVersion);
					connection.disconnect();
					result = 0;
				}
			}
		} catch (MalformedURLException mue) {
			disconnect();
			log("checkServerCompatibility: failed, bad url: " + url);
			result = -1;
		} catch (NullPointerException e) {
			disconnect();
			log("checkServerCompatibility: failed, null pointer exception. url: " + url);
			result = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			disconnect();
			log("checkServerCompatibility: failed, server not reachable: bad connectivity or invalid server name: " + url);
			result = -900;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			disconnect();
			log("checkServerCompatibility: " + "Error, JSONException");
			result = -1;
		}
		return result;
	}

	/**
	 * Returns the list from the last fetchNotifications, in reverse reply order, or an empty list
	 * if it never ran.
	 */
	public List<Notification> getNotifications() {
		if (null == notifications) {
			notifications = new ArrayList<Notification>();
		}
		return notifications;
	}

	/**
	 * Only fetchNotifications, acceptSharedFolder, declineSharedFolder, markNotifications and
	 * deleteNotification clear or set it; other operations leave the previous message in place.
	 */
	public String getServerMessage() {
		if (null == serverMessage) {
			serverMessage = "";
		}
		return serverMessage;
	}

}
