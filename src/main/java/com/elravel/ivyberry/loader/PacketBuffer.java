/*
 * Packet over a caller's byte array, or 256 zero bytes.
 */
package com.elravel.ivyberry.loader;

public final class PacketBuffer extends Packet {
    public PacketBuffer(byte[] data) {
        this.data = data;
    }

    public PacketBuffer() {
        data = new byte[256];
    }
}
