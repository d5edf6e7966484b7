#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on Maven's class paths and packages the app's resources with
# Debian's aapt (R classes for the AARs, and target/story.ap_ that Robolectric loads).
set -euo pipefail
T=target
rm -rf "$T/aar-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar-res" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
res=() packages=()
for aar in "$T"/aars/*/*.aar; do
    case "$aar" in "$T"/aars/test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    name=$(basename "$aar" .aar)
    work="$T/aar-res/$name"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$work/res" ]; then
        # aapt v1 knows neither AAPT2's <id name="x"/> nor android:lStar (API 31).
        find "$work/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' -e '/name="android:lStar"/d' {} +
        res+=(-S "$work/res")
    fi
    if [ -s "$work/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/story.ap_" -m \
    -J "$T/generated-sources/aapt" --extra-packages "$extra"
# The app keeps its own R in src/main/java.
rm -f "$T/generated-sources/aapt/com/dradarel/story/R.java"
