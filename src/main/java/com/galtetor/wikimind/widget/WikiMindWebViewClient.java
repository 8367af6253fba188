/*
 * Handles links clicked in a note's WebView by their URL scheme and returns true for every scheme
 * it handles. Note links resolve against the current note in FileManager and are passed to the
 * listener. tel: links also go to the listener, and map, web and content links start a view
 * activity from the bound activity. setContext must be called before any handled link is clicked,
 * since both fields start null.
 */
package com.galtetor.wikimind.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.model.FileNode;

import java.io.File;

/**
 * Follows the links of a rendered note: wikimind: links open or create notes through the
 * listener, tel: links go to the dialer, map:, http://, https:// and content: links to the app
 * that views them.
 */
public class WikiMindWebViewClient extends WebViewClient {

    /**
     * Handles the links that need the viewer
     */
    public interface WikiMindWebViewListener {
        void moveToDocument(FileNode node);

        void createNewDocument(String filepath);

        void gotoDialLink(String url);
    }

    /**
     * Both fields are set only by setContext; a handled link clicked before that throws a
     * NullPointerException.
     */
    private Activity activity;
    private WikiMindWebViewListener listener;

    public WikiMindWebViewClient() {
    }

    /**
     * Binds the client to the activity and the viewer it shows links for
     */
    public void setContext(Activity activity, WikiMindWebViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the URL itself; only schemes not matched
        // below fall through to the WebView.
        if (url.startsWith("wikimind:")) {
            gotoDocumentLink(Uri.decode(url.substring("wikimind:".length())));
        } else if (url.startsWith("tel:")) {
            listener.gotoDialLink(url);
        } else if (url.startsWith("map:")) {
            // The address is decoded and then encoded again for the geo query, so "map:Main%20St"
            // becomes "geo:0,0?q=Main%20St". A raw "&" in the address cannot break the query
            // string.
            String address = Uri.decode(url.substring("map:".length()));
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + Uri.encode(address))));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (url.startsWith("content:")) {
            // The content URI's path is used as a path on the device's storage.
            gotoFileLink(new File(Uri.parse(url).getPath()));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the linked note, or offers to create it when it does not exist. The link names the
     * note without ".txt", from the root when it starts with "/", else from the current note's
     * folder.
     */
    private void gotoDocumentLink(String link) {
        FileManager fileManager = FileManager.getInstance();
        String path = link;
        if (!link.startsWith("/")) {
            // A relative link resolves against the current note's folder. With current note
            // "/a/c.txt" and link "x", the path is "/a/x.txt". At the root the folder path "/"
            // already ends in a slash, so the path is "/x.txt", not "//x.txt".
            String folderPath = fileManager.getCurrentNode().getParent().getPath();
            path = (folderPath.endsWith("/") ? folderPath : folderPath + "/") + link;
        }
        // ".txt" is always appended, so a link written as "x.txt" looks up "x.txt.txt".
        path += ".txt";

        // A missing note is not an error: a null node leads to the offer to create one at that
        // path.
        FileNode node = fileManager.getNodeByPath(path);
        if (node != null) {
            listener.moveToDocument(node);
        } else {
            listener.createNewDocument(path);
        }
    }

    /**
     * Views a file of the device storage with the app that handles its type
     */
    private void gotoFileLink(File file) {
        String name = file.getName();
        // The extension is the text after the last dot, lowercased for MimeTypeMap, so "Photo.JPG"
        // looks up "jpg". A name with no dot gives lastIndexOf -1, and the whole name is looked
        // up.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".provider", file), type == null ? "*/*" : type);
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
