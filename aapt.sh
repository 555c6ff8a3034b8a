#!/bin/bash
# Build step (generate-sources): unpacks each AAR that Maven copied to target/aar, puts its classes.jar on the
# class path (target/classes), then compiles the app's and the AARs' resources and assets with Debian's aapt
# into R.java and the resource apk that Robolectric reads. Usage: aapt.sh <project dir> <build dir>
set -e
base=$1
cd "$2"
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r classes
res=()
pkgs=""
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # aapt 10 does not know the <id name="..."/> shorthand
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs="$pkgs$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -J generated-sources/r -F resources.ap_ \
  --extra-packages "${pkgs}com.fenvedex.okeylite"
