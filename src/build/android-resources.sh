#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy-dependencies put every AAR
# into target/aars/{main,test}/*.aar.  Does what AGP would: AAR classes.jar onto the class path,
# aapt over app + library res, R.java for the app and every library package.
set -euo pipefail
base=${1:?basedir}; t="$base/target"; fw=/usr/share/android-framework-res/framework-res.apk
out="$t/android"; gen="$t/generated-sources/aapt"
mkdir -p "$out" "$gen" "$t/classes" "$t/test-classes"

# "dedupe" (process-resources, after kapt): kapt writes again the Hilt module factories that the tree holds
# (*_HiltModules_KeyModule_ProvideFactory); the tree's copies, kept from kapt in target/src-hilt, stay
if [ "${2:-}" = dedupe ]; then
  k="$t/generated-sources/kapt/compile"
  [ -d "$k" ] && (cd "$t/src-hilt" && find . -name '*.java' | while read -r f; do rm -f "$k/$f"; done)
  exit 0
fi
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# sources: src/main/java less the files listed in src/build/excluded-sources.txt (paths relative to src/main/java;
# the list only shrinks as parts come into the build) -> target/src-main, the compile source root
rm -rf "$t/src-main"; mkdir -p "$t/src-main"
grep -v '^\s*\(#\|$\)' "$base/src/build/excluded-sources.txt" > "$t/excluded-sources.lst" || true
tar -C "$base/src/main/java" --exclude-from="$t/excluded-sources.lst" -cf - . | tar -C "$t/src-main" -xf -
rm -rf "$t/src-hilt"; mkdir -p "$t/src-hilt"
(cd "$t/src-main" && find . -name '*_KeyModule_ProvideFactory.java' | while read -r f; do
  mkdir -p "$t/src-hilt/$(dirname "$f")"; mv "$f" "$t/src-hilt/$f"; done)

# 0. unzip each AAR (copied by maven-dependency-plugin:copy-dependencies) into a folder of its own
for a in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  [ -f "$a" ] || continue; d="${a%.aar}"
  [ "$d" -nt "$a" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  # aapt2-only shorthand that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done

# 1. classes.jar (and libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test)
for scope in main test; do
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  for d in "$t/aars/$scope"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$dest" 2>/dev/null || [ $? -eq 11 ]  # 11: nothing excluded
    done
  done
done

# 2. stub framework package for attrs newer than API 29 (android:lStar of androidx.core >= 1.7)
aapt package -f -x -M "$base/src/build/framework-extras/AndroidManifest.xml" \
  -S "$base/src/build/framework-extras/res" -F "$out/framework-extras.apk"

# 3. library res dirs and packages (only AARs whose R.txt is non-empty need an R class)
res_args=(); pkgs=()
for d in "$t"/aars/main/*/ "$t"/aars/test/*/; do
  [ -d "$d" ] || continue
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && res_args+=(-S "${d}res")
  if [ -s "${d}R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
pkgs+=(com.gallelio)  # the app's own reader module keeps its resources under com.gallelio.R
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# 4. aapt: app res first (wins over libraries), then library res as overlays
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$fw" -I "$out/framework-extras.apk" \
  -J "$gen" --extra-packages "$extra" \
  -P "$out/public-ids.xml" --output-text-symbols "$out" \
  -F "$out/resources.ap_" 2> >(grep -v 'ResourceType W\|entry count inconsistent' >&2)
# the committed R classes (com.example.onebook.R, androidx.recyclerview.R) stay; public.xml pins aapt to their numbers
rm -f "$gen/com/example/onebook/R.java" "$gen/androidx/recyclerview/R.java"
echo "aapt: $(printf '%s\n' "${res_args[@]}" | grep -vc -- -S) library res dirs, R for com.example.onebook + ${#pkgs[@]} library packages -> $out/resources.ap_"
