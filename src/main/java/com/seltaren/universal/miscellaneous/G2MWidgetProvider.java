package com.seltaren.universal.miscellaneous;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.seltaren.foundation.basicLogger.Log;

/**
 * Broadcast receiver that listens for system/user generated intents
 * related to the widget. Row clicks are passed on to the
 * {@link G2MWidgetService}.
 */
public class G2MWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context.getApplicationContext(), G2MWidgetService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            action = intent.getStringExtra("action");
        }

        if (action.contains("row")) {
            G2MWidgetService.handleClick(context, intent);
        }
        else {
            if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // Let the widget service handle the dialed number; a
                // non-empty result replaces the number being dialed
                String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                number = G2MWidgetService.setDialingPhone(number);
                if (number.length() != 0) {
                    setResultData(number);
                }
            }
            else {
                super.onReceive(context, intent);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.debug("G2M Widget provider onUpdate()");

        // Pass the ids of all widgets of this provider to the widget service
        ComponentName thisWidget = new ComponentName(context,
            G2MWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        Intent serviceIntent = new Intent(context.getApplicationContext(),
            G2MWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

        context.startService(serviceIntent);

        // Set up the configuration action for the updated widgets
        G2MWidgetService.createConfigAction(context, appWidgetIds);
    }
}
