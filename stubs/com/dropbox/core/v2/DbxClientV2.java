package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

/**
 * Stand-in for the Dropbox SDK client. Its files() keep the files in a folder on this machine
 * (see DbxUserFilesRequests) in place of Dropbox's servers; the token is not checked.
 */
public class DbxClientV2 {
	private final DbxUserFilesRequests files = new DbxUserFilesRequests();

	/**
	 * The request config is ignored as well.
	 */
	public DbxClientV2(DbxRequestConfig config, String accessToken) {
	}

	public DbxUserFilesRequests files() {
		return files;
	}
}
