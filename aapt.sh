#!/bin/sh
# Unpacks the AARs that copy-dependencies put in target/aar: their classes go into target/classes,
# their resources and ours into R (target/generated-sources/r) and target/hermes.ap_ by Debian's aapt.
set -e
cd target
res= pkgs=
for aar in aar/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id">
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res --extra-packages "${pkgs#:}" \
    -I /usr/share/android-framework-res/framework-res.apk -F hermes.ap_
