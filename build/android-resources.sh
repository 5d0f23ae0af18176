#!/usr/bin/env bash
# Unpacks the AARs onto the class paths, links the resources with Debian's aapt (R.java and the
# resources apk) and writes Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
FRAMEWORK_RES=$1
T=target
APP_PKG=code.name.tingzaobaocom
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/res $T/generated-sources/r $T/r $T/test-classes/com/android/tools

unpack() { # unpack AAR DEST: classes of the AAR (and its libs) into DEST
  local aar=$1 dest=$2 dir=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -f "$dest"/module-info.class "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
  fi
  echo "$dir"
}

IFS=: read -r -a MAIN < $T/aars-main.txt || true
IFS=: read -r -a TEST < $T/aars-test.txt || true
AAR_DIRS=()
for aar in "${MAIN[@]}"; do AAR_DIRS+=("$(unpack "$aar" $T/classes)"); done
for aar in "${TEST[@]}"; do
  case ":$(cat $T/aars-main.txt):" in *":$aar:"*) ;; *) unpack "$aar" $T/test-aar-classes >/dev/null;; esac
done

# aapt1 reads neither some newer forms nor res/navigation: fix copies of every res folder
python3 build/fix-res.py src/main/res $T/res/app
RES_ARGS=(-S $T/res/app)
for dir in "${AAR_DIRS[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    python3 build/fix-res.py "$dir/res" "$T/res/$(basename "$dir")"
    RES_ARGS+=(-S "$T/res/$(basename "$dir")")
  fi
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" -J $T/generated-sources/r --output-text-symbols $T/r -F $T/resources.ap_

# library code reads its own R classes: one per AAR package, with the app's values
for dir in "${AAR_DIRS[@]}"; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && python3 build/lib-r.py "$pkg" "$dir/R.txt" $T/r/R.txt $T/generated-sources/r
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
