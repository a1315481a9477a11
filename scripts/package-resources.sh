#!/usr/bin/env bash
# Packages src/main/res and the manifest into target/resources.ap_ with Debian's aapt,
# giving every resource the id that R.java names for it (through a generated public.xml).
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
GEN=target/generated-res
rm -rf "$GEN" && mkdir -p "$GEN/res/values" "$GEN/symbols"
# 1. the names aapt sees
aapt package -f -M "$MANIFEST" -S src/main/res -I "$FRAMEWORK" \
  -J "$GEN/symbols" --output-text-symbols "$GEN/symbols" >/dev/null
# 2. join them with R.java's ids
awk 'FNR == NR { if ($1 == "int" && $2 != "styleable") have[$2 " " $3] = 1; next }
  /class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /int [A-Za-z0-9_]+ *= *0x7f/ {
    line = $0; sub(/.*int /, "", line); split(line, kv, /[ =;]+/)
    if (!((type " " kv[1]) in have)) next
    # ids made by @+id in layouts must be declared here too, or aapt calls them undefined
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", kv[1]
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, kv[1], kv[2]
  }
  BEGIN { print "<resources>" } END { print "</resources>" }' \
  "$GEN/symbols/R.txt" src/main/java/jp/elnedor/batterymix_pro/R.java > "$GEN/res/values/public.xml"
# 3. the package Robolectric reads
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -M "$MANIFEST" -S src/main/res -S "$GEN/res" --auto-add-overlay \
  -I "$FRAMEWORK" "${ASSETS[@]}" -F target/resources.ap_
