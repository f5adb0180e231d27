#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts each AAR's classes on the class path, makes R and the resource
# package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
res=(-S src/main/res); pkgs=()
for a in "$B"/aar/*.aar; do
  d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$B/classes"; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" -F "$B/res.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$B/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=galtetix.ig
P
