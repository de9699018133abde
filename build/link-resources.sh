#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs through Debian's aapt.
# Maven copies the AARs into target/aars (pom.xml); this script runs in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$target/classes" && jar xf "../../$jar" && rm -rf META-INF/MANIFEST.MF)
        done
        # aapt v1 refuses three forms these AARs use.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\/>/d' \
                -e 's#<attr format="[^"]*" name="android:\(translation[XYZ]\)"#<attr name="android:\1"#g'
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}:com.cytevan.migrationlab:com.cytevan.supreme")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=src/main/assets
android_custom_package=com.fenvozo.livestore
PROPS

# The stand-ins' certificate for the outside HTTPS hosts the code names (stubs/standin/Https), and a
# trust store holding it; tests and the start point the JVM at them (pom.xml, surefire's argLine).
hosts=$(awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") printf "dns:%s,", $i}' stubs/standin-data/hosts)
if [ ! -f "$target/standin-trust.p12" ]; then
    rm -f "$target/standin-keys.p12" "$target/standin.cer"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext "san=${hosts%,}" -storetype PKCS12 -keystore "$target/standin-keys.p12" -storepass standin -keypass standin
    keytool -exportcert -alias standin -keystore "$target/standin-keys.p12" -storepass standin -file "$target/standin.cer"
    keytool -importcert -noprompt -alias standin -file "$target/standin.cer" -storetype PKCS12 \
        -keystore "$target/standin-trust.p12" -storepass standin
fi
