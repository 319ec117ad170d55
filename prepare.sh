#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin would: fetches Capacitor's Android library (source)
# from npm, puts each AAR's classes on the class path, links the app's resources with the
# libraries' through Debian's aapt (R.java for the libraries, target/resources.apk) and tells
# Robolectric where they are. Maven runs it in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
if [ ! -d "$T/capacitor" ]; then
  (cd "$T" && npm pack -q @capacitor/android@7.6.10 >/dev/null && tar xzf capacitor-android-7.6.10.tgz && mv package/capacitor .)
fi
C=$T/capacitor/src/main
res=(-S src/main/res -S "$C/res")
pkgs=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads an id declared in aapt2's short form only as an <item>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
rm -rf "$T/assets" && mkdir -p "$T/assets" "$T/r"
cp -r src/main/assets/. "$C/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$T/assets" -I "$T/framework.jar" -J "$T/r" -F "$T/resources.apk" \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
mkdir -p "$T/classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.quavevel.prechat\n' \
  "$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" > "$T/classes/com/android/tools/test_config.properties"
