/*
 * Each test runs HadMatter against one sample robot and judges a job from the recorded turn
 * snapshots, the ranked results or the robot's console. The radar and movement tests walk the
 * snapshots. The gun test uses results and console counts. The paint test reads the graphics calls
 * recorded for each turn.
 */
package hope.mad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/**
 * One battle for each of HadMatter's jobs, with the robot loaded by Robocode from its robots/
 * folder.
 */
class JobsTest
{
	/** What HadMatter printed after "label: ", in order. */
	private static List<String> printed(Battle battle, String label)
	{
		List<String> values = new ArrayList<>();
		// The label becomes part of a regex, so it must not hold regex metacharacters. One word is
		// captured after it, so "GunDats: 42" yields "42".
		Matcher m = Pattern.compile(label + ": (\\w+)").matcher(battle.console);
		while (m.find()) values.add(m.group(1));
		return values;
	}

	@Test
	void radarStaysLockedOnSpinBot() throws Exception
	{
		Battle battle = Battle.run("sample.SpinBot", 2, false);
		int turns = 0, locked = 0;
		for (ITurnSnapshot t : battle.turns)
		{
			IRobotSnapshot me = t.getRobots()[0], enemy = t.getRobots()[1];
			// The first 20 turns of each round are not counted, and neither is any turn after
			// either robot has died.
			if (t.getTurn() < 20 || me.getState() == RobotState.DEAD || enemy.getState() == RobotState.DEAD) continue;
			// atan2(dx, dy) gives the bearing in Robocode's frame: 0 is north and angles grow
			// clockwise.
			double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
			turns++;
			// A turn counts as locked when the radar points within 45 degrees of the enemy.
			if (Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - bearing)) <= Math.PI / 4) locked++;
		}
		// At least 90% of the counted turns must be locked.
		assertTrue(turns > 0 && locked >= 0.9 * turns, locked + " of " + turns + " turns locked");
	}

	@Test
	void gunOutshootsWallsAndLearnsAcrossRounds() throws Exception
	{
		Battle battle = Battle.run("sample.Walls", 4, false);
		BattleResults me = battle.result("hope.mad.HadMatter"), enemy = battle.result("sample.Walls");
		// One GunDats value is expected per round, and each must be larger than the last.
		List<Integer> gunDats = printed(battle, "GunDats").stream().map(Integer::valueOf).collect(Collectors.toList());
		assertTrue(me.getFirsts() >= 3 && me.getBulletDamage() > enemy.getBulletDamage(),
				me.getFirsts() + " rounds won, bullet damage " + me.getBulletDamage() + " to " + enemy.getBulletDamage());
		assertEquals(4, gunDats.size(), gunDats.toString());
		for (int i = 1; i < gunDats.size(); i++) assertTrue(gunDats.get(i) > gunDats.get(i - 1), gunDats.toString());
	}

	@Test
	void movementDodgesFire() throws Exception
	{
		Battle battle = Battle.run("sample.Fire", 3, false);
		Set<String> shots = new HashSet<>(), hits = new HashSet<>();
		for (ITurnSnapshot t : battle.turns)
		{
			for (IBulletSnapshot b : t.getBullets())
			{
				// Owner index 1 is the enemy; explosion snapshots are not bullets in flight.
				if (b.getOwnerIndex() != 1 || b.isExplosion()) continue;
				// The set holds one id per bullet although the bullet shows up in many turns, and
				// the round keeps equal ids from different rounds apart.
				String id = t.getRound() + ":" + b.getBulletId();
				shots.add(id);
				if (b.getState() == BulletState.HIT_VICTIM) hits.add(id);
			}
		}
		// Fewer than one enemy bullet in three may hit.
		assertTrue(hits.size() * 3 < shots.size(), hits.size() + " of " + shots.size() + " bullets hit");
		assertEquals("true", printed(battle, "Flattener Enabled").get(0));
		List<String> surfDats = printed(battle, "SurfDats");
		// There is one SurfDats value per round, and the second and third must be above zero.
		assertTrue(surfDats.size() == 3 && Integer.parseInt(surfDats.get(1)) > 0 && Integer.parseInt(surfDats.get(2)) > 0,
				surfDats.toString());
	}

	@Test
	void paintingIsRecordedWhenPaintIsOn() throws Exception
	{
		Battle battle = Battle.run("sample.Fire", 1, true);
		int painted = 0, enabled = 0;
		for (ITurnSnapshot t : battle.turns)
		{
			IRobotSnapshot me = t.getRobots()[0];
			if (me.isPaintEnabled()) enabled++;
			// getGraphicsCalls is looked up on the snapshot's runtime class, so the interface does
			// not need to declare it.
			byte[] calls = (byte[]) me.getClass().getMethod("getGraphicsCalls").invoke(me);
			if (calls != null && calls.length > 0) painted++;
		}
		assertTrue(enabled > 0 && painted > 0, painted + " painted turns");
		assertFalse(battle.console.toString().contains("Exception"), battle.console.toString());
	}
}
