#!/usr/bin/env bash
# Maven이 하지 못하는 안드로이드 빌드 단계 (pom.xml 의 generate-sources 에서 부른다).
#  1. npm 의 @capacitor/android 를 받아 target/capacitor 에 푼다 (소스·res·native-bridge.js).
#  2. target/aars 의 AAR 마다 classes.jar(와 libs/*.jar)를 target/classes 에 풀고 res 를 모은다.
#  3. Debian 의 aapt 로 앱·Capacitor·AAR 의 res 와 assets 를 링크해 R 과 리소스 apk 를 만든다.
# 사용: tools/android-build.sh <target 폴더> <capacitor 버전> <framework-res.apk>
set -euo pipefail
T=$(mkdir -p "$1" && cd "$1" && pwd); CAP_VERSION=$2; FRAMEWORK=$3
ROOT=$(cd "$(dirname "$0")/.." && pwd)

if [ ! -f "$T/capacitor/package/package.json" ] || ! grep -q "\"version\": \"$CAP_VERSION\"" "$T/capacitor/package/package.json"; then
  rm -rf "$T/capacitor"; mkdir -p "$T/capacitor"
  (cd "$T/capacitor" && npm pack --silent "@capacitor/android@$CAP_VERSION" >/dev/null && tar xzf capacitor-android-*.tgz)
fi
CAP=$T/capacitor/package/capacitor/src/main

rm -rf "$T/aar" "$T/res" "$T/assets" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/res" "$T/assets" "$T/generated-sources/aapt" "$T/classes"
RES_ARGS=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$T/res/$name"
    # aapt v1 은 맨 <id name=".."/> 를 못 읽고, 프레임워크(Android 10)에 없는 android:lStar 도 모른다.
    find "$T/res/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    RES_ARGS+=(-S "$T/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

cp -r "$ROOT"/src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

# 앱 res 가 먼저 — 같은 이름이면 앞의 것이 이긴다. 앱의 R 은 손으로 쓴 R.java(public.xml 로 id 고정)이고,
# 여기서는 Capacitor(com.getcapacitor.android)와 각 라이브러리의 R 만 만든다.
aapt package -f -m --auto-add-overlay \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" -S "$CAP/res" "${RES_ARGS[@]}" \
  -A "$T/assets" -I "$FRAMEWORK" \
  -J "$T/generated-sources/aapt" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/app.ap_"

# androidx.core 의 클래스가 찾는 ColorStateListItem_android_lStar 는 위에서 뺀 속성이라 R 에 없다:
# 같은 styleable 의 lStar 자리를 가리키게 한다.
CORE_R=$T/generated-sources/aapt/androidx/core/R.java
sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' "$CORE_R"
grep -q ColorStateListItem_android_lStar "$CORE_R"
