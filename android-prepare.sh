#!/usr/bin/env bash
# Android build steps that Maven cannot do itself; Maven runs this in phase initialize, after
# maven-dependency-plugin has copied every AAR dependency to target/aar/<scope>/.
#  1. unzip the AARs; 2. rewrite the resource forms that Debian's aapt v1 (API 29 framework) can't
#  read; 3. AAR classes onto the class path (test-scope ones onto the test class path); 4. aapt:
#  resources.ap_ and the R classes; 5. the test_config.properties that Robolectric reads.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
T=$ROOT/target
AAR=$T/aar
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

for aar in "$AAR"/*/*.aar; do
  rm -rf "${aar%.aar}" && unzip -q -o "$aar" -d "${aar%.aar}"
done

aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$AAR/framework-attrs.txt"
for values in "$AAR"/*/*/res/values*/*.xml; do
  # <id name="x"/> (lifecycle-runtime) -> <item type="id">; no format= on android: attrs
  sed -i -E -e 's#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$values"
  # android: attrs newer than API 29 (androidx.core's lStar) become local attrs android_X
  for attr in $(grep -oE 'name="android:[A-Za-z0-9_]+"' "$values" | sed -E 's/name="android:(.*)"/\1/' | sort -u); do
    grep -qx "$attr" "$AAR/framework-attrs.txt" && continue
    sed -i -E -e "s#<attr name=\"android:$attr\" ?/>#<attr name=\"android_$attr\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>#g" \
              -e "/<item name=\"android:$attr\"/d" "$values"
  done
done

mkdir -p "$T/classes" "$T/test-classes"
for lib in "$AAR"/*/*/; do
  case "$lib" in "$AAR"/test/*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  [ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -d "$dest"
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

res_args=(-S src/main/res)
extra_packages=(ch.beekeeper.features.chat)   # the second R package the code imports
for lib in "$AAR"/compile/*/ "$AAR"/runtime/*/; do
  [ -d "$lib" ] || continue
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  [ -s "$lib/R.txt" ] && extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/generated-sources/aapt"
mkdir -p "$T/generated-sources/aapt" "$T/android"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "$(IFS=:; echo "${extra_packages[*]}")" -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
