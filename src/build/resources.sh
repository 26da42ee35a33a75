#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied on the class paths and compiles their resources
# with the app's through Debian's aapt into target/resources.ap_, writing the libraries' R classes.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes
res=() packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  case "$aar" in $t/aar-test/*) out=$t/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' 'module-info.class' -d "$out"
  done
  [ "$out" = $t/classes ] && [ -d "$d/res" ] || continue
  # aapt 10 knows neither android:lStar nor <id> inside a values file.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R class is the one in src/main/java.
rm -f $t/gen/com/briviren/rider/R.java
