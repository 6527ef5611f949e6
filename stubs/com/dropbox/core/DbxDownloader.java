package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the Dropbox SDK downloader: copies a file kept by the local replacement
 * (DbxUserFilesRequests) into the given stream.
 */
public class DbxDownloader {
	private final File file;
	private final String path;

	public DbxDownloader(File file, String path) {
		this.file = file;
		this.path = path;
	}

	/**
	 * Returns nothing, whereas the SDK's download returns the file's metadata.
	 */
	public void download(OutputStream out) throws DbxException, IOException {
		if (!file.isFile())
			throw new DbxException("path/not_found: " + path);
		Files.copy(file.toPath(), out);
	}
}
