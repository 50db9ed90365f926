#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, after the AARs were copied to target/aar.
# Puts each AAR's classes on the main or test class path, then makes R (compiled into
# target/classes) and the resource apk that Robolectric reads with Debian's aapt.
set -euo pipefail
out=target
rm -rf "$out/aar/unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar/unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes"
resources=()
packages=()
for scope in main test; do
    classes="$out/classes"
    [ "$scope" = test ] && classes="$out/test-classes"
    for aar in "$out/aar/$scope"/*.aar; do
        dir="$out/aar/unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            if [ -d "$dir/res" ]; then
                # aapt v1 takes ids in values files only as items.
                find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
                resources+=(-S "$dir/res")
            fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.apk"
find "$out/generated-sources/r" -name R.java -print0 | xargs -0 javac -nowarn -d "$out/classes"
