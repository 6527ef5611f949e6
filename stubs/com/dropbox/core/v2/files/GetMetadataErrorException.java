package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

/**
 * Stand-in for the Dropbox SDK metadata error. The local replacement throws it only for a path
 * that is not there.
 */
public class GetMetadataErrorException extends DbxException {
	public final GetMetadataError errorValue;

	GetMetadataErrorException(String path) {
		super("path/not_found: " + path);
		errorValue = new GetMetadataError(LookupError.NOT_FOUND);
	}
}
