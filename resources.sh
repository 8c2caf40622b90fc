#!/usr/bin/env bash
# Build step for pom.xml: installs Capacitor from npm, copies the AARs and jars named in $1 (without
# their transitive dependencies) and unpacks their classes into target/classes, links all resources
# with Debian's aapt into R sources and a resource apk with the merged assets, and tells Robolectric
# where they are.
set -e
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --ignore-scripts
rm -rf $t/aar $t/assets && mkdir -p $t/libs $t/aar $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for lib in $1; do
  IFS=: read g a v type <<< "$lib"
  deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > $t/libs.xml
mvn -q -B -f $t/libs.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$t/libs
cp -r $cap/assets/. src/main/assets/. $t/assets
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
for lib in $t/libs/*; do
  jars=$lib
  if [[ $lib == *.aar ]]; then
    d=$t/aar/$(basename $lib .aar)
    unzip -qo $lib -d $d
    jars=$(ls $d/classes.jar $d/libs/*.jar 2>/dev/null || true)
    packages+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
    # aapt v1 knows neither <id name="x"/> in values files nor android:lStar (API 31).
    [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} + && res+=(-S $d/res)
  fi
  for jar in $jars; do unzip -qo $jar -d $t/classes; done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $t/assets --extra-packages $packages -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.lanrito.huelle\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
