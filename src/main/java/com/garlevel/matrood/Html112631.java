/*
 * Shows a bundled HTML archive in a WebView inside an activity with a toolbar, a refresh menu item
 * and an ad layout. onCreate configures the WebView, attaches ArchiveWebViewClient and
 * ArchiveChromeClient, and picks the first page from an intent extra, from saved state or from a
 * string resource. ArchiveWebViewClient routes links through handleUrl, which sends downloads and
 * tel, sms, mailto, geo, market and vnd.youtube links to other apps, and keeps lastUrl so that a
 * later about:blank can replay the previous action. ArchiveChromeClient and
 * onRequestPermissionsResult share the pending geolocation callback and origin fields across the
 * permission round trip. The pageLoading flag ties page callbacks to the refresh item's animation,
 * whichever of menu creation or page start happens first.
 */
package com.garlevel.matrood;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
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

public class Html112631 extends AndromoActivity {
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html112631_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	/**
	 * -1 marks the colour as not yet read; onCreate fills it from ThemeHelper only while it still
	 * holds -1.
	 */
	int themeColor = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	WebView webView;
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, so every use checks it before
	 * expanding or collapsing its action view.
	 */
	MenuItem refreshMenuItem;

	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks before answering the pending geolocation callback.
	 */
	private static final String[] locationPermissions = new String[] { 
	    Manifest.permission.ACCESS_FINE_LOCATION, 
	    Manifest.permission.ACCESS_COARSE_LOCATION 
	};

	private final static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

	private final class ArchiveWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing pageLoading before collapsing stops onCreateOptionsMenu from restarting the
			// animation for a page that has already finished; the sync writes this page's cookies
			// to storage.
			pageLoading = false;
			if(refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set first so onCreateOptionsMenu can start the animation later if the
			// menu item does not exist yet.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Last URL handled or handed to another app; it starts empty and is read when about:blank
		 * arrives to decide between relaunching the previous action and reloading that page.
		 */
		String lastUrl = "";

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Non-empty URLs go through handleUrl; a null or empty URL is recorded in lastUrl and
			// the load is cancelled by returning true.
			if(url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);

				return handleUrl(view, uri);
			}

			lastUrl = url;
			// nothing to load
			return true;
		}

		/**
		 * Overloaded, new version for Android 7.0 and up
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Same routing as the string overload, with the URI taken straight from the request.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the load is consumed here (sent to another app, reported as failed, or
		 * replayed) and false to let the WebView load it. Checks run in a fixed order: downloads,
		 * then the special schemes, then external handling when handleUrlsExternally is set, then
		 * the asset page and about:blank cases. For example, a mailto link never reaches the
		 * external-browser branch, because its scheme check returns first.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();

			String url = uri.toString();

			// check if this is a downloadable file

			if (UriUtils.isDownloadable(uri)) {
				// A failed download only shows a toast; the page load is still cancelled below.
				if (!ExternalIntentHelper.downloadFile(Html112631.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();

				// cancel opening this page
				return true;
			}

			// ACTION_DIAL opens the dialer without placing the call; if no dialer exists,
			// startActivityForIntent shows the dialer_not_available message.
			if ("tel".equals(scheme)) {
				startActivityForIntent(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// SMS links are handled here only when external handling is off; with it on, no
			// earlier check catches them, so they fall through to the handleUrlsExternally branch
			// below.
			if (!handleUrlsExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startActivityForIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startActivityForIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startActivityForIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startActivityForIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With external handling on, a URI that UriUtils.shouldLoadInWebView accepts stays in
			// the WebView, and any other URI is converted and opened in a browser app, so this
			// branch returns before the asset and about:blank checks.
			if (handleUrlsExternally) {
				String newUrl = null;
				Uri newUri = null;
				try {
					// let the web view load this one itself
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					newUri = UriConverter.toExternalUri(uri);
					newUrl = newUri.toString();

					try {
						ExternalIntentHelper.openInBrowser(view.getContext(), newUrl);
					} catch (ActivityNotFoundException ex) {
						// A missing browser only shows a toast; the converted URL is still
						// recorded and the load cancelled.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = newUrl;
					return true;
				} catch (Exception ex) {
					// the URL couldn't be opened, so report the failure
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayName(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
					} else if(newUri != null) {
						// If conversion got this far, the toast names the converted URI and
						// lastUrl records it; in the other two cases the original URI is named and
						// recorded.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(newUri)), Toast.LENGTH_SHORT).show();

						lastUrl = newUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				}
			}

			// The WebKit asset directory is left to the WebView to load.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// about:blank replays the previous navigation: if lastUrl has one of the listed
			// special schemes, its action is launched again through handleUrl, otherwise lastUrl
			// is reloaded, and both paths cancel the blank page. For example, when lastUrl holds a
			// tel URI, the dial action runs again.
			if("about:blank".equalsIgnoreCase(url)) {
				boolean lastWasSpecialUrl = false;

				Uri lastUri = Uri.parse(lastUrl);
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						lastWasSpecialUrl = true;
					}
				}

				// if the last url was a special url that we already handled, then we now just launch that action again
				if(lastWasSpecialUrl) {
					Uri inUri = Uri.parse(lastUrl);

					handleUrl(view, inUri);

					return true;
				} else {
					// if it wasn't a special action that we handled, then we just reload the page and let it do what it wants			
					view.loadUrl(lastUrl);

					return true;
				}
			}

			// Ordinary links are recorded so that a later about:blank can reload them, and false
			// lets the WebView load them.
			lastUrl = url;
			// allow anyone else who cares to handle this
			return false;
		}

		/**
		 * Records the URI before launching so that an about:blank replay can repeat it; on any
		 * launch failure it shows the given message unless it is 0 and returns false. Callers in
		 * handleUrl ignore the result and cancel the load either way.
		 */
		private boolean startActivityForIntent(String action, Uri uri, int errorStringResource) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);

				return true;
			} catch (Exception ex) {
				if(errorStringResource != 0) {
					Toast.makeText(getApplicationContext(), errorStringResource, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Works like startActivityForIntent, but builds the intent through
		 * ExternalIntentHelper.createIntentForScheme for the given scheme and uses a fixed failure
		 * message.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalIntentHelper.createIntentForScheme(uri, scheme);
				startActivity(intent);

				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

	}

	private final class ArchiveChromeClient extends WebChromeClient {
		/**
		 * Ignores the current and total quotas; for example, an estimate of 5 MB yields a 10 MB
		 * quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// allow twice the estimated size
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		    // There are three outcomes: an immediate grant when both location permissions are
		    // held, a deferred answer through the pending fields after a rationale dialog or a
		    // system prompt, or an immediate denial when geolocation is off. The third argument
		    // false tells the WebView not to retain the answer.
		    if(Html112631.this.geolocationEnabled) {
		        // location enabled, so check if we have permission
		        if (ContextCompat.checkSelfPermission(Html112631.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html112631.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		            // fine & coarse location permission granted
		        	callback.invoke(origin, true, false);
		            return;
		        }

				// Stored before any dialog or request so that the negative button, the cancel
				// listener or onRequestPermissionsResult can answer the WebView later; a newer
				// prompt overwrites an older unanswered one.
				pendingGeolocationCallback = callback;
				pendingGeolocationOrigin = origin;

		        if (ActivityCompat.shouldShowRequestPermissionRationale(Html112631.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html112631.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	                String message = getString(R.string.location_permission_request);

		            // ask the user for permissions
	                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch (which) {
	                            case DialogInterface.BUTTON_POSITIVE:
	        		                ActivityCompat.requestPermissions( Html112631.this, locationPermissions, 1 );
	                                break;

	                            case DialogInterface.BUTTON_NEGATIVE:
	                                // deny
		        		        	pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
	                                break;
	                        }
	                    }
	                };

	                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
	        		        // Dismissing the dialog without pressing a button counts as a denial.
	        		        pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);							
						}
	                };

					AlertDialog.Builder builder = new AlertDialog.Builder(Html112631.this);
					builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
							.setNegativeButton(android.R.string.cancel, dialogClickListener)
							.setOnCancelListener(cancelListener).create().show();
		            return;
		        }

		        // request permissions directly
		        ActivityCompat.requestPermissions( Html112631.this, locationPermissions, 1 );
		        return;
		    } else {
		    	// location not enabled, so deny without asking
	        	callback.invoke(origin, false, false);
	        }
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		setToolbarTitle(R.string.Html112631_activity_title);

		// The sync manager must exist before the page callbacks, onResume and onPause call
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// Database files go under the app's private data directory, built from the package name.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie acceptance exist only from Lollipop onward,
		// hence the version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives both the zoom support and the wide-viewport overview layout; the
		// on-screen zoom buttons stay hidden while pinch zoom works.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to any app that can view its MIME type; if none exists, the
		// URL is handed to a browser through ExternalIntentHelper.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url,
					String userAgent,
					String contentDisposition,
					String mimetype,
					long contentLength) {
				// download file directly in browser
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch  (android.content.ActivityNotFoundException ex) {
					// nothing to view this, so send to html viewer for that
					ExternalIntentHelper.openInBrowser(webView.getContext(), url);
				}
			}});

		String startPage = "";

		// get our starting page
		Intent intent = getIntent();
		if(intent != null) {
			// getStringExtra gives null when the extra is absent, and the check below treats null
			// like an empty string.
			startPage = intent.getStringExtra("com.garlevel.matrood.NAVIGATION_PAGE");
		}

		// A navigation page extra wins over saved state, which wins over the default page from
		// resources. The extra is appended directly to the asset prefix, so it must bring its own
		// leading slash.
		if (startPage != null && !startPage.equals("")) {
			String url = "file:///android_asset/Html112631" + startPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl( getString(R.string.Html112631_webview_content) );
		}

		AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// If a page started loading before the menu existed, pageLoading is still true and the
		// animation is started now.
		if(pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// reset our ad layout
		AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				if(webView != null) {
					webView.reload();
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Results for other request codes, or arriving when nothing is pending, go to the
		// superclass.
		if(requestCode != 1 || pendingGeolocationCallback == null || pendingGeolocationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, results);
			return;
		}

		// Access counts as granted only if at least one result came back and every result is
		// granted; an empty array, as from an interrupted request, counts as a denial.
		boolean granted = true;

		if (results.length > 0) {
			for (int result : results) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		} else {
			granted = false;
		}

		pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
		// Clearing both fields makes a repeated result for code 1 fall to the superclass instead
		// of invoking the same callback twice.
		pendingGeolocationOrigin = null;
		pendingGeolocationCallback = null;
	}

	/**
	 * Calls the named no-argument WebView method by reflection; a missing method, access failure
	 * or exception inside it is swallowed, so the call then does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalAccessException iae) {
			} catch (InvocationTargetException ite) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This saved WebView state is what onCreate restores when no start page extra is supplied.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private int lastRequestCode = -1;
	/**
	 * Chooses between in-app SMS handling and the external-browser branch in handleUrl.
	 */
	private boolean handleUrlsExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Held between a geolocation prompt and its answer; both fields are null when nothing is
	 * pending.
	 */
	private GeolocationPermissions.Callback pendingGeolocationCallback = null;
	private String pendingGeolocationOrigin = null;
	
		@Override
		protected void setContentView() {
			setContentView(R.layout.webview_main);
		}

		/**
		 * Expands the refresh item's action view as the loading indicator; it does nothing before
		 * the menu is created.
		 */
		protected final void startRefreshAnimation() {
			if(refreshMenuItem != null) {
				MenuItemCompat.expandActionView(refreshMenuItem);
			}
		}

	private boolean zoomEnabled = true;
}
