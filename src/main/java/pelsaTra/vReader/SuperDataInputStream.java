/*
 * Extends DataInputStream with little-endian readers (the Revers methods), an unsigned 32-bit
 * big-endian reader and a zero-terminated string reader. All of them are built on single-byte
 * reads from the wrapped stream.
 */
package pelsaTra.vReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SuperDataInputStream extends DataInputStream {
	public SuperDataInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Assembles eight bytes big-endian, with b[0] most significant, into the raw bits of a double.
	 */
	public static double byteToDouble(byte[] b) {
		long l;
		l = b[0];
		l <<= 8;
		l |= b[1] & 0xFF;
		l <<= 8;
		l |= b[2] & 0xFF;
		l <<= 8;
		l |= b[3] & 0xFF;
		l <<= 8;
		l |= b[4] & 0xFF;
		l <<= 8;
		l |= b[5] & 0xFF;
		l <<= 8;
		l |= b[6] & 0xFF;
		l <<= 8;
		l |= b[7] & 0xFF;
		return Double.longBitsToDouble(l);
	}

	/**
	 * Fills the buffer from the end, so the first stream byte becomes the least significant one.
	 * This turns a little-endian double into the big-endian order that byteToDouble expects.
	 */
	public double readDoubleRevers() throws IOException {
		byte[] buf = new byte[8];
		for (int i = buf.length - 1; i >= 0; --i) {
			buf[i] = readByte();
		}
		return byteToDouble(buf);
	}

	public long readUnsignedInt() throws IOException {
		return ((readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte()) & 0xFFFFFFFFL;
	}

	/**
	 * Bytes 01 02 03 04 read as 0x04030201. The long mask keeps values at or above 2^31 positive.
	 */
	public long readUnsignedIntRevers() throws IOException {
		return (readUnsignedByte() | ((readUnsignedByte() << 8) | ((readUnsignedByte() << 16) | (readUnsignedByte() << 24)))) & 0xFFFFFFFFL;
	}

	public int readUnsignedShortRevers() throws IOException {
		return readUnsignedByte() | (readUnsignedByte() << 8);
	}

	/**
	 * Same byte order as readUnsignedShortRevers, but cast to short so that 0xFFFF reads as -1.
	 */
	public short readShortRevers() throws IOException {
		return (short) (readUnsignedByte() | (readUnsignedByte() << 8));
	}

	/**
	 * Reads up to and including a zero byte, which is consumed but not kept, then decodes the rest
	 * with the platform default charset.
	 */
	public String readStringMy() throws IOException {
		ArrayList<Byte> byteStr = new ArrayList<Byte>();
		byte bt;
		while ((bt = readByte()) != 0) {
			if (bt == 0xc2) {
				System.out.println("f#ck !");
			} else {
				byteStr.add(bt);
			}
		}
		byte[] arr = new byte[byteStr.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = byteStr.get(i);
		}
		return new String(arr);
	}
}
