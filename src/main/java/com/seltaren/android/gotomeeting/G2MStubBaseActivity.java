/*
 * Base screen for the stub activities: it shows the upgrade layout without a title bar, can reveal
 * an error panel with a chosen message, and holds the status codes that subclasses compare
 * against.
 */
package com.seltaren.android.gotomeeting;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class G2MStubBaseActivity extends Activity
{
    static final int NO_ERROR              =  0;
    static final int APK_URL               =  1;
    static final int APP_NOT_AVAILABLE     =  2;    
    static final int ERROR                 = -1;
    static final int NETWORK_ERROR         = -2;
    static final int BROKER_ERROR          = -3;
    static final int BROKER_RESP_ERROR     = -4;

    private static final String _TAG = G2MStubBaseActivity.class.getName();

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upgrade);
    }

    protected void showErrorLayout(int nError)
    {
        try 
        {
            TextView errText = (TextView) findViewById(R.id.txtError);
            // setText(int) reads nError as a string resource ID, so callers pass R.string values
            // here, not the status codes above.
            errText.setText(nError);
            LinearLayout layout = (LinearLayout) findViewById(R.id.ErrorLayout);
            layout.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            // A missing view is only logged, leaving the screen without the error panel.
            Log.e(_TAG, "Exception while showing error layout : " + e.getMessage());            
        }
    }
}
