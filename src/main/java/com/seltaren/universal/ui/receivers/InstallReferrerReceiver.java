package com.seltaren.universal.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltaren.universal.helpers.preferences.InstallReferrerSharedPreferences;
import com.seltaren.universal.telemetry.EventName;
import com.seltaren.universal.telemetry.PropertyName;
import com.seltaren.universal.telemetry.Telemetry;
import com.seltaren.universal.ui.activities.LauncherActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives the referrer data with which the app is installed
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    public final static String EXTRA_PARAM_SOURCE = "utm_source";
    public final static String EXTRA_PARAM_MEDIUM = "utm_medium";
    public final static String EXTRA_PARAM_TERM = "utm_term";
    public final static String EXTRA_PARAM_CONTENT = "utm_content";
    public final static String EXTRA_PARAM_CAMPAIGN = "utm_campaign";
    public final static String EXTRA_FROM_INSTALL_RECEIVER = "FROM_INSTALL_REFERRER";
    public final static String REFERRER_LAUNCHER_SERVICE = "CitrixLauncherService";
    private final static String JOIN_URL_PREFIX = "http://www.gotomeeting.com/join/";
    private final static int MEETING_ID_LENGTH = 9; // Meeting ID is a fixed length of 9 digits for now

    @Override
    public void onReceive(Context context, Intent intent) {
        // install referrer data is sent in an intent with ACTION_INSTALL_REFERRER and only this action
        if (ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            // The referrer extra must be present; without it, nothing is stored or sent.
            if (bundle != null && bundle.containsKey(EXTRA_REFERRER)) {
                try {
                    // referrer is in encoded form and must be decoded before use

                    String referrer = URLDecoder.decode(bundle.getString(EXTRA_REFERRER), "UTF-8");
                    if (!TextUtils.isEmpty(referrer)) {
                        String[] pairs = referrer.split("&"); // ampersand (&) delimited key=value pairs

                        // initialize tracking fields
                        String source = "", medium = "", term = "", content = "", campaign = "";

                        // parse to the referrer and try to get campaign parameters
                        String[] pair;
                        for (String s : pairs) {
                            try {
                                s = URLDecoder.decode(s, "UTF-8");
                            } catch (IllegalArgumentException e) {
                                // malformed escape sequence: use the pair as it is
                            }
                            // A pair without '=' is skipped. For "a=b=c" the value is only "b".
                            // When a key repeats, the last occurrence wins.
                            pair = s.split("=");
                            if (pair.length < 2) {
                                continue;
                            }

                            String key = pair[0].trim();
                            String value = pair[1].trim();

                            // store values of fields we are interested in
                            if (EXTRA_PARAM_SOURCE.equals(key)) {
                                source = value;
                            } else if (EXTRA_PARAM_MEDIUM.equals(key)) {
                                medium = value;
                            } else if (EXTRA_PARAM_TERM.equals(key)) {
                                term = value;
                            } else if (EXTRA_PARAM_CONTENT.equals(key)) {
                                content = value;
                            } else if (EXTRA_PARAM_CAMPAIGN.equals(key)) {
                                campaign = value;
                            }
                        }

                        // The meeting is opened only when the source matches case-insensitively
                        // and the content is exactly nine digits, such as "123456789". The content
                        // is then cleared, so the meeting id is neither stored nor sent to
                        // telemetry.
                        if (REFERRER_LAUNCHER_SERVICE.equalsIgnoreCase(source) && !TextUtils.isEmpty(content) && TextUtils.isDigitsOnly(content) && content.length() == MEETING_ID_LENGTH) {
                            // The join URL is the fixed prefix followed by the nine-digit id.
                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(JOIN_URL_PREFIX + content));
                            in.setClass(context, LauncherActivity.class);
                            // NEW_TASK is required to start an activity from a receiver context.
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // this flag will be looked for to determine the intent is coming from the installer
                            in.putExtra(EXTRA_FROM_INSTALL_RECEIVER, true);
                            context.startActivity(in);
                            // we've already used the content for the meeting id
                            // if we find that this content is being used for another purpose, we will need a different analyitc to track referalls which use meeting id
                            content = "";
                        }

                        // write data to shared preferences and post analytics
                        InstallReferrerSharedPreferences.setReferrer(source, medium, term, content, campaign);
                        Telemetry.send(Telemetry.createEvent(EventName.INSTALL_REFERRER)
                                .add(PropertyName.SOURCE, source)
                                .add(PropertyName.MEDIUM, medium)
                                .add(PropertyName.TERM, term)
                                .add(PropertyName.CONTENT, content)
                                .add(PropertyName.CAMPAIGN, campaign));
                    }
                } catch (UnsupportedEncodingException e) {
                    // don't track this problem
                    // we were passed a UTF-8 code and then asked to decode it as UTF-8, this should never fail
                } catch (IllegalArgumentException e) {
                    // malformed escape sequence in the referrer, nothing can be parsed from it
                }
            }
        }
    }

}
