#!/usr/bin/env bash
# Usage:
#   android-aar.sh main <basedir> <builddir>   # explode compile/runtime AARs into target/classes, aapt-link resources, write test_config.properties
#   android-aar.sh test <basedir> <builddir>   # explode provided/test AARs into target/test-classes
set -euo pipefail
mode=$1; basedir=$2; build=$3
aars=$build/aar/$mode
framework=${4:-/usr/share/android-framework-res/framework-res.apk}

explode() { # $1 = output classes dir
  mkdir -p "$1"
  for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      # aapt (v1) does not know the <id name=".."/> shorthand that AGP writes into AAR values
      [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && { unzip -q -o "$j" -d "$1" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>&1 | grep -v '^caution: excluded' || true; }
    done
  done
  return 0
}

if [ "$mode" = test ]; then explode "$build/test-classes"; exit 0; fi

explode "$build/classes"

# ---- resources: app first (highest priority), then every AAR that has res/ ----
gen=$build/generated-sources/aapt; out=$build/aapt
rm -rf "$gen"; mkdir -p "$gen" "$out"
res_args=(-S "$basedir/src/main/res")
# the app's own R also stands in the player view's package (ExpoTencentLiteAVSDKView uses R.layout there)
pkgs=(expo.modules.tencentliteavsdk)
for d in "$aars"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # every library gets an R class (code in AARs references its own R even if it has no res)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args=(-A "$basedir/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -m -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$out/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$basedir/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
