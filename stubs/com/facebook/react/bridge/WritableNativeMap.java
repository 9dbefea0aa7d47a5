/*
 * Stand-in for React Native's WritableNativeMap, whose storage lives in the native bridge
 * library (reactnativejni) that does not load on a desktop JVM. Same name and package, so it
 * comes ahead of the React Native jar; the map is kept in Java by JavaOnlyMap.
 */
package com.facebook.react.bridge;

public class WritableNativeMap extends ReadableNativeMap {
}
