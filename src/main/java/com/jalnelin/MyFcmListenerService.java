/*
 * Handles incoming Firebase data messages by matching the first eight characters of the "msg"
 * entry against field 0 of each stored preference record. For the first matching record whose
 * field 4 is "true", it posts a notification, prepends the message to a log file on a new thread
 * and saves it through the preference manager. The static prefMgr is created in msgProcessing and
 * cleared in saveGcmMsg, so those two must run in that order. numMsgs carries a running count into
 * each notification's number.
 */
package com.jalnelin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ez.see.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import ntil.hikari.Func;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;

public class MyFcmListenerService extends FirebaseMessagingService
{
    static PrefManager	prefMgr;
    static String[]		pref_data;
    static File			logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EZ-SEE/", "AltLog.txt");
    /**
     * Static, so the number shown keeps rising across messages for as long as the process lives;
     * nothing here resets it.
     */
    static int			numMsgs = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String	msg = "";

        // A message whose data map is empty is ignored, so no notification, log entry or saved
        // message results.
        if (message.getData().size() > 0) {
            msg = message.getData().get("msg");
            msgProcessing(msg);
        } else
            return;
    }

    private void msgProcessing(String msg) {
        // Rebuilt for every message; saveGcmMsg later uses this same static reference and then
        // clears it.
        prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
        // ReadData fills this buffer. Field 0 is compared with the message prefix, field 3 goes
        // into the text, and field 4 must be "true".
        pref_data = new String[prefMgr.getItemCount()];
        int count = prefMgr.Count();
        for (int i = 0; i < count; i++) {
            // A record matches when its field 0 equals the message's first eight characters. A
            // match whose field 4 is not "true" lets the loop go on, while the first notifying
            // match ends it.
            if (prefMgr != null && pref_data != null && prefMgr.ReadData(i, pref_data) && msg.substring(0, 8).equals(pref_data[0])) {
                if (pref_data[4].equals("true")) {
                    String	new_msg;
                    // Under the zh_TW locale, field 3 comes before the alert text; under any other
                    // locale it comes after. In both cases the full message follows on a new line.
                    if (Locale.getDefault().toString().equals("zh_TW"))
                        new_msg = String.format("%s %s!\n%s", pref_data[3], Func.getString(this, R.string.intruder_alt), msg);
                    else
                        new_msg = String.format("%s %s!\n%s", Func.getString(this, R.string.intruder_alt), pref_data[3], msg);
                    sendNotification(new_msg);
                    saveGCM2File(msg);
                    saveGcmMsg(msg);
                    break;
                }
            }
        }
    }
    //Displaying a notification with the push message
    private void sendNotification(String message) {
        NotificationCompat.Builder		builder = null;
        int								notifyID = 0;
        NotificationManager				notificationManager;
        Intent							i = new Intent(this, MainActivity.class);

        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for this same
        // intent and makes a new one for each notification.
        PendingIntent pi = PendingIntent.getActivity(this, notifyID, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // Create notification channel
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String	NOTIFICATION_CHANNEL_ID = "my_channel_id_01";
        // Channels exist from Android O. On those versions the channel's importance and vibration
        // settings apply in place of the builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,                   // Channel ID
                "Notifications",                           // Channel name
                NotificationManager.IMPORTANCE_HIGH);      // Importance
            // The values are milliseconds: wait 100, vibrate 1000, pause 300, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[] {100, 1000, 300, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID) // Build a notification by builder
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.gcm_small_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setNumber(++numMsgs)
                .setContentIntent(pi)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[] {100, 1000, 300, 1000});

        // ID 0 is used each time, so a new alert replaces the one shown instead of stacking, while
        // setNumber carries the running count.
        notificationManager.notify(notifyID, builder.build());              // Send notification when it is built
    }

    // Prepends the message to the log file unless it is already there
    private static synchronized void writeToFile(String msg) {
        RandomAccessFile		logRAF = null;
        byte[]					sData = null;
        String					strTmp;

        try {
        	// The whole file is read into memory and then rewritten from offset 0: the new line
        	// first, then the old content, so the newest entry is on top. For example, a file
        	// "b\n" with msg "a" becomes "a\nb\n". Because contains is a substring test, a msg
        	// already found anywhere in the file is not added, and the old bytes are written back
        	// over themselves.
        	logRAF = new RandomAccessFile(logFile, "rws");
        	if ((int)logRAF.length() > 0) {
        		sData = new byte[(int)logRAF.length()];
        		logRAF.readFully(sData);
        		strTmp = new String(sData);
        		logRAF.seek(0);
        		if (!strTmp.contains(msg))
        			logRAF.writeBytes(msg + "\n");
        		logRAF.write(sData);
        	} else {
        		logRAF.seek(0);
        		logRAF.writeBytes(msg + "\n");
        	}

           	logRAF.close();
        	System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Each message gets its own thread, which keeps file I/O off the messaging callback.
     * writeToFile is static synchronized, so concurrent writes take turns.
     */
    private void saveGCM2File(String str) {
		class OneShotTask implements Runnable {
			String str;
			OneShotTask(String s) { str = s; }
			public void run() {
				writeToFile(str);
			}
		}
    	Thread	task = new Thread(new OneShotTask(str));
		task.start();
	}
    
    /**
     * Nothing happens when prefMgr is already null. Clearing it after saving ends the use that
     * msgProcessing began.
     */
    private void saveGcmMsg(String msg) {
    	if (prefMgr != null) {
    		prefMgr.saveNotificationMsg(msg);
    		prefMgr = null;
    	}
    }
}
