#!/usr/bin/env python3
"""Works out the pom's <excludes>: the files that do not compile yet (javac, repeated until what is left compiles);
the first pass's errors go to target/javac-errors.txt. Run from the checkout's root after `mvn
dependency:build-classpath -Dmdep.outputFile=target/cp.txt generate-sources`; `--write` puts the list into pom.xml.
The sources are src/main/java and stubs/src/main/java; the numbered folders hold the other copies of duplicated
classes (see README), which are not built."""
import glob, os, re, subprocess, sys


def sources():
    return sorted(glob.glob('src/main/java/**/*.java', recursive=True) +
                  glob.glob('stubs/src/main/java/**/*.java', recursive=True))


def failing(files, classpath):
    out = 'target/excludes-classes'
    os.makedirs(out, exist_ok=True)
    generated = glob.glob('target/generated-sources/protobuf/java/**/*.java', recursive=True)
    with open('target/excludes-files.txt', 'w') as f:
        f.write('\n'.join(files + generated))
    proc = subprocess.run(['javac', '-J-Xmx6g', '-d', out, '-cp', classpath, '-proc:none', '-nowarn', '-encoding', 'UTF-8',
                           '--release', '8', '-Xmaxerrs', '1000000', '@target/excludes-files.txt'],
                          capture_output=True, text=True)
    if not os.path.exists('target/javac-errors.txt') or failing.first:
        open('target/javac-errors.txt', 'w').write(proc.stderr)
        failing.first = False
    return {m.group(1) for m in re.finditer(r'^(\S+\.java):\d+: error:', proc.stderr, re.M)}


failing.first = True


def main():
    # Maven compiles against jars only (an Axis2 module's .mar is not on its compile classpath)
    classpath = ':'.join(e for e in open('target/cp.txt').read().strip().split(':') if e.endswith('.jar'))
    left, broken = sources(), set()
    while True:
        bad = failing(left, classpath)
        if not bad:
            break
        broken |= bad
        left = [f for f in left if f not in bad]
        print(f'{len(bad)} failing, {len(left)} left', file=sys.stderr)
    groups = [('does not compile yet', sorted(broken))]
    text = ''.join(f'            <!-- {title} -->\n' + ''.join(f'            <exclude>{p}</exclude>\n' for p in paths)
                   for title, paths in groups)
    if '--write' in sys.argv:
        pom = open('pom.xml').read()
        pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + text.rstrip('\n') + m.group(2), pom,
                     flags=re.S)
        open('pom.xml', 'w').write(pom)
    print(f'built {len(left)}, not compiling {len(broken)}')


if __name__ == '__main__':
    main()
