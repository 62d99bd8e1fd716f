package com.mob.imsdk.thread;

/**
 * Writes an int the way DataInputStream.readInt reads it back: four bytes, big-endian.
 */
public class IntCodec {

	public static byte[] intToBytes(int value) {
		return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

}
