package com.elravel.ivyberry.loader;

/**
 * Contains the {@link #index}, the {@link #path} and the {@link #digest} which is the
 * md5 hash of the file's data.
 */
public final class IndexEntry {

	public final int index;
	public final String path;
	public final byte[] digest;


	public IndexEntry(int index, String path, byte[] digest) {
		this.index = index;
		this.path = path;
		this.digest = digest;
	}


	@Override
	public final String toString() {
		return "Index " + index + " " + path;
	}
}
