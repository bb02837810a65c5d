#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the AARs' classes on the class path, packs the
# app's and the AARs' resources and assets with Debian's aapt into target/app.ap_ (which
# Robolectric reads), fetches LiveKit's web client into the assets, and makes the key store and
# hosts file through which the tests reach the site's back-end stand-in.
# Arguments: framework-res.apk, the key store's password.
set -euo pipefail
framework=$1 password=$2
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/x" "$t/generated-sources/r"
overlays=() packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir="$t/aar/x/$(basename "$aar" .aar)"
  out="$t/test-classes"; [ -e "$t/aar/main/$name.aar" ] && out="$t/classes"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt is older than these resources: no <id/> shorthand, no android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    overlays+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
if [ ! -f src/main/assets/livekit-client.umd.js ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && npm pack --silent livekit-client@2.25.0 >/dev/null && tar xzf livekit-client-2.25.0.tgz)
  cp "$tmp/package/dist/livekit-client.umd.js" src/main/assets/
  rm -rf "$tmp"
fi
rm -f "$t/app.ap_"
# framework-res.apk is Android 10's: it knows no camera or microphone service type. Robolectric
# reads the manifest itself (test_config.properties), so aapt gets it without those two.
sed 's/|microphone|camera"/"/' src/main/AndroidManifest.xml > "$t/aar/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$t/aar/AndroidManifest.xml" -S src/main/res "${overlays[@]}" \
  -A src/main/assets -I "$framework" -J "$t/generated-sources/r" -F "$t/app.ap_" --extra-packages "$extra"
# aapt exits 0 even when it wrote no package; the app keeps its own hand-written R.
[ -f "$t/app.ap_" ] || { echo "aapt wrote no $t/app.ap_" >&2; exit 1; }
rm -f "$t/generated-sources/r/com/evtazo/android/R.java"
if [ ! -f "$t/site.p12" ]; then
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$t/site.p12" -storepass "$password" -dname CN=voiceapp.example \
    -ext SAN=DNS:voiceapp.example,DNS:www.voiceapp.example >/dev/null 2>&1
fi
printf '127.0.0.1 localhost voiceapp.example www.voiceapp.example\n::1 localhost\n' > "$t/hosts"
