#!/usr/bin/env bash
# Runs at generate-sources, after `dependency:list` wrote every resolved AAR (direct + transitive,
# in Maven's resolution order) to target/aar/aars.txt. It
#  1. unpacks each AAR once into target/aar/<groupId>.<artifactId>-<version>/, and its classes.jar
#     and libs/*.jar into .../classes/;
#  2. copies those classes into target/classes (AARs of scope compile/provided/runtime) or
#     target/test-classes (scope test): both are on javac's and surefire's class paths. Classes
#     copied by the previous run are deleted first, so a removed or upgraded AAR leaves nothing;
#  3. runs aapt (v1): R.java for the app package and, with the same ids, for each AAR's package,
#     plus target/resources.ap_ (compiled resources + manifest);
#  4. writes com/android/tools/test_config.properties, which Robolectric reads from the class path.
# Usage: android-res.sh <basedir> <build dir> <app package> <jar tool> [aapt] [framework-res.apk]
set -euo pipefail
base=$1 target=$2 pkg=$3 jar=$4
aapt=${5:-aapt}
framework=${6:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
aars=$target/aar
copied=$aars/copied-classes.txt

if [ -f "$copied" ]; then (cd "$target" && xargs -r -d '\n' rm -f < "$copied"); fi
: > "$copied"
res=(-S "$base/src/main/res")       # aapt v1: the first -S wins, so app resources override AARs'
packages=()
while read -r line; do
  line=${line%% -- *}
  case $line in *.aar) ;; *) continue ;; esac
  coords=${line%%:/*}                # groupId:artifactId:aar[:classifier]:version:scope
  path=/${line#*:/}
  scope=${coords##*:}
  dir=$aars/${coords%%:*}.$(basename "$path" .aar)
  if [ ! -f "$dir/.unpacked" ] || [ "$path" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir/classes"
    (cd "$dir" && "$jar" xf "$path")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$dir/classes" && "$jar" xf "$j"); fi
    done
    rm -f "$dir/classes/META-INF/MANIFEST.MF"
    touch "$dir/.unpacked"
  fi
  if [ "$scope" = test ]; then out=test-classes; else out=classes; fi
  mkdir -p "$target/$out"
  cp -R "$dir/classes/." "$target/$out/"
  (cd "$dir/classes" && find . -type f) | sed "s|^\./|$out/|" >> "$copied"
  case $coords in androidx.test:*) continue ;; esac   # Robolectric's test AARs: no R
  if [ "$scope" = test ]; then continue; fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$pkg" ]; then packages+=("$p"); fi
done < "$aars/aars.txt"

extra=()
if [ ${#packages[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
"$aapt" package -f -m --auto-add-overlay --custom-package "$pkg" "${extra[@]}" -M "$manifest" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
