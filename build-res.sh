#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs, puts their classes on the class path,
# makes their R classes and the resource apk that Robolectric reads. The app's R.java is
# hand-written; res/values/public.xml pins its ids.
# Args: project dir, build dir, framework-res.apk
set -e
base=$1; out=$2; fw=$3
cd "$out/aar"
rm -rf x; mkdir -p x/main x/test
res=(); pk=
for a in main/*.aar test/*.aar; do
    k=${a%%/*}; n=x/$k/$(basename "$a" .aar); o=$out/classes
    [ "$k" = test ] && o=$out/test-classes
    mkdir -p "$n"; unzip -qo "$a" -d "$n"
    if [ -f "$n/classes.jar" ]; then unzip -qo "$n/classes.jar" -d "$o"; fi
    for j in "$n"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$o"; fi; done
    if [ "$k" = test ]; then continue; fi
    if [ -d "$n/res" ]; then
        # Debian's aapt does not know the <id name="x"/> tag.
        grep -rl '<id name=' "$n/res" | xargs -r sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g'
        res+=(-S "$n/res")
    fi
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)"
done
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"
mkdir -p "$out/gen"
aapt package -f -m --auto-add-overlay --extra-packages "${pk#:}" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" -I "$fw" -J "$out/gen" -F "$out/app.ap_"
rm -f "$out/gen/app/dalvorix/R.java"
mkdir -p "$out/test-classes/com/android/tools"
# The manifest too, so that Robolectric registers its receivers.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$out/app.ap_" "$base/src/main/AndroidManifest.xml" \
    > "$out/test-classes/com/android/tools/test_config.properties"
