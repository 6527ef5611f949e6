package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the Dropbox SDK file calls, working on a folder on this machine in place of
 * Dropbox's servers: the system property "dropbox.stub.dir", by default "dropbox-stub" under
 * java.io.tmpdir. Paths are case-insensitive, as on Dropbox.
 */
public class DbxUserFilesRequests {

	static File localFile(String path) {
		String dir = System.getProperty("dropbox.stub.dir", new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath());
		return new File(dir, path.toLowerCase(Locale.ROOT));
	}

	/**
	 * Returns nothing, whereas the SDK returns the file's metadata.
	 */
	public void getMetadata(String path) throws GetMetadataErrorException {
		if (!localFile(path).exists())
			throw new GetMetadataErrorException(path);
	}

	public DbxDownloader download(String path) throws DbxException {
		// Unlike the SDK, a missing file fails only later, in DbxDownloader.download.
		return new DbxDownloader(localFile(path), path);
	}

	public UploadBuilder uploadBuilder(String path) {
		return new UploadBuilder(localFile(path));
	}
}
