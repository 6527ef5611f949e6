package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Dropbox SDK sign-in: opens the stand-in AuthActivity, which hands back a token
 * at once, and reads that token back.
 */
public class Auth {
	public static void startOAuth2Authentication(Context context, String appKey) {
		// Ignores appKey, which the SDK needs to start its sign-in.
		context.startActivity(new Intent(context, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The token that AuthActivity handed back, or null when not signed in. */
	public static String getOAuth2Token() {
		return AuthActivity.result;
	}
}
