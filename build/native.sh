#!/usr/bin/env bash
# Build the app's JNI libraries into target/native: libevredor (C on libopus) and librust_lib (Rust).
set -euo pipefail
base=$1; build=$2; jhome=$3
out=$build/native; mkdir -p "$out"
if [ -d "$base/src/main/c" ]; then
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/libevredor.so" "$base"/src/main/c/*.c -lopus
fi
if [ -f "$base/src/main/rust/Cargo.toml" ]; then
  PATH=$HOME/.cargo/bin:$PATH cargo build -q --release --offline --manifest-path "$base/src/main/rust/Cargo.toml" --target-dir "$build/rust"
  cp "$build/rust/release/librust_lib.so" "$out/"
fi
