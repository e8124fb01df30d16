#!/bin/sh
# Run by Maven: unpacks the AARs into target/classes, links all resources into target/app.ap_
# for Robolectric and makes the backend stand-in's key.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name=".."/> in values.xml.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
    res="$res -S $d/res"
  fi
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S $cap/res $res -A $cap/assets \
  -F app.ap_ -J r --custom-package com.getcapacitor.android --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.work
[ -f backend.p12 ] || keytool -genkeypair -keystore backend.p12 -storepass changeit -alias backend \
  -keyalg RSA -dname CN=backend.example -ext SAN=dns:backend.example -validity 3650
