#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the app's and the AARs' resources and the
# assets into one resources apk with Debian's aapt, for Robolectric (run by Maven before compiling).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res $t/generated-sources/r
rm -rf $t/aar-res/* $t/generated-sources/r/*
sources=(-S src/main/res)
packages=()
for aar in $t/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$t/test-classes
  [ -f "$t/aars/main/$name.aar" ] && dest=$t/classes
  unzip -p "$aar" classes.jar > $t/aar-classes.jar 2>/dev/null && unzip -o -q $t/aar-classes.jar -d $dest
  [ "$dest" = $t/classes ] || continue
  if [ -n "$(unzip -Z1 "$aar" 'res/*' 2>/dev/null)" ]; then
    unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d $t/aar-res/$name
    # aapt v1 reads neither aapt2's <id name=".."/> shorthand nor android:lStar (not in API 29's framework).
    find $t/aar-res/$name/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/lStar/d' {} +
    sources+=(-S $t/aar-res/$name/res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$name/AndroidManifest.xml | head -n 1)")
  fi
done
rm -f $t/aar-classes.jar
extra=$(IFS=:; echo "${packages[*]}")
# API 29's framework has no android:dataExtractionRules (API 31): aapt links a copy without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/AndroidManifest.xml -I $framework \
  "${sources[@]}" -A src/main/assets --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R.java is part of the sources; res/values/public.xml keeps its ids.
rm -f $t/generated-sources/r/com/norbenor/os/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.norbenor.os
PROPS
