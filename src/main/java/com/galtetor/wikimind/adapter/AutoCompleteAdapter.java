package com.galtetor.wikimind.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetor.wikimind.lib.R;
import com.galtetor.wikimind.view.ImageNode;

import java.util.List;

/**
 * Shows a list of image nodes, each as its icon and title, for the link suggestions and the
 * settings browsers.
 */
public class AutoCompleteAdapter extends RecyclerView.Adapter<AutoCompleteAdapter.ViewHolder> {

    /**
     * Gets the item that was tapped
     */
    public interface ItemSelectListener {
        void onItemSelect(int position, String title);
    }

    private Context context;
    private int layoutId;
    private List<ImageNode> nodes;
    private ItemSelectListener listener;

    public AutoCompleteAdapter(Context context, int layoutId, List<ImageNode> nodes,
                               ItemSelectListener listener) {
        this.context = context;
        this.layoutId = layoutId;
        this.nodes = nodes;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    /**
     * A node without an image shows no icon
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageNode node = nodes.get(position);

        if (node.getNodeImage() == null) {
            holder.nodeIcon.setImageDrawable(null);
        } else {
            holder.nodeIcon.setImageResource(node.getNodeImage());
        }
        holder.nodeName.setText(node.getNodeTitle());
    }

    @Override
    public int getItemCount() {
        return nodes.size();
    }

    /**
     * Holds one row; a tap selects its node
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView nodeIcon;
        private TextView nodeName;

        public ViewHolder(View itemView) {
            super(itemView);

            nodeIcon = (ImageView) itemView.findViewById(R.id.nodeIcon);
            nodeName = (TextView) itemView.findViewById(R.id.nodeName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            listener.onItemSelect(position, nodes.get(position).getNodeTitle());
        }
    }
}
