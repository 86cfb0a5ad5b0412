#!/usr/bin/env bash
# Links the app's Android resources with the AARs' ones (Debian's aapt2, framework-res.apk of API 29),
# writes the R classes that no hand-written R.java holds, puts the AARs' classes on the class path and
# tells Robolectric where the manifest and the linked resources are. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-res $T/classes $T/test-classes/com/android/tools
rm -rf $T/aapt-r && mkdir -p $T/aapt-r

links=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  case "$name" in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$dir.flata" ] || aapt2 compile --dir "$dir/res" -o "$dir.flata"
    links+=(-R "$dir.flata")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

aapt2 compile --dir src/main/res -o $T/app-res.flata
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
own="com.evtatec.rating:com.evtatec.calculator.common:com.evtatec.iink.uireferenceimplementation"
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R $T/app-res.flata "${assets[@]}" \
  --java $T/aapt-r --extra-packages "$(IFS=:; echo "${packages[*]}"):$own" -o $T/resources.ap_

# The hand-written R.java files are the R classes of their packages.
for handwritten in $(cd src/main/java && find . -name R.java); do
  rm -f "$T/aapt-r/$handwritten"
done

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.evtatec.calculator
EOF
