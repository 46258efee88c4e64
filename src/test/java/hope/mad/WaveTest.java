package hope.mad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;

import org.junit.jupiter.api.Test;

import robocode.Bullet;

class WaveTest
{
	private static final Point SOURCE = new Point(100, 100);

	@Test
	void breaksAtTheCentreBeforeItContainsTheWholeBody()
	{
		// power 3 travels 11 a tick; the centre is 200 away, the far corners of the body 218.7
		Wave wave = new Wave(true, SOURCE, null, 0, 0, 3, 0, 1);
		Point target = new Point(100, 300);
		assertFalse(wave.breaks(target, 18));
		assertTrue(wave.breaks(target, 19));
		assertFalse(wave.contains(target, 19));
		assertTrue(wave.contains(target, 20));
	}

	@Test
	void getFactorReversesAngleFromFactorOnEitherOrbit()
	{
		for (int orbit : new int[] {1, -1})
		{
			Wave wave = new Wave(true, SOURCE, null, 0.3, 0, 2, 0, orbit);
			for (double factor : new double[] {-1, -0.4, 0, 0.7, 1})
			{
				double angle = wave.angleFromFactor(factor);
				assertEquals(factor, wave.getFactor(angle), 1e-9);
				assertEquals(factor, wave.getFactor(Helpers.project(SOURCE, 300, angle)), 0.02);
			}
			// past the escape angle the factor stays at the edge of the orbit's side
			assertEquals(orbit, wave.getFactor(0.3 + 1.2), 1e-9);
		}
	}

	@Test
	void matchesOnlyARealWavesBulletNearItsFront()
	{
		// at tick 10 the front of a power 3 wave is 110 out
		Wave wave = new Wave(true, SOURCE, null, 0, 0, 3, 0, 1);
		Bullet atFront = new Bullet(0, 100, 210, 3, "enemy", null, true, 1);
		assertTrue(wave.matches(atFront, 10));
		assertFalse(new Wave(false, SOURCE, null, 0, 0, 3, 0, 1).matches(atFront, 10));
		assertFalse(wave.matches(new Bullet(0, 100, 210, 2, "enemy", null, true, 2), 10));
		assertFalse(wave.matches(new Bullet(0, 100, 240, 3, "enemy", null, true, 3), 10));
	}
}
