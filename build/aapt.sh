#!/usr/bin/env bash
# Compiles app + library (AAR) resources with Debian's aapt, generates R.java for the
# app package and every AAR package, and writes Robolectric's test_config.properties.
# Called by maven-antrun-plugin in generate-sources; args: <basedir> <build dir>
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
TARGET=$2
mkdir -p "$TARGET"; TARGET=$(cd "$TARGET" && pwd)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
AARS="$TARGET/aars"            # one dir per compile/runtime AAR
TEST_AARS="$TARGET/test-aars"  # one dir per test-only AAR (androidx.test:monitor, ...)
GEN="$TARGET/generated-sources/aapt"
GEN_TEST_RES="$TARGET/generated-test-resources/aapt"
AP="$TARGET/resources.ap_"

# unpack the .aar files that maven-dependency-plugin copied (groupId.artifactId.aar)
unpack() { # <dir with .aar files> <dest root>
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"; mkdir -p "$d"
    if command -v unzip >/dev/null; then unzip -qo "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
  done
}
unpack "$TARGET/aar-files/main" "$AARS"
unpack "$TARGET/aar-files/test" "$TEST_AARS"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }

# -S order = priority (first wins): app first, then libraries (sorted; LC_ALL=C for stable order)
res_args=(-S "$APP_RES")
pkgs=()
for d in $(ls -d "$AARS"/*/ 2>/dev/null | LC_ALL=C sort); do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | LC_ALL=C sort -u | grep -vx 'com.garvavex.velkro' | paste -sd: -)

asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

rm -rf "$GEN" "$AP"
mkdir -p "$GEN" "$GEN_TEST_RES/com/android/tools"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" --extra-packages "$extra" -F "$AP"

cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$APP_ASSETS
android_resource_apk=$AP
android_custom_package=com.garvavex.velkro
PROPS
echo "aapt: R for com.garvavex.velkro + ${#pkgs[@]} AAR packages, resources in $AP"
