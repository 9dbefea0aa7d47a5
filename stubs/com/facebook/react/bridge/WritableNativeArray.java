/*
 * Stand-in for React Native's WritableNativeArray, whose storage lives in the native bridge
 * library (reactnativejni) that does not load on a desktop JVM. Same name and package, so it
 * comes ahead of the React Native jar; the array is kept in Java by JavaOnlyArray.
 */
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {
}
