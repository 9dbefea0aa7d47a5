#!/usr/bin/env bash
# Fetches the npm packages that hold React Native's Maven repository and the Java
# sources of the React Native packages the app registers, into target/npm/<name>, and makes the
# build's two patches to them (below).
set -eu
out=${1:-target/npm}
mkdir -p "$out"
cd "$out"
for spec in react-native@0.56.1 react-native-svg@9.13.6 react-native-device-info@2.3.2 \
            react-native-fast-image@4.0.14 react-native-autogrow-textinput@5.4.0; do
  name=${spec%@*}
  [ -f "$name/package/package.json" ] && continue
  tgz=$(npm pack "$spec" --silent | tail -n 1)
  mkdir -p "$name" && tar xzf "$tgz" -C "$name" && rm -f "$tgz"
done
# RNCommonViewsPackage (com.valradex.mobile) registers these two: made public, as a fork of the library would.
sed -i -e 's/^class FastImageView/public class FastImageView/' -e 's/^    FastImageViewModule(/    public FastImageViewModule(/' \
    react-native-fast-image/package/android/src/main/java/com/dylanvann/fastimage/FastImageViewManager.java \
    react-native-fast-image/package/android/src/main/java/com/dylanvann/fastimage/FastImageViewModule.java
# React Native 0.56's ProgressRequestBody sends every write after its first to that first sink, so the app's
# interceptors, which write a sent POST body again to read it, read nothing: each write goes to the sink it is given.
mkdir -p react-native-patched/com/facebook/react/modules/network
sed 's/if (mBufferedSink == null) {/{/' \
    react-native/package/ReactAndroid/src/main/java/com/facebook/react/modules/network/ProgressRequestBody.java \
    > react-native-patched/com/facebook/react/modules/network/ProgressRequestBody.java
