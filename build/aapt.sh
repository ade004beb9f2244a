#!/bin/sh
# Unpacks the androidx AARs (classes into target/classes, test-only ones into
# target/test-classes) and runs aapt to make R for this package and for each AAR.
set -e
T=target
mkdir -p $T/unpacked $T/classes $T/test-classes $T/generated-sources/r
res_args=""
packages=""
unpack() { # $1 aar, $2 classes dir
    name=$(basename "$1" .aar)
    dir=$T/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$OLDPWD/$1")
    [ -f "$dir/classes.jar" ] && (cd "$2" && unzip -qo "$OLDPWD/$dir/classes.jar" -x 'META-INF/*')
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args="$res_args -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
}
for aar in $T/aar/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/classes; done
for aar in $T/test-aar/*.aar; do
    [ -f "$aar" ] && [ ! -f "$T/aar/$(basename "$aar")" ] && unpack "$aar" $T/test-classes
done
extra=""
[ -n "$packages" ] && extra="--extra-packages ${packages#:}"
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r $extra \
    -M src/main/AndroidManifest.xml -S src/main/res $res_args \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
