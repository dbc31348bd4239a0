#!/usr/bin/env bash
# Starts the replacement backend (stubs/server) in the background on ports 443 and 80, stopping a previous one.
cd "$(dirname "$0")/.."
out=target/server
mkdir -p $out/classes
if [ -f $out/pid ] && kill "$(cat $out/pid)" 2>/dev/null; then
    while kill -0 "$(cat $out/pid)" 2>/dev/null; do sleep 0.2; done
fi
if [ ! -s $out/cp.txt ] || [ pom.xml -nt $out/cp.txt ]; then
    args="dependency:build-classpath -Dmdep.outputFile=$out/cp.txt -DincludeGroupIds=com.google.code.gson,com.google.zxing"
    mvn -B -q -o $args >/dev/null || mvn -B -q $args || exit 1
fi
if [ ! -f $out/classes/.built ] || [ -n "$(find stubs/server -newer $out/classes/.built -name '*.java')" ]; then
    javac -nowarn -d $out/classes -cp "$(cat $out/cp.txt)" stubs/server/talvavo/server/*.java || exit 1
    touch $out/classes/.built
fi
nohup java -cp "$out/classes:$(cat $out/cp.txt)" talvavo.server.Server . > $out/server.log 2>&1 &
echo $! > $out/pid
for i in $(seq 100); do
    grep -q 'server ready' $out/server.log && echo "server pid $(cat $out/pid)" && exit 0
    kill -0 "$(cat $out/pid)" 2>/dev/null || break
    sleep 0.2
done
cat $out/server.log
exit 1
