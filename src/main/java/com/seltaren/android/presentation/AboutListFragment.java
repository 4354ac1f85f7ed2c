package com.seltaren.android.presentation;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import unnamed.AppLogger;

public class AboutListFragment extends Fragment
{
  private static final String TAG = AboutListFragment.class.getName();
  
  private LinearLayout termsLayout, privacyLayout, copyrightLayout;
  Fragment detailsFragment = null;

  private TextView versionText = null;
  private View headerView = null;

  private String getVersionName()
  {
    // Stays empty when the package lookup fails, so the version label then shows blank text.
    String versionName = "";
    PackageManager pm = getActivity().getPackageManager();
    try {
      // Looks up a fixed package name rather than asking for the running app's own package; flag 0
      // requests no extra info.
      PackageInfo packageInfo = pm.getPackageInfo("com.seltaren.android.gotomeeting", 0);
      versionName = packageInfo.versionName;
    }
    catch(PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return versionName;
  }

  void showFragment(Fragment fragment)
  {
    FragmentManager fragmentManager = this.getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // This uses add rather than replace, so each call stacks another fragment in the details
    // container; the back-stack entry lets Back pop it again.
    fragmentTransaction.add(R.id.details, fragment);
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    fragmentTransaction.commit();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.about_list, container, false);
    
    LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
    // The header is inflated with the container only for its layout params (attachToRoot false)
    // and then added to header_layout by hand.
    headerView = inflater.inflate(R.layout.details_fragment_header, container, false);    
    headerLayout.addView(headerView);

    final ItemClickListener listener = new ItemClickListener();

    termsLayout = (LinearLayout) view.findViewById(R.id.terms_of_service);
    termsLayout.setOnClickListener(listener);

    privacyLayout = (LinearLayout) view.findViewById(R.id.privacy_policy);
    privacyLayout.setOnClickListener(listener);

    copyrightLayout = (LinearLayout) view.findViewById(R.id.copyright);
    copyrightLayout.setOnClickListener(listener);

    versionText = (TextView) view.findViewById(R.id.version_text);
    versionText.setText(getVersionName());

    return view;
  }

  @Override
  public void onPause()
  {
    FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();   
    // detailsFragment is null if none was shown, or if the details fragment already paused and
    // cleared it.
    if(detailsFragment != null) {
      fragmentTransaction.remove(detailsFragment);  // Remove the details fragment.
    }
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    fragmentTransaction.commit();

    super.onPause();
  }

  private class ItemClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      Intent intent = null;

      switch(v.getId()) {
        case R.id.version:
        case R.id.copyright:
          detailsFragment = new CopyrightDetailsFragment(AboutListFragment.this);
          showFragment(detailsFragment);
          break;
        case R.id.terms_of_service:
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Terms_of_service_URL)));
          startActivity(intent);
          break;
        case R.id.privacy_policy:
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Privacy_policy_URL)));
          startActivity(intent);
          break;
        default:
          AppLogger.error(TAG + ": Invalid case reached in onClick");
      }
    }
  };
}
