#!/usr/bin/env bash
# Run by Maven (generate-sources): makes R and the resource package target/app.ap_ with Debian's aapt
# from src/main/res and the libraries' AARs (target/aar), and puts the AARs' classes in target/classes.
set -e
cd "$(dirname "$0")/target"
rm -rf lib r && mkdir -p lib r classes
res=() pkgs=()
for aar in aar/*.aar; do
  d=lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res/values" ] || continue
  rm -rf "$d"/res/*-v3?  # they ask for newer framework resources than aapt's framework-res has
  # aapt v1 reads no <id> tags, format on android: attrs, percent <dimen>s or forward @id/ references
  sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<dimen name="\([^"]*\)">\([0-9.]*%\)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/g' "$d"/res/values*/*.xml
  sed -i 's/"@id\//"@+id\//g' "$d"/res/layout*/*.xml 2>/dev/null || true
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
# One R for all resources: each library package gets an R whose classes extend the app's, so its code reads the same ids
app=r/com/zenrilio/tmed/R.java
types=$(sed -n 's/^    public static final class \([a-z]*\) {/\1/p' $app)
sed -i 's/^\( *public \)\(static \)\?final class/\1\2class/' $app
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = androidx.cardview ] && continue  # its R stands in src/main/java
  mkdir -p "r/${p//.//}"
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static class $t extends com.zenrilio.tmed.R.$t {}"; done
    echo "}"; } > "r/${p//.//}/R.java"
done
