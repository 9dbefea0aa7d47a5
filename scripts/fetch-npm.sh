#!/usr/bin/env bash
# Fetches the npm packages that hold React Native's Maven repository and the Java
# sources of the React Native packages the app registers, into target/npm/<name>.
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
# The project holds these two in its own package (public, as RNCommonViewsPackage needs them).
rm -f react-native-fast-image/package/android/src/main/java/com/dylanvann/fastimage/FastImageViewManager.java \
      react-native-fast-image/package/android/src/main/java/com/dylanvann/fastimage/FastImageViewModule.java
