/*
 * Runs one numbered server command (0 to 20, named by commandName) as an AsyncTask for a hosting
 * fragment or activity, then reports the result code back to that host. The constructor records
 * the host, the command and the target entry. onPreExecute shows a progress dialog. doInBackground
 * hands off to runCommand, which calls the app, the REST client, the secure file store or the
 * host, and returns a Long code. onPostExecute passes that code to handleResult. Either end path
 * calls finish, which dismisses the dialog and resets the app's server-task flag once.
 */
package com.weltatia.verosync.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.FavoritesFragment;
import com.weltatia.verosync.FileListFragment;
import com.weltatia.verosync.MainActivity;
import com.weltatia.verosync.NotificationsFragment;
import com.weltatia.verosync.ShareLinkActivity;

import java.io.File;
import java.io.IOException;

public class ServerDataTask extends AsyncTask {

	class TaskProgressDialog extends ProgressDialog {

		public TaskProgressDialog(Context context) {
			super(context);
		}

		@Override
		protected void onStop() {
			super.onStop();
		}
	}

	/**
	 * Toasts must be shown on the UI thread, so runCommand posts this with runOnUiThread instead
	 * of calling Toast itself.
	 */
	public class ToastRunnable implements Runnable {
		String message;

		public ToastRunnable (String message) {
			this.message = message;
		}

		public void run() {
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}
	}

	Activity activity;

	/**
	 * Set by requestCancel. isCancelRequested checks it together with AsyncTask's own isCancelled.
	 */
	boolean cancelRequested;

	/**
	 * Guards finish so resetServerTaskFlag runs once, even when runCommand's cancel path and
	 * handleResult or onCancelled both call finish.
	 */
	boolean cleanedUp;

	int command;

	/**
	 * progress is the last percentage published; updateProgress uses it to skip repeat values.
	 * nameLengthLimit caps the item name length shown in the dialog.
	 */
	int progress, nameLengthLimit;

	FileListFragment fileListFragment = null;

	FavoritesFragment favoritesFragment = null;

	NotificationsFragment notificationsFragment = null;

	ShareLinkActivity shareLinkActivity = null;

	private TaskProgressDialog progressDialog = null;
	String itemName;
	/**
	 * Stays -1 when the entry does not match the command's expected type, and runCommand then
	 * skips every non-notification command.
	 */
	int itemId = -1;
	String localPath = null;
	String uploadPath = null;
	int parentId = -1;
	/**
	 * The file revision, taken only for download commands and command 12. runCommand compares it
	 * with the cached DocFile version.
	 */
	int serverVersion;
	BrowserEntry request = null;
	BisApplication app = null;

	boolean uiSuppressed = false;

	ShareParameters shareParams = null;

	/**
	 * When cleanupAfter is true, clearPhotoTaken runs after an early exit, a cancel or a finished
	 * upload. Command 15 and command 16 also pass it to the server call.
	 */
	boolean showDialog, cleanupAfter = false;

	ShareMember collaborator = null;

	Notification notification = null;

	/**
	 * Any other host type leaves activity, app and command unset. runCommand then takes its early
	 * exit, and no dialog is built.
	 */
	public ServerDataTask(Object host, boolean showDialog, int commandToRun,
			BrowserEntry req) {

		this.cancelRequested = this.cleanedUp = false;
		this.nameLengthLimit = BisApplication.SMALL_NAME_LIMIT;
		this.progress = 0;

		if (host instanceof FileListFragment
				|| host instanceof FavoritesFragment
				|| host instanceof ShareLinkActivity
				|| host instanceof MainActivity
				|| host instanceof NotificationsFragment) {
			this.showDialog = showDialog;
			if (host instanceof ShareLinkActivity) {
				this.shareLinkActivity = (ShareLinkActivity) host;
				this.activity = this.shareLinkActivity;
				this.app = this.shareLinkActivity.getApp();
			} else if (host instanceof FileListFragment) {
				this.fileListFragment = (FileListFragment) host;
				this.activity = this.fileListFragment.getHostActivity();
				this.app = this.fileListFragment.getApp();
			} else if (host instanceof FavoritesFragment) {
				this.favoritesFragment = (FavoritesFragment) host;
				this.activity = this.favoritesFragment.getHostActivity();
				this.app = this.favoritesFragment.getApp();
			} else if (host instanceof MainActivity) {
				this.activity = (Activity) host;
				this.app = ((MainActivity) host).getApp();
			} else if (host instanceof NotificationsFragment) {
				this.notificationsFragment = (NotificationsFragment) host;
				this.activity = this.notificationsFragment.getHostActivity();
				this.app = this.notificationsFragment.getApp();
			}
			// loadNameLimit must run after app is assigned, because it reads the limit from the
			// app.
			this.command = commandToRun;
			if (req != null) {
				this.parentId = req.getParentId();
				this.request = req;
			}
			loadNameLimit();

			// Folder commands copy id and name only from a FolderEntry. Command 11 reads req
			// directly, so req must be non-null there, and an up entry leaves itemId at -1. File
			// commands and command 12 need a FileEntry.
			if (isFolderCommand()) {
				if (req instanceof FolderEntry) {
					FolderEntry entry = (FolderEntry) req;
					this.itemId = entry.getId();
					this.itemName = entry.getName();
				}
			} else if (commandToRun == 11) {
				if (!req.isUpEntry()) {
					this.itemId = req.getId();
					this.itemName = req.getName();
				}
			} else if (isFileCommand() || commandToRun == 12) {
				if (req instanceof FileEntry) {
					FileEntry file = (FileEntry) req;
					this.itemId = file.getId();
					this.itemName = file.getName();
					if (isDownloadCommand() || commandToRun == 12) {
						this.serverVersion = file.getRevision();
					}
				}
			}
		}

		// Without an activity no dialog exists, and every later dialog call checks progressDialog
		// for null.
		if (this.activity != null) {

			this.progressDialog = new TaskProgressDialog(this.activity);
			this.progressDialog.setCancelable(true);
			// Only file transfers not served from cache get a Cancel button. The cancel listener
			// below still lets back-press cancellation request a cancel for every command.
			if (!isSilent()) {
				this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								log("onClick: cancel requested by user");
								dismissDialog();
								requestCancel();
							}
						});
			}

			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					log("onCancel: called");
					dismissDialog();
					requestCancel();
				}
			});

			// The horizontal bar shows the percentages sent by updateProgress; silent commands get
			// an indeterminate spinner.
			if (!isSilent()) {
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			} else {
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
		}
	}

	/**
	 * Used for command 11, which reads shareParams in both runCommand and handleResult.
	 */
	public ServerDataTask(Object host, boolean showDialog, int commandToRun,
			BrowserEntry req, ShareParameters params) {

		this(host, showDialog, commandToRun, req);
		shareParams = params;
	}

	/**
	 * Used for uploads: uploadPath is the local source file, and cleanupAfter clears the taken
	 * photo afterwards.
	 */
	public ServerDataTask(Object host, boolean showDialog, int commandToRun,
			BrowserEntry req, String uploadPath, boolean cleanupAfter) {

		this(host, showDialog, commandToRun, req);
		this.uploadPath = uploadPath;
		this.cleanupAfter = cleanupAfter;
	}

	/**
	 * For example, 8 gives "download file to favorites"; any value outside 0 to 20 gives
	 * "unknown".
	 */
	public static String commandName(int command) {

		return (command == 0) ? "read folder" : (command == 1) ? "download file"
				: (command == 2) ? "delete file" : (command == 3) ? "delete folder"
				: (command == 4) ? "rename file" : (command == 5) ? "rename folder"
				: (command == 6) ? "add folder" : (command == 7) ? "add file"
				: (command == 8) ? "download file to favorites" : (command == 9) ? "download file to export"
				: (command == 10) ? "download file to fax" : (command == 11) ? "share folder/send link"
				: (command == 12) ? "get file versions" : (command == 13) ? "validate favorites"
				: (command == 14) ? "get shared folder" : (command == 15) ? "unshare folder"
				: (command == 16) ? "unshare user" : (command == 17) ? "read notifications"
				: (command == 18) ? "delete notification"
				: (command == 19) ? "accept share notification"
				: (command == 20) ? "reject share notification" : "unknown";
	}

	private void log(String message) {

		if (this.app != null) {
			this.app.logMessage("GetServerDataTask: " + message);
		}
	}

	protected Long runCommand(String... arg0) {

		// Stays -1 on every early exit; the app calls return 0 on success.
		Long resCode = -1L;

		log("doInBackground: called for: " + commandName(this.command));

		if (!isSilent()) {
			// Calls onProgressUpdate()
			publishProgress(new Integer[] { this.progress });
		}

		// Early exit with -1 when there is no target item for a non-notification command, no app,
		// or a cancel has already been requested.
		if ((this.itemId == -1 && !isNotificationCommand()) || this.app == null || isCancelRequested()) {

			if (isCancelRequested()) {
				log("doInBackground: cancelled");
			}
			if (this.cleanupAfter) {
				this.app.clearPhotoTaken();
			}
			this.cleanupAfter = false;

		} else {

			// The server status is fetched only if the app has none yet, then reused by later
			// tasks.
			if (!this.app.hasServerStatus()) {
				this.app.checkServerStatus();
			}
			// Status 2 means the server is incompatible
			if (this.app.hasServerStatus() && this.app.getServerStatus() == 2) {
				log("doInBackground: detected server incompatible ERROR");
			} else {

				// Rejects names whose canonical path leaves the download folder. For example,
				// itemName "../x" resolves outside it, so resCode stays -1 and nothing is deleted
				// or fetched.
				if (isDownloadCommand()
						&& !isInsideDir(this.app.getDownloadedFilesDir(),
								this.app.getDownloadedFilesDir() + "/" + this.itemName)) {

					log("doInBackground: invalid file name for download: " + this.itemName);

				} else if (isDownloadCommand()) {

					this.localPath = this.app.getDownloadedFilesDir() + "/" + this.itemName;

					// Remove any old instance and recreate the file
					File f = new File(this.localPath);
					if (f.exists()) {
						f.delete();
					}

					// Can we use local cache file for file download?, if exist
					boolean freshDownload = true, storeInCache = true;
					DocFile cDoc = this.app.getSecureFile(this.activity,
							this.itemId);
					if (cDoc != null) {
						if (this.serverVersion > cDoc.getVersion()) {

							// remove from local cache first and then download
							// fresh copy of document
							this.app.removeCachedDoc(this.activity,
									this.request.getId());
						} else if (this.serverVersion < cDoc.getVersion()) {

							storeInCache = false;
						} else {
							resCode = (long) this.app.loadCachedDoc(this.activity,
									this.request.getId(), this.localPath);
							if (resCode == -1L) {
								this.app.removeCachedDoc(this.activity,
										this.request.getId());
								this.app.deleteLocalFile(this.localPath);
							} else {

								// will load document from local cache and avoid
								// download
								freshDownload = false;

								// Need to update cache entry to change docType to
								// favorite in case this was
								// downloaded as regular file by user and now the
								// user marked it as favorite
								if (this.command == 8
										&& -1 == this.app.updateFileNameInSecureRepository(
												this.activity,
												DocFile.TYPE_FAVORITE,
												this.request.getId(),
												this.request.getName())) {

									log("doInBackground: Not able to update cache entry to change docType to favorite, Error detected: ");
								}
								log("doInBackground: successfully loaded document from local cache (instead of download)");
							}
						}
					} else {
						log("doInBackground:  must download document, not found in local cache");
					}

					if (freshDownload) {

						resCode = (long) this.app.getRestClient().downloadFile(this.request.getId(),
								((FileEntry) this.request).getRevision(), this.localPath, this);
						// If file downloaded successfully from server then
						// register it in the secure file store
						if (resCode == 0 && storeInCache == true) {
							SecureFileMgr secMgr = new SecureFileMgr(this.app, this.activity);
							// The doc is stored as a favorite when command 8 requested it or the
							// old cache entry was already one, so a re-download keeps favorite
							// status.
							if (0 != secMgr.addFile(
									this.app.getUsername(),
									this.app.getServerName(),
									this.command == 8 || (cDoc != null && cDoc.getDocType() == DocFile.TYPE_FAVORITE) ? DocFile.TYPE_FAVORITE : DocFile.TYPE_CACHED,
									this.itemId, this.parentId, this.serverVersion,
									this.localPath, this.itemName, this.request.getModified())) {

								log("doInBackground: Error, failed to add file " + this.itemName + " to local cache, not able to update secure store");
							}
						}
					}
				} else if (this.command == 2 || this.command == 3) {
					resCode = (long) app.deleteItem(itemId, this.command == 2);
					// deleteItem's -903 result is reported to the host as success (0).
					if (resCode == -903L) {
						resCode = 0L;
					}
					// if it is delete file then also remove it from secure
					// file store
					if (this.command == 2 && request.isFile()) {
						SecureFileMgr secMgr = new SecureFileMgr(this.app, this.activity);
						secMgr.removeFile(this.app.getRestClient().getUserName(),
								this.app.getServerName(),
								this.request.getId());
					}
				} else if (this.command == 4 || this.command == 5) {
					resCode = (long) this.app.renameItem(this.itemId,
							this.command == 4, this.itemName);
				} else if (this.command == 7) {
					// Commands 0, 6, 7, 15 and 16 call fileListFragment directly, so the task must
					// be hosted by a FileListFragment for them.
					resCode = (long) this.fileListFragment.uploadFile(
							this.parentId, this.itemName, this.uploadPath, this);

					// If file added successfully to server then delete it
					// from secure file store, if was in
					// cache
					if (resCode == 0 && this.app.getRestClient().getLastUploadedFileId() != -1
							&& this.app.getSecureFile(this.activity, this.app.getRestClient().getLastUploadedFileId()) != null) {

						this.app.removeCachedDoc(this.activity, this.app.getRestClient().getLastUploadedFileId());
					}

				} else if (this.command == 12) {
					resCode = (long) this.app.readFileVersions(this.itemId);

				} else if (this.command == 0) {
					// It is a read folder request
					resCode = (long) this.fileListFragment.readFolder(this.itemId,
							this.itemName);

					// Retrieve notifications after the folder is read
					if (this.app.readNotifications() != 0) {
						log("Error, reading notifications during folder read");
					}
				} else if (this.command == 13) {
					// It is validate favorites request
					resCode = (long) this.app.validateFavorites(this.activity);

				} else if (this.command == 6) {
					// It is an add folder request
					resCode = (long) this.fileListFragment.addFolder(
							this.parentId, this.itemName);

				} else if (this.command == 11) {
					// Goes to the ShareLinkActivity when that hosts the task, otherwise to the
					// file list. Both need shareParams from the share constructor.
					if (shareLinkActivity != null) {
						resCode = (long) shareLinkActivity.sendShareRequest(
								this.itemId, this.request.isFile(),
								this.shareParams.getRecipients(), this.shareParams.getMessage(),
								this.shareParams.isSignInRequired(), this.shareParams.isSendEmail(),
								this.shareParams.getShareType(), this.shareParams.isUploadAllowed());

					} else {
						resCode = (long) this.fileListFragment.sendRequest(
								this.itemId, this.request.isFile(),
								this.shareParams.getRecipients(), this.shareParams.getMessage(),
								this.shareParams.isSignInRequired(), this.shareParams.isSendEmail(),
								this.shareParams.getShareType(), this.shareParams.isUploadAllowed());

					}
				} else if (this.command == 14) {
					// It is a read shared folder members request
					resCode = (long) this.app.readSharedFolderMembers(this.itemId);

				} else if (this.command == 15) {
					// It is an unshare folder request
					resCode = (long) this.app.unshareFolder(this.itemId,
							this.cleanupAfter);

					// Refresh the parent folder after the unshare request
					if (resCode == 0
							&& 0 != this.fileListFragment.readFolder(
									this.request.getParentId(), this.itemName)) {

						log("Error, reading parent folder after unshare failed, folder Id "
								+ this.itemId + ", parent folder Id "
								+ this.request.getParentId());
					}

				} else if (this.command == 16) {

					// setCollaborator must be called before execute. Without it the method returns
					// -1 straight away and skips the cancel check below.
					if (this.collaborator == null) {
						log("doInBackground: error, collaborator is null, cannot unshare user from folder id "
								+ this.itemId);
						return -1L;
					}
					resCode = (long) this.app.unshareUser(this.itemId,
							this.collaborator.getUserId(), this.cleanupAfter);

					if (resCode == 0) {
						// If the current user is unsharing itself refresh
						// folder content (to make sure its not
						// showing now), but if it is other user then refresh
						// shared folder members
						if (this.collaborator.getUserId().equalsIgnoreCase(
								this.app.getUsername())) {
							if (0 != this.fileListFragment.readFolder(
									this.request.getParentId(), "")) {
								log("Error, reading folder content after unsharing owner, folder Id "
										+ this.itemId
										+ ", parent folder Id "
										+ this.request.getParentId());
							}
						} else {
							if (0 != this.app.readSharedFolderMembers(this.itemId)) {

								log("Error, reading shared folder members after unsharing failed, folder Id "
										+ this.itemId
										+ ", parent folder Id "
										+ this.request.getParentId());
							}
						}
					}

				} else if (isNotificationCommand()) {

					// When unread notifications exist they are marked read and fetched again, so
					// the list reflects the new state. resCode holds the first failing step's
					// code, or the last fetch's.
					if (this.command == 17) {
						// Retrieve notifications
						resCode = (long) this.app.readNotifications();
						if (resCode != 0) {
							log("Error, reading notifications");
						} else if (this.app.getUnreadNotificationCount() > 0) {
							// Mark notifications as read
							resCode = (long) this.app.markNotificationsRead();
							if (resCode != 0) {
								log("Error, marking notifications");
							} else if ((resCode = (long) this.app.readNotifications()) != 0) {
								log("Error, reading notifications");
							}
						}
					} else if (this.command == 18) {
						// Commands 18 to 20 need setNotification before execute; without it they
						// return -1 without calling the server.
						if (this.notification == null) {
							log("Error, missing required notification for cmd "
									+ commandName(this.command));
							return resCode;
						}
						// Remove the notification
						resCode = (long) this.app.deleteNotification(this.notification.getNotificationId());
						if (resCode != 0) {
							log("Error, delete notification id "
									+ this.notification.getNotificationId());
						} else {
							// Retrieve notifications
							resCode = (long) this.app.readNotifications();
						}
					} else if (this.command == 19 || this.command == 20) {
						if (this.notification == null) {
							log("Error, missing required notification for cmd "
									+ commandName(this.command));
							return resCode;
						}
						// Reject or accept the share notification
						resCode = (long) this.app.respondToShare(
								this.notification.getNotificationId(),
								this.notification.getShareId(),
								this.command == 19 ? true : false);

						if (resCode != 0) {
							log("Error, on accept/reject share notifications, id "
									+ this.notification.getNotificationId() + ", share id "
									+ this.notification.getShareId());
						} else {
							// Retrieve notifications
							resCode = (long) this.app.readNotifications();
						}
					}

				}
				// Cancellation is noticed only after the command call returns. The result is then
				// forced to -1, and the toast says "upload" only for command 7 and "download" for
				// every other command.
				if (isCancelRequested()) {

					log("doInBackground: cancelled");
					finish();

					if (!isSilent() && !this.uiSuppressed) {
						this.activity.runOnUiThread(new ToastRunnable("Cancelled "
								+ (this.command == 7 ? "upload" : "download")));
					}
					resCode = -1L;
					if (this.cleanupAfter) {
						this.app.clearPhotoTaken();
					}
					this.cleanupAfter = false;

				}

				log("doInBackground: return: " + resCode);

			}
		}

		return resCode;

	}

	/**
	 * Appending the separator keeps a sibling such as "/dl2" from matching base "/dl". An
	 * IOException counts as outside, so the name is rejected.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	void loadNameLimit() {

		if (this.app != null) {
			this.nameLengthLimit = this.app.getMaxNameLength();
		}
	}

	/**
	 * Casts request to FileEntry, so it expects a file request. With size 2000 and newVal 500 the
	 * result is 25. A new value is published only when the percentage changes.
	 */
	public void updateProgress(long newVal) {

		if (this.request != null && !isSilent() && !this.uiSuppressed) {

			FileEntry file = (FileEntry) this.request;
			if (file != null && file.getSize() != 0) {

				int newProg = (int) ((100) * newVal / file.getSize());
				if (this.progress != newProg) {
					publishProgress(new Integer[] { newProg });
				}
				this.progress = newProg;
			}
		}
	}

	public void setNotification(Notification notif) {
		this.notification = notif;
	}

	public void setCollaborator(ShareMember collab) {
		this.collaborator = collab;
	}

	/**
	 * finish runs first, so the dialog closes and the task flag resets before any host callback.
	 */
	protected void handleResult(Long resCode) {

		log("onPostExecute:  called for: " + commandName(this.command) + ", result: " + resCode.intValue());

		finish();

		// The parenthesised group passes if any one test holds, for example any command other than
		// 14. Dispatch is skipped once a cancel is requested.
		if ((this.fileListFragment != null || this.favoritesFragment != null
				|| this.shareLinkActivity != null || this.command != 14 || this
				.app != null)
				&& !isCancelRequested()) {

			// Check if error code detected that stops normal program flow
			if (this.app.hasServerStatus() && this.app.getServerStatus() == 2) {

				// Alert user with error detected
				log("onPostExecute: show error msg to user: " + this.app.getServerStatus());
				Toast.makeText(this.activity, this.app.getServerStatusMessage(), Toast.LENGTH_SHORT).show();

			} else {
				// Check if we have a warning msg to show
				if (this.app.hasServerStatus()
						&& this.app.getServerStatus() == 1
						&& !this.app.isServerWarningShown()) {
					this.app.setServerWarningShown(true);

					// Alert user with warning detected
					log("onPostExecute: show warning msg to user: " + this.app.getServerStatus());
					Toast.makeText(this.activity, this.app.getServerStatusMessage(), Toast.LENGTH_SHORT)
							.show();
				}

				// Download results go to whichever of the two fragments hosted the task. Command 8
				// instead goes to onFavoriteDownloaded below.
				if (this.command == 1 || this.command == 9
						|| this.command == 10) {
					if (this.fileListFragment != null) {
						fileListFragment.onFileDownloaded(this.command, resCode.intValue(), this.itemId,
								this.serverVersion,
								this.itemName, this.localPath);
					} else if (this.favoritesFragment != null) {
						this.favoritesFragment.onFileDownloaded(this.command, resCode.intValue(), this.itemId,
								this.serverVersion,
								this.itemName, this.localPath);
					}
				} else if (this.command == 0) {
					this.fileListFragment.onFolderRead(resCode.intValue(), this.itemId, this.itemName);

				} else if (this.command == 2 || this.command == 3) {
					if (this.fileListFragment != null) {
						fileListFragment.onItemDeleted(resCode.intValue(), this.itemId, this.itemName,
								this.command == 2 ? true : false);
					} else if (this.favoritesFragment != null) {
						this.favoritesFragment.onItemDeleted(resCode.intValue(), this.itemId, this.itemName,
								this.command == 2 ? true : false);
					}
				} else if (this.command == 4 || this.command == 5) {
					if (fileListFragment != null) {
						fileListFragment.onItemRenamed(resCode.intValue(), this.itemId, this.itemName,
								this.command == 4 ? true : false);
					} else if (favoritesFragment != null) {
						this.favoritesFragment.onItemRenamed(resCode.intValue(), this.itemId, this.itemName,
								this.command == 4 ? true : false);
					}
				} else if (this.command == 6) {
					this.fileListFragment.onFolderAdded(resCode.intValue(), this.itemId, this.itemName);

				} else if (this.command == 7) {

					fileListFragment.onFileUploaded(resCode.intValue(), this.itemId, this.itemName);
					// The photo is cleared on every upload result, not only on success.
					if (this.cleanupAfter) {
						this.app.clearPhotoTaken();
					}
				} else if (this.command == 11) {
					if (this.shareLinkActivity != null) {
						this.shareLinkActivity.onShareResult(resCode.intValue(), this.itemId, this.itemName,
								this.request.isFile(), this.shareParams.getShareType());
					} else {
						this.fileListFragment.onShareResult(resCode.intValue(), this.itemId, this.itemName,
								this.request.isFile(), this.shareParams.getShareType());
					}
				} else if (this.command == 8) {
					this.fileListFragment.onFavoriteDownloaded(resCode.intValue(), this.itemId, this.parentId,
							this.serverVersion, this.itemName, this.localPath,
							this.request.getModified());
				} else if (this.command == 12) {
					if (fileListFragment != null) {
						fileListFragment.onFileVersionsRead(resCode.intValue(), this.request);
					} else if (favoritesFragment != null) {
						this.favoritesFragment.onFileVersionsRead(resCode.intValue(), this.request);
					}
				} else if (this.command == 13) {
					if (this.favoritesFragment != null) {
						this.favoritesFragment.onFavoritesValidated(resCode.intValue());
					}
				} else if (this.command == 14) {
					if (this.app != null) {
						this.app.onSharedFolderMembersRead(resCode.intValue(), this.activity, this.request,
								this.app.getShareLinkActivity());
					}
				} else if (this.command == 15) {

					this.fileListFragment.onFolderUnshared(resCode.intValue(), this.itemId, this.itemName,
							this.request.getParentId());

				} else if (this.command == 16) {

					this.fileListFragment.onUserUnshared(resCode.intValue(), this.itemId, this.itemName,
							this.request.getParentId(), this.collaborator);

					// If the current user unshared itself refresh the parent
					// folder content, else refresh the shared folder members
					if (this.collaborator.getUserId().equalsIgnoreCase(
							this.app.getUsername())) {
						this.app.setSharedFoldersLoaded(false);
						this.app.dismissSharedFolderDialog();

						this.fileListFragment.onFolderRead(resCode.intValue(), this.request.getParentId(), this.app.getMyFilesTree().getName());

					} else {
						this.app.onSharedFolderMembersRead(resCode.intValue(), this.activity, this.request,
								this.app.getShareLinkActivity());
					}
				} else if (isNotificationCommand()) {
					// Notification commands need a NotificationsFragment host.
					this.notificationsFragment.onNotificationsResult(resCode.intValue(), this.command);
				}
			}

		} else {
			if (isCancelRequested()) {
				log("onPostExecute: cancelled");
			}
			if (cleanupAfter) {
				app.clearPhotoTaken();
			}
		}
	}

	/**
	 * Dismisses only when suppression switches from off to on while the dialog is showing. Turning
	 * suppression off does not show the dialog again.
	 */
	public void setUiSuppressed(boolean suppressed) {
		if (!this.uiSuppressed && suppressed && this.progressDialog != null
				&& this.progressDialog.isShowing()) {

			this.progressDialog.dismiss();
		}
		this.uiSuppressed = suppressed;
	}

	/**
	 * Uses only the first value, a percentage from 0 to 100.
	 */
	protected void updateDialogProgress(Integer... progress) {

		if (this.progressDialog != null && !this.uiSuppressed && this.progressDialog.isShowing()) {
			this.progressDialog.setProgress(progress[0]);
		}
	}

	public void requestCancel() {
		requestCancel(false);
	}

	/**
	 * cancel(false) does not interrupt the background thread. AsyncTask will call onCancelled
	 * instead of onPostExecute.
	 */
	public void requestCancel(boolean suppressUI) {
		log("shouldCancel: called: noMoreUIInteraction: " + suppressUI);
		this.cancelRequested = true;
		this.cancel(false);

		setUiSuppressed(suppressUI);
	}

	/**
	 * For example, a non-cached download of "a.pdf" within the name limit shows "a.pdf", a blank
	 * line, then "Downloading file from server, please wait...". Commands 6 and 7 say "Uploading".
	 */
	void showProgressDialog(boolean fromCache) {

		if (this.progressDialog != null) {

			String msg, loc = "";
			if (this.command == 7 || this.command == 6) {
				msg = "Uploading";
				loc = "to";
			} else if (isDownloadCommand()) {
				msg = fromCache ? "Retrieving" : "Downloading";
				loc = fromCache ? "" : "from";
			} else {
				msg = "Reading";
				loc = fromCache ? "" : "from";
			}

			if (this.showDialog) {
				msg += " " + typeLabel() + " " + loc + (!fromCache ? " server" : "")
						+ ", please wait...";
				if (!TextUtils.isEmpty(this.itemName)
						&& (this.itemName.length() <= this.nameLengthLimit)
						&& isFileTransfer()) {
					msg = this.itemName + "\n\n" + msg;
				}

				this.progressDialog.setMessage(msg);
				if (!this.uiSuppressed) // display dialog only if not allowed to suppress
										// UI
				{
					this.progressDialog.show();
				}
			}
		}
	}

	/**
	 * Covers both AsyncTask's own cancel and the flag set by requestCancel.
	 */
	public boolean isCancelRequested() {
		if (isCancelled()) {
			return true;
		} else if (cancelRequested) {
			return true;
		}
		return false;
	}

	/**
	 * True for every non-transfer command, and for a download whose cached version equals
	 * serverVersion. That lookup queries the secure store on each call.
	 */
	boolean isSilent() {

		// if file in cache then do not need UI progress update
		return isCachedUpToDate() ? true : !isFileTransfer();
	}

	/**
	 * Runs on the worker thread; the returned Long reaches onPostExecute.
	 */
	@Override
	protected Object doInBackground(Object[] arg0) {
		return runCommand((String[]) arg0);
	}

	/**
	 * Command 7 is not a folder command but counts as a file command through isFileTransfer, so it
	 * gives "file". Command 17 gives "data".
	 */
	String typeLabel() {
		return isFolderCommand() ? "folder" : isFileCommand() ? "file" : "data";
	}

	boolean isFolderCommand() {

		return this.command == 0 /*read folder*/ || this.command == 3
				/*delete folder*/|| this.command == 5 /*rename*/|| this.command == 6 /*add*/
				|| this.command == 13 /*validate favorites*/|| this.command == 14 /*get
																					 * shared folder*/
				|| this.command == 15 /*unshare folder*/|| this.command == 16;
												/*unshare user*/
	}

	boolean isFileCommand() {

		return this.command == 2 /*delete*/|| this.command == 4 /*rename*/
				|| isFileTransfer();
	}

	boolean isFileTransfer() {

		return isDownloadCommand() || isUploadCommand();
	}

	boolean isDownloadCommand() {

		return this.command == 1 || this.command == 8 || this.command == 9
				|| this.command == 10;
	}

	boolean isUploadCommand() {

		return this.command == 7;
	}

	boolean isNotificationCommand() {

		return this.command == 17 /*read notifications*/
				|| this.command == 18 /*delete*/
				|| this.command == 19 /*accept share*/
				|| this.command == 20; /*reject share*/
	}

	/**
	 * Only download commands can be up to date. A cache entry with a different version, or no
	 * entry at all, gives false.
	 */
	boolean isCachedUpToDate() {

		if (isDownloadCommand()) {
			DocFile cDoc = this.app.getSecureFile(
					this.activity, this.itemId);

			if (cDoc != null && this.serverVersion == cDoc.getVersion()) {

				return true;
			}
		}
		return false;
	}

	/**
	 * The dialog is dismissed on each call, while the server-task flag is reset only on the first.
	 */
	void finish() {

		dismissDialog();

		if (!this.cleanedUp) {
			this.app.resetServerTaskFlag();
			this.cleanedUp = true;
		}
	}

	/**
	 * Dismisses only a dialog this task showed and while the UI is not suppressed. An
	 * IllegalArgumentException from dismiss is logged and ignored so that finish can go on.
	 */
	void dismissDialog() {
		try {
			if (this.progressDialog != null && this.showDialog
					&& this.progressDialog.isShowing() && !this.uiSuppressed) {

				this.progressDialog.dismiss();
			}
		} catch (IllegalArgumentException ex) {
			log("dismissDialog:  ignore IllegalArgumentException trying to dismiss dialog");
		}
	}

	@Override
	protected void onPostExecute(Object arg0) {
		handleResult((Long) arg0);
	}

	@Override
	protected void onCancelled() {
		// A cancelled task skips onPostExecute, also when it never began its background work.
		finish();
	}

	/**
	 * Runs on the UI thread before doInBackground. A current cache copy selects the "Retrieving"
	 * wording without the server.
	 */
	@Override
	protected void onPreExecute() {

		log("onPreExecute: called for: " + commandName(this.command));

		if (isCachedUpToDate()) {
			showProgressDialog(true);
		} else {
			showProgressDialog(false);
		}
	}

	@Override
	protected void onProgressUpdate(Object[] arg0) {

		updateDialogProgress((Integer[]) arg0);

	}
}
