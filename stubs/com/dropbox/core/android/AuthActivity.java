package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Dropbox SDK sign-in activity (declared in the manifest): there is no sign-in
 * service, so it sets a token for the local replacement and closes.
 */
public class AuthActivity extends Activity {
	/** The token handed back by the last sign-in; null when not signed in. */
	public static String result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fixed token, whereas the SDK yields the signed-in user's own token.
		result = "local-dropbox-token";
		finish();
	}
}
