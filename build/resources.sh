#!/usr/bin/env bash
# Android resource step of the Maven build (run in generate-sources):
# unpacks each AAR (its classes into target/classes, test AARs into target/test-classes),
# patches library attributes that Debian's API 29 framework-res lacks, then runs Debian's aapt
# to write the R classes (app and libraries) and target/app.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # unpack <aar> <classes dir>
  local aar=$1 out=$T/aar/$(basename "$1" .aar)
  mkdir -p "$out"
  unzip -qo "$aar" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  true
}

packages=()
resdirs=()
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  out=$T/aar/$(basename "$aar" .aar)
  if [ -s "$out/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$out/res" ]; then
    rm -rf "$out/res/values-v31"  # API 31 splash attributes (core-splashscreen)
    find "$out/res" -name '*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    resdirs+=(-S "$out/res")
  fi
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${resdirs[@]}" -A src/main/assets -J "$T/generated-sources/r" \
  -F "$T/app.ap_" --extra-packages "$extra"
