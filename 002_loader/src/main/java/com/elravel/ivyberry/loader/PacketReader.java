package com.elravel.ivyberry.loader;

/**
 * Reads different data types from the given byte array.
 */
public final class PacketReader extends Packet {

	public PacketReader(byte[] buffer) {
		this.buffer = buffer;
	}

	public PacketReader() {
		buffer = new byte[256];
	}
}
