package hope.mad;

import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/*
 * Math methods and general helpers
 */
class Helpers
{
	/** The value of PI */
	public static final double PI = 3.14159265358979323846;
	/** Twice the value of PI */
	public static final double TWO_PI = 6.28318530717958648;
	/** PI / 2 */
	public static final double HALF_PI = PI / 2.0;
	/** PI / 4 */
	public static final double QUARTER_PI = PI / 4.0;
	/** 3 * PI / 2 */
	public static final double THREE_OVER_TWO_PI = 3.0 * PI / 2.0;

	// This is the number of divisions to use in the sine and cosine table. Powers of two work best
	// due to some bit manipulation techniques used in calculating the table lookup.
	private static final int TRIG_DIVISIONS = 8192;
	private static final int TRIG_HIGH_DIVISIONS = 131072;

	// This K value is used in the sine and cosine tables to find an angle given a specific table
	// index. If you change the TRIG_DIVISIONS value, this must also be changed
	private static final double K = TRIG_DIVISIONS / (2.0 * PI);

	// This K value is used by acos
	private static final double ACOS_K = 65535.0;

	// This K value is used by tan
	private static final double TAN_K = TRIG_HIGH_DIVISIONS / PI;

	// The tables used by sine and cosine
	private static final double[] sineTable = new double[TRIG_DIVISIONS];

	// The table used by tan
	private static final double[] tanTable = new double[TRIG_HIGH_DIVISIONS];

	// The table used by acos
	private static final double[] acosTable = new double[TRIG_HIGH_DIVISIONS];

	// Constructs the tables used by sine, cos, tan, acos and atan.
	static
	{
		// Sine table spans one full turn: index i is angle i / K, so entry 2048 of 8192 is PI / 2.
		for (int i = 0; i < TRIG_DIVISIONS; i++)
		{
			sineTable[i] = Math.sin(i / K);
		}

		// Tan entry i is angle i * PI / 131072; acos entry i is for value i / 65535 - 1, so
		// entries 0 to 131070 cover -1 to 1.
		for (int i = 0; i < TRIG_HIGH_DIVISIONS; i++)
		{
			tanTable[i] = Math.tan(i / TAN_K);
			acosTable[i] = Math.acos((i / ACOS_K) - 1.0);
		}
	}

	/**
	 * This method causes the static initializer to be run from a time known to be safe.
	 */
	public static final void init()
	{
		// just make sure we've done static init
		sineTable[0] = sineTable[0];
	}

	/**
	 * Returns the approximate sine of an angle in radians.
	 *
	 * @param angle
	 *           The angle (in radians) to return the sine for
	 *
	 * @return the sine of the given angle, in the range -1 &lt;= sine &lt;= 1
	 */
	public static final double sin(double angle)
	{
		// Adding 0.5 rounds to the nearest entry; adding a full table size makes the remainder
		// positive, and the mask wraps it, which needs a power-of-two size. Example: PI / 2 gives
		// 2048.5, then 10240, then 2048, and the entry is 1.
		return (sineTable[(int) ((((angle * K) + 0.5) % TRIG_DIVISIONS) + TRIG_DIVISIONS) & (TRIG_DIVISIONS - 1)]);
	}

	/**
	 * Returns the approximate cosine of an angle in radians
	 *
	 * @param angle
	 *           The angle (in radians) to find the cosine for
	 *
	 * @return the cosine of the given angle, in the range -1 &lt;= cos &lt;= 1
	 */
	public static final double cos(double angle)
	{
		// A quarter-table shift turns the sine lookup into cosine; angle 0 lands on entry 2048,
		// giving 1.
		return (sineTable[(int) ((((angle * K) + 0.5) % TRIG_DIVISIONS) + (TRIG_DIVISIONS * 1.25D)) &
				(TRIG_DIVISIONS - 1)]);
	}

	/**
	 * Returns the approximate tangent of an angle in radians
	 *
	 * @param angle
	 *           The angle (in radians) to find the tangent for
	 *
	 * @return the tangent of the given angle
	 */
	public static final double tan(double angle)
	{
		// The table covers 0 to PI, so the mask wraps angles by tan's period of PI.
		return (tanTable[(int) ((((angle * TAN_K) + 0.5) % TRIG_HIGH_DIVISIONS) + TRIG_HIGH_DIVISIONS) &
				(TRIG_HIGH_DIVISIONS - 1)]);
	}

	/**
	 * Returns the approximate arcsine of a value
	 *
	 * @param value
	 *           The value to find the arcsine for
	 *
	 * @return the arcsine of the given value, in the range -0.5 * PI &lt;= arcsin &lt;= 0.5 * PI
	 */
	public static final double asin(double value)
	{
		// Uses asin(x) = PI / 2 - acos(x), so the same -1 to 1 input range applies.
		return (HALF_PI - acos(value));
	}

	/**
	 * Returns the approximate value of a number raised to a power.
	 *
	 * @param base
	 *           The base value
	 *
	 * @param exponent
	 *           The exponent value
	 *
	 * @return the value of base ^ power
	 */
	public static final double pow(double base, double exponent)
	{
		// Works on the IEEE bit pattern of the base, scaled linearly by the exponent, so results
		// are only rough.
		final long tmp = Double.doubleToLongBits(base);
		final long tmp2 = (long) (exponent * (tmp - 4606921280493453312L)) + 4606921280493453312L;

		return (Double.longBitsToDouble(tmp2));
	}

	/**
	 * Returns the approximate arccosine of a value; the value must lie in -1 to 1.
	 *
	 * @param value
	 *           The value to find the arccosine for
	 *
	 * @return the arccosine of the given value, in the range 0 &lt;= acos &lt;= PI
	 */
	public static final double acos(double value)
	{
		// Example: value 0 gives index 65535 and PI / 2. Inputs beyond -1 or 1 index past the
		// table and throw.
		return (acosTable[(int) ((value * ACOS_K) + (ACOS_K + 0.5))]);
	}

	/**
	 * Returns the approximate arc tangent of a value
	 *
	 * @param value
	 *           The value to find the arc tangent for
	 *
	 * @return the arc tangent of the given value
	 */
	public static final double atan(double value)
	{
		// acos of 1 / sqrt(v*v + 1) gives the size of the angle; the sign of value restores its
		// side.
		return (value >= 0.0) ? acos(1 / sqrt((value * value) + 1.0)) : -acos(1 /
				sqrt((value * value) + 1.0));
	}

	/**
	 * Returns the approximate arc tangent of y / x
	 *
	 * @param y
	 *           The y coordinate
	 *
	 * @param x
	 *           The x coordinate
	 *
	 * @return the arc tangent of the given value
	 */
	public static final double atan2(double y, double x)
	{
		// acos(x / r) gives the angle from +x in 0 to PI, and the sign of y picks the half. When x
		// and y are both 0 the ratio is NaN, which casts to index 0 and yields PI.
		return (y >= 0.0) ? acos(x / sqrt((y * y) + (x * x))) : -acos(x / sqrt((y * y) +
				(x * x)));
	}

	/**
	 * Returns the square root of a value.
	 *
	 * @param value
	 *           The value to find the square root of
	 *
	 * @return the square root
	 */
	public static final double sqrt(double value)
	{
		return (Math.sqrt(value));
	}



	// k nearest entries of set to dat; scores receives their distances
	static final float[][] findKNN(int k, float[] dat, float[][] set, float[] scores)
	{
		// Returns at most k rows, in no sorted order; scores must hold at least that many slots.
		// An empty set returns at once and leaves scores unchanged.
		float[][] result = new float[Math.min(k, set.length)][];
		if (result.length == 0) return result;

		Arrays.fill(scores, 1);
		result[0] = set[0];
		scores[0] = euchKeyDist(dat, set[0]);
		float maxValue = scores[0];
		int maxLoc = 0;

		for (int i = 1; i < result.length; i++)
		{
			result[i] = set[i];
			float value = euchKeyDist(dat, set[i]);
			scores[i] = value;
			if (value > maxValue) { maxValue = value; maxLoc = i; }
		}

		// Each later row replaces the current worst of the kept rows, and the worst is then
		// searched for again.
		for (int i = k; i < set.length; i++)
		{
			float d = euchKeyDist(dat, set[i]);
			if (d < maxValue)
			{
				result[maxLoc] = set[i];
				scores[maxLoc] = d;
				maxValue = Float.NEGATIVE_INFINITY;
				for (int n = 0; n < k; n++)
				{
					if (scores[n] > maxValue)
					{
						maxValue = scores[n];
						maxLoc = n;
					}
				}
			}
		}

		return result;
	}

	static final float keyDist(float[] element, float[] key)
	{
		float dist = 0;
		// Sums absolute differences over index 2 up to but not including the last index of the
		// longer array; both arrays must reach that far. Example: length 6 uses indices 2, 3 and
		// 4.
		final int max = Math.max(element.length - 1, key.length - 1);
		for (int i = 2; i < max; i++)
		{
			dist += Math.abs(element[i] - key[i]);
		}
		return dist;
	}

	static final float euchKeyDist(float[] element, float[] key)
	{
		float dist = 0;
		// Same sum as keyDist.
		final int max = Math.max(element.length - 1, key.length - 1);
		for (int i = 2; i < max; i++)
		{
			dist += Math.abs(element[i] - key[i]);
		}
		return dist;
	}

	// recursive unforced distance stopping without overshoot
	static final double calcStopDist(double currentSpeed, double current)
	{
		// Speed drops by 2 each tick. Example: speed 8 adds 6, 4 and 2, giving 12; speed 3 gives
		// 1.
		if (currentSpeed <= 0) return current;
		double velocity = currentSpeed - 2;
		return calcStopDist(velocity, current + Math.max(0, velocity));
	}

	static final int sign(double val)
	{
		// Zero counts as positive.
		return val >= 0 ? 1 : -1;
	}
	static final double clamp(double num, double min, double max)
	{
		return Math.max(min, Math.min(num, max));
	}
	// get the target point projected from source in the target direction by radius
	static final double[] project(double sx, double sy, double dist, double ang)
	{
		// Headings run clockwise from north, so sin feeds x and cos feeds y.
		return new double[] {sx + Math.sin(ang) * dist,
		                     sy + dist * Math.cos(ang)};
	}

	static final Point project (Point source, double dist, double ang)
	{
		// Point stores ints, so the projected position is rounded to whole pixels.
		Point pro = new Point();
		pro.setLocation(source.getX() + Math.sin(ang) * dist,
				source.getY() + Math.cos(ang) * dist);
		return pro;
	}

	public static int[] projectInt(double sx, double sy, double dist, double ang)
	{
		// Casting truncates toward zero.
		return new int[] {(int) (sx + dist * Math.sin(ang)),(int) (sy + dist * Math.cos(ang))};
	}

	// rotate the angle in 0.01 rad steps towards turnDir until the point 165 ahead lies inside the arena
	static double wallSmoothSafe(Point src, int orient, double ang, int turnDir)
	{
		int i = 0;
		// Tries at most 313 steps of 0.01 rad, about half a turn; if no step fits, the last angle
		// tried is returned.
		while (!HadMatter.arena.contains(project(src, 165, ang)) && ++i < 314)
		{
			ang += .01 * turnDir;
		}
		return Utils.normalAbsoluteAngle(ang);
	}

	/**
	 * @param angle: absolute angle of bullet
	 * @return 0,1 scaled distance to nearest wall solution
	 */
	static double calcWallSpace(Point pos, double angle)
	{
		double posClamp;
		double negClamp;
		angle  = Utils.normalAbsoluteAngle(angle);

		if (angle < Math.PI)
		{
			// Distance along the heading to the right or left wall line; cos(PI / 2 - angle) is
			// sin(angle).
			posClamp = (HadMatter.PLAY_WIDTH + 17.99 - pos.getX()) / Math.cos(Math.PI * .5 - angle);
		}
		else
		{
			posClamp = (pos.getX()) / Math.cos(3 * Math.PI * .5 - angle);
		}
		angle = Utils.normalRelativeAngle(angle);

		if (Math.abs(Utils.normalRelativeAngle(angle)) < Math.PI * .5)
		{
			negClamp = (HadMatter.PLAY_HEIGHT + 17.99 - pos.getY()) / Math.cos(angle);
		}
		else
		{
			negClamp = pos.getY() / Math.cos(Math.PI - angle);
		}
		// Nearest wall hit along the heading, over MAX_DIST. Example: 764 x 564 arena, centre at
		// (400, 300), heading east: 381.99 / 949.6 ≈ 0.40.
		return (float) Math.abs((Math.min(posClamp, negClamp)) / HadMatter.MAX_DIST);
	}

	// form line in target direction; if it leaves the arena, turn away from the wall it crosses
	// precondition: not behind walls
	static double wallSmooth(Point src, double ang, int orient, int turnDir)
	{
		double trigAng;
		double resultAng = ang;

		// Outside the arena the look-ahead is projected backwards.
		int veloSign = HadMatter.arena.contains(src) ? 1 : -1;
		int turn = turnDir * orient;
		Point ahead = project(src, veloSign * HadMatter.MAX_DIST / 4, ang);

		boolean top = ahead.getY() > HadMatter.PLAY_HEIGHT;
		boolean bot = ahead.getY() < 17.99 * 2;
		boolean right = ahead.getX() > HadMatter.PLAY_WIDTH;
		boolean left = ahead.getX() < 17.99 * 2;

		// Full correction when touching a wall, none once the wall is a quarter of MAX_DIST away.
		// Example: space 0.1 gives 0.6.
		double wallSaturation = 1 - Math.min(1, Math.abs(calcWallSpace(src, Utils.normalAbsoluteAngle(ang))) * 4);

		// Extra turn of two thirds of the maximum turn rate beyond the wall-parallel heading.
		double vRate = (2 * Rules.MAX_TURN_RATE_RADIANS / 3);
		switch (turn)
		{
			case 1:
				// In a corner only one wall is kept, chosen by turn direction, so a single heading
				// applies.
				if (top && right) top = false;
				if (left && top) left = false;
				if (bot && left) bot = false;
				if (right && bot) right = false;

				if (top)
				{
					trigAng = Helpers.HALF_PI;
					resultAng += Utils.normalRelativeAngle(trigAng - ang + vRate) * wallSaturation;
				}
				else if (right)
				{
					trigAng = Helpers.PI;
					resultAng += Utils.normalRelativeAngle(trigAng - ang + vRate) * wallSaturation;
				}
				else if (bot)
				{
					trigAng = Helpers.THREE_OVER_TWO_PI;
					resultAng += Utils.normalRelativeAngle(trigAng - ang + vRate) * wallSaturation;
				}
				else if (left)
				{
					trigAng = Helpers.TWO_PI;
					resultAng += Utils.normalRelativeAngle(trigAng - ang + vRate) * wallSaturation;
				}
				break;
			case -1:
				if (top && right) right = false;
				if (left && top) top = false;
				if (bot && left) left = false;
				if (right && bot) bot = false;

				if (top)
				{
					trigAng = Helpers.THREE_OVER_TWO_PI;
					resultAng += Utils.normalRelativeAngle(trigAng - ang - vRate) * wallSaturation;
				}
				else if (right)
				{
					trigAng = 0.0;
					resultAng += Utils.normalRelativeAngle(trigAng - ang - vRate) * wallSaturation;
				}
				else if (bot)
				{
					trigAng = Helpers.HALF_PI;
					resultAng += Utils.normalRelativeAngle(trigAng - ang - vRate) * wallSaturation;
				}
				else if (left)
				{
					trigAng = Helpers.PI;
					resultAng += Utils.normalRelativeAngle(trigAng - ang - vRate) * wallSaturation;
				}
				break;
			// Any turn other than 1 or -1 returns the angle only normalized.
			default:
				System.out.println("quit it please");

		}
		return Utils.normalAbsoluteAngle(resultAng);
	}

	// turn the angle in 0.1 rad steps until the point 20 ahead lies inside the arena (at most 63 steps)
	public static final double wallSmoothSquare(Point2D src, Point2D target, double ang,
	                                            int turnDir, int orient)
	{
		int turn = turnDir * orient;
		int i = 0;
		// 63 steps of 0.1 rad is about one full turn; a negative orient checks the point behind.
		while (!HadMatter.arena.contains(project(src, 20 * orient, ang)) && i < 63)
		{
			ang = ang + .1 * turn;
			i++;
		}
		return ang;
	}
	public static Point2D project(Point2D pos, double force, double ang)
	{
		return new Point2D.Double(pos.getX() + Math.sin(ang) * force,
				pos.getY() + Math.cos(ang) * force);
	}

	// outputs maxPosLeft, maxPosRight, crimpLeft, crimpRight (0 to 3)
	static Point2D[] getMaxPosAndCrimps(AdvancedRobot self, ScannedRobotEvent target, Point bulletPos, double power, List<Point2D> results)
	{
		Point2D.Double primary = new Point2D.Double(bulletPos.getX(), bulletPos.getY());
		Point2D.Double orbital = new Point2D.Double(bulletPos.getX(), bulletPos.getY());
		double bulletSpeed = Rules.getBulletSpeed(power);
		// Own position one tick ahead at the current velocity; the bullet circles are centred
		// here.
		Point2D recent = Helpers.project(new Point2D.Double(self.getX(), self.getY()),
				self.getVelocity(), self.getHeadingRadians());
		Point2D crimpR = new Point2D.Double(bulletPos.getX(), bulletPos.getY()); // initialize these just to be safe
		Point2D crimpL = new Point2D.Double(bulletPos.getX(), bulletPos.getY());

		results.clear();
		// A target moving at speed 2 or less also counts its present spot.
		if (Math.abs(target.getVelocity()) <= 2) // nearly stopped: current position counts too
		{
			results.add(new Point2D.Double(bulletPos.getX(), bulletPos.getY()));
		}

		for (double direction = -1.0; direction <= 1.0; direction += 2.0)
		{
			Point2D predPos = new Point2D.Double(bulletPos.getX(), bulletPos.getY());
			double predVelo = target.getVelocity();

			double locAngle = Math.atan2(bulletPos.getX() - recent.getX(), bulletPos.getY() - recent.getY());

			double stopDistSign = Helpers.sign(target.getVelocity());
			double tickCount = -1.0;

			double locHead = locAngle - QUARTER_PI * 2.0 * stopDistSign;
			// Set to 1 once smoothing first bends the heading by more than 5 degrees, so crimp
			// points stop updating after that.
			int dummyNumClawTicks = 0;

			// advance until the bullet circle fully covers the predicted robot
			for (int gunTick = 1; gunTick < 100 && !new Ellipse2D.Double(recent.getX() - bulletSpeed * gunTick,
					recent.getY() - bulletSpeed * gunTick, 2 * bulletSpeed * gunTick, 2 * bulletSpeed * gunTick)
					.contains(new Rectangle2D.Double(predPos.getX() - 18, predPos.getY() - 18, 36, 36));
					gunTick = (int) Math.floor(tickCount))
			{
				// Accelerates by 1 toward direction, or brakes by 2 when moving against it, capped
				// at 8 either way.
				predVelo = Helpers.clamp(predVelo + direction *
						(direction * predVelo >= 0 ? 1 : 2), -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);
				predVelo = predVelo * stopDistSign < 0 ? predVelo * .5 : predVelo;
				stopDistSign = predVelo == 0 ? stopDistSign : Helpers.sign(predVelo);
				locHead = stopDistSign * Helpers.sign(Utils.normalRelativeAngle(locHead - locAngle));
				// Heading square to the line from the shooter, turned by PI when moving backwards.
				locHead = Utils.normalRelativeAngle(locAngle - QUARTER_PI * 2.0 * direction) + (stopDistSign < 0 ? Helpers.PI : 0);

				double stable = Helpers.wallSmoothSquare(predPos, recent, locHead,
						Helpers.sign(Utils.normalRelativeAngle(locHead - locAngle)), (int) direction);

				// within 5 degrees of the unsmoothed heading
				if ((Math.abs(Utils.normalRelativeAngle(locHead - stable)) <= 0.08726646259971647) &&
						dummyNumClawTicks == 0)
				{
					if (direction < 0)
					{
						crimpL.setLocation(predPos.getX(), predPos.getY());
					}
					else
					{
						crimpR.setLocation(predPos.getX(), predPos.getY());
					}
				}
				else dummyNumClawTicks = dummyNumClawTicks == 0 ? 1 : dummyNumClawTicks;

				predPos = Helpers.project(predPos, predVelo, stable);
				locAngle = Math.atan2(predPos.getX() -
						self.getX(), predPos.getY() - self.getY());

				// Results get every predicted position for both directions, left first.
				results.add(new Point2D.Double(predPos.getX(), predPos.getY()));
				tickCount += 1.0;
			}
			// The loop's last position is the farthest reach in that direction.
			if (direction == -1) primary.setLocation(predPos);
			else orbital.setLocation(predPos);
		}
		return new Point2D[] {primary, orbital, crimpL, crimpR};
	}

	// recursive unforced distance stopping without overshoot
	public static double stoppingDistABS(double currentSpeed, double current)
	{
		// Gives the same totals as calcStopDist, e.g. 12 for speed 8.
		double velocity = currentSpeed - 2;
		if (velocity <= 0) return current;
		return stoppingDistABS(velocity, current + velocity);
	}
}
