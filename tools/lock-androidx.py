#!/usr/bin/env python3
"""Resolve androidx and other Android (AAR) dependencies the way Gradle would, and write them into
pom.xml as a flat, non-transitive list.

Why: Maven cannot resolve androidx graphs by itself:
  * androidx POMs pin sibling modules with exact ranges ([1.11.0]) -> Maven
    "Could not resolve version conflict" (Gradle takes the highest version);
  * Maven's nearest-wins picks older versions than other libraries need;
  * many androidx POMs reference AAR-only modules without <type>aar</type>, so
    Maven asks for a .jar that does not exist (404).
So this script walks the POMs itself (highest version wins, scopes compile+runtime),
and writes every androidx module with the right <type> and a `*:*` exclusion between
  <!-- ANDROIDX-LOCK-BEGIN --> and <!-- ANDROIDX-LOCK-END --> in pom.xml.
Non-androidx dependencies found on the way (kotlin, kotlinx, guava, jspecify, ...)
are written as ordinary transitive dependencies at the highest requested version.

Input: tools/androidx-deps.txt, lines "main|test group:artifact:version".
POMs are downloaded with Maven itself (dependency:resolve on a temporary pom).
Run:  python3 tools/lock-androidx.py   (from the project directory)
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
PROJ = os.path.dirname(HERE)
REPO = os.path.expanduser(os.environ.get('M2_REPO', '~/.m2/repository'))
NS = '{http://maven.apache.org/POM/4.0.0}'
ANDROIDX = ('androidx.', 'com.google.android.', 'com.google.firebase', 'io.coil-kt', 'com.google.accompanist')

# Compose Multiplatform (reached through coil3) only redirects to androidx.compose on Android.
SKIP = ('org.jetbrains.compose', 'org.jetbrains.skiko')

def is_androidx(g): return g.startswith(ANDROIDX)

def vkey(v):
    out = []
    for x in re.split(r'[.-]', v):
        out.append((1, int(x), '') if x.isdigit() else (0, 0, x))  # 1.0.0 > 1.0.0-rc01
    return out + [(0.5, 0, '')] if all(x.isdigit() for x in re.split(r'[.-]', v)) else out

def vmax(a, b): return a if b is None or vkey(a) >= vkey(b) else b

def pom_path(g, a, v): return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(coords):
    """Download the .pom files of coords [(g,a,v)] with one Maven run."""
    need = [c for c in coords if not os.path.exists(pom_path(*c))]
    if not need: return
    deps = ''.join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   f"</exclusion></exclusions></dependency>" for g, a, v in need)
    d = tempfile.mkdtemp(prefix='pomfetch')
    open(f'{d}/pom.xml', 'w').write(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        '<groupId>tmp</groupId><artifactId>pomfetch</artifactId><version>1</version>'
        f'<dependencies>{deps}</dependencies></project>')
    r = subprocess.run(['mvn', '-B', '-q', '-f', f'{d}/pom.xml',
                        'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve'],
                       capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit('POM download failed:\n' + (r.stdout + r.stderr)[-4000:])

def parse(g, a, v):
    fetch([(g, a, v)])
    t = ET.parse(pom_path(g, a, v)).getroot()
    pk = t.findtext(f'{NS}packaging') or 'jar'
    deps = []
    for d in t.findall(f'{NS}dependencies/{NS}dependency'):
        scope = d.findtext(f'{NS}scope') or 'compile'
        if scope not in ('compile', 'runtime') or (d.findtext(f'{NS}optional') or '') == 'true':
            continue
        dv = (d.findtext(f'{NS}version') or '').strip()
        m = re.match(r'^\[([^,\]]+)(,[^\]]*)?\]$', dv)  # [1.2.0] or [1.2.0,1.2.0]
        if m: dv = m.group(1)
        deps.append((d.findtext(f'{NS}groupId'), d.findtext(f'{NS}artifactId'), dv))
    return pk, deps

def constraints(g, a, v):
    """Gradle module metadata 'constraints' (e.g. keep all androidx.lifecycle modules on one
    version) show up in androidx POMs as <dependencyManagement> entries."""
    fetch([(g, a, v)])
    t = ET.parse(pom_path(g, a, v)).getroot()
    out = []
    for d in t.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        if (d.findtext(f'{NS}scope') or '') == 'import': continue
        dv = (d.findtext(f'{NS}version') or '').strip()
        m = re.match(r'^\[([^,\]]+)(,[^\]]*)?\]$', dv)
        if m: dv = m.group(1)
        if dv and '$' not in dv:
            out.append((d.findtext(f'{NS}groupId'), d.findtext(f'{NS}artifactId'), dv))
    return out

def project_pins():
    """Versions forced by the project's own pom: <dependencyManagement>, and dependencies declared
    outside the lock markers (those are left to the pom and not written again)."""
    pom = open(os.path.join(PROJ, 'pom.xml')).read()
    pom = re.sub(r'<!-- ANDROIDX-LOCK-BEGIN.*?<!-- ANDROIDX-LOCK-END -->', '', pom, flags=re.S)
    props = dict(re.findall(r'<([\w.-]+)>([^<$]+)</\1>', re.search(r'<properties>(.*?)</properties>', pom, re.S).group(1)))
    pins = {}
    for g, a, v in re.findall(r'<dependency>\s*<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>\s*<version>([^<]+)</version>', pom):
        pins[(g, a)] = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), v)
    return pins

def main():
    roots = []
    for line in open(os.path.join(HERE, 'androidx-deps.txt')):
        line = line.split('#')[0].strip()
        if line:
            scope, c = line.split()
            g, a, v = c.split(':')
            roots.append((scope, g, a, v))
    pins = project_pins()
    sel = {}                           # (g,a) -> highest requested version
    for _, g, a, v in roots: sel[(g, a)] = vmax(v, sel.get((g, a)))
    def want(g, a, v):
        if (g, a) in pins: sel[(g, a)] = pins[(g, a)]
        else: sel[(g, a)] = vmax(v, sel.get((g, a)))
    while True:                        # iterate until the selected versions stop changing
        before = dict(sel)
        reach = {'main': set(), 'test': set()}
        for scope in ('main', 'test'):
            todo = [(g, a) for s, g, a, v in roots if s == scope]
            seen = reach[scope]
            while todo:
                fetch([(g, a, sel[(g, a)]) for g, a in todo if (g, a) not in pins])
                nxt = []
                for g, a in todo:
                    if (g, a) in seen: continue
                    seen.add((g, a))
                    if (g, a) in pins: continue      # declared in the pom itself: Maven handles it
                    _, deps = parse(g, a, sel[(g, a)])
                    for dg, da, dv in deps:
                        if not dv or '$' in dv or dg.startswith(SKIP): continue
                        want(dg, da, dv)
                        nxt.append((dg, da))
                todo = nxt
        for g, a in reach['main'] | reach['test']:   # apply the constraints of every reached module
            if (g, a) in pins: continue
            for cg, ca, cv in constraints(g, a, sel[(g, a)]):
                if (cg, ca) in reach['main'] | reach['test']:
                    want(cg, ca, cv)
        if sel == before: break
    main_set = reach['main']; test_set = reach['test'] - main_set
    out = []
    for scope, ga_set in (('main', main_set), ('test', test_set)):
        for g, a in sorted(ga_set):
            if (g, a) in pins: continue
            v = sel[(g, a)]
            sc = '' if scope == 'main' else '<scope>test</scope>'
            pk, deps = parse(g, a, v)
            if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, _ in deps):
                # Kotlin Multiplatform root (e.g. androidx.compose.ui:ui): its jar holds only Kotlin
                # common metadata; the -android/-jvm variant it depends on is listed instead.
                continue
            if is_androidx(g):
                typ = 'aar' if pk == 'aar' else 'jar'
                out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                           f'<type>{typ}</type>{sc}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                           f'</exclusion></exclusions></dependency>')
            else:
                out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{sc}</dependency>')
    pom = open(os.path.join(PROJ, 'pom.xml')).read()
    new = re.sub(r'(<!-- ANDROIDX-LOCK-BEGIN[^>]*-->\n).*?(\n[ \t]*<!-- ANDROIDX-LOCK-END -->)',
                 lambda m: m.group(1) + '\n'.join(out) + m.group(2), pom, flags=re.S)
    open(os.path.join(PROJ, 'pom.xml'), 'w').write(new)
    print(f'{len(out)} dependencies written ({len(main_set)} main, {len(test_set)} test modules reached)')

main()
