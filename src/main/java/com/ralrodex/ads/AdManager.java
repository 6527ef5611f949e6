/*
 * Keeps, in static state, the banner and interstitial ad networks the app may pick from, plus one
 * backup network of each kind. init stores the activity context and codes, seeds both lists with
 * admob unless the device is marked exempt, and starts a thread that polls the balancer URL every
 * 5 seconds until a response body has been read. downloadNetworksSettings2 parses that response
 * into the lists. A "free" entry writes the ip.id marker and empties everything, and any banner
 * entry deletes the marker. isSameDevice compares the marker with the p.id device code, so the
 * exemption outlasts restarts, and every file method needs init to have set appContext first.
 */
package com.ralrodex.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.google.android.gms.ads.MobileAds;
import com.ralrodex.riddler.pro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public class AdManager {

	private static String unusedText = "";
	/**
	 * Set at the end of init; later calls only refresh appContext and skip everything else.
	 */
	static boolean initialized = false;
	/**
	 * Set by fetchNetworks after any response body is fully read, whatever its content, which ends
	 * the polling loop started in init.
	 */
	private static boolean networksLoaded = false;
	// MISC
	public static String appsPageUrl = "http://www.adserver.example/appscripts/getappspage.php";
	public static String wallUrl = "http://www.adserver.example/appscripts/getwallurl.php";
	public static String adBalancerUrl = "https://www.adserver.example/appscripts/adbalancer2.php";
	// PHONE Info
	public static String countryCode = Locale.getDefault().getCountry();
	/**
	 * appCode, countryCode and phoneCode become the appcode, ccode and uid query parameters in
	 * fetchNetworks; init replaces appCode and phoneCode and turns an empty country into "all".
	 */
	public static String appCode = "all";
	public static String phoneCode = "";
	/**
	 * When true, isSameDevice reports true; setAdsDisabled(true) also empties both lists and
	 * backups.
	 */
	public static boolean adsDisabled = false;
	static String networkUrl = "https://www.adserver.example/appscripts/appcall2.php";
	/**
	 * Candidates for random picks; while parsing, an entry with the same tag is removed before a
	 * new one is added.
	 */
	private static ArrayList<AdNetwork> bannerNetworks = new ArrayList<AdNetwork>();
	private static ArrayList<AdNetwork> interstitialNetworks = new ArrayList<AdNetwork>();
	/**
	 * Backups hold entries whose priority is 0 and are kept apart from the random-pick lists.
	 */
	private static AdNetwork backupBannerNetwork = null;
	private static AdNetwork backupInterstitialNetwork = null;
	static OkHttpClient networksClient;

	private static Context appContext = null;

	/**
	 * Returns the device code kept in p.id. On the first call it takes getDeviceCode's value,
	 * encrypts it as hex with a fixed seed and writes it; later calls read and decrypt the file.
	 * On any exception the error is printed and the value built so far is returned, which is "" if
	 * decryption failed.
	 */
	public static String loadPCode() {
		String mex = "";
		File myFile = null;
		RandomAccessFile rff = null;
		myFile = new File(appContext.getFilesDir(), "p.id");
		try {
			if (!myFile.exists()) {
				mex = CodeCipher.getDeviceCode(appContext);
				rff = new RandomAccessFile(myFile, "rw");
				String baba = CodeCipher.encrypt("PCODE_KEY_PLACEHOLDER", mex);
				rff.writeBytes(baba);
				rff.setLength(baba.length());
				rff.close();
				AdManager.logMessage("GONNA WRITE THE PCODE: "+mex);
			}else{
				rff = new RandomAccessFile(myFile, "r");
				// The whole file is read as one hex string, matching the single writeBytes that
				// created it.
				byte[] data = new byte[(int) rff.length()];
				rff.readFully(data);
				String dataC = new String(data);
				mex = CodeCipher.decrypt("PCODE_KEY_PLACEHOLDER",dataC);
				AdManager.logMessage("GONNA READ THE PCODE: "+mex);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				rff.close();
			} catch (Exception e) {
			}
		}
        
		return mex;
	}

	/**
	 * True when ads are disabled, or when ip.id exists and decrypts to the same code as p.id;
	 * false if ip.id is absent, decrypts to "", or anything throws.
	 */
	public static boolean isSameDevice() {
		if(adsDisabled) {
			return true;
		}
		try {
			// Each loadIpCode call rereads and decrypts the file.
			if (AdManager.loadIpCode().equals("")) {
				return false;
			}
			return AdManager.loadIpCode().equals(AdManager.loadPCode());
		} catch (Exception e2) {
		}
		return false;
	}

	/**
	 * Reads and decrypts ip.id with its own seed; returns "" when the file is absent or decryption
	 * fails, and isSameDevice treats that as not exempt.
	 */
	public static String loadIpCode() {
		String mex = "";
		File myFile = null;
		RandomAccessFile rff = null;
		myFile = new File(appContext.getFilesDir(), "ip.id");
		try {
			if (myFile.exists()) {
				rff = new RandomAccessFile(myFile, "r");
				byte[] data = new byte[(int) rff.length()];
				rff.readFully(data);
				String dataC = new String(data);
				mex = CodeCipher.decrypt("IPCODE_KEY_PLACEHOLDER", dataC);
				AdManager.logMessage("GONNA READ THE IPCODE: "+mex);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
        	try {
				rff.close();
			} catch (Exception e) {
			}
        }
        
		return mex;
	}

	/**
	 * With true, deletes ip.id so isSameDevice turns false at its next check; with false, writes
	 * ip.id from the current p.id code unless it already exists, which makes isSameDevice true.
	 * The two files use different seeds, so their hex contents differ even when the decrypted
	 * codes match.
	 */
	public static void resetIpCode(boolean b) {
		String mex = "";
		File myFile = null;
		RandomAccessFile rff = null;
		myFile = new File(appContext.getFilesDir(), "ip.id");
		try {
			if (b) {
				myFile.delete();
			}else{
				if (!myFile.exists()) {
					mex = loadPCode();
					rff = new RandomAccessFile(myFile, "rw");
					String baba = CodeCipher.encrypt("IPCODE_KEY_PLACEHOLDER", mex);
					rff.writeBytes(baba);
					rff.setLength(baba.length());
					rff.close();
					AdManager.logMessage("GONNA WRITE THE IPCODE: "+mex);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
				try {
					rff.close();
				} catch (Exception e) {
				}
		}
        
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public static void init(final Activity mycontext, String acode, String adId2) {
		// Assigned before the initialized check, so a repeat call still updates the context used
		// by the file methods and the polling thread.
		appContext = mycontext;
		if (initialized) {
			return;
		}
		MobileAds.initialize(mycontext, adId2);
		// Must come after the appContext assignment, because loadPCode reads the files directory.
		phoneCode = loadPCode();
		appCode = acode;
		if (countryCode.equals("")) {
			countryCode = "all";
		}
		// A device that is not exempt starts with admob as both the random pick and the backup, so
		// ads can run before the server answers.
		if (!isSameDevice()) {
			backupBannerNetwork = new AdNetwork("admob", 1);
			bannerNetworks.add(new AdNetwork("admob", 1));
			backupInterstitialNetwork = new AdNetwork("admob", 1);
			interstitialNetworks.add(new AdNetwork("admob", 1));
		}

		logMessage("Init() cc: " + countryCode + " appCode: " + appCode
				+ " phoneCode: " + phoneCode);
		networksClient = new OkHttpClient();
		// The cookie manager becomes the process-wide default handler and is attached to the
		// OkHttp client, accepting every cookie across balancer calls.
		cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		networksClient.setCookieHandler(cookieManager);
		Thread tp = new Thread(new Runnable() {
			public void run() {
				// Each 5-second pass calls the server only when a network is available; the loop
				// ends once fetchNetworks sets networksLoaded.
				while (!networksLoaded ) {
					if (isNetworkAvailable(appContext)) {
						downloadNetworksSettings2();
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {}
				}
			}
		});
		tp.start();

		AppWallActivity.fetchNetworksInBackground();
		initialized = true;
	}

	/**
	 * Parses '#'-separated entries of the form tag,type,priority,active. For example
	 * "admob,banner,2,yes#amazon,interstitial,0,no" adds admob to the banner list and makes amazon
	 * the interstitial backup. Tags and types are lowercased, and an entry that throws is skipped
	 * while parsing goes on.
	 */
	public static void downloadNetworksSettings2() {
		logMessage("downloadNetworksSettings()");
		String oldType = "interstitial";

		logMessage("downloadNetworksSettings()::GOING");
		String nets = fetchNetworks();
		nets = nets.trim();
		logMessage("downloadNetworksSettings()::networks: " + nets);
		if (nets == null) {
			return;
		}else if(nets.equals("no") || nets.equals("")){
			return;
		}
		StringTokenizer tokenNets = new StringTokenizer(nets, "#");
		while (tokenNets.hasMoreTokens()) {
			try {
				String netv = tokenNets.nextToken();
				StringTokenizer tInToken = new StringTokenizer(netv, ",");
				String tag = tInToken.nextToken().toLowerCase();
				oldType  = tInToken.nextToken().toLowerCase();
				// A "free" tag stops parsing at once: it writes the ip.id marker and clears both
				// lists and backups, so any later entries in the response are ignored.
				if(tag.equals("free")) {
					logMessage("TAG IS FREEtag: ["+tag+"]");
					resetIpCode(false);
					bannerNetworks.clear();
					interstitialNetworks.clear();
					backupBannerNetwork = null;
					backupInterstitialNetwork = null;
					return;
				}
				logMessage("TAG ISNOTFREEE TAG IS tag: ["+tag+"]");
				int prio = 1;
				try{
					// A non-numeric priority keeps the default 1; its token has already been
					// consumed, so the next token is still read as the active flag.
					prio = Integer.valueOf(tInToken.nextToken());
				}catch (Exception e2) {}
				String act = tInToken.nextToken();
				logMessage("downloadNetworksSettings():: tag: " + tag + " priority: " + prio + " active: " + act + " type: " + oldType);
				if (oldType.equals("banner")) {
					// Any banner entry deletes the ip.id marker, so the device loses its exemption
					// at the next isSameDevice check.
					resetIpCode(true);
					// The old entry for this tag is removed first, so a tag appears at most once
					// per list, and an entry whose flag is not "yes" just removes it.
					AdNetwork oldBn = getBannerNetworkByTag(tag);

					if (oldBn != null) {
						bannerNetworks.remove(oldBn);
					}
					AdNetwork n = new AdNetwork(tag, prio);
					// Priority 0 replaces the backup whatever the active flag says.
					if (prio == 0) {
						logMessage("downloadNetworksSettings()::NEW Backup Banner Network");
						setBackupBannerNetwork2(n);
						continue;
					}
					if (act.equals("yes")){
						addBannerNetwork2(n);
						continue;
					}
					continue;
				}
				// Interstitial entries follow the banner rules but leave ip.id alone; any other
				// type is ignored.
				if (oldType.equals("interstitial")) {
					AdNetwork oldBn = getInterstitialNetworkByTag(tag);
					if (oldBn != null) {
						interstitialNetworks.remove(oldBn);
					}
					AdNetwork n = new AdNetwork(tag, prio);
					if (prio == 0) {
						logMessage("downloadNetworksSettings()::NEW Backup Interstitial Network");
						setBackupInterstitialNetwork2(n);
						continue;
					}
					if (act.equals("yes")) {
						addInterstitialNetwork2(n);
						continue;
					}
					continue;
				}
			} catch (Exception eJ) {
				eJ.printStackTrace();
			}
		}
	}

	/**
	 * Sends a blocking GET to the balancer with the three codes and joins the body's lines without
	 * separators. Returns "no" if the request or the read fails.
	 */
	public static String fetchNetworks() {
		String mex = "";
		logMessage("getNetworks()  cc:" + countryCode + " AppCode:" + appCode);
	
		try {
			String url = AdManager.adBalancerUrl + "?appcode=" + AdManager.appCode	+ "&ccode=" + AdManager.countryCode + "&uid=" + AdManager.phoneCode;
			AdManager.logMessage("getNetworks()  url:" + url);
			Request upPoll = new Request.Builder().url(url).build();
			// execute blocks, so this must run off the UI thread, as it does in init's polling
			// thread.
			InputStream ped = networksClient.newCall(upPoll).execute().body().byteStream();			

			BufferedReader ird = new BufferedReader(new InputStreamReader(ped));
			try {
				String ss = "";
				while ((ss = ird.readLine()) != null) {
					logMessage("INPUTLINE: "+ss);
					mex += ss;
				}
				networksLoaded = true;
				logMessage("NOW LOADED ");
		    } catch (Exception e) {
		            e.printStackTrace();
		            mex = "no";
		    } finally {
		    	try {
		    		ird.close();
				} catch (Exception e) {
				}
		    }
		    
		} catch (Exception e) {
		    e.printStackTrace();
		    mex= "no";
		}
        
		return mex;
	}

	/**
	 * Linear search by exact tag; null when the tag is absent.
	 */
	public static AdNetwork getBannerNetworkByTag(String t) {
		logMessage("getBannerNetworkByTag  " + t);
		Iterator<AdNetwork> iter = bannerNetworks.iterator();
		while (iter.hasNext()) {
			AdNetwork net = iter.next();
			if (net.getTag().equals(t)) {
				return net;
			}
		}
		return null;
	}

	public static AdNetwork getInterstitialNetworkByTag(String t) {
		Iterator<AdNetwork> iter = interstitialNetworks.iterator();
		while (iter.hasNext()) {
			AdNetwork net = iter.next();
			if (net.getTag().equals(t)) {
				return net;
			}
		}
		return null;
	}

	public static void setBackupBannerNetwork2(AdNetwork n) {
		logMessage("setBackupBannerNetwork() " + n);
		backupBannerNetwork = n;
	}

	public static void setBackupInterstitialNetwork2(AdNetwork n) {
		logMessage("setBackupInterstitialNetwork() " + n);
		backupInterstitialNetwork = n;
	}

	/**
	 * Only tags in AdNetwork.allowedTags are added; others are logged and dropped, while backups
	 * bypass this check.
	 */
	public static void addBannerNetwork2(AdNetwork n) {
		logMessage("addBannerNetwork() " + n);
		if (AdNetwork.isAllowed(n.getTag())) {
			bannerNetworks.add(n);
		} else {
			logMessage("addBannerNetwork() Network not allowed: " + n.getTag());
		}
	}

	public static void addInterstitialNetwork2(AdNetwork n) {
		logMessage("addInterstitialNetwork() " + n);
		if (AdNetwork.isAllowed(n.getTag())) {
			interstitialNetworks.add(n);
		} else {
			logMessage("addInterstitialNetwork() Network not allowed: "
					+ n.getTag());
		}
	}

	/**
	 * Uniform pick that returns null on an empty list; with 3 networks, nextRandom gives index 0,
	 * 1 or 2.
	 */
	public static AdNetwork getRandomInterstitialNetwork() {
		if (interstitialNetworks.size() == 0) {
			return null;
		}
		return interstitialNetworks.get(nextRandom(interstitialNetworks.size()));
	}

	public static AdNetwork getRandomBannerNetwork() {
		logMessage("getRandomBannerNetwork bannerNetworks.size() " + bannerNetworks.size());
		if (bannerNetworks.size() == 0) {
			logMessage("getRandomBannerNetwork size = 0 ");
			return null;
		}
		int k = nextRandom(bannerNetworks.size());
		logMessage("getRandomBannerNetwork i " + k);
		return bannerNetworks.get(k);
	}

	/**
	 * n must be positive because Random.nextInt throws for 0 or less, which is why both callers
	 * check for an empty list first.
	 */
	public static int nextRandom(int n) {
		Random random = new Random();
		return random.nextInt(n);
	}

	static String logTag = "AdEngine";

	public static void logMessage(String s) {
		logWithTag(logTag, s);
	}

	public static void logWithTag(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void onInitStub(Activity mycontext, String acode) {
	}

	/**
	 * true empties both lists and backups and makes isSameDevice report true; false only clears
	 * the flag, so the lists stay empty until a later parse refills them.
	 */
	public static void setAdsDisabled(boolean b) {
		adsDisabled = b;
		if(b) {
			if(bannerNetworks != null) bannerNetworks.clear();
			if(interstitialNetworks != null)interstitialNetworks.clear();
			backupBannerNetwork = null;
			backupInterstitialNetwork = null;
		}
	}

	/**
	 * Builds and shows the toast on the UI thread, so callers may be on a background thread.
	 * duration is passed to setDuration.
	 */
	public static void showToast(final Activity context, final String message,final int duration) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				LayoutInflater inflater = context.getLayoutInflater();
				// The layout is inflated with the activity's toast_layout_root as parent, which is
				// null when the current content has no such view.
				View layout = inflater.inflate(R.layout.toast, (ViewGroup) context.findViewById(R.id.toast_layout_root));

				ImageView image = (ImageView) layout.findViewById(R.id.toasticon);
				image.setImageResource(R.drawable.spinkeyicon);
				TextView text = (TextView) layout.findViewById(R.id.toastmex);
				text.setText(message);

				Toast toast = new Toast(context.getApplicationContext());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(duration);
				toast.setView(layout);
				toast.show();
			}
		});

	}
	/**
	 * Created in init and installed there as the default CookieHandler.
	 */
	static CookieManager cookieManager;
}
