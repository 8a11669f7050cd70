#!/usr/bin/env bash
# Run by Maven in generate-sources with the resolved AAR paths (one ':'-separated argument).
# Unpacks each AAR's classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_ (R sources for the libraries into
# target/generated-sources/aapt) and points Robolectric at that apk.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
IFS=: read -ra aars <<< "${1:-}"
for aar in "${aars[@]}"; do
    [[ "$aar" == *.aar ]] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$target/generated-sources/aapt" \
    --custom-package androidx.appcompat \
    --extra-packages androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.privaria.tv
PROPS
