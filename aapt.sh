#!/bin/sh
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path (target/classes) and links the app's and the libraries' resources with
# Debian's aapt: R classes for the app and each library, and target/resources.ap_ for Robolectric.
set -e
T=$PWD/target
mkdir -p $T/aar $T/classes/com/android/tools $T/generated-sources/r
RES="-S src/main/res"
PKGS=""
for a in $T/aars/*.aar $T/aars-classes/*.aar; do
    d=$T/aar/$(basename $a .aar)
    if [ ! -d $d ]; then
        mkdir -p $d && unzip -qo $a -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            [ -f $j ] && (cd $T/classes && unzip -qo $j)
        done
        # Forms that aapt 1 can't read
        [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#"@id/#"@+id/#g' {} +
    fi
    case $a in */aars/*)
        if [ -n "$(ls $d/res 2>/dev/null)" ]; then
            RES="$RES -S $d/res"
            PKGS="$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
        fi;;
    esac
done
aapt package -f -m --auto-add-overlay --extra-packages ${PKGS#:} -J $T/generated-sources/r \
    -F $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml $RES -A src/main/assets
cat > $T/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.torlelio.goodiesradio2
END
