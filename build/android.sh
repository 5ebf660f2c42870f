#!/usr/bin/env bash
# Turns the AARs that Maven copied into what javac and Robolectric can use: each AAR's classes
# go on the class path (target/classes, or target/test-classes for the test AARs), and Debian's
# aapt links the app's, Capacitor's and every AAR's resources with the assets into the resource
# APK that Robolectric loads, writing the R classes of Capacitor's and each AAR's package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" \
  "$T/test-classes/com/android/tools"

unpack() {  # unpack <aar dir> <class output>
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$2"
    done
    echo "$d" >> "$T/aar/list"
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

res=() pkgs=()
for d in $(cat "$T/aar/list"); do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  # aapt (Android 10) knows neither <id name=.../> nor the Android 12 attribute android:lStar;
  # android_lStar keeps the styleable field that androidx.core reads.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
done

cp -r src/main/assets/. "$CAP/assets/native-bridge.js" "$T/assets/"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

B=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/$T/assets
android_resource_apk=$B/$T/resources.ap_
android_custom_package=com.landaro.fullback
PROPS
