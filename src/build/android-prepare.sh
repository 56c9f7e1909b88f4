#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied the AARs:
#   target/aar/main/*.aar  AARs of compile scope (incl. transitive)
#   target/aar/all/*.aar   all AARs (compile + test)
# It
#   1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#      target/test-classes (test-only AARs), so that kotlinc, javac and surefire see them;
#   2. copies each AAR's res/ and rewrites the few aapt2-only constructs that aapt v1 rejects;
#   3. runs aapt (v1) once over the app's res + all AAR res (overlays) against the Debian
#      framework-res.apk (API 29): writes target/android/resources.ap_ (binary manifest +
#      resources.arsc + compiled res, what Robolectric loads as android_resource_apk) and R.java
#      for every library package (--extra-packages) into target/generated-sources/aapt;
#   4. drops aapt's R.java of the app package (the hand-written one in src/main/java is kept) after
#      checking that every id in the hand-written R.java equals the id aapt assigned (public.xml).
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?build directory}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

command -v "$AAPT" >/dev/null || { echo "android-prepare: '$AAPT' not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prepare: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prepare: unzip not found (apt-get install unzip)" >&2; exit 1; }

W=$TARGET/android
GEN=$TARGET/generated-sources/aapt
rm -rf "$W" "$GEN"
mkdir -p "$W/x" "$W/res" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
APP_PKG_DIR=${APP_PKG//.//}

# framework attrs known to the framework-res.apk we link against (API 29)
"$AAPT" dump resources "$FRAMEWORK_RES" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$W/framework-attrs.txt"

extra_pkgs=()
res_args=()
n_main=0; n_test=0
shopt -s nullglob
for aar in "$TARGET"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$W/x/$name
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  if [ -f "$TARGET/aar/main/$name.aar" ]; then dest=$TARGET/classes; n_main=$((n_main+1)); else dest=$TARGET/test-classes; n_test=$((n_test+1)); fi

  # 1. classes
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # two AARs with the same META-INF/<module>.kotlin_module would hide each other's top-level
    # functions from kotlinc once merged into one directory: refuse instead of miscompiling
    for km in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      if [ -e "$dest/$km" ] && ! unzip -p "$jar" "$km" | cmp -s - "$dest/$km"; then
        echo "android-prepare: $name: $km clashes with another AAR's module file" >&2; exit 1
      fi
    done
    unzip -q -o "$jar" -d "$dest"
  done

  # 2. resources
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$W/res/$name"
    res_args+=(-S "$W/res/$name")
  fi
  # 3. library packages whose code reads their own R class
  if [ -s "$x/R.txt" ]; then
    extra_pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# aapt v1 compatibility rewrites of the library values (they are produced for aapt2):
#  - <id name="x"/>                       -> <item type="id" name="x"/>
#  - <attr name="android:NEW"/> in a declare-styleable, where NEW is newer than the framework we
#    link against (e.g. android:lStar, API 31) -> a local attr "android_NEW": the generated
#    R.styleable.<Styleable>_android_NEW field keeps its name, so library bytecode still links
#  - <item name="android:NEW">..</item> in styles -> dropped
values_files=$(find "$W/res" -path '*/values*' -name '*.xml' 2>/dev/null || true)
if [ -n "$values_files" ]; then
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' $values_files
  for a in $(grep -ohE 'name="android:[A-Za-z0-9_]+"' $values_files | sed -E 's/name="android:([^"]+)"/\1/' | sort -u); do
    if ! grep -qx "$a" "$W/framework-attrs.txt"; then
      echo "android-prepare: framework attr android:$a is newer than $(basename "$FRAMEWORK_RES"): renamed to local attr android_$a"
      sed -i -E "s#<attr([^>]*) name=\"android:$a\"[^/>]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g; \
                 s#<attr name=\"android:$a\"([^>]*)/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g; \
                 /<item name=\"android:$a\"/d" $values_files
    fi
  done
fi

pkgs=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

# the foregroundServiceType flags of API 30 (camera, microphone) are unknown to the framework-res.apk
# (API 29): aapt gets a manifest copy without them; Robolectric reads the full manifest itself
# (android_merged_manifest of test_config.properties)
sed -E ':a; s/(foregroundServiceType="[^"]*)\|(camera|microphone)/\1/; ta' "$MANIFEST" > "$W/AndroidManifest.xml"

"$AAPT" package -f -m \
  -M "$W/AndroidManifest.xml" \
  -S "$APP_RES" "${res_args[@]}" --auto-add-overlay \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$pkgs" \
  -F "$W/resources.ap_"

# 4. keep the hand-written app R; check its ids against what aapt assigned
HAND_R=$BASEDIR/src/main/java/$APP_PKG_DIR/R.java
AAPT_R=$GEN/$APP_PKG_DIR/R.java
mv "$AAPT_R" "$W/R.java.aapt"
if [ -f "$HAND_R" ]; then
  # "class.field=0x..." lists; the hand file may use spaces around '='
  flat() { awk '/static final class/ {c=$0; sub(/.*class[ \t]+/,"",c); sub(/[ \t{].*/,"",c)}
                /static (final )?int [A-Za-z0-9_]+[ \t]*=[ \t]*0x/ {l=$0; sub(/.*static (final )?int[ \t]+/,"",l); gsub(/[ \t;]/,"",l); print c"."l}' "$1" | sort; }
  flat "$HAND_R" > "$W/R.hand.txt"
  flat "$W/R.java.aapt" > "$W/R.aapt.txt"
  bad=$(comm -23 "$W/R.hand.txt" "$W/R.aapt.txt" || true)
  if [ -n "$bad" ]; then
    echo "android-prepare: these ids of $HAND_R differ from what aapt assigned (pin them in res/values/public.xml):" >&2
    for l in $bad; do echo "  hand: $l   aapt: $(grep "^${l%%=*}=" "$W/R.aapt.txt" || echo missing)" >&2; done
    exit 1
  fi
fi
echo "android-prepare: $n_main main + $n_test test AARs unpacked; R for $APP_PKG (hand-written, $(wc -l < "$W/R.hand.txt") ids checked) + ${#extra_pkgs[@]} library packages; $(basename "$W")/resources.ap_ $(stat -c %s "$W/resources.ap_") bytes"
