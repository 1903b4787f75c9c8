#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources). From the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}/*.aar it:
#   1. unpacks each AAR into target/aar/<set>/<name>/ (antrun later explodes their classes.jar)
#   2. compiles app + library resources with Debian's aapt into target/resources.ap_
#      and writes the libraries' R.java (ids of that apk) to target/generated-sources/r
#   3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
# Needs: apt-get install aapt android-framework-res
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD
T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

xunzip() { # archive dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 1. unpack
for set in main test; do
  mkdir -p "$T/aar/$set"
  for aar in "$T/aar/$set"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; xunzip "$aar" "$d"; fi
  done
done

# 2. resources. Library res dirs are copied and cleaned of what aapt 10 (framework API 29) can't resolve.
W=$T/aapt
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/libres" "$T/generated-sources/r"
S_ARGS=(-S "$B/src/main/res")
PKGS=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    out="$W/libres/$(basename "$(dirname "$d")")-$(basename "$d")"
    cp -r "$d/res" "$out"
    S_ARGS+=(-S "$out")
  fi
done
# resource dirs for API 30+ (e.g. material3's values-v31 refers to @android:color/system_*) can't link
# against the API 29 framework: drop them. android:lStar (API 31) is unknown to aapt 10: in core's
# <declare-styleable ColorStateListItem> it becomes a local float attr named android_lStar, so the
# generated field R.styleable.ColorStateListItem_android_lStar (read by ColorStateListInflaterCompat on
# API 31+) still exists (it just never has a value); android:lStar="..." uses are dropped. aapt 10 also
# lacks aapt2's <id name=".."/> shorthand: rewrite it as <item type="id">.
find "$W/libres" -mindepth 2 -maxdepth 2 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
find "$W/libres" -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's/<attr name="android:lStar"[[:space:]]*\/>/<attr name="android_lStar" format="float"\/>/' \
  -e 's/ android:lStar="[^"]*"//g' \
  -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item name="\1" type="id"\/>/g'

# Robolectric (binary mode) takes the app package (activities, services...) from the apk's compiled manifest
mkdir -p "$T/test-classes/com/android/tools"
# aapt 10 doesn't know manifest attributes newer than API 29
sed -e 's/ android:dataExtractionRules="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$W/AndroidManifest.xml"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$W/AndroidManifest.xml" -I "$FW" "${S_ARGS[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
# the app keeps its own hand-written R.java (ids pinned by res/values/public.xml)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"

# 3. the build-system config file by which Robolectric finds manifest and resource apk
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "aapt-res: $(ls "$T"/aar/main/*.aar | wc -l) main AARs, ${#PKGS[@]} R packages, apk $(stat -c %s "$T/resources.ap_") bytes"
