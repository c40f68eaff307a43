#!/bin/bash
# Starts an applet in its host, IcedTea-Web (javaws), against the screen server
# stand-in stubs/ScreenServer.java, after the README's build. Needs a display.
#	stubs/start.sh IMAGE [ActionImageUpdater|ImageUpdater] [zip]
set -e
image=$(realpath "$1")
applet=${2:-ActionImageUpdater}
cd "$(dirname "$0")/.."
if ! command -v javaws > /dev/null; then
	apt-get update
	apt-get install -y icedtea-netx
fi
port=5900
dir=$PWD/target/start
rm -rf "$dir"
mkdir -p "$dir"
# IcedTea-Web gives an unsigned applet no socket, so the jar is signed with a throwaway key.
keytool -genkeypair -keystore "$dir/key.p12" -storepass throwaway -alias start -dname CN=start -keyalg RSA -validity 1
jarsigner -keystore "$dir/key.p12" -storepass throwaway -signedjar "$dir/applet.jar" target/imageupdater-1.0.jar start
cat > "$dir/applet.jnlp" <<JNLP
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="file://$dir/">
	<information><title>$applet</title><vendor>local</vendor></information>
	<security><all-permissions/></security>
	<resources><jar href="applet.jar"/></resources>
	<applet-desc name="$applet" main-class="$applet" width="640" height="480">
		<param name="Port" value="$port"/>
		<param name="src" value="screen"/>
	</applet-desc>
</jnlp>
JNLP
java -cp target/classes ScreenServer "$port" screen "$image" $3 &
server=$!
trap 'kill $server' EXIT
sleep 1
javaws -Xtrustall -Xnofork "$dir/applet.jnlp"
