/*
 * Obtains an OAuth authorization code by showing the full grant URI in a WebView placed inside a
 * host view. requestAuthorizationCode asks the view host source for a host and hands it a
 * per-request RequestViewCoordinator; when the host arrives, the coordinator builds a ViewSwitcher
 * on the UI thread, with a title and progress bar first and the WebView second, and loads the URI.
 * Each finished page and each URL override is offered to the consumer's inspectNavigation, and
 * once the consumer claims one the flow is marked finished and the host released. A load error
 * reports failure, releases the host and drops the consumer so later callbacks do nothing.
 */
package com.pelvaro.auth.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvaro.auth.client.IOAuthCodeGrantConsumer;
import com.pelvaro.auth.client.IOAuthCodeGrantSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewCodeGrantSource implements IOAuthCodeGrantSource 
{
	/**
	 * Implementers answer a request by calling back on the given consumer through acceptViewHost,
	 * viewHostSourceFailure or viewHostCanceled.
	 */
	public interface IViewHostSource
	{
		void requestViewHost(IViewHostConsumer consumer);	
	}
	
	private static final String TAG = "WebViewCodeGrantSource";

	private IViewHostSource _viewHostSource;

	private Handler _mainThreadHandler;

	/**
	 * @param viewHostSource the source of the view host that will display the web view.
	 */
	public WebViewCodeGrantSource(IViewHostSource viewHostSource)
	{
		_viewHostSource = viewHostSource;
		// One main-looper handler per source, shared by its coordinators to post the delayed
		// relayout task.
		_mainThreadHandler = new Handler(Looper.getMainLooper());
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.client.IOAuthCodeGrantSource#requestAuthorizationCode(java.lang.String, com.pelvaro.auth.client.IOAuthCodeGrantConsumer)
	 */
	@Override
	public void requestAuthorizationCode(
			String                    fullGrantUri,
			IOAuthCodeGrantConsumer   consumer)
	{		
		// A new coordinator per request keeps each request's views, consumer and finished flag
		// apart.
		_viewHostSource.requestViewHost(
				new RequestViewCoordinator(
						_viewHostSource,
						_mainThreadHandler,						
						consumer,
						fullGrantUri));		
	}

	/*
	 * Internal helper for managing a request for view host.
	 */
	static class RequestViewCoordinator implements IViewHostConsumer
	{
		/**
		 * Applied to the WebView only when it first becomes visible; reqLayoutTask swaps it back
		 * to MATCH_PARENT about a second later.
		 */
		static FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		final static FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		private IViewHostSource _viewHostSource;
		private Handler         _mainThreadHandler;
		private IViewHost       _viewHost;
		private Activity        _activity;

		private IOAuthCodeGrantConsumer _consumer;		
		private String 					_fullGrantUri;

		private ViewSwitcher _viewSwitcher;    
		private TextView     _titleView;        
		private ProgressBar  _progressBar;        
		private WebView      _webView;

		RequestViewCoordinator(
				IViewHostSource 		 viewHostSource, 
				Handler                  mainThreadHandler,				
				IOAuthCodeGrantConsumer  consumer, 
				String                   fullGrantUri)
		{
			_viewHostSource    = viewHostSource;
			_mainThreadHandler = mainThreadHandler;			
			_consumer          = consumer;
			_fullGrantUri      = fullGrantUri;
		}

		@Override
		public void acceptViewHost(IViewHost viewHost) 
		{
			// Reset for each new host so viewHostCanceled reports a cancel unless this host's flow
			// has already finished.
			_webFlowFinished = false;			
			_viewHost     = viewHost;
			_activity     = _viewHost.getActivity();

			// Android views must be created and attached on the UI thread, so the build is posted
			// there rather than run in this callback.
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					launchWebView();
				}
			});	   
		}

		@Override
		public void viewHostSourceFailure(Exception e) 
		{
			_consumer.grantAcquisitionFailure(e);    
		}

		@Override
		public void viewHostCanceled() 
		{
			// Report the cancellation only if the web flow has not finished.
			if (!_webFlowFinished && (_consumer != null))
			{
				_consumer.grantAcquisitionFailure(new Exception("Web flow canceled."));    
			}				
		}

		public void launchWebView()
		{                      
			// The switcher starts on its first child, the title and progress layout, and
			// onPageFinished flips it to the WebView after the first page.
			_viewSwitcher = new ViewSwitcher(_activity);

			// Place a title above the progress bar.  The title text is empty initially.
			_titleView    = new TextView(_activity);                       
			_titleView.setTextSize(20);                        
			_titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);      
			_titleView.setPadding(5, 10, 5, 5);

			_progressBar = new ProgressBar(_activity, null, android.R.attr.progressBarStyleHorizontal);                    
			_progressBar.setPadding(20, 10, 20, 20);

			LinearLayout linearLayout = new LinearLayout(_activity);  
			linearLayout.setOrientation(LinearLayout.VERTICAL);    
			linearLayout.addView(_titleView);     
			linearLayout.addView(_progressBar);

			_webView = new WebView(_activity);
			_webView.setWebViewClient(new ViewClient());          
			_webView.setWebChromeClient(new ChromeClient());
			_webView.setVerticalScrollBarEnabled(false);    
			WebSettings webViewSettings = _webView.getSettings();
			webViewSettings.setJavaScriptEnabled(true);
			webViewSettings.setAppCacheEnabled(true);
			webViewSettings.setUseWideViewPort(true);
			webViewSettings.setLoadWithOverviewMode(true);        

			// Applied before any page loads so no credentials typed into the grant page can be
			// offered for saving.
			setSavePasswordFalse(webViewSettings);

			// Order matters: index 0 is the loading layout and index 1 the WebView, and the
			// getDisplayedChild() == 0 checks rely on this.
			_viewSwitcher.addView(linearLayout, MATCH_PARENT);            
			_viewSwitcher.addView(_webView, MATCH_PARENT);            

			Log.d(TAG, "loadUrl: " + _fullGrantUri);
			_webView.loadUrl(_fullGrantUri);

			_viewHost.setView(_viewSwitcher);
		}

		/**
		 * Both client classes only forward to the coordinator's methods, so all flow state is read
		 * and changed in one place.
		 */
		class ViewClient extends WebViewClient
		{
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{                      
				super.onReceivedError(view, errorCode, description, failingUrl);
				RequestViewCoordinator.this.onReceivedError(view, errorCode, description, failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return RequestViewCoordinator.this.shouldOverrideUrlLoading(view, url);
			}

			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				RequestViewCoordinator.this.onPageFinished(view, url);
			}    
		}

		class ChromeClient extends WebChromeClient
		{                
			public void onProgressChanged(WebView view, int progress)
			{
				RequestViewCoordinator.this.onProgressChanged(view, progress);                    
			}

			public void onReceivedTitle(WebView view, String title)
			{
				RequestViewCoordinator.this.onReceivedTitle(view, title);
			}
		}

		/**
		 * Run one second after the switch to the WebView, restoring full-size layout params and
		 * forcing a new layout pass.
		 */
		private Runnable reqLayoutTask = new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "Delayed Runnable, WebView ContentHeight: " + _webView.getContentHeight());
				_webView.setLayoutParams(MATCH_PARENT);
				_viewSwitcher.requestLayout();
			}
		};

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			String message = String.format("onReceivedError, code %d: %s\n\tFailing URL: %s", errorCode, description, failingUrl);

			Log.e(TAG, message);

			// The consumer is nulled after the first error, so a failure is reported at most once
			// and later errors are only logged.
			if (_consumer == null)
			{
				return;
			}

			_consumer.grantAcquisitionFailure(new WebViewCodeGrantSourceException(errorCode, description, failingUrl));

			// Hiding and releasing before nulling the consumer makes later navigation callbacks
			// inert: overrides return false and page finishes do nothing.
			_webView.setVisibility(View.INVISIBLE);
			_viewHost.release();            
			_consumer = null;
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d(TAG, "shouldOverrideUrlLoading: " + url);

			// Returning false lets the WebView load the URL itself; true means the consumer
			// claimed it and the host was released.
			return ((_consumer == null) 
					? false 
							: inspectNavigation(url));       
		}

		/**
		 * Becomes true once the consumer claims a URL; only acceptViewHost resets it, so later
		 * page finishes and a cancel are ignored.
		 */
		private boolean _webFlowFinished = false;
		public void onPageFinished(WebView view, String url)
		{
			Log.d(TAG, "onPageFinished: " + url);

			if ((_consumer != null) && !_webFlowFinished)
			{
				// Only on the first finished page: show the WebView, size it to its content, then
				// schedule reqLayoutTask in 1000 ms.
				if (_viewSwitcher.getDisplayedChild() == 0)
				{
					_viewSwitcher.showNext();
					_webView.setLayoutParams(WRAP_CONTENT);        
					_mainThreadHandler.postDelayed(reqLayoutTask, 1000);        
				}

				// The result is not needed here; a claimed URL already hides the view and releases
				// the host inside inspectNavigation.
				inspectNavigation(url);	
			}
		}

		private boolean inspectNavigation(String url)
		{
			boolean inspectionHandled = false;

			// The consumer alone decides whether this URL completes the grant.
			if (_consumer.inspectNavigation(url))
			{                
				_webFlowFinished = true;
				_webView.setVisibility(View.INVISIBLE);            
				_viewHost.release();
				inspectionHandled = true;
			}

			return inspectionHandled;
		}

		public void onProgressChanged(WebView view, int progress)
		{
			// Progress is shown only while the loading layout is displayed; after the switch the
			// updates are dropped.
			if (_viewSwitcher.getDisplayedChild() == 0)
			{
				_progressBar.setProgress(progress);                    
			}
		}

		public void onReceivedTitle(WebView view, String title)
		{
			Log.d(TAG, String.format("loaded document titled \"%s\"", title));

			// Later titles also land here even though the title view is hidden once the WebView is
			// displayed.
			_titleView.setText(title);
		}

		private void setSavePasswordFalse(final WebSettings webViewSettings)
		{
			// Turn off password saving through reflection, where the WebSettings
			// implementation still offers setSavePassword().
			Class<?> c = webViewSettings.getClass();
			Method       setSavePassword;
			try 
			{
				// The lookup is by name at runtime, so a WebSettings class without this method
				// raises NoSuchMethodException and the method returns.
				setSavePassword = c.getMethod("setSavePassword", boolean.class);
				setSavePassword.invoke(webViewSettings, false);
				System.out.println("invoked WebSettings.setSavePassword() without error.");
			}
			catch (NoSuchMethodException x) 
			{                
				// The method is not available; nothing to turn off.
				return;
			}		
			catch (InvocationTargetException x) 
			{
				// A failed invocation is only printed; the web flow goes on with whatever default
				// password saving applies.
				x.printStackTrace(); // unexpected
			} 
			catch (IllegalAccessException x)
			{
				x.printStackTrace();
			}
		}        
	}
}
