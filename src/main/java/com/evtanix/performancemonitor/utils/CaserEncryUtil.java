package com.evtanix.performancemonitor.utils;

/**
 * 凯撒加密：用户 id 上报前按位移编码
 */
public class CaserEncryUtil {

    private static final int SHIFT = 3;

    /**
     * Shifts letters by SHIFT within their case and digits by SHIFT within 0-9; other characters
     * stay. Null stays null.
     */
    public static String caserEncry(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + (c - 'a' + SHIFT) % 26);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + SHIFT) % 26);
            } else if (c >= '0' && c <= '9') {
                c = (char) ('0' + (c - '0' + SHIFT) % 10);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
