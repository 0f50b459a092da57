#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes beside the app's and the
# tests' classes, and links the app's resources with theirs through Debian's aapt into R and an .ap_.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
RES=()
PACKAGES=""
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    into=$T/classes
    case "$aar" in
        $T/aar/test/*) [ -f "$T/aar/main/$name.aar" ] && continue; into=$T/test-classes ;;
    esac
    dir=$T/aar/x/$name
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit 11: a jar that holds nothing but META-INF
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$into" || [ $? -eq 11 ]; }
    done
    if [ "$into" = "$T/classes" ]; then
        [ -d "$dir/res" ] && RES+=(-S "$dir/res")
        PACKAGES="$PACKAGES:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    --extra-packages "${PACKAGES#:}" -A src/main/assets -I $FRAMEWORK \
    -J $T/generated-sources/aapt -F $T/rayvannytetema.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/rayvannytetema.ap_" \
    > $T/test-classes/com/android/tools/test_config.properties
