#!/usr/bin/env bash
# Builds the robot's jar, lays out a Robocode home in target/robocode (its robots/ holds that jar
# and the sample robots) and runs battles/duel.battle there with Robocode's own main.
# Headless by default, then prints the results table; with --window, in Robocode's window.
set -euo pipefail
cd "$(dirname "$0")"
profile= display=-nodisplay
if [ "${1:-}" = --window ]; then profile=-Pwindow display=; fi
mvn -q -B package -DskipTests $profile dependency:build-classpath \
	-Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
home=target/robocode
mkdir -p $home/robots
cp target/hadmatter-1.0.jar "$(tr : '\n' <<<"$cp" | grep robocode.samples)" $home/robots/
cd $home
rm -f results.txt
java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
	-Djava.security.manager=allow -cp "$cp" robocode.Robocode \
	-battle ../../battles/duel.battle -results results.txt $display
cat results.txt
