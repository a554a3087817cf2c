#!/bin/bash
# Called by pom.xml (generate-sources): unpacks the AARs, compiles the app's and their resources
# with Debian's aapt into target/res.apk and their R classes into target/gen, and writes the
# config Robolectric reads and the tests' JVM settings ($1) for start.sh. The app's own R is
# src/main/java/.../R.java, its ids pinned in res/values/public.xml.
set -e
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes/com/android/tools
res="-S src/main/res"
pkgs=""
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        # aapt 1 takes ids only as items
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/res.apk
rm $t/gen/com/elrorex/EscuelaSegura/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.elrorex.EscuelaSegura\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" > $t/classes/com/android/tools/test_config.properties
echo "$1" > $t/argLine
