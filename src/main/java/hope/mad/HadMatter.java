/*
 * Robocode duel robot that joins a Stick weapon to a Tactics movement and runs each turn as a
 * chain of custom events. run sizes the arena, builds both parts and registers conditions whose
 * priorities set the order of the stages. EndTurn has priority 1, so it comes last and calls
 * execute. Each scan feeds both parts, and the bullet last fired is passed to movement once, at
 * the next scan. Drive saves velocity and heading for the next Aim.
 */
package hope.mad;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.CustomEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

public class HadMatter extends AdvancedRobot
{
	static final boolean IS_MC = false;
	static final boolean IS_TC = false;

	static  Stick  weapon;
	static  Tactics movement;
	static  Rectangle2D arena;
	static  double PLAY_WIDTH;
	static  double PLAY_HEIGHT;
	static  double MAX_DIST;

	Bullet shot;
	double nextVel;
	double nextHead;

	long statTime;

	boolean enemySpotted = false;
	boolean newSurfWave;


	@Override
	public void run()
	{
		Helpers.init();
		// initialize constant dimensions
		PLAY_WIDTH = super.getBattleFieldWidth() - 36.0;
		PLAY_HEIGHT = super.getBattleFieldHeight() - 36.0;
		MAX_DIST = Math.sqrt(PLAY_WIDTH * PLAY_WIDTH + PLAY_HEIGHT * PLAY_HEIGHT);
		arena = new Rectangle2D.Double(18.0, 18.0, PLAY_WIDTH, PLAY_HEIGHT);

		// setup movement and aiming
		super.setAdjustGunForRobotTurn(true);
		// With both flags set, the radar turns independently of the gun and body, which the radar
		// lock in onScannedRobot relies on.
		super.setAdjustRadarForGunTurn(true);
		super.setAdjustRadarForRobotTurn(true);

		// cosmetics
		setColors(new Color(0x48, 0x75, 0x40),
		          new Color(0x0A, 0x4A, 0x40),
		          new Color(0x88, 0x80, 0x08));
		setBulletColor(Color.ORANGE.brighter());

		// combat assembly
		weapon = new Stick(this);
		movement = new Tactics(this);
		weapon.startRound();
		movement.newRound();

		// per-turn stages, ordered by event priority
		super.addCustomEvent(new Condition("Aim", 75)
		{
			public boolean test()
			{
				// Aim runs only on turns with a scan, and only while the gun heat is at most 0.21
				// or during the first 70 ticks.
				return enemySpotted &&
						(HadMatter.super.getGunHeat() <= 0.21 || HadMatter.super.getTime() < 70);
			}
		});

		super.addCustomEvent(new Condition("Think", 77)
		{
			public boolean test()
			{
				return true;
			}
		});
		super.addCustomEvent(new Condition("Fire", 88)
		{
			public boolean test()
			{
				return weapon.isFireReady();
			}
		});
		super.addCustomEvent(new Condition("DryFire", 88)
		{
			public boolean test()
			{
				return enemySpotted && weapon.isDryFireReady();
			}
		});
		super.addCustomEvent(new Condition("PlanRoute", 81)
		{
			public boolean test()
			{
				return true;
			}
		});
		super.addCustomEvent(new Condition("DisobeyRippling", 92)
		{
			public boolean test()
			{
				return true;
			}
		});

		super.addCustomEvent(new Condition("Drive", 80)
		{
			public boolean test()
			{
				return true;
			}
		});

		super.addCustomEvent(new Condition("EndTurn", 1)
		{
			public boolean test()
			{
				return true;
			}
		});

		// StatusEvent (99) comes before the bullet events (96) and scans (90), so onStatus clears
		// enemySpotted before a scan sets it again in the same turn.
		super.setEventPriority("ScannedRobotEvent", 90);
		super.setEventPriority("HitByBulletEvent", 96);
		super.setEventPriority("BulletHitBulletEvent", 96);
		super.setEventPriority("StatusEvent", 99);

	}

	@Override
	public void onCustomEvent(CustomEvent event)
	{
		switch (event.getCondition().getName())
		{
			case "Think":
				weapon.think();
				break;
			case "Aim":
				weapon.aim(nextVel, nextHead);
				break;
			case "Fire":
				shot = weapon.fire();
				break;
			case "DryFire":
				weapon.dryFire();
				break;
			case "DisobeyRippling":
				newSurfWave = movement.cullWaves();
				break;
			case "PlanRoute":
				movement.rescan(false);
				break;
			case "Drive":
				movement.behave();
				nextVel = super.getVelocity();
				// Keeps the value passed to Aim within plus or minus Rules.MAX_VELOCITY, which is
				// 8.
				nextVel = Helpers.clamp(nextVel, -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);
				nextHead = super.getHeadingRadians();

				break;
			case "EndTurn":
				super.execute();
		}

	}

	@Override
	public void onStatus(final StatusEvent e)
	{
		// No scan since the last status, so the radar spins without end until it finds the enemy
		// again.
		if (!enemySpotted)
		{
			super.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
		}
		enemySpotted = false;
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent e)
	{
		// Turns left by twice the gap between the radar and the enemy's bearing, so the beam
		// overshoots and sweeps back: a radar 0.1 rad right of the enemy turns 0.2 rad left.
		super.setTurnRadarLeftRadians(Utils.normalRelativeAngle((super.getRadarHeadingRadians() -
				(super.getHeadingRadians() + e.getBearingRadians())) * 2));
		enemySpotted = true;
		weapon.update(e);
		movement.understand(e, shot);
		// Cleared so that movement receives each fired bullet only once.
		shot = null;
	}

	@Override
	public void onBulletHit(BulletHitEvent event)
	{
		weapon.chalkOneUp(event.getBullet());
	}

	@Override
	public void onHitByBullet(final HitByBulletEvent event)
	{
		// true marks a bullet that hit this robot, and false in onBulletHitBullet marks one
		// stopped by a bullet collision.
		movement.storeBullet(event.getBullet(), true);
	}

	@Override
	public void onBulletHitBullet(final BulletHitBulletEvent event)
	{
		movement.storeBullet(event.getHitBullet(), false);
	}

	@Override
	public void onHitWall(final HitWallEvent event)
	{
	}

	@Override
	public void onPaint(final Graphics2D g)
	{
		weapon.paint(g);
		movement.paint(g);
	}
}
