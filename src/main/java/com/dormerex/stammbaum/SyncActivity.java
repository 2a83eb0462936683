/*
 * Synchronises one family folder between the device's backup store and a cloud service, inside a
 * small window that the user cannot dismiss. The intent starts a chain of steps: an optional lock
 * check and lock, the remote listing stored in backupStore, a comparison into four file lists, and
 * a direction chosen either automatically or through a conflict dialog. startSync turns the chosen
 * lists into a queue, and processQueue dispatches it with at most three network requests at once.
 * Each success callback returns through onTransferDone to refill free slots. All callbacks share
 * queueIndex, pendingRequests and the finished and errorShown flags, which limit the final
 * broadcast and the error dialog to one each. Most exits go through finishWithResult, which sets
 * the result and usually releases the lock before finishing.
 */
package com.dormerex.stammbaum;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.asset.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncActivity extends AppCompatActivity
{
    /**
     * The five kinds of queued work. GETFILE, GETIMAGE and DELETELOCAL are queued only for a
     * download run, and PUTFILE and DELETEREMOTE only for an upload run, so a single queue never
     * mixes directions.
     */
    private enum SyncAction { GETFILE, GETIMAGE, PUTFILE, DELETELOCAL, DELETEREMOTE }

    /**
     * Extensions that mark a file as an image. Such a file gets an extra thumbnail item in
     * startSync, and processQueue does not mark its full download, so the thumbnail step updates
     * the store record instead.
     */
    private static final String[] IMAGE_EXTENSIONS = { "jpg", "png" };

    /**
     * One queued unit of work: a file name relative to the family folder and the action to perform
     * on it. An image appears twice, once as GETFILE and once as GETIMAGE.
     */
    public final class SyncItem
    {
        public String       fileName;
        public SyncAction   action;

        SyncItem(String fileName, SyncAction action)
        {
            this.fileName = fileName;
            this.action = action;
        }
    }

    /**
     * Lower-cased name of the .db file seen in the remote listing, passed to getSyncDirection. It
     * stays null if the listing has no .db file, and if the listing has several, the last one
     * wins.
     */
    private String      dbFileName = null;
    /**
     * Family folder name from the intent extra "family". It is the remote "dir" parameter and also
     * the key for every backupStore call.
     */
    private String      familyDir;
    private Bundle      userData;
    /**
     * Taken from the "editmode" extra, default 0. Values below 2 check and take the remote lock
     * first. Value 1 also keeps the lock after a successful run, because finishWithResult then
     * finishes without unlocking.
     */
    private int         editMode;
    /**
     * Set by the first showError, so that several failing parallel requests raise only one dialog
     * and one "partially" broadcast.
     */
    private boolean     errorShown = false;
    /**
     * Guards finishSync, which both onTransferDone and processQueue can reach, so the broadcast
     * and finish happen only once.
     */
    private boolean     finished = false;

    /**
     * The four lists come from backupStore in decideSyncDirection. Null means nothing of that
     * kind, and only the pair for the chosen direction is queued.
     */
    private ArrayList<String>   downloadList;
    private ArrayList<String>   deleteLocalList;
    private ArrayList<String>   uploadList;
    private ArrayList<String>   deleteRemoteList;

    /**
     * Work for the current run, built once by startSync. queueIndex is the next item to dispatch,
     * not the count of finished items.
     */
    private ArrayList<SyncItem> queue;

    private int     queueIndex;
    /**
     * Network requests sent and not yet confirmed. It is incremented just before each post and
     * decremented only in success callbacks, so local deletes and skipped items never change it.
     */
    private int     pendingRequests;
    /**
     * Direction of the current run, read by finishSync to choose the broadcast reason.
     */
    private boolean downloading;

    /**
     * Progress views: processBar's width is set as a share of processArea's width.
     */
    private ViewGroup   processArea;
    private View        processBar;
    private TextView    processStatus;
    private TextView    processText;

    /**
     * Cancels every request started with this activity as context and interrupts running ones, so
     * one failure stops the rest of the run's transfers.
     */
    private void cancelRequests()
    {
        App.httpClient.cancelRequests(SyncActivity.this, true);
    }

    /**
     * Checks that file resolves inside dir after canonicalisation. Canonical paths collapse ..
     * segments and follow links, so a remote name like ../x is caught.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();

            // Appending the separator keeps out a sibling folder that shares a prefix. With base
            // /data/fam, the path /data/family/x does not start with /data/fam/ and is rejected.
            // The dir itself also fails, since it lacks the trailing separator.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as outside, so the caller skips it.
            return false;
        }
    }

    /**
     * Checks that the folder's current size plus the estimate stays strictly below the free space.
     * If it does not, shows a dialog whose dismissal ends the run as a failure, and returns false.
     */
    private boolean hasEnoughSpace(String familyDir, long required)
    {
        long size = App.backupStore.getFileSize(familyDir);
        long available = App.backupStore.getAvailableSpace();

        // Example: a folder of 40,000 bytes plus 51,200 required for ten files is 91,200. With
        // 100,000 available this passes; with exactly 91,200 available it fails, because equality
        // fails too.
        if ((size + required) < available)
        {
            return true;
        }

        new AlertDialog.Builder(SyncActivity.this)
                .setTitle(getString(R.string.cloud_title))
                .setMessage(R.string.cloud_not_enough_space)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishWithResult(false);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        ;

        // The caller must stop on false, since the dialog finishes the run on its own.
        return false;
    }

    /**
     * Called after every confirmed network transfer. It refreshes progress, then either ends the
     * run (every item dispatched and nothing pending) or refills the free request slots.
     */
    private void onTransferDone()
    {
        // queueIndex counts dispatched items, so the bar can reach its maximum while the last
        // requests are still pending.
        updateProgress(queueIndex, queue.size());

        if ((queueIndex >= queue.size()) && (pendingRequests <= 0))
        {
            finishSync();
        }
        else
        {
            processQueue();
        }
    }

    /**
     * Asks the server for the family folder listing and records each relevant entry in backupStore
     * as remote state. On success the flow continues in onSyncComplete.
     */
    private void fetchFileList()
    {
        JSONObject jsonData;

        // Clears the stored remote state first, so entries from an earlier listing do not remain
        // for files the server no longer has.
        App.backupStore.resetRemote(familyDir);

        try
        {
            jsonData = App.getUserJson();
            jsonData.put("dir", familyDir);
            AbstractHttpEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            App.httpClient.post(SyncActivity.this, App.cloudUrl("getfilelist"), entity, "application/json", new CloudResponseHandler(SyncActivity.this)
            {
                @Override
                public void onResultReceived(JSONObject parsedResponse)
                {
                    try
                    {
                        DebugLog.debug("### ResponseHandler ###", "===> " + familyDir);
                        DebugLog.debug("### ResponseHandler ###", "===> " + parsedResponse.toString());

                        // files, stamp and size are parallel arrays read at the same index k. A
                        // shorter stamp or size array throws and ends in showFormatError.
                        JSONArray fileList = parsedResponse.getJSONArray("files");
                        JSONArray stamp = parsedResponse.getJSONArray("stamp");
                        JSONArray size = parsedResponse.getJSONArray("size");
                        // Only database, XML and image files are recorded; any other remote file
                        // is ignored for the whole sync.
                        String[] extensions = new String[] { "db", "xml", "jpg", "png" };

                        for (int k = 0; k < fileList.length(); k++)
                        {
                            if (App.hasExtension(fileList.getString(k), extensions))
                            {
                                App.backupStore.putRemoteFile(familyDir, fileList.getString(k), size.getLong(k), stamp.getLong(k));

                                // The stored entry keeps the server's spelling, while dbFileName
                                // keeps a lower-cased copy.
                                String fileName = fileList.getString(k).toLowerCase();

                                if (fileName.endsWith(".db"))
                                {
                                    dbFileName = fileName;
                                }
                            }
                        }

                        onSyncComplete();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        // Any missing key or wrong type in the listing reports a format error
                        // instead of syncing on partial data.
                        showFormatError();
                    }
                }

                @Override
                public void onDialogDismissed()
                {
                    // Ends the run as a failure, which also sends the unlock request.
                    finishWithResult(false);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the remote listing is stored. backupStore compares remote and local entries to
     * build the sync lists and logs its state, and then the direction is chosen.
     */
    private void onSyncComplete()
    {
        DebugLog.debug("### SyncActivity ###", "===> ### FINISHED ### <===");

        App.backupStore.computeSyncLists();
        App.backupStore.dump();

        decideSyncDirection();
    }

    /**
     * Deletes a local file and its thumbnail under _thumbs synchronously, then drops the local
     * entry from backupStore. It sends no request, so it leaves pendingRequests unchanged.
     */
    private void deleteLocalFile(String fileName)
    {
        File file = new File(App.backupStore.getFolder(familyDir), fileName);
        File thumb = new File(App.backupStore.getFolder(familyDir), "/_thumbs/" + fileName);

        // Both paths must stay inside their folders. An unsafe name is only removed from the store
        // and is never used to touch the disk.
        if (!isInsideDir(App.backupStore.getFolder(familyDir), file)
                || !isInsideDir(new File(App.backupStore.getFolder(familyDir), "/_thumbs/"), thumb))
        {
            DebugLog.warn("### SyncActivity ###", "skipping invalid file name " + fileName);

            App.backupStore.removeLocalFile(familyDir, fileName);

            return;
        }

        // A file that is already missing is not an error, and a failed delete is only logged. The
        // store entry is removed in both cases.
        if (file.exists())
        {
            if (!file.delete())
            {
                DebugLog.debug("### SyncActivity ###", "error deleting " + file.getAbsolutePath());
            }
        }

        if (thumb.exists())
        {
            if (!thumb.delete())
            {
                DebugLog.debug("### SyncActivity ###", "error deleting " + thumb.getAbsolutePath());
            }
        }

        App.backupStore.removeLocalFile(familyDir, fileName);
    }

    /**
     * Asks the server to delete one file of the family folder. On a confirmed success the remote
     * entry is dropped from backupStore and the queue moves on.
     */
    private void deleteRemoteFile(final String fileName)
    {
        JSONObject jsonData = App.getUserJson();

        // A JSON error here is only logged, and the request is still sent with whatever fields
        // were added.
        try
        {
            jsonData.put("dir", familyDir);
            jsonData.put("file", fileName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            AbstractHttpEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            // Counted before posting, so processQueue sees the slot as taken immediately.
            pendingRequests++;
            App.httpClient.post(SyncActivity.this, App.cloudUrl("deletefile"), entity, "application/json", new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    // Stops all sibling requests before showing the error, so no further callbacks
                    // advance the queue.
                    cancelRequests();

                    DebugLog.debug("### SyncActivity ###", "int statusCode, Header[] headers, String responseString, Throwable throwable");

                    DebugLog.debug("### SyncActivity ###", "Request: " + getRequestURI().getPath());
                    DebugLog.debug("### SyncActivity ###","=> onFailure");
                    DebugLog.debug("### SyncActivity ###", "StatusCode: " + statusCode);
                    DebugLog.debug("### SyncActivity ###", "Response: " + responseString);

                    if (headers != null)
                    {
                        DebugLog.debug("### SyncActivity ###", "Header:");

                        for (Header header : headers)
                        {
                            DebugLog.debug("### SyncActivity ###", header.toString());
                        }
                    }

                    DebugLog.debug("### SyncActivity ###", "Throwable: " + throwable.toString());

                    // showError shows only one dialog per run, however many requests fail.
                    showError(throwable.toString());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    // An HTTP success is not enough on its own: the body must be a JSON object
                    // whose success field is 1.
                    boolean succeeded = false;

                    if (headers != null)
                    {
                        DebugLog.debug("### SyncActivity ###", "Header:");

                        for (Header header : headers)
                        {
                            DebugLog.debug("### SyncActivity ###", header.toString());
                        }
                    }

                    try
                    {
                        Object jsonResponse = parseResponse(responseString);

                        if (jsonResponse instanceof JSONObject)
                        {
                            // getInt throws when success is missing, and the catch turns that into
                            // a failed result.
                            int success = ((JSONObject) jsonResponse).getInt("success");

                            if (success == 1)
                            {
                                succeeded = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (!succeeded)
                    {
                        cancelRequests();

                        showError("invalid response");
                    }
                    else
                    {
                        pendingRequests--;

                        // The remote entry is removed only here, so a failed delete leaves the
                        // file listed in the store.
                        App.backupStore.removeRemoteFile(familyDir, fileName);

                        onTransferDone();
                    }
                }
            });
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the queue for one direction and starts it. A download run fetches remote files and
     * thumbnails and then removes local-only files; an upload run sends local files and then
     * removes remote-only files.
     */
    private void startSync(boolean download)
    {
        downloading = download;

        if (download)
        {
            DebugLog.debug("### SyncActivity ###", "### SYNCING REMOTE => LOCAL ###");

            processStatus.setText("Downloading");
        }
        else
        {
            DebugLog.debug("### SyncActivity ###", "### SYNCING LOCAL => REMOTE ###");

            processStatus.setText("Uploading");
        }

        if (download && (downloadList != null))
        {
            // Space is estimated at 5 KiB per file: 20 files ask for 20 × 5,120 = 102,400 bytes on
            // top of the folder's current size.
            if (!hasEnoughSpace(familyDir, downloadList.size() * (1024L * 5)))
            {
                return;
            }
        }

        // The counters are reset here so every run starts at item 0 with no pending requests.
        queue = new ArrayList<SyncItem>();
        queueIndex = 0;
        pendingRequests = 0;

        if (download)
        {
            if (downloadList != null)
            {
                for (String fileName: downloadList)
                {
                    queue.add(new SyncItem(fileName, SyncAction.GETFILE));

                    // An image is queued twice, once for the full file and once for its thumbnail,
                    // so it takes two queue items and up to two request slots.
                    if (App.hasExtension(fileName, IMAGE_EXTENSIONS))
                    {
                        queue.add(new SyncItem(fileName, SyncAction.GETIMAGE));
                    }
                }
            }

            if (deleteLocalList != null)
            {
                for (String fileName : deleteLocalList)
                {
                    // Local deletes run after the downloads are dispatched, because the queue is
                    // processed in insertion order.
                    queue.add(new SyncItem(fileName, SyncAction.DELETELOCAL));
                }
            }
        }
        else
        {
            if (uploadList != null)
            {
                for (String fileName : uploadList)
                {
                    queue.add(new SyncItem(fileName, SyncAction.PUTFILE));
                }
            }

            if (deleteRemoteList != null)
            {
                for (String fileName : deleteRemoteList)
                {
                    queue.add(new SyncItem(fileName, SyncAction.DELETEREMOTE));
                }
            }
        }

        // An empty queue ends the run at once as a success, without the finishSync broadcast.
        if ((queue == null) || queue.isEmpty())
        {
            DebugLog.debug("### SyncActivity ###", "### nothing to do !? ###");

            finishWithResult(true);

            return;
        }

        processQueue();
    }

    /**
     * Ends a completed run once: it announces the family change with the direction as the reason,
     * then finishes with success.
     */
    private void finishSync()
    {
        if (!finished)
        {
            finished = true;

            App.broadcastFamilyChanged(familyDir, downloading ? "downloaded" : "uploaded");

            finishWithResult(true);
        }
    }

    /**
     * Downloads one file into the family folder through a .pending file, which is renamed to the
     * real name only after the whole body has arrived. A failed transfer therefore never
     * overwrites the existing copy.
     */
    private void downloadFile(final String downloadFilename, final boolean markAsDownloaded)
    {
        // Used only to log how long the request waited before failing.
        final long startTime = System.currentTimeMillis();
        JSONObject jsonData = App.getUserJson();

        try
        {
            jsonData.put("dir", familyDir);
            jsonData.put("file", downloadFilename);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            File fileDir = App.backupStore.getFolder(familyDir);

            // Creates the family folder if it is absent. The return value is ignored because
            // mkdirs also returns false when the folder already exists.
            fileDir.mkdirs();

            final File file = new File(fileDir, downloadFilename + ".pending");
            final File target = new File(fileDir, downloadFilename);

            // A name that escapes the folder is skipped before any request is sent. processQueue
            // still advances past it, and pendingRequests stays unchanged.
            if (!isInsideDir(fileDir, file) || !isInsideDir(fileDir, target))
            {
                DebugLog.warn("### SyncActivity ###", "skipping invalid file name " + downloadFilename);

                return;
            }

            AbstractHttpEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            pendingRequests++;
            App.httpClient.post(SyncActivity.this, App.cloudUrl("getfile"), entity, "application/json", new FileAsyncHttpResponseHandler(file)
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
                {
                    cancelRequests();

                    // Removes the partial .pending file, so the target keeps its previous content.
                    file.delete();

                    DebugLog.warn("### SyncActivity ###", "getfile ==> " + file.getAbsolutePath());
                    DebugLog.warn("### SyncActivity ###", "downloadFilename ==> " + downloadFilename);
                    DebugLog.warn("### SyncActivity ###", "in queue for (ms) ==> " + (System.currentTimeMillis() - startTime));
                    DebugLog.warn("### SyncActivity ###", "int statusCode, Header[] headers, Throwable throwable, File file");
                    DebugLog.warn("### SyncActivity ###", "Request: " + getRequestURI().getPath());
                    DebugLog.warn("### SyncActivity ###", "=> onFailure");
                    DebugLog.warn("### SyncActivity ###", "StatusCode: " + statusCode);

                    if (headers != null)
                    {
                        DebugLog.warn("### SyncActivity ###", "Header:");

                        for (Header header: headers)
                        {
                            DebugLog.warn("### SyncActivity ###", header.toString());
                        }
                    }

                    DebugLog.warn("### SyncActivity ###", "Throwable:");
                    DebugLog.warn("### SyncActivity ###", "toString: " + throwable.toString());
                    DebugLog.warn("### SyncActivity ###", "localized: " + throwable.getLocalizedMessage());
                    DebugLog.warn("### SyncActivity ###", "Stacktrace:");

                    throwable.printStackTrace();

                    showError(throwable.toString());
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize)
                {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file)
                {
                    pendingRequests--;

                    // The store marks the file as local only if the rename worked. A failed rename
                    // still counts the item as done but leaves the store entry unchanged.
                    if (file.renameTo(target))
                    {
                        // For images markAsDownloaded is false, so the thumbnail request updates
                        // the record instead.
                        if (markAsDownloaded)
                        {
                            App.backupStore.copyRemoteToLocal(familyDir, downloadFilename);
                        }
                    }

                    onTransferDone();
                }
            });
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a 128 by 128 thumbnail of an image into the _thumbs subfolder, using the same
     * .pending-and-rename pattern as downloadFile.
     */
    private void downloadThumbnail(final String fileName)
    {
        final long startTime = System.currentTimeMillis();
        JSONObject jsonData = App.getUserJson();

        try
        {
            jsonData.put("dir", familyDir);
            jsonData.put("image", fileName);
            jsonData.put("width", 128);
            jsonData.put("height", 128);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            // The thumbnail folder is also the boundary for the isInsideDir check below.
            final File fileDir = new File(App.backupStore.getFolder(familyDir), "/_thumbs/");

            fileDir.mkdirs();

            final File file = new File(fileDir, fileName + ".pending");
            final File target = new File(fileDir, fileName);

            if (!isInsideDir(fileDir, file) || !isInsideDir(fileDir, target))
            {
                DebugLog.warn("### SyncActivity ###", "skipping invalid file name " + fileName);

                return;
            }

            AbstractHttpEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            pendingRequests++;
            App.httpClient.post(SyncActivity.this, App.cloudUrl("getimage"), entity, "application/json", new FileAsyncHttpResponseHandler(file)
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
                {
                    cancelRequests();

                    file.delete();

                    DebugLog.warn("### SyncActivity ###", "getimage ==> " + file.getAbsolutePath());
                    DebugLog.warn("### SyncActivity ###", "downloadFilename ==> " + fileName);
                    DebugLog.warn("### SyncActivity ###", "in queue for (ms) ==> " + (System.currentTimeMillis() - startTime));
                    DebugLog.warn("### SyncActivity ###", "int statusCode, Header[] headers, Throwable throwable, File file");
                    DebugLog.warn("### SyncActivity ###", "Request: " + getRequestURI().getPath());
                    DebugLog.warn("### SyncActivity ###", "=> onFailure");
                    DebugLog.warn("### SyncActivity ###", "StatusCode: " + statusCode);

                    if (headers != null)
                    {
                        DebugLog.warn("### SyncActivity ###", "Header:");

                        for (Header header: headers)
                        {
                            DebugLog.warn("### SyncActivity ###", header.toString());
                        }
                    }

                    DebugLog.warn("### SyncActivity ###", "Throwable:");
                    DebugLog.warn("### SyncActivity ###", "toString: " + throwable.toString());
                    DebugLog.warn("### SyncActivity ###", "localized: " + throwable.getLocalizedMessage());
                    DebugLog.warn("### SyncActivity ###", "Stacktrace:");

                    throwable.printStackTrace();

                    showError(throwable.toString());
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize)
                {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file)
                {
                    pendingRequests--;

                    if (file.renameTo(target))
                    {
                        // Marks the image as synchronised in backupStore, completing the record
                        // that its GETFILE item left unmarked.
                        App.backupStore.copyRemoteToLocal(familyDir, fileName);
                    }

                    onTransferDone();
                }
            });
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the server reports the folder as locked. Dismissal calls finish directly, so no
     * unlock request is sent and no OK result is set.
     */
    private void showLockedDialog()
    {
        new AlertDialog.Builder(SyncActivity.this)
                .setTitle(R.string.cloud_title)
                .setMessage(R.string.cloud_error_locked)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        ;
    }

    /**
     * Dispatches queue items in order until the queue is exhausted or three network requests are
     * outstanding. Each success callback calls onTransferDone, which calls back here to fill freed
     * slots.
     */
    private void processQueue()
    {
        SyncItem item;

        // at most three requests run at the same time
        while ((queueIndex < queue.size()) && (pendingRequests < 3))
        {
            item = queue.get(queueIndex);

            DebugLog.debug("### SyncActivity ###", "processing: " + item.fileName);

            switch (item.action)
            {
                case GETFILE:
                    DebugLog.debug("### SyncActivity ###", "GETFILE: " + item.fileName);

                    // Images are not marked here; their GETIMAGE item does the marking after the
                    // thumbnail arrives.
                    boolean markAsDownloaded = !App.hasExtension(item.fileName, IMAGE_EXTENSIONS);

                    downloadFile(item.fileName, markAsDownloaded);

                    break;

                case GETIMAGE:
                    DebugLog.debug("### SyncActivity ###", "GETIMAGE: " + item.fileName);

                    downloadThumbnail(item.fileName);

                    break;

                case PUTFILE:
                    DebugLog.debug("### SyncActivity ###", "PUTFILE: " + item.fileName);

                    uploadFile(item.fileName);

                    break;

                case DELETELOCAL:
                    DebugLog.debug("### SyncActivity ###", "DELETELOCAL: " + item.fileName);

                    // Runs inline and completes before the next iteration, so several local
                    // deletes can run in a row without waiting for a slot.
                    deleteLocalFile(item.fileName);

                    break;

                case DELETEREMOTE:
                    DebugLog.debug("### SyncActivity ###", "DELETEREMOTE: " + item.fileName);

                    deleteRemoteFile(item.fileName);

                    break;

                default:
                    break;
            }

            // Advances even when the handler skipped the item for an invalid name or a missing
            // file, so such items never block the queue.
            queueIndex++;
        }

        // The loop only stops with free slots once the queue is exhausted, so having no pending
        // requests here means the run is complete, for example when the rest of the queue was all
        // local deletes.
        if (pendingRequests <= 0)
        {
            finishSync();
        }
    }

    /**
     * Trims the body and parses it as JSON only when it is wrapped in braces or brackets;
     * otherwise it returns the trimmed text itself.
     */
    private Object parseResponse(String responseString) throws JSONException
    {
        String result = responseString.trim();
        Object json = null;

        if ((result.startsWith("{") && result.endsWith("}")) || (result.startsWith("[") && result.endsWith("]")))
        {
            // Example: {"success":1} with surrounding spaces yields a JSONObject, while the plain
            // text OK comes back as the String OK, which callers treat as invalid. Malformed JSON
            // inside braces throws JSONException to the caller.
            json = new JSONTokener(result).nextValue();
        }

        return ((json != null) ? json : result);
    }

    /**
     * Uploads one local file as a multipart body, with the user data, dir and file name sent in
     * the query string. A confirmed success stores the server's timestamp for the file in
     * backupStore.
     */
    private void uploadFile(final String filename)
    {
        RequestParams queryParams = App.getUserParams();

        queryParams.put("dir", familyDir);
        queryParams.put("file", filename);

        // true makes the client URL-encode the query string.
        String url = AsyncHttpClient.getUrlWithQueryString(true, App.cloudUrl("putfile"), queryParams);

        RequestParams args = new RequestParams();

        try
        {
            // Fails when the local file is missing; the item is then skipped without a request or
            // a pending slot.
            args.put("file", new File(App.backupStore.getFolder(familyDir), filename), "application/octet-stream");
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return;
        }

        try
        {
            Header[] headers = new Header[] { new BasicHeader("User-Agent", "Stammbaum v1/upload") };

            pendingRequests++;
            App.httpClient.post(SyncActivity.this, url, headers, args, null, new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    cancelRequests();

                    DebugLog.debug("### SyncActivity ###", "int statusCode, Header[] headers, String responseString, Throwable throwable");

                    DebugLog.debug("### SyncActivity ###", "Request: " + getRequestURI().getPath());
                    DebugLog.debug("### SyncActivity ###","=> onFailure");
                    DebugLog.debug("### SyncActivity ###", "StatusCode: " + statusCode);
                    DebugLog.debug("### SyncActivity ###", "Response: " + responseString);

                    if (headers != null)
                    {
                        DebugLog.debug("### SyncActivity ###", "Header:");

                        for (Header header: headers)
                        {
                            DebugLog.debug("### SyncActivity ###", header.toString());
                        }
                    }

                    DebugLog.debug("### SyncActivity ###", "Throwable: " + throwable.toString());

                    showError(throwable.toString());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    boolean succeeded = false;
                    // Stays 0 unless the response carries result.stamp.
                    long stamp = 0;

                    try
                    {
                        Object jsonResponse = parseResponse(responseString);

                        if (jsonResponse instanceof JSONObject)
                        {
                            int success = ((JSONObject)jsonResponse).getInt("success");
                            JSONObject result = ((JSONObject)jsonResponse).getJSONObject("result");

                            stamp = result.getLong("stamp");

                            // Both conditions are required: a response with success 1 but a stamp
                            // of 0 is still treated as invalid.
                            if ((success == 1) && (stamp > 0))
                            {
                                succeeded = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (!succeeded)
                    {
                        cancelRequests();

                        showError("invalid response");
                    }
                    else
                    {
                        pendingRequests--;

                        App.backupStore.updateFile(familyDir, filename, stamp);

                        onTransferDone();
                    }
                }
            });
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sizes processBar as a share of processArea's width and shows the progress as a count.
     */
    private void updateProgress(int progress, int max)
    {
        // max is raised to at least progress, so the bar never grows wider than the area.
        max = (max < progress) ? progress : max;

        int w = processArea.getWidth();
        int h = processArea.getHeight();

        // Example: an area 300 px wide with max 12 and progress 4 gives 300 / 12 × 4 = 100 px. A
        // max of 0 gives 0 px instead of dividing by zero. Before layout the area width is 0, so
        // the bar stays empty.
        w = ((max <= 0) ? 0 : (int)(((float)w / (float)max) * progress));

        ViewGroup.LayoutParams params = processBar.getLayoutParams();

        params.width = w;

        processBar.setLayoutParams(params);
        processText.setText(String.format("%d / %d", progress, max));
    }

    @Override
    public void onBackPressed()
    {
        // back navigation is disabled
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the dialog-sized window and the progress views, then starts the run from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Because onBackPressed is empty, blocking outside touches as well means the window cannot
        // be closed by the user, so the run ends only through its own code paths.
        setFinishOnTouchOutside(false);

        processArea = findViewById(R.id.processArea);
        processBar = findViewById(R.id.processBar);
        processStatus = findViewById(R.id.processStatus);
        processText = findViewById(R.id.processText);

        // The labels start blank; startSync and setLock fill in the status.
        processStatus.setText(null);
        processText.setText(null);

        startFromIntent();
    }

    /**
     * Use remote downloads and deletes local files, use local uploads and deletes remote files,
     * and cancel, as back or a touch outside, ends the run as a failure.
     */
    private void showConflictDialog()
    {
        // The title shows the family folder name so the user can tell which family has the
        // conflict.
        new AlertDialog.Builder(SyncActivity.this)
                .setTitle(familyDir)
                .setMessage(R.string.cloud_sync_conflict)
                .setPositiveButton(R.string.cloud_sync_conflict_use_remote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSync(true);
                    }
                })
                .setNeutralButton(R.string.cloud_sync_conflict_use_local, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSync(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(false);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show()
        ;
    }

    /**
     * Reports a failed run once. It broadcasts the family as partially changed, since some items
     * may already have been transferred, and shows a generic message; msg itself is not displayed.
     */
    private void showError(String msg)
    {
        if (errorShown)
        {
            return;
        }

        errorShown = true;

        App.broadcastFamilyChanged(familyDir, "partially");

        String errorMessage = getString(R.string.cloud_error_sync);

        new AlertDialog.Builder(SyncActivity.this)
                .setTitle(getString(R.string.cloud_title))
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        finishWithResult(false);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        ;
    }

    /**
     * Chooses what to do from backupStore's lists and direction state: 0 or below means nothing to
     * do, 2 means download, 1 means decide from the lists, and any other value runs an upload.
     */
    private void decideSyncDirection()
    {
        downloadList = App.backupStore.getFilesToPull(familyDir);
        deleteLocalList = App.backupStore.getFilesOnlyLocal(familyDir);
        uploadList = App.backupStore.getFilesToPush(familyDir);
        deleteRemoteList = App.backupStore.getFilesOnlyRemote(familyDir);

        // All four lists being null means the folder is already in sync.
        if ((downloadList == null) && (deleteLocalList == null) && (uploadList == null) && (deleteRemoteList == null))
        {
            finishWithResult(true);

            return;
        }

        int state = App.backupStore.getSyncDirection(familyDir, dbFileName);

        if (state <= 0)
        {
            finishWithResult(true);

            return;
        }

        // Example: state 1 with only downloads pending gives wantsDown true and wantsUp false, so
        // state becomes 2 and a download starts. With both downloads and uploads pending, the user
        // is asked.
        if (state == 1)
        {
            boolean wantsDown = (downloadList != null);
            boolean wantsUp= (uploadList != null);

            if (wantsDown && wantsUp)
            {
                showConflictDialog();

                return;
            }

            // When no files need transferring, the deletes decide. Only local-only files means a
            // download run, which deletes them locally; only remote-only files means an upload
            // run, which deletes them on the server.
            if (!wantsDown && !wantsUp)
            {
                wantsDown = (deleteLocalList != null);
                wantsUp = (deleteRemoteList != null);

                if (wantsDown && wantsUp)
                {
                    showConflictDialog();

                    return;
                }
            }

            // Any case that is not clearly a download becomes an upload.
            state = ((wantsDown && !wantsUp) ? 2 : 3);
        }

        startSync(state == 2);
    }

    /**
     * Asks the server whether the family folder is locked and runs runnable only when it is not.
     */
    protected void checkLock(final Runnable runnable)
    {
        try
        {
            JSONObject jsonData = App.getUserJson();

            jsonData.put("dir", familyDir);

            AbstractHttpEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            App.httpClient.post(SyncActivity.this, App.cloudUrl("getlock"), entity, "application/json", new CloudResponseHandler(SyncActivity.this)
            {
                @Override
                public void onResultReceived(JSONObject parsedResponse)
                {
                    // A response without isLocked counts as locked, so the run never proceeds on
                    // an unclear answer.
                    boolean isLocked = (parsedResponse.optInt("isLocked", 1) != 0);

                    if (isLocked)
                    {
                        showLockedDialog();
                    }
                    else
                    {
                        runnable.run();
                    }
                }

                @Override
                public void onDialogDismissed()
                {
                    // Server or format errors close the activity directly, without an unlock or a
                    // result.
                    finish();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets or clears the server-side lock on the family folder, then runs runnable. The response
     * content is not checked; any parsed result continues the flow.
     */
    protected void setLock(boolean isLocked, final Runnable runnable)
    {
        DebugLog.debug("### SyncActivity ###", "===> SETLOCK ===> " + isLocked);

        processStatus.setText(isLocked ? "Locking" : "Unlocking");

        try
        {
            JSONObject jsonData = App.getUserJson();

            jsonData.put("dir", familyDir);
            jsonData.put("isLocked", (isLocked ? 1 : 0));

            AbstractHttpEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            App.httpClient.post(SyncActivity.this, App.cloudUrl("setlock"), entity, "application/json", new CloudResponseHandler(SyncActivity.this)
            {
                @Override
                public void onResultReceived(JSONObject result)
                {
                    runnable.run();
                }

                @Override
                public void onDialogDismissed()
                {
                    finish();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the intent and starts the run. Without a login or a family extra the activity just
     * finishes; otherwise, for edit modes below 2, it checks and takes the lock before fetching
     * the listing.
     */
    protected void startFromIntent()
    {
        if (!App.isLoggedIn())
        {
            finish();

            return;
        }

        familyDir = getIntent().getStringExtra("family");

        if (familyDir == null)
        {
            finish();

            return;
        }

        editMode = getIntent().getIntExtra("editmode", 0);
        // Returned unchanged in the result intent on success.
        userData = getIntent().getBundleExtra("userdata");

        if (editMode < 2)
        {
            checkLock(new Runnable() {
                @Override
                public void run() {
                    setLock(true, new Runnable() {
                        @Override
                        public void run() {
                            fetchFileList();
                        }
                    });
                }
            });
        }
        else
        {
            fetchFileList();
        }
    }

    /**
     * Ends the run. On success it sets RESULT_OK with the family and user data, and in edit mode 1
     * it finishes while keeping the lock. Every other path sends the unlock request and finishes
     * when that request returns.
     */
    protected void finishWithResult(boolean success)
    {
        if (success)
        {
            Intent result = new Intent();

            result.putExtra("family", familyDir);
            result.putExtra("userdata", userData);

            setResult(RESULT_OK, result);

            if (editMode == 1)
            {
                finish();
                return;
            }
        }

        // On failure no result is set, so the caller receives the default RESULT_CANCELED.
        setLock(false, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
