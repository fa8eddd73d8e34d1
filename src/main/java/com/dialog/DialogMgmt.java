/*
 * Creates and shows dialogs on behalf of one activity. The two alert dialogs are built once, kept
 * in dialogPool by DialogID and given new buttons and a new message on every show. The custom
 * dialog is rebuilt on each call and dismissed by a daemon timer whose task hops back to the UI
 * thread. The select dialog is built per call and reports the chosen row to the activity, which
 * must implement SelectDialogListener.
 */
package com.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import ez.see.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import ntil.hikari.Func;

public class DialogMgmt {
	private Activity activity;
	private CustomDialog customDialog;
	private Timer dismissTimer;
	
	public enum DialogID {
		AlertDialog, 
		AlertDialogNoTitle,
		ProgressDialog,
		CustomDialog,
		SelectDialog
	}
	/**
	 * Holds at most one dialog per DialogID; only the two alert variants are ever put here.
	 */
	HashMap<DialogID, Dialog> dialogPool;
	
	public DialogMgmt(Activity activity) {
		this.activity = activity;
		dialogPool = new HashMap<DialogID, Dialog>();
	}
	
	public Dialog onCreateDialog(int id) {
		// The int id is the enum ordinal, e.g. 3 gives CustomDialog; ids outside 0..4 throw
		// ArrayIndexOutOfBoundsException, and an id never pooled returns null.
		DialogID dialogID = DialogID.values()[id];
		return dialogPool.get(dialogID);
	}
	
	public void onPrepareDialog(int id, Dialog dialog) {
		
	}
	
	public void showAlertDialog(String message, 
							    final DialogInterface.OnClickListener positivelistener) {
		AlertDialog alertDialog = (AlertDialog) dialogPool.get(DialogID.AlertDialogNoTitle);
		if(alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			alertDialog = builder.create();
			dialogPool.put(DialogID.AlertDialogNoTitle, alertDialog);
		}

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Done", positivelistener);
		
		alertDialog.setMessage(message);
		alertDialog.show();
	}
	
	public void showAlertDialogWithTitle(String title, 
										 String message, 
										 final DialogInterface.OnClickListener positiveListener, 
										 final DialogInterface.OnClickListener negativeListener) {
		AlertDialog alertDialog = (AlertDialog) dialogPool.get(DialogID.AlertDialog);
		if(alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			alertDialog = builder.create();
			dialogPool.put(DialogID.AlertDialog, alertDialog);
		}

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "111", 
							  positiveListener);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "222", 
							  negativeListener);
		// With a null title, a reused dialog keeps any title and icon set by an earlier call.
		if(title != null) {
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle(title);
		}
		
		alertDialog.setMessage(message);

		if(title != null) {
			alertDialog.setTitle(title);
		}
		
		alertDialog.show();
	}
	
	public void showCustomDialog(int type, long duration, String app_id) {
		// Clears the previous dialog and its timer first, so startTimer below finds no timer and
		// schedules a fresh one.
		dismissCustomDialog();
		
		customDialog = (CustomDialog) dialogPool.get(DialogID.CustomDialog);
		
		// An empty app_id picks the constructor without it; a null app_id throws here.
		if(app_id.length() == 0) {
			customDialog = new CustomDialog(activity, type, duration);
		} else {
			customDialog = new CustomDialog(activity, type, duration, app_id);
		}
		customDialog.show();
		startTimer(duration);
	}
	
	public void dismissCustomDialog() {
		if(customDialog != null) {
			customDialog.dismiss();
			customDialog = null;
		}
		
		stopTimer();
	}
	
	public void startTimer(long duration) {
		// A timer already pending is kept, so its earlier deadline stands.
		if(dismissTimer == null) {
			dismissTimer = new Timer(true);
			dismissTimer.schedule(new DismissTimerTask(), duration);
		}
	}
	
	public void stopTimer() {
		if(dismissTimer != null) {
			dismissTimer.cancel();
			// A cancelled Timer cannot schedule again, so the reference is dropped and startTimer
			// builds a new one.
			dismissTimer = null;
		}
	}
	
	public class DismissTimerTask extends TimerTask {
		@Override
		public void run() {
			// The TimerTask runs on the timer thread, while the dialog must be dismissed on the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissCustomDialog();
				}
			});
		}		
	}
	
	
	
	public void showSelectDialog(final String[] strData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
		for(String data : strData) {
			arrayAdapter.add(data);
		}
		
		builder.setNegativeButton(Func.getString(activity, R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into strData; the cast throws ClassCastException if the
				// activity does not implement SelectDialogListener.
				SelectDialogListener selectDialogListener = (SelectDialogListener) activity;
				selectDialogListener.onFinishSelectDialog(which);
			    dialog.dismiss();
			}
		});

		builder.show();		
	}
	public interface SelectDialogListener {
		void onFinishSelectDialog(int which);
	}
	
}
