#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to BUILD/aars, puts their classes where javac, kotlinc and
# surefire see them (BUILD/classes), links all resources with Debian's aapt into R.java and
# BUILD/resources.ap_, and writes the test_config.properties Robolectric reads.
set -euo pipefail
build=${1:-target}
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/aar" "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"

dirs=("$top/src/main/res")
[ -d "$top/stubs/res" ] && dirs+=("$top/stubs/res")
packages=()
[ -d "$top/stubs/res" ] && packages+=(com.theartofdev.edmodo.cropper com.savvyapps.togglebuttonlayout)
for aar in "$build"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$build/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/classes"
    done
    if [ -d "$dir/res" ]; then
      # Debian's aapt rejects <id name=".."/>, format= on android: attrs in declare-styleable.
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g'
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ]; then
    dirs+=("$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done

# Forward @id/ references: declare every @+id/ once in an extra values file.
ids="$build/aar-ids/res/values"
mkdir -p "$ids"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_]+' "${dirs[@]}" || true; } | sed 's#@+id/##' | sort -u |
    sed 's#.*#<item name="&" type="id"/>#'
  echo '</resources>'
} > "$ids/aar_ids.xml"
dirs+=("$build/aar-ids/res")
res_args=()
for d in "${dirs[@]}"; do res_args+=(-S "$d"); done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$build/generated-sources/r" -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=lu.zentabex.printresizer
EOF
