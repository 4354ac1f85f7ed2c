package com.seltaren.universal.ui.activities;

import android.os.Bundle;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.google.inject.Inject;

/**
 * Activity that shows the application settings on a phone outside a session. The settings
 * fragments (personal info, about, version, copyright) are stacked by the SettingsScreenSelector
 * in its settings container; back goes down that stack before it closes this screen.
 */
public class ApplicationSettingsActivity extends BetterActivity {

    @Inject
    private SettingsScreenSelector _settingsScreenSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.application_settings_activity);
        _settingsScreenSelector.init();
    }

    @Override
    public void onBackPressed() {
        if (!_settingsScreenSelector.backPressed()) {
            super.onBackPressed();
        }
    }
}
