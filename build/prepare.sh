#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the AARs' classes on the class path,
# makes the resources apk and the libraries' R classes with aapt, and writes BuildConfig.
# Usage: prepare.sh <project dir> <build dir> <framework-res.apk> <debug: true|false>
set -euo pipefail
base=$1; out=$2; framework=$3; debug=$4
src="$out/src-main"; mkdir -p "$out/classes" "$out/aar-x" "$src"

packages=(); res_args=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
      # aapt 1 knows no android:lStar (Android 10) and no <id name=".."/> shorthand.
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
        -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g'
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

gen="$out/gen-r"; rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.apk"
# The app's own R is the first commit's R.java (its ids are pinned by res/values/public.xml).
rm -f "$gen/com/quaratec/aa/R.java"
cp -r "$gen"/. "$src"/

mkdir -p "$src/com/quaratec/aa"
cat > "$src/com/quaratec/aa/BuildConfig.java" <<JAVA
package com.quaratec.aa;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
    public static final String APPLICATION_ID = "com.quaratec.aa";
}
JAVA

cfg="$out/test-classes/com/android/tools"; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$out/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quaratec.aa
PROPS
