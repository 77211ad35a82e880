#!/bin/sh
# Unpacks the AARs Maven copied into target/aars/{main,test} onto the class paths and runs Debian's
# aapt once over the app's resources with every AAR's res/ as an overlay, writing R.java for the
# app and each AAR package plus the resource package Robolectric loads (target/resources.ap_).
set -e
T="$1"; FRAMEWORK="$2"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
X="$T/aars/x"; mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
PKGS=""; OVERLAYS=""
for scope in main test; do
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar); dir="$X/$name"
    [ "$scope" = test ] && [ -f "$T/aars/main/$name.aar" ] && continue
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
          -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
          -e '/<attr name="android:lStar"\/>/d' {} +
      fi
    fi
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && OVERLAYS="$OVERLAYS -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      PKGS="$PKGS${PKGS:+:}$pkg"
    fi
  done
done
ASSETS=""; [ -d "$BASE/src/main/assets" ] && ASSETS="-A $BASE/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" $OVERLAYS $ASSETS --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
