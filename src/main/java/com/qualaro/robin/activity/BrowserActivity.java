/*
 * Shows a store or checkout page in a WebView, set up from the launch intent's extras and from the
 * "webview" section of the add-on config. A WebViewClient checks every URL as a page starts, is
 * intercepted and finishes. From that it returns to the home screen, opens deep links, external
 * apps or a PDF viewer, and spots order-complete URLs to clear the cart, log analytics and confirm
 * the order. The two flags pageFinishedPending and redirectPending tie these callbacks together.
 * They decide when custom JS and CSS are injected into a page that was hidden while loading, and
 * when it is shown again. Chrome clients handle popup windows in a second WebView, file choosers,
 * geolocation prompts and fullscreen video. The back-key logic depends on where the screen was
 * opened from and on whether an order has finished.
 */
package com.qualaro.robin.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braintreepayments.popupbridge.PopupBridge;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.qualaro.integrations.agora.ui.activity.AgoraLiveAudienceActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity.AudienceLiveVideoActivity;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.labels.CheckoutKeys;
import com.qualaro.robin.kotlin.repository.OrderRepository;
import com.qualaro.robin.kotlin.ui.pdf.PDFViewerActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import app.core.model.UserSession;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.util.EncodingUtils;

public class BrowserActivity extends AppCompatActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {
	private Activity activity;
	private ProgressBar progressBar;
	private WebView webView;
	private Context context;
	private FrameLayout progressWheelLayout;
	private DatabaseHelper orderTracker;
	private String screenName;
	/**
	 * Read from the "stopDeeplink" extra; when true, the second platform branch of
	 * shouldOpenDeeplink never routes links natively.
	 */
	private Boolean stopDeeplink;
	/**
	 * When true, the page is loaded by POSTing the "post_data" extra instead of a GET.
	 */
	private Boolean shouldPostUrl = false;
	private Intent launchIntent;
	/**
	 * Where the screen was opened from; onBackPressed and onKeyDown compare it against
	 * "Notification" and "Checkout".
	 */
	String source = "";
	String screen = "";
	/**
	 * Host part of AppConfig.STORE_URL, used to recognise same-store links; stays null if the URL
	 * cannot be parsed.
	 */
	private String storeHost;
	/**
	 * Set once a thank-you checkout URL has been handled; after that, back navigation goes home
	 * instead of asking to leave checkout.
	 */
	private boolean orderComplete = false;
	/**
	 * Pending callback of the page's file input. It must receive exactly one value, either a
	 * result or null, before a new chooser can be tracked.
	 */
	private @Nullable ValueCallback<Uri[]> fileChooserCallback;
	/**
	 * Pre-Lollipop single-file upload callback; it is only read and cleared in onActivityResult
	 * under request code 1.
	 */
	private @Nullable ValueCallback<Uri> fileUploadCallback;
	/**
	 * Second WebView laid over the main one while a page-opened window is showing. It is null when
	 * no popup exists, and several methods direct their work to it when it is set.
	 */
	private @Nullable WebView customWebView; // popup system
	private FrameLayout webContainer;
	private String customCss = "";
	private String customJs = "";
	/**
	 * URL substrings from config; a matching page is hidden behind the progress wheel until custom
	 * JS and CSS have been injected.
	 */
	private @NonNull String[] redirectRules = new String[0];
	/**
	 * URL substrings for which the customer access token header is left out.
	 */
	private String[] invalidTokenPaths = new String[0];
	/**
	 * True once a page has finished and no navigation has started since. shouldOverrideUrlLoading
	 * reads it to tell a mid-load redirect from a user navigation.
	 */
	private boolean pageFinishedPending = false;
	/**
	 * Set when an off-store URL is intercepted while a page is still loading; it makes the next
	 * onPageFinished skip its work once.
	 */
	private boolean redirectPending = false;
	private boolean isLiveSale = false;
	private static final int LOCATION_PERMISSION_REQUEST = 1001;
	/**
	 * Once the location permission is refused, web geolocation prompts stop requesting it again
	 * for the life of this activity.
	 */
	private boolean permissionDenied = false;
	/**
	 * Origin and callback of the geolocation prompt waiting on the runtime permission result.
	 */
	private String geoOrigin;
	private GeolocationPermissions.Callback geoCallback;
	/**
	 * Key in FeatureFlags.webView whose value "redirect" moves checkout-URL handling from page
	 * finish to page start.
	 */
	String captureThankYouKey = "capture_thankyou_page_string";
	String redirectValue = "redirect";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the views must exist before PopupBridge and loadCheckoutPage use
		// webView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		webView = findViewById(R.id.webview);
		webContainer = findViewById(R.id.web_container);
		progressWheelLayout = findViewById(R.id.progress_wheel_layout);
		orderTracker = new DatabaseHelper(this);
		progressBar = findViewById(R.id.progress_bar);
		context = this;
		activity = this;

		// PopupBridge attaches to the main WebView before any page loads, so the first page
		// already has it.
		PopupBridge.newInstance(this, webView);

		launchIntent = this.getIntent();
		try {
			URI uri = new URI(AppConfig.STORE_URL);
			storeHost = uri.getHost();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// screenName is still unset here because loadCheckoutPage reads it from the intent;
		// loadCheckoutPage calls setupToolbar again at its end with the real value.
		StoreUiHelper.setupToolbar(this, screenName);

		loadCheckoutPage();
	}

	/**
	 * Reads the intent, configures the WebView and loads the URL. It runs from onCreate, and again
	 * from onRetry when the no-internet dialog's retry is used.
	 */
	private void loadCheckoutPage() {
		// When offline, nothing is configured or loaded; the dialog's retry callback reaches
		// onRetry, which calls this method again.
		if (!StoreUiHelper.isNetworkAvailable(this)) {
			StoreUiHelper.showNoInternetDialog(this, this, "");
			return;
		}

		// The URL may be null when the extra is missing; the null check before updateLoadingUi and
		// the header catch block cover that case.
		String url = launchIntent.getStringExtra("url");
		try {
			screenName = launchIntent.getStringExtra("screenName");
			stopDeeplink = launchIntent.getBooleanExtra("stopDeeplink", false);
			shouldPostUrl = launchIntent.getBooleanExtra("should_post_url", false);
			isLiveSale = launchIntent.getBooleanExtra("isLiveSale", false);
			source = launchIntent.getStringExtra("source");
			if (launchIntent.hasExtra("screen"))
				screen = launchIntent.getStringExtra("screen");
			else
				screen = "";

			// Normalised to "" because onBackPressed and onKeyDown call equalsIgnoreCase on
			// source.
			if (source == null)
				source = "";
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run before updateLoadingUi, which reads the redirectRules filled here.
		loadAddonConfig();

		android.webkit.CookieManager.getInstance().setAcceptCookie(true);
		webView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		// Every "wv" substring is removed from the default user agent. For example, "...; wv)
		// AppleWebKit..." becomes "...; ) AppleWebKit...".
		String ua = webView.getSettings().getUserAgentString();
		String cleanUa = ua.replaceAll("wv", "");
		webView.getSettings().setUserAgentString(cleanUa);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// Both clients are replaced or kept per WebView. The WebChromeClient set below replaces
		// BrowserChromeClient on the main WebView, since a WebView keeps only the last client set.
		webView.setWebViewClient(new BrowserWebViewClient());
		webView.setWebChromeClient(new BrowserChromeClient());
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setGeolocationDatabasePath(context.getFilesDir().getPath());
		// Downloads the page triggers are handed to DownloadManager, not rendered.
		webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
			startDownload(downloadUrl, userAgent, contentDisposition, mimeType, contentLength);
		});

		// The chrome client the main WebView keeps. It adds fullscreen video, console-message
		// closing and a JPEG/PNG filter on top of the file and window handling.
		webView.setWebChromeClient(new WebChromeClient() {
			private View customView;
			private CustomViewCallback customViewCallback;
			private int originalSystemUiVisibility;
			private int originalOrientation;

			// Shows fullscreen content from the page, such as video, on top of the whole window.
			// If a custom view is already up, the call hides it and returns instead.
			public void onShowCustomView(View view, CustomViewCallback callback) {
				try {
					if (customView != null) {
						onHideCustomView();
						return;
					}
					customView = view;
					// The current UI flags and orientation are saved so onHideCustomView can put
					// them back exactly.
					originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
					originalOrientation = getRequestedOrientation();
					customViewCallback = callback;
					((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_FULLSCREEN |
									View.SYSTEM_UI_FLAG_IMMERSIVE |
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reverses onShowCustomView: removes the view, restores the saved UI flags and
			// orientation, and tells the page that fullscreen has ended.
			public void onHideCustomView() {
				try {
					((FrameLayout) getWindow().getDecorView()).removeView(customView);
					customView = null;
					getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
					setRequestedOrientation(originalOrientation);
					customViewCallback.onCustomViewHidden();
					customViewCallback = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				try {
					if (FeatureFlags.looxEnabled
							&& FeatureFlags.looxClosePage
							&& consoleMessage.message().equalsIgnoreCase("vjr_webview_closed")) {
						finish(); // Close the activity
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, @NonNull GeolocationPermissions.Callback callback) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
									!= PackageManager.PERMISSION_GRANTED) {

						// After one refusal, permissionDenied stops further requests.
						if (!permissionDenied &&
								ContextCompat.checkSelfPermission(activity,
										Manifest.permission.ACCESS_FINE_LOCATION)
										!= PackageManager.PERMISSION_GRANTED) {

							geoOrigin = origin;
							geoCallback = callback;

							ActivityCompat.requestPermissions(activity,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									LOCATION_PERMISSION_REQUEST);
						}

					} else {
						callback.invoke(origin, true, false);
						checkLocationEnabled();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				hideCustomWebView();
			}

			// Handles <input type="file"> selection
			@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Make sure the previous callback is cancelled
				if (fileChooserCallback != null) {
					// Answering the old callback with null ends the page's earlier pick; WebView
					// does not open a new chooser while one is unanswered.
					fileChooserCallback.onReceiveValue(null);
					fileChooserCallback = null;
				}
				fileChooserCallback = filePathCallback;

				Intent intent = fileChooserParams.createIntent();
				try {
					if (FeatureFlags.looxEnabled
							&& FeatureFlags.looxClosePage
							&& !Arrays.toString(fileChooserParams.getAcceptTypes()).contains("video")) {
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
					}
					startActivityForResult(intent, 100);
				} catch (ActivityNotFoundException e) {
					// Returning false after clearing the callback tells WebView that no chooser
					// was shown.
					fileChooserCallback = null;
					StoreUiHelper.showToast(BrowserActivity.this,getResources().getString(R.string.cannot_open_file_text));
					return false;
				}

				return true;
			}

			@Override
			public boolean onCreateWindow(@Nullable WebView view, boolean isDialog, boolean isUserGesture, @NonNull Message resultMsg) {
				return true;
			}

		});

		if (url != null) {
			updateLoadingUi(url);
		}

		// Header rules: a checkout link from a deep link gets no customer token. On the platform
		// checked here, the token is added only for a signed-in user on a URL outside
		// invalidTokenPaths. The Authorization bearer header is built for every URL.
		Map<String, String> headers = new HashMap<>();
		try {
			if (source.equals("Deeplink") && url.contains("/checkouts/")) {
				/* ignore access token if url for checkout page from deeplink */
			} else if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
				if (UserSession.getCurrentUser()!= null && !isInvalidTokenPath(url)) {
					headers.put("X-Shopify-Customer-Access-Token", UserSession.getCurrentUser().accessToken);
				}
			}

			// Authorization header for the requested URL
			headers.put("Authorization", StoreUiHelper.createBearerToken(url, "GET"));
		} catch (Exception e) {
			// Any exception while building headers is reported as non-fatal, and loading goes
			// ahead with whatever headers were already added.
			MyApplicationKt.reportException(e, false);
			e.printStackTrace();
		}

		if (shouldPostUrl) {
			String postData = launchIntent.getStringExtra("post_data");
			// The POST path sends the "post_data" extra as the body and none of the headers built
			// above.
			webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
		} else {
			// Headers go with the GET only when native checkout or default-address sending is
			// enabled; otherwise the URL loads with WebView's default headers.
			if (FeatureFlags.nativeCheckoutEnabled) {
				webView.loadUrl(url, headers);
			} else {
				if (AppConfig.sendDefaultAddressInWebcheckout) {
					webView.loadUrl(url, headers);
				} else {
					webView.loadUrl(url);
				}
			}
		}
		StoreUiHelper.setupToolbar(this, screenName);
	}

	// Handles page navigation and checkout completion in the WebView
	private class BrowserWebViewClient extends WebViewClient {
		/**
		 * Runs for every navigation. The checks run in order, so one URL can both trigger a
		 * redirect and update the loading UI.
		 */
		public void onPageStarted(WebView view, @NonNull String url, Bitmap favicon) {
			try {
				// A new load has begun, so the previous page no longer counts as finished for the
				// redirect checks.
				pageFinishedPending = false;

				// The bare store root, with or without a trailing slash, is never shown here:
				// loading stops and the home screen comes forward.
				if (url.equals(AppConfig.STORE_URL) ||
						(url.equals(AppConfig.STORE_URL + "/"))) {
					webView.stopLoading();
					openHomeActivity();
				}

				if (AppConfig.STORE_PLATFORM.equals("KartRocket")) {
					if (url.contains("index.php?route=checkout/home")) {
						openHomeActivity();
					}
				}

				// In redirect-capture mode, thank-you URLs are handled as soon as they start
				// loading; onPageFinished then skips its own handleCheckoutUrl call so an order is
				// not counted twice.
				if (FeatureFlags.webView.has(captureThankYouKey)) {
					if (FeatureFlags.webView.get(captureThankYouKey).equals(redirectValue)) {
						handleCheckoutUrl(url);
					}
				}

				// On other platforms the payment gateway's success and failure URLs end this
				// screen and open the matching result screen before the page renders.
				if (!AppConfig.STORE_PLATFORM.equals("Shopify")) {
					if (url.contains("https://payments.example/orders/success")) {
						webView.stopLoading();
						finish();
						Intent successIntent = new Intent(BrowserActivity.this, OrderSuccessActivity.class);
						startActivity(successIntent);
					} else if (url.contains("https://payments.example/orders/failure")) {
						webView.stopLoading();
						finish();
						Intent failureIntent = new Intent(BrowserActivity.this, OrderFailureActivity.class);
						startActivity(failureIntent);
					}
				}

				updateLoadingUi(url);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, @NonNull String url) {
			try {
				if (isExternalScheme(url)) {
					NavigationUtils.openExternalUrl(url, BrowserActivity.this);
					// The load goes outside the WebView, so the current page counts as finished
					// again for redirect tracking.
					pageFinishedPending = true;
					return true;
				}

				if (FeatureFlags.looxEnabled && FeatureFlags.looxClosePage) {
					if (FeatureFlags.webView != null && FeatureFlags.webView.has("loox_review_success_key")) {
						// The review-success marker comes from remote config; a URL containing it
						// closes the screen instead of loading.
						if (url.contains(FeatureFlags.webView.getString("loox_review_success_key"))) {
							finish(); // Close the activity
							return true;
						}
					}
				}

				if (shouldOpenDeeplink(url)) {
					URI deeplinkUri = new URI(url);
					NavigationUtils.openUri(deeplinkUri, context, BrowserActivity.this, "", "");
					return true;
				}
				Uri uri = Uri.parse(url);
				String host = uri.getHost();
				// A URL without a host throws here; the catch then falls through to return false,
				// and the WebView loads the URL itself.
				if (Objects.requireNonNull(Uri.parse(url).getHost()).equals("play.google.com")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						((Activity) view.getContext()).startActivity(intent);
						return true;
					} catch (ActivityNotFoundException activityNotFoundException) {
						// No app can handle the link; load the store page in the WebView instead
						String query = uri.getQuery();
						// When no app takes the link, a store page is built from the host and
						// query and loaded in the view that asked for it.
						view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + query);
						return false;
					}
				} else if (Objects.requireNonNull(host).contains("shopify.com") || host.contains(storeHost)) {
					// Store PDFs open in the native viewer and are never loaded in the WebView.
					if (url.contains(".pdf")) {
						Intent intent = new Intent(BrowserActivity.this, PDFViewerActivity.class);
						intent.putExtra("pdfUrl", url);
						startActivity(intent);
						return true;
					}
					// A same-store navigation closes any open popup and shows the main WebView
					// again.
					if (customWebView != null) {
						customWebView.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
						webContainer.removeView(customWebView);
						customWebView = null;
					}
					pageFinishedPending = false;
					return false;
				}

				// No page has finished since the last start, so this interception is a redirect in
				// the middle of a load; the next onPageFinished is skipped once.
				if (!pageFinishedPending) {
					redirectPending = true;
				}
				pageFinishedPending = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		public void onPageFinished(@NonNull WebView view, @NonNull String url) {
			try {
				// A non-empty screenName from the intent keeps its title; otherwise the toolbar
				// shows the page's own title.
				if (screenName.length() == 0) {
					StoreUiHelper.setToolbarTitle(BrowserActivity.this, view.getTitle());
				}

				if (!redirectPending) {
					pageFinishedPending = true;
				}

				if (pageFinishedPending && !redirectPending) {
					// With the redirect capture, onPageStarted has already handled this page.
					if (!(FeatureFlags.webView.has(captureThankYouKey) && FeatureFlags.webView.get(captureThankYouKey).equals(redirectValue)))
						handleCheckoutUrl(url);

					// A rule-matched page stays hidden until injection is done. Other pages are
					// revealed at once.
					if (matchesRedirectRule(url)) {
						injectCustomJs();
						injectCustomCss();
					} else {
						showWebView();
					}
				} else {
					redirectPending = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Acts on two order-complete URL shapes. A "route=checkout/success" URL clears the cart
		 * unless this is a live sale, tracks the order and resets the stored checkout id and
		 * coupon flag. A URL containing both "thank_you" and "checkout" does this only on the
		 * platform checked below, and also logs ordered items and confirms the order.
		 */
		private void handleCheckoutUrl(@NonNull String url) {
			try {
				if (url.contains("index.php?route=checkout/success")) {
					try {
						if (!isLiveSale) {
							CartHelper.clearCart(orderTracker);
						}

						Analytics.trackOrderPlaced(FeatureFlags.getCurrentOrder(), BrowserActivity.this);

						PrefsStore.INSTANCE.save("CHECKOUT_ID", "");
						PrefsStore.INSTANCE.save("COUPON_APPLIED", false);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (url.contains("thank_you")
						&& url.contains("checkout")) {
					if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
						try {
							// In multi-vendor mode only the items of this order leave the cart,
							// and each one is logged and flushed separately. Otherwise the whole
							// cart is cleared (except on live sales), all items are logged and one
							// flush follows.
							if(FeatureFlags.multiVendorCheckoutEnabled){
								for (Product item : FeatureFlags.getCurrentOrder().orderedItems) {
									CartHelper.removeItem(item);
									CartEventLogger.logOrderedItem(item);
									CartEventLogger.flush(context);
								}
							}else {

								if (!isLiveSale) {
									CartHelper.clearCart(orderTracker);
								}

								for (Product item : FeatureFlags.getCurrentOrder().orderedItems) {
									CartEventLogger.logOrderedItem(item);
								}

								CartEventLogger.flush(context);
							}

							// From here on, back navigation leads home instead of showing the exit
							// dialog.
							orderComplete = true;

							// With decoded order ids on, tracking waits until confirmCheckoutOrder
							// has the final order id.
							if (!FeatureFlags.decodedShopifyOrderIDClevertapEnabled)
								Analytics.trackOrderPlaced(FeatureFlags.getCurrentOrder(), BrowserActivity.this);
							PrefsStore.INSTANCE.save("CHECKOUT_ID", "");
							PrefsStore.INSTANCE.save("COUPON_APPLIED", false);

							confirmCheckoutOrder();
							redirectHomeIfEnabled();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, @NonNull SslError error) {

			try {
				if (FeatureFlags.sslCertificateValidationEnabled) {
					AlertDialog alertDialog = new AlertDialog.Builder(BrowserActivity.this).create();
					String message = "SSL Certificate error.";
					switch (error.getPrimaryError()) {
						case SslError.SSL_NOTYETVALID:
							message = "The certificate is not yet valid.";
							break;
						case SslError.SSL_EXPIRED:
							message = "The certificate has expired.";
							break;
						case SslError.SSL_IDMISMATCH:
							message = "The certificate Hostname mismatch.";
							break;
						case SslError.SSL_UNTRUSTED:
							message = "The certificate authority is not trusted.";
							break;
					}
					message += " The connection will be closed.";

					alertDialog.setTitle("SSL Certificate Error");
					alertDialog.setMessage(message);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							(dialog, which) -> handler.cancel());
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
							(dialog, which) -> handler.cancel());
					alertDialog.show();
				} else {
					handler.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The main WebView ends up with the anonymous client from loadCheckoutPage, so this class
	 * serves the popup WebViews created in onCreateWindow, including nested popups.
	 */
	private class BrowserChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			// When the page closes its window, the popup is removed and the main WebView shown
			// again.
			super.onCloseWindow(window);
			hideCustomWebView();
		}

		@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, @NonNull WebChromeClient.FileChooserParams fileChooserParams) {
			// Make sure the previous callback is cancelled
			if (fileChooserCallback != null) {
				fileChooserCallback.onReceiveValue(null);
				fileChooserCallback = null;
			}
			fileChooserCallback = filePathCallback;

			// Same request code, 100, as the main chooser; onActivityResult sends the picks to
			// whichever callback was stored last.
			Intent intent = fileChooserParams.createIntent();
			try {
				startActivityForResult(intent, 100);
			} catch (ActivityNotFoundException e) {
				fileChooserCallback = null;
				StoreUiHelper.showToast(BrowserActivity.this,getResources().getString(R.string.cannot_open_file_text));
				return false;
			}
			return true;
		}

		@Override
		public boolean onCreateWindow(@Nullable WebView view, boolean isDialog, boolean isUserGesture, @NonNull Message resultMsg) {

			try {
				String url = "";
				if (view != null) {
					url = view.getUrl();
				}

				if (isExternalScheme(url)) {
					NavigationUtils.openExternalUrl(url, BrowserActivity.this);
				} else {
					// Open the new window in a popup WebView on top of the main one
					customWebView = new WebView(context);
					customWebView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					customWebView.setVerticalScrollBarEnabled(false);
					customWebView.setHorizontalScrollBarEnabled(false);
					customWebView.getSettings().setJavaScriptEnabled(true);
					customWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
					customWebView.getSettings().setAllowFileAccess(true);
					customWebView.getSettings().setAllowContentAccess(true);
					customWebView.getSettings().setAllowFileAccessFromFileURLs(false);
					// These settings are applied to the main webView, not to the new popup.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
					}
					webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
					webView.getSettings().setDomStorageEnabled(true);
					webView.getSettings().setSupportMultipleWindows(true);
					webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					// New client instances let the popup get the same URL routing, redirect
					// tracking and nested-popup handling as the main view.
					customWebView.setWebChromeClient(new BrowserChromeClient());
					customWebView.setWebViewClient(new BrowserWebViewClient());
					customWebView.setLayoutParams(new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,        // Width
							ViewGroup.LayoutParams.MATCH_PARENT       // Height
					));
					webContainer.addView(customWebView);

					// Placing the popup in the transport and sending the message is what makes the
					// engine load the new window's content into customWebView.
					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					transport.setWebView(customWebView);
					resultMsg.sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (progressWheelLayout.getVisibility() == View.GONE) {
				if (progress < 100 && progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(progress);

				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onInAppButtonClick(HashMap<String, String> data) {
		// Buttons in in-app notifications send their key/value data to the shared navigation
		// helper.
		NavigationUtils.openFromMap(this, this, data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == 100) {
				if (fileChooserCallback == null)
					return;
				fileChooserCallback.onReceiveValue(
						WebChromeClient.FileChooserParams.parseResult(resultCode, data));
				fileChooserCallback = null;
			}
		} else {
			if (requestCode == 1) {
				if (fileUploadCallback == null)
					return;

				// A cancelled or empty result sends null, so the page's input is still released.
				Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
				fileUploadCallback.onReceiveValue(result);
				fileUploadCallback = null;
			} else {
				StoreUiHelper.showToast(this,getResources().getString(R.string.upload_image_failed_text));
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (source.equalsIgnoreCase("Notification")) {
			Intent intent = new Intent(BrowserActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (orderComplete) {
			if (AppConfig.IS_LIVE_VIDEO_SALE) {
				// exitToLiveVideo clears the live-sale flag itself, so this branch runs once per
				// sale.
				exitToLiveVideo();
				return;
			}

			try {
				finish();
				Intent intent = new Intent(BrowserActivity.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				super.onBackPressed();
			}
		} else {
			if (source.equalsIgnoreCase("Checkout") || screen.equalsIgnoreCase("Checkout")) {
				showExitDialog();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		try {
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
				if (customWebView != null) {
					goBackOrClose();
				} else if (source.equalsIgnoreCase("Checkout") || screen.equalsIgnoreCase("Checkout")) {
					if (orderComplete) {
						try {
							finish();
							Intent intent = new Intent(BrowserActivity.this, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							super.onBackPressed();
						}
					} else {
						showExitDialog();
					}
				} else {
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						if (AppConfig.IS_LIVE_VIDEO_SALE) {
							exitToLiveVideo();
						} else {
							finish();
						}
					}
				}

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirms leaving checkout: OK finishes this screen and Cancel only dismisses the dialog.
	 * Each label uses a translated string when one exists, falling back to the bundled resource.
	 */
	public void showExitDialog() {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BrowserActivity.this);
			alertDialogBuilder.setTitle(StringUtils.fetchTranslation(CheckoutKeys.INSTANCE.exitTitleKey(), context.getString(R.string.str_checkout_exit_title)));
			alertDialogBuilder.setMessage(StringUtils.fetchTranslation(CheckoutKeys.INSTANCE.exitMessageKey(), context.getString(R.string.str_checkout_exit_msg)));
			alertDialogBuilder.setCancelable(true);

			alertDialogBuilder.setPositiveButton(StringUtils.fetchTranslation(AlertKeys.INSTANCE.okButtonKey(), context.getString(R.string.ok_button_title)),
					(dialog, which) -> finishActivity(dialog, which));

			alertDialogBuilder.setNegativeButton(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cancelButtonKey(), context.getString(R.string.alert_negtive_cancel)),
					(dialog, which) -> {
					});

			try {
				// The custom bold title view replaces the setTitle text; its padding values are in
				// pixels.
				TextView textView = new TextView(getApplicationContext());
				textView.setText(StringUtils.fetchTranslation(CheckoutKeys.INSTANCE.exitTitleKey(), context.getString(R.string.str_checkout_exit_title)));
				textView.setMaxLines(10);
				textView.setTextSize(18);
				textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
				textView.setTextColor(context.getResources().getColor(R.color.font_color_normal));
				textView.setPadding(38, 38, 38, 8);
				alertDialogBuilder.setCustomTitle(textView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			alertDialogBuilder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown after a completed order when redirect-home is enabled. It cannot be dismissed by
	 * tapping outside, and OK brings the home screen forward.
	 */
	public void showPaymentSuccessDialog() {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BrowserActivity.this);
			alertDialogBuilder.setTitle(StringUtils.fetchTranslation("checkout_page_alert_title_success", context.getString(R.string.checkout_payment_success_title)));
			alertDialogBuilder.setMessage(StringUtils.fetchTranslation("checkout_page_alert_message_success", context.getString(R.string.checkout_payment_success_message)));
			alertDialogBuilder.setCancelable(false);

			alertDialogBuilder.setPositiveButton(StringUtils.fetchTranslation("checkout_page_alert_button_okay", context.getString(R.string.checkout_payment_success_button)),
					(dialog, which) -> goHome(dialog, which));

			alertDialogBuilder.setNegativeButton(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cancelButtonKey(), context.getString(R.string.alert_negtive_cancel)),
					(dialog, which) -> {
					});

			try {
				TextView textView = new TextView(getApplicationContext());
				textView.setText(StringUtils.fetchTranslation("checkout_page_alert_title_success", context.getString(R.string.checkout_payment_success_title)));
				textView.setMaxLines(10);
				textView.setTextSize(18);
				textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
				textView.setTextColor(context.getResources().getColor(R.color.font_color_normal));
				textView.setPadding(38, 38, 38, 8);
				alertDialogBuilder.setCustomTitle(textView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			alertDialogBuilder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.trackScreen("Browser Page", this);
		try {
			webView.onResume();
			webView.resumeTimers();

			if (customWebView != null) {
				customWebView.onResume();
				customWebView.resumeTimers();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Signature matches DialogInterface.OnClickListener so it can be passed as a method-backed
	 * lambda.
	 */
	private void finishActivity(DialogInterface dialog, int which) {
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			webView.onPause();
			invokeWebViewPause();
			webView.pauseTimers();

			if (customWebView != null) {
				customWebView.onPause();
				customWebView.pauseTimers();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRetry(String s) {
		loadCheckoutPage();
	}

	/**
	 * Plain substring test against each configured path. Entries are not trimmed, so for
	 * "/account, /orders" the second entry is " /orders", leading space included.
	 */
	private boolean isInvalidTokenPath(@NonNull String url) {
		try {
			for (String invalidTempStr : invalidTokenPaths) {
				if (url.contains(invalidTempStr)) return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Substring test against each redirect rule. An empty rules value splits into a single ""
	 * entry, which every URL contains.
	 */
	private boolean matchesRedirectRule(@NonNull String url) {
		try {
			for (String rule : redirectRules) {
				if (url.contains(rule)) return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A rule-matched URL hides the WebView behind the full-screen wheel until showWebView runs
	 * after injection; other URLs only get the thin progress bar.
	 */
	private void updateLoadingUi(@NonNull String url) {
		try {
			if (matchesRedirectRule(url)) {
				webView.setVisibility(View.INVISIBLE);
				progressWheelLayout.setVisibility(View.VISIBLE);
			} else {
				if (!progressBar.isShown()) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the GPS provider is checked; network-based location being on still shows the dialog.
	 */
	private void checkLocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = Objects.requireNonNull(lm).isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			showGpsDialog();
		}
	}

	/**
	 * Offers to open system location settings; No just dismisses.
	 */
	private void showGpsDialog() {
		androidx.appcompat.app.AlertDialog.Builder builder =
				new androidx.appcompat.app.AlertDialog.Builder(this);
		builder.setMessage(context.getResources().getString(R.string.str_enable_gps))
				.setCancelable(true)
				.setPositiveButton(
						context.getResources().getString(R.string.str_label_yes),
						(dialog, id) -> openLocationSettings(dialog, id)
				)
				.setNegativeButton(
						context.getResources().getString(R.string.str_label_no),
						(dialog, id) -> dialog.cancel()
				);
		builder.create().show();
	}

	/**
	 * Signature matches the dialog click listener so it can be passed as a method-backed lambda.
	 */
	private void openLocationSettings(DialogInterface dialog, int id) {
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LOCATION_PERMISSION_REQUEST) {
			boolean allow = false;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				allow = true;
				checkLocationEnabled();
			} else {
				permissionDenied = true;
			}
			if (geoCallback != null) {
				geoCallback.invoke(geoOrigin, allow, false);
			}
		}
	}

	/**
	 * Runs the configured script in the popup if one is open, otherwise in the main WebView; the
	 * script's return value is ignored.
	 */
	private void injectCustomJs() {
		try {
			if (customJs.length() == 0) return;

			String js = customJs;
			if (customWebView != null) {
				customWebView.evaluateJavascript(js, value -> {
				});
			} else {
				webView.evaluateJavascript(js, value -> {
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void injectCustomCss() {
		try {
			if (customCss.length() == 0) return;

			// JSONObject.quote turns the CSS into a valid JavaScript string literal, so quotes and
			// line breaks cannot end the script early. For example, a{color:"red"} becomes
			// "a{color:\"red\"}".
			final String js = "(function() {"
					+ "var headElement = document.getElementsByTagName('head').item(0);"
					+ "var styleElement = document.createElement('style');"
					+ "styleElement.type = 'text/css';"
					+ "styleElement.innerHTML = " + org.json.JSONObject.quote(customCss) + ";"
					+ "headElement.appendChild(styleElement);"
					+ "return true;"
					+ "})()";
			// Both callbacks reveal the WebView once the style is in place, and the catch below
			// reveals it if injection throws.
			if (customWebView != null) {
				customWebView.evaluateJavascript(js, this::onCssInjected);
			} else {
				webView.evaluateJavascript(js, this::onScriptInjected);
			}

		} catch (Exception e) {
			e.printStackTrace();
			showWebView();
		}
	}

	private void onCssInjected(String result) {
		showWebView();
	}

	private void onScriptInjected(String result) {
		showWebView();
	}

	/**
	 * Hides the loading indicators and shows the active WebView
	 */
	private void showWebView() {
		progressWheelLayout.setVisibility(View.GONE);
		if (progressBar.isShown()) {
			progressBar.setVisibility(View.GONE);
		}
		// The popup, when present, is the view left hidden by the rule-match path.
		if (customWebView != null) {
			customWebView.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.VISIBLE);
		}
	}

	private void redirectHomeIfEnabled() {
		// With the flag off, the user stays on the thank-you page.
		if (FeatureFlags.redirectHomeAfterPaymentEnabled) {
			showPaymentSuccessDialog();
		}
	}

	/**
	 * Looks up the order status for the current checkout id. On success, with decoded ids on, it
	 * stores the extracted final order id and tracks the order, then sends the raw response to
	 * ApiClient on the main thread. Errors do nothing visible.
	 */
	private void confirmCheckoutOrder() {
		try {
			OrderRepository.INSTANCE.fetchOrderStatus(FeatureFlags.getCurrentOrder().checkoutID,
					new ApiCallback<String>() {
						@Override
						public void onError(String msg) {
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(() -> {
							});
						}

						@Override
						public void onSuccess(String response) {
							if (FeatureFlags.decodedShopifyOrderIDClevertapEnabled) {
								FeatureFlags.getCurrentOrder().finalOrderId = StoreUiHelper.extractOrderId(response);
								Analytics.trackOrderPlaced(FeatureFlags.getCurrentOrder(), BrowserActivity.this);
							}

							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(() -> ApiClient.handleOrderResponse(response));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each key under "webview" is optional; a missing key keeps its default (empty string or empty
	 * array). Rules are split on commas with any spaces around them removed, e.g. "a , b" gives
	 * ["a","b"], while token paths are split on bare commas.
	 */
	private void loadAddonConfig() {
		try {
			if (FeatureFlags.addonConfigJson.has("webview")) {
				if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("custom_css")) {
					customCss = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("custom_css");
				}
				if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("custom_js")) {
					customJs = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("custom_js");
				}
				if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("rules")) {
					redirectRules = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("rules").split("\\s*,\\s*");
				}
				if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("invalid_customer_token_paths")) {
					invalidTokenPaths = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("invalid_customer_token_paths").split(",");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void invokeWebViewPause() {
		try {
			// Calls WebView.onPause on the main WebView through reflection; a failure is only
			// logged.
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any scheme containing "http", so http and https, stays in the WebView. A URL with no scheme,
	 * such as a relative path, throws on the null check and also stays. Every other scheme, e.g.
	 * "tel:" or "intent:", is handed to an outside app.
	 */
	private boolean isExternalScheme(@NonNull String url) {
		try {
			String scheme = Uri.parse(url).getScheme();
			Objects.requireNonNull(scheme);
			if (scheme.contains("http")) return false;
			if (url.contains("api.whatsapp.com")) return true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * With no popup open, the null check throws and the catch leaves both views as they were;
	 * otherwise the popup is removed and the main WebView shown.
	 */
	private void hideCustomWebView() {
		try {
			Objects.requireNonNull(customWebView).setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webContainer.removeView(customWebView);
			customWebView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean shouldOpenDeeplink(@NonNull String url) {
		try {
			if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
				URI uri = new URI(url);
				if (AppConfig.STORE_URL.replace("www.", "").contains(uri.getHost().replace("www.", ""))) {
					if (url.contains("/products/") || url.contains("/collections/")) {
						return true;
					}
				}
			} else if (AppConfig.STORE_PLATFORM.equals("KartRocket")) {
				String host = Uri.parse(url).getAuthority();
				if (AppConfig.STORE_URL.contains(Objects.requireNonNull(host)) &&
						!stopDeeplink && FeatureFlags.browserDeeplinkEnabled &&
						StoreUiHelper.isValidDeeplink(url)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only called when a popup is open. It steps back through the popup's history first and
	 * removes the popup when there is none left.
	 */
	private void goBackOrClose() {
		if (Objects.requireNonNull(customWebView).canGoBack()) {
			customWebView.goBack();
		} else {
			hideCustomWebView();
		}
	}

	private void exitToLiveVideo() {
		// The global live-sale flag is cleared before leaving so later back presses elsewhere do
		// not route to live video again.
		AppConfig.IS_LIVE_VIDEO_SALE = false;
		finish();

		if (FeatureFlags.android_new_live_video_design_enabled) {
			Intent intent = new Intent(context, AudienceLiveVideoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else {

			Intent intent = new Intent(BrowserActivity.this, AgoraLiveAudienceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private void goHome(DialogInterface dialog, int which) {
		openHomeActivity();
	}

	/**
	 * CLEAR_TOP brings an existing home screen forward and closes the screens above it in the
	 * task; this method does not call finish itself.
	 */
	private void openHomeActivity() {
		try {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands a page-triggered download to the system DownloadManager, which shows a notification
	 * while it runs and after it completes.
	 */
	private void startDownload(String url, String userAgent,
							   String contentDisposition, String mimetype,
							   long contentLength) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType(mimetype);

		// Forward the WebView's cookies
		String cookies = CookieManager.getInstance().getCookie(url);
		request.addRequestHeader("cookie", cookies);
		request.addRequestHeader("User-Agent", userAgent);

		request.setDescription(StringUtils.fetchTranslation(CheckoutKeys.INSTANCE.downloadDescriptionKey(), context.getString(R.string.str_checkout_download_button_description)));
		// This later call replaces the MIME type set above, so the request is recorded as
		// application/pdf.
		request.setMimeType("application/pdf");
		// The file name is guessed from URL, Content-Disposition and MIME type; for example,
		// ".../invoice.pdf" with no disposition gives "invoice.pdf".
		request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				URLUtil.guessFileName(url, contentDisposition, mimetype));

		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.enqueue(request);
	}

}
