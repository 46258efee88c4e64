package hope.mad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HelpersTest
{
	@BeforeAll
	static void field()
	{
		new Body(); // sets the arena as run() does
	}

	@Test
	void stopDistanceSumsTheBrakingSteps()
	{
		assertEquals(12, Helpers.calcStopDist(8, 0), 1e-9);
		assertEquals(1, Helpers.calcStopDist(3, 0), 1e-9);
		assertEquals(0, Helpers.calcStopDist(0, 0), 1e-9);
	}

	@Test
	void findKNNKeepsTheNearestRows()
	{
		// only the middle of a key counts: here index 2
		float[] dat = {9, 9, 0, 0};
		float[][] set = {{0, 0, .5f, 1}, {0, 0, .1f, 1}, {0, 0, .4f, 1}, {0, 0, .2f, 1}, {0, 0, .3f, 1}};
		float[] scores = new float[set.length];
		float[][] nearest = Helpers.findKNN(2, dat, set, scores);
		assertEquals(Set.of(set[1], set[3]), Set.of(nearest));
		for (int i = 0; i < nearest.length; i++) assertEquals(nearest[i][2], scores[i], 1e-6);

		// a set shorter than k comes back whole
		assertEquals(Set.of(set[0], set[1]), Set.of(Helpers.findKNN(5, dat, new float[][] {set[0], set[1]}, scores)));
	}

	@Test
	void wallSpaceIsTheWayToTheWallAheadOverTheDiagonal()
	{
		Point centre = new Point(400, 300);
		double diagonal = HadMatter.MAX_DIST;
		assertEquals(281.99 / diagonal, Helpers.calcWallSpace(centre, 0), 1e-6);
		assertEquals(381.99 / diagonal, Helpers.calcWallSpace(centre, Math.PI / 2), 1e-6);
		assertEquals(281.99 * Math.sqrt(2) / diagonal, Helpers.calcWallSpace(centre, Math.PI / 4), 1e-6);
		// south and west are measured to the field's edge itself
		assertEquals(300 / diagonal, Helpers.calcWallSpace(centre, Math.PI), 1e-6);
		assertEquals(400 / Math.cos(0.2) / diagonal, Helpers.calcWallSpace(centre, 0.2 - Math.PI / 2), 1e-6);
	}

	@Test
	void wallSmoothTurnsAlongTheWallAheadEitherWay()
	{
		// nothing ahead: the heading stays
		assertEquals(0.5, Helpers.wallSmooth(new Point(400, 300), 0.5, 1, 1), 1e-9);

		// heading north at the top wall: east one way, west the other
		Point top = new Point(400, 540);
		double east = Helpers.wallSmooth(top, 0, 1, 1);
		assertTrue(east > 0.5 && east < Math.PI / 2, "" + east);
		assertEquals(2 * Math.PI - east, Helpers.wallSmooth(top, 0, 1, -1), 1e-9);

		// heading north-east into the top right corner: south along the right wall, or west along the top
		Point corner = new Point(740, 540);
		double south = Helpers.wallSmooth(corner, Math.PI / 4, 1, 1);
		assertTrue(south > Math.PI / 2 && south < Math.PI, "" + south);
		double west = Helpers.wallSmooth(corner, Math.PI / 4, -1, 1);
		assertTrue(west > 1.5 * Math.PI && west < 2 * Math.PI, "" + west);
	}
}
