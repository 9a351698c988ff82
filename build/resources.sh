#!/usr/bin/env bash
# Compiles the app's resources with every AAR's res/ into com.cisco.webexcalling.R (final ids) and the
# resource APK that Robolectric loads; puts each AAR's classes where javac and the tests see them.
set -euo pipefail
framework="$1"
out="$2"
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$out"/aars/*.aar "$out"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    fi
    case "$dir" in "$out"/test-aars/*) dest="$out/test-classes" ;; *) dest="$out/classes" ;; esac
    if [ -f "$dir/classes.jar" ] && [ "$dir/classes.jar" -nt "$dest/.aar-$(basename "$dir")" ]; then
        (cd "$dest" && jar xf "$dir/classes.jar" && rm -rf META-INF && touch ".aar-$(basename "$dir")")
    fi
    case "$dir" in "$out"/test-aars/*) continue ;; esac
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$out/generated-sources/r" --custom-package com.cisco.webexcalling \
    --extra-packages "$extra" -F "$out/resources.ap_"
