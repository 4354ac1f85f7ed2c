package com.seltaren.universal.ui.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.G2MWidgetProvider;
import com.seltaren.universal.miscellaneous.G2MWidgetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class WidgetPreferencesActivity extends PreferenceActivity {
    /**
     * INVALID_APPWIDGET_ID until onCreate reads the widget id from the intent.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    HashMap<String, String> calendarIds = null;

    /**
     * Tells the widget service to reload every widget of this provider, then stores the calendar
     * selection for this widget.
     */
    private void activatePrefs() {
        // The list of prefs has changed. Inform the widget service to reload.
        ComponentName widget = new ComponentName(this, G2MWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
        Intent serviceIntent = new Intent(this, G2MWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);   
        startService(serviceIntent);

        // Set the selected calendars for next update
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (calendarIds != null) {
                List<String> selectedCalendars = computeSelectedList(this, calendarIds, widgetId);
                G2MWidgetService.setSelectedCalendars(widgetId, selectedCalendars);
            }
        }
    }

    
    /**
     * Builds the layout by hand: a list of the preferences above a row holding a centered OK
     * button.
     */
    private void addOKButton(PreferenceScreen root) {
        // Scale the whole list
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.20f);

        // Contain the button in a linear layout.
        // This is necessary so we can center the button.
        LinearLayout.LayoutParams buttonContinerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.80f);
        final LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setLayoutParams(buttonContinerParams);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        // Dynamically create the OK button
        final Button okButton = new Button(this);
        // OK Btn listener
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vClicked) {
                // Store the new selections in the app widget service
                activatePrefs();

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
        okButton.setText(R.string.Ok_Button);
        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The button is half the display width; on a 1080 px wide display it is 540 px.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(d.getWidth() / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
        okButton.setLayoutParams(btnParams);
        buttonContainer.addView(okButton);

        ListView lv = new ListView(this);
        lv.setLayoutParams(listParams);
        // The list is given the id android.R.id.list, the id under which PreferenceActivity
        // expects to find its list.
        lv.setId(android.R.id.list);        
        // Binding makes the list show the preferences of this screen.
        root.bind(lv); 
        lv.setAdapter(root.getRootAdapter()); 
        
        // Construct the final layout
        LinearLayout prefLayout = new LinearLayout(this);
        prefLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        prefLayout.setOrientation(LinearLayout.VERTICAL);                      
        prefLayout.addView(lv);
        prefLayout.addView(buttonContainer);
 
        setContentView(prefLayout);  
    }

    
    /**
     * Get the shared preferences for a widget.
     */
    public static SharedPreferences getSharedPreferencesForAppWidget(Context context, int appWidgetId) {
        return context.getSharedPreferences(getSharedPreferencesNameForAppWidget(context, appWidgetId), Context.MODE_PRIVATE);
    }

    /**
     * Get the shared preferences name used by a widget.
     */
    public static String getSharedPreferencesNameForAppWidget(Context context, int appWidgetId) {
        return context.getPackageName() + "_preferences_" + appWidgetId;
    }

    /**
     * Create a list of the selected calendar ids.
     */
    public List<String> computeSelectedList(Context context, HashMap<String, String> calendarIds, int appWidgetId) {
        // Get the preference manager
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName(String.valueOf(appWidgetId));
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Get all the preferences for this widget
        Map<String, ?> allPrefs = pm.getSharedPreferences().getAll();

        List<String> list = new ArrayList<String>();

        // Loop through all the entries.
        for (Entry<String, ?> entry : allPrefs.entrySet()) {
            // Look for selected (checked) prefs
            if (((Boolean) entry.getValue()).booleanValue()) {
                // Get the name of the pref
                String name = entry.getKey();

                // Find its corresponding calendar Id
                Iterator<Entry<String, String>> eItr = calendarIds.entrySet().iterator();
                while (eItr.hasNext()) {
                    Entry<String, String> calendarEntry = eItr.next();

                    if (calendarEntry.getValue().equals(name)) {
                        list.add(calendarEntry.getKey());
                        break;
                    }
                }
            }
        }

        return list;
    }

    /**
     * Create the preference object.
     */
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the calendar Ids if they were passed in
        calendarIds = (HashMap<String, String>) getIntent().getSerializableExtra("calendars");
        if (calendarIds == null) {
            // Try and grab the calendars
            calendarIds = G2MWidgetService.getCalendarIds(this);
        }

        if (calendarIds != null) {
            // Get the widget (appWidget) id
            widgetId = getIntent().getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            // The private "widgetId" extra is tried first, then the standard app widget extra.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // Get the shared preference file
            PreferenceManager pm = getPreferenceManager();
            // Each widget keeps its checkbox states in its own preferences file, named by its id.
            pm.setSharedPreferencesName(String.valueOf(widgetId));
            pm.setSharedPreferencesMode(Context.MODE_PRIVATE);

            // Get the shared preferences for this widget
            PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences sp = pm.getSharedPreferences();
            SharedPreferences.Editor spe = sp.edit();

            // Create the root preference screen object
            PreferenceScreen root = pm.createPreferenceScreen(this);
            root.setTitle(R.string.widget_select_calendars);
            root.setKey(getSharedPreferencesNameForAppWidget(this, widgetId));

            // Add the OK button to this preference screen
            addOKButton(root);

            // Add the screen to the parent class
            setPreferenceScreen(root);

            // Add a preference for each calendar
            Iterator<String> pItr = calendarIds.values().iterator();
            while (pItr.hasNext()) {
                // Get the calendar id and name
                String key = pItr.next();
                // Both the preference key and the title are the calendar name from the map values.
                String name = key;

                // Get the state of this preference
                boolean checked = sp.getBoolean(key, true);
                spe.putBoolean(key, checked);

                // Create the new preference
                CheckBoxPreference cbp = new CheckBoxPreference(this);
                cbp.setKey(key);
                cbp.setTitle(name);
                cbp.setChecked(checked);
                root.addPreference(cbp);
            }

            // Store the new state of the preference
            spe.commit();
        }
    }
}
