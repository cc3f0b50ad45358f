#!/bin/sh
# Links src/main/res with the resources of every unpacked AAR against Debian's framework-res.apk:
# writes R for the app and for each AAR package, and the resource apk that Robolectric reads.
# Usage: aapt.sh <app basedir> <target dir> <unpacked aars dir>
set -e
base=$1
target=$2
aars=$3
framework=/usr/share/android-framework-res/framework-res.apk
args=""
packages=""
for dir in "$aars"/*; do
    if [ -d "$dir/res" ]; then
        args="$args -S $dir/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $args \
    -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/sfrreader.ap_"
