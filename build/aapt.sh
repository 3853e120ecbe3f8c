#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR into its own folder and puts its classes in
# target/classes, then makes the R classes and the resource apk with Debian's aapt, and tells
# Robolectric where that apk is.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S "$cap/res")
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] || continue
    # aapt v1 does not know aapt2's <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
done
mkdir -p "$t/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -J "$t/r" -F "$t/app.apk"
echo "android_resource_apk=$PWD/$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
