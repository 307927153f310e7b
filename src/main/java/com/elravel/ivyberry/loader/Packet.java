package com.elravel.ivyberry.loader;

public class Packet {
    public byte[] data;
    private int packetId = -1;
    private int packetLength = -1;
    private int readPosition = 0;
    private static int[] masks = new int[32];

    static {
        for (int i = 0; i < 32; i++)
            masks[i] = (1 << i) - 1;
        int[] masks = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143,
                524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911,
                1073741823, 2147483647, -1};
    }

    public final String readString() {
        return new String(readBytes());
    }

    private byte readByte() {
        try {
            return data[(readPosition++)];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return 0;
    }

    public final int readInt() {
        try {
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
