#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar and target/aar-test,
# links the app's and their resources with aapt 1 into the R classes and the resource apk that
# Robolectric loads, and puts their classes beside the app's (tests' AARs beside the tests').
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/lib $T/r
mkdir -p $T/lib $T/r $T/classes $T/test-classes
LIBRES=""
PACKAGES=""
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/lib/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$aar" in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    [ -d "$dir/res" ] && LIBRES="$LIBRES -S $dir/res"
    [ -s "$dir/R.txt" ] && PACKAGES="$PACKAGES $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# aapt 1 does not take a few aapt2-era constructs of these libraries
find $T/lib -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
find $T/lib -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $LIBRES \
    -I $FRAMEWORK -J $T/r -F $T/resources.ap_
# Each library's code reads an R of its own package: these extend the app's R, which holds all ids
R=$T/r/com/lansania/moonvpn/R.java
sed -i 's/public static final class/public static class/' $R
TYPES=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' $R)
for package in $(echo $PACKAGES | tr ' ' '\n' | sort -u); do
    [ "$package" = com.lansania.moonvpn ] && continue
    dir=$T/r/$(echo $package | tr . /)
    mkdir -p $dir
    { echo "package $package;"; echo "public final class R {"
      for type in $TYPES; do echo "public static final class $type extends com.lansania.moonvpn.R.$type {}"; done
      echo "}"; } > $dir/R.java
done
