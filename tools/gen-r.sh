#!/bin/bash
# Run by Maven (generate-sources) from the project root.
# 1. Unzips the classes of every AAR Maven copied to target/aars (test AARs into target/test-classes).
# 2. Runs Debian's aapt once over src/main/res and each AAR's res: R for the app and the AAR
#    packages, and target/resources.ap_ (with the assets) for Robolectric.
set -euo pipefail
shopt -s nullglob
T=target
GEN=$T/generated-sources/r

mkdir -p $T/classes $T/test-classes $T/tmp
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $T/aars/$kind/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$dest"; done
  done
done

res=(-S src/main/res)
pkgs=()
for d in $T/aars/main/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_

# the app keeps its own Manifest class
find "$GEN" -name Manifest.java -delete
