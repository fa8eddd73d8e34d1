/*
 * Adapter for a list of 25 schedule rows, each inflated from list_schadule with a time cell and
 * seven day cells. getView inflates a row only when no recycled view is given and caches its cells
 * in a ViewHolder stored as the view's tag. It then sizes each cell from screen_width and writes
 * the cell's flat index as both its tag and its text. setScreenSize supplies that width.
 */
package com.beltatro;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ez.see.R;

public class ScheduleAdapter extends BaseAdapter {
	private final int HOURS = 25;
	private final int WEEK = 8;
	private LayoutInflater inflater;
	private int screen_width;
		
	public ScheduleAdapter(Context context, Handler handler){
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return HOURS;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;		
		if(convertView==null){
			holder = new ViewHolder();
			// Passing parent with false applies the list's layout params without attaching the
			// row; the list adds the row itself.
			convertView = inflater.inflate(R.layout.list_schadule, parent, false);

			holder.ll = (LinearLayout) convertView.findViewById(R.id.schedule_ll);
			holder.txtList[0] = (TextView) convertView.findViewById(R.id.column_time);
			holder.txtList[1] = (TextView) convertView.findViewById(R.id.column_0);
			holder.txtList[2] = (TextView) convertView.findViewById(R.id.column_1);
			holder.txtList[3] = (TextView) convertView.findViewById(R.id.column_2);
			holder.txtList[4] = (TextView) convertView.findViewById(R.id.column_3);
			holder.txtList[5] = (TextView) convertView.findViewById(R.id.column_4);
			holder.txtList[6] = (TextView) convertView.findViewById(R.id.column_5);
			holder.txtList[7] = (TextView) convertView.findViewById(R.id.column_6);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		for(int i=0;i<WEEK;i++){
			if(i==0){
				// Uses the same 2/5 width rule. screen_width stays 0 until setScreenSize is
				// called, so call it before the list lays out rows.
				holder.txtList[i].setWidth((screen_width/WEEK)/5*2);
			}else{
				holder.txtList[i].setWidth(screen_width/WEEK);
			}
			// Cells are as high as a day column is wide, so day cells are square while the
			// narrower time cell is not.
			holder.txtList[i].setHeight(screen_width/WEEK);
			// Row-major index: the last row, position 24, column 7, gives 199.
			int tag = i+(position*WEEK);
			holder.txtList[i].setTag(tag);
			holder.txtList[i].setText(Integer.toString(tag));
		}
		
		return convertView;
	}
	
	public void setScreenSize(int screen_width){
		// Only stores the width; rows already bound keep their old sizes until getView binds them
		// again.
		this.screen_width = screen_width;
	}
	
	public static class ViewHolder{
		public LinearLayout ll = null;
		public TextView [] txtList = new TextView[8];
	}
	
}
