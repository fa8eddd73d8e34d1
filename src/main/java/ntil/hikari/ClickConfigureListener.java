/*
 * Click listener that posts a CONFIG_CLICK message, carrying the row position fixed when the
 * listener was built, to the given Handler.
 */
package ntil.hikari;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ClickConfigureListener implements View.OnClickListener {

	Handler mHandler;
	int mPos;

	public ClickConfigureListener(Handler handler, int position) {
		mHandler = handler;
		mPos = position;
	}

	@Override
	public void onClick(View v) {
		// 1: configure item
		sendMessage(RowEvent.CONFIG_CLICK, mPos);
	}

	private void sendMessage(int what, int pos) {
		Message msg = new Message();
		msg.what = what;
		// The Handler reads the row from arg1; the position is fixed at construction, so a reused
		// row needs a new listener.
		msg.arg1 = pos;
		mHandler.sendMessage(msg);
	}

}
