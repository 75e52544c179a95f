#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar: its classes onto the class path, its res/ for aapt.
# Then links the app's resources with the libraries' through Debian's aapt: jp.pelvira.cheerz.R, each
# library's own R, and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [[ -f $jar ]]; then unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' > /dev/null 2>&1; unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$t/classes" > /dev/null 2>&1 || true; fi
    done
    if [[ -d $d/res ]]; then
        # aapt 1 reads no <id> tags, no format given again to a framework attribute, no @id before its @+id.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's|"@id/|"@+id/|g' {} +
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$extra" -F "$t/resources.ap_"
# Kotlin needs only the app's own R; javac compiles the libraries' ones too.
rm -rf "$t/generated-sources/app-r" && mkdir -p "$t/generated-sources/app-r"
mv "$t/generated-sources/r/jp" "$t/generated-sources/app-r/"
