package hope.mad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;

class StickTest
{
	private final Body body = new Body();
	private final Stick stick = new Stick(body);

	/** The power for our energy and a scan of the enemy straight east at the distance. */
	private double power(double energy, double enemyEnergy, double distance)
	{
		body.energy = energy;
		stick.update(new ScannedRobotEvent("enemy", enemyEnergy, Math.PI / 2, distance, 0, 0));
		return stick.calcBPower();
	}

	@Test
	void bulletPowerStepsDownWithEnergyRisesAtCloseRangeAndFitsTheKill()
	{
		assertEquals(1.5, stick.calcBPower(), 1e-9);

		assertEquals(1.5, power(100, 100, 600), 1e-9);
		assertEquals(0.7, power(15, 100, 600), 1e-9);
		assertEquals(0.3, power(10, 100, 600), 1e-9);
		assertEquals(0.1, power(5, 100, 600), 1e-9);
		assertEquals(0.1, power(2, 100, 600), 1e-9);

		assertEquals(3.0, power(100, 100, 36), 1e-9);
		assertEquals(2.015, power(100, 100, 300), 1e-3);
		// never above our energy plus 0.1
		assertEquals(2.6, power(2.5, 100, 36), 1e-9);

		// just enough for the enemy's energy: 6p - 2 damage above power 1, 4p below
		assertEquals(2.01, power(100, 10, 300), 1e-9);
		assertEquals(0.76, power(100, 3, 600), 1e-9);
	}

	@Test
	void binsSpreadEvenlyFromMinusOneToOne()
	{
		assertEquals(-1, stick.factorFromBin(0), 1e-9);
		assertEquals(0, stick.factorFromBin(Stick.HALF_BIN), 1e-9);
		assertEquals(0.5, stick.factorFromBin(126), 1e-9);
		assertEquals(1, stick.factorFromBin(Stick.BINS - 1), 1e-9);
	}

	@Test
	@SuppressWarnings("unchecked")
	void startRoundDropsTheOldestDataOncePastTheLimit() throws Exception
	{
		Field field = Stick.class.getDeclaredField("_datMap");
		field.setAccessible(true);
		Map<float[], Double> data = (Map<float[], Double>) field.get(null);
		data.clear();
		// round 0 at late ticks, then round 1 from tick 0: the limit itself is kept
		for (int i = 0; i < 400; i++) data.put(new float[] {0, 1000 + i}, 0.0);
		for (int i = 0; i < Stick.MAX_MAP_SIZE - 400; i++) data.put(new float[] {1, i}, 0.0);
		stick.startRound();
		assertEquals(Stick.MAX_MAP_SIZE, data.size());

		// one more drops all of round 0 and round 1's first 101 ticks
		data.put(new float[] {1, Stick.MAX_MAP_SIZE}, 0.0);
		stick.startRound();
		assertEquals(Stick.MAP_SHRINK_SIZE, data.size());
		assertTrue(data.keySet().stream().allMatch(k -> k[0] == 1 && k[1] >= 101));
	}
}
