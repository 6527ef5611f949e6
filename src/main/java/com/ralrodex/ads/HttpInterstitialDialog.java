package com.ralrodex.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrodex.riddler.pro.R;

/**
 * Dialog that shows url in a WebView. Every close path calls listener.onInterstitialFinished.
 */
public class HttpInterstitialDialog extends Dialog implements View.OnClickListener {
	
	ImageView closeButton = null;
	WebView browser = null;
	/**
	 * Off by default; if it is set before onCreate, a dialog created offline shows a "No
	 * Connection" toast.
	 */
	boolean showErrorToast = false;
	String url;
	boolean pageLoaded = false;
	AdActivityBase listener;
	static boolean shownOnce = false;
	static boolean closedOnce = false;

	/**
	 * The listener is the activity that owns the dialog; touches outside do not cancel it, so only
	 * back or the close image end it.
	 */
	HttpInterstitialDialog(AdActivityBase activity ,String url) {
		super(activity);	
	    setCanceledOnTouchOutside(false);
		listener = activity;
		this.url = url;
	}

	/**
	 * Same test as AdManager.isNetworkAvailable, made through the listener's system service.
	 */
	public boolean isConnected(){
	    ConnectivityManager connMgr = (ConnectivityManager) listener.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connMgr.getActiveNetworkInfo() != null
	   && connMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
	     return true;
	    } else
	     return false;
	   }
	
	@Override
	public void onBackPressed() {
		dismiss();
		listener.onInterstitialFinished();
	};
	
	@Override
	public void onClick(View arg0) {
		if(arg0 == closeButton) {
			dismiss();
			listener.onInterstitialFinished();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.httpinterstitial);
		if(!isConnected()) {
			if(showErrorToast) {
				AdManager.showToast(listener, "No Connection", Toast.LENGTH_SHORT);
			}
			// Dismissal is posted to the decor view because the dialog is still being created,
			// while the listener is notified right away.
			getWindow().getDecorView().post(this::dismiss);
			listener.onInterstitialFinished();
			return;
		}
		browser = (WebView) findViewById(R.id.browser);
		WebSettings ws = browser.getSettings();
		ws.setUseWideViewPort(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setJavaScriptEnabled(true);
		ws.setLoadWithOverviewMode(true);
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		browser.setWebChromeClient(new WebChromeClient());
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("market://")) {
                    listener.startActivityForResult(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
                    return true;
                }
                return false;
            }
		});

		browser.loadUrl(url);

		browser.requestFocus(View.FOCUS_DOWN);
		// The close image is wired only on the online path; offline dialogs end through the posted
		// dismiss.
		closeButton = (ImageView) findViewById(R.id.close);
		closeButton.setOnClickListener(this);
	}
}
