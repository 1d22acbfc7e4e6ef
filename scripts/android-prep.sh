#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on Maven's class paths, packages the app's
# and libraries' resources with Debian's aapt, writes the libraries' R classes and tells
# Robolectric where the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt" "$T/android"
mkdir -p "$T/aar-x" "$T/generated-sources/aapt" "$T/android/assets" "$T/android/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for scope in compile test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -s "$jar" ] && { unzip -q -o "$jar" -d "$out" || [ $? = 1 ]; }
    done
    if [ "$scope" = compile ] && [ -d "$x/res" ]; then
      # aapt 10 rejects <id name=".."/> and the API-29 framework lacks android:lStar.
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      res_args+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
# aapt compiles the manifest against the API-29 framework, which lacks the API-30+ attributes and
# flags; it gets a copy without them. Robolectric reads the real manifest.
sed -E 's/android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' \
  src/main/AndroidManifest.xml > "$T/android/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/android/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -A "$T/android/assets" -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  -F "$T/android/resources.ap_"
# The app's own R.java is kept by hand under src/main/java; public.xml pins its ids.
rm -rf "$T/generated-sources/aapt/com/privarix/app"
cp src/main/AndroidManifest.xml "$T/android/AndroidManifest.xml"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$T/android/resources.ap_
android_merged_manifest=$root/$T/android/AndroidManifest.xml
android_merged_assets=$root/$T/android/assets
android_custom_package=com.privarix.app
PROPS
