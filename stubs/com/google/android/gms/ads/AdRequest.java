package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK ad request: it carries nothing, since nothing is served.
 */
public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
