#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that target/aar holds, put its classes on the
# main (or, for androidx.test's monitor, the test) class path, link the app's and the AARs'
# resources with aapt into R.java and resources.ap_, and point Robolectric at them.
set -e
base=$1; target=$2
cd "$target/aar"
mkdir -p ../classes ../test-classes/com/android/tools ../generated-sources/r
res=(); pkgs=
for aar in *.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  out=../classes; case $aar in monitor-*) out=../test-classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
  done
  [ "$out" = ../classes ] || continue
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -J ../generated-sources/r --extra-packages "${pkgs#:}" -F ../resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > ../test-classes/com/android/tools/test_config.properties
