/*
 * Shows the payment page named by the "notify_url" intent extra in a full-screen WebView, with a
 * centered progress spinner over it. onCreate builds the views, initWebView wires the settings,
 * bridge and clients, and onResume loads the page once. The page can close the activity through
 * the js2java bridge, and the back key closes it once history runs out. Every finish hands control
 * back to XMXPayManager, which then starts querying the order status.
 */
package com.ixvevio.pay;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class XMXPayActivity extends Activity{

	private WebView webView;
	public ProgressBar progressBar;

	private final String logTag = "XMXPayActivity";

	/**
	 * Stays null without the extra; then no views are built and onResume skips loading.
	 */
	private String notifyUrl=null;

	private Handler handler;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent()!=null)
        {
        	notifyUrl=getIntent().getStringExtra("notify_url");
        }
        handler = new Handler();
        
        if(notifyUrl!=null)
        {
        	FrameLayout layout=new FrameLayout(this);
            webView = new WebView(this);
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            layout.addView(webView);
            // The spinner is added after the WebView so it draws on top, centered at its natural
            // size.
            FrameLayout.LayoutParams layoutParam=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		layoutParam.gravity=Gravity.CENTER;
            layout.addView(progressBar, layoutParam);
            initWebView(this);
            setContentView(layout);
		}
    }




    @Override
    protected void onResume()
    {
    	// Loads only while the WebView has no URL yet, so coming back to the activity does not
    	// restart the payment page. isEmpty also covers the case where no views were created.
    	if(!TextUtils.isEmpty(notifyUrl) && webView.getUrl() == null)
    	{
    		webView.loadUrl(notifyUrl);
    	}
    	super.onResume();
    }
    
	@Override
	public void onBackPressed() {
		// Walks back through page history first and closes only when there is none.
		if(null != webView && webView.canGoBack() ) {
			webView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
	public void finish() {
		// Every way of closing the activity (back key, bridge call) ends here. This resets the
		// manager's retry count and starts an order-status query for the last order.
		super.finish();
		XMXPayManager.getInstance(getApplicationContext()).notifyWebOver();
	}

	/**
	 * 初始化WebView的相关配置
	 * 
	 * @param activity
	 */
	private void initWebView(final Activity activity) {
		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setNeedInitialFocus(true); // 点击某个输入框时，自动获得焦点
		mWebSettings.setLightTouchEnabled(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 重新加载页面，防止缓存
		mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		mWebSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsBridge(), "js2java");
		webView.requestFocusFromTouch();

		mWebSettings.setLoadsImagesAutomatically(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setAppCacheEnabled(true);
		
		final String cacheDirPath = activity.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebSettings.setAppCachePath(cacheDirPath);
		// 10485760 bytes is 10 MiB (10 × 1024 × 1024).
		mWebSettings.setAppCacheMaxSize(10485760);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setDatabaseEnabled(true);
		final String dataDirPath = activity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		mWebSettings.setDatabasePath(dataDirPath);
		mWebSettings.setGeolocationEnabled(true);
		mWebSettings.setGeolocationDatabasePath(dataDirPath);
		mWebSettings.setPluginsEnabled(true);

		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(viewClient);
		webView.requestFocusFromTouch();
	}

	private Runnable finishRunnable = new Runnable() {
		public void run() {
			finish();
		}
	};
	
	public final class JsBridge {
		/**
		 * 关闭支付页面
		 */
		@JavascriptInterface
		public final void back() {
			handler.post(finishRunnable);
		}
	}

	private WebChromeClient chromeClient = new WebChromeClient() {

		private View customView = null;
		private CustomViewCallback customViewCallback = null;

		public void onProgressChanged(WebView view, int newProgress) {
			// 当加载到100%的时候 进度条自动消失
			if (progressBar != null) {
				if (newProgress >= 100) {
					progressBar.setVisibility(View.GONE);
					return;
				}
				// Below 100 the spinner is shown again, so it reappears for each new page load.
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Refuses the request and does not remember the answer (second false), so the page is
			// asked again each time.
			callback.invoke(origin, false, false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Returning false from these dialog hooks leaves alerts, confirms, prompts and unload
			// prompts to the WebView's default handling.
			return false;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return false;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url,
				String message, JsResult result) {
			return false;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url,
				String message, String defaultValue, JsPromptResult result) {
			return false;
		}

		@Override
		public boolean onJsTimeout() {
			return true;
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 3 MB yields a 6 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Same doubling for the app cache: a 12 MB requirement sets the quota to 24 MB.
			quotaUpdater.updateQuota(requiredStorage * 2);
		}

		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {

			// While a custom view is already showing, a new request only tells the current one to
			// hide and returns without showing the new view.
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
				return;
			}

			// Swaps the WebView out of its FrameLayout for the supplied view; onHideCustomView
			// reverses this using the saved view and callback.
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
			parent.addView(view);
			customView = view;
			customViewCallback = callback;
			setChromeClient(XMXPayActivity.this, this);
		}

		@Override
		public void onHideCustomView() {
			if (customView == null)
				return;

			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
			}
			ViewGroup parent = (ViewGroup) customView.getParent();
			parent.removeView(customView);
			parent.addView(webView);
			customView = null;
		}
	};

	private WebViewClient viewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded inside this same WebView instead of being handed to another
			// app.
			webView.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load rather than proceeding.
			handler.cancel();
		}
	};

	public static WebView getWebView(XMXPayActivity activity) {
		return activity.webView;
	}

	public static void setChromeClient(XMXPayActivity activity,
			WebChromeClient client) {
		activity.chromeClient = client;
	}
}
