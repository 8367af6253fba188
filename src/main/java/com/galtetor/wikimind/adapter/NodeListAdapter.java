/*
 * Binds a list of FileNode to rows whose root view is a BrowserNodeItem, and each row's check box
 * shows whether FileManager's selection list holds that node. Taps go from the ViewHolder to the
 * NodeSelectListener: the check box reports select or deselect, and the rest of the row reports
 * execute. A long press stores the row's adapter position before it opens the activity's context
 * menu, so the menu handler reads getSelectedPosition afterwards. The list is read on every bind
 * and count, so the caller must notify the adapter after changing it.
 */
package com.galtetor.wikimind.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.view.BrowserNodeItem;

import java.util.List;

/**
 * Shows the nodes of a folder in the browser list, one BrowserNodeItem each, with a tick box
 * for the selection.
 */
public class NodeListAdapter extends RecyclerView.Adapter<NodeListAdapter.ViewHolder> {

    /**
     * Gets taps and tick box changes of the nodes
     */
    public interface NodeSelectListener {
        /**
         * Called for a tap on the row anywhere outside the check box.
         */
        void onNodeExecute(FileNode node);

        /**
         * Called after the check box was ticked; the box has already toggled, so this reports the
         * new state.
         */
        void onNodeSelect(FileNode node);

        /**
         * Called after the check box was cleared, in the same way as onNodeSelect.
         */
        void onNodeDeselect(FileNode node);
    }

    private Activity activity;
    private int layoutId;
    /**
     * The caller's list itself, assigned and not copied, so changes the caller makes show up at
     * the next bind or count.
     */
    private List<FileNode> nodeList;
    private NodeSelectListener listener;
    /**
     * -1 until the first long press; after that it keeps the last long-pressed position even if
     * the list changes later.
     */
    private int selectedPosition = -1;

    public NodeListAdapter(Activity activity, int layoutId, List<FileNode> nodeList,
                           NodeSelectListener listener) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.nodeList = nodeList;
        this.listener = listener;
    }

    /**
     * Returns the position of the node that was long-pressed last
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a BrowserNodeItem holding a CheckBox with id nodeCheck,
        // because onBindViewHolder casts itemView and the ViewHolder looks the box up. It is not
        // attached here because RecyclerView attaches rows itself.
        return new ViewHolder(activity.getLayoutInflater().inflate(layoutId, parent, false));
    }

    /**
     * Shows the node and whether it is in FileManager's selection
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FileNode node = nodeList.get(position);
        ((BrowserNodeItem) holder.itemView).setFileNode(node);

        // A null selection list means nothing is selected. setChecked runs on every bind because
        // recycled holders would otherwise keep the box state of the row they showed before.
        List<FileNode> selectedNodes = FileManager.getInstance().getSelectedNodes();
        holder.checkSelect.setChecked(selectedNodes != null && selectedNodes.contains(node));
    }

    @Override
    public int getItemCount() {
        return nodeList.size();
    }

    /**
     * Holds one node row: a tap executes the node, a long press opens the node menu
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private CheckBox checkSelect;

        public ViewHolder(View itemView) {
            super(itemView);

            // The check box gets its own click listener, so onClick can tell it apart from the row
            // by comparing the view it receives.
            checkSelect = (CheckBox) itemView.findViewById(R.id.nodeCheck);
            checkSelect.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The node is taken from the bound view, not from a position, so it is always the node
            // this row shows.
            FileNode node = ((BrowserNodeItem) itemView).getFileNode();

            if (view == checkSelect) {
                // CheckBox toggles before its click listener runs, so isChecked already gives the
                // state after the tap.
                if (checkSelect.isChecked()) {
                    listener.onNodeSelect(node);
                } else {
                    listener.onNodeDeselect(node);
                }
            } else {
                listener.onNodeExecute(node);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Stored before the menu opens so the context menu handler can read it through
            // getSelectedPosition.
            selectedPosition = getAdapterPosition();
            activity.openContextMenu(view);
            // Returning true consumes the long press, so no click is delivered for the same
            // gesture.
            return true;
        }
    }
}
