/*
 * Builds the RIFF/WAVE header from the public fields, which callers fill in before calling
 * getHeader. getHeader writes the fixed ASCII tags and each field in header order, and every
 * number goes through writeShort or writeInt, which emit the low byte first.
 */
package com.evtanix.financial.nativeModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The 44-byte RIFF/WAVE header put before PCM data; numbers are little-endian.
 */
public class WaveHeader {
    public int fileLength;
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    public int DataHdrLeth;

    public byte[] getHeader() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(44);
        bos.write("RIFF".getBytes("US-ASCII"));
        writeInt(bos, fileLength);
        bos.write("WAVEfmt ".getBytes("US-ASCII"));
        writeInt(bos, FmtHdrLeth);
        writeShort(bos, FormatTag);
        writeShort(bos, Channels);
        writeInt(bos, SamplesPerSec);
        writeInt(bos, AvgBytesPerSec);
        writeShort(bos, BlockAlign);
        writeShort(bos, BitsPerSample);
        bos.write("data".getBytes("US-ASCII"));
        writeInt(bos, DataHdrLeth);
        return bos.toByteArray();
    }

    /**
     * Keeps only the low 16 bits of s and writes the low byte first, so 0x1234 becomes the bytes
     * 0x34 then 0x12.
     */
    private static void writeShort(ByteArrayOutputStream bos, int s) {
        bos.write(s & 0xff);
        bos.write((s >> 8) & 0xff);
    }

    /**
     * Writes the low half and then the high half, which gives four little-endian bytes; for
     * example, 0x00010002 becomes 02 00 01 00.
     */
    private static void writeInt(ByteArrayOutputStream bos, int n) {
        writeShort(bos, n);
        writeShort(bos, n >> 16);
    }
}
