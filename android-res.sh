#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars/{main,test} onto the class paths, makes R with Debian's aapt from src/main/res plus
# the AARs' res, and writes the resource package and test_config.properties Robolectric reads.
# $1: framework-res.apk for aapt's -I.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt

res_args=()
packages=()
unpack() { # $1 aar, $2 class folder
    local d=$t/aar/$(basename "$1" .aar)
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ -d "$d/res" ]; then
        # aapt v1 does not take the <id name="x"/> shorthand
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
}
for a in $t/aars/main/*.aar; do unpack "$a" $t/classes; done
for a in $t/aars/test/*.aar; do # the test scope lists the main AARs too
    [ -f $t/aars/main/$(basename "$a") ] || unpack "$a" $t/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" --custom-package com.norretix --extra-packages "$extra" \
    -J $t/generated-sources/aapt -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.norretix
EOF
