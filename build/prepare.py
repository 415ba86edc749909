#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
target/classes (androidx.test's into target/test-classes), their res/ is patched where Debian's
aapt (aapt1) rejects aapt2-era forms. Then aapt links src/main/res with every AAR's res into R.java
(target/generated-sources/r) and the resources APK, and Robolectric's test_config.properties is
written so that tests find the manifest and the APK.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, m2 = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
NEWER_ATTRS = 'lStar|fontVariationSettings|fontProviderSystemFontFamily'
# Library styleables that name those attributes, with the ids Android gives them (android.R.attr).
NEWER_STYLEABLE_ATTRS = {('ColorStateListItem', 'lStar'): 0x0101064d, ('FontFamilyFont', 'fontVariationSettings'): 0x01010570}
TEST_ONLY = re.compile(r'^(monitor|espresso-idling-resource)-\d')


def patch_res(res):
    """Rewrites the forms aapt1 rejects in an unpacked AAR's res/."""
    for folder in glob.glob(os.path.join(res, '*-v*')):
        # Debian's framework-res is API 29: resources for API 30+ name what it lacks.
        level = re.search(r'-v(\d+)$', folder)
        if level and int(level.group(1)) > 29:
            shutil.rmtree(folder)
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*/*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[name] = value.strip()
    for path in glob.glob(os.path.join(res, '*/*.xml')):
        text = open(path, encoding='utf-8').read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            new = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
            new = re.sub(r'\s*<attr name="android:(%s)"\s*/>' % NEWER_ATTRS, '', new)
        else:
            new = new.replace('="@id/', '="@+id/')
        for name, value in macros.items():
            new = new.replace('@macro/' + name, value)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def add_newer_attrs(r_java):
    """Puts the API 30+ attributes dropped from the libraries' styleables back into R's arrays,
    with their real ids, so that library code reading them finds its index fields."""
    text = open(r_java, encoding='utf-8').read()
    for (styleable, attr), attr_id in NEWER_STYLEABLE_ATTRS.items():
        m = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % styleable, text)
        if not m or re.search(r'int %s_android_%s = ' % (styleable, attr), text):
            continue
        ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
        pos = sum(1 for i in ids if i < attr_id)
        ids.insert(pos, attr_id)
        text = text[:m.start(2)] + '\n            ' + ', '.join('0x%08x' % i for i in ids) + '\n        ' + text[m.end(2):]
        text = re.sub(r'(public static final int %s_(\w+) = )(\d+);' % styleable,
                      lambda f: f.group(1) + str(int(f.group(3)) + (int(f.group(3)) >= pos)) + ';', text)
        text = text.replace(m.group(1), 'public static final int %s_android_%s = %d;\n        %s' % (styleable, attr, pos, m.group(1)), 1)
    open(r_java, 'w', encoding='utf-8').write(text)


def unpack():
    """Unpacks each AAR once; returns the folders of all of them."""
    folders = []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(target, 'aar', name)
        folders.append(out)
        stamp = os.path.join(out, '.unpacked')
        if os.path.exists(stamp):
            continue
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = os.path.join(target, 'test-classes' if TEST_ONLY.match(name) else 'classes')
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith(('.class', '.kotlin_module')) or not (entry.startswith('META-INF/') or entry.endswith('/')):
                            z.extract(entry, classes)
        if os.path.isdir(os.path.join(out, 'res')):
            patch_res(os.path.join(out, 'res'))
        open(stamp, 'w').close()
    return folders


def link(folders):
    manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
    res_dirs = [os.path.join(base, 'src/main/res')] + [os.path.join(f, 'res') for f in folders]
    res_dirs = [d for d in res_dirs if os.path.isdir(d)]
    packages = []
    for f in folders:
        rtxt = os.path.join(f, 'R.txt')
        if os.path.isdir(os.path.join(f, 'res')) and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(f, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
            if pkg not in packages:
                packages.append(pkg)
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    subprocess.run(cmd, check=True)
    for r_java in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        add_newer_attrs(r_java)
    props = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\n' % manifest)
        out.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        out.write('android_custom_package=com.zenvavan.android\n')


link(unpack())
