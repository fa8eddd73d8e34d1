/*
 * Shows a weekly hour grid: a header of eight day cells, then 24 rows of eight cells where the
 * first cell of each row holds the hour. onCreate inflates the layout, then findViews measures the
 * screen and builds the table, then initData runs. Each header and hour cell is one eighth of the
 * screen width wide and shares one ClickListener, which logs the tapped view's tag. SchAdapter
 * builds the same grid as list rows and reads mWidth and clickListener, so findViews must run
 * before it binds any row.
 */
package com.beltatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ez.see.R;

import ntil.hikari.Func;

public class Schadule extends Activity{

	TableLayout table;
	private final int HOURS = 24;
	/**
	 * Eight columns: the hour column plus seven days, which is why weeks[0] is the empty label
	 * over the hour column.
	 */
	private final int WEEK = 8;
	TextView [] txtWeeks = new TextView[WEEK];
	/**
	 * Hour cells are stored in row-major order, so hour i, column j sits at index i*WEEK+j.
	 */
	TextView [] txtHR = new TextView[HOURS*WEEK];
	TableRow [] row = new TableRow[HOURS];
	final String [] weeks = {"","Mon","Tue", "Wen", "Thu", "Fri", "Sat", "Sun"};
	
	ClickListener clickListener;
	/**
	 * Screen size in pixels, set in findViews; every cell size is derived from mWidth.
	 */
	int mWidth, mHeight;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);
				
		findViews();
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	private void findViews(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		
		clickListener = new ClickListener();
		table = (TableLayout) findViewById(R.id.sch_table_layout);
		
		// Cells are square and one eighth of the screen width, so 1080 px gives 135 by 135; rows
		// span the full width at that same height.
		TableRow.LayoutParams tl = new TableRow.LayoutParams(mWidth/WEEK, mWidth/WEEK);
		TableRow.LayoutParams tl2 = new TableRow.LayoutParams(mWidth, mWidth/WEEK);
		
		// header cells use consecutive view ids
		for(int i=0;i<WEEK;i++){
			txtWeeks[i] = (TextView) findViewById(R.id.sch_text_bar+i);
			txtWeeks[i].setLayoutParams(tl);
			txtWeeks[i].setTag(weeks[i]);
			txtWeeks[i].setText(weeks[i]);
			txtWeeks[i].setOnClickListener(clickListener);
		}
		
		for(int i=0;i<HOURS;i++){
			row[i] = new TableRow(this);
			// setBackground exists only from API 16 (Jelly Bean); older versions need
			// setBackgroundDrawable for the same drawable.
			if(Func.getSystemVersion()>=Build.VERSION_CODES.JELLY_BEAN){
				row[i].setBackground(getResources().getDrawable(R.drawable.schedule_cell_bg_w));
			}else{
				row[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.schedule_cell_bg_w));
			}
			
			row[i].setLayoutParams(tl2);
			
			for(int j=0;j<WEEK;j++){
				txtHR[i*WEEK+j] = new TextView(this);
				if(j==0){
					// Only the first column shows text, the hour from 0 to 23; day cells start
					// blank.
					txtHR[i*WEEK+j].setText(Integer.toString(i));
				}
				txtHR[i*WEEK+j].setLayoutParams(tl);
				// The tag is the flat index as a string, so hour 2, column 3 gets "19"; header
				// cells carry day names instead.
				txtHR[i*WEEK+j].setTag(Integer.toString((i*WEEK)+j));
				txtHR[i*WEEK+j].setGravity(Gravity.CENTER);
				if(Func.getSystemVersion()>=Build.VERSION_CODES.JELLY_BEAN){
					txtHR[i*WEEK+j].setBackground(getResources().getDrawable(R.drawable.schedule_cell_bg_w));
				}else{
					txtHR[i*WEEK+j].setBackgroundDrawable(getResources().getDrawable(R.drawable.schedule_cell_bg_w));
				}
				txtHR[i*WEEK+j].setOnClickListener(clickListener);
				row[i].addView(txtHR[i*WEEK+j]);
			}
			// Rows are added in hour order, after the header cells that already sit in the layout.
			table.addView(row[i]);
		}
	}
	
	private void initData(){
		
	}
	
	public void renderUI(){
		
	}
	
	public void setListener(){
		
	}
	
	public class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Every view given this listener also has a tag set: a day name, an index string or an
			// Integer, and toString works for each.
			Log.d("", "<<< V.TAG: " + v.getTag().toString());
			
		}
		
	}
	
	/**
	 * One list row per hour. Rows are recycled through ViewHolder. Day labels are written at
	 * position 0 and cleared at the others, whether the view is new or recycled.
	 */
	public class SchAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public SchAdapter() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				// Inflating with a null parent means the row's root layout params from the XML are
				// not applied.
				convertView = inflater.inflate(R.layout.list_schadule, null);
				holder = new ViewHolder();
				holder.ll = (LinearLayout) convertView.findViewById(R.id.schedule_ll);
				holder.txtList[0] = (TextView) convertView.findViewById(R.id.column_time);
				holder.txtList[1] = (TextView) convertView.findViewById(R.id.column_0);
				holder.txtList[2] = (TextView) convertView.findViewById(R.id.column_1);
				holder.txtList[3] = (TextView) convertView.findViewById(R.id.column_2);
				holder.txtList[4] = (TextView) convertView.findViewById(R.id.column_3);
				holder.txtList[5] = (TextView) convertView.findViewById(R.id.column_4);
				holder.txtList[6] = (TextView) convertView.findViewById(R.id.column_5);
				holder.txtList[7] = (TextView) convertView.findViewById(R.id.column_6);
				
				if(position==0){
					Log.d("", "<<< 11111111");
					for(int i=0;i<WEEK;i++){
						holder.txtList[i].setText(weeks[i]);
					}
				}
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
				Log.d("", "<<< 22222222");
			}
			
			for(int i=0;i<WEEK;i++){
				if(i==0){
					// The time column is two fifths of a day column, in integer steps: 1080 px
					// gives 135, then 135/5 = 27, times 2 = 54.
					holder.txtList[i].setWidth((mWidth/WEEK)/5*2);
					holder.txtList[i].setText(Integer.toString(position));
				}else{
					holder.txtList[i].setWidth(mWidth/WEEK);
					holder.txtList[i].setText(position==0 ? weeks[i] : "");
				}
				// Rows are half a column width high, 67 px when the screen is 1080 px wide.
				holder.txtList[i].setHeight(mWidth/WEEK/2);
				// An Integer tag in the same row-major order as findViews, so position 3, column 1
				// gives 25.
				int tag = i+(position*WEEK);
				holder.txtList[i].setTag(tag);
				Log.d("", "<<< POSITION: " + position + " <<< TAG: " + tag);
				holder.txtList[i].setOnClickListener(clickListener);
			}
			return convertView;
		}
	}
	
	/**
	 * Keeps the row layout and its eight cells, index 0 being the time column, so getView looks
	 * them up once per inflated row.
	 */
	static class ViewHolder{
		public LinearLayout ll = null;
		public TextView [] txtList = new TextView[8];
	}
	
}
