#!/usr/bin/env bash
# Runs before Maven: unpacks the AARs that Maven cannot put on a class path, packages the Android
# resources and assets with aapt into the .ap_ that Robolectric loads, and builds libminivoice.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target/android
mkdir -p "$out/aar" "$out/gen" "$out/lib" "$out/test-config/com/android/tools"
for a in androidx.core:core:1.6.0 androidx.media3:media3-common:1.4.1 androidx.test:monitor:1.8.0; do
    mvn -q dependency:copy -Dartifact=$a:aar -DoutputDirectory="$out/aar" -Dmdep.stripVersion=true
done
for n in core media3-common monitor; do
    mkdir -p "$out/$n" && unzip -q -o "$out/aar/$n.aar" -d "$out/$n"
done
mkdir -p src/main/assets "$out/r"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S "$out/core/res" -A src/main/assets \
    --auto-add-overlay --extra-packages androidx.core -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/app.ap_" -J "$out/r"
# The project keeps its own R.java; only androidx.core's R is compiled from here.
mkdir -p "$out/gen/androidx/core" && cp "$out/r/androidx/core/R.java" "$out/gen/androidx/core/"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/app.ap_
android_custom_package=com.cydelor.lbf
PROPS
# The voice pitch shifter (NativeTransposer) as a JNI library on java.library.path.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" src/main/c/minivoice.c -o "$out/lib/libminivoice.so" -lm
