#!/usr/bin/env bash
# 깨끗한 checkout 에서: 빌드에 필요한 Debian 패키지(aapt, 프레임워크 res)를 없으면 깔고, 빌드하고 테스트한다.
# Capacitor(npm)와 Maven 의존성은 빌드가 받는다. 인자는 mvn 에 넘긴다.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
mvn -B test "$@"
