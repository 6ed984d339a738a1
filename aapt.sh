#!/bin/bash
# Runs in the project base dir after maven-dependency-plugin copied every AAR to target/aar/<groupId>.<artifactId>.aar.
# 1. unpacks each AAR and puts its classes.jar (and libs/*.jar) into target/classes (javac and surefire see them)
# 2. runs aapt over the app's res + every AAR's res: R.java for the app and each library package,
#    plus the binary resources apk Robolectric loads
# 3. tells Robolectric (4.18.1 reads android_merged_manifest, android_resource_apk, android_custom_package) where they are (com/android/tools/test_config.properties)
set -euo pipefail
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "$d"/res ]; then res+=(-S "$d"/res); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
