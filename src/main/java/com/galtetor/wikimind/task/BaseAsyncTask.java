/*
 * Base for background tasks that show an optional overlay view and progress bar while running and
 * hide them when the task finishes or is cancelled. Subclasses pick a constructor to say which
 * widgets to manage. onPreExecute, onPostExecute and onCancelled all run on the UI thread, so the
 * widgets are only touched there. A subclass that overrides onPostExecute or onCancelled must call
 * super, or the widgets stay visible.
 */
package com.galtetor.wikimind.task;

import android.os.AsyncTask;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.ProgressBar;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected View background = null;
    protected ProgressBar progressbar = null;
    /**
     * When true, the overlay and bar stay visible after this task ends so the task run next can
     * keep showing them; that later task is then the one that hides them.
     */
    protected boolean hasNextTask = false;


    public BaseAsyncTask() {
    }

    public BaseAsyncTask(ProgressBar progressbar) {
        this.progressbar = progressbar;
        this.hasNextTask = false;
    }

    public BaseAsyncTask(ProgressBar progressbar, boolean hasNextTask) {
        this.progressbar = progressbar;
        this.hasNextTask = hasNextTask;
    }

    public BaseAsyncTask(View background, ProgressBar progressbar) {
        this.background = background;
        this.progressbar = progressbar;
        this.hasNextTask = false;
    }

    public BaseAsyncTask(View background, ProgressBar progressbar, boolean hasNextTask) {
        this.background = background;
        this.progressbar = progressbar;
        this.hasNextTask = hasNextTask;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (null != this.background) {
            this.background.setVisibility(View.VISIBLE);
            // Setting a click listener, even a null one, makes the view clickable, so the overlay
            // absorbs taps meant for views beneath it while the task runs.
            this.background.setOnClickListener(null);
        }

        if (null != this.progressbar) {
            this.progressbar.setVisibility(View.VISIBLE);
            // A ContentLoadingProgressBar appears only after a short delay, so a very quick task
            // may never show it.
            if (this.progressbar instanceof ContentLoadingProgressBar) {
                ((ContentLoadingProgressBar) this.progressbar).show();
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (null != this.background && !this.hasNextTask) {
            this.background.setVisibility(View.GONE);
        }

        if (null != this.progressbar && !this.hasNextTask) {
            this.progressbar.setVisibility(View.GONE);
            if (this.progressbar instanceof ContentLoadingProgressBar) {
                ((ContentLoadingProgressBar) this.progressbar).hide();
            }
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Result result) {
        // Same cleanup as onPostExecute, so a cancelled task does not leave the overlay up.
        if (null != this.background && !this.hasNextTask) {
            this.background.setVisibility(View.GONE);
        }

        if (null != this.progressbar && !this.hasNextTask) {
            this.progressbar.setVisibility(View.GONE);
            if (this.progressbar instanceof ContentLoadingProgressBar) {
                ((ContentLoadingProgressBar) this.progressbar).hide();
            }
        }

        super.onCancelled(result);
    }
}
