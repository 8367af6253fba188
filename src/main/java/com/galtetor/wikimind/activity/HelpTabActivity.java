package com.galtetor.wikimind.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.content.ContentManager;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.content.HtmlConverter;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.model.WikiText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Shows the app's help: wiki-markup pages from assets/help, rendered as the viewer renders a
 * note, one page at a time, switched by the tab buttons above it.
 */
public class HelpTabActivity extends Activity implements View.OnClickListener {

    private static final String[] PAGES =
            {"help/browser.txt", "help/viewer.txt", "help/markup.txt", "help/settings.txt"};
    private static final int[] TABS =
            {R.id.helpTab_browser, R.id.helpTab_viewer, R.id.helpTab_markup, R.id.helpTab_settings};

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mWebView = (WebView) findViewById(R.id.helpWebContent);
        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }

        WikiMindConfig.getInstance().addListener(new HtmlConverter());
        showPage(0);
    }

    /**
     * Shows the page of the tapped tab
     */
    @Override
    public void onClick(View view) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == view.getId()) {
                showPage(i);
            }
        }
    }

    /**
     * Renders one help page; its tab is disabled to show that it is the current one
     *
     * @param index index of the page in PAGES
     */
    private void showPage(int index) {
        for (int i = 0; i < TABS.length; i++) {
            findViewById(TABS[i]).setEnabled(i != index);
        }

        String content = readAsset(PAGES[index]);
        List<WikiText> parsed = ContentManager.getInstance().parseContent(content);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        String htmlDoc = HtmlConverter.convert(content, parsed, this, (int) (metrics.widthPixels / metrics.density));
        mWebView.loadDataWithBaseURL(null, htmlDoc, "text/html", "utf-8", null);

        // The converter keeps one contents list for the whole app, so the note under this
        // screen is rendered again, with its own contents, when it comes back
        FileManager.getInstance().getCurrentNode().setRefresh(true);
    }

    private String readAsset(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = getAssets().open(path);
            byte[] buf = new byte[4096];
            int count;
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
