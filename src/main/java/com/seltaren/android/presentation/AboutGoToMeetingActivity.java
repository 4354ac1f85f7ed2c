package com.seltaren.android.presentation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import unnamed.AppLogger;

/**
 * Activity for the About G2M screen.
 * 
 */
public class AboutGoToMeetingActivity extends ActivityGroup
{
  /**
   * Used as the prefix for the error logged when a click arrives from an unknown view id.
   */
  private static final String TAG = AboutGoToMeetingActivity.class.getName();
  
  private LinearLayout versionLayout, termsLayout, privacyLayout, copyrightLayout;
  private TextView versionText, termsText, privacyText, copyrightText;

  @Override   
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);

    setContentView(R.layout.aboutgotomeeting);
    
    // One listener serves all four rows, and onClick tells them apart by view id.
    ViewOnClickListener voclListener = new ViewOnClickListener();
    versionLayout = (LinearLayout) findViewById(R.id.version);
    versionLayout.setOnClickListener(voclListener);
    
    termsLayout = (LinearLayout) findViewById(R.id.terms_of_service);
    termsLayout.setOnClickListener(voclListener);

    privacyLayout = (LinearLayout) findViewById(R.id.privacy_policy);
    privacyLayout.setOnClickListener(voclListener);

    copyrightLayout = (LinearLayout) findViewById(R.id.copyright);
    copyrightLayout.setOnClickListener(voclListener);

    versionText = (TextView) findViewById(R.id.version_text);
    termsText = (TextView) findViewById(R.id.terms_of_service_text);
    privacyText = (TextView) findViewById(R.id.privacy_policy_text);
    copyrightText = (TextView) findViewById(R.id.copyright_text);

    setHeader((LinearLayout) findViewById(R.id.aboutlayout), getString(R.string.About_G2M));
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    int textColor = getResources().getColor(R.color.settingTextColor);
    versionText.setTextColor(textColor);
    termsText.setTextColor(textColor);
    privacyText.setTextColor(textColor);
    copyrightText.setTextColor(textColor);
    afterResume();
  }
  
  private class ViewOnClickListener implements android.view.View.OnClickListener
  {
    public void onClick(View v)
    {
      Intent intent = null;
      int clickedColor = getResources().getColor(R.color.settingTextColor_clicked);
      switch(v.getId()) {
        case R.id.version:
          versionText.setTextColor(clickedColor);
          // Launching through this activity's startActivity lets ActivityGroup record the intent,
          // which it checks later before accepting the child as the current one.
          intent = new Intent(v.getContext(), VersionActivity.class);
          startActivity(intent);
          break;
        case R.id.terms_of_service:
          termsText.setTextColor(clickedColor);
          // ACTION_VIEW with the parsed URL lets whichever installed app handles that URI open it;
          // the call also goes through the ActivityGroup override, which records the intent's URI
          // string.
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Terms_of_service_URL)));
          startActivity(intent);
          break;
        case R.id.privacy_policy:
          privacyText.setTextColor(clickedColor);
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Privacy_policy_URL)));
          startActivity(intent);
          break;
        case R.id.copyright:
          copyrightText.setTextColor(clickedColor);
          intent = new Intent(v.getContext(), CopyrightActivity.class );
          startActivity(intent);
          break;
        default:
          AppLogger.error(TAG + ": Invalid case reached in onClick");
      }
    }
  };
}
