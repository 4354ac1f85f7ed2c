package com.seltaren.universal.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.ui.helpers.LabsFeature;

/**
 * This fragment shows to the user a preview of a Labs feature.
 */
public class LabsFeaturePreviewFragment extends DialogFragment implements View.OnClickListener {

    private static final String LABS_FEATURE_KEY = "LABS_FEATURE";

    private LabsFeature _labsFeature;

    /**
     * Used by the framework to re-create the fragment, which then reads its feature back from the
     * arguments and its theme from its saved state.
     */
    public LabsFeaturePreviewFragment() {
    }

    /**
     * LabsFeaturePreviewFragment constructor.
     *
     * @param labsFeature What we must prepare a dialog for.
     */
    public LabsFeaturePreviewFragment(LabsFeature labsFeature) {
        // Only features whose needsPreview() is true are accepted. onCreateView fills the title,
        // subtitle and screenshot only for DIALOUT and CAMERA_SHARING.
        if (!labsFeature.needsPreview()) {
            throw new IllegalArgumentException("LabsFeaturePreviewFragment should be used only " +
                    "for LabsFeatures that need preview.");
        }
        this._labsFeature = labsFeature;
        Bundle arguments = new Bundle();
        arguments.putSerializable(LABS_FEATURE_KEY, labsFeature);
        setArguments(arguments);

        // Dialog theme on tablets, full screen theme on phones
        int style;
        if (ApplicationModel.getInstance().isATablet()) {
            style = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
        } else {
            style = android.R.style.Theme_Holo_Light_NoActionBar;
        }

        // setStyle has to run before the dialog is created, so it is called here, once the theme
        // has been chosen.
        setStyle(STYLE_NO_FRAME, style);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The Done button is the only click handled here; clicks from any other view id are
            // ignored.
            case R.id.LabsFeaturePreviewDoneButton: {
                dismiss();
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments keep the feature when the process is killed; retaining the instance keeps
        // it across rotation.
        _labsFeature = (LabsFeature) getArguments().getSerializable(LABS_FEATURE_KEY);
        setRetainInstance(true); // Needed to be able to rotate
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.labs_feature_preview_fragment, viewGroup, false);

        v.findViewById(R.id.LabsFeaturePreviewDoneButton).setOnClickListener(this);

        TextView title = (TextView) v.findViewById(R.id.LabsFeaturePreviewTitle);
        TextView subtitle = (TextView) v.findViewById(R.id.LabsFeaturePreviewSubtitle);
        ImageView screenshot = (ImageView) v.findViewById(R.id.LabsFeaturePreviewScreenshot);

        switch (_labsFeature) {
            case DIALOUT: {
                // The feature's title is lowercased before being inserted into the shared preview
                // title format.
                title.setText(getString(R.string.Labs_Feature_Preview_Title,
                        getString(R.string.Labs_Feature_DialOut_Title).toLowerCase()));
                subtitle.setText(getString(R.string.Labs_Feature_Preview_Subtitle,
                        getString(R.string.Labs_Feature_DialOut_Preview_Subtitle)));
                screenshot.setImageResource(R.drawable.dialout_preview_screenshot);
            }
            break;
            case CAMERA_SHARING: {
                title.setText(getString(R.string.Labs_Feature_Preview_Title,
                        getString(R.string.Labs_Feature_CameraSharing_Title).toLowerCase()));
                subtitle.setText(getString(R.string.Labs_Feature_Preview_Subtitle,
                        getString(R.string.Labs_Feature_CameraSharing_Preview_Subtitle)));
                screenshot.setImageResource(R.drawable.screenshare_preview);
            }
            break;
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Setting the dismiss message, such as null onDestroyView() instead of onDestroy() allows
        // us to rotate the screen while the dialog is displayed and not to cause a crash.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
