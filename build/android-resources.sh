#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven resolved and compiles the app's resources with
# Debian's aapt: each AAR's classes go into target/classes, R.java for the app and every library
# package goes into the generated sources, and the resource APK is what Robolectric loads.
# Usage: android-resources.sh <aar classpath file> <target dir> <generated sources dir>
set -euo pipefail
cp_file=$1 target=$2 gen=$3
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2
  exit 1
}

aars=$target/aars
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes"
res_args=(-S "$root/src/main/res")
packages=()
IFS=: read -r -a files < "$cp_file" || true
for aar in "${files[@]}"; do
  [ -f "$aar" ] || continue
  dir=$aars/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' >/dev/null; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=com.pricecheckscanner
for p in "${packages[@]}"; do extra="$extra:$p"; done
asset_args=()
[ -d "$root/src/main/assets" ] && asset_args=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
