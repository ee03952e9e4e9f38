#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml):
1. unzips the classes of each AAR dependency into target/classes (test AARs into target/test-classes);
2. compiles the AARs' resources and the SDK's own with aapt2, links them into target/resources.ap_ (the resource
   APK that Robolectric loads) and compiles the generated R classes into target/classes;
3. copies src/main/java and stubs/main/java into target/src, less the patterns given as the first argument."""
import fnmatch, glob, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
OWN_PACKAGES = ["at.privatra.sdk.token", "at.privatra.sdk.bluetooth"]


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), result.stdout, result.stderr))


def unpack_classes(aar_dir, out_dir):
    stamp = os.path.join(out_dir, ".aars-unpacked")
    aars = sorted(glob.glob(os.path.join(aar_dir, "*.aar")))
    key = "\n".join(os.path.basename(a) for a in aars)
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    os.makedirs(out_dir, exist_ok=True)
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    with z.open(name) as jar, zipfile.ZipFile(jar) as classes:
                        for entry in classes.namelist():
                            if entry.endswith("/") or entry == "META-INF/MANIFEST.MF" \
                                    or entry.startswith("META-INF/versions") or entry.endswith("module-info.class"):
                                continue
                            classes.extract(entry, out_dir)
    open(stamp, "w").write(key)


def rewrite_library_res(res):
    """Makes an AAR's res readable for Debian's aapt2 against framework-res.apk (API 29), see build-notes.md."""
    for d in glob.glob(os.path.join(res, "*-v3[1-9]*")):
        shutil.rmtree(d)
    macros = {}
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    for f in files:
        text = open(f, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for f in files:
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def compile_library_res(aar_dir, work):
    zips, packages = [], []
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        with zipfile.ZipFile(aar) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in z.namelist())
            if not has_res:
                continue
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res_zip = out + ".zip"
            if not os.path.exists(res_zip):
                shutil.rmtree(out, ignore_errors=True)
                for n in z.namelist():
                    if n.startswith("res/"):
                        z.extract(n, out)
                rewrite_library_res(os.path.join(out, "res"))
                run("aapt2", "compile", "--dir", os.path.join(out, "res"), "-o", res_zip)
        zips.append(res_zip)
    return zips, packages


def digest(paths):
    h = hashlib.sha256()
    for p in paths:
        for f in sorted(glob.glob(os.path.join(p, "**"), recursive=True)) if os.path.isdir(p) else [p]:
            if os.path.isfile(f):
                h.update(f.encode())
                h.update(open(f, "rb").read())
    return h.hexdigest()


def link_resources():
    work = os.path.join(TARGET, "aar-res")
    os.makedirs(work, exist_ok=True)
    zips, packages = compile_library_res(os.path.join(TARGET, "aars"), work)
    res = os.path.join(ROOT, "src", "main", "res")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(ROOT, "src", "main", "assets")
    key = digest([res, manifest, assets]) + "\n".join(zips)
    stamp = os.path.join(TARGET, ".resources-linked")
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    app_zip = os.path.join(TARGET, "app-res.zip")
    if os.path.isdir(res) and os.listdir(res):
        run("aapt2", "compile", "--dir", res, "-o", app_zip)
        zips = zips + [app_zip]
    gen = os.path.join(TARGET, "r-gen")
    shutil.rmtree(gen, ignore_errors=True)
    cmd = ["aapt2", "link", "-o", os.path.join(TARGET, "resources.ap_"), "-I", FRAMEWORK,
           "--manifest", manifest, "--auto-add-overlay", "--java", gen,
           "--extra-packages", ":".join(OWN_PACKAGES + sorted(set(packages)))]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for z in zips:
        cmd += ["-R", z]
    run(*cmd)
    classes = os.path.join(TARGET, "classes")
    run("javac", "-nowarn", "-encoding", "UTF-8", "-d", classes, *glob.glob(os.path.join(gen, "**", "R.java"), recursive=True))
    # R ids are constants inlined by the compilers: drop the SDK's compiled classes so that all of them are compiled again.
    for package in ["core", "bluetooth", "token", "ui"]:
        for f in glob.glob(os.path.join(classes, "at", "privatra", "sdk", package, "**", "*.class"), recursive=True):
            if not re.search(r"/R(\$[^/]*)?\.class$", f):
                os.remove(f)
    open(stamp, "w").write(key)


def to_regex(pattern):
    out = ""
    i = 0
    while i < len(pattern):
        if pattern.startswith("**", i):
            out += ".*"
            i += 2
        elif pattern[i] == "*":
            out += "[^/]*"
            i += 1
        else:
            out += re.escape(pattern[i])
            i += 1
    return re.compile(out + "$")


def copy_sources(excluded):
    # a pattern starting with '!' takes back into the build what an earlier pattern left out
    patterns = [(p.startswith("!"), to_regex(p.lstrip("!"))) for p in excluded]
    dest = os.path.join(TARGET, "src")
    wanted = {}
    for base in [os.path.join(ROOT, "src", "main", "java"), os.path.join(ROOT, "stubs", "main", "java")]:
        for f in glob.glob(os.path.join(base, "**", "*"), recursive=True):
            rel = os.path.relpath(f, base)
            verdicts = [back for back, p in patterns if p.match(rel)]
            if os.path.isfile(f) and (not verdicts or verdicts[-1]):
                wanted[rel] = f
    for f in glob.glob(os.path.join(dest, "**", "*"), recursive=True):
        if os.path.isfile(f) and os.path.relpath(f, dest) not in wanted:
            os.remove(f)
    for rel, f in wanted.items():
        out = os.path.join(dest, rel)
        if not os.path.exists(out) or os.path.getmtime(out) != os.path.getmtime(f) or os.path.getsize(out) != os.path.getsize(f):
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copy2(f, out)


if __name__ == "__main__":
    unpack_classes(os.path.join(TARGET, "aars"), os.path.join(TARGET, "classes"))
    unpack_classes(os.path.join(TARGET, "test-aars"), os.path.join(TARGET, "test-classes"))
    link_resources()
    copy_sources(" ".join(sys.argv[1:]).split())
