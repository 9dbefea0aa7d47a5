#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy put in target/aars, then compiles src/main/res with
# the AARs' res/ into the resource APK Robolectric reads, and writes the R classes.
set -eu
target=${1:-target}
aars="$target/aars"; unpacked="$target/aar"; gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$gen" "$target/test-classes/com/android/tools"
res=(-S src/main/res); packages=()
for f in "$aars"/*.aar; do
  name=$(basename "$f" .aar)
  d="$unpacked/$name"
  [ -f "$d/AndroidManifest.xml" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
  [ -f "$d/classes.jar" ] || : > "$d/classes.jar"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
abs=$(cd "$target" && pwd); root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$abs/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.evtanix.financial
PROPS
