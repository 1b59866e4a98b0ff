#!/usr/bin/env bash
# Called by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs'
# classes into target/classes (test scope: target/test-classes), links the resources with Debian's
# aapt (aapt 1) and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f "$FRAMEWORK" ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q && apt-get install -y -q "${missing[@]}"
fi

for scope in compile test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aars/"$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
  done
done

# aapt 1 reads neither aapt2's <id name="x"/> nor android:lStar.
resources=()
packages=()
for dir in "$T"/aar/compile/*/; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf "$T/r-gen" && mkdir -p "$T/r-gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/r-gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R classes are the first commit's R.java files.
rm -rf "$T/r-gen/com/cydanex"
find "$T/r-gen" -name R.java > "$T/r-gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/r-gen/sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
