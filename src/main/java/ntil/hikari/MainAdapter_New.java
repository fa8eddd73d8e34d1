/*
 * Builds the rows of a camera list from entries whose fields are separated by "<s>". The first
 * field is the key for the row's snapshot file, its online status and its blinking state, and its
 * first character sets the row type. getDeviceSize has to run before any row is drawn, because
 * getView sizes every child view from the pixel values it stores, and these stay zero until it
 * runs. getView reuses inflated rows through ViewHolder and fills them from the entry, the
 * snapshot folder and CamOnlineStatus. It then attaches listeners that report row actions to the
 * shared Handler.
 */
package ntil.hikari;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import ez.see.R;

import java.io.File;
import java.util.ArrayList;

import ntil.application.CamOnlineStatus;

public class MainAdapter_New extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Replaced with camInfo.getList() after each addItem. getView and getItemViewType read this
	 * list, while getCount and getItem ask camInfo directly.
	 */
	private ArrayList<String> list;
	private CamInfo camInfo;
	/**
	 * Pixel sizes written by getDeviceSize. btn_widthDp and textDp are in density-independent
	 * units.
	 */
	private int device_w, row_height, btn_width, btn_widthDp, textDp;
	private int img1_w, img1_h, img2_w, img2_h, img3_sz;
	/**
	 * Snapshot directory, resolved once when the adapter is created.
	 */
	final String EZ_SEE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EZ-SEE/";
	Context mCtx;
	private Handler mHandler;
	/**
	 * A row blinks only when its first field equals this value, so the empty default matches no
	 * row ID that has text.
	 */
	private String blinkingID = "";
	/**
	 * Animation of the row that last started blinking. The delayed start and stopBlinking both act
	 * on whatever this field holds when they run.
	 */
	private AnimationDrawable aniDrawable = null;
	
	public MainAdapter_New(Context c, Handler hdr) {

		inflater = LayoutInflater.from(c);
		list = new ArrayList<String>();
		camInfo = new CamInfo();
		camInfo.initial();
		mCtx = c;
		mHandler = hdr;
	}

	/**
	 * Refreshes the cached list reference so getView sees the new entry.
	 */
	public void addItem(String[] item) {
		camInfo.addItem(item);
		list = camInfo.getList();
	}

	public int getCount() {
		return camInfo.getCount();
	}

	public Object getItem(int position) {
		return camInfo.getItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Parses the entry's first character as the view type, so "2..." gives 2. An entry that
		// does not start with a digit throws NumberFormatException.
		return Integer.valueOf(list.get(position).substring(0, 1));
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// The entry needs at least four fields, because index 3 is read below.
		final String[] cam_info = list.get(position).split("<s>");
		final String fst = cam_info[0].substring(0, 1);

			// Views are inflated only for a new row. A recycled row gets its holder back from the
			// tag, so every property is set again below.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.list_row_new, parent, false);

				holder = new ViewHolder();
				holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl_row);
				holder.imgPic = (ImageView) convertView.findViewById(R.id.img_pic);
				holder.txtID_Name = (TextView) convertView.findViewById(R.id.txt_name);
				holder.imgView = (ImageView) convertView.findViewById(R.id.img_hd);
				holder.txtStatus = (TextView) convertView.findViewById(R.id.txt_online_status);
				holder.rl2 = (RelativeLayout) convertView.findViewById(R.id.rl_btn_configure);
				holder.btnConf = (ImageButton) convertView.findViewById(R.id.btn_configure);
				holder.vwDel = (TextView) convertView.findViewById(R.id.view_delete);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Clears the text and background that a recycled row keeps from the position it showed
			// before.
			holder.txtID_Name.setText("");
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (Func.getSystemVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				holder.imgPic.setBackground(new ColorDrawable(Color.TRANSPARENT));
			} else {
				holder.imgPic.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			holder.rl.getLayoutParams().width = device_w;
			holder.rl.getLayoutParams().height = row_height;


			// =========pic=========
			holder.imgPic.getLayoutParams().width = img1_w;
			holder.imgPic.getLayoutParams().height = img1_h;
			String path = EZ_SEE_FOLDER + cam_info[0] + ".jpg";
			File imgFile = new File(path);

			// When the file exists it is decoded from disk on every bind. Otherwise the default
			// picture is used.
			if (imgFile != null && imgFile.exists()) {
				if (Func.getSystemVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.imgPic.setBackground(Drawable.createFromPath(path));
				} else {
					holder.imgPic.setBackgroundDrawable(Drawable.createFromPath(path));
				}
			} else {
				holder.imgPic.setBackgroundResource(R.drawable.m15_pic);
			}

			// =========text===========
			String stemp = String.format("%s\n%s", cam_info[0], cam_info[3]);
			holder.txtID_Name.getLayoutParams().width = btn_width - img2_w;
			holder.txtID_Name.getLayoutParams().height = row_height / 2;
			holder.txtID_Name.setText(stemp);
			holder.txtID_Name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textDp);

			holder.imgView.getLayoutParams().width = img2_w;
			holder.imgView.getLayoutParams().height = img2_h;
			holder.txtStatus.getLayoutParams().width = btn_width - img2_w;
			holder.txtStatus.getLayoutParams().height = row_height / 2;
			// Cleared so a recycled row does not keep an earlier "online" label. The label is set
			// again below only for IDs listed in CamOnlineStatus.
			holder.txtStatus.setText(Html.fromHtml(""), BufferType.SPANNABLE);
			holder.txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textDp);
			// ==========2 buttons=============
			holder.rl2.getLayoutParams().width = img2_w;
			holder.btnConf.getLayoutParams().width = img3_sz;
			holder.btnConf.getLayoutParams().height = img3_sz;
			// The delete view is half the text column wide and twice the row height.
			holder.vwDel.getLayoutParams().width = (btn_width - img2_w) / 2;
			holder.vwDel.getLayoutParams().height = row_height * 2;
			holder.vwDel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textDp);

			// Type "2" rows get the badge and the configure button. Other rows make both
			// transparent and clear the status.
			if (fst.equals("2")) {
				holder.imgView.setBackgroundResource(R.drawable.hd);
				holder.btnConf.setBackgroundResource(R.drawable.btn_configure);
			} else {
				holder.txtStatus.setText("");
				holder.imgView.setBackgroundColor(Color.TRANSPARENT);
				holder.btnConf.setBackgroundColor(Color.TRANSPARENT);
			}

			CamOnlineStatus status = CamOnlineStatus.getInstance();
			if (status.onlineIDs.contains(cam_info[0])) {
				holder.txtStatus.setText(Html.fromHtml(Func.getString(mCtx, R.string.online)), BufferType.SPANNABLE);
			}

			// Replaces the badge with the blinking animation. start is posted to the Handler 100
			// ms later instead of being called during getView.
			if (cam_info[0].equals(blinkingID)) {
				holder.isBlinking = true;
				holder.imgView.setBackgroundResource(R.drawable.blinking_anim);
				aniDrawable = (AnimationDrawable) holder.imgView.getBackground();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						aniDrawable.start();
					}
				}, 100);
				
			} else if (cam_info[0].equals(blinkingID)) {
				if (aniDrawable != null) {
					aniDrawable.stop();
					aniDrawable.selectDrawable(1);
				}
			}
			
			// New listeners are made on each bind, so a recycled row reports its current position
			// and holder.
			MainTouchListener tl = new MainTouchListener(position, mHandler, holder);
			holder.imgPic.setOnTouchListener(tl);
			holder.txtID_Name.setOnTouchListener(tl);
			holder.txtStatus.setOnTouchListener(tl);
			holder.btnConf.setOnClickListener(new ClickConfigureListener(mHandler, position));
			holder.vwDel.setOnClickListener(new ClickDeleteListener(mHandler, position, holder));
			
			System.gc();
		return convertView;
	}

	public void removeAll() {
		list.clear();
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById. isBlinking is set when the
	 * row is bound as the blinking one.
	 */
	public static class ViewHolder {

		public RelativeLayout rl = null;
		public ImageView imgPic = null;
		public TextView txtID_Name = null;
		public ImageView imgView = null;
		public TextView txtStatus = null;
		public RelativeLayout rl2 = null;
		public ImageButton btnConf = null;
		public TextView vwDel = null;

		public boolean isBlinking = false;
	}

	/**
	 * Example with w=1080, h=1800 and density 3. row_height=300, img1_h=300, img1_w=300*16/9=533,
	 * which is not above 540, so no cap applies. btn_width=547, btn_widthDp=(int)(182.3+0.5)=182,
	 * textDp=13. img2_h=75, img2_w=75*122/64=142, img3_sz=75.
	 */
	public void getDeviceSize(Context ctx, int w, int h) {

		float scale = ctx.getResources().getDisplayMetrics().density;
		device_w = w;
		// six rows fit the given height
		row_height = h / 6;
		img1_h = row_height;
		img1_w = img1_h * 16 / 9;
		// Caps the picture at half the width and recomputes the height to keep 16:9.
		if (img1_w > device_w / 2) {
			img1_w = device_w / 2;
			img1_h = img1_w * 9 / 16;
		}
		btn_width = device_w - img1_w;
		// Converts pixels to dp, with the 0.5 rounding to nearest.
		btn_widthDp = (int) (btn_width / scale + 0.5f);
		textDp = btn_widthDp / 14;

		img2_h = row_height / 4;
		img2_w = img2_h * 122 / 64;
		img3_sz = img2_h;
	}
	
	/**
	 * Takes effect only when getView next binds the row with this ID.
	 */
	public void setBlinkingID(String camID) {
		blinkingID = camID;
	}

	/**
	 * Clears the ID and stops the animation only while one is running. selectDrawable(1) leaves
	 * the animation's second frame showing.
	 */
	public void stopBlinking() {
		if (aniDrawable != null && aniDrawable.isRunning()) {
			blinkingID = "";
			aniDrawable.stop();
			aniDrawable.selectDrawable(1);
		}
	}
}
