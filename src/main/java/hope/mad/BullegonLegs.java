/*
 * Polygon whose point count is the x array's length, tagged with the hash code of its parent wave.
 */
package hope.mad;

import java.awt.Polygon;

class BullegonLegs extends Polygon
{
	static final long serialVersionUID = 0;

	final int parent;
	boolean golden;

	BullegonLegs (int parent, int[] xPoints, int[] yPoints)
	{
		super(xPoints, yPoints, xPoints.length);
		this.parent = parent;
	}

	public boolean isChildOf(Wave wave)
	{
		return wave.hashCode() == parent;
	}
}
