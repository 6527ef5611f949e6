package com.dropbox.core.v2.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Dropbox SDK upload builder: writes the stream into the local replacement's
 * folder (see DbxUserFilesRequests), replacing a file of the same path.
 */
public class UploadBuilder {
	private final File file;

	UploadBuilder(File file) {
		this.file = file;
	}

	public UploadBuilder withMode(WriteMode mode) {
		return this;
	}

	/**
	 * Returns nothing, whereas the SDK returns the uploaded file's metadata.
	 */
	public void uploadAndFinish(InputStream in) throws IOException {
		file.getParentFile().mkdirs();
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
