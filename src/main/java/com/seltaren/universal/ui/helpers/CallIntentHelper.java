package com.seltaren.universal.ui.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.util.NetworkInformation;

import java.util.List;

/**
 * This class is responsible for initializing a specific CallIntent flow.
 * Multiple CallIntent dialers are a common occurrence for Android devices
 * and thus the utilization of this Helper class isolates any such CallIntent
 * scenario from the rest of the application logic.
 */
public class CallIntentHelper {

    private Context _context;
    private LoggingService.LogBuilder _logBuilder = new LoggingService.LogBuilder();

    // String value containing list of available app labels semi-colon delimited
    private StringBuilder _availableDialerApps = new StringBuilder();
    /**
     * Label of the dialer used, logged on dialing; null until one is chosen.
     */
    private String _selectedDialerApp = null;

    public CallIntentHelper(Context context) {
        _context = context;
        _logBuilder.setSource("CallIntentHelper");
    }

    private void startCallActivity(Intent dialIntent) {
        _logBuilder.setMessage("Dialing");
        _logBuilder.setAvailableDialerApps(_availableDialerApps.toString());
        _logBuilder.setSelectedDialerApp(_selectedDialerApp);
        LoggingService.getInstance().log(_logBuilder.create(), null);

        // Voice is connected before the dial intent is started.
        VoiceModel.getInstance().connect();

        // Without simultaneous voice and data, leave the session before dialing
        if (!NetworkInformation.getInstance().canSurfAndTalk()) {
            OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.DIALED_CDMA);
            G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
        }
        _context.startActivity(dialIntent);
    }

    public void launchIntent() {

        IAudioInfo info = MeetingModel.getInstance().getAudioInfo();
        String phoneNumber = AudioModel.getInstance().getDialerPhoneNumber();
        // info must be non-null here.
        String accessCode = info.getAccessCode();
        Integer audioPin = info.getAudioPin();

        // With no phone number nothing happens, not even the speakerphone change.
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (!TextUtils.isEmpty(accessCode)) {
                if (audioPin != null) {
                    // Each comma is a dial pause. %03d pads the pin to at least three digits. For
                    // example, number 5551234, code 123456789 and pin 7 give
                    // "5551234,,123456789007".
                    phoneNumber = phoneNumber + ",," + accessCode + String.format("%03d", audioPin);
                } else {
                    // 1 is for an attendee
                    phoneNumber = phoneNumber + ",," + accessCode + "%23" + (MeetingModel.getInstance().isWebinar() ? "" : "1");
                }
            }

            // Put the audio on speaker before dialing
            ((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);

            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // We first attempt to detect if there's a default phone dialer set
            // The alternative case is if the user does not have a default set: a disambiguation dialog will be presented
            // In that case we query the available apps that can handle a CallIntent and display an available list
            PackageManager pm = _context.getPackageManager();
            // With no default dialer set, resolveActivity returns the system ResolverActivity,
            // which the name check below detects.
            ResolveInfo dialer = pm.resolveActivity(dialIntent, 0);
            // Successfully found a default dialer package
            if (dialer != null && !dialer.activityInfo.name.contains("ResolverActivity")) {
                _selectedDialerApp = dialer.loadLabel(pm).toString();
                _availableDialerApps.append(_selectedDialerApp);
                // Pinning the component makes the default dialer handle the call without a
                // chooser.
                dialIntent.setComponent(new ComponentName(dialer.activityInfo.packageName, dialer.activityInfo.name));
                startCallActivity(dialIntent);
            }
            // Did not find a default dialer package or there are no dialer packages available
            else {
                List<ResolveInfo> appsList = pm.queryIntentActivities(dialIntent, 0);
                // With zero matching apps this falls to the else branch and shows a chooser with
                // an empty list.
                final int appsListSize = appsList.size();
                // If there's only one dialer app, set it as the selected app
                if (appsListSize == 1) {
                    try {
                        _selectedDialerApp = appsList.get(0).loadLabel(pm).toString();
                        _availableDialerApps.append(_selectedDialerApp);
                        // The intent is not pinned here; the system resolves it to the only
                        // matching app.
                        startCallActivity(dialIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(_context, R.string.Failed_To_Dial_Number_Toast, Toast.LENGTH_SHORT).show();
                    }
                }
                // There are multiple dialer apps (eg. Skype) and require user to choose from a selection
                else {
                    final CallIntentAppItem[] appsInfo = new CallIntentAppItem[appsListSize];

                    int i = 0;
                    for (ResolveInfo app : appsList) {
                        String packageName = app.activityInfo.packageName;
                        String className = app.activityInfo.name;
                        CharSequence appName = app.loadLabel(pm);
                        Drawable appIcon = app.loadIcon(pm);

                        appsInfo[i++] = new CallIntentAppItem(appName.toString(), appIcon, packageName, className);

                        // Labels are appended and never cleared, so repeated calls on one instance
                        // accumulate them.
                        _availableDialerApps.append(appName.toString());
                        // Puts a semicolon between labels but none after the last.
                        if (i < appsListSize) {
                            _availableDialerApps.append(";");
                        }
                    }

                    ArrayAdapter<CallIntentAppItem> adapter = new ArrayAdapter<CallIntentAppItem>(_context, android.R.layout.select_dialog_item, android.R.id.text1, appsInfo) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // User super class to create the View
                            View v = super.getView(position, convertView, parent);
                            TextView tv = (TextView) v.findViewById(android.R.id.text1);

                            // Put the image on the TextView
                            final float scale = _context.getResources().getDisplayMetrics().density;
                            // Converts 36dp to pixels, rounding to nearest. At density 2.0 this
                            // gives 72px.
                            int drawableSize = (int) (36 * scale + 0.5f);

                            // setCompoundDrawables uses the drawable's own bounds, so they must be
                            // set first or the icon does not show.
                            appsInfo[position].icon.setBounds(0, 0, drawableSize, drawableSize);
                            tv.setCompoundDrawables(appsInfo[position].icon, null, null, null);

                            int padding = (int) (12 * scale + 0.5f);
                            tv.setCompoundDrawablePadding(padding);

                            return tv;
                        }
                    };

                    AlertDialog.Builder b = new AlertDialog.Builder(_context);
                    b.setTitle(_context.getString(R.string.Audio_Dial_Action_Title));

                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The chooser is dismissed before the call activity starts.
                            dialog.dismiss();

                            try {
                                _selectedDialerApp = appsInfo[which].label.toString();
                                ComponentName component = new ComponentName(appsInfo[which].packageName, appsInfo[which].packageClassName);
                                dialIntent.setComponent(component);
                                startCallActivity(dialIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(_context, R.string.Failed_To_Dial_Number_Toast, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    AlertDialog dialog = b.create();
                    dialog.show();
                }
            }
        }

    }

    /**
     * toString returns the label so that the ArrayAdapter displays it as the row text.
     */
    private class CallIntentAppItem {
        public final String label;
        public final Drawable icon;
        public final String packageName;
        public final String packageClassName;

        public CallIntentAppItem(String label, Drawable icon, String packageName, String packageClassName) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.packageClassName = packageClassName;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
