#!/usr/bin/env bash
# Fetch the Android sources of expo-modules-core and react-native-wechat-lib from the npm registry,
# and generate the BuildConfig that AGP would write for expo-modules-core.
set -euo pipefail
build=$1; expo=$2; wechat=$3
fetch() { # $1 = package, $2 = version
  local dir=$build/npm/$1
  if [ ! -d "$dir/package/android/src/main/java" ]; then
    mkdir -p "$dir"; (cd "$dir" && npm pack --silent "$1@$2" >/dev/null && tar xzf "$1-$2.tgz")
  fi
}
fetch expo-modules-core "$expo"
fetch react-native-wechat-lib "$wechat"
bc=$build/generated-sources/expo-buildconfig/expo/modules
mkdir -p "$bc"
cat > "$bc/BuildConfig.java" <<JAVA
package expo.modules;
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "expo.modules";
  public static final String BUILD_TYPE = "debug";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
JAVA
