#!/bin/sh
# Maven puts no AAR on a class path. This unpacks each AAR that the build copied to target/aars,
# puts its classes on the class paths (target/classes) and links its res/ with the app's, through
# Debian's aapt, into the resource APK that Robolectric reads, writing R for the app and for each
# library package.
set -e
cd target
mkdir -p classes r
S= P=
for aar in aars/*.aar; do
    d=${aar%.aar}
    mkdir -p $d && (cd $d && jar xf ../../$aar)
    (cd classes && jar xf ../$d/classes.jar)
    [ -d $d/res ] && S="$S -S $d/res"
    P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J r -F resources.ap_
