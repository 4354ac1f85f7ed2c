/*
 * Shows one About page in a WebView, picked by an item index that keys two maps: pageUrls gives
 * the address to load and titleResIds gives the header title. The index is stored in the fragment
 * arguments, so onCreate can look the page up again after the framework re-creates the fragment.
 * LoadingWebViewClient shows a blocking spinner while a page loads and removes it when the load
 * finishes or fails. On a failed load it shows an error dialog whose button finishes the hosting
 * activity. onPause clears the list fragment's detailsListener.
 */
package com.seltaren.android.presentation;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import java.util.HashMap;

import unnamed.DialogHelper;
import unnamed.PageUrlMap;
import unnamed.TitleResIdMap;

public class AboutGoToMeetingDetailsFragment extends Fragment {

	/**
	 * Bundle key for the item index in the fragment arguments, written by the two-argument
	 * constructor and read back in onCreate.
	 */
	private static final String ITEM_INDEX_KEY = "ITEM_INDEX";

	private int itemIndex;
	private AboutListFragment listFragment;
	private final String privacyPolicyUrl = "file:///android_asset/privacyPolicy.html";
	private final String termsOfServiceUrl = "file:///android_asset/termsOfService.html";
	private final String copyrightUrl = "file:///android_asset/copyright.html";
	private String pageUrl;	
	
	private LoadingWebViewClient pageClient = new LoadingWebViewClient();
	private ProgressDialog loadingDialog = null;
	private TextView currentTitleLabel = null;
	/**
	 * Both maps are built with this fragment and keyed by item index; their contents come from
	 * PageUrlMap and TitleResIdMap.
	 */
	private HashMap<Integer, String> pageUrls = new PageUrlMap(this);
	private HashMap<Integer, Integer> titleResIds = new TitleResIdMap(this);
		
	/**
	 * Used by the framework to re-create the fragment, which then reads its page back from the
	 * arguments. It has no list fragment to clear on pause.
	 */
	public AboutGoToMeetingDetailsFragment() {
	}

	/**
	 * Kept only so onPause can clear listFragment's detailsListener.
	 */
	public AboutGoToMeetingDetailsFragment(int itemIndex, AboutListFragment listFragment) {
		super();
		this.itemIndex = itemIndex;
		// The URL is resolved at construction and again in onCreate from the arguments. An index
		// absent from the map gives a null pageUrl.
		pageUrl = pageUrls.get(itemIndex);		
		this.listFragment = listFragment;
		Bundle arguments = new Bundle();
		arguments.putInt(ITEM_INDEX_KEY, itemIndex);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments keep the page when the activity is re-created.
		itemIndex = getArguments().getInt(ITEM_INDEX_KEY);
		pageUrl = pageUrls.get(itemIndex);
	}
	
	/**
	 * Returns true for the search key so the dialog consumes it. Any other key returns false and
	 * gets the dialog's default handling.
	 */
	private class SearchKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false;
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				result = true;
			}
			return result;
		}
	}	
	
	/**
	 * Dismisses the dialog, then finishes the hosting activity, so a page that fails to load ends
	 * the whole screen.
	 */
	private class ExitOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick( DialogInterface dialog, int which ) {
			dialog.dismiss();
			AboutGoToMeetingDetailsFragment.this.getActivity().finish();
		}
	}	
	
	/**
	 * DialogHelper is a shared instance from getInstance, so the title, icon and message are set
	 * on it before setButton, which receives the activity and the exit listener.
	 */
	private void showErrorDialog( final String title, final String message, final String buttonText ) {
		DialogInterface.OnClickListener listener = new ExitOnClickListener();
		DialogHelper dialog = DialogHelper.getInstance();
		
		dialog.setTitle( title );
		dialog.setIcon( android.R.drawable.ic_dialog_alert );
		dialog.setMessage( message );
		
		dialog.setButton( this.getActivity(), DialogInterface.BUTTON_POSITIVE, buttonText, listener );
	}
	
	private class LoadingWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished( android.webkit.WebView view, String url ) {
			if ( loadingDialog != null && loadingDialog.isShowing() ) {	
				loadingDialog.dismiss();
			}
			// Set to null even when the dialog was not showing, so the next onPageStarted finds no
			// stale dialog.
			loadingDialog = null;
			super.onPageFinished( view, url );		
		}
		
		@Override
		public void onPageStarted( android.webkit.WebView view, String url, Bitmap favicon ) {
			// Each page start creates a new non-cancelable spinner, closing one left by an earlier
			// start. Otherwise only onPageFinished or onReceivedError closes it.
			if ( loadingDialog != null && loadingDialog.isShowing() ) {
				loadingDialog.dismiss();
			}
			loadingDialog = new ProgressDialog( getActivity() );
			loadingDialog.setMessage( AboutGoToMeetingDetailsFragment.this.getString( R.string.Product_FeedBack_Page_Loading ));
			loadingDialog.setCancelable( false );
	        loadingDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
	        loadingDialog.setOnKeyListener( new SearchKeyListener() );
	        loadingDialog.show();			
			super.onPageStarted( view, url, favicon );
		}
		
		@Override
		public void onReceivedError( android.webkit.WebView view, int errorCode, String description, String failingUrl ) {
			if ( loadingDialog != null && loadingDialog.isShowing() ) {
				loadingDialog.dismiss();
			}
			// Cleared before the error dialog is built, so only the error dialog remains in front
			// of the user.
			loadingDialog = null;
			
			final String title = AboutGoToMeetingDetailsFragment.this.getString( R.string.Product_FeedBack_Page_Load_Error_Title );
			final String message = AboutGoToMeetingDetailsFragment.this.getString( R.string.Product_FeedBack_Page_Load_Error_Message );
			final String buttonText = AboutGoToMeetingDetailsFragment.this.getString( R.string.Cancel_Button );
			showErrorDialog( title, message, buttonText );
			
			super.onReceivedError( view, errorCode, description, failingUrl );
		}
	}	

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {	
		View rootView = inflater.inflate( R.layout.about_details_fragment, container, false );
		LinearLayout headerLayout = (LinearLayout) rootView.findViewById( R.id.header_layout );
		
		View detailsHeader = inflater.inflate( R.layout.details_fragment_header, container, false );
		headerLayout.addView( detailsHeader );
			
		TextView titleLabel = (TextView) detailsHeader.findViewById( R.id.about_title_label );
		titleLabel.setTextColor( getResources().getColor( R.color.white ));
		
		// Make the header divider labels visible
		TextView dividerLabel = (TextView) detailsHeader.findViewById( R.id.divider_label );
		dividerLabel.setVisibility( View.VISIBLE );
		currentTitleLabel = (TextView) detailsHeader.findViewById( R.id.current_title_label );
		currentTitleLabel.setVisibility( View.VISIBLE );
		// itemIndex needs an entry in titleResIds, because the Integer is unboxed for getString
		// and a missing entry throws NullPointerException.
		currentTitleLabel.setText( this.getString( titleResIds.get( itemIndex )));
		
		WebView webView = (WebView) rootView.findViewById( R.id.webview );
		// The client is attached before loadUrl, so the very first load already triggers the
		// spinner in onPageStarted.
		webView.setWebViewClient( pageClient );
		webView.setBackgroundColor( Color.TRANSPARENT );		
		// JavaScript is switched on for every page this fragment loads.
		webView.getSettings().setJavaScriptEnabled( true );
		webView.loadUrl( pageUrl );
		
		return rootView;
	}

	@Override
	public void onPause() {
		// listFragment is null when the fragment came from the no-argument constructor, so this
		// clearing step is skipped in that case.
		if (listFragment != null) {
			listFragment.detailsListener = null;
		}
		super.onPause();
	}
}
