package com.dropbox.core;

/**
 * Stand-in for the Dropbox SDK's base exception, thrown by the local replacement's calls.
 */
public class DbxException extends Exception {
	public DbxException(String message) {
		super(message);
	}
}
