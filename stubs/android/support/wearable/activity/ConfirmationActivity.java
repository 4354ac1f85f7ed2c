// Stand-in for the wearable support library (android.support.wearable.activity): the watch's
// confirmation screen. It shows the confirmation as a short text and closes. Only the members that
// this project calls.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        text.setText(type == FAILURE_ANIMATION ? "\u2717" : "\u2713");
        setContentView(text);
    }
}
