/*
 * Shows a list of heading strings, one row per entry from the given layout, and reports a tapped
 * row to TocSelectListener with both its position and its text. The list is the caller's own, read
 * on every bind, count and tap.
 */
package com.galtetor.wikimind.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtetor.wikimind.R;

import java.util.List;

/**
 * Shows the headings of a note as its table of contents.
 */
public class TocListAdapter extends RecyclerView.Adapter<TocListAdapter.ViewHolder> {

    /**
     * Gets the heading that was tapped
     */
    public interface TocSelectListener {
        /**
         * position is the tapped row's adapter position, and text is the entry of names at that
         * position.
         */
        void onTocSelect(int position, String text);
    }

    private Activity activity;
    private int layoutId;
    /**
     * Held as given, not copied; the caller must notify the adapter after changing it.
     */
    private List<String> names;
    private TocSelectListener listener;

    public TocListAdapter(Activity activity, int layoutId, List<String> names,
                          TocSelectListener listener) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.names = names;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout must contain a TextView with id tocName, which the ViewHolder looks up.
        return new ViewHolder(activity.getLayoutInflater().inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tocName.setText(names.get(position));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    /**
     * Holds one heading row; a tap selects the heading
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tocName;

        public ViewHolder(View itemView) {
            super(itemView);

            tocName = (TextView) itemView.findViewById(R.id.tocName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it matches the current list and not the one in
            // place when the row was bound.
            int position = getAdapterPosition();
            listener.onTocSelect(position, names.get(position));
        }
    }
}
