#!/usr/bin/env bash
# Writes one R.java per AAR with a non-empty R.txt (androidx.recyclerview's R is in the sources).
set -e
out=$2; rm -rf "$out"; k=0
for a in "$1"/*.aar; do
  txt=$(unzip -p "$a" R.txt 2>/dev/null || true)
  [ -n "$txt" ] || continue
  pkg=$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  [ "$pkg" = androidx.recyclerview ] && continue
  mkdir -p "$out/${pkg//.//}"
  printf '%s\n' "$txt" | awk -v pkg="$pkg" -v base=$((2132803584 + k)) '{ t=$2; if (!(t in seen)) { order[++n]=t; seen[t]=1 }
    if ($1=="int[]") { v=$0; sub(/^int\[\] [a-z]+ [A-Za-z0-9_]+ /,"",v); body[t]=body[t] "    public static int[] " $3 " = " v ";\n" }
    else body[t]=body[t] "    public static int " $3 " = " (t=="styleable" ? $4 : sprintf("0x%x", base + c++)) ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (i=1;i<=n;i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]; print "}" }' > "$out/${pkg//.//}/R.java"
  k=$((k + $(printf '%s\n' "$txt" | wc -l)))
done
