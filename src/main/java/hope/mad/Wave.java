/*
 * Models one circular wave spreading from a fire point at the bullet speed that its power gives.
 * It answers whether a 36-unit box around a location lies fully inside the wave, touches it, or
 * has had its centre passed. It also converts between absolute angles and guess factors scaled by
 * the maximum escape angle and the orbit direction. Real waves can be paired with an observed
 * Bullet by speed and distance travelled. The constructor writes a weight into the last slot of
 * the key array it is given, so the caller's array is changed.
 */
package hope.mad;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Maintains data tags for an arbitrary wave (shell)
 */
class Wave {
	private final Point source = new Point();
	private final Point aimLoc = new Point();
	private final float[] knnKey;
	private final double absAngle;
	private final double mEA, power, velocity, minCrimp, maxCrimp, minOffset, maxOffset, aimAngle;
	private final long shotTime;
	private final int orbitDir;
    private final boolean isReal;
	private boolean isActive;
	
    Wave(boolean isReal, Point source, float[] knnKey, double fromAngle, double extraDist, double power, long shotTime, int orbitDir){       
	    // Fills in zero crimps, offsets from -1 to 1, no aim location and an aim angle of 0;
	    // aimLoc then stays at the origin.
	    this(isReal, source, knnKey, fromAngle, extraDist, power, shotTime, orbitDir, 0, 0, -1, 1, 1, null, 0);
    }
    
	Wave(boolean isReal, Point source, float[] knnKey, double fromAngle, double extraDist, double power, long shotTime, int orbitDir, double minCrimp, double maxCrimp, double minOffset, double maxOffset, int dir, Point aimLoc, double aimAngle){
	    this.isReal = isReal;
		this.source.setLocation(source);
		if(aimLoc != null)
			this.aimLoc.setLocation(aimLoc);
		this.aimAngle = aimAngle;
		this.knnKey = knnKey;
		absAngle = Utils.normalRelativeAngle(fromAngle);
		this.power = power;
		this.shotTime = shotTime; 
		this.orbitDir = orbitDir;
		this.minCrimp = minCrimp;
		this.maxCrimp = maxCrimp;
		this.minOffset = minOffset;
		this.maxOffset = maxOffset;
		velocity = Rules.getBulletSpeed(power);
		// The maximum escape angle is asin(8 / speed); for example, power 3 gives a speed of 20 -
		// 9 = 11 and asin(8/11), about 0.815 radians.
		mEA = Math.asin(Rules.MAX_VELOCITY / velocity);
		isActive = true;
		
		/**
		 * Adjusts waves accuracy by vector coefficients
		 */
		if(this.knnKey != null)
			this.knnKey[this.knnKey.length - 1] = this.isReal ? 1f : 0.9618f; 
	}
		
	boolean contains(Point location, long time) {
		// The wave radius is elapsed ticks times speed, e.g. 10 ticks at 11 gives 110.
		double dist = (time - shotTime) * velocity;
		Ellipse2D wave = new Ellipse2D.Double(source.getX() - dist, source.getY() - dist, 2.0 * dist, 2.0 * dist);
		// The box is 36 by 36, centred on the location.
		Rectangle2D box = new Rectangle2D.Double(location.getX() - 18, location.getY() - 18, 16 + 20, 16 + 20);
		// True only when the whole box lies within the circle, while contacts needs only some
		// overlap.
		return wave.contains(box);
	}	
	
	boolean contacts(Point location, long time) {
		double dist = (time - shotTime) * velocity;
		Ellipse2D wave = new Ellipse2D.Double(source.getX() - dist, source.getY() - dist, 2.0 * dist, 2.0 * dist);
		Rectangle2D box = new Rectangle2D.Double(location.getX() - 18, location.getY() - 18, 16 + 20, 16 + 20);
		return wave.intersects(box);
	}	
	
	/**
	 * The tag shell has broken the center point
	 */
	boolean breaks(Point location, long time) {
		// Compares the radius with the distance to the centre point alone, ignoring the box size.
		return (time - shotTime) * velocity >= location.distance(source);
	}
	
	double ttI(Point location, long time){
		double dist = location.distance(source);
		// Ticks left until the wave reaches the location, negative once it has passed; e.g.
		// distance 220, speed 11, 10 ticks elapsed gives 20 - 10 = 10.
		return (dist / velocity) - (time - shotTime);
	}
	
	double getFactor(Point location) {
	    // atan2(dx, dy) gives a heading with 0 pointing up; the offset from the firing angle is
	    // normalised, divided by mEA, signed by orbitDir and clamped, so an offset of 0.4 with mEA
	    // 0.815 and orbitDir -1 gives about -0.49.
	    return Helpers.clamp(Utils.normalRelativeAngle(Utils.normalRelativeAngle(Math.atan2(location.getX() - source.getX(), location.getY() - source.getY())) - absAngle) / mEA * orbitDir, -1.0, 1.0);
	}
	
	double getFactor(double angle) {
	    return Helpers.clamp(Utils.normalRelativeAngle(angle - absAngle) / mEA * orbitDir, -1.0, 1.0);
	}
	
	double getScaledFactor(Point location) {
		// Divides by the product of mEA and orbitDir instead of multiplying by orbitDir
		// afterwards.
		double dA = Utils.normalRelativeAngle(Math.atan2(location.getX() - source.getX(), location.getY() - source.getY()) - absAngle);
		return Helpers.clamp(dA / (mEA * orbitDir), -1.0, 1.0);
	}
	
	double getScaledFactor(double angle) {
		double dA = Utils.normalRelativeAngle(angle - absAngle);
		return Helpers.clamp(dA / (mEA * orbitDir), -1.0, 1.0);
	}
	
	double angleFromFactor(double factor) {
	    // Reverses getFactor for an unclamped factor, returning an angle in [0, 2π).
	    return Utils.normalAbsoluteAngle(factor * orbitDir * mEA + absAngle);
	}
	
	boolean matches(Bullet bullet, long time){
	    // A wave that is not real never matches; a real one matches when the speeds differ by
	    // under 0.15 and the bullet's distance from the source is within two ticks of travel of
	    // the wave radius.
	    return !isReal ? false : Math.abs(velocity - bullet.getVelocity()) < .15 && Math.abs((time - shotTime) * velocity - distTo(bullet.getX(), bullet.getY())) < velocity * 2;
	}
	
	/**
	 * @return The angle from the wave's origin point to the current location
	 */
	double angleTo(Point target) {
		return Math.atan2(target.getX() - source.getX(), target.getY() - source.getY());
	}
	
	double distTo(Point target) {
	    return source.distance(target);
	}
	
	double distTo(double x, double y){
	    return Math.sqrt((x - source.getX()) * (x - source.getX()) + (y - source.getY()) * (y - source.getY()));
	}
	
	void deactivate() {
		isActive = false;
	}
	
	boolean isActive() {
		return isActive;
	}
	
	float[] getKey() {
		return knnKey;
	}
	
    boolean isReal() {
        return isReal;
    }
	
	double mEA (){
		return mEA;
	}
		
	double orbitDir (){
		return orbitDir;
	}
	
	double getX() {
		return source.getX();
	}
	
	double getY() {
		return source.getY();
	}
	
	double bPower() {
		return power;
	}
	
	double velocity() {
		return velocity;
	}
	
	double sourceX() {
		return source.getX();
	}
	
	double sourceY() {
		return source.getY();
	}
	
	long fireTime() {
		return shotTime;
	}
	
	public int hashCode() {
		// Combines the source hash with the XOR of the hash of every key element.
		int code = source.hashCode();
		for (float i : knnKey) {
			code ^= Float.hashCode(i);
		}
		return code;
	}
	
	void paintShell(Graphics2D g, long time) {
		double dist = (time - shotTime) * velocity;
		g.setColor(new Color(255, 210, 210));
		g.draw(new Ellipse2D.Double(source.getX() - dist, source.getY() - dist, 2.0 * dist, 2.0 * dist));
	}
	
	void paintBullet(Graphics2D g, long time){
	    double dist = (time - shotTime) * velocity;
	    g.setColor(Color.CYAN);
	    // The shot point is the source projected along aimAngle by the current radius.
	    Point shot = Helpers.project(source, dist, aimAngle);
	    g.draw(new Line2D.Double(shot.getX(), shot.getY(), aimLoc.getX(), aimLoc.getY()));
	    g.draw(new Ellipse2D.Double(aimLoc.getX() - 2, aimLoc.getY() - 2, 4, 4));    
	}

}
