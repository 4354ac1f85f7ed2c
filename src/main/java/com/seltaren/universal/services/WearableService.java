/*
 * Links the meeting on the handheld to a paired wearable through the Wearable Data and Message
 * APIs. Outgoing, it publishes the current mute state as a data item once at creation and again
 * whenever the voice model reports a self or organizer mute. It also sends meeting-start and
 * meeting-end messages when it is started with the matching intent action. Incoming, it handles
 * wearable presence, mute-control and leave-control messages by updating telemetry builders,
 * muting through VoiceModel or leaving the meeting. Every send opens its own GoogleApiClient with
 * a blocking connect of up to 30 seconds, so those paths run off the main thread.
 */
package com.seltaren.universal.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.telemetry.SessionEventBuilder;
import com.seltaren.universal.telemetry.WearableEventBuilder;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.util.HandheldWearableCommUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class WearableService extends WearableListenerService implements IVoiceModel.IVoiceModelListener {
    /**
     * Intent actions recognised by onStartCommand; any other action, or a null intent, does
     * nothing.
     */
    public static final String ACTION_MEETING_STARTED = "com.seltaren.android.gotomeeting.MEETING_STARTED";
    public static final String ACTION_MEETING_ENDED = "com.seltaren.android.gotomeeting.MEETING_ENDED";

    /**
     * Paths under /status carry state from the handheld to the wearable, and paths under /control
     * carry commands from the wearable. The two exceptions are PATH_MEETING_STARTED, which is sent
     * to the wearable, and PATH_WEARABLE_PRESENCE, which is received from it.
     */
    private static final String PATH_MUTE_STATUS = "/status/mute";
    private static final String PATH_MUTE_CONTROL = "/control/mute";

    private static final String PATH_LEAVE_STATUS = "/status/leave";
    private static final String PATH_LEAVE_CONTROL = "/control/leave";

    private static final String PATH_WEARABLE_PRESENCE = "/status/present";

    private static final String PATH_MEETING_STARTED = "/control/meeting_started";


    private void updateMutedState() {
        /**
         * the wearable update is pushed off the main thread because
         * blockingConnect must not be called on the main thread
         */
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Encoding of the published byte: 1 for SELF_MUTED, 2 for ORGANIZER_MUTED, and 0
                // for any other MuteState.
                byte mute = 0;

                // The state is read inside the background task, so it reflects the model when the
                // data is sent, not when the listener fired.
                IVoiceModel.MuteState muteState = VoiceModel.getInstance().getMuteState();
                switch (muteState) {
                    case SELF_MUTED:
                        mute = 1;
                        break;
                    case ORGANIZER_MUTED:
                        mute = 2;
                        break;
                }

                // Each update puts a data item at the same path, so it replaces the previous mute
                // value rather than queuing separate messages.
                PutDataMapRequest putMuteRequest = PutDataMapRequest.create(PATH_MUTE_STATUS);
                DataMap muteMap = putMuteRequest.getDataMap();
                muteMap.putByte("mute", mute);

                PutDataRequest message = putMuteRequest.asPutDataRequest();

                //send the mute state
                final GoogleApiClient apiClient = new GoogleApiClient
                        .Builder(WearableService.this)
                        .addApi(Wearable.API).build();

                ConnectionResult connResult = apiClient
                        .blockingConnect(30, TimeUnit.SECONDS);

                if (!connResult.isSuccess()) {
                    Log.error("Failed to connect to GoogleApiClient.");
                    return null;
                } else {
                    // Copied into a final local so that the asynchronous callback can log the
                    // value that was sent.
                    final int setMuteState = (int) mute;
                    PendingResult<DataApi.DataItemResult> dataItemResultPendingResult = Wearable.DataApi.putDataItem(apiClient, message);
                    dataItemResultPendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            if (!dataItemResult.getStatus().isSuccess()) {
                                Log.error("Wearable failed to set mute data!");
                            } else {
                                Log.debug("Wearable set mute state " + (byte) setMuteState);
                            }
                            // The client is disconnected only after the put reports a result,
                            // whether or not the put succeeded.
                            apiClient.disconnect();
                        }
                    });
                }
                return null;
            }
        }).execute();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug("WearableService#onCreate");
        // Registering makes onSelfMuted and onOrganizerMuted push later changes, and the immediate
        // update sends the current state so the wearable starts in step with the handheld.
        VoiceModel.getInstance().registerListener(WearableService.this);
        updateMutedState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here so that the voice model stops calling into a destroyed service.
        VoiceModel.getInstance().unregisterListener(WearableService.this);
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        Log.debug("Received Message from Wearable: " + event.getPath());

        String path = event.getPath();
        byte[] data = event.getData();

        WearableEventBuilder wearableEventBuilder = G2MApplication.getApplication().getWearableEventBuilder();
        SessionEventBuilder sessionEventBuilder = G2MApplication.getApplication().getSessionEventBuilder();

        // The presence payload is decoded as text with the platform default charset and passed to
        // the wearable telemetry builder. The session builder is also marked, but only when the
        // wearable builder exists.
        if (PATH_WEARABLE_PRESENCE.equals(path)) {
            if (wearableEventBuilder != null) {
                sessionEventBuilder.setWearablePresent();
                wearableEventBuilder.populateWearableInfo(new String(data));
            }
        } else if (PATH_MUTE_CONTROL.equals(path)) {
            // Mute control needs at least one byte of data: 1 mutes and any other value unmutes,
            // so {0} and {2} both unmute.
            boolean mute = (data[0] == 1);
            VoiceModel.getInstance().mute(mute);

            if (wearableEventBuilder != null) {
                wearableEventBuilder.setMuteUsed();
            }
        } else if (PATH_LEAVE_CONTROL.equals(path)) {
            if (wearableEventBuilder != null) {
                wearableEventBuilder.setLeaveUsed();
            }

            //send the leave message
            GoogleApiClient apiClient = new GoogleApiClient
                    .Builder(WearableService.this)
                    .addApi(Wearable.API).build();

            // blockingConnect is called directly here because WearableListenerService delivers
            // messages on a worker thread, not on the main thread.
            ConnectionResult connResult = apiClient
                    .blockingConnect(30, TimeUnit.SECONDS);

            if (!connResult.isSuccess()) {
                Log.error("Failed to connect to GoogleApiClient.");
            } else {
                // The leave status with payload {1} goes to the wearable first. The meeting is
                // left only after a successful connection, so a failed connect leaves the meeting
                // running.
                HandheldWearableCommUtil.sendSync(apiClient, PATH_LEAVE_STATUS, new byte[]{1});
                apiClient.disconnect();

                // Leaving is requested only from CallInProgress, Hallway or WaitingRoom. In any
                // other state the wearable is told about the leave, but nothing else happens.
                switch (G2MApplication.getApplicationState()) {
                    case CallInProgress:
                    case Hallway:
                    case WaitingRoom:
                        ((G2MApplication) getApplication()).doOperation(UIOperation.LEAVE_MEETING);
                        break;
                }
            }
        }
    }

    /**
     * Of the voice-model callbacks, only onOrganizerMuted and onSelfMuted change what the wearable
     * sees; the others do nothing.
     */
    @Override
    public void onVoiceConnected() {

    }

    @Override
    public void onVoiceDisconnected() {

    }

    @Override
    public void onVoiceServiceStarted() {

    }

    @Override
    public void onOrganizerMuted() {
        updateMutedState();
    }

    @Override
    public void onVoiceStateUpdated() {

    }

    @Override
    public void onSelfMuted(boolean mute, boolean localAction) {
        updateMutedState();
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        Log.debug("Wearable peerconnected");
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        Log.debug("Wearable peerdisconnected");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_MEETING_STARTED.equals(action)) {
                (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        GoogleApiClient apiClient = new GoogleApiClient.Builder(WearableService.this).addApi(Wearable.API).build();

                        ConnectionResult cr = apiClient.blockingConnect(30, TimeUnit.SECONDS);

                        if (!cr.isSuccess()) {
                            Log.error("Failed to connect to GoogleApiClient.");
                            return null;
                        }

                        IMeetingInfo meetingInfo = MeetingModel.getInstance().getMeetingInfo();
                        // Nothing is sent when there is no meeting info or no subject, but the
                        // "sent start meeting message" line is still logged.
                        if (null != meetingInfo) {
                            String subject = meetingInfo.getSubject();
                            if (subject != null) {
                                Participant meIt = ParticipantModel.getInstance().getMe();

                                // The role defaults to Organizer when the local participant is
                                // unknown; only a known participant who is not the organizer is
                                // labelled Attendee.
                                String localRole = ((meIt != null) && !meIt.isOrganizer()) ? "Attendee" : "Organizer";

                                StringBuilder sb = new StringBuilder();
                                // The payload is the role and then the subject, each ending in a
                                // newline, such as "Attendee\nWeekly sync\n", encoded with the
                                // platform default charset.
                                sb.append(localRole).append("\n").append(subject).append("\n");

                                HandheldWearableCommUtil.sendSync(apiClient, PATH_MEETING_STARTED, sb.toString().getBytes());
                            }
                        }

                        apiClient.disconnect();
                        Log.debug("Wearable: sent start meeting message");
                        return null;
                    }
                }).execute();
            } else if (ACTION_MEETING_ENDED.equals(action)) {
                (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        GoogleApiClient apiClient = new GoogleApiClient.Builder(WearableService.this)
                                .addApi(Wearable.API).build();

                        ConnectionResult cr = apiClient.blockingConnect(30, TimeUnit.SECONDS);

                        if (!cr.isSuccess()) {
                            Log.error("Failed to connect to GoogleApiClient.");
                            return null;
                        }
                        // Meeting end uses the same leave status path with a null payload, whereas
                        // a leave started on the wearable sends {1}.
                        HandheldWearableCommUtil.sendSync(apiClient, PATH_LEAVE_STATUS, null);
                        apiClient.disconnect();

                        Log.debug("Wearable: sent leave meeting message");
                        return null;
                    }
                }).execute();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // deliver a null intent. Each send runs in its own AsyncTask, so this method returns at
        // once.
        return Service.START_NOT_STICKY;
    }

}
