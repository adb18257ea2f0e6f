#!/usr/bin/env bash
# Links the files named in a build list (one path or glob a line, relative to src/main/java; '#' starts a comment)
# into <out> (target/selected-src), which the build-list profile makes the <sourceDirectory> of javac and kotlinc.
# Usage: select-sources.sh <basedir> <build-list.txt> <out-dir>
set -euo pipefail
shopt -s nullglob globstar
BASE=$1; LIST=$2; OUT=$3
SRC=$BASE/src/main/java
rm -rf "$OUT"; mkdir -p "$OUT"
n=0
cd "$SRC"
while IFS= read -r line || [ -n "$line" ]; do
  line=${line%%#*}
  line=$(echo "$line" | xargs)          # trim
  [ -z "$line" ] && continue
  matches=( $line )
  [ ${#matches[@]} -gt 0 ] || { echo "select-sources: no file matches '$line'" >&2; exit 1; }
  for f in "${matches[@]}"; do
    [ -f "$f" ] || continue
    mkdir -p "$OUT/$(dirname "$f")"
    ln -sf "$SRC/$f" "$OUT/$f"; n=$((n+1))
  done
done < "$LIST"
echo "select-sources: $n files from $LIST"
