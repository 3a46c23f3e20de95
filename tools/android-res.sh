#!/usr/bin/env bash
# Runs inside `mvn` (exec-maven-plugin, phase generate-sources), after
# dependency:copy-dependencies has copied the AARs to target/aar-files/{main,test}.
#  1. unpacks every AAR; puts classes.jar + libs/*.jar contents into target/classes
#     (main AARs) or target/test-classes (test-only AARs), so Maven's compile/test
#     class paths see them;
#  2. compiles app + library resources with Debian's aapt (v1) into one resource apk and
#     writes the libraries' R classes (not the app's: that one is committed);
#  3. checks the committed R.java ids against what aapt assigned;
#  4. writes BuildConfig and com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASEDIR=${1:?basedir}
VERSION=${2:?version}
T="$BASEDIR/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
APP_PKG=com.raldarel.app

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# Classes unpacked by the previous run are removed first, so a dropped/updated AAR leaves nothing stale.
if [ -f "$T/aar-entries.txt" ]; then
  (cd "$T" && xargs -r -d '\n' rm -f < aar-entries.txt)
fi
rm -rf "$T/aar" "$T/android" "$T/generated-sources/aapt" "$T/aar-entries.txt"
mkdir -p "$T/aar" "$T/android" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

# unzip is much faster than `jar xf` (one JVM start per archive); either works.
if command -v unzip >/dev/null; then
  extract() { unzip -qo "$1" -d "$2"; }
  entries() { unzip -Z1 "$1"; }
else
  extract() { (cd "$2" && jar xf "$1"); }
  entries() { jar tf "$1"; }
fi

unpack() {  # $1 = aar file, $2 = classes output dir (relative to target/); prints the unpack dir
  local aar=$1 out=$2 name d
  name=$(basename "$aar" .aar)
  d="$T/aar/$name"
  mkdir -p "$d"
  extract "$aar" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    extract "$j" "$T/$out"
    entries "$j" | grep -v '/$' | sed "s#^#$out/#" >> "$T/aar-entries.txt"
  done
  rm -f "$T/$out/META-INF/MANIFEST.MF"
  echo "$d"
}

RES_ARGS=()
PKGS=()
shopt -s nullglob
for aar in "$T"/aar-files/main/*.aar; do
  d=$(unpack "$aar" classes)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$pkg")
  fi
done
for aar in "$T"/aar-files/test/*.aar; do
  [ -f "$T/aar-files/main/$(basename "$aar")" ] && continue
  unpack "$aar" test-classes >/dev/null
done

# --- aapt1 compatibility fixes on the unpacked library resources (see report) ---
# (a) aapt1 does not know the <id name="x"/> shorthand that aapt2 accepts.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#<id name="([^"]+)"[[:space:]]*></id>#<item name="\1" type="id"/>#g'

# (b) Debian's framework-res.apk is API 29: resource dirs qualified for API 30+ (values-v31,
#     values-night-v31, ...) reference android: attributes/colors aapt cannot find. Drop them.
#     (Only devices/SDKs >= 30 would pick them; the code paths still run, with the -v29-or-older values.)
find "$T/aar" -mindepth 3 -maxdepth 3 -path '*/res/*' -type d -regextype posix-extended \
  -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -print -exec rm -rf {} + > "$T/android/dropped-res-dirs.txt"
echo "dropped $(wc -l < "$T/android/dropped-res-dirs.txt") API-30+ resource dirs (list: target/android/dropped-res-dirs.txt)"

# (c) The same for android: attributes newer than API 29 used in the remaining values files
#     (e.g. core's <declare-styleable name="ColorStateListItem"><attr name="android:lStar"/>):
#     remove each <attr .. name="android:X" ../> and <item name="android:X">..</item> element
#     whose X is not an attribute of Debian's framework-res.apk. The matching
#     R.styleable.*_android_X field then does not exist (only matters if code that reads it runs).
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null |
  sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/android/framework-attrs.txt"
{ grep -rhoE '<(attr[^>]* |item )name="android:[A-Za-z0-9_]+"' "$T"/aar/*/res/values* 2>/dev/null || true; } |
  sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u > "$T/android/used-android-attrs.txt"
comm -23 "$T/android/used-android-attrs.txt" "$T/android/framework-attrs.txt" > "$T/android/dropped-android-attrs.txt"
while read -r a; do
  grep -rlE "name=\"android:$a\"" "$T"/aar/*/res/values* |
    xargs -r sed -i -E "s#<attr [^>]*name=\"android:$a\"[^>]*/>##g; s#<item name=\"android:$a\"[^>]*>[^<]*</item>##g"
done < "$T/android/dropped-android-attrs.txt"
echo "dropped android: attrs newer than framework-res: $(tr '\n' ' ' < "$T/android/dropped-android-attrs.txt")"

# (d) aapt1 reads <attr format=".." name="android:X"/> inside a declare-styleable as a
#     re-definition of the framework attribute ("already been defined"): drop the format.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 sed -i -E 's#<attr format="[^"]*" name="(android:[A-Za-z0-9_]+)"#<attr name="\1"#g; s#<attr name="(android:[A-Za-z0-9_]+)" format="[^"]*"#<attr name="\1"#g'

# (e) aapt2-only <macro name="m">value</macro> (Material Components 1.8+): inline every
#     @macro/m reference with its value and delete the <macro> elements.
{ grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$T"/aar/*/res/values* 2>/dev/null || true; } |
  sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1(["<[:space:]])|\2\\1|g#' > "$T/android/macros.sed"
if [ -s "$T/android/macros.sed" ]; then
  grep -rlE '@macro/|<macro ' "$T"/aar/*/res | xargs -r sed -i -E -f "$T/android/macros.sed" -e 's#<macro name="[^"]+">[^<]*</macro>##g'
fi
echo "inlined $(wc -l < "$T/android/macros.sed") aapt2 macros"

# (g) aapt2 accepts a fraction as a <dimen> value (material: <dimen name="m3_fab_corner_size">30%</dimen>);
#     aapt1 needs it spelled <item type="dimen" format="fraction">.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 sed -i -E 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'

# (f) aapt2 accepts a layout's forward reference "@id/x" to an id that is only created later
#     (or nowhere) by "@+id/x"; aapt1 does not. In non-values XML use "@+id/" (creates or reuses).
find "$T/aar" -mindepth 3 -path '*/res/*' -name '*.xml' -not -path '*/res/values*' -print0 |
  xargs -0 -r sed -i 's#"@id/#"@+id/#g'

MANIFEST="$T/android/AndroidManifest.xml"
# Manifest given to aapt (and named in test_config.properties). Robolectric 4.18.1 in binary
# mode resolves activities from the manifest INSIDE the resource apk, so test-only activities
# must be in the manifest aapt compiles: app manifest + what ui-test-manifest would merge in
# (androidx.activity.ComponentActivity, needed by createComposeRule()).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$BASEDIR/src/main/AndroidManifest.xml" > "$MANIFEST"
ASSETS_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS_ARGS=(-A "$BASEDIR/src/main/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "aapt: ${#PKGS[@]} library resource sets"
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  ${ASSETS_ARGS[@]+"${ASSETS_ARGS[@]}"} \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/aapt" \
  -F "$T/android/resources.ap_"

# aapt also wrote the app's own R (com/raldarel/app/R.java). The committed R.java is the one
# that is compiled: check that every id in it is what aapt assigned, then drop aapt's copy.
GEN_R="$T/generated-sources/aapt/${APP_PKG//.//}/R.java"
COMMITTED_R="$BASEDIR/src/main/java/${APP_PKG//.//}/R.java"
bad=0
while read -r cls field id; do
  got=$(awk -v c="$cls" -v f="$field" '
    $0 ~ "class "c" \\{" {inc=1; next}
    inc && /^    }/ {inc=0}
    inc && $0 ~ "int "f"=" {sub(/.*=/,""); sub(/;.*/,""); print; exit}' "$GEN_R")
  if [ "$got" != "$id" ]; then echo "R.$cls.$field: committed $id, aapt assigned ${got:-nothing}" >&2; bad=1; fi
done < <(awk '/static final class/ {c=$5} /public static int/ {gsub(/[=;]/," "); print c, $4, $5}' "$COMMITTED_R")
[ $bad = 0 ] || { echo "committed R.java does not match the resources (pin ids in res/values/public.xml)" >&2; exit 1; }
rm -f "$GEN_R"

cat > "$T/generated-sources/aapt/${APP_PKG//.//}/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "$APP_PKG";
    public static final String VERSION_NAME = "$VERSION-debug";
    public static final int VERSION_CODE = 6;
    public static final boolean ADS_ENABLED = true;
    public static final boolean ADS_USE_TEST_IDS = true;
}
JAVA

# Robolectric (4.18.1 reads /com/android/tools/test_config.properties from the test class
# path: android_merged_manifest, android_resource_apk, android_custom_package; assets are
# read from the resource apk, which aapt -A filled).
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "resources: $T/android/resources.ap_, R classes for ${#PKGS[@]} library packages"
