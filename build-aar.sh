#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) with the target folder as its argument.
# Puts the classes of the support-library AARs that maven-dependency-plugin copied to target/aar
# on the class path, links the app's and the AARs' resources with Debian's aapt into the R sources
# and the resource apk that Robolectric reads, and makes the report-form stand-in's certificate.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    case $aar in
        */test/*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ] && [ "$classes" = "$target/classes" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$extra" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Self-signed certificate for the report form's host, used by the stand-in in stubs/ and trusted
# by the tests through javax.net.ssl.trustStore.
if [ ! -f "$target/form.p12" ]; then
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias form \
        -dname CN=docs.google.com -ext SAN=dns:docs.google.com \
        -storetype PKCS12 -keystore "$target/form.p12" -storepass changeit -keypass changeit
fi
