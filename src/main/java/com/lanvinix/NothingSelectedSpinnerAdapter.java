package com.lanvinix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

/**
 * Puts a "nothing selected" row (the given layout) in front of the items: row 0 is that row, row k
 * is item k-1. In the drop-down list row 0 is empty, so it cannot be picked.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {
	private ArrayAdapter<String> adapter;
	private int layout;
	private LayoutInflater inflater;

	public NothingSelectedSpinnerAdapter(ArrayAdapter<String> adapter, int layout, Context context) {
		this.adapter = adapter;
		this.layout = layout;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Row 0 and the items use different views, so no view is recycled.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return inflater.inflate(layout, parent, false);
		return adapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return new View(inflater.getContext());
		return adapter.getDropDownView(position - 1, null, parent);
	}
}
