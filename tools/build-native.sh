#!/bin/bash
# Run by Maven (generate-sources): builds the native stand-ins in stubs/native with gcc.
# $1: the JDK home (for the JNI headers), $2: the output folder.
set -euo pipefail
jdk=$1
out=$2
mkdir -p "$out"
for lib in HwOta_jni whiteboxjni; do
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/lib$lib.so" "stubs/native/$lib.c"
done
