#!/usr/bin/env bash
# The Android steps Maven has no plugin for: puts each AAR's classes on the class path (Maven
# leaves .aar files off it), writes an R class per AAR package from its R.txt (AARs ship none),
# and packages src/main/res with Debian's aapt into target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/target"
if [ ! -f aar.done ]; then
  rm -rf aar-x aar-r
  for aar in aar/*.aar; do
    d=aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" classes.jar 'libs/*.jar' R.txt AndroidManifest.xml -d "$d" || true
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -s "$d/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
      mkdir -p "aar-r/${pkg//.//}"
      sort -s -k2,2 "$d/R.txt" | awk -v pkg="$pkg" '
        BEGIN { print "package " pkg "; public final class R {" }
        $2 != type { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
        { print "public static " $1 " " $3 " = " substr($0, index($0, $4)) ";" }
        END { if (type != "") print "}"; print "}" }' > "aar-r/${pkg//.//}/R.java"
    fi
  done
  javac -nowarn -d classes $(find aar-r -name R.java)
  touch aar.done
fi
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
