#!/usr/bin/env bash
# Android resource step of the Maven build; maven-antrun-plugin runs it in generate-sources as
#     bash build/aapt.sh ${project.basedir} ${project.build.directory}
# 1. extracts each AAR that maven-dependency-plugin copied to target/aar/{main,test}/
#    into target/aar/{main,test}-unpacked/<groupId.artifactId>/
# 2. compiles src/main/res (and src/main/assets) together with the res/ folders of the main AARs with Debian's aapt
#    (apt-get install -y aapt android-framework-res) into
#      target/android/resources.ap_        compiled resources + binary manifest (Robolectric: android_resource_apk)
#      target/android/AndroidManifest.xml  manifest handed to Robolectric (android_merged_manifest)
#      target/android/R.txt                symbol table
#      target/generated-sources/aapt/      R.java of the app and of every library package (--extra-packages)
# Both steps are skipped when their outputs are newer than their inputs.
set -euo pipefail
basedir=$1
target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}

# 1. extract AARs (zip files: unzip, or the JDK's jar tool where unzip is missing)
for kind in main test; do
  mkdir -p "$target/aar/$kind-unpacked"
  for f in "$target/aar/$kind"/*.aar; do
    [ -e "$f" ] || continue
    dir=$target/aar/$kind-unpacked/$(basename "$f" .aar)
    [ "$dir/.extracted" -nt "$f" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    if command -v unzip >/dev/null 2>&1; then unzip -q "$f" -d "$dir"; else (cd "$dir" && jar xf "$f"); fi
    touch "$dir/.extracted"
  done
done

# 2. aapt
out=$target/android
gen=$target/generated-sources/aapt
manifest=$basedir/src/main/AndroidManifest.xml
if [ -f "$out/resources.ap_" ] && [ -d "$gen" ] && \
   [ -z "$(find "$basedir/src/main/res" "$basedir/src/main/assets" "$manifest" "$target/aar/main" "$0" -newer "$out/resources.ap_" -print -quit)" ]; then
  echo "aapt: resources are up to date"
  exit 0
fi
if ! command -v "$aapt" >/dev/null 2>&1 || [ ! -f "$framework" ]; then
  echo "aapt or $framework missing: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen"

# App resources first: with several -S, the first definition of a resource wins.
res_args=(-S "$basedir/src/main/res")
packages=()
for aar in "$target"/aar/main-unpacked/*/; do
  aar=${aar%/}
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  # a library whose R.txt is not empty needs its own R class
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(tr '\n' ' ' < "$aar/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# aapt does not merge manifests; the app's manifest is the one Robolectric gets.
cp "$manifest" "$out/AndroidManifest.xml"

cmd=("$aapt" package -f -m --auto-add-overlay
     -M "$out/AndroidManifest.xml"
     -I "$framework"
     "${res_args[@]}"
     -A "$basedir/src/main/assets"
     --extra-packages "$extra"
     -J "$gen"
     --output-text-symbols "$out"
     -F "$out/resources.ap_")
echo "${cmd[*]}"
"${cmd[@]}"
