package com.evtanix.financial.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 渠道号工具: the channel id travels in the APK's zip comment (outside the signed entries), so a
 * downloaded APK can be given the installed app's channel. The comment is the channel encrypted
 * with AES (key: MD5 of the password), then its length (2 bytes, little-endian), then "MCPT".
 */
public class MCPTool {
    private static final byte[] MAGIC = "MCPT".getBytes(StandardCharsets.US_ASCII);
    private static final int EOCD_SIZE = 22;

    /**
     * The channel of the installed APK, or defaultChannel when it has none or the password does
     * not open it.
     */
    public static String getChannelId(Context context, String password, String defaultChannel) {
        try (RandomAccessFile raf = new RandomAccessFile(context.getPackageCodePath(), "r")) {
            long eocd = findEndOfCentralDirectory(raf);
            byte[] comment = new byte[(int) (raf.length() - eocd - EOCD_SIZE)];
            raf.seek(eocd + EOCD_SIZE);
            raf.readFully(comment);
            int n = comment.length;
            if (n < MAGIC.length + 2 || !Arrays.equals(MAGIC, Arrays.copyOfRange(comment, n - MAGIC.length, n))) {
                return defaultChannel;
            }
            int dataLength = (comment[n - 6] & 0xff) | (comment[n - 5] & 0xff) << 8;
            byte[] data = Arrays.copyOfRange(comment, n - 6 - dataLength, n - 6);
            return new String(cipher(Cipher.DECRYPT_MODE, password).doFinal(data), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            e.printStackTrace();
            return defaultChannel;
        }
    }

    /**
     * Replaces the zip comment of apk with the encrypted channel.
     */
    public static void write(File apk, String channel, String password) throws IOException, GeneralSecurityException {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, password).doFinal(channel.getBytes(StandardCharsets.UTF_8));
        int commentLength = data.length + 2 + MAGIC.length;
        try (RandomAccessFile raf = new RandomAccessFile(apk, "rw")) {
            long eocd = findEndOfCentralDirectory(raf);
            raf.setLength(eocd + EOCD_SIZE);
            raf.seek(eocd + EOCD_SIZE - 2);
            raf.write(new byte[]{(byte) commentLength, (byte) (commentLength >> 8)});
            raf.write(data);
            raf.write(new byte[]{(byte) data.length, (byte) (data.length >> 8)});
            raf.write(MAGIC);
        }
    }

    /**
     * The offset of the end-of-central-directory record: the last "PK\5\6" whose comment length
     * reaches exactly to the end of the file.
     */
    private static long findEndOfCentralDirectory(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        int tail = (int) Math.min(length, EOCD_SIZE + 0xffff);
        byte[] buf = new byte[tail];
        raf.seek(length - tail);
        raf.readFully(buf);
        for (int i = tail - EOCD_SIZE; i >= 0; i--) {
            if (buf[i] == 0x50 && buf[i + 1] == 0x4b && buf[i + 2] == 5 && buf[i + 3] == 6
                    && ((buf[i + 20] & 0xff) | (buf[i + 21] & 0xff) << 8) == tail - i - EOCD_SIZE) {
                return length - tail + i;
            }
        }
        throw new IOException("not a zip file");
    }

    private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
