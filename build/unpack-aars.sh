#!/usr/bin/env bash
# Build step: unpacks the classes.jar of each AAR listed (path-separated) in $1 into the classes folder $2.
set -euo pipefail
list=$1 out=$2
mkdir -p "$out"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
tr ':' '\n' < "$list" | while read -r aar; do
  [ -n "$aar" ] || continue
  if unzip -o -q "$aar" classes.jar -d "$tmp" 2>/dev/null; then
    unzip -o -q "$tmp/classes.jar" -d "$out" -x 'META-INF/*'
    rm -f "$tmp/classes.jar"
  fi
done
