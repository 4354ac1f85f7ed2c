/*
 * Shows a widget event's title and description in a dialog-style screen, with buttons to close,
 * join the session or hear the text read aloud. Creation starts the platform check for
 * text-to-speech data, and only a passing result creates the engine. A successful init then sets
 * US English, registers for utterance completion and enables the read button. The OK and join
 * buttons stop any speech before finishing, and destruction shuts the engine down.
 */
package com.seltaren.universal.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.G2MWidgetService;

import java.util.HashMap;
import java.util.Locale;

public class WidgetDescriptionActivity extends Activity implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private Intent clickIntent;
    private static final int TTS_CHECK_CODE = 0;

    /**
     * Stays null until the voice data check passes and the engine is built; the button handlers
     * and onDestroy check for null before using it.
     */
    private TextToSpeech tts = null;
    private String description;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TTS_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Any other result code leaves tts null, so the read button launches the data
                // installer instead of speaking.
                tts = new TextToSpeech(getBaseContext(), this);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clickIntent = this.getIntent();
        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.description_dialog, (ViewGroup) findViewById(R.id.description_dialog_layout_root));
        this.setContentView(layout);

        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The answer arrives in onActivityResult under TTS_CHECK_CODE, which is where the engine
        // gets created.
        startActivityForResult(checkIntent, TTS_CHECK_CODE);

        // Missing extras are concatenated as the text "null". For example, title "Weekly sync" and
        // descr "Agenda" give "Subject: Weekly sync" with "Agenda" on the next line.
        description = "Subject: " + getIntent().getStringExtra("title") + "\r\n" + getIntent().getStringExtra("descr");
        TextView descriptionView = (TextView) layout.findViewById(R.id.descriptionText);
        if (descriptionView != null) {
            descriptionView.setText(description);
        }

        // OK
        Button okBtn = (Button) layout.findViewById(R.id.okBtn);
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (tts != null) {
                        tts.stop();
                    }
                    finish();
                }
            });
        }

        // Join Session
        Button joinBtn = (Button) layout.findViewById(R.id.joinSession);
        if (joinBtn != null) {
            joinBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click is deliberately handled twice.
                    G2MWidgetService.handleClick(getApplication(), clickIntent);
                    G2MWidgetService.handleClick(getApplication(), clickIntent);
                    if (tts != null) {
                        tts.stop();
                    }
                    finish();
                }
            });
        }

        // Read aloud
        Button readBtn = (Button) layout.findViewById(R.id.readBtn);
        if (readBtn != null) {
            readBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (tts != null) {
                        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                        // An utterance id is needed for the engine to report completion, which is
                        // what lets onUtteranceCompleted close the screen after reading.
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
                        // QUEUE_ADD appends, so pressing the button again while speaking queues
                        // another full reading rather than restarting it.
                        tts.speak(description, TextToSpeech.QUEUE_ADD, myHashAlarm);
                    } else {
                        Intent installIntent = new Intent();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                    }
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        if (tts != null) {
            // Releases the engine's connection to the speech service so it does not outlive the
            // activity.
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.US);
            tts.setOnUtteranceCompletedListener(this);
            // Enable the read button as completed successfully
            Button readBtn = (Button) findViewById(R.id.description_dialog_layout_root).findViewById(R.id.readBtn);
            if (readBtn != null) {
                readBtn.setEnabled(true);
            }
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Fires once the "id" utterance finishes, closing the screen after a reading completes.
        finish();
    }
}
