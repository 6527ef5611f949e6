/*
 * Shows an ad or app-wall page in a WebView and keeps one static, process-wide list of network
 * entries read from the ad server. loadNetworks fills that list from an HTTP GET, and
 * fetchNetworks runs NetworkLoader on a background thread guarded by two volatile flags.
 * pickNetwork and isAdNetworkSelected choose from the list at random. onCreate reads intent extras
 * and quits when offline; otherwise it loads an override address or a picked entry, and the
 * lifecycle callbacks pause, resume and destroy the WebView.
 */
package com.ralrodex.admanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class ShowAppWall extends BaseActivity implements View.OnClickListener {

	private ProgressDialog progressDialog;

	/**
	 * Static list appended to by loadNetworks and read by pickNetwork and isAdNetworkSelected.
	 */
	static Vector<String> networks = new Vector<>();

	/**
	 * fetching is set before the loader thread starts, so another fetchNetworks call made
	 * meanwhile starts no second thread; volatile makes both flags visible across threads.
	 */
	static volatile boolean fetched = false;
	static volatile boolean fetching = false;

	ImageView backButton = null;

	WebView webView = null;

	boolean showAlert = false;
	boolean dialogMode = false;
	boolean disableToolbar = false;

	/**
	 * Chooses among entries other than "ADMOB" and "INTERSTITIAL", falling back to
	 * AdHelper.defaultNetwork; for example [ADMOB, A, B] yields A or B, while [ADMOB] or an empty
	 * list yields the default.
	 */
	public static String pickNetwork(Activity activity) {
		Vector<String> preSelectedNetworks = new Vector<>();
		for (int i = 0; i < networks.size(); i++) {
			String network = networks.elementAt(i);
			if (network.equals("ADMOB") || network.equals("INTERSTITIAL"))
				continue;
			preSelectedNetworks.addElement(network);
		}

		if (preSelectedNetworks.size() == 0)
			preSelectedNetworks.addElement(AdHelper.defaultNetwork);

		int index = AdHelper.randomIndex(preSelectedNetworks.size());

		return preSelectedNetworks.elementAt(index);

	}

	@Override
	public void onSetupComplete() {

	}

	/**
	 * A thread is launched only when no fetch is under way and none has completed.
	 */
	static void fetchNetworks() {

		if (!fetching && !fetched) {
			fetching = true;
			Thread th = new Thread(new NetworkLoader());
			th.start();
		}
	}

	/**
	 * Copies the current attributes so that only width and height change.
	 */
	public static void makeFullScreen(Window window) {
		WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
		attrs.copyFrom(window.getAttributes());
		attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;

		window.setAttributes((android.view.WindowManager.LayoutParams) attrs);
	}

	/**
	 * Draws one entry from the whole list and returns true only for "ADMOB" or "INTERSTITIAL"; an
	 * empty list returns false without calling randomIndex.
	 */
	public static boolean isAdNetworkSelected() {

		boolean adSelected = false;

		if (networks.size() == 0) {
			adSelected = false;
		}

		else {
			int index = AdHelper.randomIndex(networks.size());

			String network = networks.elementAt(index);
			if (network.equals("ADMOB") || network.equals("INTERSTITIAL"))
				adSelected = true;
		}
		return adSelected;
	}

	/**
	 * Blocks on network I/O with 10-second connect and read timeouts, so it belongs off the UI
	 * thread. An I/O failure or an "ERROR" body throws before anything is added, which leaves the
	 * list unchanged.
	 */
	public static void loadNetworks() throws Exception {

		URL url = new URL(AdHelper.serverUrl + "?appcode=" + AdHelper.appCode + "&cc=" + AdHelper.countryCode);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		con.setDoInput(true);
		con.setDoOutput(false);
		con.setUseCaches(false);
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		con.setRequestMethod("GET");
		BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String line = "";
		String response = "";
		try {
			// Lines are joined without separators, so line breaks in the body are lost.
			while ((line = rd.readLine()) != null) {
				response += line;
			}
		} finally {
			rd.close();
			con.disconnect();
		}

		if (response.trim().equals("ERROR"))
			throw new Exception("Error while getting data");

		// The response holds either a single entry or entries separated by "##"
		if (response.indexOf("##") != -1) {
			// StringTokenizer treats each '#' as a delimiter and skips empty tokens, so "A##B##C"
			// yields A, B and C.
			StringTokenizer st = new StringTokenizer(response, "##");
			while (st.hasMoreTokens()) {
				try
				{
					String network = st.nextToken();
					networks.addElement(network);
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
		} else {
			// A body without "##" becomes one untrimmed entry unless it is blank.
			if (response != null && !response.trim().equals(""))
				networks.addElement(response);
		}

	}

	private void showProgress() {

		// Dialog mode gets no spinner, so later show and hide calls do nothing.
		if (progressDialog == null && !dialogMode) {

			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");

		}

		if (progressDialog != null) {
			try {
				progressDialog.show();
			} catch (Exception ee) {

			}
		}
	}

	final void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception ee) {

				}
			}
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void onClick(View view) {

		if (view == backButton)
			this.finish();

	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		// Defaults are alert on, normal window, toolbar shown, and no override; a missing override
		// becomes "", so the later equals check never sees null.
		showAlert = this.getIntent().getBooleanExtra("showalert", true);
		dialogMode = this.getIntent().getBooleanExtra("dialogmode", false);
		disableToolbar = this.getIntent().getBooleanExtra("disabletoolbar", false);
		String targetAdress = this.getIntent().getStringExtra("addressoverride");

		if (targetAdress == null)
			targetAdress = "";

		// Android requires the theme and window feature to be set before setContentView.
		if (dialogMode)
			this.setTheme(android.R.style.Theme_Dialog);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.showappwall);

		// When offline, the activity finishes before webView is assigned; the try blocks in
		// onPause, onResume and onDestroy absorb the resulting null.
		if (!isNetworkAvailable()) {
			if (showAlert)
				AdHelper.showToast(this, "No Connection", Toast.LENGTH_SHORT);
			finish();
			return;
		} else {

			webView = (WebView) this.findViewById(R.id.appwallbrowser);
			LinearLayout toolbar = (LinearLayout) this.findViewById(R.id.topBar);

			if (disableToolbar) 
				toolbar.setVisibility(View.GONE);

			if (dialogMode) {
				makeFullScreen(this.getWindow());
				toolbar.setVisibility(View.GONE);

			} else {
				setSubItems(menuItems);
			}

			// An empty override is replaced by an entry from pickNetwork, which is then loaded as
			// the URL.
			if (targetAdress.equals(""))
				targetAdress = pickNetwork(this);

			final WebSettings webSettings = webView.getSettings();
			webSettings.setUseWideViewPort(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);

			webSettings.setJavaScriptEnabled(true);

			webSettings.setLoadWithOverviewMode(true);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

			showProgress();

			WebChromeClient wcc = new WebChromeClient();

			webView.setWebChromeClient(wcc);

			// setLayerType exists only from API 11; the page renders in software.
			if (Build.VERSION.SDK_INT >= 11) {
				webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
			}

			webView.setWebViewClient(new AppUtils(this));

			webView.loadUrl(targetAdress);

			backButton = (ImageView) this.findViewById(R.id.backfromappwall);
			backButton.setOnClickListener(this);
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Blanks the page and releases the WebView before the activity is torn down.
			webView.loadUrl("about:blank");
			webView.destroy();
		} catch (Exception ee) {
		}
		super.onDestroy();

	}

	@Override
	public void onPause() {
		try {
			webView.onPause();
		} catch (Exception ee) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			webView.onResume();
		} catch (Exception ee) {
		}
		super.onResume();

	}

	/**
	 * Pairs with onStop so EasyTracker sees the activity start and stop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
