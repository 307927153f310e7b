package com.elravel.ivyberry.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

/**
 * Checks for any new files in the remote cache, serves files into the local cache as
 * well as excluding files which are already downloaded. Files are served in requests,
 * manipulated/threaded locally and delivered in an uncompressed form.
 */
public final class CacheFetcher extends BackgroundTask {

	/** A directory on the user's disk where the loader stores temporary files. */
	private final File directory;

	/** The URL to the remote cache as an argument when creating this fetcher. */
	private final String baseUrl;

	/**
	 * A map containing all of the entries which are contained in the {@link #entries}
	 * indexed by their paths.
	 */
	private Map<String, Integer> indexMap;

	/** The entries of the index, stored at their index numbers. */
	private IndexEntry[] entries;

	/**
	 * A collection which stores the queue of {@link ResourceRequest}s which are
	 * created when {@link #requestEntry(Integer)} is called.
	 */
	private final ConcurrentLinkedQueue<ResourceRequest> pending;

	/** The progress counter which represents the percentage of the download. */
	private int progress;

	/** Attached to the instance of LoaderFrame, this updates the view. */
	private ProgressListener listener;


	/**
	 * Constructor to setup the cache-fetcher, with a name used as part of the local
	 * disk path, and a remote url that is used to fetch files.
	 * @param directoryName Used to create a directory where the files are stored on
	 * the client's machine.
	 * @param baseUrl Used to download all files from the remote server.
	 * @param handler A reference to an {@link ExceptionHandler} object which handles any
	 * exceptions during the cache's downloading process.
	 */
	public CacheFetcher(String directoryName, String baseUrl, ExceptionHandler handler) {
		this(directoryName, baseUrl, handler, false);
	}

	/**
	 * Constructor to setup the cache-fetcher.
	 * @param setupSubDirectories Not used.
	 */
	private CacheFetcher(String directoryName, String baseUrl,
			ExceptionHandler handler, boolean setupSubDirectories) {
		super(handler);
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		directory = new File(System.getProperty("user.home") + File.separator + ".elravel"
				+ File.separator + directoryName);
		if (!directory.exists())
			directory.mkdirs();
		this.baseUrl = baseUrl;
		this.pending = new ConcurrentLinkedQueue<ResourceRequest>();
	}

	/**
	 * Initializes the cache by downloading the remote maincrc.agf file. If the local
	 * crc does not match the remote crc, or there is no local mainindex.agf, the
	 * mainindex.agf file is downloaded again. Cached files whose md5 hash does not
	 * match the index are deleted. A thread is then created to serve incoming
	 * requests.
	 * @param sleep Not used; no delay is applied.
	 * @throws IOException
	 */
	public final void init(long sleep) throws IOException {

		// Compare the various versions of the index and crc files.
		String crcString = "";
		try {
			crcString = new String(readFile("maincrc.agf", false));
		} catch (FileNotFoundException ignored) {
		}
		fetchRemote("maincrc.agf");
		String crcData = new String(readFile("maincrc.agf", false));

		String indexPath = directory.getAbsolutePath() + File.separator + "mainindex.agf";
		if (!crcData.equals(crcString) || !new File(indexPath).exists()) {
			fetchRemote("mainindex.agf");
		}

		List<IndexEntry> list = ResourceRequest.readIndex(indexPath);
		entries = new IndexEntry[list.size()];
		for (IndexEntry e : list) {
			entries[e.index] = e;
			String path = localPath(e.index);
			File file = new File(path);
			if (file.exists()) {
				FileInputStream in = new FileInputStream(path);
				byte[] data = new byte[in.available()];
				in.read(data);
				in.close();
				byte[] digest = ResourceRequest.hexDigest(data, "md5").getBytes();
				if (!new String(digest).equals(new String(e.digest))) {
					file.delete();
				}
			}
		}
		indexMap = ResourceRequest.toIndexMap(list);
		Thread worker = new Thread(this);
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Downloads whatever is in the base url (added to 'filePath') and saves it in
	 * the local cache.
	 * @param filePath The path to the file.
	 * @throws IOException 
	 */
	private void fetchRemote(String filePath) throws IOException {
		filePath = baseUrl + filePath;
		int index = filePath.lastIndexOf('/');
		if (index < 0 || index >= filePath.length() - 1) {
			throw new RuntimeException("Bad URL");
		}
		downloadTo(filePath, filePath.substring(index + 1));
	}

	/**
	 * Downloads a file at the given url and stores it in the local cache directory
	 * under the given name.
	 * @param url The url to download files from.
	 * @param path The path that is used to store files on the user's machine.
	 * @throws IOException 
	 */
	private void downloadTo(String url, String path) throws IOException {
		URL tempUrl = new URL(url);
		URLConnection connection = tempUrl.openConnection();
		int length = connection.getContentLength();
		InputStream input = connection.getInputStream();
		String finalPath = directory.getAbsolutePath() + File.separator + path;
		FileOutputStream output = new FileOutputStream(finalPath);
		byte[] buffer = new byte[1024];
		int read, written = 0;
		while ((read = input.read(buffer)) > 0) {
			written += read;
			progress = (int) ((double) written / length * 100);
			if (listener != null)
				listener.onProgress(progress);
			output.write(buffer, 0, read);
		}
		input.close();
		output.flush();
		output.close();
	}

	public final void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads a file 'path' locally from {@link #directory} and returns it to the caller
	 * as a byte array.
	 * @param path The path of the file; starting after the directory string.
	 * @param zipped When this is set to true, the file is read as a GZipInputStream
	 * to read the file.
	 * @return The file's data in a byte array.
	 * @throws IOException 
	 */
	protected final byte[] readFile(String path, boolean zipped) throws IOException {
		InputStream in = new FileInputStream(directory.getAbsolutePath() + File.separator + path);
		if (zipped) {
			in = new GZIPInputStream(in);
		}
		if (!zipped) {
			File file = new File(directory.getAbsolutePath() + File.separator + path);
			byte[] data = new byte[(int) file.length()];
			int offset = 0;
			while (offset < data.length) {
				int read = in.read(data, offset, data.length - offset);
				if (read < 0)
					break;
				offset += read;
			}
			if (offset < data.length)
				throw new IOException("Could not completely read file " + file.getName());
			in.close();
			return data;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int offset;
		byte[] block = new byte[1024];
		while ((offset = in.read(block)) > 0) {
			output.write(block, 0, offset);
		}
		output.flush();
		output.close();
		in.close();
		return output.toByteArray();
	}

	/**
	 * Creates a {@link ResourceRequest} for the given entry.
	 * @param index The index that's used to find the entry and request the download.
	 * @return The created {@link ResourceRequest} if the fetcher is initialized
	 * properly.
	 * @throws RuntimeException if the fetcher isn't initialized.
	 */
	public final ResourceRequest requestEntry(Integer index) throws FileNotFoundException {
		if (indexMap == null) {
			throw new RuntimeException("Fetcher is not done initilizing.");
		} else {
			if (index == null || index == -1 || index >= entries.length)
				throw new FileNotFoundException();

			IndexEntry entry = entries[index];

			for (ResourceRequest req : pending) {
				if (req.entry.index == index)
					return req;
			}

			ResourceRequest req = new ResourceRequest(this, entry);
			String path = localPath(index);
			File file = new File(path);
			if (file.exists()) {
				req.setLocalPath(path);
				return req;
			} else {
				pending.add(req);
				return req;
			}
		}
	}

	/**
	 * Returns the path of the cached file for the given index.
	 */
	private String localPath(int requestIndex) {
		return directory.getAbsolutePath() + File.separator + String.valueOf(requestIndex) + ".agf";
	}

	/**
	 * 
	 * @return The cache's local directory path, ending with a separator.
	 */
	public final String getDirectory() {
		return directory.getAbsolutePath() + File.separator;
	}

	@Override
	public final void work() throws IOException {
		while (true) {
			if (pending.peek() != null) {
				ResourceRequest r = pending.poll();
				if (r.entry.index != -1) {
					try {
						fetchRemote(String.valueOf(r.entry.index) + ".agf");
						r.setLocalPath(localPath(r.entry.index));
					} catch (IOException ex) {
						if (handler != null) {
							handler.handleError(ex);
						}
					}
				}
				progress = 0;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Iterates through {@link #entries} looking for entries whose path starts with
	 * the given prefix.
	 * @param filter The path prefix.
	 * @return A list of all the matching entries.
	 */
	public final List<IndexEntry> listEntries(String filter) {
		List<IndexEntry> list = new ArrayList<IndexEntry>();
		for (IndexEntry e : entries) {
			if (e == null)
				continue;
			if (e.path.startsWith(filter))
				list.add(e);
		}
		return list;
	}
}
