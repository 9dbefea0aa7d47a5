/*
 * Shows SpannableString lines in the bury-point window, one plain TextView per row; addData and
 * clearAllData change the backing list and call notifyDataSetChanged so the ListView redraws.
 */
package com.evtanix.financial.utils;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtanix.imsdk.R;

import java.util.ArrayList;

public class BuryPointListAdapter extends BaseListAdapter<SpannableString, BuryPointListAdapter.ViewHolder> {
    public BuryPointListAdapter(Context context) {
        // Starts from an empty ArrayList, so mList is non-null from construction and clearAllData
        // can clear it directly.
        super(context, new ArrayList<SpannableString>());
    }

    @Override
    public void onBindItemViewHolder(ViewHolder holder, int position, SpannableString item) {
        holder.tv.setText(item);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView itemView = new TextView(mContext);
        itemView.setTextColor(mContext.getResources().getColor(R.color.color_c8));
        // The float setTextSize takes scaled pixels, so size 13 follows the user's font scale.
        itemView.setTextSize(13);
        return new ViewHolder(itemView);
    }

    /**
     * 清空所有列表中的数据
     */
    public void clearAllData() {
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * 添加数据到列表里
     * @param item 相关的数据
     */
    public void addData(SpannableString item) {
        if (mList != null) {
            mList.add(item);
            notifyDataSetChanged();
        }
    }

    class ViewHolder extends VH {
        TextView tv;
        public ViewHolder(View view) {
            super(view);
            // The row view itself is the TextView, matching what onCreateViewHolder creates.
            tv = (TextView) view;
        }
    }
}
