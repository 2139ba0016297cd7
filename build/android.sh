#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs onto the class paths, makes R and the resource
# package with Debian's aapt, writes Robolectric's test_config.properties and builds libchmreader.
# Usage: build/android.sh <target dir> <java home>
set -euo pipefail
target=$1
java_home=$2
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

packages=()
res_dirs=()
for scope in main test; do
  if [ "$scope" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # The test scope copy also holds the main AARs: each is taken once, for main.
    [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir=$work/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # Debian's aapt knows neither android:lStar nor aapt2's short <id name="x"/> form.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e '/<attr name="android:lStar"\/>/d' \
          -e 's/ android:lStar="[^"]*"//g' \
          -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true
    done
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# The merged manifest: the app's own, plus ui-test-manifest's activity for Compose's test rule.
manifest=$target/AndroidManifest.xml
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$manifest"

extra=$(IFS=:; echo "${packages[*]}")
gen=$target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -I "$framework" \
  -A src/main/assets -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
# androidx.core still reads the android:lStar index that was dropped above.
find "$gen" -name R.java -exec sed -i -E \
  's/^( *public static int )ColorStateListItem_lStar=(.*)$/&\n\1ColorStateListItem_android_lStar=\2/' {} +

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$root/src/main/assets
android_custom_package=com.zallalio.chmreader
EOF

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  src/main/cpp/chmreader.c -lchm -o "$target/native/libchmreader.so"
