#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes where javac (app AARs) and surefire (test AARs) read them, compiles the app's
# and the AARs' resources with aapt into one resource APK and generates the AARs' R classes; the
# app keeps its handwritten R. Usage: android-build.sh TARGET_DIR, run from the project root.
set -euo pipefail
target=$1
res_args=(-S src/main/res)
packages=()
unpack() { # AAR, class folder
  local dir=${1%.aar}
  [ -d "$dir" ] || unzip -qo "$1" -d "$dir"
  mkdir -p "$2"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'; fi
}
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=${aar%.aar}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads no <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/com/sollalio/harness/R.java, its ids pinned in res/values/public.xml.
rm -f "$target/generated-sources/r/com/sollalio/harness/R.java"
