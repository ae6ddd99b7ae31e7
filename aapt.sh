#!/bin/bash
# Called by Maven (exec-maven-plugin) in generate-sources, after dependency:build-classpath
# wrote the resolved AAR files, in resolution order, to $T/aars.txt.
#  1. unzip each AAR; its classes.jar (and libs/*.jar) go into target/classes,
#     so javac and surefire see them (Maven itself puts no AAR on a class path);
#  2. one aapt run over app res + every library res: R.java for the app package and
#     every library package (--extra-packages), and target/app.ap_ (compiled resources);
#  3. com/android/tools/test_config.properties on the test class path, which
#     Robolectric reads to find that APK and the manifest.
set -eu
B=$(cd "$(dirname "$0")" && pwd)      # project dir
T=$1                                  # target dir
FW=/usr/share/android-framework-res/framework-res.apk   # API 29 android.jar resources (apt: android-framework-res)
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=() n=0
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  n=$((n + 1)); d="$T/aar/$n-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt1 lacks aapt2's <id name=".."/> shorthand, rejects a format on android: attrs,
    # and wants @+id/ where an id is used before it is declared
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
