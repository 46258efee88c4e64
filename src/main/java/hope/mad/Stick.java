/*
 * Aims the gun by matching the current situation against stored waves from earlier shots. Each
 * scan, update refreshes the enemy state, retires waves and records where passing waves found the
 * enemy, then recomputes the reachable offset range. think then sets bullet power and the live
 * key, and aim turns the gun and schedules firing for the next tick. fire adds a real wave and
 * dryFire adds a virtual one. The static map keeps data across rounds and across instances, and
 * startRound trims it when it grows too large.
 */
package hope.mad;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Gun: aims by looking up the nearest recorded waves in a shared database and
 * firing at the bin with the highest accumulated danger.
 */
class Stick {
	/**
	 * Starting power; calcBPower lowers it for our low energy, raises it at short range, or
	 * replaces it to finish a weak enemy.
	 */
	static final double B_POWER_BASE = 1.5;
	static final double TIME_DECAY_CONST = .135;
	static final double DISPLAY_WIDTH = 220.0;
	static final double DISPLAY_HEIGHT = 112.0;

	static final double MAX_GUN_HEAT = Rules.getGunHeat(Rules.MAX_BULLET_POWER);
	static final float SPACER_CONST = 1f;
	static final float UNREAL_FACTOR = 1f;
	/**
	 * Bin 84 (HALF_BIN) is factor 0, and bins 0 and 168 are factors -1 and +1.
	 */
	static final int BINS = 169;
	static final int NUM_NEIGHBORS = 7;
	static final int HALF_BIN = 84;

	/**
	 * Trimming happens only in startRound: above 13000 entries the map is cut back to 12500.
	 */
	static final int MAX_MAP_SIZE = (int)13e3;
	static final int MAP_SHRINK_SIZE = (int)12.5e3;
	
	/**
	 * Keys are float arrays, so a HashMap matches them by identity, not content. The get in
	 * calcFiringAngle only works because the neighbors are the stored key arrays themselves. Each
	 * value is the scaled factor where the enemy was when that wave broke.
	 */
	private static final HashMap<float[], Double> _datMap = new HashMap<float[], Double>();

	private final List<Wave> _waves;
	private final List<Point2D> _futures;
	private final HadMatter body;
	private final Point myCenter, eCenter;
	
	private final double paintDangers[];
	/**
	 * The last three hit factors, oldest at index 0, shifted by chalkOneUp.
	 */
	private final double recentHits[];
	
	/**
	 * Scratch buffer handed to findKNN; calcFiringAngle reads distances[j] as the distance of
	 * neighbors[j].
	 */
	private final float distances[];
	
	/**
	 * Static, so the enemy's direction state carries over between rounds and instances.
	 */
	private static int eDir = 1;
	private static int eLatDir = 1; //the enemy's relative lateral direction
	private static int eAccel = 0;

	private ScannedRobotEvent eData;
	private float liveKey[];
	private double bPower = B_POWER_BASE, absBearingTo, latVelocity, velocity,
			wallSpace, revWallSpace, maxOffset, minOffset, maxCrimp, minCrimp;
	private long timeSinceDirChange;
	/**
	 * Set by aim to the next tick. isFireReady requires the current time to equal it, so a shot
	 * can only follow an aim from the tick before.
	 */
	private long fireTime;

	Stick(HadMatter body) {
		this.body = body;
		this.myCenter = new Point();
		this.eCenter = new Point();

		_waves = new ArrayList<>();
		_futures = new ArrayList<>();

		paintDangers = new double[BINS];
		recentHits = new double[3];
		distances = new float[MAX_MAP_SIZE];
	}

	/**
	 * Sorting by round number and then by tick puts the oldest keys first. For example, 13200
	 * entries drop the oldest 700, leaving 12500.
	 */
	void startRound() {
		_waves.clear();
		System.out.println("GunDats: "+_datMap.size());
		if (_datMap.size() > MAX_MAP_SIZE) {
			int removeSize = _datMap.size() - MAP_SHRINK_SIZE;
			List<float[]> rList = _datMap.keySet().stream().sorted((fs1,fs2)-> {
				int compare = Float.compare(fs1[0],fs2[0]);
				if (compare == 0) return Float.compare(fs1[1],fs2[1]);
				else return compare;
			}).limit(removeSize).collect(Collectors.toList());
			System.out.println("Removing: " + rList.size() + " gun datums");
			int removed = 0;
			for (float[] key : rList) removed += _datMap.remove(key) != null ? 1 : 0;
			System.out.println("Succeeded in removing: " + removed);
		}
	}
	
	boolean isFireReady() {
		return body.getGunHeat() == 0.0 && body.getGunTurnRemainingRadians() == 0.0 
				&& body.getEnergy() > bPower && body.getOthers() > 0 
				&& fireTime == body.getTime();
	}
	
	/**
	 * True on ticks when a real shot is blocked but could otherwise be taken, so virtual waves
	 * still collect data.
	 */
	boolean isDryFireReady() {
		return !isFireReady() && body.getEnergy() > bPower 
				&& body.getOthers() > 0;
	}
	
	Bullet fire() {
		// The origin is projected along the gun heading at the enemy's distance. A wave is only
		// recorded if the engine actually created a bullet.
		Point origin = Helpers.project(myCenter, eData.getDistance(), body.getGunHeadingRadians());
		Bullet b = body.setFireBullet(bPower);
		if (b != null) {
			_waves.add(new Wave(true, //
					myCenter, liveKey, absBearingTo, eData.getDistance(), //
					bPower, body.getTime(), eLatDir, //
					minCrimp, maxCrimp, minOffset, maxOffset, eDir, //
					origin, body.getGunHeadingRadians()));
		}
		return b;
	}
	
	void dryFire() {
		Point origin = Helpers.project(myCenter, eData.getDistance(), body.getGunHeadingRadians());
		_waves.add(new Wave(false, //
				myCenter, liveKey, absBearingTo, eData.getDistance(), //
				bPower, body.getTime(), eLatDir, //
				minCrimp, maxCrimp, minOffset, maxOffset, eDir, //
				origin, body.getGunHeadingRadians()));
	}
	
	void think() {
		// Power must come first, because calcLiveKey reads bPower for features 3 and 10.
		bPower = calcBPower();
		liveKey = calcLiveKey();
	}
	
	void aim(double velocity, double myHeading) {
		double absBearing = calcFiringAngle(velocity, myHeading);
		body.setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing - body.getGunHeadingRadians()));
		fireTime = body.getTime() + 1;
	}

	double calcFiringAngle(double velocity, double myHeading) {
		double dang;

		// With no data, aims from our projected next position toward the enemy's position one tick
		// ahead.
		if (_datMap.isEmpty()) {
			/*
			 * project the enemy's position one tick ahead along its heading.
			 */
			double[] futurePoint = Helpers.project(eCenter.getX(), eCenter.getY(),
					this.velocity, eData.getHeadingRadians());

			/*
			 * project our own position by the given velocity and heading.
			 */
			double[] myFuture = Helpers.project(myCenter.getX(), myCenter.getY(),
					velocity, myHeading);

			/*
			 * from there, project most of the enemy distance toward the
			 * enemy's projected position and aim at that point.
			 */
			double[] pnt = Helpers.project(myFuture[0], myFuture[1],
					.93 * eData.getDistance(),
					Math.atan2(futurePoint[0] - myFuture[0],
							futurePoint[1] - myFuture[1]));

			dang = Math.atan2(pnt[0] - myFuture[0], pnt[1] - myFuture[1]);
		} else {
			// Uses ceil(ln(1+n)) neighbors, capped at n. For example, n=1 gives 1 neighbor and
			// n=1000 gives 7.
			int numNeighbors = Math.min(
					(int) Math.ceil(Math.log1p(_datMap.size())), _datMap.size());

			float[][] neighbors = Helpers.findKNN(numNeighbors, liveKey,
					_datMap.keySet().toArray(size-> new float[size][]),distances);
			// The match width narrows with distance: at 400 it is about 1.7*0.045 ≈ 0.077 rad.
			double threshold = 1.7 * Math.atan(18.0 / eData.getDistance());

			int bestBin = HALF_BIN;
			double bestDanger = 0.0;
			boolean onePrev = false; //there was a successively high previous value

			/*
			 * Outer loop is bins,
			 * inner loop is neighbor danger waves.
			 */
			int i;
			for (i = 0; i < BINS; i++) {
				double binDanger = 0.0;

				double centeredAngle = liveAngleFromBin(i);

				for (int j = 0; j < neighbors.length; j++) {
					float[] arr = neighbors[j];

					double danger = _datMap.get(arr);
					double neighborAngle = liveAngleFromFactor(danger);
					double diff = Math.abs(Utils.normalRelativeAngle(centeredAngle
							- neighborAngle));

					if (diff < threshold) {
						// Each neighbor inside the window adds its key's last element divided by
						// its neighbor distance, so closer matches weigh more.
						binDanger += arr[arr.length - 1] / distances[j];
					}
				}

				// A strictly higher bin takes the lead. A tie marks a plateau, and the first lower
				// bin after a plateau moves the choice to the midpoint. For example, ties over
				// 40..44 and a drop at 45 give (40+45)/2 = 42.
				if (binDanger > bestDanger) {
					bestDanger = binDanger;
					bestBin = i;
					onePrev = false;
				} else if (binDanger == bestDanger) {
					// flat top: remember it so the middle of the peak can be taken
					onePrev = true;
				} else { // just went down
					if (onePrev) {
						// went up, then down, aim at mean of peak
						bestBin = (bestBin + i) / 2;
					}
					onePrev = false;
				}
				paintDangers[i] = binDanger;
			}
			// A plateau that lasts to the end picks the last bin. If every bin scores zero, all
			// bins tie at 0, so this also gives bin 168.
			if (onePrev) bestBin = BINS - 1; // edge case

			// The chosen bin is converted with plain escape-angle scaling, unlike liveAngleFromBin
			// used for scoring.
			double bestAngle = liveAngleFromBinVanilla(bestBin);

			double[] pnt = Helpers.project(myCenter.getX(), myCenter.getY(),
					0.93 * eData.getDistance(), bestAngle);
			// Clamps the target point 18 from each edge, matching a robot's half-width, before
			// measuring the angle from our own clamped next position.
			pnt[0] = Helpers.clamp(pnt[0], 18.0, 18.0 + HadMatter.PLAY_WIDTH);
			pnt[1] = Helpers.clamp(pnt[1], 18.0, 18.0 + HadMatter.PLAY_HEIGHT);

			double[] myFuture = Helpers.project(myCenter.getX(), myCenter.getY(),
					velocity, myHeading);
			myFuture[0] = Helpers.clamp(myFuture[0], 18.0, 18.0 + HadMatter.PLAY_WIDTH);
			myFuture[1] = Helpers.clamp(myFuture[1], 18.0, 18.0 + HadMatter.PLAY_HEIGHT);

			dang = Math.atan2(pnt[0] - myFuture[0], pnt[1] - myFuture[1]);
		}

		return dang;
	}

	void update(ScannedRobotEvent e) {
		eData = e;
		
		// Compares against the previous speed, so this must run before velocity is overwritten;
		// the sign gives +1 speeding up, -1 slowing, 0 steady.
		eAccel = (int) Math.signum(Math.abs(eData.getVelocity()) - Math.abs(velocity));
        velocity = eData.getVelocity();
		absBearingTo = Utils.normalRelativeAngle(body.getHeadingRadians() + eData.getBearingRadians());
		myCenter.setLocation(body.getX(),body.getY());
		eCenter.setLocation(myCenter.getX() + eData.getDistance() * Math.sin(absBearingTo),
				myCenter.getY() + eData.getDistance() * Math.cos(absBearingTo));
		
		timeSinceDirChange++;
		// eDir still holds the previous direction here, so a negative product means the enemy
		// reversed.
		if (eDir * velocity < 0.0) {
			// changed direction since last update
			timeSinceDirChange = 0;
		}
		latVelocity = velocity * Math.sin(eData.getHeadingRadians() - absBearingTo);

		// keep the previous directions while the speed is too small to tell
		eDir = Math.abs(velocity) < 0.1 ? eDir : Helpers.sign(velocity);
		eLatDir = Math.abs(latVelocity) <= 0.3 ? eLatDir : Helpers.sign(latVelocity);
		
		// wall space ahead of the enemy's movement direction, and behind it
		double wallAngle = (eData.getHeadingRadians() - ((eDir - 1) / 2) * Math.PI);
		wallSpace = Helpers.calcWallSpace(eCenter, wallAngle);
		double eDirRev = Utils.normalAbsoluteAngle(wallAngle + Math.PI);
		revWallSpace = Helpers.calcWallSpace(eCenter, eDirRev);
		
		// Runs after eCenter is updated, so waves are tested against the new enemy position.
		cullWaves();
		setMaxPosAndCrimps(e);
	}
	
	void setMaxPosAndCrimps(ScannedRobotEvent e) {
		// Points 0 and 1 give the offset range and points 2 and 3 the crimp range; each pair is
		// stored as min and max factors.
		Point2D[] pnts = Helpers.getMaxPosAndCrimps(body, e, eCenter, bPower, _futures);

		double dangeroffset0 = calcFactor(pnts[0], absBearingTo);
		double dangeroffset1 = calcFactor(pnts[1], absBearingTo);

		double dangercrimp0 = calcFactor(pnts[2], absBearingTo);
		double dangercrimp1 = calcFactor(pnts[3], absBearingTo);

		maxOffset = Math.max(dangeroffset0, dangeroffset1);
		minOffset = Math.min(dangeroffset0, dangeroffset1);

		maxCrimp = Math.max(dangercrimp0, dangercrimp1);
		minCrimp = Math.min(dangercrimp0, dangercrimp1);
	}
	
	double calcFactor(Point2D p, double bearing) {
		// At power 1.5, bullet speed is 15.5, so the max escape angle is asin(8/15.5) ≈ 0.542 rad.
		double maxEscapeAngle = Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower));
		double nBearOff = Utils.normalRelativeAngle(Math.atan2(p.getX() - 
				myCenter.getX(), p.getY() - myCenter.getY()) - bearing);

		// The sign follows eLatDir, so positive always means ahead of the enemy's lateral motion;
		// the result is clamped to [-1,1].
		return Helpers.clamp(nBearOff / maxEscapeAngle * eLatDir, -1.0, 1.0);
	}
	
	double calcBPower() {
		double p = B_POWER_BASE;
		
		if (eData == null) return p;

		// lowish energy
		double en = body.getEnergy(); 
		// Power drops in tiers: 0.7 below 18 energy, 0.3 below 12, 0.1 below 7, and a flat 0.1
		// below 3.
		if (en < 18.0) {
			p -= .8;
			if (en < 12.0) {
				p -= .4;
				if (en < 7.0) {
					p -= .2;
					if (en < 3.0) {
						p = .1;
					}
				}
			}
		}

		double eDistance = eData.getDistance();

		// Close range pushes power toward 3. At distance 36 it reaches 3; at 300 the factor is
		// 0.464, giving 1.5+1.5*0.344 ≈ 2.02. Beyond about 525 the max() adds nothing.
		if (eDistance < 569.0) {
			double factor = (eDistance - 36.0) / 569.0;

			// rise to max val

			p += (Rules.MAX_BULLET_POWER - p) * Math.max(0, 1 - Math.log1p(2 * factor));
		}

		// match power to the enemy's remaining energy.
		double enEnergy = eData.getEnergy();
		// Picks just enough power to finish the enemy. For example, 10 energy gives 2.01, whose
		// damage of 10.06 covers it, and 4 energy gives 1.01.
		if (enEnergy <= 1.2 * Rules.getBulletDamage(p) && enEnergy < 16.0) {
			p = ((enEnergy + 2.0) / 6.0)+.01;
			if (enEnergy <= 4.0) {
				p = (Math.max(0.1, enEnergy / 4.0))+.01;
			}
		}

		// Caps power at our energy plus 0.1.
		return Math.min(body.getEnergy() + .1, p);
	}
	
	void cullWaves() {
		for (Iterator<Wave> it = _waves.iterator(); it.hasNext();) {
			Wave w = it.next();

			// Waves whose contains test is true are dropped. An active wave that breaks is stored
			// once and then deactivated, so it is never recorded twice.
			if (w.contains(eCenter,body.getTime())) {
				it.remove();
			} else if (w.isActive() && w.breaks(eCenter,body.getTime())) {
				// record where the enemy was when this wave broke.
				
				storeWave(w);
				w.deactivate();
			}
		}
	}
	
	void storeWave(Wave w) {
		// Stores nothing once no enemies remain.
		if (body.getOthers() > 0) {
			final double factor = w.getScaledFactor(eCenter);
			_datMap.put(w.getKey(), factor);
		}
	}
	
	void chalkOneUp(Bullet b) {
		for (Wave w : _waves) {
			if (w.matches(b,body.getTime())) {
				// Shifts older hits toward index 0 and puts the newest hit factor in the last
				// slot.
				for (int i = 0; i < recentHits.length - 1; i++) {
					recentHits[i] = recentHits[i + 1];
				}
				recentHits[recentHits.length - 1] = w.getScaledFactor(Utils
						.normalRelativeAngle(b.getHeadingRadians()));
				return;
			}
		}
	}
	
	float[] calcLiveKey() {
		final float[] liveKey;

		final double currGunHeat = Rules.getGunHeat(bPower);
		
		liveKey = new float[18];

		// Round and tick sit in slots 0 and 1, where startRound's oldest-first sort reads them.
		liveKey[0] = body.getRoundNum();
		liveKey[1] = body.getTime();
		liveKey[2] = 1f * (float) (eCenter.distance(myCenter) / (HadMatter.MAX_DIST - 25.5));
		liveKey[3] = 1f * (float) (bPower / Rules.MAX_BULLET_POWER);
		liveKey[4] = 1f * (float) (latVelocity / Rules.MAX_VELOCITY);
		liveKey[5] = 1f * (float) (Math.abs(velocity) / Rules.MAX_VELOCITY);
		liveKey[6] = 1f * (float) ((eAccel + 1.0) / 2.0); //[-1,1] => [0,1]
		// Decays with time since the last reversal: 1 at 0 ticks and about 0.43 at 10 ticks.
		liveKey[7] = 1f * (float) (1.0 / (1.0 + TIME_DECAY_CONST * timeSinceDirChange));
		// Wall space is capped at 0.175, and 5.714 scales that cap to about 1.
		liveKey[8] = 1f * (float) (Math.min(wallSpace, .175) * 5.714);
		liveKey[9] = 1f * (float) (Math.min(revWallSpace, .175) * 5.714);
		// This is 0 at zero heat and at full heat for this power, and peaks at half heat.
		liveKey[10] = 1f * (float) Math.sin(body.getGunHeat() / currGunHeat * Math.PI);
		liveKey[11] = 1f * (float) (recentHits[0] + 1.0) * .25f; //[-1,1] => [0,.5]
		liveKey[12] = 1f * (float) (recentHits[2] + 1.0) * .25f; //[-1,1] => [0,.5]
		liveKey[13] = 1f * (float) ((minOffset + 1) * 0.5); //[-1,1] => [0,1]
		liveKey[14] = 1f * (float) ((maxOffset + 1) * 0.5); //[-1,1] => [0,1]
		liveKey[15] = 1f * (float) ((minCrimp + 1) * 0.5); //[-1,1] => [0,1]
		liveKey[16] = 1f * (float) ((maxCrimp + 1) * 0.5); //[-1,1] => [0,1]
		// The last slot of stored keys is what calcFiringAngle uses as each neighbor's weight.
		liveKey[liveKey.length - 1] = 0f; // the Danger value
		return liveKey;
	}
	
	double factorFromBin(int bin) {
		// Bin 126 gives (126-84)/84 = 0.5.
		return Helpers.clamp((bin - HALF_BIN) / ((double) HALF_BIN), -1.0, 1.0);
	}
	
	int binFromFactor(double factor) {
		// Inverse of factorFromBin: factor 0.5 gives 42+84 = 126.
		return ((int) Math.round(Helpers.clamp(factor, -1.0, 1.0)
				* HALF_BIN)) + HALF_BIN;
	}
	
	double liveAngleFromFactor(double factor) {
		// Scales the factor by the reachable offset on that side, so positive factors use
		// maxOffset and negative ones minOffset, keeping the angle inside the enemy's predicted
		// reach.
		double maxOffsetDiff = Math.abs(factor >= 0.0 ? maxOffset : minOffset);
		double clampCrimpDiff = Helpers.clamp(factor * maxOffsetDiff, -1.0, 1.0); 
		return Utils.normalAbsoluteAngle(absBearingTo + eLatDir * clampCrimpDiff 
				* Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower)));
	}
	
	double liveAngleFromBin(int bin) {
		double clampFactor = factorFromBin(bin);
		double maxOffsetDiff = Math.abs(clampFactor >= 0.0 ? maxOffset : minOffset);
		double clampCrimpDiff = Helpers.clamp(clampFactor * maxOffsetDiff, -1.0, 1.0); 
		return Utils.normalAbsoluteAngle(absBearingTo + eLatDir * clampCrimpDiff 
				* Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower)));
	}
	
	double liveAngleFromBinVanilla(int bin) {
		double clampFactor = factorFromBin(bin);
		return Utils.normalAbsoluteAngle(absBearingTo + eLatDir * clampFactor
				* Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower)));
	}
	
	void paint(Graphics2D g) {
		paintDangerCurve(g);
	}
	
	private void paintDangerCurve(Graphics2D g) {
		long time = body.getTime();
		// A floor of 0.01 keeps bar heights finite when every bin is zero.
		double maxPaintDanger = .01f;
		for (int i = 0; i < BINS; i++) {
			maxPaintDanger = Math.max(paintDangers[i],maxPaintDanger);
		}
		
		for (Wave w : _waves) {
			if (w.isReal()) w.paintBullet(g,time);
		}
		
		// draw danger curve
		g.setColor(Color.ORANGE.darker().darker());
		
		for (int i = 0; i < BINS; i++) {
			double d = paintDangers[i];
			// Each of the 169 bars is 220/169 ≈ 1.3 pixels wide.
			double w = DISPLAY_WIDTH/BINS;
			g.fill(new Rectangle2D.Double(i*w,0.0,w,DISPLAY_HEIGHT * (d / maxPaintDanger)));
		}
		
		g.setColor(Color.RED.darker().darker());
		// _futures is the list handed to Helpers.getMaxPosAndCrimps in setMaxPosAndCrimps, drawn
		// here as small marks.
		for (Point2D p : _futures) {
			g.fill(new Rectangle2D.Double(p.getX() - 2, p.getY() - 1, 5, 3));
		}
	}
}
