package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK ad listener. The stand-in ads never call it, since no ad
 * is ever served.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
