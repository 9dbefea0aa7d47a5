/*
 * Stand-in for the Android framework's hidden interface of this name, which the Android versions the
 * app targets held and Robolectric's Android 15 no longer does. Fresco 1.9 (React Native 0.56's image
 * pipeline, which FrescoModule.initialize starts) filters its caches with it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
