/*
 * Runs on the watch, turning messages and data items from the paired device into notifications,
 * local broadcasts and outgoing control messages over the Wearable API. A meeting-started message
 * posts an in-session notification that opens WearInSessionActivity and answers with a presence
 * message. A leave-status message or a peer disconnect cancels that notification. Mute-status data
 * items are stored and rebroadcast locally. ACTION_MUTE and ACTION_LEAVE intents, from the
 * activity or the notification's Leave action, reach onStartCommand and send control messages from
 * an AsyncTask that connects its own GoogleApiClient. The three instance fields hold state between
 * these callbacks and reset to their initial values if the service is recreated.
 */
package com.seltaren.android.gotomeeting.wearable.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.util.Log;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.gotomeeting.wearable.ui.activities.WearInSessionActivity;
import com.seltaren.android.gotomeeting.wearable.util.WearWearableCommUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WearListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks {
    /**
     * ACTION_MUTE_UPDATED is a local broadcast that WearInSessionActivity listens for; ACTION_MUTE
     * and ACTION_LEAVE are intent actions this service sends to itself through startService or a
     * PendingIntent.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.seltaren.gotomeeting.broadcast.";
    public static final String ACTION_MUTE_UPDATED = BROADCAST_ACTION_PREFIX
            + "MUTE";
    private static final String ACTION_PREFIX = "com.seltaren.android.gotomeeting.";
    public static final String ACTION_MUTE = ACTION_PREFIX + "ACTION_MUTE";
    public static final String ACTION_LEAVE = ACTION_PREFIX + "ACTION_LEAVE";
    public static final String EXTRA_MUTE_STATE = "EXTRA_MUTE_STATE";
    public static final String EXTRA_MEETING_SUBJECT = "EXTRA_SUBJECT";
    /**
     * Both notification ids are cancelled when the peer disconnects.
     */
    private static final int INSESSION_NOTIFICATION_ID = 42;
    private static final int UPCOMING_NOTIFICATION_ID = 43;

    /**
     * Meeting-started and leave-status arrive as messages and mute-status arrives as a data item;
     * mute-control, leave-control and presence are paths this service sends on.
     */
    private static final String PATH_MEETING_STARTED = "/control/meeting_started";
    private static final String PATH_LEAVE_STATUS = "/status/leave";
    private static final String PATH_MUTE_STATUS = "/status/mute";
    private static final String PATH_MUTE_CONTROL = "/control/mute";
    private static final String PATH_LEAVE_CONTROL = "/control/leave";
    private static final String PATH_WEARABLE_PRESENCE = "/status/present";

    /**
     * Fetched lazily, so it may still be null when a leave arrives; each cancel site checks for
     * null and falls back to a fresh getSystemService call.
     */
    private NotificationManager _notificationManager;

    /**
     * Set from the second line of the meeting-started payload; used as the notification text and
     * passed to the activity as EXTRA_MEETING_SUBJECT.
     */
    private String _meetingSubject = null;

    /**
     * Latest state reported by the paired device; handleMuteAction reads it to decide which state
     * to request.
     */
    private byte _lastMuteState = MuteState.SELF_MUTED;

    /**
     * Byte codes used in the "mute" data map field, in the ACTION_MUTE_UPDATED extra and in the
     * activity's state.
     */
    public static final class MuteState {
        public static final byte UNMUTED = 0, SELF_MUTED = 1,
                ORGANIZER_MUTED = 2;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Wearable", "WearLaunchListenerService#onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Wearable", "WearLaunchListenerService#onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips action dispatch and goes straight to the superclass.
        if( intent == null ) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Any action other than mute or leave is ignored and only reaches the superclass.
        String action = intent.getAction();
        if( ACTION_MUTE.equals(action) )
            handleMuteAction();
        else if( ACTION_LEAVE.equals(action) )
            handleLeaveAction();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPeerConnected( Node peer ) {
        super.onPeerConnected(peer);
        Log.d("Wearable", "Peer connected!");
    }

    @Override
    public void onPeerDisconnected( Node peer ) {
        super.onPeerDisconnected(peer);
        Log.d("Wearable", "Peer disconnected!");
        // The manager may not have been fetched yet if no meeting-started message came in. Once
        // both notifications are cancelled, the service stops itself because there is no peer left
        // to talk to.
        if( _notificationManager == null )
            _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        _notificationManager.cancel(INSESSION_NOTIFICATION_ID);
        _notificationManager.cancel(UPCOMING_NOTIFICATION_ID);
        stopSelf();
    }

    @Override
    public void onDataChanged( DataEventBuffer dataEvents ) {
        Log.d("Wearable", "onDataChanged");
        for( DataEvent ev : dataEvents ) {
            // Only changed items are handled, so deletions of the mute-status item are ignored.
            if( ev.getType() == DataEvent.TYPE_CHANGED ) {
                DataMapItem item = DataMapItem.fromDataItem(ev.getDataItem());
                if( PATH_MUTE_STATUS.equals(item.getUri().getPath()) ) {
                    byte muteState = item.getDataMap().getByte("mute");
                    Log.d("Wearable", "muteState = " + muteState);
                    // Stored before broadcasting so that a mute tap made after this update toggles
                    // from the new state.
                    _lastMuteState = muteState;
                    Intent mutedIntent = new Intent(ACTION_MUTE_UPDATED);
                    mutedIntent.putExtra(EXTRA_MUTE_STATE, muteState);
                    // Sent through LocalBroadcastManager, so only receivers in this app, such as
                    // WearInSessionActivity's, get it.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mutedIntent);
                }
            }
        }
    }

    @Override
    public void onMessageReceived( MessageEvent messageEvent ) {
        if( PATH_MEETING_STARTED.equals(messageEvent.getPath()) ) {
            _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // the data is a line separated list, where the first value is the user's role in the meeting, and the second value is the meeting title
            String[] dataArray = new String(messageEvent.getData()).split("\\n");
            String role = dataArray[0];
            _meetingSubject = dataArray.length > 1 ? dataArray[1] : "";

            Notification notification;
            // The role is compared case-sensitively with "Organizer"; only non-organizers get a
            // Leave action on the notification.
            if( role != null )
                notification = buildInSessionNotification(role.equals("Organizer"));
            else
                notification = buildInSessionNotification(true); // no role given, fall back to the organizer notification

            _notificationManager.notify(INSESSION_NOTIFICATION_ID,
                    notification);
            Log.d("Wearable", "notified meeting start for " + _meetingSubject);
            // Each meeting-started message triggers a presence reply describing this device.
            sendWearablePresence();
        } else if( PATH_LEAVE_STATUS.equals(messageEvent.getPath()) ) {
            Log.d("Wearable", "got leave meeting message");
            // Cancels the in-session notification, even when the manager field was never set in
            // this service instance.
            if( _notificationManager != null )
                _notificationManager.cancel(INSESSION_NOTIFICATION_ID);
            else {
                Log.w("Wearable",
                        "couldn't cancel notification (_notificationManager is null), getting new NotificationManager");
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(INSESSION_NOTIFICATION_ID);
            }
        }
    }

    @Override
    public void onConnected( Bundle connectionHint ) {
        Log.d("Wearable", "google api client connected");
    }

    @Override
    public void onConnectionSuspended( int cause ) {
    }

    private void sendWearablePresence() {

        // blockingConnect may not run on the main thread, so the connect and send happen in an
        // AsyncTask. The connect waits up to 30 seconds.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground( Void... params ) {
                GoogleApiClient client = null;
                client = new GoogleApiClient.Builder(WearListenerService.this)
                        .addApi(Wearable.API).build();
                ConnectionResult result = null;
                result = client.blockingConnect(30, TimeUnit.SECONDS);
                if( !result.isSuccess() )
                    Log.e("Wearable", "Failed to connect to GoogleApiClient.");
                else {

                    // The payload is six newline-terminated lines: manufacturer, model, brand,
                    // primary ABI, secondary ABI and SDK level.
                    StringBuilder sb = new StringBuilder();
                    sb.append(Build.MANUFACTURER).append("\n");
                    sb.append(Build.MODEL).append("\n");
                    sb.append(Build.BRAND).append("\n");
                    sb.append(Build.CPU_ABI).append("\n");
                    sb.append(Build.CPU_ABI2).append("\n");
                    sb.append(String.valueOf(Build.VERSION.SDK_INT))
                            .append("\n");

                    byte[] data = sb.toString().getBytes();
                    WearWearableCommUtil.sendAsync(client,
                            WearListenerService.PATH_WEARABLE_PRESENCE, data,
                            new WearWearableCommUtil.MessageSentListener() {
                                @Override
                                public void onMessageSent( boolean success ) {
                                    if( !success )
                                        Log.e("Wearable",
                                                "failed to send message!");
                                }
                            });
                }
                return null;
            }
        }.execute();
    }

    private void handleMuteAction() {
        // Runs on a background thread for the same blocking-connect reason as
        // sendWearablePresence.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground( Void... params ) {
                byte[] data = new byte[1];
                // Requests the opposite of the last known state. SELF_MUTED (1) or ORGANIZER_MUTED
                // (2) sends 0, which is UNMUTED; UNMUTED sends 1, which is SELF_MUTED. The watch's
                // own state only changes when the next mute-status data item arrives.
                data[0] = (byte) (_lastMuteState != MuteState.UNMUTED ? 0 : 1);
                Log.d("mute", "sending " + data[0]);
                GoogleApiClient client = null;
                client = new GoogleApiClient.Builder(WearListenerService.this)
                        .addApi(Wearable.API).build();
                ConnectionResult result = null;
                result = client.blockingConnect(30, TimeUnit.SECONDS);
                if( !result.isSuccess() )
                    Log.e("Wearable", "Failed to connect to GoogleApiClient.");
                else {
                    WearWearableCommUtil.sendAsync(client, PATH_MUTE_CONTROL,
                            data, new WearWearableCommUtil.MessageSentListener() {
                                @Override
                                public void onMessageSent( boolean success ) {
                                    if( !success )
                                        Log.e("Wearable",
                                                "failed to send message!");
                                }
                            });
                }
                return null;
            }
        }.execute();
    }

    private void handleLeaveAction() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground( Void... params ) {
                GoogleApiClient client = null;
                client = new GoogleApiClient.Builder(WearListenerService.this)
                        .addApi(Wearable.API).build();
                ConnectionResult result = null;
                result = client.blockingConnect(30, TimeUnit.SECONDS);
                if( !result.isSuccess() )
                    Log.e("Wearable", "Failed to connect to GoogleApiClient.");
                else {
                    // The leave control message carries no payload. Only a successful send cancels
                    // the notification and shows confirmation; on failure the notification stays
                    // and the error is only logged.
                    WearWearableCommUtil.sendAsync(client, PATH_LEAVE_CONTROL,
                            null, new WearWearableCommUtil.MessageSentListener() {
                                @Override
                                public void onMessageSent( boolean success ) {
                                    if( !success )
                                        Log.e("Wearable",
                                                "failed to send message!");
                                    else {
                                        if( _notificationManager != null )
                                            _notificationManager
                                                    .cancel(INSESSION_NOTIFICATION_ID);
                                        else {
                                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            notificationManager
                                                    .cancel(INSESSION_NOTIFICATION_ID);
                                        }
                                        // show the success confirmation animation
                                        Intent confActivity = new Intent(WearListenerService.this, ConfirmationActivity.class);
                                        confActivity.putExtra(
                                                ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                                                ConfirmationActivity.SUCCESS_ANIMATION);
                                        confActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(confActivity);
                                    }
                                }
                            });
                }
                return null;
            }
        }.execute();
    }

    private Notification buildInSessionNotification( boolean isOrganizer ) {
        Intent intent = new Intent(this, WearListenerService.class);
        intent.setAction(ACTION_MUTE);

        Intent inSessionIntent = new Intent(this, WearInSessionActivity.class);
        inSessionIntent.putExtra(EXTRA_MEETING_SUBJECT, _meetingSubject);
        // FLAG_UPDATE_CURRENT with request code 1000 refreshes the extras of any existing
        // PendingIntent, so the activity gets the current subject.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1000,
                inSessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // SIZE_LARGE is used only when the default locale equals Locale.GERMAN or Locale.GERMANY
        // exactly. For example, de_AT keeps the preset at 0.
        int presetSize = 0;
        Locale locale = Locale.getDefault();
        if( locale.equals(Locale.GERMAN) || locale.equals(Locale.GERMANY) )
            presetSize = Notification.WearableExtender.SIZE_LARGE;

        // The display intent makes the notification card show WearInSessionActivity, and maximum
        // priority places the card at the top.
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.card_icon)
                .setContentText(_meetingSubject)
                .extend(new Notification.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(
                                this.getResources(),
                                R.drawable.insession_background))
                        .setDisplayIntent(pendingIntent)
                        .setCustomSizePreset(presetSize))
                .setPriority(Notification.PRIORITY_MAX);
        
        // The Leave action starts this service with ACTION_LEAVE, which goes through
        // onStartCommand into handleLeaveAction. Request code 1002 keeps this PendingIntent
        // separate from the display intent.
        if( !isOrganizer ) {
            intent = new Intent(this, WearListenerService.class);
            intent.setAction(WearListenerService.ACTION_LEAVE);
            PendingIntent leavePendingIntent = PendingIntent.getService(this,
                    1002, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.leave_icon,
                    getString(R.string.Leave_Button_Text), leavePendingIntent);
        }
        return builder.build();
    }
}
