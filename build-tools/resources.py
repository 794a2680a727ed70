#!/usr/bin/env python3
"""The build's resource step (run by Maven in generate-sources; see pom.xml).

1. Unpacks the AARs that Maven copied to target/aars and puts their classes.jar and libs/*.jar classes
   into target/classes, so that they are on the compile and test class paths.
2. Merges the app's res/ and every AAR's res/ into one folder (first definition wins, each attr defined
   once, same-named declare-styleables united, <id> as <item type="id">), app first, then the support-era
   AARs, then the androidx ones. Layouts that androidx AARs ship under a name the support library uses too
   are kept under a new name, and the androidx R classes point at them.
3. Links it with Debian's aapt into R classes (target/generated-sources/r) and a resource APK, and writes
   the test_config.properties that Robolectric reads.
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.join(BASE, "target")
AARS = os.path.join(TARGET, "aars")
UNPACKED = os.path.join(TARGET, "aar-unpacked")
MERGED = os.path.join(TARGET, "merged-res")
GEN = os.path.join(TARGET, "generated-sources", "r")
CLASSES = os.path.join(TARGET, "classes")
APK = os.path.join(TARGET, "resources.ap_")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src", "main", "res")
ASSETS = os.path.join(BASE, "src", "main", "assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_PACKAGE = "com.mirovio.check"
ANDROIDX_SUFFIX = "_androidx"


def unpack_aars():
    """Unpacks each AAR and copies its classes into target/classes; returns [(name, dir)]."""
    os.makedirs(CLASSES, exist_ok=True)
    aars = []
    for name in sorted(os.listdir(AARS)) if os.path.isdir(AARS) else []:
        if not name.endswith(".aar"):
            continue
        out = os.path.join(UNPACKED, name[:-4])
        src = os.path.join(AARS, name)
        stamp = os.path.join(out, ".stamp")
        if not (os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(src)):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(src) as z:
                z.extractall(out)
            open(stamp, "w").close()
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith(".class") and not entry.startswith("META-INF/"):
                            z.extract(entry, CLASSES)
        aars.append((name[:-4], out))
    return aars


def aar_package(aar_dir):
    root = ET.parse(os.path.join(aar_dir, "AndroidManifest.xml")).getroot()
    return root.get("package")


class Merger:
    def __init__(self):
        self.values = {}        # qualifier folder -> list of elements in order
        self.seen = {}          # qualifier folder -> set of (type, name)
        self.styleables = {}    # qualifier folder -> name -> element
        self.attrs = set()      # attrs defined (with a format or values) anywhere
        self.files = set()      # "folder/file" already copied
        self.renamed = {}       # old layout name -> new name (androidx copies)
        self.renamed_files = []

    def add_res(self, res, androidx):
        for folder in sorted(os.listdir(res)):
            path = os.path.join(res, folder)
            if not os.path.isdir(path):
                continue
            for fname in sorted(os.listdir(path)):
                fpath = os.path.join(path, fname)
                if folder == "values" or folder.startswith("values-"):
                    if fname.endswith(".xml"):
                        self.add_values(folder, fpath)
                    continue
                key = folder + "/" + fname
                if key in self.files:
                    if androidx and folder.startswith("layout"):
                        stem, ext = fname.split(".", 1)
                        new = stem + ANDROIDX_SUFFIX
                        self.renamed[stem] = new
                        self.renamed_files.append(self.copy(fpath, folder, new + "." + ext))
                    continue
                self.files.add(key)
                self.copy(fpath, folder, fname)

    def copy(self, src, folder, fname):
        dest = os.path.join(MERGED, folder)
        os.makedirs(dest, exist_ok=True)
        shutil.copyfile(src, os.path.join(dest, fname))
        return os.path.join(dest, fname)

    def add_values(self, folder, fpath):
        items = self.values.setdefault(folder, [])
        seen = self.seen.setdefault(folder, set())
        styleables = self.styleables.setdefault(folder, {})
        for el in ET.parse(fpath).getroot():
            if not isinstance(el.tag, str):
                continue
            tag = el.tag
            name = el.get("name")
            if tag == "eat-comment" or name is None:
                continue
            if tag == "id":
                el = ET.Element("item", {"type": "id", "name": name})
                tag = "item"
            if tag == "declare-styleable":
                if name in styleables:
                    known = {c.get("name") for c in styleables[name]}
                    for child in el:
                        if child.get("name") not in known:
                            styleables[name].append(self.attr_ref(child))
                    continue
                for child in list(el):
                    el.remove(child)
                    el.append(self.attr_ref(child))
                styleables[name] = el
                items.append(el)
                continue
            if tag == "attr":
                if name in self.attrs:
                    continue
                self.attrs.add(name)
                items.append(el)
                continue
            kind = el.get("type", tag) if tag == "item" else tag
            if (kind, name) in seen:
                continue
            seen.add((kind, name))
            items.append(el)

    def attr_ref(self, child):
        """An attr inside a declare-styleable: a definition the first time, a plain reference after."""
        name = child.get("name")
        if name is None:
            return child
        if name.startswith("android:"):
            return ET.Element("attr", {"name": name})
        defines = child.get("format") is not None or len(child) > 0
        if not defines:
            return child
        if name in self.attrs:
            return ET.Element("attr", {"name": name})
        self.attrs.add(name)
        return child

    def write(self):
        # The renamed androidx layouts include the androidx copies of each other.
        for path in self.renamed_files:
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"@layout/(\w+)", lambda m: "@layout/" + self.renamed.get(m.group(1), m.group(1)), text)
            open(path, "w", encoding="utf-8").write(text)
        for folder, items in self.values.items():
            dest = os.path.join(MERGED, folder)
            os.makedirs(dest, exist_ok=True)
            root = ET.Element("resources")
            root.extend(items)
            ET.ElementTree(root).write(os.path.join(dest, "merged_values.xml"), encoding="utf-8",
                                       xml_declaration=True)


def point_androidx_layouts(renamed):
    """In the androidx R classes, the layouts the support library also names point at the androidx copies."""
    if not renamed:
        return
    for dirpath, _, files in os.walk(os.path.join(GEN, "androidx")):
        for f in files:
            if f != "R.java":
                continue
            p = os.path.join(dirpath, f)
            text = open(p, encoding="utf-8").read()
            ids = dict(re.findall(r"public static final int (\w+)=(0x[0-9a-f]+);", text))
            for old, new in renamed.items():
                if new in ids:
                    text = re.sub(r"(public static final int %s=)0x[0-9a-f]+;" % old, r"\g<1>%s;" % ids[new], text)
            open(p, "w", encoding="utf-8").write(text)


def main():
    aars = unpack_aars()
    shutil.rmtree(MERGED, ignore_errors=True)
    os.makedirs(MERGED)
    merger = Merger()
    if os.path.isdir(APP_RES):
        merger.add_res(APP_RES, False)
    packages = []
    ordered = sorted(aars, key=lambda a: a[0].startswith("androidx."))
    for name, out in ordered:
        pkg = aar_package(out)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            merger.add_res(res, name.startswith("androidx."))
        if pkg and pkg not in packages and pkg != R_PACKAGE:
            packages.append(pkg)
    merger.write()
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    manifest_package = ET.parse(MANIFEST).getroot().get("package")
    extra = [R_PACKAGE] + [p for p in packages if p != manifest_package]
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", MANIFEST, "-S", MERGED, "-I", FRAMEWORK, "-J", GEN, "-F", APK,
                    "--extra-packages", ":".join(extra)], check=True)
    point_androidx_layouts(merger.renamed)
    os.makedirs(ASSETS if os.path.isdir(ASSETS) else os.path.join(TARGET, "assets"), exist_ok=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % APK)
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_merged_assets=%s\n" % (ASSETS if os.path.isdir(ASSETS) else os.path.join(TARGET, "assets")))
        f.write("android_custom_package=%s\n" % manifest_package)


if __name__ == "__main__":
    main()
