package com.elravel.ivyberry.loader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an 'entry' and has methods for retrieving the data of a file.
 */
public class ResourceRequest {

	private CacheFetcher fetcher;

	public IndexEntry entry;

	private volatile String localPath;


	/**
	 * Even though the request isn't known to be 'completed' until the file actually
	 * downloads, from initialization, it is stored as a variable for future checking.
	 * @param fetcher The generator of the request that the request uses to find paths
	 * and data.
	 * @param entry The entry that contains the resource the request is for.
	 */
	protected ResourceRequest(CacheFetcher fetcher, IndexEntry entry) {
		this.fetcher = fetcher;
		this.entry = entry;
	}


	public final boolean isReady() {
		return this.localPath != null;
	}

	/**
	 * Reads the downloaded file and returns its uncompressed data.
	 * @return The data retrieved from this resource.
	 * @throws FileNotFoundException if the file is not downloaded yet.
	 */
	public final byte[] getData() throws IOException {
		if (!isReady()) {
			throw new FileNotFoundException();
		}
		return fetcher.readFile(String.valueOf(entry.index) + ".agf", true);
	}

	protected final void setLocalPath(String path) {
		this.localPath = path;
	}

	// Skeletal constructor.
	public ResourceRequest() {
	}

	public static String hexDigest(byte[] data, String alg) {
		try {
			MessageDigest digest = MessageDigest.getInstance(alg);
			byte[] digestHash = digest.digest(data);
			StringBuffer resBuf = new StringBuffer(16 * 2);
			String h;
			for (int i = 0; i < digestHash.length; i++) {
				h = Integer.toHexString(0xFF & digestHash[i]);
				if (h.length() < 2)
					resBuf.append("0");
				resBuf.append(h);
			}
			return resBuf.toString();
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Map<String, Integer> toIndexMap(Collection<IndexEntry> entries) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (IndexEntry e : entries) {
			map.put(e.path, e.index);
		}
		return map;
	}

	public static List<IndexEntry> readIndex(String path) throws IOException {
		List<IndexEntry> entryList = new ArrayList<IndexEntry>();

		// Reads down the entire file as a byte array.
		FileInputStream is = new FileInputStream(path);
		byte[] data = new byte[is.available()];
		is.read(data);
		is.close();

		PacketReader in = new PacketReader(data);
		while (in.remaining() > 0) {
			IndexEntry e = new IndexEntry(in.readInt(), in.readString(), in.readBytes());
			entryList.add(e);
		}
		return entryList;
	}
}
