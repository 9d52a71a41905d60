/*
 * Shows the contents of one server folder in a pull-to-refresh list. It turns taps, long presses,
 * context-menu choices and the Add dialog into server tasks started through the application
 * object. The navigation path lives in a folder stack held by the application: the bottom entry is
 * a placeholder parent of the home folder, and each successful folder read pushes, pops or keeps
 * the top according to svrCmdType, which must be set before the request. Results come back through
 * the on-prefixed callbacks, which toast, log and usually reload the current folder. Files shared
 * from other apps are checked and uploaded when the fragment starts.
 */
package com.weltatia.verosync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltatia.verosync.model.BrowserEntry;
import com.weltatia.verosync.model.DocFile;
import com.weltatia.verosync.model.FileEntry;
import com.weltatia.verosync.model.FolderAdapter;
import com.weltatia.verosync.model.FolderEntry;
import com.weltatia.verosync.model.NewItemDialog;
import com.weltatia.verosync.model.NodeTree;
import com.weltatia.verosync.model.RenameDialog;
import com.weltatia.verosync.model.SecureFileMgr;
import com.weltatia.verosync.model.ServerDataTask;
import com.weltatia.verosync.model.ShareMember;
import com.weltatia.verosync.model.UpEntry;
import com.weltatia.verosync.rest.RestClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileListFragment extends SherlockFragment {

    /**
     * Layout inflated in onCreateView; initListAdapter looks up the folder title, the empty view
     * and the list inside it, so it can only run after onCreateView has set this.
     */
    View rootView;

    /**
     * Replaced by a new adapter on every initListAdapter call; its count bounds the selection that
     * is restored.
     */
    FolderAdapter adapter;
    /**
     * Null until onCreateView; onPause and onResume test for null before changing the context-menu
     * registration.
     */
    PullToRefreshListView listView = null;

    boolean needsReload = true;

    /**
     * How the next successful folder read moves the folder stack: CMD_NAVIGATE_DOWN pushes,
     * CMD_NAVIGATE_UP pops, CMD_RELOAD_FOLDER leaves it alone, and any other value makes
     * onFolderRead stop with an error. It is set just before each folder request, since the result
     * callback carries no command of its own.
     */
    int svrCmdType;
    /**
     * Index into the current tree's nodes for the entry a context menu acts on, with the list's
     * header row already taken off; BisApplication.NO_SELECTION when nothing is chosen.
     */
    int selectedPosition;

    /**
     * Both are captured in onCreate; the host activity is cast to MainActivity wherever its own
     * helpers are needed.
     */
    Activity activity;
    BisApplication app;

    /**
     * These three flags decide which entries the Add dialog offers and in what order;
     * addFileEnabled is recomputed in onCreate from isFileBrowserAvailable.
     */
    boolean addFileEnabled = false;
    boolean addPhotoEnabled = true;
    boolean newFolderEnabled = true;

    /**
     * Last date/time of intent that was processed
     */
    Date triggerDate = null;

    /**
     * Opens the system content picker with request code 3, which the host activity gets back in
     * its result callback to tell this pick apart.
     */
    void launchMultiFileChooser() {
        launchFilePicker(activity, 3, false);
    }

    /**
     * Returning false sends onAddClicked to the single-file pickers and lets doAddFile apply its
     * log-file copy rule.
     */
    public boolean isMultiSelectEnabled() {
        return false;
    }

    /**
     * Uploads a local file in two stages and returns 0 on success, -1 when no hash can be
     * computed, or the first nonzero REST status. The hash comes first because both the chunked
     * data upload and the addFile call identify the content by it; addFile, which creates the
     * entry in folderId, is reached only after the data upload returned 0.
     */
    public int uploadFile(int folderId, String fileName, String filePath, ServerDataTask serverTask) {
        int results;
        String fileHash = app.getFileHash(filePath);
        if (null == fileHash) {
            logMessage("addFile: Error calculating file hash for " + fileName + " path: " + filePath);
            return -1;
        }
        String extension = app.getFileExtension(fileName);
        String mimeType = null;
        // An extension the application counts as binary skips the lookup, while an empty one is
        // still looked up; both a skipped lookup and an unknown type end up with DEFAULT_MIME_TYPE
        // below.
        if (TextUtils.isEmpty(extension) || !app.isBinaryExtension(extension)) {
            // determine from the file's extension
            mimeType = app.getMimeType(extension);
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = BisApplication.DEFAULT_MIME_TYPE;
        }
        results = app.getRestClient().uploadFileDataUsingChunks(filePath, fileName, fileHash, serverTask);
        if (results != 0) {
            logMessage("addFile: Error during file data upload for " +
                    fileName + " path: " + filePath);
            return results;
        }
        results = app.getRestClient().addFile(folderId, fileName, fileHash, mimeType);
        if (results != 0) {
            logMessage("addFile: Error during add file operation for " +
                    fileName + " fileHash: " + fileHash + " mimeType: " + mimeType);
            return results;
        } else {
            logMessage("addFile: Successfuly added file: " +
                    fileName + " fileHash: " + fileHash + " mimeType: " + mimeType);
        }
        return results;
    }

    /**
     * Post a send request for the specified item
     */
    public int sendRequest(int itemId, boolean isFile, String recipients,
                          String message, boolean requireSignIn, boolean sendEmail, int shareType,
                          boolean uploadAllowed) {
        // Returns whichever status the chosen REST call produced; on the folder-share path the two
        // trailing arguments are always true.
        int results;
        // A shareType of 0 sends a link; any other value shares the folder instead, and isFile,
        // requireSignIn, shareType and uploadAllowed are not passed on that path.
        if (shareType == 0) {
            results = app.getRestClient().sendLink(itemId, isFile, recipients, message,
                    requireSignIn, sendEmail, uploadAllowed);
        } else {
            results = app.getRestClient().shareFolder(itemId, recipients, message,
                    sendEmail, true, true);
        }

        return results;
    }

    /**
     * Bare folder entry used as the target of a folder request; refreshFolder and the Up row pass
     * the name and id of the folder to load.
     */
    FolderEntry newFolderNode(String folderName, int folderId) {
        return FolderEntry.of(folderName, folderId);
    }

    /**
     * Returns null and shows nothing when app.checkNetworkOrWarn fails; otherwise the dialog gets
     * this fragment and the position so it can reach the entry.
     */
    RenameDialog showRenameDialog(int selectedPosition) {
        RenameDialog dialog = null;
        if (!app.checkNetworkOrWarn(activity)) {
            return dialog;
        }
        dialog = new RenameDialog(activity, this, selectedPosition);
        dialog.show();
        return dialog;
    }

    /**
     * Reads text in the MM/dd/yyyy HH:mm:ss pattern from index 0 and ignores anything after it.
     * Returns null for null input, and for text the pattern cannot read, because the ParsePosition
     * form of SimpleDateFormat.parse reports failure by returning null rather than throwing.
     */
    Date parseDate(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        Date parsedDate = null;

        if (dateStr != null) {
            try {
                parsedDate = formatter.parse(dateStr,pos);
            } catch(IllegalArgumentException e1) {
            }
        }

        return parsedDate;
    }

    /**
     * Handles the outcome of a file fetch: on success the command picks the handler mode and the
     * local copy at filePath is opened in another app.
     */
    public void onFileDownloaded(int cmd, int status, int fileId, int revision, String fileName, String filePath) {
        // update the notification view
        logMessage("updateFileResults: called for file: " + fileName + ", cmd: "
                + ServerDataTask.commandName(cmd));
        // Any nonzero status is an error; RestClient.errorMessage adds detail after a comma when
        // it has text for that status, the same pattern the other callbacks use.
        if (status != 0) {
            String errMsg = "Error, failed to load file " + fileName;
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            logMessage("updateFileResults: " + errMsg);
        } else {
            int handlerMode = app.getHandlerMode(cmd);
            // A nonzero result from launchFileHandler means no viewer could be started.
            if (0 != app.launchFileHandler(activity, handlerMode, filePath)) {
                Toast.makeText(activity, "No available application is registered to view this file type", Toast.LENGTH_SHORT).show();
                logMessage("updateFileResults: Error, no available application is registered to handle this file type: " + fileName);
            } else {
                logMessage("updateFileResults: successfully loaded file: " + fileName);
            }
        }
    }

    /**
     * Second half of adding a favorite: once the download has finished, the file goes into the
     * secure store under the current user and server. The status variable is reused for the store
     * result, so a failed store write is reported like a failed download, but without RestClient's
     * detail text.
     */
    public void onFavoriteDownloaded(int status, int fileId, int parentId, int revision, String fileName, String localPath, Date lastMod) {
        // update the notification view
        if (status != 0) {
            String errMsg = "Error, failed to add file " + fileName + " to favorites";
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            logMessage("updateAddFileToFavoritesResults: " + errMsg);
        } else {
            // store the file in the secure store
            SecureFileMgr fileMgr = new SecureFileMgr(getApp(), activity);
            DocFile localFile = fileMgr.getFile(app.getUsername(), app.getServerName(), fileId);
            // The secure store gets the file only when it does not already hold it under fileId;
            // if it does, status stays 0 and success is reported.
            if (null == localFile) {
                status = fileMgr.addFile(app.getUsername(), app.getServerName(), DocFile.TYPE_FAVORITE, fileId, parentId, revision, localPath, fileName, lastMod);
            }
            // Here a nonzero status can only come from fileMgr.addFile, because download errors
            // were handled in the outer branch.
            if (status != 0) {
                String errMsg = "Error, failed to add file " + fileName + " to favorites";
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                logMessage("updateAddFileToFavoritesResults: " + errMsg + ", not able to update secure store");
            } else {
                logMessage("updateAddFileToFavoritesResults: successfully added file: " + fileName + " to favorites");
                Toast.makeText(activity, "Added file " + fileName + " to favorites", Toast.LENGTH_SHORT).show();
                // update the view
                refreshView();
            }
        }
    }

    /**
     * Reloads the current folder only on success, so the new folder appears; on error the list
     * stays as it is.
     */
    public void onFolderAdded(int status, int fileId, String fileName) {
        // update the notification view
        if (status != 0) {
            String errMsg = "Error, failed to add folder " + fileName;
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            logMessage("updateAddFolderResults: " + errMsg);
        } else {
            logMessage("updateAddFolderResults: successfully added folder: " + fileName);
            Toast.makeText(activity, "Added folder " + fileName, Toast.LENGTH_SHORT).show();
            refreshView();
        }
    }

    /**
     * Whatever the status, a pending notification is dropped and the list is rebuilt in place.
     * svrCmdType is set to reload so onFolderRead leaves the stack alone, and status 0 makes it
     * rebuild the tree from the change lists the REST client already holds, under parentFolderId
     * and the current tree's name. The notification flag is cleared first so that this rebuild
     * does not open it.
     */
    public void onFolderUnshared(int status, int folderId, String folderName, int parentFolderId) {
        // update the notification view
        if (status == 0) {
            Toast.makeText(activity, "Unshared folder " + folderName, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Error, not able to unshare folder " + folderName, Toast.LENGTH_SHORT).show();
        }
        app.setNotificationPending(false);
        svrCmdType = BisApplication.CMD_RELOAD_FOLDER;
        onFolderRead(0, parentFolderId, app.getMyFilesTree().getName());
    }

    public void onUserUnshared(int status, int folderId, String folderName, int parentFolderId, ShareMember member) {
        // A user who left the folder gets the parent folder reloaded in place next.
        svrCmdType = BisApplication.CMD_RELOAD_FOLDER;
        // update the notification view
        if (status == 0) {
            // member must not be null; its user id is read on both branches.
            Toast.makeText(activity, "Removed user " + member.getUserId() + " from folder " + folderName, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Error, not able to unshare user " + member.getUserId() +
                    " from folder " + folderName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the current folder is reloaded so the deleted entry disappears from the list.
     */
    public void onItemDeleted(int status, int fileId, String fileName, boolean isFileEntry) {
        String errMsg;
        // update the notification view
        if (status != 0) {
            errMsg = "Error, failed to delete " + (isFileEntry ? "file" : "folder " + fileName);
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            logMessage("updateDeleteNodeResults: " + errMsg);
        } else {
            logMessage("updateDeleteNodeResults: successfully deleted "
                    +  (isFileEntry ? "file" : "folder " + fileName));
            errMsg = "Deleted " + (isFileEntry ? "file" : "folder") + " " + fileName;
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            refreshView();
        }
    }

    /**
     * Logs and toasts in both cases and never reloads the folder.
     */
    public void onShareResult(int status, int fileId, String itemName,
                                      boolean isFileEntry, int shareType) {
        String errMsg;
        // update the notification view
        if (status != 0) {
            // The shareType parameter picks the wording: 0 means a link was sent, any other value a
            // folder share.
            errMsg = "Error, failed to " +
                    (shareType == 0 ?
                            "send link to " + (isFileEntry ? "file" : "folder") + " " + itemName :
                            "share folder " + itemName);
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
        } else {
            // Example: shareType 0 with a file named a.txt gives "Sent link to file a.txt";
            // shareType 1 gives "Shared folder a.txt".
            errMsg = (shareType == 0 ?
                    "Sent link to " + (isFileEntry ? "file" : "folder") :
                    "Shared folder");
            errMsg += " " + itemName;
        }
        logMessage("updateShareLinkResults: " + errMsg);
        Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
    }

    public void onFileVersionsRead(int status, BrowserEntry entry) {
        // The status and entry go straight to the application, which displays the versions for
        // this activity.
        app.showVersionInfo(activity, status, entry);
    }

    /**
     * Appends a fresh entry carrying only name and id; the top of the stack is the current folder
     * and the entry below it is its parent.
     */
    void pushFolder(int folderId, String folderName) {
        FolderEntry parentFolder = FolderEntry.empty();
        parentFolder.setName(folderName);
        parentFolder.setId(folderId);
        app.getFolderStack().add(parentFolder);
    }

    /**
     * Validates a picked, shared or camera file and starts the upload task. Every early exit also
     * calls app.clearPhotoTaken when fromCamera is set, so camera state is reset on each failure
     * path.
     */
    void doAddFile(int folderId, String fileName, String filePath, boolean fromCamera) {
        String errMsg = "Error, not able to add file";
        logMessage("doAddFile: called, folder_id: " + folderId + ", name: " + fileName + ", fromCamera: " + fromCamera);
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            Toast.makeText(activity, "Error, not able to add file, name is empty", Toast.LENGTH_SHORT).show();
            if (fromCamera) {
                app.clearPhotoTaken();
            }
            return;
        }
        String uploadPath;
        // A name equal to the log file's name, ignoring case, is copied into the uploaded-files
        // directory and uploaded from that copy under the logger's exact spelling; a picked name
        // that differs only in case is replaced by that spelling.
        if (fileName.equalsIgnoreCase(app.getFileLogger().getLogFileName()) && !isMultiSelectEnabled()) {
            // the log file is uploaded from a copy
            logMessage("doAddFile: adding log file");
            fileName = app.getFileLogger().getLogFileName();
            uploadPath = app.getUploadedFilesDir() + "/" + fileName;
            // copyFile reports failure with -1; any other result counts as a successful copy.
            if (app.copyFile(filePath, uploadPath) == -1) {
                Toast.makeText(activity, "Error, not able to add log file, error during file copy", Toast.LENGTH_SHORT).show();
                if (fromCamera) {
                    app.clearPhotoTaken();
                }
                return;
            }
        } else {
            uploadPath = filePath;
        }
        File file = new File(uploadPath);
        int status;
        // The checks run in this order and the first failing one sets the message, so a file that
        // is both empty and hidden is reported as 0 bytes.
        if (!file.exists()) {
            status = 1;
            errMsg = "Error, not able to add file, file does not exist";
        } else if (file.length() == 0L) {
            status = 1;
            errMsg = "Error, not able to add file, file is 0 bytes";
        } else if (file.isDirectory()) {
            status = 1;
            errMsg = "Error, not able to add file, a folder was selected instead";
        } else if (file.isHidden()) {
            status = 1;
            errMsg = "Error, not able to add file, hidden attribute detected";
        } else if (!file.canRead()) {
            status = 1;
            errMsg = "Error, not able to add file, read permission denied";
        } else {
            status = 0;
        }
        if (status == 1) {
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            if (fromCamera) {
                app.clearPhotoTaken();
            }
        } else {
            // The entry carries name, parent folder and size; the task is given uploadPath, which
            // for the log file is the copy rather than the picked path.
            BrowserEntry entry = new FileEntry();
            entry.setName(fileName);
            entry.setParentId(folderId);
            ((FileEntry) entry).setSize(file.length());
            // cmdType 7 is passed with the path to read from and the fromCamera flag; the outcome
            // arrives later through this fragment's callbacks.
            app.startServerTask(this, true, 7, entry, uploadPath, null, fromCamera, null, null);
        }
    }

    /**
     * Asks for any openable content of any MIME type under the given request code. The extra is
     * the platform's multiple-selection key and is added only when allowMultiple is true. If no
     * app handles the intent, a toast is shown and no result comes back.
     */
    public void launchFilePicker(Activity activity, int requestCode, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowMultiple) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        intent.setType("*/*");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Error, not able to launch file browser", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the favorite locally through the application, with no server task, then reloads so
     * populateFolder recomputes each row's starred flag from the secure store.
     */
    public void removeFromFavorites(BrowserEntry entry) {
        app.removeFavorite(activity, entry);
        app.showMessage(activity, "Removed file " + entry.getName() + " from favorites");
        refreshView();
    }

    /**
     * Builds a new NodeTree for the folder just read and installs it as the application's current
     * tree. The tree's root node stands for the parent folder (parentFolderName, parentFolderId),
     * while the tree's own name and folder id are those of the folder shown. Subfolders are added
     * before files, each in the order the REST client returned them.
     */
    void populateFolder(String name, int folderId, String parentFolderName, int parentFolderId) {
        FolderEntry rootNode = new FolderEntry(parentFolderName);
        rootNode.setId(parentFolderId);
        NodeTree folder = new NodeTree(rootNode);

        folder.setName(name);
        folder.setFolderId(folderId);

        List<FolderEntry> folders = app.getRestClient().getFolderChanges();
        for (FolderEntry child : folders) {
            folder.addNode(child);
        }
        List<FileEntry> files = app.getRestClient().getFileChanges();
        for (FileEntry fileChild : files) {
            // update favorite status of NodeTree entries
            DocFile favFile = app.getSecureFile(activity, fileChild.getId());
            if (null != favFile) {
                if (favFile.getDocType() == DocFile.TYPE_FAVORITE) {
                    fileChild.setStarred(true);
                }
                if (!fileChild.getName().contentEquals(favFile.getName())) {
                    // fix up the favorite file's name
                    app.updateFileNameInSecureRepository(activity, favFile.getDocType(), fileChild.getId(), fileChild.getName());
                }
            }
            folder.addNode(fileChild);
        }
        // update the listView in the UI
        app.setMyFilesTree(folder);
    }

    void refreshFolder(boolean showProgress) {
        // Re-reads the folder now shown; svrCmdType is set to reload first so onFolderRead keeps
        // the stack as it is.
        svrCmdType = BisApplication.CMD_RELOAD_FOLDER;
        requestServerTask(showProgress, 0, newFolderNode(app.getMyFilesTree().getName(), app.getMyFilesTree().getFolderId()));
    }

    public void requestServerTask(boolean showProgress, int cmdType, BrowserEntry entry) {
        // Folder navigation and most context actions come through here; when the network check
        // fails nothing is started, so no result callback follows.
        if (!app.checkNetworkOrWarn(activity)) {
            // network connectivity required
            return;
        }
        app.startServerTask(this, showProgress, cmdType, entry, null, null, false, null, null);
    }

    boolean isRootFolder() {
        FolderEntry current = getCurrentFolder();
        // False whenever the stack is shorter than MIN_FOLDER_STACK_SIZE, because getCurrentFolder
        // then returns null.
        return ((current != null) && (current.getId() == BisApplication.ROOT_FOLDER_ID));
    }


    public boolean isIntentHandled(Context ctx, Intent i) {
        PackageManager manager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities in the default category, the ones
        // startActivity can resolve for an implicit intent.
        List<ResolveInfo> info = manager.queryIntentActivities(i,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info.size() > 0;
    }

    int popFolder(int folderId, String folderName) {
        // Refuses to pop when one entry or fewer remain and returns -1, so the placeholder bottom
        // entry is never removed. Example: [placeholder, Home, Docs] becomes [placeholder, Home]
        // and returns 0.
        if (app.getFolderStack().size() <= 1) {
            return -1;
        }
        app.getFolderStack().remove(app.getFolderStack().size() - 1);
        return 0;
    }

    NewItemDialog showNewFolderDialog(int parentFolderId) {
        NewItemDialog dialog = null;
        // Unlike rename, the new-folder dialog opens without a network check; the dialog gets the
        // parent folder id to create under.
        dialog = new NewItemDialog(this, parentFolderId);
        dialog.show();
        return dialog;
    }

    /**
     * Returns the part after the last slash; null, empty and one-character inputs come back
     * unchanged. Example: /sdcard/a/b.txt gives b.txt, while a path ending in a slash gives an
     * empty string.
     */
    String getFileName(String filePath) {
        String fileName = filePath;
        if (!TextUtils.isEmpty(fileName) && fileName.length() != 1) {
            int slashIndex = fileName.lastIndexOf("/");
            if (slashIndex != -1) {
                fileName = fileName.substring(slashIndex + 1);
            }
        }
        return fileName;
    }

    /**
     * Resets the application's folder state and seeds a two-entry stack at the home folder; it
     * starts no server request itself, so callers reload afterwards when they need data.
     */
    public void goHome() {
        app.resetFolderState();
        initRootFolders();
    }

    /**
     * On success the folder is reloaded so the uploaded file appears in the list.
     */
    public void onFileUploaded(int status, int fileId, String fileName) {
        // update the notification view
        if (status != 0) {
            String errMsg = "Error, failed to add file " + fileName;
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            logMessage("updateAddFileResults: " + errMsg);
        } else {
            logMessage("updateAddFileResults: successfully added file: " + fileName);
            Toast.makeText(activity, "added file " + fileName, Toast.LENGTH_SHORT).show();
            refreshView();
        }
    }

    /**
     * On success the folder is reloaded so the new name appears in the list.
     */
    public void onItemRenamed(int status, int fileId, String fileName, boolean isFileEntry) {
        String errMsg;
        // update the notification view
        if (status != 0) {
            errMsg = "Error, failed to rename " + (isFileEntry ? "file" : "folder " + fileName);
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            logMessage("updateRenameNodeResults: " + errMsg);
        } else {
            logMessage("updateRenameNodeResults: successfully renamed "
                    + (isFileEntry ? "file" : "folder " + fileName));
            errMsg = "Renamed " + (isFileEntry ? "file" : "folder") + " " + fileName;
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            refreshView();
        }
    }

    public int readFolder(int entryId, String entryName) {
        // Returns the REST client's status for the change-set fetch. onListChanged runs whatever
        // that status is, but favorites are re-validated only after a successful fetch when the
        // application reports that a sync is required.
        int retval = app.getRestClient().getFolderChangeSet(entryId, entryName);
        onListChanged();
        if ((retval == 0) && (true == app.isSyncRequired())) {
            app.validateFavorites(app);
        }
        return retval;
    }

    public void resetToHomeIfNeeded() {
        // From any subfolder the stack is reset to home and a reload with progress is requested;
        // at the home folder nothing happens.
        if (!isRootFolder()) {
            goHome();
            refreshView();
        }
    }

    public void logMessage(String msg) {
        // Messages are dropped silently until onCreate has set app.
        if (app != null) {
            app.logWithTimestamp("MyFilesFragment: " + msg);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Completes a folder request; the pull-to-refresh spinner is stopped first, on every path. On
     * success the stack moves according to svrCmdType before getParentFolder is read, because the
     * parent is taken from the entry below the new top. The tree is then rebuilt with that parent
     * as its root, and the list and the notification badge are refreshed.
     */
    public void onFolderRead(int status, int folderId, String folderName) {
        // update the notification view
        listView.onRefreshComplete();
        if (status != 0) {
            // show an error message
            String errMsg = "Failed retrieval of data for folder " + folderName;
            String additionalErrMsg = RestClient.errorMessage(status);
            if (!TextUtils.isEmpty(additionalErrMsg)) {
                errMsg += ", " + additionalErrMsg;
            }
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            logMessage("updateFolderResults: Error, " + errMsg);
        } else {
            // append new folder to stack
            if (svrCmdType == BisApplication.CMD_NAVIGATE_DOWN) {
                pushFolder(folderId, folderName);
            } else if (svrCmdType == BisApplication.CMD_NAVIGATE_UP) {
                // The pop result is not checked; at the bottom of the stack the pop is refused and
                // the rebuild still goes ahead.
                popFolder(folderId, folderName);
            } else if (svrCmdType == BisApplication.CMD_RELOAD_FOLDER) {
                // reloading folder, do nothing
            } else {
                logMessage("updateFolderResults: Error, invalid svrCmdType: " + svrCmdType);
                Toast.makeText(activity, "Error, failed to retrieve folder data, invalid cmd type", Toast.LENGTH_SHORT).show();
                return;
            }
            logMessage("successful data retrieval for " + describeCommand());
            // Populate the root folder with subfolders/files
            FolderEntry parent = getParentFolder();
            // Null when fewer than MIN_FOLDER_STACK_SIZE entries are on the stack.
            if (parent == null) {
                logMessage("updateFolderResults: Error, null parent");
                Toast.makeText(activity, "Error, failed to retrieve folder data, null parent", Toast.LENGTH_SHORT).show();
                return;
            }
            logCurrentPath();
            populateFolder(folderName, folderId, parent.getName(), parent.getId());
            initListAdapter();
            ((MainActivity)activity).updateNotificationBadge();
            needsReload = false;
            // A notification waiting for a folder to load is opened now; the flag is cleared first
            // so a later read does not open it again.
            if (app.isNotificationPending()) {
                app.setNotificationPending(false);
                app.openNotification(activity, app.getNotificationFileId());
            }
        }
    }

    public int addFolder(int parentFolderId, String entryName) {
        // Returns the REST client's status for creating entryName under parentFolderId.
        return app.getRestClient().addFolder(parentFolderId, entryName);
    }

    /**
     * Trigger a file upload if it's a file and not a folder
     */
    void handleShareIntent() {
        Intent fetchIntent = getActivity().getIntent();
        logMessage("handleShareIntent: called");
        // The pending flag is cleared before anything else, so onStart handles the intent only
        // once even when it is not a file send or fails a check.
        app.setShareIntentPending(false);

        // share intents are from external apps sending the user to this app
        if ((null != fetchIntent) && Intent.ACTION_SEND.equals(fetchIntent.getAction())) {
            logMessage("handleShareIntent: share send intent detected");
            Bundle extras = fetchIntent.getExtras();
            // A send without EXTRA_STREAM, such as plain text, is ignored.
            if ((null == extras) || (!extras.containsKey(Intent.EXTRA_STREAM))) {
                return;
            }
            // a file send intent
            logMessage("handleShareIntent:  file send intent");
            // Get resource path from intent callee
            Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
            // Query gallery for camera picture via
            // Android ContentResolver interface
            String scheme = uri.getScheme();
            // Handle content:// scheme images
            if (scheme.equals("content")) {
                String mimeType = fetchIntent.getType();
                // For content URIs the host activity resolves a filesystem path; null means no
                // usable path could be found.
                String filePath = ((MainActivity) activity).getPathFromUri(activity, uri);
                if (filePath == null) {
                    logMessage("handleShareIntent: Error, no file path for the shared content");
                    Toast.makeText(activity, "Error, not able to add file", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (-1 != filePath.indexOf("file://")) {
                    filePath = filePath.substring(("file://").length());
                }
                // Shared paths that resolve inside this app's own data directory are refused
                // before any upload is started.
                if (isAppPrivatePath(filePath)) {
                    logMessage("handleShareIntent: Error, shared path is inside the app data directory");
                    Toast.makeText(activity, "Error, not able to add file", Toast.LENGTH_SHORT).show();
                    return;
                }
                // add the selected file to the current Folder
                doAddFile(app.getMyFilesTree().getFolderId(), getFileName(filePath), filePath, false);

            } else if (scheme.equals("file")) {
                // Handle file:// scheme images
                String mimeType =  fetchIntent.getType();
                // For file URIs the path is taken directly from the URI; URIs with any other
                // scheme are ignored.
                String filePath = uri.getPath();
                if (isAppPrivatePath(filePath)) {
                    logMessage("handleShareIntent: Error, shared path is inside the app data directory");
                    Toast.makeText(activity, "Error, not able to add file", Toast.LENGTH_SHORT).show();
                    return;
                }
                // add the selected file to the current Folder
                doAddFile(app.getMyFilesTree().getFolderId(), getFileName(filePath), filePath, false);
            }
        }
    }

    /**
     * Compares canonical paths, so symbolic links and .. segments are resolved before the test.
     * The separator is appended so that a sibling directory whose name merely begins with the data
     * directory's name does not match. If either path cannot be made canonical, the path counts as
     * private and the share is refused. Empty input returns false.
     */
    private boolean isAppPrivatePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        try {
            String dataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(filePath).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    public BisApplication getApp() {
        return app;
    }

    public Activity getHostActivity() {
        return activity;
    }

    /**
     * Replaces the stack with exactly two entries: a nameless placeholder with
     * ROOT_PARENT_FOLDER_ID, then the home folder, so the home folder has a parent for
     * getParentFolder.
     */
    void initRootFolders() {
        ArrayList<FolderEntry> folders = new ArrayList<FolderEntry>();
        app.setFolderStack(folders);
        pushFolder(BisApplication.ROOT_PARENT_FOLDER_ID, ""); // fake parent of root folder
        pushFolder(BisApplication.ROOT_FOLDER_ID, app.getHomeTitle());
    }

    FolderEntry getCurrentFolder() {
        if (app.getFolderStack().size() < BisApplication.MIN_FOLDER_STACK_SIZE) {
            return null;
        }
        // Returns the top of the stack, the folder now shown.
        return app.getFolderStack().get(app.getFolderStack().size() - 1);
    }

    void logCurrentPath() {
        logMessage("printPathToLog: current folder path: " + getPathString());
    }

    /**
     * Joins names from bottom to top and skips the placeholder; e.g. a stack of [placeholder,
     * Home, Docs] gives /Home/Docs.
     */
    String getPathString() {
        String path = "";
        for (FolderEntry folder : app.getFolderStack()) {
            if (folder.getId() == BisApplication.ROOT_PARENT_FOLDER_ID) {
                continue;
            }
            path += "/" + folder.getName();
        }
        return path;
    }

    FolderEntry getParentFolder() {
        if (app.getFolderStack().size() < BisApplication.MIN_FOLDER_STACK_SIZE) {
            return null;
        }
        // Returns the second entry from the top, so MIN_FOLDER_STACK_SIZE must be at least 2 for
        // this index to exist; with the two-entry stack from initRootFolders it is the
        // placeholder.
        return app.getFolderStack().get(app.getFolderStack().size() - 2);
    }

    /**
     * Empty hook that readFolder calls after every fetch; a subclass can override it.
     */
    void onListChanged() {
    }

    /**
     * Text for log lines only; it mirrors the three commands onFolderRead accepts.
     */
    String describeCommand() {
        if (svrCmdType == BisApplication.CMD_NAVIGATE_DOWN) {
            return "Navigate Down cmd";
        } else if (svrCmdType == BisApplication.CMD_NAVIGATE_UP) {
            return "Navigate Up cmd";
        } else if (svrCmdType == BisApplication.CMD_RELOAD_FOLDER) {
            return "Reload folder cmd";
        }
        return "Unknown cmd";
    }

    FolderAdapter createAdapter() {
        // Can be overridden to supply another adapter; the adapter is given the application and
        // the row layout.
        return new FolderAdapter(activity, R.layout.folder_view_vs_list_entry, app);
    }

    /**
     * Construct an adapter for the folder data. Creates the adapter
     * and sets it in the ListView
     */
    void initListAdapter() {
        // Runs after every folder read and every row tap; each call builds a new adapter and
        // replaces all listeners. The title falls back to the home string while no tree exists.
        TextView folderNameView = (TextView) rootView.findViewById(R.id.folder_name_view);
        if (app.getMyFilesTree() != null) {
            folderNameView.setText(app.getMyFilesTree().getName());
        } else {
            folderNameView.setText(getString(R.string.title_section_home));
        }
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(R.id.folder__empty_list_view));

        /** Attaching ClickListener for each List item, click to navigate to sub-folder **/
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The refreshable list puts a header row before the nodes, so position 1 maps to
                // node 0; position 0 is clamped to node 0 as well.
                BrowserEntry folderEntry = app.getMyFilesTree().getNodes().get(position > 0 ? position - 1 : position);
                if (folderEntry instanceof UpEntry) {
                    // The Up row loads the parent recorded as the tree's root node, and svrCmdType
                    // is set first so that onFolderRead pops the stack.
                    svrCmdType = BisApplication.CMD_NAVIGATE_UP;
                    requestServerTask(false, 0, newFolderNode(app.getMyFilesTree().getParentFolder().getName(), app.getMyFilesTree().getParentFolder().getId()));
                } else if (folderEntry instanceof FolderEntry) {
                    svrCmdType = BisApplication.CMD_NAVIGATE_DOWN;
                    requestServerTask(false, 0, folderEntry);
                } else if (folderEntry instanceof FileEntry) {
                    // fetch the file to a local cache and display it
                    requestServerTask(true, 1, folderEntry);
                } else {
                    return;
                }
                // Rebuilds the list at once from the tree as it still is; the new folder's
                // contents arrive through onFolderRead, which rebuilds it again.
                initListAdapter(); //set the adapter with new current folder Contents
            } });
        ListView tmpListView = listView.getRefreshableView();
        // A stored selection is restored only while it still falls inside the new adapter's count.
        if ((getSelectedPosition() != BisApplication.NO_SELECTION) && (adapter.getCount() > getSelectedPosition())) {
            tmpListView.setSelection(getSelectedPosition());
        }
        tmpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int pos, long id) {
                // Same header offset as for taps, so the stored position indexes the tree's nodes,
                // as onCreateContextMenu and onContextItemSelected expect.
                if (pos > 0) {
                    pos--;
                }
                setSelectedPosition(pos);
                activity.openContextMenu(listView);
                return true;
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // requestServerTask does nothing when offline and no result comes back, so the spinner
                // has to be stopped here.
                if (!app.checkNetworkOrWarn(activity)) {
                    listView.onRefreshComplete();
                } else {
                    refreshView();
                }
            }
        });
        // Registered here and again in onResume; onPause unregisters it.
        registerForContextMenu(listView);
        logMessage("initAdapter: fragment isVisible: " + isVisible() + ", isAdded: " + isAdded() +
                ", isDetached: " + isDetached() + ", isHidden: " + isHidden() + ", isInLayout: " +
                isInLayout());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The entry is taken from the stored selection rather than from the menu info; without a
        // selection, an entry, an activity or network, nothing is done and false is returned.
        if (getSelectedPosition() < 0) {
            return result;
        }
        final BrowserEntry entry = app.getMyFilesTree().getNode(getSelectedPosition());
        if (entry == null) {
            return result;
        }
        if (activity == null) {
            return result;
        }
        if (!app.checkNetworkOrWarn(activity)) {
            return result;
        }
        switch (item.getItemId()) {
            case R.id.rename_file:
                showRenameDialog(getSelectedPosition());
                result = true;
                break;
            case R.id.delete_file:
                app.confirmDelete(activity, entry);
                result = true;
                break;
            case R.id.file_share:
                app.openEntry(activity, entry);
                result = true;
                break;
            case R.id.file_versions:
                app.runVersionsTask(this, entry);
                result = true;
                break;
            case R.id.file_add_to_favorites:
                // One menu item toggles: a file that is not yet a favorite is fetched through a
                // server task, while an existing favorite is removed locally with no server call.
                if (!app.isFileFavoriteCheck(entry)) {
                    requestServerTask(true, 8, entry);
                } else {
                    removeFromFavorites(entry);
                }
                result = true;
                break;
            case R.id.file_export:
                requestServerTask(true, 9, entry);
                result = true;
                break;
            case R.id.file_fax:
                requestServerTask(true, 10, entry);
                result = true;
                break;
            default:
                // Items this fragment does not know are passed to the superclass.
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The selection is cleared first, and app is set before the first log line, because
        // logMessage is silent while app is null.
        resetSelectedPosition();
        activity = getActivity();
        app = (BisApplication) activity.getApplicationContext();
        logMessage("onCreate: called");
        app.loadAppState();
        // Add File is offered only if a file browser can be reached.
        addFileEnabled = isFileBrowserAvailable();

        // Restores the saved trigger date; a fresh start stamps the current time, and saved state
        // without the key leaves it null.
        if (null != savedInstanceState) {
            String dateStr = savedInstanceState.getString("com.weltatia.vsync.send.previous.intent.trigger.date");
            if (null != dateStr) {
                triggerDate = parseDate(dateStr);
            }
        } else {
            triggerDate = new Date();
        }
    }

    /**
     * Create the context menu based on the selected object type
     * @param menu
     * @param v
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (activity == null) {
            return;
        }
        MenuInflater inflater = activity.getMenuInflater();

        // determine the selected item
        final BrowserEntry entry = app.getMyFilesTree().getNode(getSelectedPosition());

        boolean displayExport = false;
        boolean displayVersions = false;
        if (entry.isFile()) {
            menu.setHeaderTitle(getResources().getString(R.string.quick_menu_file_desc));
            displayExport = true;
            displayVersions = true;
        } else if (entry.isUpEntry()) {
            // The Up row gets no menu at all.
            return;
        } else {
            menu.setHeaderTitle(getResources().getString(R.string.quick_menu_folder_desc));
        }
        // Create menu for a file or folder
        inflater.inflate(R.menu.file_entry_context_menu, menu);

        // The favorites item is hidden for folders and shown for files; its title reads add unless
        // the file is already a favorite.
        boolean showAddToFavorites = (entry.isFolder() ||
                (!app.isFileFavoriteCheck(entry)));
        boolean addFavoritesEnabled = false;
        if (entry.isFolder()) {
            // disable starred entry option for folders
            addFavoritesEnabled = false;
        } else if (app.isFileFavoriteCheck(entry)) {
            // remove from favorites
            addFavoritesEnabled = true;
        } else {
            // add to favorites
            addFavoritesEnabled = true;
        }
        MenuItem addToFavoritesItem = menu.findItem(R.id.file_add_to_favorites);
        // The other items are configured only when the inflated menu contains the favorites item;
        // export and versions are shown for files only.
        if (null != addToFavoritesItem) {
            addToFavoritesItem.setEnabled(addFavoritesEnabled);
            addToFavoritesItem.setVisible(addFavoritesEnabled);

            if (showAddToFavorites) {
                addToFavoritesItem.setTitle(getResources().getString(R.string.context_menu_file_add_to_favorites_desc));
            } else {
                addToFavoritesItem.setTitle(getResources().getString(R.string.context_menu_file_remove_from_favorites_desc));
            }
            MenuItem exportItem = menu.findItem(R.id.file_export);
            exportItem.setEnabled(displayExport);
            exportItem.setVisible(displayExport);

            MenuItem shareItem = menu.findItem(R.id.file_share);
            shareItem.setEnabled(true);
            shareItem.setVisible(true);

            MenuItem versionsItem = menu.findItem(R.id.file_versions);
            versionsItem.setEnabled(displayVersions);
            versionsItem.setVisible(displayVersions);

            MenuItem faxItem = menu.findItem(R.id.file_fax);
            if (null != faxItem) {
                // Fax is offered only for files, and only when the application has fax enabled.
                if ((app.isFaxEnabled()) && (entry.isFile())) {
                    faxItem.setEnabled(true);
                    faxItem.setVisible(true);
                } else {
                    faxItem.setEnabled(false);
                    faxItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logMessage("onCreateView: called");
        // establish the current folder
        if (app.getMyFilesTree() == null) {
            goHome();
        }
        rootView = inflater.inflate(R.layout.fragment_my_files, container, false);

        /** List view of whole page to navigate to parent or Root folder **/
        listView = (PullToRefreshListView)rootView.findViewById(R.id.current_folder_list_view);
        initListAdapter();
        return rootView;
    }

    @Override
    public void onPause() {
        logMessage("onPause: called");
        super.onPause();
        if (listView != null) {
            // Paired with the registration in onResume, so the list has a context menu only while
            // the fragment is resumed.
            unregisterForContextMenu(listView);
        }
    }

    @Override
    public void onResume() {
        logMessage("onResume: called");
        super.onResume();
        // The result is ignored here; refreshFolder repeats the check through requestServerTask
        // and does nothing when offline.
        app.checkNetworkOrWarn(activity);
        // Reloads the current folder without a progress dialog, unless a task is already running.
        if (!app.isTaskRunning()) {
            refreshFolder(false);
        }

        if (listView != null) {
            registerForContextMenu(listView);
        }
     }

    @Override
    public void onStart() {
        logMessage("onStart: called");

        super.onStart();
        // A pending share takes priority over a pending camera photo; only one of them is handled
        // per start.
        if (app.isShareIntentPending()) {
            handleShareIntent();
        } else if (app.isCameraPhotoPending()) {
            ((MainActivity) activity).addCameraPhoto();
        }
    }

    @Override
    public void onStop() {
        logMessage("onStop: called");
        super.onStop();
        // While a camera photo is pending only the flag is cleared and the running task is left
        // alone; otherwise a running task is cancelled, unless this fragment is only being
        // removed (MainActivity.onStart removes and adds it again after the upload of a share
        // has started in onStart).
        if (app.isCameraPhotoPending()) {
            app.clearPhotoTaken();
        } else if (!isRemoving() && true == app.cancelRunningTask()) {
            Toast.makeText(activity, "Cancelled operation", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reload the current folder
     */
    void reloadFolder() {
        // Reloads the current folder with a progress dialog, unlike onResume.
        refreshFolder(true);
    }

    public void refreshView() {
        // Used by the result callbacks and pull-to-refresh; it always reloads with a progress
        // indicator.
        reloadFolder();
    }

    /**
     * Counts the enabled flags, giving 0 to 3; showAddDialog sizes its label array with this, so
     * both must test the same flags.
     */
    int getMenuItemCount() {
        int numItems = 0;
        if (newFolderEnabled) {
            numItems++;
        }
        if (addFileEnabled) {
            numItems++;
        }
        if (addPhotoEnabled) {
            numItems++;
        }
        return numItems;
    }

    void onAddClicked() {
        // Picks the picker: the in-app browser activity when the application asks for it,
        // otherwise the system chooser.
        if (isMultiSelectEnabled()) {
            launchMultiFileChooser();
        } else {
            if (app.useFileBrowserActivity()) {
                launchFileBrowserActivity();
            } else {
                launchFileChooser();
            }
        }
    }

    /**
     * Show the Add dialog
     */
    void showAddDialog() {
        // With no option enabled no dialog is shown.
        if (getMenuItemCount() == 0) {
            return;
        }

        // Show the dialog chooser
        final String[] items = new String[getMenuItemCount()];

        int i = 0;
        if (newFolderEnabled) {
            items[i++] = "New Folder";
        }
        if (addFileEnabled) {
            items[i++] = "Add File";
        }
        if (addPhotoEnabled) {
            items[i++] = "Add Photo";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Add");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by label text, so these strings must stay equal to the
                // labels filled in above.
                if (items[item].contentEquals("Add File")) {
                    onAddClicked();
                } else if (items[item].contentEquals("Add Photo")) {
                    launchPhotoPicker();
                } else if (items[item].contentEquals("New Folder")) {
                    showNewFolderDialog(app.getMyFilesTree().getFolderId());
                }
            }
        });
        builder.show();
    }

    boolean isFileBrowserAvailable() {
        boolean result = true;
        if (!app.useFileBrowserActivity()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("file/*");
            if (!isIntentHandled(activity, intent)) {
                result = false;
            }
        }
        return result;
    }

    void launchFileBrowserActivity() {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        // Started with startActivity, so nothing comes back to the host activity's result
        // callback.
        activity.startActivity(intent);
    }

    void launchPhotoPicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The picked image returns to the host activity under request code 0.
        activity.startActivityForResult(photoPickerIntent, 0);
    }

    /**
     * Launches an activity to pick a file.
     */
    public void launchFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        try {
            activity.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Error, not able to launch file browser", Toast.LENGTH_SHORT).show();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void resetSelectedPosition() {
        // NO_SELECTION makes initListAdapter skip restoring a row and onContextItemSelected return
        // early when it is negative.
        setSelectedPosition(BisApplication.NO_SELECTION);
    }
}
