package com.galtetor.wikimind.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.adapter.NodeListAdapter;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.util.AlertDialogHelper;
import com.galtetor.wikimind.util.NodeComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the documents whose names hold the typed text, in every folder of the notes, and opens
 * the tapped one in the viewer as the browser does.
 */
public class SearchActivity extends Activity implements NodeListAdapter.NodeSelectListener {

    private List<FileNode> resultList = new ArrayList<FileNode>();
    private NodeListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        RecyclerView resultView = (RecyclerView) findViewById(R.id.searchResult);
        resultView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NodeListAdapter(this, R.layout.view_item_browsernode, resultList, this);
        resultView.setAdapter(adapter);

        ((EditText) findViewById(R.id.searchName)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
    }

    /**
     * Lists the documents whose names hold the text, ignoring case, in the browser's order; an
     * empty text lists none
     *
     * @param text part of a name
     */
    private void search(String text) {
        resultList.clear();
        if (text.length() > 0) {
            findDocuments(FileManager.getInstance().getRootNode(), text.toLowerCase());
            Collections.sort(resultList, new NodeComparator.CommonComparator());
        }
        adapter.notifyDataSetChanged();
    }

    private void findDocuments(FolderNode folder, String text) {
        for (FileNode child : folder.getChildren()) {
            if (child instanceof FolderNode) {
                findDocuments((FolderNode) child, text);
            } else if (child.getName().toLowerCase().contains(text)) {
                resultList.add(child);
            }
        }
    }

    /**
     * Opens the tapped document, asking for its password first when it is encrypted
     */
    @Override
    public void onNodeExecute(FileNode node) {
        FileManager fileManager = FileManager.getInstance();
        fileManager.setSelectedNodes(null);

        try {
            fileManager.isEncrypted(node);
            if (node.getEncrypted()) {
                if (node.getPassword() == null) {
                    askPassword(node);
                    return;
                } else if (!fileManager.confirmPassword(node)) {
                    node.setPassword(null);
                    AlertDialogHelper.showAlertDialog(this,
                            R.string.warning_titleWarning,
                            R.string.warning_wrongPassword,
                            R.string.dialog_ok,
                            null, null, null);
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        openDocument(node);
    }

    /**
     * Ticking has no use in the results
     */
    @Override
    public void onNodeSelect(FileNode node) {
    }

    @Override
    public void onNodeDeselect(FileNode node) {
    }

    /**
     * Asks for the password of an encrypted document with the browser's password dialog, and
     * opens the document when the password is right; permanent decryption is left to the viewer
     */
    private void askPassword(final FileNode node) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_encryption, null);
        dialogView.findViewById(R.id.checkDecrypt).setVisibility(View.GONE);
        AlertDialogHelper.showCustomAlertDialog(this,
                R.string.titleDialog_decryptFile,
                dialogView,
                R.string.dialog_ok,
                null,
                R.string.dialog_cancel,
                new AlertDialogHelper.AlertDialogListener() {

                    @Override
                    public void onPositive(DialogInterface dialog) {
                        node.setPassword(((EditText) dialogView.findViewById(
                                R.id.encryptionPassword)).getText().toString());
                        try {
                            if (!FileManager.getInstance().confirmPassword(node)) {
                                AlertDialogHelper.showAlertDialog(SearchActivity.this,
                                        R.string.titleDialog_decryptFile,
                                        R.string.warning_wrongPassword,
                                        R.string.dialog_ok,
                                        null, null, null);
                                node.setPassword(null);
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            node.setPassword(null);
                            return;
                        }

                        openDocument(node);
                        dialog.dismiss();
                    }
                });
    }

    private void openDocument(FileNode node) {
        Intent intent = new Intent(this, ViewerActivityLite.class);
        intent.putExtra("com.galtetor.wikimind.NOTEURL", node.getPath());
        intent.putExtra("com.galtetor.wikimind.OPENNEW", true);
        startActivity(intent);
    }
}
