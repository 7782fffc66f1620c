/*
 * RecyclerView adapter that lists permission explanations, one row per bean, showing a title built
 * from the name and then the explanation text. setData swaps the whole list and rebinds every row.
 * A null list yields zero items, so no rows are bound.
 */
package com.galbevo.permissionutil;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ExplainListAdapter extends RecyclerView.Adapter<ExplainListAdapter.ExplainViewHolder> {
    private List<ExplainBean> list;

    public ExplainListAdapter(List<ExplainBean> list) {
        this.list = list;
    }

    @Override
    public ExplainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explain_list, parent, false);
        return new ExplainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExplainViewHolder holder, int position) {
        // The title is the bean's name followed by a fixed suffix string.
        holder.tvTitle.setText(list.get(position).name + "使用说明：");
        holder.tvContent.setText(list.get(position).explain);
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public void setData(List<ExplainBean> list) {
        this.list = list;
        // A full data-set change redraws every row, since no item-level diff is computed.
        notifyDataSetChanged();
    }

    /**
     * Looks up the two text views once per row view so that binding skips findViewById.
     */
    public static class ExplainViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvTitle;
        public final TextView tvContent;

        public ExplainViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvContent = itemView.findViewById(R.id.tv_content);
        }
    }
}
