# Run by Maven in generate-sources: unpacks the support library's aars (which Maven can't unpack),
# puts their classes in target/classes, and has Debian's aapt write R.java and the resource package.
set -e
cd target
res=""
for aar in aars/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] && res="$res -S $dir/res"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat \
  -J generated-sources/r -F resources.ap_
