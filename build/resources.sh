#!/bin/bash
# Puts the AARs' classes on the class paths, builds R and the resource package with Debian's
# aapt over the app's and every AAR's res/, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T && exec 9>$T/.lock && flock 9
[ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build $T/aars -newer $T/resources.ap_ | head -1)" ] && exit 0
rm -rf $T/aar $T/merged $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/merged/assets $T/generated-sources/r $T/generated-test-resources/com/android/tools

unpack() { # aar, folder for its classes
    local d=$T/aar/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    [ -d "$d/assets" ] && cp -rn "$d/assets/." $T/merged/assets/
    return 0
}
for aar in $T/aars/test/*.aar; do
    [ -f $T/aars/main/$(basename "$aar") ] || unpack "$aar" $T/test-classes
done
support=() others=() packages=()
for aar in $T/aars/main/*.aar; do
    unpack "$aar" $T/classes
    d=$T/aar/$(basename "$aar" .aar)
    packages+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
    [ -d "$d/res" ] || continue
    case "$aar" in */appcompat-v7-*|*/design-*|*/support-*|*/recyclerview-v7-*|*/transition-*|*/animated-vector-*) support+=("$d/res");; *) others+=("$d/res");; esac
done
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF

java build/MergeRes.java $T/merged/res src/main/res "${support[@]}" "${others[@]}"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S $T/merged/res -A $T/merged/assets -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Each library's R shares the app's ids: its classes extend the app's (made non-final).
R=$T/generated-sources/r
sed -i 's/public static final class/public static class/' $R/org/linphone/R.java
types=$(grep -o 'public static class [a-z]*' $R/org/linphone/R.java | cut -d' ' -f4)
for p in "${packages[@]}"; do
    { echo "package $p;"; echo "public final class R {"
      for t in $types; do echo "    public static class $t extends org.linphone.R.$t {}"; done
      echo "}"; } > $R/${p//.//}/R.java
done

cat > $T/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.linphone
EOF
