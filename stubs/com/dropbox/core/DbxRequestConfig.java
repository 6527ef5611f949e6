package com.dropbox.core;

/**
 * Stand-in for the Dropbox SDK request settings. The local replacement sends no requests, so the
 * client identifier and locale are not used.
 */
public class DbxRequestConfig {
	public DbxRequestConfig(String clientIdentifier, String userLocale) {
	}
}
