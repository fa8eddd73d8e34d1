/*
 * Reacts to geofence transitions. For each triggering geofence, whose request ID serves as the
 * camera ID, it sends two protocol commands through the application object, then posts one local
 * broadcast. A listener registered on every event waits for a reply containing
 * TalitorCMD_SetExt_PARAM:2. It posts a notification when the camera's stored notification setting
 * is true, then unregisters itself. That listener reads the transition, context and preference
 * manager fields that onReceive and handleEvent set, so it reflects the most recent event.
 */
package com.velravia;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.config.Talitor_Command;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.StringCommand;

import ez.see.R;

import java.util.List;
import java.util.Locale;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;

public class GeofenceReceiver extends BroadcastReceiver
{
    static final String 		TAG = "GeofenceReceiver";
	Context						mCtx;
	/**
	 * Created once per receiver object and reused for each event; each call adds the category to
	 * it again.
	 */
	Intent						broadcastIntent = new Intent();
	NtilApplication 			ntilApp;
	PrefManager					prefMgr;
	/**
	 * Kept in a field because the reply listener picks the notification text from it after
	 * handleEvent has returned.
	 */
	int							transition;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
            mCtx = context;
            broadcastIntent.addCategory(GeofenceConstants.CATEGORY_LOCATION_SERVICES);
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // Only events without an error set ntilApp and prefMgr, which handleEvent and the
            // listener both need.
            if (geofencingEvent.hasError())
                handleError(geofencingEvent);
            else {
            	ntilApp = (NtilApplication)mCtx.getApplicationContext();
            	prefMgr = new PrefManager(mCtx, mCtx.getResources().getString(R.string.name_sharepreferences));
                handleEvent(geofencingEvent);
            }
		}
	}

	private void handleError(GeofencingEvent geofencingEvent) {

    }

    private void handleEvent(GeofencingEvent geofencingEvent) {
    	String	sCamId;
    	// Both entries start empty. A transition other than enter or exit leaves them unchanged,
    	// which can mean the values from an earlier geofence in the loop. Empty entries are not
    	// sent.
    	String	cmds[] = {"", ""};

    	// Added on every event. It is removed after a matching reply.
    	ntilApp.addC2CListener(c2CListener);
		// Get the transition type.
        transition = geofencingEvent.getGeofenceTransition();

        // Get the geofences that were triggered. A single event can trigger multiple geofences.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence geofence : triggeringGeofences) {
            sCamId = geofence.getRequestId();
            switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:	//圍內
            	// Each command is the command prefix followed by a two-digit parameter: entering
            	// sends 00 to CMD_SET_INTR and 02 to CMD_SET_SIREN, while exiting sends 01 and 03.
            	cmds[0] = String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_INTR, "00");
            	cmds[1] = String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, "02");
            	break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:		//圍外
            	cmds[0] = String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_INTR, "01");
            	cmds[1] = String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, "03");
            	break;
            }

            for (String cmd: cmds) {
	            if (!cmd.equals("")) {
	            	// The peer address is the camera ID plus a fixed domain, and the account and
	            	// password are read from preferences stored under that ID.
	            	ntilApp.CPlatformSendProtocolCommand(sCamId + "@talitor.norvevia.net", prefMgr.readACC(sCamId), prefMgr.readPW(sCamId), cmd);
	            }
	        }
        }

		// Sent once per event, after all geofences are handled, through the in-process
		// LocalBroadcastManager.
		broadcastIntent.setAction(GeofenceConstants.ACTION_GEOFENCE_TRANSITION)
		.addCategory(GeofenceConstants.CATEGORY_LOCATION_SERVICES);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcastIntent);
    }

	/**
	 * Supplies the notification title: enter and exit use string resources, while dwell and other
	 * values get fixed English text.
	 */
	private String getTransitionString(int transitionType) {
		String transitionString = null;
    	switch (transitionType) {
    	case Geofence.GEOFENCE_TRANSITION_ENTER:    //圍內
    		transitionString = Func.getString(mCtx, R.string.prox_in);
            break;
    	case Geofence.GEOFENCE_TRANSITION_EXIT:     //圍外
    		transitionString = Func.getString(mCtx, R.string.prox_out);
            break;
    	case Geofence.GEOFENCE_TRANSITION_DWELL:
    		transitionString = "dwell geofence";
    		break;
    	default:
    		transitionString = "Transisation unknown";
		}
		return transitionString;
	}

	private void releaseObj() {
		ntilApp = null;
		prefMgr = null;
	}

	/**
	 * As an inner instance, this listener reads the receiver's transition, mCtx and prefMgr
	 * fields, and only receiveCommand acts on what arrives.
	 */
	private C2CListener c2CListener = new C2CListener() {

        @Override
        protected void receiveMessage(C2CEvent event) {
            String strLine = ""+event.getLine();
        }

        @Override
        protected void receiveAudio(MediaFrame mediaFrame) {
        }

        @Override
        protected void receiveVideo(MediaFrame mediaFrame) {
        }

        @Override
        protected void receiveCommand(C2CChannel channel, C2CCommand command) {
            if (channel instanceof ProtocolChannel && command instanceof StringCommand) {
            	String	sCamId = ((ProtocolChannel) channel).getPeerId();
                String cmd = ((StringCommand) command).getCommand();
                
                Log.d(TAG, "<<< receiveCommand: " + cmd);
                // Keeps the first eight characters of the peer ID, matching the camera ID that
                // handleEvent addressed with the domain appended.
                sCamId = sCamId.substring(0, 8);
                if (cmd.contains("TalitorCMD_SetExt_PARAM:2")) {
                	// A notification is posted only when the stored setting for this camera reads
                	// true. Entering reports alt_off and exiting reports alt_on.
                	if (Boolean.valueOf(prefMgr.readNotification(sCamId))) {
		            		switch (transition) {
			            	case Geofence.GEOFENCE_TRANSITION_ENTER:	//圍內
			            		sendNotification(transition, Func.getString(mCtx, R.string.alt_off));
			            		break;
			            	case Geofence.GEOFENCE_TRANSITION_EXIT:		//圍外
			            		sendNotification(transition, Func.getString(mCtx, R.string.alt_on));
			            		break;
		            		}
                	}
                	// Removed after the matching reply, whether notifications are on or off. The
                	// listener stays registered only when no matching reply arrives.
                	ntilApp.removeC2CListener(c2CListener);
                }
            }
        }
    };

	/**
	 * Tapping the notification opens MainActivity above its declared parent stack. The fixed ID 0
	 * makes each geofence notification replace the one shown, and the channel is created on
	 * Android O and later.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendNotification(int transitionType, String content) {
        NotificationCompat.Builder	builder = null;
        int							notifyID = 0;
        Intent						i = new Intent(mCtx, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mCtx);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(i);

        PendingIntent notificationPendingIntent =
        	stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager =
                (NotificationManager)mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel
        String	NOTIFICATION_CHANNEL_ID = "my_channel_id_02";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,                   // Channel ID
                    "Geofence",                                          // Channel name
                    NotificationManager.IMPORTANCE_HIGH);      // Importance
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Build a notification by builder
	    builder = new NotificationCompat.Builder(mCtx, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_launcher))
                .setContentTitle(getTransitionString(transitionType))
                .setContentText(content)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentIntent(notificationPendingIntent);

        // Send notification when it is built
        notificationManager.notify(notifyID, builder.build());
    }
}
