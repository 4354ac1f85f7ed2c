package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.seltaren.android.presentation.G2MDebugActivity;
import com.google.inject.Inject;

public class DebugCodeHandler
{
    @Inject
    private Activity      activity;

    /**
     * Checks for passing debug code allowing user to access
     * developer tools.
     *
     * @return True if a debug code was detected.
     */
    public boolean handleCode(String code)
    {
        if ("007007007".equals(code)) {
            Intent intent = new Intent(activity, G2MDebugActivity.class);
            activity.startActivity(intent);
            return true;
        }

        return false;
        
    }

}
