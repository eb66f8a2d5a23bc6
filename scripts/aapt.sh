#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to the class path
# (androidx.test's to the test classes), their resources are linked with the app's own by aapt,
# which writes R (package com.mivador.acsysmobile, plus each library's R) and target/resources.ap_.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        case "$name" in
            androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" ;;
            *) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;;
        esac
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" --auto-add-overlay --custom-package com.mivador.acsysmobile \
    ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
