#!/usr/bin/env bash
# Build step that Maven runs at generate-sources (see pom.xml): puts the AARs' classes on the class
# paths and compiles the app's and the libraries' resources with Debian's aapt, which also writes
# the libraries' R classes. The app's own R.java is hand-written; res/values/public.xml pins its ids.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/aapt
work=$target/aar/unpacked
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

# unpack AAR INTO: the AAR's classes.jar and libs/*.jar, unzipped into the folder INTO.
unpack() {
  local dir=$work/$(basename "$1" .aar) jar
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class'
  done
}

res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither AAPT2's <id name="x"/> form nor attributes newer than its framework-res.
  rm -rf "$dir"/res/*-v[3-9][0-9]
  find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -m -J "$gen" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
rm -f "$gen/com/garvevex/app/R.java"
