#!/usr/bin/env python3
"""Android step of a plain-Maven build; exec-maven-plugin runs it in generate-sources.
1. unzips the AARs that maven-dependency-plugin:build-classpath listed (target/aar-*.txt) and copies
   their classes.jar (+ libs/*.jar) into target/classes, or target/test-classes for test-only AARs;
2. rewrites the aapt2-only syntax that Debian's aapt v1 rejects, in library and app res;
3. merges the AARs' manifest entries into target/AndroidManifest.xml (minimal merger);
4. runs aapt v1 against framework-res.apk (API 29): app R.java, R.txt, target/streamcast.ap_;
5. writes each library package's R.java from its own R.txt (ids from the app's R.txt) + BuildConfig;
6. copies src/main/java to target/joined-src, less the files the pom lists (argument 3, comma-separated)."""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, target = sys.argv[1], sys.argv[2]
left_out = {s.strip() for s in (sys.argv[3] if len(sys.argv) > 3 else "").split(",") if s.strip()}
joined = os.path.join(target, "joined-src")
shutil.rmtree(joined, ignore_errors=True)
shutil.copytree(os.path.join(base, "src/main/java"), joined,
                ignore=lambda d, names: [n for n in names if os.path.relpath(os.path.join(d, n),
                                         os.path.join(base, "src/main/java")) in left_out])
framework = os.environ.get("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")
if not (shutil.which("aapt") and os.path.isfile(framework)) and os.geteuid() == 0 and shutil.which("apt-get"):
    print("android_prep: apt-get install aapt android-framework-res", flush=True)
    env = dict(os.environ, DEBIAN_FRONTEND="noninteractive")
    subprocess.check_call(["apt-get", "update", "-qq"], env=env)
    subprocess.check_call(["apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"], env=env)
if not (shutil.which("aapt") and os.path.isfile(framework)):
    sys.exit("android_prep: needs Debian packages aapt and android-framework-res")

A = "{http://schemas.android.com/apk/res/android}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", "http://schemas.android.com/tools")

def pkg_of(manifest):
    return ET.parse(manifest).getroot().get("package")

FIXES_VALUES = [(re.compile(r'<id\s+name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
                (re.compile(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>'), r'<attr name="\1"/>'),
                (re.compile(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>'), r'<attr name="\1"/>')]
FIXES_OTHER = [(re.compile(r'"@id/'), '"@+id/')]      # aapt v1 wants @+id for forward references

def fix_res(res_dir):
    for d in os.listdir(res_dir):
        fixes = FIXES_VALUES if d.startswith("values") else FIXES_OTHER
        for f in os.listdir(os.path.join(res_dir, d)):
            p = os.path.join(res_dir, d, f)
            if f.endswith(".xml"):
                s = t = open(p, encoding="utf-8").read()
                for rx, rep in fixes:
                    t = rx.sub(rep, t)
                if t != s:
                    open(p, "w", encoding="utf-8").write(t)

def unpack(list_file, classes_dir):
    os.makedirs(classes_dir, exist_ok=True)
    dirs = []
    if os.path.isfile(list_file):
        for aar in filter(None, open(list_file).read().strip().split(os.pathsep)):
            d = os.path.join(target, "aars", os.path.basename(aar)[:-4])
            if not os.path.isdir(d):
                zipfile.ZipFile(aar).extractall(d)
                if os.path.isdir(os.path.join(d, "res")):
                    fix_res(os.path.join(d, "res"))
            libs = os.path.join(d, "libs")
            jars = [os.path.join(d, "classes.jar")] + \
                   ([os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else [])
            for jar in jars:
                if jar.endswith(".jar") and os.path.isfile(jar):
                    zipfile.ZipFile(jar).extractall(classes_dir)
            dirs.append(d)
    return dirs

main_aars = unpack(os.path.join(target, "aar-main.txt"), os.path.join(target, "classes"))
unpack(os.path.join(target, "aar-test.txt"), os.path.join(target, "test-classes"))

def merge_manifests(app_manifest, lib_dirs, out):
    root = ET.parse(app_manifest).getroot()
    app_pkg, app = root.get("package"), root.find("application")
    perms = {e.get(A + "name") for e in root.findall("uses-permission")}
    fq = lambda n, pkg: pkg + n if n and n.startswith(".") else n
    for e in app:
        if e.get(A + "name"):
            e.set(A + "name", fq(e.get(A + "name"), app_pkg))
    for d in lib_dirs:
        lroot = ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot()
        for e in lroot.findall("uses-permission"):
            if e.get(A + "name") not in perms:
                perms.add(e.get(A + "name"))
                root.insert(list(root).index(app), e)
        for e in (lroot.find("application") if lroot.find("application") is not None else []):
            name = fq(e.get(A + "name"), lroot.get("package"))
            if name:
                e.set(A + "name", name)
            same = [x for x in app if x.tag == e.tag and x.get(A + "name") == name] if name else []
            if same:   # e.g. Firebase's ComponentDiscoveryService: combine the meta-data
                have = {m.get(A + "name") for m in same[0].findall("meta-data")}
                same[0].extend(m for m in e.findall("meta-data") if m.get(A + "name") not in have)
            else:
                app.append(e)
    text = ET.tostring(root, encoding="unicode").replace("${applicationId}", app_pkg)
    open(out, "w", encoding="utf-8").write('<?xml version="1.0" encoding="utf-8"?>\n' + text)

manifest = os.path.join(target, "AndroidManifest.xml")
merge_manifests(os.path.join(base, "src/main/AndroidManifest.xml"), main_aars, manifest)
app_pkg = pkg_of(manifest)
app_res = os.path.join(target, "app-res")
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(base, "src/main/res"), app_res)
fix_res(app_res)
res_args = ["-S", app_res]          # leftmost -S wins: app, then the AARs in Maven's order
for d in main_aars:
    if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
        res_args += ["-S", os.path.join(d, "res")]

rdir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(rdir, ignore_errors=True)
os.makedirs(rdir)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
       *res_args, "-J", rdir, "--output-text-symbols", target, "-F", os.path.join(target, "streamcast.ap_")]
if os.path.isdir(os.path.join(base, "src/main/assets")):
    cmd += ["-A", os.path.join(base, "src/main/assets")]
print("android_prep:", " ".join(cmd), flush=True)
if subprocess.call(cmd):
    sys.exit(1)

def read_rtxt(path):     # "int[] styleable Foo { 0x.. }" / "int id bar 0x7f.." -> {(type, name): (jtype, value)}
    parts = (line.split(None, 3) for line in open(path, encoding="utf-8"))
    return {(p[1], p[2]): (p[0], p[3].strip()) for p in parts if len(p) == 4}

app_syms = read_rtxt(os.path.join(target, "R.txt"))
lib_syms = {}
for d in main_aars:
    p = pkg_of(os.path.join(d, "AndroidManifest.xml"))
    if p and p != app_pkg and os.path.isfile(os.path.join(d, "R.txt")):
        lib_syms.setdefault(p, set()).update(read_rtxt(os.path.join(d, "R.txt")))
for p, keys in lib_syms.items():
    by_type = {}
    for t, name in sorted(k for k in keys if k in app_syms):
        by_type.setdefault(t, []).append((name,) + app_syms[(t, name)])
    out = [f"package {p};\npublic final class R {{"]
    for t, fields in sorted(by_type.items()):
        out.append(f"  public static final class {t} {{")
        out += [f"    public static final {jt} {n} = {v};" for n, jt, v in fields]
        out.append("  }")
    os.makedirs(os.path.join(rdir, *p.split(".")), exist_ok=True)
    open(os.path.join(rdir, *p.split("."), "R.java"), "w").write("\n".join(out) + "\n}\n")

m = ET.parse(manifest).getroot()
open(os.path.join(rdir, *app_pkg.split("."), "BuildConfig.java"), "w").write(
    f'package {app_pkg};\npublic final class BuildConfig {{\n  public static final boolean DEBUG = true;\n'
    f'  public static final String APPLICATION_ID = "{app_pkg}";\n  public static final String BUILD_TYPE = "debug";\n'
    f'  public static final int VERSION_CODE = {m.get(A + "versionCode", "1")};\n'
    f'  public static final String VERSION_NAME = "{m.get(A + "versionName", "")}";\n}}\n')
print(f"android_prep: R.java for {app_pkg} + {len(lib_syms)} libraries, BuildConfig.java", flush=True)
