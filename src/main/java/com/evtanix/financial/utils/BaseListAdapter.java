/*
 * Base for ListView adapters over a List: getCount and getItem read the list, and getView creates
 * or reuses a row and leaves binding to subclasses. New rows come from onCreateViewHolder; reused
 * rows must carry their holder as a view tag.
 */
package com.evtanix.financial.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T, ViewHolder extends VH> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mList;
	protected LayoutInflater mInflater;

	/**
	 * 初始化适配器
	 * @param context      上下文
	 * @param list         数据集合
	 */
	public BaseListAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means a new row built by onCreateViewHolder, whose itemView becomes
		// the row; a reused view must hold a VH under view_holder_tag, otherwise the
		// IllegalArgumentException below is thrown.
		VH vh;
		if (convertView == null) {
			vh = onCreateViewHolder(parent, getItemViewType(position));
			convertView = vh.itemView;
		} else {
			Object tag = convertView.getTag(com.evtanix.imsdk.R.id.view_holder_tag);
			if (tag instanceof VH) {
				vh = (VH) tag;
			} else {
				vh = null;
			}
		}
		if (vh == null) {
			throw new IllegalArgumentException("getViewForPositionAndType returned"
					+ " a view which does not have a VH");
		}
		onBindItemViewHolder((ViewHolder) vh, position, getItem(position));
		return convertView;
	}

	@Override
	public T getItem(int position) {
		// A null list or a position at or past the end yields null instead of an exception.
		if (mList != null && position < mList.size()) {
			return mList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 将数据绑定到列表项视图
	 */
	public abstract void onBindItemViewHolder(ViewHolder holder, int position, T item);

	/**
	 * 创建列表项的ViewHolder
	 */
	public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

}
