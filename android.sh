#!/usr/bin/env bash
# Android-часть сборки (фаза process-sources): Maven не разрешает POM AndroidX и не берёт AAR в class path.
# Классы AAR и jar из списков идут в target/classes (MAIN) и target/test-classes (TEST), ресурсы — в aapt.
set -euo pipefail
T=target/android
MAIN="androidx.activity:activity:1.9.3:aar androidx.activity:activity-compose:1.9.3:aar androidx.activity:activity-ktx:1.9.3:aar
androidx.annotation:annotation-experimental:1.4.1:aar androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0:aar androidx.autofill:autofill:1.0.0:aar androidx.collection:collection-jvm:1.4.4:jar
androidx.collection:collection-ktx:1.4.4:jar androidx.compose.animation:animation-android:1.7.6:aar
androidx.compose.animation:animation-core-android:1.7.6:aar androidx.compose.foundation:foundation-android:1.7.6:aar
androidx.compose.foundation:foundation-layout-android:1.7.6:aar androidx.compose.material3:material3-android:1.3.1:aar
androidx.compose.material:material-icons-core-android:1.6.0:aar androidx.compose.material:material-ripple-android:1.7.0:aar
androidx.compose.runtime:runtime-android:1.7.6:aar androidx.compose.runtime:runtime-saveable-android:1.7.6:aar
androidx.compose.ui:ui-android:1.7.6:aar androidx.compose.ui:ui-geometry-android:1.7.6:aar androidx.compose.ui:ui-graphics-android:1.7.6:aar
androidx.compose.ui:ui-text-android:1.7.6:aar androidx.compose.ui:ui-unit-android:1.7.6:aar androidx.compose.ui:ui-util-android:1.7.6:aar
androidx.concurrent:concurrent-futures:1.2.0:jar androidx.core:core:1.13.1:aar androidx.core:core-ktx:1.13.1:aar
androidx.customview:customview-poolingcontainer:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar androidx.graphics:graphics-path:1.0.1:aar
androidx.interpolator:interpolator:1.0.0:aar androidx.lifecycle:lifecycle-common-java8:2.8.7:jar androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar
androidx.lifecycle:lifecycle-livedata-core:2.8.7:aar androidx.lifecycle:lifecycle-process:2.8.7:aar androidx.lifecycle:lifecycle-runtime-android:2.8.7:aar
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7:aar androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7:aar androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7:aar androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.savedstate:savedstate:1.2.1:aar androidx.savedstate:savedstate-ktx:1.2.1:aar androidx.startup:startup-runtime:1.1.1:aar
androidx.tracing:tracing:1.1.0:aar androidx.versionedparcelable:versionedparcelable:1.1.1:aar"
TEST="androidx.compose.ui:ui-test-android:1.7.6:aar androidx.compose.ui:ui-test-junit4-android:1.7.6:aar androidx.concurrent:concurrent-futures-ktx:1.2.0:jar
androidx.test.espresso:espresso-core:3.7.0:aar androidx.test.espresso:espresso-idling-resource:3.7.0:aar androidx.test.ext:junit:1.3.0:aar
androidx.test.services:storage:1.6.0:aar androidx.test:core:1.7.0:aar androidx.test:monitor:1.8.0:aar androidx.test:runner:1.7.0:aar"
PLUGIN="org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:2.2.21:jar"
mkdir -p $T/aar target/tmp target/classes target/test-classes

# $1: папка, $2: список group:artifact:version:type → dependency:copy через сгенерированный pom
fetch() {
    { echo "<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>$1</artifactId><version>1</version>"
      echo "<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>"
      echo "<configuration><outputDirectory>\${basedir}/$1</outputDirectory><artifactItems>"
      for a in $2; do IFS=: read -r g n v t <<<"$a"
          echo "<artifactItem><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>$t</type></artifactItem>"
      done
      echo "</artifactItems></configuration></plugin></plugins></build></project>"; } > $T/$1.xml
    mvn -q -B -f $T/$1.xml dependency:copy
}

# $1: папка с артефактами, $2: куда класть классы
unpack() {
    for f in $T/$1/*; do
        jar=$f
        if [[ $f == *.aar ]]; then
            d=$T/aar/$(basename $f .aar)
            rm -rf $d && unzip -qo $f -d $d
            jar=$d/classes.jar
        fi
        unzip -qo $jar -d $2
    done
    find $2/META-INF -type f ! -name '*.kotlin_module' -delete
}

fetch main "$MAIN" && fetch test "$TEST" && fetch plugin "$PLUGIN"
unpack main target/classes
unpack test target/test-classes

# Ресурсы: aapt 1 не понимает сокращение AAPT2 <id name=".."/> и атрибут API 31 android:lStar
res=() pkgs=()
for d in $T/aar/*; do
    [ -d $d/res ] && res+=(-S $d/res)
    [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar" *\/>/d' {} +
rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/resources.ap_
rm $T/gen/com/example/sovamyappdriver/R.java # R.java приложения дан в src/main/java
sed -i '/ColorStateListItem_lStar *=/{p;s/ColorStateListItem_lStar/ColorStateListItem_android_lStar/}' $T/gen/androidx/core/R.java
javac -nowarn -d target/classes $(find $T/gen -name R.java)

# Robolectric берёт отсюда манифест и ресурсы приложения
mkdir -p target/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.sovamyappdriver\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
