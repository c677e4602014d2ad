#!/usr/bin/env bash
# Unpacks every AAR copied by maven-dependency-plugin into target/aar-files,
# generates R.java (app package + every library package + extra package) and the
# binary resource package target/client.ap_ that Robolectric loads, from
# src/main/res + res/ of the AARs, and extracts every AAR's classes.jar
# (and libs/*.jar) into target/classes so that kotlinc/javac/surefire see them.
# usage: tools/aapt-package.sh <project.basedir> <project.build.directory>
set -euo pipefail
base=$1; out=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

unz() { # unz <zip> <dir> [exclude patterns...]
  local z=$1 d=$2; shift 2
  mkdir -p "$d"
  if [ $# -gt 0 ]; then unzip -qqo "$z" -d "$d" -x "$@"; else unzip -qqo "$z" -d "$d"; fi
}

resargs=(-S "$base/src/main/res")
pkgs=(com.lorrorix.rst.android)
rm -rf "$out/aars"
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/assets"
for aar in "$out"/aar-files/*.aar; do
  d="$out/aars/$(basename "$aar" .aar)"
  unz "$aar" "$d"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$p" in ""|androidx.test*) ;; *) pkgs+=("$p");; esac
  case "$(basename "$d")" in
    androidx.*) ;;   # AndroidX AARs (pulled in by utilcode): classes only; support 28 has the same resource names
    *) if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi ;;
  esac
  dest="$out/classes"
  case "$(basename "$d")" in androidx.test.*) dest="$out/test-classes";; esac   # test-scope AARs of Robolectric
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # *.kotlin_module of newer Kotlin (1.9+) crash kotlinc 1.7 under -Xskip-metadata-version-check
    if [ -f "$j" ]; then unz "$j" "$dest" 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF'; fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${resargs[@]}" \
  -I "$FW" \
  -J "$out/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$out/client.ap_"
