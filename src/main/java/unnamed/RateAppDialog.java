/*
 * Decides after a meeting whether to prompt the user to rate the app in a market and shows that
 * prompt. Qualifying meetings are counted in SecurePrefs, and the prompt appears only when that
 * count falls on the configured interval. The activity and dialog are kept in static fields so the
 * static listener can reach them. They are cleared when the dialog's window detaches, or at once
 * if no prompt is pending.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.seltaren.android.gotomeeting.R;

import java.util.List;

public class RateAppDialog {

    static Activity activity;
    static AlertDialog rateDialog;

    /**
     * Shows the rate prompt, with the given activity as its parent, when
     * a market is installed, the meeting lasted long enough, no crash was
     * counted, rating is still enabled and the successful meeting count
     * falls on the rate interval.
     *
     * @param rateActivity
     */
    public static void showRatePromptIfNeeded(Activity rateActivity) {
        // Stored first because hasMarketInstalled reads the package manager through it.
        activity = rateActivity;
        MeetingInfoModel meetingInfo = MeetingInfoModelImpl.getInstance();

        //If app has market installed
        if (hasMarketInstalled() &&
            meetingInfo.getMeetingDuration() >= SecurePrefs.getMinMeetingDuration()) {
                // The count grows only for meetings that pass the market and duration checks. It
                // is incremented before the interval test, so the new count is the one tested.
                SecurePrefs.setSuccessfulMeetingCount(SecurePrefs.getSuccessfulMeetingCount() + 1);
                Log2.debug("RateG2M: Meeting Duration: " + meetingInfo.getMeetingDuration());
                Log2.debug("RateG2M: Successful meeting: " + SecurePrefs.getSuccessfulMeetingCount());
                Log2.debug("RateG2M: Crash count: " + SecurePrefs.getApplicationCrashCount());
                Log2.debug("RateG2M: Show: " + SecurePrefs.isRateApplication());
                // For example, with minimum 3 and interval 5, counts 3, 8 and 13 give differences
                // 0, 5 and 10 and show the prompt, while count 4 gives 1 and does not.
                if (SecurePrefs.getApplicationCrashCount() == 0 &&
                    (SecurePrefs.getSuccessfulMeetingCount() - SecurePrefs.getMinSuccessfulMeeting()) % SecurePrefs.getRateInterval() == 0 &&
                    SecurePrefs.isRateApplication()) {

                    AlertDialog.Builder rateAppDialogBuilder = new AlertDialog.Builder(activity);
                    RateAppListener listener = new RateAppListener();
                    // The checkbox is the dialog body and acts as a "don't show again" toggle
                    // through RateAppListener.
                    CheckBox checkBox = new CheckBox(activity);

                    rateAppDialogBuilder.setTitle(R.string.Rate_G2M_Title);
                    rateAppDialogBuilder.setMessage(R.string.Rate_G2M_Message);
                    checkBox.setText(R.string.Dont_Show_Again);
                    checkBox.setOnCheckedChangeListener(listener);
                    rateAppDialogBuilder.setView(checkBox);
                    rateAppDialogBuilder.setPositiveButton(R.string.Rate_Now, listener);
                    // A null listener still lets the button close the dialog, because the alert
                    // dialog dismisses on any button click.
                    rateAppDialogBuilder.setNegativeButton(R.string.Rate_Later, null);

                    rateDialog = rateAppDialogBuilder.create();
                    // DialogHelper2 replaces a dismiss listener, so the fields are cleared when
                    // the dialog's window goes, whichever way it closes.
                    rateDialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            // Comparing decor views ignores a detach from an older dialog whose
                            // listener fires after rateDialog was replaced.
                            if (rateDialog != null && rateDialog.getWindow().getDecorView() == v) {
                                rateDialog = null;
                                activity = null;
                            }
                        }
                    });

                    DialogHelper2.getInstance().enqueueDialog(rateDialog, activity);
                }
            }
        // When no prompt is pending, the static activity reference is dropped at once.
        if (rateDialog == null) {
            activity = null;
        }
    }

    /**
     * Open the market page for the app.
     */
    private static void openMarketPage() {
        // Opens the app's own details page through the market URI scheme.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // With nothing able to handle the market link, rating is switched off so later
            // meetings do not prompt again.
            Log2.error("Rate Application: Market not found");
            SecurePrefs.setRateApplication(false);
        }
    }

    /**
     * Check if the platform has an installed market
     */
    private static boolean hasMarketInstalled() {
        boolean result = false;
        PackageManager pManager = activity.getPackageManager();
        List<PackageInfo> installedPackages = pManager.getInstalledPackages(0);
        for (PackageInfo pInfo : installedPackages) {
            // A market counts as installed when either of the two listed market package names is
            // found.
            if (pInfo.packageName.equals("com.google.market") ||
                pInfo.packageName.equals("com.android.vending")) {
                result = true;
                break;
            }
        }
        return result;
    }

    static class RateAppListener implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    openMarketPage();
                    break;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checkbox writes the preference immediately and relabels the negative button to
            // Close or Rate Later to match.
            if (isChecked) {
                SecurePrefs.setRateApplication(false);
                rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).
                        setText(R.string.Close_button);
            } else {
                SecurePrefs.setRateApplication(true);
                rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).
                        setText(R.string.Rate_Later);
            }
        }
    }
}
