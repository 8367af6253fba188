#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes, their res/
# to aapt), then runs one aapt pass that makes com.galtetor.wikimind.R, the library packages' R and
# com.galtetor.wikimind.lib.R, and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar; gen=target/generated-sources/r
mkdir -p "$out" "$gen" target/classes
args=(); pkgs=com.galtetor.wikimind.lib
for aar in target/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=":$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$pkgs" -F target/resources.ap_
