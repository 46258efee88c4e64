package hope.mad;

import java.awt.geom.Rectangle2D;

/**
 * HadMatter outside a battle, at (100, 300) on an 800x600 field, facing north and standing still
 * in round 0 at the given time: the getters that Stick, Tactics and Helpers read return these values.
 */
class Body extends HadMatter
{
	static
	{
		// as run() sets them
		PLAY_WIDTH = 800 - 36.0;
		PLAY_HEIGHT = 600 - 36.0;
		MAX_DIST = Math.sqrt(PLAY_WIDTH * PLAY_WIDTH + PLAY_HEIGHT * PLAY_HEIGHT);
		arena = new Rectangle2D.Double(18.0, 18.0, PLAY_WIDTH, PLAY_HEIGHT);
	}

	double energy = 100;
	long time;

	@Override
	public double getX()
	{
		return 100;
	}

	@Override
	public double getY()
	{
		return 300;
	}

	@Override
	public double getHeadingRadians()
	{
		return 0;
	}

	@Override
	public double getVelocity()
	{
		return 0;
	}

	@Override
	public double getEnergy()
	{
		return energy;
	}

	@Override
	public long getTime()
	{
		return time;
	}

	@Override
	public int getRoundNum()
	{
		return 0;
	}
}
