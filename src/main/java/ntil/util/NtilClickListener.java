/*
 * Turns a view click into a Handler message whose what comes from the registered message and whose
 * arg1 is the stored position. registerCallback must run first, or onClick throws
 * NullPointerException.
 */
package ntil.util;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class NtilClickListener implements View.OnClickListener {

	public Handler mhandle;
	public Message mmessage;
	public int position;
	public String mstring;

	public NtilClickListener(){

	}

	public NtilClickListener(int m_position, String filepath_desc){

		this.position = m_position;
		this.mstring = filepath_desc;
	}
	
	@Override
	public void onClick(View v) {
		Message m = mhandle.obtainMessage();

		m.what = mmessage.what;
		m.arg1 = position;
		mhandle.sendMessage(m);
	}
	
	public void registerCallback(Handler mHandler, Message mMessage) {
		this.mhandle = mHandler;
		this.mmessage = mMessage;
	}
}
