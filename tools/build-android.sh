#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# has copied every AAR to target/aars/<artifactId>.aar. cwd = project basedir.
set -euo pipefail
T=target; A=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk

# 0. unpack each AAR into target/aar/<artifactId>/
rm -rf $A
python3 -c 'import glob,os,zipfile
for f in glob.glob("target/aars/*.aar"): zipfile.ZipFile(f).extractall("target/aar/"+os.path.basename(f)[:-4])'

# 1. make the AAR resources digestible for aapt1; pin the app's resources to R.java's numbers
python3 tools/norm.py $(ls -d $A/*/res)
python3 tools/public.py src/main/java/com/welnotra/atool/R.java src/main/res $T/pub/values/public.xml

# 2. aapt1: resource apk + R.java for every library package that has an R.txt
RES=(); PKGS=()
for d in $A/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt1 refuses non-ASCII asset names (隐私政策.txt): it packs a copy without them, python adds them after
ASSETS=(); rm -rf $T/assets
[ -d src/main/assets ] && cp -r src/main/assets $T/assets && ASSETS=(-A $T/assets) \
  && python3 -c 'import os; [os.remove(os.path.join(r, f)) for r, _, fs in os.walk("target/assets") for f in fs if not f.isascii()]'
rm -rf $T/gen && mkdir -p $T/gen $T/classes
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res -S $T/pub "${RES[@]}" "${ASSETS[@]}" -F $T/res.ap_ -m -J $T/gen \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
python3 - <<'PY'
import os, zipfile
with zipfile.ZipFile('target/res.ap_', 'a') as z:
    for r, _, fs in os.walk('src/main/assets'):
        for f in fs:
            if not f.isascii(): z.write(os.path.join(r, f), 'assets/' + os.path.relpath(os.path.join(r, f), 'src/main/assets'))
PY
rm $T/gen/com/welnotra/atool/R.java          # the app's R is hand-written in src/main/java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)

# 3. AAR classes (classes.jar + libs/*.jar) onto the class path: extract into target/classes
python3 - "$A" "$T/classes" <<'PY'
import glob, sys, zipfile
a, out = sys.argv[1:]
for j in glob.glob(a + '/*/classes.jar') + glob.glob(a + '/*/libs/*.jar'):
    z = zipfile.ZipFile(j)
    z.extractall(out, [n for n in z.namelist() if n.endswith('.class') and not n.startswith('META-INF/') and n != 'module-info.class'])
PY

# 4. JNI libraries: the app's own (src/main/c) and the stand-ins (stubs/native), lib<name>.so each
JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p $T/native
for c in $(ls src/main/c/*.c stubs/native/*.c 2>/dev/null); do
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $T/native/lib$(basename "$c" .c).so "$c"
done
