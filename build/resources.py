#!/usr/bin/env python3
"""Unpacks the libraries' AARs and compiles the app's and their resources with Debian's aapt.

Maven runs it in generate-sources, after copying the AARs to target/aars and target/test-aars. Each
AAR's classes go to target/classes (the test AARs' to target/test-aar-classes); its res/ is copied
and patched where aapt 1 refuses it. aapt writes target/resources.ap_ and an R class for every
package; the two R classes committed in src/main/java are the ones compiled, so aapt's copies go.
"""
import glob, io, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GEN = f'{T}/generated-sources/r'
COMMITTED_R = ['com/daldalin/paperpod/R.java', 'androidx/recyclerview/R.java']


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', name):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(dest, [n for n in jar.namelist() if n.endswith('.class')])


def patch(res):
    """Rewrites what aapt 1 (API 29) refuses, on the unpacked copy only."""
    for d in os.listdir(res):
        v = re.search(r'-v(\d+)', d)
        if v and int(v.group(1)) >= 30:
            shutil.rmtree(f'{res}/{d}')
    files = glob.glob(f'{res}/*/*.xml')
    text = {f: open(f, encoding='utf-8').read() for f in files}
    macros = {}
    for s in text.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s))
    for f, s in text.items():
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        while '@macro/' in s:
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
        s = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', s)
        s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if '/layout' in f:
            s = s.replace('"@id/', '"@+id/')
        with open(f, 'w', encoding='utf-8') as out:
            out.write(s)


def main():
    shutil.rmtree(f'{T}/aar', ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(f'{T}/aars/*.aar')):
        unpack_classes(aar, f'{T}/classes')
        out = f'{T}/aar/' + os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            z.extractall(out, [n for n in z.namelist() if n.startswith('res/') or n == 'AndroidManifest.xml'])
        if os.path.isdir(f'{out}/res'):
            patch(f'{out}/res')
            res_dirs += ['-S', f'{out}/res']
            manifest = open(f'{out}/AndroidManifest.xml', encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    for aar in glob.glob(f'{T}/test-aars/*.aar'):
        unpack_classes(aar, f'{T}/test-aar-classes')
    os.makedirs(GEN)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', *res_dirs,
                    '-I', FRAMEWORK, '--extra-packages', ':'.join(packages),
                    '-J', GEN, '-F', f'{T}/resources.ap_'], check=True)
    for r in COMMITTED_R:
        os.remove(f'{GEN}/{r}')
    config = f'{T}/test-aar-classes/com/android/tools'
    os.makedirs(config, exist_ok=True)
    with open(f'{config}/test_config.properties', 'w') as out:
        out.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                  f'android_resource_apk={os.path.abspath(T + "/resources.ap_")}\n'
                  'android_custom_package=com.daldalin.paperpod\n')


main()
