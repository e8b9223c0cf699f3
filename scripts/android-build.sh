#!/bin/bash
# Build step run by Maven (generate-sources): puts the classes of the AARs on the class path,
# unpacks the apklibs, makes R with Debian's aapt and writes Robolectric's test config.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-tmp $T/apklibs
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); out=$T/classes
  case $n in androidx.test.*) out=$T/test-classes;; esac
  unzip -qo "$a" classes.jar -d $T/aar-tmp/$n 2>/dev/null || continue
  unzip -qo $T/aar-tmp/$n/classes.jar -d $out -x 'META-INF/*' || [ $? = 11 ]
done
res="-S src/main/res"
for a in $T/aars/*.apklib; do
  [ -e "$a" ] || continue
  n=$(basename "$a" .apklib)
  [ -d $T/apklibs/$n ] || unzip -qo "$a" -d $T/apklibs/$n
  res="$res -S $T/apklibs/$n/res"
done
# ViewPagerIndicator 2.4.1 narrows a method that LinearLayout has made public since
sed -i 's/private boolean hasDividerBeforeChildAt/public boolean hasDividerBeforeChildAt/' \
  $T/apklibs/com.viewpagerindicator.library-*/src/com/viewpagerindicator/IcsLinearLayout.java
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r $EXTRA_PACKAGES \
  -M src/main/AndroidManifest.xml $res -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lo2.messenger\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
