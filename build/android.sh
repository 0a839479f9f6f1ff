#!/usr/bin/env bash
# Builds what Maven can't (run by exec-maven-plugin in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aar (classes into target/classes), packages the app's
# resources with theirs through Debian's aapt (target/app.apk for Robolectric, the library packages'
# R classes), and lays out the stand-in hosts under target/hosts: the files of stubs/hosts, their
# generated media, an update APK with its offer, a TLS key, a trust store and a hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qqo "$dir/classes.jar" -d "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then resources+=(-S "$dir/res"); fi
done
# Two AAR resources that the framework-res.apk of Debian's aapt can't read.
find "$target"/aar -path '*/res/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.apk"
# The app's own R.java is src/main/java/app/obtedex/personal/R.java, whose ids public.xml pins.
rm "$target/generated-sources/r/app/obtedex/personal/R.java"

hosts="$target/hosts"
rm -rf "$hosts"
mkdir -p "$hosts"
cp -r stubs/hosts/. "$hosts/"
# Media whose bytes tell every position apart (up to 6.9 MB), so that a misplaced range shows. Audio is 8 kHz mono
# PCM in a WAV file, which the player reads without a codec; video is bytes no decoder takes.
media() { python3 - "$hosts/$1" "$2" "$3" <<'PY'
import os, struct, sys
path, size, audio = sys.argv[1], int(sys.argv[2]), sys.argv[3] == "audio"
os.makedirs(os.path.dirname(path), exist_ok=True)
block = "".join(f"{i}\n" for i in range(1, 1_000_000)).encode()
data = (block * (size // len(block) + 1))[:size - 44 if audio else size]
header = b"RIFF" + struct.pack("<I", size - 8) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 16000, 2, 16) + b"data" + struct.pack("<I", len(data))
open(path, "wb").write((header if audio else b"") + data)
PY
}
media rr1---stub.googlevideo.com/audio/audioTrack1.m4a 3500000 audio
media rr1---stub.googlevideo.com/audio/audioTrack1.webm 2000000 audio
media rr1---stub.googlevideo.com/audio/videoTrack2.m4a 1500000 audio
media rr1---stub.googlevideo.com/video/videoTrack2-720.mp4 2500000 video
media rr1---stub.googlevideo.com/video/videoTrack2-360.mp4 900000 video
media whole.googlevideo.com/audio/wholeAudio3.m4a 2200000 audio
media rr1---stub.googlevideo.com/audio/longTrack05.m4a 24000000 audio

# The update: a package archive of the app with a higher version code, and the offer naming it.
update="$target/update"
rm -rf "$update"
mkdir -p "$update" "$hosts/updates.example/downloads"
cat > "$update/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.obtedex.personal"
    android:versionCode="5" android:versionName="0.1.4">
  <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/>
  <application/>
</manifest>
XML
apk="$hosts/updates.example/downloads/obtedex-0.1.4.apk"
aapt package -f -M "$update/AndroidManifest.xml" -I "$framework" -F "$apk"
cat > "$hosts/updates.example/downloads/android-update.json" <<JSON
{"packageName":"app.obtedex.personal","versionCode":5,"versionName":"0.1.4","minSdk":26,
 "apkPath":"/downloads/obtedex-0.1.4.apk","bytes":$(stat -c %s "$apk"),"sha256":"$(sha256sum "$apk" | cut -d' ' -f1)",
 "notes":{"en":"Served by the local update host.","ko":"로컬 업데이트 서버가 보낸 버전입니다.","ja":"ローカル更新サーバーの版です。"}}
JSON

# Every host folder is this machine, with one self-signed certificate that the JVM's trust store holds.
names=$(cd "$hosts" && ls -d */ | tr -d / | tr '\n' ' ')
echo "127.0.0.1 $names" > "$hosts/hosts.txt"
keytool -genkeypair -alias hosts -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-hosts \
  -ext "SAN=$(printf 'dns:%s,' $names | sed 's/,$//')" -keystore "$hosts/server.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias hosts -keystore "$hosts/server.p12" -storepass changeit -file "$hosts/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias hosts -file "$hosts/server.crt" -keystore "$hosts/trust.p12" \
  -storetype PKCS12 -storepass changeit 2>/dev/null
