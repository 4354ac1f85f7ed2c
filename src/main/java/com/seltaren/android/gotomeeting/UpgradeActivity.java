/*
 * Shows the result of a broker request passed in the starting Intent: the BrokerStatus extra picks
 * a network or broker error panel directly, and for any other status the BrokerResponse JSON text
 * is classified by processBrokerResponse into the upgrade panel, the coming-soon panel or an error
 * panel. When the upgrade panel is shown, its button opens the storeDeviceUrl saved from the
 * response with a VIEW intent, and an alert dialog reports a failure to start it.
 */
package com.seltaren.android.gotomeeting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends G2MStubBaseActivity
{
    private static final String _TAG = UpgradeActivity.class.getName();

    /**
     * Written only by processBrokerResponse and read by the upgrade button, which is wired only
     * after an APK_URL result, so the value is then non-empty.
     */
    private String _apkURL = "";

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Intent intent = getIntent();
        // A missing status extra counts as BROKER_ERROR, so a bare Intent shows the broker error
        // panel without looking at the response.
        int status = intent.getIntExtra("BrokerStatus", BROKER_ERROR);
        String responseString = intent.getStringExtra("BrokerResponse");

        // Any status besides these two, NO_ERROR included, goes on to parsing the response.
        if (status == NETWORK_ERROR)
        {
            showErrorLayout (R.string.Error_network_failure);
        }
        else if (status == BROKER_ERROR)
        {
            showErrorLayout (R.string.Error_broker_response); 
        }
        else
        {
            try
            {
                if (responseString != null)
                {
                    JSONObject brokerResponse = new JSONObject(responseString);
                    int nRC = processBrokerResponse (brokerResponse);
                    switch (nRC)
                    {
                        case APK_URL:
                            showUpgradeLayout();
                            break;
                        case APP_NOT_AVAILABLE:
                            showComingSoonLayout();
                            break;
                        case BROKER_RESP_ERROR:
                            showErrorLayout (R.string.Error_broker_response);
                            break;
                        default:
                            showErrorLayout (R.string.Error_installation_problem);
                            break;                      
                    }
                }
                else
                {
                    // A null response shows the broker error panel and is logged.
                    Log.w(_TAG, "Null Response recieved from Broker");
                    showErrorLayout (R.string.Error_broker_response);
                }
            }
            catch (JSONException e)
            {
                // Text that is not a JSON object ends here and gets the same log line and panel as
                // a null response.
                Log.w(_TAG, "Null Response recieved from Broker");
                showErrorLayout (R.string.Error_broker_response);
            }
        }
    }

    /**
     * Maps the response to a status code, testing storeDeviceUrl first so it wins when both keys
     * are present; e.g. {"storeDeviceUrl": ""} gives BROKER_RESP_ERROR, {"appNotAvailable": false}
     * still gives APP_NOT_AVAILABLE because the value is only logged, and {} gives
     * BROKER_RESP_ERROR.
     */
    private int processBrokerResponse (JSONObject brokerResponse)
    {
        int result = BROKER_RESP_ERROR;

        if (brokerResponse.has("storeDeviceUrl"))
        {
            try
            {
                _apkURL = brokerResponse.getString("storeDeviceUrl");
                if (_apkURL.equals(""))
                {
                    Log.w(_TAG, "Empty string for storeDeviceUrl in broker response.");
                    result = BROKER_RESP_ERROR;
                }
                else
                {
                    Log.d(_TAG, "Value of storeDeviceUrl in broker response = " + _apkURL);
                    result = APK_URL;
                }
            }
            catch (JSONException e)
            {
                Log.w(_TAG, "Exception while getting storeDeviceUrl value: " + e.getMessage());
                result = BROKER_RESP_ERROR;
            }
        }
        else if (brokerResponse.has("appNotAvailable"))
        {
            try
            {
                // A value that cannot be read as a boolean throws here and makes the result
                // BROKER_RESP_ERROR.
                boolean nValue = brokerResponse.getBoolean("appNotAvailable");
                Log.d(_TAG, "Value of appNotAvailable in broker response = " + nValue);
                result = APP_NOT_AVAILABLE;
            }
            catch (JSONException e)
            {
                Log.w(_TAG, "Exception while getting appNotAvailable value: " + e.getMessage());
                result = BROKER_RESP_ERROR;
            }
        }
        else
        {
            Log.w(_TAG, "Broker Response does not contain expected keys.");
            result = BROKER_RESP_ERROR;
        }

        return result;
    }

    private class ButtonClickListener implements View.OnClickListener 
    {
        public void onClick (View v)
        {
            // Only the upgrade button is handled; clicks from any other view are just logged.
            switch (v.getId())
            {
                case R.id.upgrade_button:
                {
                    launchAPKUrl (_apkURL);
                    break;
                }
                default:
                    Log.d(_TAG, "Unhandled case in ButtonClickListener::onClick");
            }
        }
    }

    private void launchAPKUrl (String apkURL)
    {
        try
        {
            // ACTION_VIEW with the parsed URL lets the system choose the app that opens it; if
            // startActivity throws, for example when no app handles the URL, the user sees the
            // installation-problem alert instead.
            Intent launchAPK = new Intent(Intent.ACTION_VIEW);
            launchAPK.setData(Uri.parse(apkURL));
            startActivity(launchAPK);
        }
        catch (Exception e)
        {
            displayAlertDialog (getString(R.string.Error_title), getString(R.string.Error_installation_problem), getString(R.string.Cancel_button_text));                  
            Log.e(_TAG, "Exception while launching APK URL: " + apkURL + " : " + e.getMessage());            
        }
    }

    private void showComingSoonLayout()
    {
        try 
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.ComingSoonLayout);
            layout.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            Log.e(_TAG, "Exception while showing coming soon layout : " + e.getMessage());            
        }
    }

    private void showUpgradeLayout()
    {
        try 
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.UpgradeLayout);
            layout.setVisibility(View.VISIBLE);
            Button _upgrade = (Button) findViewById(R.id.upgrade_button);
            // The listener is set only here, so the button does nothing unless this panel was
            // chosen.
            _upgrade.setOnClickListener(new ButtonClickListener());
        }
        catch (Exception e)
        {
            Log.e(_TAG, "Exception while showing upgrade layout : " + e.getMessage());            
        }
    }

    private void displayAlertDialog(String title, String message, String buttonText)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // The single button only dismisses the dialog and leaves this activity open.
        alertDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
