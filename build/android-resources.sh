#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): unpacks the AAR dependencies that Maven copied
# to target/aars, puts their classes on the class path (main AARs into target/classes, test-only
# AARs into target/test-classes) and links the app's resources with the AARs' resources into
# target/resources.apk with aapt2, keeping the ids of the checked-in R classes (build/stable-ids.txt).
# R classes of the libraries are generated into target/generated-sources/r.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f "$framework" ] || {
  echo "aapt2 and $framework are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. Unpack the AARs again only when their list changes.
stamp=$( (ls "$t/aars/main"; echo --; ls "$t/aars/test") | sha1sum | cut -c1-40)
if [ "$(cat "$t/aar/stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$t/aar" "$t/aapt/lib"
  mkdir -p "$t/aar" "$t/aapt/lib" "$t/classes" "$t/test-classes"
  for scope in main test; do
    dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
    for aar in "$t/aars/$scope"/*.aar; do
      name=$(basename "$aar" .aar)
      [ $scope = test ] && [ -f "$t/aars/main/$name.aar" ] && continue
      dir=$t/aar/$scope/$name
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$dest"
      done
      if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/aapt/lib/$name.zip"
      fi
    done
  done
  echo "$stamp" > "$t/aar/stamp"
fi

# 2. Debian's framework-res is API 29. A tiny package named android adds the newer framework attrs
# that the libraries and the manifest use, with their real ids: lStar (API 31), localeConfig
# (API 33) and foregroundServiceType with its camera and microphone flags (API 30). It comes
# before framework-res in the link, so its foregroundServiceType wins; its flag names get ids
# of their own (0x0102ffxx) so they are not read as framework ids.
newattrs=$t/aapt/newattrs.apk
if [ ! -f "$newattrs" ]; then
  mkdir -p "$t/aapt/newattrs/res/values"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' \
    > "$t/aapt/newattrs/AndroidManifest.xml"
  cat > "$t/aapt/newattrs/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="localeConfig" format="reference"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/>
    <flag name="mediaPlayback" value="0x02"/>
    <flag name="phoneCall" value="0x04"/>
    <flag name="location" value="0x08"/>
    <flag name="connectedDevice" value="0x10"/>
    <flag name="mediaProjection" value="0x20"/>
    <flag name="camera" value="0x40"/>
    <flag name="microphone" value="0x80"/>
  </attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
  <public type="id" name="dataSync" id="0x0102ff00"/>
  <public type="id" name="mediaPlayback" id="0x0102ff01"/>
  <public type="id" name="phoneCall" id="0x0102ff02"/>
  <public type="id" name="location" id="0x0102ff03"/>
  <public type="id" name="connectedDevice" id="0x0102ff04"/>
  <public type="id" name="mediaProjection" id="0x0102ff05"/>
  <public type="id" name="camera" id="0x0102ff06"/>
  <public type="id" name="microphone" id="0x0102ff07"/>
</resources>
XML
  aapt2 compile --dir "$t/aapt/newattrs/res" -o "$t/aapt/newattrs.zip"
  aapt2 link -o "$newattrs" -I "$framework" --manifest "$t/aapt/newattrs/AndroidManifest.xml" \
    "$t/aapt/newattrs.zip"
fi

# 3. The manifest Robolectric reads: the app's, merged with the activity that the test-only AAR
#    ui-test-manifest declares (its ComponentActivity hosts Compose tests), as a debug build merges it.
test_entries=$(for m in "$t"/aar/test/ui-test-manifest-*/AndroidManifest.xml; do
  sed -n '/<application[^>]*>/,/<\/application>/p' "$m" | sed '1d;$d'; done)
awk -v entries="$test_entries" '/<\/application>/ { print entries } { print }' \
  "$base/src/main/AndroidManifest.xml" > "$t/merged-manifest.xml"

# 4. The app's resources, linked over the libraries'.
rm -f "$t/aapt/app.zip"
args=()
for zip in "$t/aapt/lib"/*.zip; do args+=(-R "$zip"); done
if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$t/aapt/app.zip"
  args+=(-R "$t/aapt/app.zip")
fi
packages=$(for m in "$t"/aar/main/*/AndroidManifest.xml; do
  grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done | sort -u | paste -sd: -)
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt2 link -o "$t/resources.apk" -I "$newattrs" -I "$framework" \
  --manifest "$t/merged-manifest.xml" --auto-add-overlay "${args[@]}" \
  --stable-ids "$base/build/stable-ids.txt" --non-final-ids \
  --java "$t/generated-sources/r" --extra-packages "$packages"
# The checked-in R classes that are built are compiled instead of the generated ones.
(cd "$t/built-sources" && find . -name R.java) | while read -r r; do rm -f "$t/generated-sources/r/$r"; done

