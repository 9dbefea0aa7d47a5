/*
 * Reads little-endian shorts and ints from the wrapped stream.
 */
package com.evtanix.android.common.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 按包头字节序（低字节在前）读取数据
 */
public class HXDataInputStream extends FilterInputStream {

	public HXDataInputStream(InputStream in) {
		super(in);
	}

	public final int readUnsignedShort() throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		// read returns -1 at end of stream, so the OR of the bytes is negative exactly when any of
		// them hit the end.
		if ((b0 | b1) < 0) {
			throw new EOFException();
		}
		// For example, bytes 0x34 then 0x12 give 0x1234.
		return b0 | (b1 << 8);
	}

	public final int readInt() throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		if ((b0 | b1 | b2 | b3) < 0) {
			throw new EOFException();
		}
		// Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678; a last byte of 0x80 or more gives a
		// negative int.
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}
}
