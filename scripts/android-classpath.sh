#!/usr/bin/env bash
# Does what Gradle's Android plugin would, for Maven (run at generate-sources, from the project root):
# unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>/ onto the class path,
# builds resources.ap_ and the R classes with Debian's aapt, and tells Robolectric where they are.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
T=target X=target/aar-x RES=target/aar-res GEN=target/generated-sources/r
rm -rf "$X" "$RES" "$GEN" $T/classes/META-INF/services $T/test-classes/META-INF/services
mkdir -p "$X" "$RES" "$GEN" $T/classes $T/test-classes
pkgs=() res=()
for aar in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") name=$(basename "$aar" .aar) dir="$X/$name"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'META-INF/services/*' -d "$out" \
      2> >(grep -v '^caution: excluded filename not matched' >&2)
    # ServiceLoader files of several AARs are merged, not overwritten
    for f in $(unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
      mkdir -p "$out/META-INF/services"; { unzip -p "$jar" "$f"; echo; } >> "$out/$f"
    done
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then cp -r "$dir/res" "$RES/$name"; res+=(-S "$RES/$name"); fi
done
# aapt v1 rejects the <id name="x"/> shorthand and android:lStar (API 31, newer than framework-res.apk)
find "$RES" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
  /<attr name="android:lStar"\s*\/>/d; s/\s*android:lStar="[^"]*"//g' {} +
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.zalrovio.app' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$GEN" -F $T/resources.ap_
javac --release 17 -nowarn -d $T/classes $(find "$GEN" -name R.java)
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zalrovio.app\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
