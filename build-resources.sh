#!/usr/bin/env bash
# Packages src/main/res with the res/ of every AAR into one resource apk with Debian's aapt,
# writes R for the app's package and for each library package, puts the AARs' classes on the
# class path (androidx.test ones on the test class path) and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=(com.zalnolin.mobl com.zalnolin.fmslib com.zalnolin.jreader org.zalvatec.component.vreader org.zalvatec.abstractionmodule)
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  if [[ $name == androidx.test.* ]]; then classes="$t/test-classes"; else classes="$t/classes"; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [[ $name == androidx.test.* ]] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
PROPS
# The services host's stand-in (stubs.services) serves HTTPS as services.example with a key pair
# made here; the tests' JVM trusts its certificate and finds the host on this machine (argLine).
if [ ! -f "$t/truststore.jks" ]; then
  rm -f "$t/services.example.p12"
  keytool -genkeypair -alias services.example -keyalg RSA -validity 3650 -dname CN=services.example \
    -ext SAN=dns:services.example -keystore "$t/services.example.p12" -storepass stand-in
  keytool -exportcert -alias services.example -keystore "$t/services.example.p12" -storepass stand-in |
    keytool -importcert -noprompt -alias services.example -keystore "$t/truststore.jks" -storetype JKS -storepass stand-in
fi
echo "127.0.0.1 services.example localhost $HOSTNAME" > "$t/hosts"
