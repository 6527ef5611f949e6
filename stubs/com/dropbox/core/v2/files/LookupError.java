package com.dropbox.core.v2.files;

/**
 * Stand-in for the Dropbox SDK lookup error: only "not found", the one the app checks.
 */
public enum LookupError {
	NOT_FOUND;

	public boolean isNotFound() {
		return this == NOT_FOUND;
	}
}
