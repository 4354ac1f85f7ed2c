package com.seltaren.android.presentation;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import unnamed.AlertDialogBuilder;

/**
 * Fragment for the Copyright screen.  Shown from the About list.
 * 
 */
public class CopyrightDetailsFragment extends Fragment
{ 
  private final String copyrightUrl = "file:///android_asset/copyright.html";
  private WebClient webClient = new WebClient();
  /**
   * Non-null only between a page start and that page's finish or error.
   */
  private ProgressDialog loadingDialog = null;
  private TextView titleView = null;
  private AboutListFragment parentFragment = null;

  /**
   * With a parent set, onPause can clear the parent's detailsFragment field; the no-argument form
   * leaves it null, so onPause skips that step.
   */
  public CopyrightDetailsFragment(AboutListFragment parentFragment)
  {
      this.parentFragment = parentFragment;
  }

  public CopyrightDetailsFragment()
  {
  }

  private class WebClient extends WebViewClient
  {
      @Override
      public void onPageFinished(WebView view, String url)
      {
          if(loadingDialog != null && loadingDialog.isShowing()) {
              loadingDialog.dismiss();
          }
          // Cleared after dismissing so a later error or finish does not act on a closed dialog.
          loadingDialog = null;
          super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
          // A new dialog is made on every page start, replacing any earlier reference.
          loadingDialog = new ProgressDialog(getActivity());
          loadingDialog.setMessage(getString(R.string.Product_FeedBack_Page_Loading));
          loadingDialog.setCancelable(false);
          loadingDialog.setProgressStyle(0);
          // The key listener swallows the search key while loading, and because the dialog is
          // non-cancelable, Back does not close it either.
          loadingDialog.setOnKeyListener(new DialogKeyListener());
          loadingDialog.show();
          super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
          if(loadingDialog != null && loadingDialog.isShowing()) {
              loadingDialog.dismiss();
          }
          loadingDialog = null;
          String title = getString(R.string.Product_FeedBack_Page_Load_Error_Title);
          String text = getString(R.string.Product_FeedBack_Page_Load_Error_Message);
          String buttonLabel = getString(R.string.Cancel_Button);
          showErrorDialog(title, text, buttonLabel);
          super.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
          // Returning true keeps every navigation out of the WebView, so any link in the page
          // opens in an external viewer through ACTION_VIEW.
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
          return true;
      }  
  }
    
  private class DialogClickListener implements DialogInterface.OnClickListener
  {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
          dialog.dismiss();
          // This finishes the whole host activity, not just this fragment.
          CopyrightDetailsFragment.this.getActivity().finish();
      }
  }
  
  private void showErrorDialog(String title, String text, String buttonLabel)
  {
      DialogClickListener dialogClickListener = new DialogClickListener();
      AlertDialogBuilder builder = AlertDialogBuilder.create();
      builder.setTitle(title);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.setMessage(text);
      // The positive button gets the listener that closes the dialog and finishes the activity.
      builder.setButton(getActivity(), DialogInterface.BUTTON_POSITIVE, buttonLabel, dialogClickListener);
  }
  

  @Override   
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.about_details_fragment, container, false);    
    LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
    View headerView = inflater.inflate(R.layout.details_fragment_header, container, false);    
    headerLayout.addView(headerView);
    View bar = headerView.findViewById(R.id.about_title_label);
    TextView aboutHeader = (TextView) bar;
    aboutHeader.setTextColor(getResources().getColor(R.color.white));
    TextView divider = (TextView) headerView.findViewById(R.id.divider_label);
    divider.setVisibility(View.VISIBLE);
    titleView = (TextView) headerView.findViewById(R.id.current_title_label);
    titleView.setVisibility(View.VISIBLE);
    titleView.setText(R.string.Copyright);

    WebView copyrightWebView = (WebView) view.findViewById(R.id.webview);
    copyrightWebView.setWebViewClient(webClient);
    // Colour 0 is fully transparent, letting the layout background show through the page.
    copyrightWebView.setBackgroundColor(0);
    WebSettings settings = copyrightWebView.getSettings();
    settings.setJavaScriptEnabled(true);

    copyrightWebView.loadUrl(copyrightUrl);

    return view;
  }  

  @Override
  public void onPause()
  {
    if (parentFragment != null) {
        // Lets AboutListFragment.onPause know there is no details fragment left to remove.
        parentFragment.detailsFragment = null;
    }
    super.onPause();
  }

  private class DialogKeyListener implements DialogInterface.OnKeyListener
  {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
          boolean result = false;
          switch (keyCode)
          {
              // Only the search key is consumed; every other key returns false and gets default
              // handling.
              case KeyEvent.KEYCODE_SEARCH:
                  // Consume this.
                  result = true;
              break;
          }
          return result;
      }
  }
}
