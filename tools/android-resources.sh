#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the pom copied to target/aar and
# target/aar-test, puts their classes on the class paths, cleans a copy of their res/ for Debian's aapt,
# and builds the resource table (target/bits_conductor.ap_) and every R class with one aapt call.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/libres" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/libres" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

packages=()
res_dirs=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  case "$aar" in
    "$t"/aar-test/*) out="$t/test-classes" ;;
    *) out="$t/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$out" = "$t/classes" ] || continue
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  res="$t/libres/$name"
  cp -r "$dir/res" "$res"
  # Folders for API 31 and up name attributes that the API 29 framework lacks.
  find "$res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
  find "$res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res_dirs+=(-S "$res")
done

extra=$(IFS=:; echo "${packages[*]}")
# android:dataExtractionRules is an API 31 attribute that the API 29 framework can't resolve: aapt gets a copy
# without it (Robolectric reads src/main/AndroidManifest.xml itself).
mkdir -p "$t/aapt"
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m -J "$t/generated-sources/r" -M "$t/aapt/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/bits_conductor.ap_"
