#!/bin/sh
# Run by pom.xml before compiling: unpacks the libraries that it copied to target/aar into the class
# path, then has Debian's aapt build one resource APK from the app's, Capacitor's and the AARs'
# resources, writing the libraries' R classes and the config through which Robolectric loads the app.
set -e
cd target
cap=$PWD/../node_modules/@capacitor/android/capacitor/src/main
rm -rf aars gen && mkdir -p aars gen classes test-classes/com/android/tools
res="-S ../src/main/res -S $cap/res"
pkgs=
for f in aar/*; do
  to=classes
  case $f in *monitor*) to=test-classes ;; esac
  case $f in
    *.jar) unzip -qqo $f -d $to ;;
    *)
      d=aars/$(basename $f .aar)
      unzip -qqo $f -d $d
      for j in $d/classes.jar $d/libs/*.jar; do
        [ ! -f $j ] || unzip -qqo $j -d $to
      done
      if [ -d $d/res ]; then
        # aapt v1 reads neither <id name=".."/> nor android:lStar.
        v=$d/res/values/values.xml
        [ ! -f $v ] || sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/; /android:lStar/d' $v
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J gen \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} -F app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.meldefen.worker\n' \
  $PWD/app.ap_ $PWD/../src/main/AndroidManifest.xml $cap/assets > test-classes/com/android/tools/test_config.properties
