#!/usr/bin/env bash
# Maven build step: puts the classes of the AARs that copy-dependencies left in target/aar/main
# and target/aar/test on the class paths, makes the R classes of the AAR packages with aapt, and
# writes the resources APK and test_config.properties that Robolectric loads.
set -euo pipefail
base=$(pwd); t=$base/target; x=$t/aar/x
rm -rf "$x"; mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in "$t"/aar/$kind/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); unzip -q -o "$a" -d "$x/$n"
    [ -f "$x/$n/classes.jar" ] && unzip -q -o "$x/$n/classes.jar" -d "$out" -x 'META-INF/*'
    if [ $kind = main ] && [ -n "$(ls -A "$x/$n/res" 2>/dev/null)" ]; then
      res+=(-S "$x/$n/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/$n/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package androidx.media3.ui --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zenvotor.reproductorm3u
PROPS
