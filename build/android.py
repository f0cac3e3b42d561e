#!/usr/bin/env python3
"""Android build step for Maven (run by exec-maven-plugin at generate-sources).

Maven leaves AARs off the class path and has no resource compiler, so this script unpacks the AARs
listed by maven-dependency-plugin, puts their classes into target/classes (test-only ones into
target/test-classes), rewrites their res/ for Debian's aapt v1, generates R with aapt and packs the
resources APK that Robolectric reads through com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
APP_ASSETS = os.path.join(ROOT, "src/main/assets")
RESOURCE_APK = os.path.join(TARGET, "resources.ap_")
R_DIR = os.path.join(TARGET, "generated-sources/r")


def listed(name):
    with open(os.path.join(TARGET, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if not entry.startswith("META-INF") and not entry.endswith("/"):
                z.extract(entry, dest)


def unpack(aar, classes):
    out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        fix_res(os.path.join(out, "res"))
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.isfile(jar):
            unpack_jar(jar, classes)
    return out


def fix_res(res):
    """Rewrites the aapt2 syntax of a library's res/ into what aapt v1 reads."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        version = re.search(r"-v(\d+)$", folder)
        if version and int(version.group(1)) > 29:
            shutil.rmtree(path)
            continue
        for name in glob.glob(os.path.join(path, "*.xml")):
            with open(name, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr([^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]*")', r'<attr\1\2', text)
                text = re.sub(r'(<attr[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(name, "w", encoding="utf-8") as f:
                f.write(text)


def newest(paths):
    stamp = 0
    for top in paths:
        for folder, _, files in os.walk(top):
            for name in files:
                stamp = max(stamp, os.path.getmtime(os.path.join(folder, name)))
    return max([stamp] + [os.path.getmtime(p) for p in paths if os.path.isfile(p)])


def main():
    main_aars = listed("aar-main.txt")
    test_aars = [a for a in listed("aar-test.txt") if a not in main_aars]
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    libraries = [unpack(aar, classes) for aar in main_aars]
    for aar in test_aars:
        unpack(aar, test_classes)

    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zenvorio.picvoice\n"
                % (MANIFEST, RESOURCE_APK))

    inputs = [MANIFEST, APP_RES, APP_ASSETS, os.path.join(TARGET, "aar-main.txt")]
    if os.path.isfile(RESOURCE_APK) and os.path.isdir(R_DIR) and os.path.getmtime(RESOURCE_APK) > newest(inputs):
        return

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", APP_RES]
    for library in libraries:
        if os.path.isdir(os.path.join(library, "res")):
            command += ["-S", os.path.join(library, "res")]
    if os.path.isdir(APP_ASSETS):
        command += ["-A", APP_ASSETS]
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    command += ["-I", FRAMEWORK, "-J", R_DIR, "-F", RESOURCE_APK, "--output-text-symbols", TARGET]
    subprocess.run(command, check=True)
    write_library_r(libraries)


def write_library_r(libraries):
    """Writes each library's R class with only its own symbols (its R.txt), under the app's ids."""
    ids = {}
    with open(os.path.join(TARGET, "R.txt")) as f:
        for line in f:
            java_type, kind, name, value = line.rstrip("\n").split(" ", 3)
            ids[(kind, name)] = (java_type, value)
    written = set()
    for library in libraries:
        symbols = os.path.join(library, "R.txt")
        with open(os.path.join(library, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if not os.path.isfile(symbols) or package in written:
            continue
        written.add(package)
        kinds = {}
        with open(symbols) as f:
            for line in f:
                parts = line.split(" ", 3)
                if len(parts) == 4 and (parts[1], parts[2]) in ids:
                    kinds.setdefault(parts[1], []).append(parts[2])
        lines = ["package %s;" % package, "public final class R {"]
        for kind, names in kinds.items():
            lines.append("    public static final class %s {" % kind)
            for name in names:
                java_type, value = ids[(kind, name)]
                lines.append("        public static final %s %s = %s;" % (java_type, name, value))
            lines.append("    }")
        lines.append("}")
        folder = os.path.join(R_DIR, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    main()
