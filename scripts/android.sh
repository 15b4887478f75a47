#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the AndroidX AARs on the class
# path, links the app's resources with Debian's aapt (R.java and target/resources.ap_), and writes
# the file by which Robolectric finds the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f "$FRAMEWORK" ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi

# unpack AAR_FILE CLASSES_DIR: the AAR into target/aar/<name>, its jars into CLASSES_DIR
unpack() {
    local dir=$T/aar/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    # Two forms this aapt can't read: a bare <id/> and the platform attribute android:lStar.
    if [ -d "$dir/res/values" ]; then
        sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
               -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
               "$dir"/res/values*/*.xml
    fi
}

res_args=()
packages=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir=$T/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.galsalin.driverapp
PROPS
