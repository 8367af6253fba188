package com.galtetor.wikimind.activity;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.fragment.ViewerFragment;

/**
 * Shows the note named by the intent's NOTEURL extra in a ViewerFragment, with the viewer menu.
 */
public class ViewerActivityLite extends WikiMindActivity {

    private ViewerFragment viewerFragment;

    /**
     * The viewer uses what the browser set up, and sets it up itself only when Android
     * starts it alone
     */
    @Override
    protected void init() {
        if (getConfig() == null) {
            super.init();
        }
    }

    /**
     * Creates the fragment this activity shows
     *
     * @return the viewer fragment
     */
    @Override
    protected Fragment createFragment() {
        viewerFragment = new ViewerFragment();
        return viewerFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return viewerFragment.onOptionsItemSelected(item);
    }

    /**
     * Acts as the backward item, and asks first when the note has unsaved changes
     */
    @Override
    public void onBackPressed() {
        if (getFileManager().getCurrentNode().getModified()) {
            viewerFragment.askSaveModifiedAndExit();
        } else {
            viewerFragment.onOptionsItemSelectedBackward();
        }
    }
}
