/*
 * Stand-in for React Native's ReadableNativeMap, whose storage lives in the native bridge library
 * (reactnativejni) that does not load on a desktop JVM. Same name and package, ahead of the React
 * Native jar, so that WritableNativeMap stands where React Native's code expects this type; the
 * map is kept in Java by JavaOnlyMap.
 */
package com.facebook.react.bridge;

public class ReadableNativeMap extends JavaOnlyMap {
}
