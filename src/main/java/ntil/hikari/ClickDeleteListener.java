/*
 * Click listener for a row's delete control: it hides the clicked view, shows that row's configure
 * button again, and posts a DELETE_CLICK message with the row position to the Handler.
 */
package ntil.hikari;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ClickDeleteListener implements View.OnClickListener {

	Handler mHdr;
	int mPos;
	MainAdapter_New.ViewHolder viewHolder;

	public ClickDeleteListener(Handler handler, int position, MainAdapter_New.ViewHolder holder) {
		mHdr = handler;
		mPos = position;
		viewHolder = holder;
	}

	@Override
	public void onClick(View v) {
		// The views are swapped before the message is posted, so the row reverts on screen even
		// before the Handler acts on the delete.
		v.setVisibility(View.INVISIBLE);
		viewHolder.btnConf.setVisibility(View.VISIBLE);
		// 2: delete item
		sendMessage(RowEvent.DELETE_CLICK, mPos);
	}

	private void sendMessage(int what, int pos) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = pos;
		mHdr.sendMessage(msg);
	}

}
