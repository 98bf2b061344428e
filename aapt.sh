#!/bin/bash
# Android build step for Maven without AGP: AAR classes -> target/classes; aapt v1 -> R.java + resource APK (assets packed in);
# Robolectric's test_config.properties. Runs in generate-sources, after dependency:copy-dependencies.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target A=$PWD/target/aar
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
# API 31 system palette colours, absent from the API 29 framework-res: tones 0..1000 of a blue (accent) and a grey (neutral) ramp
tones=(0 10 50 100 200 300 400 500 600 700 800 900 1000)
blue=(ffffff f0f8ff e1f0fa c2e1f5 8fc6ea 5aa9dd 2f8fcd 007fac 006a90 005270 003a50 002230 000000)
grey=(ffffff fbfbfb f2f2f2 e3e3e3 c7c7c7 ababab 909090 767676 5e5e5e 474747 303030 1b1b1b 000000)
for i in ${!tones[@]}; do
  echo "s#@android:color/system_accent[0-9]_${tones[$i]}\\b#\\#ff${blue[$i]}#g"
  echo "s#@android:color/system_neutral[0-9]_${tones[$i]}\\b#\\#ff${grey[$i]}#g"
done > $T/system-colors.sed
# 1. unpack each AAR once; its classes.jar goes into target/classes (on the compile and the test class path)
for f in $A/*.aar; do
  d=${f%.aar}; [ -d $d ] && continue
  unzip -qo $f -d $d && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  # 2. rewrite aapt2-only syntax so that aapt v1 and the API 29 framework-res accept it
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
  find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  find $d/res -path '*-v31*' -name '*.xml' -exec sed -i -E -f $T/system-colors.sed {} +
done
# 3. link app res (first = wins) + every AAR's res; R.java for the app and each library package
S=(-S src/main/res) P=()
for d in $(ls -d $A/*/res | sort -r); do          # reverse name order: material before appcompat/core
  [ -n "$(ls $d)" ] || continue
  S+=(-S $d); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/../AndroidManifest.xml | head -1))
done
[ -d src/main/assets ] && S+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages $(IFS=:; echo "${P[*]}") -F $T/resources.ap_
# 4. Robolectric's build-system API (keys read by org.robolectric.internal.DefaultManifestFactory)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
P
