/*
 * Stand-in for Xiaomi MiPush's result codes (a phone vendor's push service, not served here).
 */
package com.xiaomi.mipush.sdk;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
