/*
 * Shows the login screen, where one button starts the authentication activity and the other opens
 * a localized free-trial sign-up page in a browser. While the organizer is not logged in, the
 * fragment registers with the injected organizer model in both listener roles when its view is
 * created, and it unregisters both when the view is destroyed. The model's callbacks post their
 * toast or dialog through runOnUiThread. An account without a plan gets an error dialog whose
 * positive button opens a commerce page.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pelvaro.gotomeeting.auth.AuthActivity;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.LoginFragmentController;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.util.LocaleUtil;
import com.seltaren.universal.util.NetworkInformation;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

/**
 * Login screen: starts the authentication activity or opens the free trial sign-up page.
 */

@ContextSingleton
public class LoginFragment extends RoboFragment implements View.OnClickListener, IOrganizerModel.IAuthenticationListener, IOrganizerModel.IAuthenticationFailedListener {

    private LoginFragmentController _controller;
    /**
     * Set in onCreateView and used by onClick and onPause, so it stays null until a view has been
     * created.
     */
    private Activity _activity;

    /**
     * RoboGuice injects this before onCreateView, which calls isLoggedIn on it straight away.
     */
    @Inject
    private IOrganizerModel _organizerModel;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LoginButton: {
                Intent intent = new Intent(_activity, AuthActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.LoginFreeTrialButton: {

                // Make URL
                final String organizerParam = NetworkInformation.getInstance().getNetworkCountryCode();
                // The device language is joined to the network country code with an underscore, so
                // language "fr" and code "ca" give "fr_ca", which is then formatted into the
                // Sign_Up_URL string.
                final String localeParam = LocaleUtil.getLocale().getLanguage() + "_" + organizerParam;
                final String signUpURL = getString(R.string.Sign_Up_URL, localeParam);

                // Open a browser with the signup URL
                try {
                    // With no app able to handle ACTION_VIEW for the URL, startActivity throws,
                    // and the catch shows a toast instead of crashing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signUpURL)));
                } catch (ActivityNotFoundException anfe) { // activity cannot be found if no browser is installed
                    Toast.makeText(v.getContext(), R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT).show();
                }

                break;
            }
            default: {
                // A new Exception is passed so that the log gets a stack trace; the click is
                // otherwise ignored.
                ExceptionLogger.log("Default case for onClick() reached, this should not happen.", new Exception());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login, container, false);

        _activity = getActivity();

        Button loginButton = (Button) view.findViewById(R.id.LoginButton);
        loginButton.setOnClickListener(this);

        Button freeTrialButton = (Button) view.findViewById(R.id.LoginFreeTrialButton);
        freeTrialButton.setOnClickListener(this);

        // If we are already logged in we don't need to listen for auth callbacks
        if (_organizerModel.isLoggedIn()) {
            // When already logged in, only the account status is requested and no listener is
            // registered, so this fragment gets no authentication callbacks.
            _organizerModel.getG2MAccountStatus();
        } else {
            // The casts pick the registerListener overload for each interface, since the fragment
            // implements both.
            _organizerModel.registerListener((IOrganizerModel.IAuthenticationListener) this);
            _organizerModel.registerListener((IOrganizerModel.IAuthenticationFailedListener) this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both roles are unregistered even when the logged-in branch never registered them.
        _organizerModel.unregisterListener((IOrganizerModel.IAuthenticationListener) this);
        _organizerModel.unregisterListener((IOrganizerModel.IAuthenticationFailedListener) this);
    }


    // The account is valid but doesn't have a G2M product
    @Override
    public void onLoginValidAccountWithoutG2M() {

        final AlertDialog.Builder dialog = G2MAlertDialogBuilder.alertDialog(this.getActivity(), 4, new LoginErrorDialogListener(), R.string.Login_Error_Title, R.string.Account_Doesnt_Have_G2M_Plan_Message);

        // The builder is made on the calling thread, and only create() and showing the dialog are
        // posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Display dialog
                G2MDialogHelper.getInstance().showDialog(dialog.create(), getActivity());
            }
        });

    }

    @Override
    public void onOrganizerLoggedIn() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The runnable may run after the fragment has been detached, so the activity is
                // checked again, and the case is logged rather than showing a toast.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.Login_success_message), Toast.LENGTH_SHORT).show();
                } else {
                    Log.error("Activity Not Attached to Login Fragment onOrganizerLoggedIn showToast");
                }
            }

        });

    }

    @Override
    public void onOrganizerLoggedOut() {
        // This is no-op
        // Only here to satisfy the IAuthenticationListener contract
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the screen is left so that it does not stay open over the next
        // screen.
        PreSessionHelper.hideKeypad(_activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private class LoginErrorDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Only the positive button opens the commerce page; every button, this one
                // included, ends by dismissing the dialog.
                case AlertDialog.BUTTON_POSITIVE: {

                    // Show in browser
                    String url = getString(R.string.Global_Commerce_URL);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException anfe) { // activity cannot be found if no browser is installed
                        Toast.makeText(getActivity(), R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            dialog.dismiss();
        }
    }
}
