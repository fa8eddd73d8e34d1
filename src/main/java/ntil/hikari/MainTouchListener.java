/*
 * Tells a tap from a long press on a row's picture and text views. ACTION_DOWN posts mRun after
 * MIN_DURATION ms. A release before then removes mRun, and the tap either hides a visible delete
 * view or sends SINGLE_CLICK with the row position. If mRun fires while the press is still long,
 * it swaps the configure button for the delete view.
 */
package ntil.hikari;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class MainTouchListener implements View.OnTouchListener { 
	
    private int mPos;
    private Handler mHdr;
    
    private boolean isLong;
    private long touchStartTime;
    /**
     * Milliseconds. Used both as the delay for mRun and as the tap-versus-long-press threshold.
     */
    private static final int MIN_DURATION = 1000;
    
    MainAdapter_New.ViewHolder viewHolder;
	
	public MainTouchListener(int pos, Handler hdr, MainAdapter_New.ViewHolder vh) {
		mPos = pos;
		mHdr = hdr;
		viewHolder = vh;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		 long clickDuration = 0;
		 
		 switch(event.getAction()) {
		 	 case MotionEvent.ACTION_DOWN:
		 		isLong = true;
		 		touchStartTime = Calendar.getInstance().getTimeInMillis();
				mHdr.postDelayed(mRun, MIN_DURATION);
		 		break;
		 	 case MotionEvent.ACTION_UP:
		 		clickDuration = Calendar.getInstance().getTimeInMillis() - touchStartTime;
		 		// A release after 1000 ms or more does nothing here, because mRun has already
		 		// shown the delete view.
		 		if (clickDuration < MIN_DURATION) {
		 			isLong = false;
		 			mHdr.removeCallbacks(mRun);
		 			if (viewHolder.vwDel.getVisibility() == View.VISIBLE) {
		 				viewHolder.vwDel.setVisibility(View.INVISIBLE);
		 				viewHolder.btnConf.setVisibility(View.VISIBLE);
		 			} else 
		 				sendMsg(RowEvent.SINGLE_CLICK, mPos);
		 		} 
		 		break;
		 	// Clearing isLong makes a still-pending mRun do nothing, even though it is not
		 	// removed.
		 	case MotionEvent.ACTION_CANCEL:
		 		isLong = false;
		 		break;
		 }
		 
		 // Consuming every event, ACTION_DOWN included, is what makes the matching ACTION_UP reach
		 // this listener.
		 return true;
	}
	
	
	private Runnable mRun = new Runnable() {
		
		@Override
		public void run() {
			if (isLong) {
				viewHolder.vwDel.setVisibility(View.VISIBLE);
				viewHolder.btnConf.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	/**
	 * arg1 carries the row position and what carries the event code.
	 */
	private void sendMsg(int what, int pos) {
		
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = pos;
		mHdr.sendMessage(msg);
	}

}
