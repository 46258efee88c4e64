package hope.mad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.ScannedRobotEvent;

class TacticsTest
{
	private final Body body = new Body();
	private final Tactics tactics = new Tactics(body);

	/** A scan of the enemy straight east, 300 away, at the given tick. */
	private void scan(long time, double enemyEnergy, Bullet myBullet)
	{
		body.time = time;
		tactics.understand(new ScannedRobotEvent("enemy", enemyEnergy, Math.PI / 2, 300, 0, 0), myBullet);
	}

	@Test
	void predictionStopsOnTheTickTheWaveReachesTheSimulatedBody()
	{
		scan(0, 100, null);
		// power 3 from 300 east, 11 a tick: the front is 297 out at tick 3 and 308 at tick 4, while
		// the body, from standstill, drives 1 + 2 + 3 + 4 = 10 along the wave, barely farther away
		Wave wave = new Wave(true, new Point(400, 300), null, 0, 0, 3, -24, 1);
		Point end = tactics.new ClownMobile(1).exhaust(wave);
		assertEquals(10, end.distance(100, 300), 1.5);
	}

	@Test
	@SuppressWarnings("unchecked")
	void onlyOurLiveBulletsShadeTheEnemyWave() throws Exception
	{
		// the enemy's energy drops by 3 on the third scan: a wave from (400, 300) fired at tick 2
		scan(1, 100, null);
		scan(2, 100, null);
		scan(3, 97, null);
		// at tick 5 its front is 33 out; a power 3 bullet heading north-east from (360, 270) is
		// 40 out and crosses it within the tick
		Field field = Tactics.class.getDeclaredField("_shades");
		field.setAccessible(true);
		List<BullegonLegs> shades = (List<BullegonLegs>) field.get(tactics);
		scan(5, 97, new Bullet(Math.PI / 4, 360, 270, 3, "me", null, false, 1));
		assertEquals(0, shades.size());
		scan(5, 97, new Bullet(Math.PI / 4, 360, 270, 3, "me", null, true, 2));
		assertEquals(1, shades.size());
	}

	@Test
	void aShotSeenOnTheRoundsSecondScanLeavesLaterTurnsRunning()
	{
		// round 0, flattener on: the first scan has made no key yet for the wave that the second
		// scan's energy drop would start
		tactics.newRound();
		scan(1, 100, null);
		scan(2, 97, null);
		for (long t = 3; t < 40; t++)
		{
			scan(t, 97, null);
			tactics.cullWaves();
		}
	}
}
