package hope.mad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;

class TacticsTest
{
	private final Body body = new Body();
	private final Tactics tactics = new Tactics(body);

	/** A scan of the enemy straight east, 300 away, at the given tick. */
	private void scan(long time, double enemyEnergy)
	{
		body.time = time;
		tactics.understand(new ScannedRobotEvent("enemy", enemyEnergy, Math.PI / 2, 300, 0, 0), null);
	}

	@Test
	void predictionStopsOnTheTickTheWaveReachesTheSimulatedBody()
	{
		scan(0, 100);
		// power 3 from 300 east, 11 a tick: the front is 297 out at tick 3 and 308 at tick 4, while
		// the body, from standstill, drives 1 + 2 + 3 + 4 = 10 along the wave, barely farther away
		Wave wave = new Wave(true, new Point(400, 300), null, 0, 0, 3, -24, 1);
		Point end = tactics.new ClownMobile(1).exhaust(wave);
		assertEquals(10, end.distance(100, 300), 1.5);
	}
}
