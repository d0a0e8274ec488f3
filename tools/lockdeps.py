#!/usr/bin/env python3
"""Dev-time helper (not run by the build): expand tools/roots.txt into a flat, fully pinned
dependency list and write it between <!-- LOCK-BEGIN --> and <!-- LOCK-END --> in deps-lock.pom.xml (the parent of pom.xml).

Why: AndroidX POMs (a) pin siblings with hard ranges like [2.8.7] that make Maven fail with
"Could not resolve version conflict", (b) refer to AAR-only artifacts without <type>aar</type>
(Maven then looks for a .jar that does not exist), and (c) Maven's nearest-wins would pick older
versions than Gradle's highest-wins. So we resolve once with Gradle-like rules and lock the result:
every artifact is declared directly, with its real type (from its POM's <packaging>), and with
<exclusions>*</exclusions> so Maven does no transitive resolution for them."""
import os, re, subprocess, sys
HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
M2 = os.path.expanduser('~/.m2/repository')
WORK = os.path.join(ROOT, 'target', 'lockdeps')
# groups (or g:a prefixes) whose members must share one version (Gradle module constraints do this)
FAMILIES = ['androidx.lifecycle:', 'androidx.compose.ui:', 'androidx.compose.foundation:',
            'androidx.compose.runtime:', 'androidx.compose.animation:', 'androidx.navigation:',
            'androidx.room:', 'androidx.datastore:', 'androidx.activity:', 'androidx.fragment:',
            'org.jetbrains.kotlinx:kotlinx-coroutines-', 'androidx.collection:', 'androidx.savedstate:',
            'androidx.sqlite:', 'androidx.arch.core:', 'androidx.appcompat:', 'androidx.test.espresso:',
            'androidx.core:core', 'org.jetbrains.kotlin:kotlin-stdlib', 'androidx.compose.material:material-',
            'androidx.compose.material3:', 'org.jetbrains.kotlinx:kotlinx-serialization-', 'com.squareup.okio:',
            'org.jetbrains.kotlinx:atomicfu']
# artifacts never to lock (not served here / not wanted)
SKIP = re.compile(r'^$^')  # nothing skipped: the app's Google libraries are served

def vkey(v):
    return [(1, int(p), '') if p.isdigit() else (0, 0, p) for p in re.split(r'[.\-]', v)]

def read_roots():
    roots = []
    for line in open(os.path.join(HERE, 'roots.txt')):
        line = line.split('#')[0].strip()
        if not line: continue
        f = line.split(':')
        roots.append(dict(g=f[0], a=f[1], t=f[2], v=f[3], s=f[4], nodeps=len(f) > 5 and f[5] == 'nodeps'))
    return roots

def temp_pom(roots, pins):
    mgmt = ''.join(f'<dependency><groupId>{ga.split(":")[0]}</groupId><artifactId>{ga.split(":")[1]}</artifactId>'
                   f'<version>{v}</version><type>{t}</type></dependency>\n'
                   for ga, v in sorted(pins.items()) for t in ('aar', 'jar'))
    deps = ''
    for r in roots:
        excl = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>' if r['nodeps'] else ''
        deps += (f'<dependency><groupId>{r["g"]}</groupId><artifactId>{r["a"]}</artifactId><version>{r["v"]}</version>'
                 f'<type>{r["t"]}</type><scope>{r["s"]}</scope>{excl}</dependency>\n')
    return f'''<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>lock</groupId><artifactId>lock</artifactId><version>1</version>
<dependencyManagement><dependencies>{mgmt}</dependencies></dependencyManagement>
<dependencies>{deps}</dependencies></project>'''

NODE = re.compile(r'([\w.\-]+):([\w.\-]+):(aar|jar|pom)(?::([\w.\-]+))?:([\w.\-\[\],()]+):(compile|runtime|test|provided|system)')

def run_tree(roots, pins):
    os.makedirs(WORK, exist_ok=True)
    open(os.path.join(WORK, 'pom.xml'), 'w').write(temp_pom(roots, pins))
    out = os.path.join(WORK, 'tree.txt')
    r = subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(WORK, 'pom.xml'),
                        'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose', f'-DoutputFile={out}'],
                       capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr, (open(out).read() if r.returncode == 0 else '')

def bom_versions(g, a, v):
    """managed versions of a BOM (fetched with mvn dependency:get)"""
    pom = os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')
    if not os.path.exists(pom):
        subprocess.run(['mvn', '-B', '-q', 'dependency:get', f'-Dartifact={g}:{a}:{v}:pom', '-Dtransitive=false'], check=True)
    txt = open(pom).read()
    return {f'{m[0]}:{m[1]}': m[2] for m in re.findall(
        r'<dependency>\s*<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>\s*<version>([^<]+)</version>', txt)}

def main():
    allroots = read_roots()
    boms = [r for r in allroots if r['s'] == 'import']
    forced = {f'{r["g"]}:{r["a"]}': r['v'] for r in allroots if r['s'] == 'force'}
    roots = [r for r in allroots if r['s'] not in ('import', 'force')]
    pins = {f'{r["g"]}:{r["a"]}': r['v'] for r in roots}
    for b in boms:
        for ga, v in bom_versions(b['g'], b['a'], b['v']).items():
            if ga not in pins or vkey(v) > vkey(pins[ga]): pins[ga] = v
    def bump(ga, v):
        if SKIP.match(ga) or not v or not v[0].isdigit(): return False
        if ga in forced: return False
        if ga not in pins or vkey(v) > vkey(pins[ga]):
            pins[ga] = v; return True
        return False
    for it in range(60):
        rc, log, tree = run_tree(roots, pins)
        changed = False
        if rc != 0:
            m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', log, re.S)
            if not m: sys.exit(log[-4000:])
            for chain in m.group(1).split(', '):
                g, a, t, v = chain.split(' -> ')[-1].strip().split(':')[:4]
                changed |= bump(f'{g}:{a}', v.strip('[]()').split(',')[0])
            if not changed: sys.exit('stuck on ' + m.group(1))
        else:
            for line in tree.splitlines():
                m = NODE.search(line)
                if not m: continue
                vs = [m.group(5)] + re.findall(r'(?:omitted for conflict with|version managed from) ([\w.\-\[\]]+)', line)
                for v in vs:
                    changed |= bump(f'{m.group(1)}:{m.group(2)}', v.strip('[]()').split(',')[0])
        for fam in FAMILIES:                       # align families to their highest member
            members = [ga for ga in pins if ga.startswith(fam)]
            if members:
                top = max((pins[ga] for ga in members), key=vkey)
                for ga in members:
                    if pins[ga] != top: pins[ga] = top; changed = True
        for ga, v in forced.items():
            if pins.get(ga) != v: pins[ga] = v
        print(f'iteration {it}: {len(pins)} pinned, changed={changed}', flush=True)
        if not changed: break
    # final resolved nodes (not omitted ones)
    nodes = {}
    for line in tree.splitlines():
        if 'omitted for' in line: continue
        m = NODE.search(line)
        if not m: continue
        g, a, t, c, v, s = m.groups()
        if c: continue
        ga = f'{g}:{a}'
        if SKIP.match(ga) or g == 'lock': continue
        nodes[ga] = (v, s)
    lines = []
    for ga, (v, s) in sorted(nodes.items()):
        g, a = ga.split(':')
        base = os.path.join(M2, *g.split('.'), a, v)
        pom = os.path.join(base, f'{a}-{v}.pom')
        pk = 'jar'
        if os.path.exists(pom):
            m = re.search(r'<packaging>\s*([\w\-]+)\s*</packaging>', open(pom, encoding='utf-8', errors='replace').read())
            pk = m.group(1) if m else 'jar'
        elif os.path.exists(os.path.join(base, f'{a}-{v}.aar')):
            pk = 'aar'; print(f'note: {ga}:{v} has no POM here (AAR only)')
        else:
            sys.exit(f'ERROR: no POM for {ga}:{v} in {base}: that version is not served here; pin another one in roots.txt')
        if pk == 'pom': continue                   # e.g. kotlin-stdlib-common 2.x: a redirect, no jar
        if pk == 'bundle': pk = 'jar'
        # KMP root whose classes live in a -android / -jvm sibling: the root file is empty, skip it
        if any(f'{g}:{a}{suf}' in nodes for suf in ('-android', '-jvm')): continue
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                     f'<type>{pk}</type>{"" if s == "compile" else f"<scope>{s}</scope>"}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    pomf = os.path.join(ROOT, 'deps-lock.pom.xml')
    s = open(pomf).read()
    s = re.sub(r'(<!-- LOCK-BEGIN[^>]*-->).*?(\n\s*<!-- LOCK-END -->)', lambda m: m.group(1) + '\n' + '\n'.join(lines) + m.group(2), s, flags=re.S)
    open(pomf, 'w').write(s)
    print(f'wrote {len(lines)} locked dependencies into deps-lock.pom.xml')

if __name__ == '__main__':
    main()
