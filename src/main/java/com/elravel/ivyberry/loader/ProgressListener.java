package com.elravel.ivyberry.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Used to hold a reference to a {@link LoaderFrame} which allows access to the
 * {@link LoaderFrame} to update the download progress that the Loader displays.
 */
public class ProgressListener {

	LoaderFrame frame;


	/**
	 * Stores the reference to the {@link LoaderFrame} created by the {@link Loader}.
	 * @param loader The loader.
	 * @param frame The reference to the {@link LoaderFrame}.
	 */
	ProgressListener(Loader loader, LoaderFrame frame) {
		this.frame = frame;
	}

	public ProgressListener() {
	}


	/**
	 * Called by the {@link CacheFetcher} per {@link CacheFetcher#downloadTo(String, String)}
	 * with a whole number as a percentage of a download as an example the progress of a download
	 * which is completed at 77% would appear like <code>onProgress(77)</code>
	 * @param progress The integer representing the progress.
	 */
	public void onProgress(int progress) {
		frame.setProgress(progress);
	}

	/**
	 * Reads everything from the given {@link InputStream} into a buffer and returns it at the end.
	 * @param is The stream to read.
	 * @return All bytes read from the stream.
	 * @throws IOException 
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int read = 0;
		while ((read = is.read(buf)) >= 0) {
			baos.write(buf, 0, read);
		}
		return baos.toByteArray();
	}
}
