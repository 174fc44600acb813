#!/usr/bin/env python3
"""Flatten the seed POM's dependency tree into explicit, correctly typed dependencies.

Why: androidx Kotlin-multiplatform POMs name their -android AAR modules without <type>aar</type>
(Gradle reads .module metadata instead), so plain Maven asks for .jar files that do not exist.
Run:  python3 tools/flatten-deps.py   (needs network once; rewrites the block between the markers
in pom.xml).  Every generated dependency carries a *:* exclusion, so Maven resolves nothing transitively.
"""
import os, re, subprocess, sys
here = os.path.dirname(os.path.abspath(__file__)); root = os.path.dirname(here)
seed = os.path.join(here, "seed"); out = os.path.join(seed, "target", "tree.txt")
subprocess.run(["mvn", "-B", "-q", "-o", "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:tree",
                "-Dverbose=true", "-DoutputFile=" + out], cwd=seed, check=True)
repo = os.path.expanduser("~/.m2/repository")
def vkey(v):
    parts = re.split(r"[.\-]", v)
    return [(0, int(p), "") if p.isdigit() else (-1, 0, p) for p in parts] + [(0, 0, "~")]
best = {}  # (g,a) -> [version, scope]; highest version wins, as in Gradle (the verbose tree lists losers too)
rank = {"compile": 3, "runtime": 3, "provided": 2, "test": 1}
for line in open(out).read().splitlines()[1:]:
    m = re.search(r"([\w.\-]+):([\w.\-]+):(\w+):([\w.\-]+):(\w+)", line)
    if not m: continue
    g, a, t, v, s = m.groups()
    cur = best.get((g, a))
    if cur is None: best[(g, a)] = [v, s]; continue
    if vkey(v) > vkey(cur[0]): cur[0] = v
    if rank[s] > rank[cur[1]]: cur[1] = s
def packaging(g, a, v):
    pom = os.path.join(repo, g.replace(".", "/"), a, v, f"{a}-{v}.pom")
    m = re.search(r"<packaging>(\w+)</packaging>", open(pom).read()) if os.path.exists(pom) else None
    return m.group(1) if m else "jar"
lines = []
for (g, a), (v, s) in sorted(best.items(), key=lambda kv: ({"provided": 0, "compile": 1, "runtime": 1, "test": 2}[kv[1][1]], kv[0])):
    t = packaging(g, a, v)
    if t == "bundle": t = "jar"
    scope = {"runtime": "compile"}.get(s, s)
    lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                 + (f"<type>{t}</type>" if t != "jar" else "")
                 + (f"<scope>{scope}</scope>" if scope != "compile" else "")
                 + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
pom = os.path.join(root, "pom.xml"); text = open(pom).read()
begin, end = "<!-- BEGIN flattened dependencies (tools/flatten-deps.py) -->", "<!-- END flattened dependencies -->"
text = re.sub(re.escape(begin) + r".*?" + re.escape(end), begin + "\n" + "\n".join(lines) + "\n    " + end, text, flags=re.S)
open(pom, "w").write(text)
print(f"{len(lines)} dependencies written", file=sys.stderr)
