/*
 * Copies or moves files and folders on a background thread while a dialog shows how many files are
 * done. The first execute argument is the destination path and the rest are sources.
 * doInBackground first counts every file under the sources to get the total, then hands each
 * source to FileManager, which reports progress back through publishProgressByExternal.
 * onPostExecute shows an error dialog on failure or passes the current folder to the listener, and
 * always dismisses the dialog.
 */
package com.galtetor.wikimind.task;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.util.AlertDialogHelper;
import com.galtetor.wikimind.util.Logger;

import java.io.File;

public class FileCopyTask extends AsyncTask<String, Integer, Void> {
    private static String LOGTAG = "FileCopyTask";

    private Activity activity = null;
    private Dialog dialog = null;
    private TextView progressCount = null;
    private ProgressBar progressBar = null;
    private boolean includeDir = true;
    private String srcPath = null;
    private String destPath = null;
    private int totalFileCount = 0;
    /**
     * Running total of finished files, built from the increments FileManager passes in.
     */
    private int progressFileCount = 0;
    private boolean deleteSrc = false;
    /**
     * Set when any step throws; it is read on the UI thread after the background work ends.
     */
    private boolean failed = false;

    private FileManager fileManager = null;
    private FileCopyTaskListener listener = null;


    public FileCopyTask(Activity activity, Dialog dialog, TextView progressCount, ProgressBar progressBar, boolean deleteSrc, FileCopyTaskListener listener) {
        this.activity = activity;
        this.dialog = dialog;
        this.progressCount = progressCount;
        this.progressBar = progressBar;
        this.deleteSrc = deleteSrc;
        this.listener = listener;

        fileManager = FileManager.getInstance();
    }

    @Override
    protected Void doInBackground(String... params) {
        // execute needs at least one argument; with only the destination, nothing is counted or
        // copied and the selections are just cleared.
        destPath = params[0];
        progressFileCount = 0;

        try {
            // Counting comes first, so the total is known before the first progress report
            // arrives.
            for (int i = 1; i < params.length; i++) {
                totalFileCount += fileManager.countFileInPath(new File(params[i]));
            }

            for (int i = 1; i < params.length; i++) {
                if (includeDir) {
                    FileNode srcNode = fileManager.getNodeByAbsolutePath(params[i]);
                    FileNode destNode = fileManager.getNodeByAbsolutePath(destPath);

                    if (deleteSrc) {
                        // Passing this lets FileManager report progress while the move or copy
                        // runs.
                        fileManager.moveFileNode(srcNode, destNode, this);
                    } else {
                        fileManager.copyFileNode(srcNode, destNode, this);
                    }

                } else {
                    fileManager.copyRootPath(params[i], destPath, this);
                }
            }

            // Selections are cleared only when every source succeeds. An exception skips this,
            // leaves the sources already handled copied or moved, and stops the rest.
            fileManager.setSelectedNodes(null);
            fileManager.setSelectedCopyNodes(null);
            fileManager.setSelectedMoveNodes(null);

        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The max is set on every update because the total is computed in the background before
        // any progress is published.
        progressBar.setMax(totalFileCount);
        // For example, a total of 10 with increments of 3 and then 2 shows "3 / 10" and then "5 /
        // 10".
        progressCount.setText(progress[0] + " / " + totalFileCount);
        progressBar.setProgress(progress[0]);

        Logger.d(LOGTAG, String.format("totalCount=%d, progress=%d, progressCount=%d", totalFileCount, progress[0], progressFileCount));
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (failed) {
            AlertDialogHelper.showAlertDialog(activity, R.string.titleDialog_copyingFiles,
                    R.string.err_canNotCopy_Failed, R.string.dialog_ok, null, null, null);
        } else if (null != listener) {
            listener.onFileCopySuccess(FileManager.getInstance().getCurrentFolder());
        }

        dialog.dismiss();
    }

    /**
     * progress is an increment, not a count: it is added to progressFileCount and the new sum is
     * published.
     */
    public void publishProgressByExternal(Integer progress) {
        progressFileCount += progress;
        publishProgress(progressFileCount);
    }

    public interface FileCopyTaskListener {
        void onFileCopySuccess(FolderNode currentFolder);
    }
}
