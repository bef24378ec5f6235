#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies into class folders,
# makes the R classes with Debian's aapt, rewrites Glide 3 for AndroidX, writes the app's BuildConfig
# and Robolectric's test_config.properties.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/aapt $T/aapt
mkdir -p $T/classes $T/test-classes $T/aar-x $T/generated-sources/aapt $T/aapt
res_args=()
pkgs=(kr.one.vpn.old.android)
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    [ $scope = main ] || continue
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done

# aapt v1 reads neither <id name=".."/> nor a format on android: attrs, nor forward @id references.
find $T/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
mkdir -p $T/aapt/ids/values
{ echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' $T/aar-x/*/res/layout* src/main/res 2>/dev/null | sort -u | sed -E 's#@id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > $T/aapt/ids/values/ids.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res_args[@]}" -S $T/aapt/ids -A src/main/assets \
  -J $T/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/aapt/resources.ap_

version=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
cat > $T/generated-sources/aapt/com/github/shadowsocks/BuildConfig.java <<JAVA
package com.github.shadowsocks;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.github.shadowsocks";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "$version";
}
JAVA

# Glide 3 names the support library's fragments: point them at AndroidX.
java -cp "$T/tools/asm-9.7.1.jar:$T/tools/asm-commons-9.7.1.jar" build/GlideRemap.java \
  $T/tools/glide-3.8.0.jar $T/classes

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=com.github.shadowsocks
PROPS
