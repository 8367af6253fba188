package com.galtetor.wikimind.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.adapter.NodeListAdapter;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.database.WikiMindDao;
import com.galtetor.wikimind.fragment.BrowserFragment;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.util.PermissionChecker;
import com.galtetor.wikimind.view.BrowserNodeItem;

/**
 * Launcher activity: sets up the config, the note store and the database, and hosts the
 * BrowserFragment with its options menu and node menu.
 */
public class WikiMindActivity extends Activity {

    private BrowserFragment browserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
        keepScreenOn();

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, createFragment())
                .commit();
    }

    /**
     * Settings may have changed while another activity was in front, so they are read again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        readPreferences();
        keepScreenOn();
    }

    /**
     * Creates what the app needs: config, database and note store, then asks for permissions
     */
    protected void init() {
        new WikiMindConfig(this, getWindowManager().getDefaultDisplay(), getResources());
        readPreferences();

        new WikiMindDao(getApplicationContext());
        FileManager.getInstance().init();

        PermissionChecker.getInstance(this).checkPermission();
    }

    /**
     * Creates the fragment this activity shows
     *
     * @return the browser fragment
     */
    protected Fragment createFragment() {
        browserFragment = new BrowserFragment();
        return browserFragment;
    }

    /**
     * Reads the stored settings into the config, with the paid functions as stored
     */
    protected void readPreferences() {
        WikiMindConfig config = getConfig();
        config.readPreferences(getSharedPreferences(WikiMindConfig.PREFS_NAME, Context.MODE_PRIVATE));
        config.activatePaidFunction(config.isPaid());
    }

    private void keepScreenOn() {
        if (getConfig().getDontPowerOff()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * @return the app's config
     */
    public WikiMindConfig getConfig() {
        return WikiMindConfig.getInstance();
    }

    /**
     * @return the app's note store
     */
    public FileManager getFileManager() {
        return FileManager.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return browserFragment.onOptionsItemSelected(item);
    }

    /**
     * Builds the node menu of the long-pressed node; the chosen item goes on to
     * BrowserFragment.onContextItemSelected
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        RecyclerView nodeList = (RecyclerView) v;
        int position = ((NodeListAdapter) nodeList.getAdapter()).getSelectedPosition();
        BrowserNodeItem item =
                (BrowserNodeItem) nodeList.findViewHolderForAdapterPosition(position).itemView;

        if (item.getFileNode() instanceof FolderNode) {
            getMenuInflater().inflate(R.menu.browser_context_folder, menu);
            // Folder encryption is a paid function
            menu.findItem(R.id.menuBrowser_context_encryptFile)
                    .setVisible(getConfig().isActivateFolderEncryption());
        } else {
            getMenuInflater().inflate(R.menu.browser_context_file, menu);
        }
    }

    /**
     * Goes up one folder, and closes at the root or at once when closeBackButton is set
     */
    @Override
    public void onBackPressed() {
        FolderNode currentFolder = getFileManager().getCurrentFolder();

        if (getConfig().getCloseBackButton() || currentFolder.getParent() == null) {
            super.onBackPressed();
        } else {
            browserFragment.selectFolder((FolderNode) currentFolder.getParent());
        }
    }
}
