#!/bin/bash
# Puts the classes of the AARs that Maven copied to target/aar into target/classes (so they are on
# the class path) and compiles the manifest and resources with aapt into target/r (R.java) and
# target/resources.apk, which Robolectric reads through test_config.properties.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
S=() P=()
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes; done
  # androidx.core repeats support-compat's attributes, which aapt refuses; its R still comes out.
  [ -d $d/res ] && [[ $d != */androidx.core.core-1* ]] && S+=(-S $d/res)
  [ -s $d/R.txt ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
rm -rf target/classes/META-INF
mkdir -p target/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -I $FW \
  -J target/r --extra-packages $(IFS=:; echo "${P[*]}") -F target/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.torverix.uvc\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.apk" > target/test-classes/com/android/tools/test_config.properties
