/*
 * Shows a feedback web page in a WebView, loading a URL from string resources with the device
 * model, OS release, carrier, connection type and language appended as query parameters. A nested
 * WebViewClient manages a single progress dialog held in loadingDialog, which is the state its
 * callbacks share. Each page start replaces that dialog and each page finish removes it. A load
 * error removes it and queues an alert whose button closes the activity.
 */
package com.seltaren.android.presentation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltaren.android.gotomeeting.R;

import unnamed.DialogFactory;
import unnamed.DialogFactory2;
import unnamed.DialogHelper2;
import unnamed.LocaleManager;

public class ProductFeedbackActivity extends G2MBaseActivity {
	private FeedbackWebViewClient webViewClient = new FeedbackWebViewClient();
	/**
	 * Null whenever no page load is in progress; set in onPageStarted and cleared in
	 * onPageFinished and onReceivedError.
	 */
	private Dialog loadingDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.productfeedback);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(webViewClient);
		webview.getSettings().setJavaScriptEnabled(true);
		
		// Manufacturer and model are joined with '+'; for example "Foo" and "Bar 2" give "Foo+Bar
		// 2", which becomes "Foo+Bar+2" after the space replacement below.
		String model = android.os.Build.MANUFACTURER + '+' + android.os.Build.MODEL;
		String android = Build.VERSION.RELEASE;
		String language = LocaleManager.getLocale().getLanguage(); 
		// Any language code containing "ZH" once upper-cased, such as "zh", is sent as "ZH-S"
		// whatever the region.
		if (language.toUpperCase().contains("ZH")) {
			language = "ZH-S";
		}
		
		ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Stays "Unknown" when there is no active network; mobile links report their subtype name
		// rather than the generic type name.
		String connection = "Unknown";
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				connection = info.getSubtypeName();
			} else {
				connection = info.getTypeName();
			}
		}
		TelephonyManager telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = telephonyManager.getNetworkOperatorName();
		// An empty operator name is reported as "None" so the parameter is never blank.
		if (carrier.equals("")) {
			carrier = "None";
		}

		// The string starts with '&', so it is appended directly after the resource URL's own
		// text.
		String params = "&device=" + model + "&android=" + android +
			"&carrier=" + carrier + "&connect=" + connection +
			"&RecipientLanguage=" + language.toUpperCase();
		// Only spaces are turned into '+'; no other characters are encoded.
		String url = getString(R.string.Product_Feedback_URL) + params.replaceAll(" ", "+");
		
		webview.loadUrl(url);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		// The home/up item closes the activity; every other item is handled by the base class.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Used by the load-error alert: any button dismisses the dialog and then ends the activity,
	 * since the page cannot be shown.
	 */
	class DismissAndFinishListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}	
	}
	
	class FeedbackWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (loadingDialog != null) {
				DialogHelper2.getInstance().dismissDialog(loadingDialog);
			}
			loadingDialog = null;
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        // Any dialog still open from an earlier navigation, such as a redirect, is dismissed
	        // first so progress dialogs never stack; the new one is queued at maximum priority.
	        if (loadingDialog != null) {
	        	DialogHelper2.getInstance().dismissDialog(loadingDialog);
	        }
	        loadingDialog = DialogFactory2.createProgressDialog(ProductFeedbackActivity.this, getString(R.string.Product_FeedBack_Page_Loading));
			DialogHelper2.getInstance().enqueueDialogWithPriority(loadingDialog, DialogHelper2.maxPriority, ProductFeedbackActivity.this);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only a dialog that is showing is dismissed here; clearing the field means a later
			// onPageFinished finds nothing to dismiss.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			
			AlertDialog.Builder alertBuilder = DialogFactory.createDialog(ProductFeedbackActivity.this,
					2,
					new DismissAndFinishListener(),
					R.string.Product_FeedBack_Page_Load_Error_Title,
					R.string.Product_FeedBack_Page_Load_Error_Message);
			DialogHelper2.getInstance().enqueueDialog(alertBuilder.create(), ProductFeedbackActivity.this);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
