#!/usr/bin/env bash
# Packs the app's resources and assets with those of Capacitor, LocalNotifications and the AARs into
# target/app.apk (Debian's aapt), writes R for the libraries' packages, puts the AARs' classes on
# the class path and points Robolectric at the apk. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor
res=(-S src/main/res -S "$cap/android/capacitor/src/main/res" -S "$cap/local-notifications/android/src/main/res")
pkgs=com.getcapacitor.android:com.capacitorjs.plugins.localnotifications
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
rm -rf "$t/assets" && mkdir -p "$t/assets"
for file in "$t"/aar/*.aar; do
  aar="${file%.aar}"
  if [ ! -d "$aar" ]; then
    unzip -qqo "$file" classes.jar AndroidManifest.xml 'res/*' 'assets/*' -d "$aar" || true
    # aapt (v1) knows ids only in the <item type="id"> form.
    [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d "$t/classes" -x 'META-INF/*'
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$t/assets/"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=":$pkg"
done
cp -r "$cap/android/capacitor/src/main/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$t/assets" -I "$t/android-all-14.jar" \
  -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/app.apk"
# The app's own R is the one in src/main/java.
rm -f "$t/generated-sources/r/app/lanleren/opengym/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=app.lanleren.opengym
PROPS
