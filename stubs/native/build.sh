#!/usr/bin/env bash
# Builds the stand-in native libraries (see awp_stub.c) into <outdir>:
# thirteen empty engine libraries and libadklwp.so with AwpNative's JNI functions.
# Not the real libraries.
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 <outdir>" >&2
    exit 2
fi
out=$1
here=$(cd "$(dirname "$0")" && pwd)
src=$here/awp_stub.c
cc=${CC:-gcc}

# JDK with JNI headers: JAVA_HOME if set, else the one that holds javac.
if [ -n "${JAVA_HOME:-}" ]; then
    jdk=$JAVA_HOME
else
    javac_path=$(command -v javac) || { echo "build.sh: no JAVA_HOME and no javac" >&2; exit 1; }
    jdk=$(dirname "$(dirname "$(readlink -f "$javac_path")")")
fi
if [ ! -f "$jdk/include/jni.h" ] || [ ! -f "$jdk/include/linux/jni_md.h" ]; then
    echo "build.sh: JNI headers not found under $jdk/include" >&2
    exit 1
fi

mkdir -p "$out"
flags=(-shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux")

for name in ezbase wiskia wiengine wisound box2d ezinterpolator ezpathiterator ezaction \
        ezparticle eztransition ezphysics ezrt ezlwp; do
    "$cc" "${flags[@]}" -o "$out/lib$name.so" "$src"
done
"$cc" "${flags[@]}" -DAWP_NATIVE -o "$out/libadklwp.so" "$src"
