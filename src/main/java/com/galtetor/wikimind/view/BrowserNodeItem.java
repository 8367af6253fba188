/*
 * Shows one file or folder node as a list row, with a folder or document icon, an optional lock
 * badge and the node's name. The row's children must already be in the view before setFileNode
 * runs. The node it is given is kept so getFileNode can return it.
 */
package com.galtetor.wikimind.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtetor.wikimind.lib.R;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;

/**
 * BrowserNodeItem is a file/folder item in the browser list.
 */
public class BrowserNodeItem extends RelativeLayout {
    /**
     * Holds the node last passed to setFileNode, and stays null until then.
     */
    protected FileNode node;

    public BrowserNodeItem(Context context) {
        super(context);
        
    }
    
    public BrowserNodeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
    
    public void setFileNode(FileNode node) {
        this.node = node;
        
        // These lookups return null if the row has no such children, and the calls below would
        // then throw.
        ImageView nodeIcon = (ImageView) findViewById(R.id.nodeIcon);
        TextView nodeName = (TextView) findViewById(R.id.nodeName);
        ImageView nodeEncrypt = (ImageView) findViewById(R.id.nodeEncrypt);
        
        if(this.node instanceof FolderNode) {
            nodeIcon.setImageResource(R.drawable.folder);
        } else {
            nodeIcon.setImageResource(R.drawable.document);
        }
        
        // The parent check comes first, so a node that is both parent-encrypted and encrypted
        // shows the folder lock.
        if(node.isParentEncrypted()) {
        	nodeEncrypt.setVisibility(View.VISIBLE);
        	nodeEncrypt.setImageResource(R.drawable.ic_menu_lockfolder);
        } else if(node.isEncrypted()) {
        	nodeEncrypt.setVisibility(View.VISIBLE);
        	nodeEncrypt.setImageResource(R.drawable.ic_menu_lock);
        } else {
        	// Each call sets the badge's visibility again, so it never keeps the lock from an
        	// earlier node.
        	nodeEncrypt.setVisibility(View.GONE);
        }
        
        nodeName.setText(node.getName());
    }
    
    public FileNode getFileNode() {
        return this.node;
    }
}
