package com.dropbox.core.v2.files;

/**
 * Stand-in for the Dropbox SDK metadata error value: only the path error the app checks.
 */
public class GetMetadataError {
	private final LookupError pathValue;

	GetMetadataError(LookupError pathValue) {
		this.pathValue = pathValue;
	}

	public boolean isPath() {
		return pathValue != null;
	}

	public LookupError getPathValue() {
		return pathValue;
	}
}
