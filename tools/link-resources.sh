#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (target/aar-test: test only), puts their classes
# beside the project's, links every resource with aapt2 into target/resources.ap_ under the ids of the
# committed R.java, and compiles the libraries' R classes.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/aars" "$t/flat" "$t/gen"
mkdir -p "$t/flat" "$t/gen" "$t/classes" "$t/test-classes"
overlays=()
packages=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$t/aars/$name
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case $aar in */aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ ! -f "$dir/classes.jar" ] || (cd "$out" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        overlays+=(-R "$t/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir "$root/src/main/res" -o "$t/flat/app.zip"
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
                           print "ru.obveno.crypto:" type "/" name " = " $6 }' \
    "$root/src/main/java/ru/obveno/crypto/R.java" > "$t/stable-ids.txt"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay --stable-ids "$t/stable-ids.txt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$t/gen" "${overlays[@]}" -R "$t/flat/app.zip"
rm "$t/gen/ru/obveno/crypto/R.java"
javac -d "$t/classes" $(find "$t/gen" -name R.java)
