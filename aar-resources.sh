#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that dependency:copy-dependencies put in
# aars/ and test-aars/, puts their classes beside the app's (classes/, test-classes/) and generates R
# for the app and every AAR package with Debian's aapt, plus the resource package Robolectric reads.
# Arguments: the project's folder, framework-res.apk.
set -e
base=$1
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes assets generated-sources/r
S=; P=
for f in aars/*.aar test-aars/*.aar; do
  d=aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  out=classes; case $f in test-*) out=test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
  [ $out = classes ] || continue
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $S --extra-packages "${P#:}" -I "$2" -A assets -F resources.ap_
