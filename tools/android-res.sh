#!/usr/bin/env bash
# Android resource/library step of the Maven build (runs in generate-sources, after dependency:copy-dependencies).
#
# Input:  target/android-libs/*.aar, *.apklib   (copy-dependencies with includeTypes=aar,apklib)
#         src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Output: target/classes/...                     AAR classes.jar (+ libs/*.jar) exploded, so javac, kotlinc and
#                                                surefire see them (Maven never puts an AAR on a class path)
#         target/generated-sources/apklib/...    Java sources of apklibs (added as a source root by build-helper)
#         target/generated-sources/r/.../R.java  one R per package: the app, the extra packages, every library
#                                                package that has resources (the libraries' code uses its own R
#                                                class, which an AAR does not ship)
#         target/app.ap_                         resources.arsc + binary manifest + res + assets (aapt package)
#         target/test-classes/com/android/tools/test_config.properties   tells Robolectric where these are
#
# Usage: android-res.sh <basedir> <build-dir> <app-package> <extra-packages, colon separated, may be "">
set -euo pipefail

BASE=$1
OUT=$2
APP_PKG=$3
EXTRA_PKGS=${4:-}

FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
LIB_FILES=$OUT/android-libs      # *.aar and *.apklib copied here by maven-dependency-plugin
LIB_DIR=$OUT/android-libs-unpacked
LIB_RES=$OUT/android-libs-res    # patched copies of the libraries' res dirs
CLASSES=$OUT/classes
GEN=$OUT/generated-sources/r
APKLIB_SRC=$OUT/generated-sources/apklib
APK=$OUT/app.ap_
TEST_CONFIG_DIR=$OUT/test-classes/com/android/tools

command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

mkdir -p "$CLASSES" "$GEN" "$APKLIB_SRC" "$TEST_CONFIG_DIR" "$LIB_DIR"
rm -rf "$LIB_RES"; mkdir -p "$LIB_RES"

# unzip that tolerates "nothing matched" (exit 11)
unz() { unzip -qo "$@" 2>/dev/null || [ $? -eq 11 ]; }

res_args=()
asset_args=()
lib_pkgs=()
n_libs=0
shopt -s nullglob
for f in "$LIB_FILES"/*.aar "$LIB_FILES"/*.apklib; do
  n_libs=$((n_libs+1))
  name=$(basename "$f")
  d=$LIB_DIR/$name
  # 0. unpack once (again when the file is newer)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unz "$f" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' 'src/*' 'jni/*'
    rm -f "$CLASSES/META-INF/android-libs/$name"
  fi
  # 1. classes: explode classes.jar and libs/*.jar into target/classes (once per library).
  # richeditor-android: the app uses a fork whose RichEditor is a stand-in in stubs/src (it takes the
  # served class's place); only the served res and assets are used.
  stamp=$CLASSES/META-INF/android-libs/$name
  case $name in richeditor-android-*) mkdir -p "$(dirname "$stamp")"; touch "$stamp" ;; esac
  if [ ! -f "$stamp" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unz "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    mkdir -p "$(dirname "$stamp")"; touch "$stamp"
  fi
  # 1b. apklib: Java sources become a source root
  if [ -d "$d/src" ]; then
    (cd "$d/src" && find . -name '*.java' -exec cp --parents {} "$APKLIB_SRC" \;)
  fi
  # 2. resources: every library with a non-empty res/ is an overlay and gets its own R class
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    cp -r "$d/res" "$LIB_RES/$name"
    # Debian's aapt links against the API 29 framework-res: drop references to newer framework attrs
    # (androidx.core declares <attr name="android:lStar"/> (API 31) in a styleable).
    { grep -rlE 'name="android:lStar"' "$LIB_RES/$name" || true; } | xargs -r sed -i -E '/name="android:lStar"/d'
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    find "$LIB_RES/$name" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$LIB_RES/$name")
    [ -n "$pkg" ] && lib_pkgs+=("$pkg")
  fi
  [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
done

# The app uses a fork of Android-PullToRefresh; the served apklib lacks the fork's setImmediateLabel and
# its refresh listener call on setRefreshing():
# patch the copied sources (the fork's header grid view is a stand-in in stubs/src).
if [ -f "$APKLIB_SRC/com/handmark/pulltorefresh/library/ILoadingLayout.java" ]; then
  patch -s -p1 -d "$APKLIB_SRC" < "$BASE/tools/pulltorefresh-fork.patch"
fi

extra=$EXTRA_PKGS
for p in "${lib_pkgs[@]}"; do extra=${extra:+$extra:}$p; done
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS" "${asset_args[@]}")

rm -f "$APK"
# The app's res first: with several -S the left-most wins; the others are overlays
# (--auto-add-overlay adds what exists only there). Same for several -A.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$APK"

cat > "$TEST_CONFIG_DIR/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $n_libs libraries; R for $APP_PKG${extra:+:$extra}; $APK"
