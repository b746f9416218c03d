/*
 * An Android activity that shows one web page in a WebView. onCreate sets up the view's settings,
 * its chrome and web clients and a download handler, then loads one of three things: an asset page
 * named by an intent extra, a saved state, or a URL from a string resource. Navigations started by
 * the page go through PageWebViewClient.handleUrlScheme, which sends tel, sms, mailto, geo,
 * market, vnd.youtube and custom URIs to other apps and lets ordinary URLs load in place. Page
 * start and finish events share the loading and refreshItem fields to drive the refresh animation,
 * and geolocation prompts wait in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers them under request code 1.
 */
package com.mivorio.dev468896.app479696;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.RefreshAnimation;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website362156 extends MivorioActivity {
	/**
	 * Requested together under request code 1, both from the rationale dialog and directly.
	 * onRequestPermissionsResult counts the request as granted only if every entry in the result
	 * is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

	WebView webView;
	/**
	 * The value -1 means not yet resolved, and onCreate fills it from AppInfo only in that case.
	 */
	int themeResId = -1;
	MenuItem refreshItem;
	/**
	 * Holds the last URL other than about:blank that onPageStarted reported. The refresh item
	 * reloads it, and showConnectionError compares failing URLs against it.
	 */
	private String currentUrl;
	private int lastErrorCode = -1;
	private boolean useCustomUriHandling = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it to
	 * restart the animation when the menu is built while a load is running.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * geolocation prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * True between onResume and onPause, and the connection error dialog is shown only while it is
	 * true.
	 */
	private boolean pageVisible;
	/**
	 * Drives four zoom and viewport settings together in onCreate, so they stay consistent.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the page's pending geolocation answer from the prompt until the permission result
	 * arrives.
	 */
	private Callback geoCallback = null;
	private String geoOrigin = null;
	
    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failing call is swallowed, so the lifecycle callbacks carry on either way, and nothing
     * happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(methodName);
                webViewMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }    
	
    /*
     * Material stuff
     */
	
    protected boolean isToolbarEnabled() { return true; }
    
    protected boolean isParentReachable() {
    	return activityHelper.isParentReachable(this, "material");
    }
	
    protected boolean isDetailActivity() {
    	return false;
    }
    
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem, which is why that method starts
     * the animation itself if a load is already under way.
     */
    protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			RefreshAnimation.start(refreshItem);
		}
    }
    
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Website362156_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
    	return "Website";
    }
	
	// Set the content view - override this to change the layout
	protected void setContentView() {
        setContentView(R.layout.webview_main);
	}
	
    public String[] getParentClassNamesArray() {
     	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /*
     * Main activity callbacks
     */
    
    // Called when the activity is created
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeResId == -1) {
			themeResId = AppInfo.getThemeResId(this);
		}
		
		setToolbarTitle(R.string.Website362156_activity_title);

		// Must run before onPause, onResume and onPageFinished use
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web database files under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and newer, allows mixed content in compatibility mode and accepts
			// third-party cookies for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
	    {
	    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
	    // Built-in pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to another app as a VIEW intent with the reported MIME type. If no
		// app accepts it, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			    Intent viewIntent = new Intent(Intent.ACTION_VIEW);  
			    viewIntent.setDataAndType(Uri.parse(url), mimetype);
			    try {
			    	startActivity(viewIntent); 
			    } catch (ActivityNotFoundException e) {
			    	IntentLauncher.openUrlInBrowser(webView.getContext(), url);
			    }			    
			}
		});

        String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev468896.app479696.NAVIGATION_PAGE");
		}
		if ((navPage != null) && (!navPage.equals("")))
        {
          webView.loadUrl("file:///android_asset/Website362156" + navPage);
        }
        else if (savedInstanceState != null) 
        {
        	webView.restoreState(savedInstanceState);
        }
        else
        {
        	webView.loadUrl(getString(R.string.Website362156_webview_content));
        }
        
		AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page load callbacks can start and stop the refresh animation on this item.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
        	startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);    
    }
    
    public void onDelayedAdLoad() 
    {
    	super.onDelayedAdLoad();

    	// Requests the same content banner as onCreate once the base class signals a delayed ad
    	// load.
    	AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }
    
	public void onDestroy() {
		super.onDestroy();
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only when there is no earlier page, or the view
        // has been destroyed, does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
        		if (webView != null) {
            		// Loads currentUrl rather than calling reload(). After an error has replaced
            		// the page with about:blank, this requests the failed page again. reload() is
            		// used only before any page has started.
            		if (currentUrl != null) {
            			webView.loadUrl(currentUrl);
            		} else {
                		webView.reload();
            		}
        		}
                return true;
        }
          
        return super.onOptionsItemSelected(item);        
    }
    
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing while the activity is
		// hidden.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		pageVisible = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers only a pending geolocation prompt. Other request codes, or code 1 with nothing
		// pending, go to the superclass. An empty result array, as when the request is
		// interrupted, counts as denied.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean grantedAll = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						grantedAll = false;
						break;
					}
				}
			} else {
				grantedAll = false;
			}
		    // The false third argument means the WebView does not keep the decision, so the page
		    // can prompt again later.
		    geoCallback.invoke(geoOrigin, grantedAll, false);
		    // Cleared so that a later result cannot answer the same prompt twice.
		    geoCallback = null;
		    geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		pageVisible = true;
	}
	
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (webView != null) {
    		// This saved history is what onCreate restores when no navigation extra is given.
    		webView.saveState(outState);
    	}
    }
    
	public void onStart() {
		super.onStart();
	}

	public void onStop() {
	      super.onStop();
	}

    class PageChromeClient extends WebChromeClient {
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
    			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    	   // Always grants twice the estimated size; for example, an estimate of 5 MB yields a 10
    	   // MB quota.
    	   quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	public void onGeolocationPermissionsShowPrompt(final String origin, final Callback callback) {
    		if (geolocationEnabled) {
    			// If either location permission is missing, the callback and origin are stored and
    			// a system request is made, first through a rationale dialog when the system says
    			// one should be shown. The answer then arrives in onRequestPermissionsResult. If
    			// both permissions are already granted, the page is allowed at once.
    			if ((ContextCompat.checkSelfPermission(Website362156.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || 
    				(ContextCompat.checkSelfPermission(Website362156.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
        			geoCallback = callback;
        			geoOrigin = origin;
        			if (ActivityCompat.shouldShowRequestPermissionRationale(Website362156.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
        				 ActivityCompat.shouldShowRequestPermissionRationale(Website362156.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        			    String msg = getString(R.string.location_permission_request);
        				OnClickListener listener = new OnClickListener() {
				            public void onClick(DialogInterface dialog, int buttonId) {
				                switch(buttonId) {
				                    case DialogInterface.BUTTON_POSITIVE:
				                	    ActivityCompat.requestPermissions(Website362156.this, locationPermissions, 1);
				                    	break;
				                    case DialogInterface.BUTTON_NEGATIVE:
				                    	// Declining the dialog, or cancelling it below, denies the
				                    	// page directly without asking the system.
				                    	geoCallback.invoke(geoOrigin, false, false);
				                    	break;      
	                            }
	                       }
        				};
        				OnCancelListener cancelListener = new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
						    	geoCallback.invoke(geoOrigin, false, false);
							}
        				};
        		        new AlertDialog.Builder(Website362156.this)
        		        	.setMessage(msg)
        		        	.setPositiveButton(android.R.string.ok, listener)
        		        	.setNegativeButton(android.R.string.cancel, listener)
        		        	.setOnCancelListener(cancelListener)
        		        	.create().show();
        				// The dialog's positive button makes the permission request, so it must
        				// not also be made here.
        				return;
        			}
        		    ActivityCompat.requestPermissions(Website362156.this, locationPermissions, 1);
        		} else {
        		    callback.invoke(origin, true, false);
        		}
        	} else {
        		callback.invoke(origin, false, false);
        	}
    	}
    }
    
    class PageWebViewClient extends WebViewClient
        {
      /**
       * Records the URI in lastUrl before launching, so that a following about:blank navigation
       * can replay it. Returns false and shows the given message if no activity could be started;
       * a message id of 0 shows nothing.
       */
      private boolean launchIntent(String action, Uri uri, int errorMessageResId) {
        lastUrl = uri.toString();
        try
        {
          Intent intent = new Intent(action, uri);
          startActivity(intent);
          return true;
        } catch (Exception ex) {
          if (errorMessageResId != 0) {
            Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
          }
        }
        return false;
      }
      
      /**
       * Holds the last URL handled or passed through. handleUrlScheme replays it when the page
       * navigates to about:blank.
       */
      String lastUrl = "";
      
      /**
       * Works like launchIntent, but IntentLauncher builds the intent from the scheme, and a
       * failure always shows the same message.
       */
      private boolean startExternalActivity(Uri uri, String scheme) {
        lastUrl = uri.toString();
        try
        {
          Intent intent = IntentLauncher.buildIntent(uri, scheme);
          startActivity(intent);
          return true;
        } catch (Exception e) {
          Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
      
      @TargetApi(Build.VERSION_CODES.N)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return handleUrlScheme(view, uri);
      }
      
      /**
       * Returns true when the navigation is consumed here and false when the WebView should load
       * it itself. Custom URIs and the listed schemes are always consumed. sms and smsto take
       * their own branch only when useCustomUriHandling is off; otherwise the custom-handling
       * branch takes them.
       */
      private boolean handleUrlScheme(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        String url = uri.toString();
        // Custom URIs go to IntentLauncher. A failure only shows a toast, and the navigation is
        // consumed either way.
        if (UriClassifier.isCustomUri(uri)) {
          if (!IntentLauncher.tryLaunchUri(Website362156.this, uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = uri.toString();
          return true;
        }
        if ("tel".equals(scheme)) {
          Uri telNumber = UriClassifier.getTelNumber(uri);
          // The number is taken out of the URI and rebuilt, and ACTION_DIAL then opens the dialer
          // with it rather than placing the call.
          Uri telUri = IntentFactory.buildUri(telNumber, 5432);
          launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);          
          return true;
        }
        if ((!useCustomUriHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
          uri = IntentFactory.buildUri(uri, 5432);
          startExternalActivity(uri, scheme);
          return true;
        }
        if ("mailto".equals(scheme)) {
          uri = IntentFactory.buildUri(uri, 5418);
          launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
          return true;
        }
        if ("geo".equals(scheme)) {
          uri = IntentFactory.buildUri(uri, 5418);
          launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
          return true;
        }
        if ("market".equals(scheme)) {
          uri = IntentFactory.buildUri(uri, 5432);
          launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
          return true;
        }
        if ("vnd.youtube".equals(scheme)) {
          uri = IntentFactory.buildUri(uri, 5383);
          launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
          return true;
        }
        // With custom handling on, no URL reaching this point loads in place unless isBlockedUri
        // is true for it, in which case false lets the WebView load it. Otherwise its alternate
        // form is opened in a browser, and the navigation is consumed even when no browser is
        // found.
        if (useCustomUriHandling) {
          Uri alternateUri = null;
          String alternateUrl = null;
          try
          {
            if (UriClassifier.isBlockedUri(uri)) {
              lastUrl = url;
              return false;
            }
            alternateUri = IntentFactory.toAlternateUri(uri);
            alternateUrl = alternateUri.toString();
            try
            {
              IntentLauncher.openUrlInBrowser(view.getContext(), alternateUrl);
            } catch (ActivityNotFoundException ex) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = alternateUrl;
            return true;
          } catch (Exception e) {
          }
          // Reached only when something in the try block threw. The toast names the alternate URI
          // if it was built, and the original URI otherwise.
          if (UriClassifier.isBlockedUri(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.formatForDisplay(UriClassifier.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
          } else {
            if (alternateUri != null) {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(alternateUri)), Toast.LENGTH_SHORT).show();
              lastUrl = alternateUrl;
              return true;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        }
        // The built-in asset webkit URL is always loaded in place.
        if ("file:///android_asset/webkit/".equals(url)) {
          return false;
        }
        // about:blank is never loaded through here. If the previous URL had one of the listed
        // schemes, it is dispatched again through this method; otherwise the view reloads it. For
        // example, with lastUrl "tel:123", about:blank opens the dialer again instead of showing a
        // blank page.
        if ("about:blank".equalsIgnoreCase(url)) {
          Uri lastUri = Uri.parse(lastUrl);
          boolean handled = false;
          if (lastUri != null) {
            String lastScheme = lastUri.getScheme();
            if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || 
              ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || 
              ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || 
              ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
              handled = true;
            }
          }
          if (handled) {
            handleUrlScheme(view, lastUri);
          } else {
            view.loadUrl(lastUrl);
          }
          return true;
        }
        // Ordinary URLs are remembered and then loaded by the WebView.
        lastUrl = url;
        return false;
      }
        
      public WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
        return super.shouldInterceptRequest(view, url);
      }
      
    	/**
    	 * String overload for older platforms. It parses the URL and shares handleUrlScheme with
    	 * the request-based overload.
    	 */
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty URL is swallowed and nothing is loaded.
    		if ((url == null) || (url.equals(""))) {
    			lastUrl = url;
    			return true;
    		}
    		
			Uri uri = Uri.parse(url);
    		return handleUrlScheme(view, uri);
    	}
    
    	public void onLoadResource(WebView view, String url) {	
    	}
    
    	public void onPageFinished(WebView view, String url) {
    	  loading = false;
		  if (refreshItem != null) {
			  RefreshAnimation.stop(refreshItem);
		  }
		  CookieSyncManager.getInstance().sync();
		  // When about:blank finishes loading, as after showConnectionError, the WebView history
		  // is cleared, so onKeyDown's back handling falls through to the activity.
		  if (url.equals("about:blank")) {
    		  view.clearHistory();
		  }
	  }
    	
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	// about:blank is never recorded, so currentUrl keeps the page that failed and Retry or
    	// refresh can load it again.
    	if (!url.equals("about:blank")) {
    	  currentUrl = url;
    	}
      	loading = true;
		  startRefreshAnimation();
    	}
      
@TargetApi(Build.VERSION_CODES.N)
public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         // Both error overloads pass the failing URL to showConnectionError.
         showConnectionError(view, request.getUrl().toString());
}

public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	showConnectionError(view, failingUrl);
}

// Blanks the failed page and, while the activity is visible, offers to retry loading it
private void showConnectionError(final WebView view, String failingUrl) {
	// Only a failure of the page in currentUrl acts; failing resources with other URLs are
	// ignored. When the activity is paused or finishing, the page is still blanked but no dialog
	// is shown.
	if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
		view.loadUrl("about:blank");
		if (pageVisible) {
			if (!isFinishing()) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(Website362156.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}			
				});
				builder.setNegativeButton("Cancel", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}
}

      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
      {
        // Once the render process is gone, this WebView cannot be used again, so it is destroyed
        // and the field is set to null. Returning true keeps the app process alive.
        if (Website362156.this.webView != null)
        {
          Website362156.this.webView.destroy();
          

          // Later lifecycle calls, the refresh item and the back key all check webView for null,
          // so they skip the destroyed view.
          Website362156.this.webView = null;
        }
        
        return true;
      }
        
    }
  }
