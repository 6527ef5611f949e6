package com.dropbox.core.v2.files;

/**
 * Stand-in for the Dropbox SDK write mode: only the mode the app uses. The local replacement
 * always replaces a file of the same path.
 */
public enum WriteMode {
	OVERWRITE
}
