#!/bin/bash
# Unpacks the AAR libraries that Maven copied to target/aars (their classes onto target/classes, their res/ for aapt)
# and runs aapt once: R for the app (package com.bratator.FacilotabS) and for each library, plus the resource APK
# that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=target/generated-sources/r
rm -rf target/aar "$GEN" && mkdir -p target/aar target/classes "$GEN"
res_args=() packages=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd target/classes && jar xf "../../$jar")
  done
  rm -rf target/classes/META-INF/MANIFEST.MF
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know <id name="x"/> in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # nor android:lStar (Android 12), which androidx.core 1.9 declares in a styleable that only API < 31 reads
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the billing library's R is in the sources with fixed ids (src/main/res/values/public.xml keeps them)
  [ -n "$pkg" ] && [ "$pkg" != com.android.billingclient ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.bratator.FacilotabS --extra-packages "$extra" \
  -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK_RES" -F target/resources.ap_
