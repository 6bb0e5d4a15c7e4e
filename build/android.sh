#!/usr/bin/env bash
# Builds what the Android Gradle plugin would: puts each AAR's classes on the class path,
# compiles the app's res/ with every AAR's res/ through Debian's aapt (R.java for the app and
# for each AAR package, plus the packed resources), and writes Robolectric's test config.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
app_id=au.org.melvino.cantaricrestine.cantaricrestine
mkdir -p "$target/aar" "$target/classes" "$target/android-test/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # test-only AARs (androidx.test) go on the test class path alone
    case "$name" in
        androidx.test*) classes="$target/android-test" ;;
        *) classes="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ "$classes" = "$target/classes" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    fi
done
mkdir -p "$target/android"
sed "s/package=\"au.org.melvino.cantaricrestine\"/package=\"$app_id\"/" \
    "$base/src/main/AndroidManifest.xml" > "$target/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --rename-manifest-package "$app_id" \
    -F "$target/android/resources.ap_"
cat > "$target/android-test/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/android/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/android/resources.ap_
android_custom_package=au.org.melvino.cantaricrestine
PROPS
