#!/usr/bin/env bash
# Android build steps that Maven cannot do by itself. Maven runs this (exec-maven-plugin, phase
# initialize) right after maven-dependency-plugin has copied every AAR dependency, direct and
# transitive, to target/aar/<scope>/<artifactId>-<version>.aar.
#  1. unzip each AAR to target/aar/<scope>/<artifactId>-<version>/ (classes.jar, res/, R.txt, ...)
#  2. make AAR resources digestible for Debian's aapt (aapt v1, framework-res of Android 10 = API 29)
#  3. AAR classes onto the class path: main-scope AARs -> target/classes, test-scope -> target/test-classes
#  4. aapt: app res + AAR res -> target/android/resources.ap_ (binary resources for Robolectric),
#     R.java for the app package and for every AAR package that has resources -> target/generated-sources/aapt
#  5. target/test-classes/com/android/tools/test_config.properties, which Robolectric reads
# Usage: android-prepare.sh [java.home]     Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
T=$ROOT/target
AAR=$T/aar
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
JDK=${1:-${JAVA_HOME:-}}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # extract ZIP DIR: unzip if installed (fast), else the JDK's jar tool
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && "${JDK:+$JDK/bin/}jar" xf "$1"); fi
}

# 1. unzip the AARs
for aar in "$AAR"/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && extract "$aar" "$dir"
done

# 2. aapt v1 + API 29 framework vs. resources built by aapt2 against newer SDKs
aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$AAR/framework-attrs.txt"
for lib in "$AAR"/*/*/; do
  res=${lib}res
  [ -d "$res" ] || continue
  for values in "$res"/values*/*.xml; do
    [ -f "$values" ] || continue
    # <id name="x"/> -> <item type="id">; no format= on android: attrs in a styleable
    sed -i -E -e 's#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#g' \
              -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
              "$values"
    # android:X attrs newer than API 29 (androidx.core: android:lStar): a local attr android_X in
    # styleables keeps the R field (ColorStateListItem_android_lStar); style items for them are dropped
    for attr in $(grep -oE 'name="android:[A-Za-z0-9_]+"' "$values" | sed -E 's/name="android:(.*)"/\1/' | sort -u); do
      grep -qx "$attr" "$AAR/framework-attrs.txt" && continue
      echo "android-prepare: ${values#$AAR/}: android:$attr is newer than aapt's framework, made local" >&2
      sed -i -E -e "s#<attr name=\"android:$attr\" ?/>#<attr name=\"android_$attr\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>#g" \
                -e "/<item name=\"android:$attr\"/d" "$values"
    done
  done
  # other XML files: drop android:X="..." attributes that API 29 does not know
  for attr in $(find "$res" -name '*.xml' ! -path '*/values*' -exec grep -ohE 'android:[A-Za-z0-9_]+=' {} + | sed 's/android:\(.*\)=/\1/' | sort -u); do
    grep -qx "$attr" "$AAR/framework-attrs.txt" && continue
    echo "android-prepare: ${res#$AAR/}: android:$attr= is newer than aapt's framework, dropped" >&2
    find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i -E "s# *android:$attr=\"[^\"]*\"##g" {} +
  done
done

# 3. AAR classes onto the class path directories
mkdir -p "$T/classes" "$T/test-classes"
for lib in "$AAR"/*/*/; do
  case "$lib" in "$AAR"/test/*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  [ -f "$lib/classes.jar" ] && extract "$lib/classes.jar" "$dest"
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# 4. aapt: the app's res/ first (it wins), main-scope AAR res/ as overlays
res_args=(-S src/main/res)
extra_packages=(ch.beekeeper.features.chat)   # the second R package the code imports
for lib in "$AAR"/*/*/; do
  case "$lib" in "$AAR"/test/*) continue;; esac
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  if [ -s "$lib/R.txt" ]; then   # the library's code refers to its own R class
    extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/generated-sources/aapt"
mkdir -p "$T/generated-sources/aapt" "$T/android"
extra=$(IFS=:; echo "${extra_packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/aapt" \
  -F "$T/android/resources.ap_"

# 5. Robolectric (binary resources) finds the compiled resources through this file
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: $(ls "$AAR"/*/*.aar | wc -l) AARs; R classes for $APP_PACKAGE${extra:+:$extra}"
