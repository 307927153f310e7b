package com.elravel.ivyberry.loader;

/**
 * Reads different data types from the given byte array.
 */
public final class PacketReader extends Packet {

	public PacketReader(byte[] buffer) {
		this.data = buffer;
	}

	public PacketReader() {
		data = new byte[256];
	}
}
