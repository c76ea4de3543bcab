#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class paths, merges assets, runs Debian's aapt for
# R.java (the app, Capacitor and every AAR package) and the binary resource APK that Robolectric
# loads, and makes the loopback HTTPS stand-in's certificate and trust store.
# usage: android-prepare.sh <basedir> <target-dir> <capacitor-dir>
set -euo pipefail
BASE=$1; TARGET=$2; CAP=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR_DIR=$TARGET/aar; OUT=$TARGET/android; GEN=$TARGET/generated-sources/r
rm -rf "$AAR_DIR" "$OUT" "$GEN"; mkdir -p "$AAR_DIR/main" "$AAR_DIR/test" "$OUT/assets" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

unpack() { # $1 = aar file, $2 = dest dir, $3 = classes dest
  local name; name=$(basename "$1" .aar)
  mkdir -p "$2/$name"
  unzip -q -o "$1" -d "$2/$name"
  if [ -f "$2/$name/classes.jar" ]; then unzip -q -o "$2/$name/classes.jar" -d "$3"; fi
}
for f in "$TARGET"/aar-files/main/*.aar; do unpack "$f" "$AAR_DIR/main" "$TARGET/classes"; done
for f in "$TARGET"/aar-files/test/*.aar; do
  [ -f "$TARGET/aar-files/main/$(basename "$f")" ] || unpack "$f" "$AAR_DIR/test" "$TARGET/test-classes"
done

# AndroidX resources for aapt v1 and the older Debian framework-res:
#  - aapt v1 has no <id name=".."/> shorthand -> <item type="id" name=".."/>
#  - android:lStar (API 31) is unknown there -> local attr "android_lStar", so that
#    R.styleable.ColorStateListItem_android_lStar keeps its name
find "$AAR_DIR/main" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g'
#  - resource dirs qualified -v30 and up use framework attrs it lacks: the defaults remain
find "$AAR_DIR/main" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +

# assets: Capacitor's (native-bridge.js) overlaid by the app's
cp -r "$CAP/src/main/assets/." "$OUT/assets/"
cp -r "$BASE/src/main/assets/." "$OUT/assets/"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

# resource dirs, highest priority first: app, Capacitor, then the AARs
RES_ARGS=(-S "$BASE/src/main/res" -S "$CAP/src/main/res")
PKGS=(com.getcapacitor.android)
for d in "$AAR_DIR"/main/*/; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -A "$OUT/assets" -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" --extra-packages "$EXTRA" -J "$GEN" -F "$OUT/resources.ap_"

# The loopback HTTPS stand-in's key and the trust store the JVM is given (stubs/README in README.md)
D=$TARGET/stand-in; mkdir -p "$D"
if [ ! -f "$D/truststore.p12" ]; then
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "SAN=dns:www.mutopiaproject.org,dns:raw.githubusercontent.com,dns:www.googleapis.com,ip:127.0.0.1" \
    -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stand-in -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.crt"
  keytool -importcert -noprompt -alias stand-in -file "$D/server.crt" -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit
fi

# Robolectric's binary resource mode reads where the manifest, assets and resource APK are
T=$TARGET/test-classes/com/android/tools; mkdir -p "$T"
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solrivia.spino\n' \
  "$OUT/AndroidManifest.xml" "$OUT/assets" "$OUT/resources.ap_" > "$T/test_config.properties"
