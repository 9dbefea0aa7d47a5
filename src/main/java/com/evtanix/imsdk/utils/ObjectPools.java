/*
 * Subclass of the support library's SynchronizedPool that only forwards the maximum pool size to
 * it.
 */
package com.evtanix.imsdk.utils;

import android.support.v4.util.Pools;

/**
 * 对象复用池，使用 support 库的 Pools
 */
public class ObjectPools {

    public static class SynchronizedPool<T> extends Pools.SynchronizedPool<T> {
        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }
    }
}
