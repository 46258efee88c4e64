/*
 * Runs three rounds against SittingDuck. HadMatter must win every round, deal some bullet damage,
 * and print nothing containing "Exception".
 */
package hope.mad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;

class StartTest
{
	@Test
	void loadedByRobocodeItBeatsSittingDuckEveryRound() throws Exception
	{
		Battle battle = Battle.run("sample.SittingDuck", 3, false);
		BattleResults me = battle.result("hope.mad.HadMatter");
		assertEquals(3, me.getFirsts());
		assertTrue(me.getBulletDamage() > 0);
		assertFalse(battle.console.toString().contains("Exception"), battle.console.toString());
	}
}
