/*
 * Writes little-endian shorts and ints, in the byte order HXDataInputStream reads.
 */
package com.evtanix.android.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 按包头字节序（低字节在前）写数据
 */
public class HXDataOutputStream extends FilterOutputStream {

	public HXDataOutputStream(OutputStream out) {
		super(out);
	}

	public final void writeShort(int v) throws IOException {
		out.write(v & 0xFF);
		// Only the low 16 bits are written, so higher bits of v are dropped.
		out.write((v >>> 8) & 0xFF);
	}

	public final void writeInt(int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 24) & 0xFF);
	}

	@Override
	public void write(byte[] b) throws IOException {
		// Passes the whole array in one call, where FilterOutputStream would write it one byte at
		// a time.
		out.write(b, 0, b.length);
	}
}
