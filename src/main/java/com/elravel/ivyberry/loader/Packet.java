/*
 * Reads big-endian ints, length-prefixed byte arrays and strings in sequence from a byte array,
 * advancing a shared read position; Download.readIndex uses it through PacketBuffer to parse index
 * records.
 */
package com.elravel.ivyberry.loader;

public class Packet {
    public byte[] data;
    private int packetId = -1;
    private int packetLength = -1;
    private int readPosition = 0;
    private static int[] masks = new int[32];

    static {
        // Each entry has the low i bits set, e.g. masks[3] is 7.
        for (int i = 0; i < 32; i++)
            masks[i] = (1 << i) - 1;
    }

    public final String readString() {
        return new String(readBytes());
    }

    /**
     * Past the end the position still advances and 0 is returned.
     */
    private byte readByte() {
        try {
            return data[(readPosition++)];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return 0;
    }

    public final int readInt() {
        try {
            // Bytes 00 00 01 02 give 258; if any byte lies past the end the result is 0, yet the
            // position has already moved by 4.
            readPosition += 4;
            return ((data[(readPosition - 4)] & 0xFF) << 24) + ((data[(readPosition - 3)] & 0xFF) << 16)
                    + ((data[(readPosition - 2)] & 0xFF) << 8) + (data[(readPosition - 1)] & 0xFF);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return 0;
    }

    public final byte[] readBytes() {
        boolean failed = false;
        int arraySize = -1;
        try {
            arraySize = readInt();
            // Lengths above 10485760 return null without reading the body.
            if (arraySize > 10485760) {
                return null;
            }
            byte[] array = new byte[arraySize];
            for (int i = 0; i < array.length; i++) {
                if (readPosition == data.length) {
                    throw new RuntimeException("Buffer is empty.");
                }
                array[i] = readByte();
            }
            return array;
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        } catch (OutOfMemoryError er) {
            failed = true;
            er.printStackTrace();
        } finally {
            // Running out of data or memory prints the stack trace and then the id, length, array
            // size and offset before null is returned.
            if (failed) {
                System.out.println("readBytesAGF error, array size: " + arraySize + " Packet ID: " + packetId
                        + " Packet Length: " + packetLength + " Buffer Offset: " + readPosition);
            }
        }
        return null;
    }

    public final int remaining() {
        return data.length - readPosition;
    }

    @Override
    public String toString() {
        return "Packet ID " + packetId + ".";
    }
}
