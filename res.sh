#!/usr/bin/env bash
# Unpacks the AARs' classes and links their res, Capacitor's and the app's with aapt2 (called by the build).
set -e
cap=$1 t=target
rm -rf $t/x $t/res && mkdir -p $t/x $t/res $t/r $t/classes $t/test-classes/com/android/tools
res=() pk=
for a in $t/aar/*.aar; do
  n=$(basename $a .aar) d=$t/x/$n
  unzip -qo $a -d $d
  case $n in work-testing*|monitor*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  [ -d $d/res ] || continue
  sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $d/res/values/values.xml 2>/dev/null || true
  aapt2 compile --dir $d/res -o $t/res/$n.zip
  res+=(-R $t/res/$n.zip) pk=$pk:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt2 compile --dir $cap/res -o $t/res/capacitor.zip
aapt2 compile --dir src/main/res -o $t/res/app.zip
# The app's ids are R.java's own.
awk '/ class /{c=$5} / int /{n=$4; if (c == "style") gsub("_", ".", n); print "com.nordator.speed:" c "/" n " = " substr($6, 1, 10)}' \
  src/main/java/com/nordator/speed/R.java > $t/ids.txt
# API 29's framework-res knows no specialUse type (API 34): the linked copy leaves it out.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk --manifest $t/AndroidManifest.xml \
  --stable-ids $t/ids.txt --java $t/r --custom-package com.getcapacitor.android --extra-packages ${pk#:} --auto-add-overlay \
  -A $cap/assets -A src/main/assets "${res[@]}" -R $t/res/capacitor.zip -R $t/res/app.zip
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" \
  > $t/test-classes/com/android/tools/test_config.properties
# The TLS key of the stand-in server in stubs/, for the hosts that stubs/hosts routes to it.
[ -f $t/stub.p12 ] || keytool -genkeypair -keystore $t/stub.p12 -storepass stubpass -alias stub -keyalg RSA -dname CN=stub \
  -ext SAN=dns:firestore.googleapis.com,dns:updates.example -validity 3650 2>/dev/null
