#!/usr/bin/env python3
"""Build step (Maven's generate-sources): links src/main/res with every AAR's res through
Debian's aapt (v1).

It unpacks target/aars/*.aar (copied there by maven-dependency-plugin), puts their classes into
target/classes, makes the five text fixes aapt v1 needs in the libraries' res, links everything into
target/resources.ap_, writes the libraries' R classes to target/generated-sources/r, checks the
hand-written src/main/java/com/pelnoren/routinex/R.java against aapt's ids and writes the
test_config.properties through which Robolectric finds the manifest and the resources.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_R = os.path.join(ROOT, "src/main/java/com/pelnoren/routinex/R.java")


def fix_res(res):
    """Rewrites what Debian's aapt v1 cannot read in one library's res folder."""
    files = glob.glob(os.path.join(res, "*/*.xml"))
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {}
    for f, s in texts.items():
        for name, body in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s):
            macros[name] = body.strip()
    for f, s in texts.items():
        s = re.sub(r"<id name=", '<item type="id" name=', s)
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
        s = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], s)
        s = re.sub(r"<declare-styleable.*?</declare-styleable>", lambda m: re.sub(
            r'<attr[^>]*name="(android:\w+)"[^>]*?(?:/>|>.*?</attr>)', r'<attr name="\1"/>',
            m.group(0), flags=re.S), s, flags=re.S)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                   r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
        if os.path.basename(os.path.dirname(f)).startswith("layout"):
            s = s.replace('"@id/', '"@+id/')
        if s != texts[f]:
            open(f, "w", encoding="utf-8").write(s)


def check_app_r(r_txt):
    """Fails the build where aapt's id differs from the one in the hand-written R.java."""
    ids = {}
    for line in open(r_txt):
        p = line.split()
        if p[0] == "int" and len(p) == 4:
            ids[(p[1], p[2])] = int(p[3], 16)
    bad, kind = [], None
    for line in open(APP_R):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (\d+);", line)
        if m and ids.get((kind, m.group(1))) != int(m.group(2)):
            bad.append(f"R.{kind}.{m.group(1)} = {m.group(2)}, aapt: {ids.get((kind, m.group(1)))}")
    if bad:
        sys.exit("R.java differs from the linked resources:\n  " + "\n  ".join(bad))


def main():
    res_dirs, packages = [os.path.join(ROOT, "src/main/res")], []
    classes = os.path.join(T, "classes")
    # material first: a library's res takes precedence over the ones it builds on
    for aar in sorted(glob.glob(os.path.join(T, "aars/*.aar")), key=lambda a: "material" not in a):
        out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in glob.glob(os.path.join(out, "classes.jar")) + glob.glob(os.path.join(out, "libs/*.jar")):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
        packages.append(re.search(r'package="([^"]+)"',
                                  open(os.path.join(out, "AndroidManifest.xml")).read()).group(1))
        if os.path.isdir(os.path.join(out, "res")):
            fix_res(os.path.join(out, "res"))
            res_dirs.append(os.path.join(out, "res"))

    gen = os.path.join(T, "generated-sources/r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-I", os.path.join(T, "aapt-android.jar"), "-F", os.path.join(T, "resources.ap_"),
           "-J", gen, "--output-text-symbols", T,
           "--custom-package", packages[0], "--extra-packages", ":".join(packages[1:])]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    check_app_r(os.path.join(T, "R.txt"))

    cfg = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n"
                f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                "android_custom_package=com.pelnoren.routinex\n")


if __name__ == "__main__":
    main()
