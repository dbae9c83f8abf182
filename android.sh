#!/usr/bin/env bash
# Called by Maven before compiling: unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes; test scope: target/test-classes), and links the app's,
# Capacitor's and the AARs' resources and assets with aapt into target/app.apk, writing the
# libraries' R classes to target/generated-sources/r.
set -eu
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in $t/aar/*/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d $d
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ ! -f $jar ] || unzip -qo $jar -d $out
  done
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt v1 knows no android:lStar (API 31), and wants <item type="id"> for <id> in values.
grep -rlE 'android:lStar|<id name' $t/aars/*/res/values* | xargs -r sed -i -E \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
  -e 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g'
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $cap/assets -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages $pkgs -F $t/app.apk
# The committed R.java stays the app's R.
rm $t/generated-sources/r/com/calvevo/utaika/R.java
