#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts the classes of the app's AARs into target/classes and those of the test-only
# AARs (androidx.*) into target/test-classes, then lets aapt make R (for the app and for the AARs'
# own packages) and the resources apk that Robolectric loads.
set -e
out=target; aar=$out/aar
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r
for f in $aar/*.aar; do d=${f%.aar}; [ -d "$d" ] || unzip -qo "$f" -d "$d"; done
res=()
for d in $aar/*/; do
  case $d in */androidx.*) dest=$out/test-classes;; *) dest=$out/classes;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then res+=(-S "$d"res); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.cydelor.engine:android.support.compat:android.support.mediacompat:android.support.v7.recyclerview:android.support.coordinatorlayout \
  -J $out/generated-sources/r -F $out/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cydelor.makeup\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/resources.ap_" > $out/test-classes/com/android/tools/test_config.properties
