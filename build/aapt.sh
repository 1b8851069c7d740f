#!/bin/bash
# Makes R.java for the app and every package whose R the code imports, and the resource apk
# Robolectric loads, with Debian's aapt. The res folders of the AARs on the compile class path
# go in too (their R classes are needed at run time); aapt1 needs two small rewrites of them.
# Usage: aapt.sh <basedir> <aar dir> <R source dir> <resource apk> <extra packages, ':'-separated>
set -euo pipefail
base=$1 aars=$2 rdir=$3 apk=$4 extra=$5
mkdir -p "$rdir"
resargs=(-S "$base/src/main/res")
for aar in "$aars"/*/*.aar; do
  [ -e "$aar" ] || continue
  d=${aar%.aar}.res
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's# android:lStar="[^"]*"##g' {} +
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    extra="$extra:$pkg"
  fi
done
# Tesseract's English data for the computer vision workload's OCR step, as Debian's tesseract-ocr-eng
# ships it (the workload copies assets/tessdata/eng.traineddata to storage before Tesseract starts)
td=$(ls /usr/share/tesseract-ocr/*/tessdata/eng.traineddata 2>/dev/null | head -1 || true)
assetargs=(-A "$base/src/main/assets")
if [ -n "$td" ]; then
  mkdir -p "$(dirname "$apk")/assets-debian/tessdata"
  cp "$td" "$(dirname "$apk")/assets-debian/tessdata/"
  assetargs+=(-A "$(dirname "$apk")/assets-debian")
fi
aapt package -f -m --auto-add-overlay -0 avi -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" \
  "${assetargs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$apk" --extra-packages "$extra"
