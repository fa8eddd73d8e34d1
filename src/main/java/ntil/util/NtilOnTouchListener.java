/*
 * Holds a row position, a path string, a LinearLayout and a handler with down and up messages.
 * onTouch returns false for every event, so the touch is not consumed and the view's own handling,
 * such as click listeners, still runs.
 */
package ntil.util;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class NtilOnTouchListener implements View.OnTouchListener {

	public Handler mHandler;
	public Message MsgDown;
	public Message MsgUP;
	public int position;
	public String mStr;
	public LinearLayout mll;

	public NtilOnTouchListener(){

	}

	public NtilOnTouchListener(int m_position, String filepath, LinearLayout m_linearlayout){

		this.position = m_position;
		this.mStr = filepath;
		this.mll = m_linearlayout;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public void registerActionCallback(Handler mHandler, Message mMessage_down,
			Message mMessage_up) {

		this.mHandler = mHandler;
		this.MsgDown = mMessage_down;
		this.MsgUP = mMessage_up;
	}

}
