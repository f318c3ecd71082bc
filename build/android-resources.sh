#!/usr/bin/env bash
# Build step run by Maven in generate-sources (pom.xml, maven-antrun-plugin).
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, runs Debian's aapt to make R and the
# resource apk, writes Robolectric's test config, and makes the key store and trust store of the
# stand-in servers in stubs/.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/stubs"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/tmp" "$T/stubs"

packages=()
resources=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    packages+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # This aapt rejects <id name=.../> in values; <item type="id" .../> says the same.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    -S src/main/res "${resources[@]}"

here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.ap_
android_custom_package=abdo.com.tv
PROPS

# The stand-in serves HTTPS for these names; the JVM trusts its certificate through the trust store.
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=config.example \
    -ext SAN=dns:config.example,dns:www.filgoal.com,dns:localhost,ip:127.0.0.1 \
    -keystore "$T/stubs/server.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
keytool -exportcert -alias stubs -keystore "$T/stubs/server.p12" -storepass changeit \
    -file "$T/stubs/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias stubs -file "$T/stubs/server.crt" \
    -keystore "$T/stubs/truststore.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
