package com.ralrodex.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.riddler.pro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class AppWallActivity extends AdActivityBase implements View.OnClickListener {
	private ProgressDialog progressDialog;
	ImageView backButton = null;
	WebView browser = null;

	/**
	 * Drops the entries "ADMOB" and "INTERSTITIAL" and returns a random remaining one. With list
	 * [ADMOB, a, b] the pick is between a and b. With nothing left, for example before the fetch
	 * has run, it returns AdManager.appsPageUrl.
	 */
	public static String chooseNetwork(Activity activity) {
		Vector<String> v2 = new Vector<String>();
		for (int i = 0; i < networkNames.size(); i++) {
			String d = networkNames.elementAt(i);
			if (!d.equals("ADMOB") && !d.equals("INTERSTITIAL")) {
				v2.addElement(d);
			}
		}

		if (v2.size() == 0) {
			v2.addElement(AdManager.appsPageUrl);
		}

		int r = AdManager.nextRandom(v2.size());
		return v2.elementAt(r);
	}

	boolean showAlert = false;
	boolean dialogMode = false;
	boolean disableToolbar = false;


	/**
	 * This list is shared by all instances and filled once by fetchNetworks. The flags keep a
	 * second background fetch from starting while one runs or after it has finished.
	 */
	static Vector<String> networkNames = new Vector<String>();
	static volatile boolean fetched = false;
	static volatile boolean fetching = false;

	/**
	 * On an exception the list gets AdManager.appsPageUrl, so chooseNetwork still has an address.
	 * Both paths set fetched, so a fetch that failed is not retried.
	 */
	static void fetchNetworksInBackground() {
		if (!fetching && !fetched) {
			fetching = true;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						fetchNetworks();
						fetched = true;
						fetching = false;
					} catch (Exception e) {
						networkNames.addElement(AdManager.appsPageUrl);
						fetched = true;
						fetching = false;
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	/**
	 * Copies the window attributes and sets width and height to FILL_PARENT, so a dialog-themed
	 * window covers the screen instead of wrapping its content.
	 */
	public static void fillWindow(android.view.Window win) {
		android.view.WindowManager.LayoutParams a = new android.view.WindowManager.LayoutParams();
		a.copyFrom(win.getAttributes());
		a.height = android.view.WindowManager.LayoutParams.FILL_PARENT;
		a.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		win.setAttributes(a);
	}

	/**
	 * Sends a GET to AdManager.wallUrl with appcode and cc query parameters and 10-second connect
	 * and read timeouts. It reads the whole body, joining lines without separators.
	 */
	public static void fetchNetworks() throws Exception {
		URL url;
		HttpURLConnection conn;

		url = new URL(AdManager.wallUrl + "?appcode=" + AdManager.appCode + "&cc=" + AdManager.countryCode);
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setUseCaches(false);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("GET");

		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String line;
		String c = "";
		try {
			while ((line = rd.readLine()) != null) {
				c += line;
			}
		} finally {
			rd.close();
			conn.disconnect();
		}
		// A body that is just "ERROR", ignoring surrounding whitespace, becomes an exception,
		// which makes the background caller add the fallback address.
		if (c.trim().equals("ERROR")) {
			throw new Exception("Error while getting data");
		}

		// StringTokenizer treats each '#' as a delimiter and skips empty tokens, so "a##b##c" adds
		// a, b and c. A body without "##" is added whole if it is not blank.
		if (c.indexOf("##") != -1) {
			StringTokenizer st = new StringTokenizer(c, "##");
			while (st.hasMoreTokens()) {
				try {
					String nextToken = st.nextToken();
					networkNames.addElement(nextToken);

				} catch (Exception e5) {
					e5.printStackTrace();
				}
			}
		} else {
			if (c != null && !c.trim().equals("")) {
				networkNames.addElement(c);
			}
		}
	}

	/**
	 * In dialog mode no spinner is created, so nothing is shown. An exception from show is
	 * ignored.
	 */
	private void showProgress() {
		if (progressDialog == null && !dialogMode) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
		}

		if (progressDialog != null) {
			try {
				progressDialog.show();
			} catch (Exception e) {

			}
		}
	}

	private void hideProgress() {
		if (progressDialog == null) {
			return;
		}

		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean isOnline() {
		ConnectivityManager cman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cman.getActiveNetworkInfo() != null && cman.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	// The app wall shows no interstitials, so there is nothing to continue with.
	@Override
	public void onInterstitialFinished() {
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			this.finish();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the extras sent by showAppWallWithAddress. showalert defaults to true here, and
		// that method never sends disabletoolbar.
		showAlert = this.getIntent().getBooleanExtra("showalert", true);
		dialogMode = this.getIntent().getBooleanExtra("dialogmode", false);
		disableToolbar = this.getIntent().getBooleanExtra("disabletoolbar", false);
		String addressOverride = this.getIntent().getStringExtra("addressoverride");
		if (addressOverride == null) {
			addressOverride = "";
		}

		// The theme and FEATURE_NO_TITLE are applied before setContentView, since Android reads
		// them when the content is set and requestWindowFeature throws if called afterwards.
		if (dialogMode) {
			this.setTheme(android.R.style.Theme_Dialog);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showappwall);
		// Offline, the activity finishes before any view lookup, so browser stays null for the
		// lifecycle overrides.
		if (!isOnline()) {
			if (showAlert) {
				AdManager.showToast(this, "No Connection", Toast.LENGTH_SHORT);
			}

			this.finish();
			return;
		}

		browser = (WebView) findViewById(R.id.appwallbrowser);
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.topBar);
		if (disableToolbar) {
			toolbar.setVisibility(View.GONE);
		}
		// Dialog mode stretches the window and hides the toolbar. Otherwise banners load for
		// bannerNetwork, and loadBanners returns at once while that field is null.
		if (dialogMode) {
			fillWindow(this.getWindow());
			toolbar.setVisibility(View.GONE);
		} else {
			loadBanners(bannerNetwork);
		}

		String nt = "";
		if (addressOverride.equals("")) {
			nt = chooseNetwork(this);
		} else {
			nt = addressOverride;
		}

		WebSettings browserSettings = browser.getSettings();
		browserSettings.setUseWideViewPort(true);
		browserSettings.setSupportZoom(true);
		browserSettings.setBuiltInZoomControls(true);
		browserSettings.setJavaScriptEnabled(true);
		browserSettings.setLoadWithOverviewMode(true);
		browserSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		browserSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		showProgress();
		WebChromeClient chromeClient = new WebChromeClient();
		browser.setWebChromeClient(chromeClient);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			browser.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgress();
				AppWallActivity.this.browser.requestFocus(View.FOCUS_DOWN);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean overridden = false;
				if (url != null && url.startsWith("market://")) {
					startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
					overridden = true;
				}
				return overridden;
			}
		};

		browser.setWebViewClient(client);
		browser.loadUrl(nt);

		backButton = (ImageView) this.findViewById(R.id.backfromappwall);
		backButton.setOnClickListener(this);
	}

	/**
	 * If onCreate finished early, browser is null and the catch absorbs the failure, so
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			// Loading a blank page stops the current page, then the WebView is released before the
			// activity is torn down.
			browser.loadUrl("about:blank");
			browser.destroy();
		} catch (Exception e6) {
		}

		super.onDestroy();
	}

	/**
	 * The catch covers a null browser after an early finish; onResume does the same.
	 */
	@Override
	public void onPause() {
		try {
			this.browser.onPause();
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			this.browser.onResume();
		} catch (Exception e) {
		}
		super.onResume();
	}

	/**
	 * EasyTracker reporting is paired with onStart and onStop, so it covers the time the activity
	 * is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
