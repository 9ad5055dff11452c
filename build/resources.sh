# Links the app's resources with those of its AARs through Debian's aapt (R for every package),
# puts the AARs' classes on the class path and builds the empty native library the photo filters load.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/native
S=""; P=""
for a in $t/aar/*.aar; do [ -d ${a%.aar} ] || { mkdir -p ${a%.aar} && unzip -qo $a -d ${a%.aar}; }; done
for d in $t/aar/*/; do
  [ -f $d/classes.jar ] && [ ! -f $t/classes/.aar-classes ] && (cd $t/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then
    find $d/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find $d/res -path '*layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
touch $t/classes/.aar-classes
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.rensatec.milki\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
[ -f $t/native/libNativeImageProcessor.so ] || { echo 'void milki_native_image_processor(void) {}' > $t/native/empty.c &&
  gcc -shared -fPIC -o $t/native/libNativeImageProcessor.so $t/native/empty.c; }
