/*
 * Steers this robot against a single enemy by wave surfing. Each scan stores a situation key, and
 * the next scan turns it into a wave, marked real when the enemy's energy fell by a legal bullet
 * power. cullWaves drops passed waves, picks the real wave hit soonest as surfWave, and gathers
 * its nearest stored keys from a static key-to-factor map. rescan needs that surfWave and those
 * neighbors: it simulates forward, reverse and stopping positions and sets desiredDir to the least
 * dangerous, which behave turns into turn and drive commands. Own bullets crossing a real wave's
 * front cast shades that can slow the robot, and bullet hits reach storeBullet, which records the
 * factor for the matching wave.
 */
package hope.mad;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

class Tactics {
    
    /**
     * Decay for time since the last direction change in calcKey: 1/(1+0.135*t), so t=10 gives
     * 1/2.35, about 0.43.
     */
    static final double TIME_DECAY_CONST = .135;
    /**
     * Written into the last key element of data stored from waves that broke without a bullet;
     * rescan multiplies angle offsets by that element, so a value below 1 widens the datum's
     * danger bump.
     */
    static final double UNREAL_FACTOR = 1-.0382;
    /**
     * rescan grows a square by 1 per step from half-size 1, so spc passes 3.49 only once
     * half-sizes 1, 2 and 3 all fit inside a shade.
     */
    static final double HALF_SHADE_REQ = 3.49;
    static final float SPACER_CONST = 1f;
    
    /**
     * MAX_MAP_SIZE is 1530 and newRound trims back to 1500; NUM_NEIGHBORS is capped by the map
     * size in cullWaves.
     */
    static final int NUM_NEIGHBORS = 37, FLATTENER_NEIGHBORS = 37, MAX_MAP_SIZE = (int) (1.02*1500), MAP_SHRINK_SIZE = MAX_MAP_SIZE-30;
    /**
     * Static, so data survives rounds; float[] keys hash and compare by identity, so two keys with
     * equal contents stay separate entries.
     */
    private static final HashMap<float[], Double> _datMap = new HashMap<>();
    
    private final HadMatter body;
    private final ArrayList<Wave> _waves;
    
    /**
     * Each shade holds its parent wave's hashCode and is dropped by cull once no wave with that
     * hashCode remains.
     */
    private final List<BullegonLegs> _shades;
    private final List<Bullet> _bullets;
    
    private final Point myCenter, eCenter, forwardPoint, revPoint, stopPoint, lastECenter;
    
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    private final float[] distances, lastHitFactors;
    
    private Wave surfWave;
    /**
     * laggingKeyInfo delays the key, bearing, distance and lateral direction by one scan so the
     * next wave is built from them.
     */
    private float[][] neighbors, laggingKeyInfo;
    private float[] storageKey;
    
    private double idealForward, absBearingTo, absBearingFrom, myVelocity, energy, eShotPower, eDist, wallSpace,
    revWallSpace, desiredHeading, myHeading, myLatVelocity, forwardDanger, revDanger, stopDanger, maxVel;
    
    /**
     * Static counters across rounds: eShots grows when a real wave passes or a bullet is stored,
     * eHits on each on-time hit.
     */
    private static long eShots, eHits, goldenShades;
    
    /**
     * dir is the last nonzero travel sign; desiredDir 0 means keep dir and hold or cap speed.
     */
    private static int desiredDir = 1, dir = -1, latDir = 1, desiredLatDir = 1, eSide = 1, accel, activeSurfID, timeSinceDirChange;
    
    private boolean useFlattener, stopped;
    
    Tactics(HadMatter body) {
        this.body = body;
        myCenter = new Point();
        eCenter = new Point();
        _waves = new ArrayList<>();
        forwardPoint = new Point();
        revPoint = new Point();
        stopPoint = new Point();
        distances = new float[MAX_MAP_SIZE];
        lastHitFactors = new float[3];
        Arrays.fill(lastHitFactors, .5f);
        lastECenter = new Point();
        
        _shades = new ArrayList<>();
        _bullets = new ArrayList<>();
    }
    
    /**
     * Resets per-round state and trims the static data map before the round starts.
     */
    void newRound() {
        
        energy = 100;
        _waves.clear();
        System.out.println("SurfDats: " + _datMap.size());
        // Sorting by key[0] then key[1] (round, then time) removes the oldest first: 1600 entries
        // give an excess of 100, leaving 1500.
        if (_datMap.size() > MAX_MAP_SIZE) {
            int excess = _datMap.size()-MAP_SHRINK_SIZE;
            List<float[]> shade = _datMap.keySet().stream().sorted((fs1, fs2) -> {
                int compare = Float.compare(fs1[0], fs2[0]);
                if (compare == 0)
                    return Float.compare(fs1[1], fs2[1]);
                return compare;
            }).limit(excess).collect(Collectors.toList());
            System.out.println("Removing: " + shade.size() + " surf datums");
            int removed = 0;
            for (float[] fs : shade)
                removed += _datMap.remove(fs) != null ? 1 : 0;
            System.out.println("Succeeded in removing: " + removed);
        }
        // flattener is on if the enemy hitrate lies within a narrow band, and always in the first round
        float rate;
        // && binds tighter than ||, so round 0 or below enables the flattener by itself; otherwise
        // e.g. 20 hits in 130 shots (0.154) enables it from round 4.
        useFlattener = ((rate=(float)eHits/(float)Math.max(1, eShots)) > .131618f) && rate < .17 && body.getRoundNum() >= 4
                || body.getRoundNum() <= 0;
        System.out.println("Enemy Shot Success Rate: " + ((float)eHits/(float)Math.max(1, eShots)));
        System.out.println("Flattener Enabled: " + useFlattener);
    }
    
    /**
     * Sets desiredDir and a speed cap from surf danger; without a surf wave, neighbors or data it
     * only keeps away from the enemy and the walls.
     */
    void rescan(boolean force) {
        body.setMaxVelocity(Rules.MAX_VELOCITY);
        if (surfWave == null
                || neighbors == null
                   || _datMap.isEmpty()) {
            // Leaving a stop state: resume the last travel direction before the checks below.
            if (desiredDir == 0) {
                desiredDir = dir;
            }
            Point fwdPt = Helpers.project(myCenter, dir * 120, body.getHeadingRadians());
            Point revPt = Helpers.project(myCenter, -120*dir, body.getHeadingRadians());
            // Reverse when going forward ends more than 69 units nearer the enemy than reversing
            // would.
            if (eCenter.distance(fwdPt) < (eCenter.distance(revPt) - 3*23)) {
                desiredDir = -dir;
            } if (!HadMatter.arena.contains(fwdPt) && HadMatter.arena.contains(revPt)) {
                desiredDir = -dir;
            }
            return;
        }

        // Each simulation runs until surfWave breaks over it or 100 ticks pass.
        ClownMobile fwdMobile = new ClownMobile(1);
        ClownMobile revMobile = new ClownMobile(-1);
        forwardPoint.setLocation(fwdMobile.exhaust(surfWave));
        revPoint.setLocation(revMobile.exhaust(surfWave));
        double stopDist = Helpers.calcStopDist(Math.abs(myVelocity), 0);
        stopPoint.setLocation(Helpers.project(myCenter, stopDist*dir, body.getHeadingRadians()));
        boolean blocked = false;
        maxVel = Rules.MAX_VELOCITY;
        if (eDist > 75) {
            // unless very close, slow down when the stop point lies deep inside a bullet shade
            for (BullegonLegs shade : _shades) {
                if (shade.parent == surfWave.hashCode()) {
                    double spc = 1;
                    // Grows the square's half-size spc by 1, up to 18, while it still fits in the
                    // shade; the final spc is one past the last size that fit.
                    while (spc <= 3*6 && shade.contains(new Rectangle2D.Double(stopPoint.getX()-spc, 
                            stopPoint.getY()-spc, 2*spc, 2*spc))) {
                        // goldenShades counts each shade only the first time the stop point is
                        // found deep inside it.
                        if (!shade.golden)
                            goldenShades++;
                        shade.golden = true;
                        spc+=1;
                    }
                    boolean block = spc > HALF_SHADE_REQ;
                    blocked |= block;
                    if (block) {
                        // With spc=5, 4/17 of the speed is lost: 8 becomes about 6.12; several
                        // shades compound on what remains.
                        double velLossFactor = ((spc-1)/17); //fraction of the speed to give up
                        maxVel -= maxVel*velLossFactor;
                    }
                }
            }
        }
        body.setMaxVelocity(maxVel);
        if (blocked) {
            // Blocked: makeTurn keeps the current direction and the capped speed holds.
            desiredDir = 0;
            return;
        }
        
        // Angular bandwidth widens as the point nears the source: at 300 units, 2.1*atan(18/300)
        // is about 0.126 rad.
        double fwdH = 2.1*Math.atan(6*3/surfWave.distTo(forwardPoint));
        double revH = 2.1*Math.atan(6*3/surfWave.distTo(revPoint));
        double stpH = 2.1*Math.atan(6*3/surfWave.distTo(stopPoint));
        double fwdA = surfWave.angleTo(forwardPoint);
        double revA = surfWave.angleTo(revPoint);
        double stpA = surfWave.angleTo(stopPoint);
        
        forwardDanger = 0;
        revDanger = 0;
        stopDanger = 0;
        // Each neighbor's stored factor becomes an angle on surfWave; its Gaussian weight at each
        // point's angle is divided by that neighbor's KNN distance.
        for (int i = 0; i < neighbors.length; i++) {
            double sa = surfWave.angleFromFactor( _datMap.get(neighbors[i]) );
            double fwdZ = Utils.normalRelativeAngle(fwdA - sa)/fwdH * neighbors[i][neighbors[i].length-1];
            double revZ = Utils.normalRelativeAngle(revA - sa)/revH * neighbors[i][neighbors[i].length-1];
            double stpZ = Utils.normalRelativeAngle(stpA - sa)/stpH * neighbors[i][neighbors[i].length-1];
            forwardDanger += Math.exp(-.5*fwdZ*fwdZ)/distances[i];
            revDanger +=Math.exp(-.5*revZ*revZ)/distances[i];
            stopDanger +=Math.exp(-.5*stpZ*stpZ)/distances[i];
        }
        
        // Forward wins ties; reverse needs strictly lower danger.
        desiredDir = 1;
        if (revDanger*(1 + (dir-1)*0) < forwardDanger) { //no bias toward reversing
            desiredDir = -1;
        }
        // Stopping must be strictly safer than both moves, and then max velocity is set to 0.
        if (stopDanger*1 < Math.min(forwardDanger, revDanger)) {
            desiredDir = 0;
            body.setMaxVelocity(0);
        } else
            stopped = false;
        
    }
    
    //interface
    int behave() {
        // The local dir is the drive sign from makeTurn, not the static travel direction.
        int dir = makeTurn();
        go(dir);
        return dir;
    }
    
    /**
     * Per-scan update: shades from live bullets, a wave from the previous scan's data, then fresh
     * own and enemy state and a new key.
     */
    void understand(ScannedRobotEvent sre, Bullet myBullet) {
        //update our virtual battlefield
        if (myBullet != null)
            _bullets.add(myBullet);
        _bullets.removeIf(b -> !b.isActive());
        _shades.addAll(findHallowedGround(_bullets));
        cull(_shades);
        
        double energyDrop;
        // A drop in (0, 3] counts as a shot; eCenter is still the previous scan's enemy position
        // here, as it is refreshed further down.
        if ((energyDrop = energy - sre.getEnergy()) > 0 && energyDrop <= Rules.MAX_BULLET_POWER && laggingKeyInfo != null && laggingKeyInfo[0] != null) {
            eShotPower = energyDrop;
            _waves.add(new Wave(true, eCenter, laggingKeyInfo[0], laggingKeyInfo[1][0], laggingKeyInfo[2][0],
                    eShotPower,
                    body.getTime()-1, (int)laggingKeyInfo[3][0]));
        }
        else if (laggingKeyInfo != null && laggingKeyInfo[0] != null){
            // No shot: the same wave is kept as unreal, reusing the last shot power, so it can
            // only feed flattener data.
            _waves.add(new Wave(false, eCenter, laggingKeyInfo[0], laggingKeyInfo[1][0], laggingKeyInfo[2][0],
                    eShotPower,
                    body.getTime()-1, (int)laggingKeyInfo[3][0]));
        }
        // Stored before the fields below are refreshed, so the next wave uses values set two calls
        // earlier.
        laggingKeyInfo = new float[6][];
        laggingKeyInfo[0] = storageKey;
        laggingKeyInfo[1] = new float[]{(float)absBearingFrom};
        laggingKeyInfo[2] = new float[]{(float)eDist};
        laggingKeyInfo[3] = new float[]{latDir};
        
        energy = sre.getEnergy();
        // |v| rising from 6 to 8 gives +1; calcKey maps -1, 0, 1 to 0, 0.5, 1.
        accel = (int)Math.signum(Math.abs(body.getVelocity()) - Math.abs(myVelocity)); //accel is "accel-up" or "decel-down". 0 means coast/constant.
        myVelocity = body.getVelocity();
        
        
        timeSinceDirChange += 1;
        if (myVelocity*dir < 0) {
            timeSinceDirChange = 0;
        }
        // At zero velocity dir keeps its last value.
        dir = Double.compare(Math.abs(myVelocity)-0, 0) <= 0 ? dir : myVelocity < 0 ? -1 : 1;
        eSide = Helpers.sign(sre.getBearingRadians());

        myLatVelocity = myVelocity*Math.sin(sre.getBearingRadians());
        latDir = dir*eSide;

        eDist = sre.getDistance();
        myHeading = body.getHeadingRadians();
        absBearingTo = Utils.normalRelativeAngle(myHeading + sre.getBearingRadians());
        absBearingFrom = Utils.normalRelativeAngle(absBearingTo-Math.PI);
        lastECenter.setLocation(eCenter);
        myCenter.setLocation(body.getX(), body.getY());
        eCenter.setLocation(Helpers.project(myCenter, eDist, absBearingTo));
        // Heading perpendicular to the enemy bearing, turned a further 1.618 max turn rates (about
        // 16.2 degrees); a surf wave's source replaces the enemy position.
        idealForward = Utils.normalAbsoluteAngle(absBearingTo - eSide*(Math.PI/2 + 1.618*Rules.MAX_TURN_RATE_RADIANS));
        if (surfWave != null)
            idealForward = Utils.normalAbsoluteAngle(Math.atan2(surfWave.getX()-myCenter.getX(), surfWave.getY()-myCenter.getY()) 
                    - eSide*(Math.PI/2 + 1.618*Rules.MAX_TURN_RATE_RADIANS));
        // (dir-1)/2 is integer division: 0 for dir 1 and -1 for dir -1, which adds PI to face the
        // way of travel.
        double travelHeading = Utils.normalRelativeAngle(body.getHeadingRadians() - (dir-1)/2*Math.PI);
        wallSpace = Helpers.calcWallSpace(myCenter, travelHeading);
        double revHeading = Utils.normalAbsoluteAngle(travelHeading+Math.PI);
        revWallSpace = Helpers.calcWallSpace(myCenter, revHeading);
        
        storageKey = calcKey(); 
    }
    
    /**
     * Key layout: round, time (the prune order), then features mostly scaled to about [0, 1]; wall
     * space capped at 0.23 times 4.35 is about 1.0; the last slot is the weight read by rescan.
     */
    float[] calcKey() {
        return new float[]{body.getRoundNum(),body.getTime(),1*(float)(eCenter.distance(myCenter)/HadMatter.MAX_DIST), 1*(float)(eShotPower/Rules.MAX_BULLET_POWER), 
                    1*(float)Math.abs(myLatVelocity/Rules.MAX_VELOCITY),
                    1*(float)(Math.abs(myVelocity)/Rules.MAX_VELOCITY), 1*(float)(accel+1)/2,
                    1*(float)(1/(1+TIME_DECAY_CONST*timeSinceDirChange)),
                    1*(float)(Math.min(wallSpace, .23)*4.35),
                    1*(float)(Math.min(revWallSpace, .23)*4.35),
                    0};
    }
    
    //picks the wave to surf; true if its neighbourhood was recalculated
    boolean cullWaves() {
        // Walks every wave once, in this order: passed, breaking, then candidate for surfing.
        Iterator<Wave> waves = _waves.iterator();
        long time = body.getTime();
        surfWave = null;
        double ttI, minTTI = Double.MAX_VALUE;
        while (waves.hasNext()) {
            Wave wave = waves.next();
            
            // A real wave that passed without a bullet match still counts as an enemy shot.
            if (wave.contains(myCenter, time)) { //passed 
                waves.remove();
                if (wave.isReal())
                    eShots++;
                continue;
            }
            
            // Deactivation makes the break handled once; with the flattener on, the visited factor
            // is stored under a key marked UNREAL_FACTOR.
            if (wave.isActive() && wave.breaks(myCenter, time)) {
                wave.deactivate();
                if (useFlattener) {
                    float[] key = wave.getKey();
                    key[key.length-1] = (float)UNREAL_FACTOR;
                    _datMap.put(key, wave.getFactor(myCenter));
                }
                continue;
            }
            
            // Soonest positive time to impact wins, but a wave within 2 ticks of the best with
            // more power replaces it: A at 10 ticks, power 1.5, loses to B at 11 ticks, power 3.
            if (wave.isReal() && ((ttI=wave.ttI(myCenter,time)) < minTTI || surfWave == null 
                    || ttI <= minTTI + 2 && wave.bPower() > surfWave.bPower()) && ttI > 0) {
                minTTI = ttI;
                surfWave = wave;
            }
            
        }
        if (surfWave == null || _datMap.isEmpty())
            return false;
        int id;
        // hashCode is the wave id; the same surf wave as last time keeps its neighbors.
        if ((id = surfWave.hashCode()) == activeSurfID || _datMap.isEmpty()) {
            return false;
        }
        activeSurfID = id;
        // With the flattener off, only keys whose last element is 1 are searched.
        neighbors = Helpers.findKNN(Math.min(NUM_NEIGHBORS, _datMap.size()), surfWave.getKey(), 
                _datMap.keySet().stream()
                .filter(fs -> useFlattener | fs[fs.length-1] == 1f)
                .toArray(float[][] ::new), distances);
        return true;
    }
    
    /**
     * For dir -1, (dir-1)/2 is -1, so the ideal heading gains eSide*(PI+2*1.618*turn rate),
     * mirroring it to the other perpendicular; a needed turn beyond PI/2 is done by driving
     * backward instead.
     */
    private int makeTurn() {
        int dir = desiredDir == 0 ? Tactics.dir : desiredDir;
        idealForward -= eSide*(dir-1)/2 * (Math.PI + 3.236*Rules.MAX_TURN_RATE_RADIANS);
        desiredHeading = Helpers.wallSmooth(myCenter, idealForward, dir, eSide);
        double offsetAngle = Utils.normalRelativeAngle(desiredHeading - body.getHeadingRadians());
        int toDir = 1;
        if (Math.abs(offsetAngle) > Math.PI/2) {
            offsetAngle = Utils.normalRelativeAngle(offsetAngle + Math.PI);
            toDir = -1;
        }
        
        body.setTurnRightRadians(offsetAngle);
        
        return toDir;
    }
    
    private void go(int dir) {
        // A long distance keeps the robot driving until the next command.
        body.setAhead(1000*dir);
    }
    
    //lookup existing wave that matches our passed bullet. analyze and store it.
    void storeBullet(Bullet bullet, boolean onTime) {
        Wave wave = getCause(bullet, onTime);
        if (wave == null) {
            System.out.println("Dropped wave, sir");
            // A hit with no matching wave still counts toward the hit rate.
            eHits += onTime ? 1 : 0;
            return;
        }
        _waves.remove(wave);
        eShots++;
        
        double factor;
        _datMap.put(wave.getKey(),
                factor=wave.getFactor(Utils.normalRelativeAngle(bullet.getHeadingRadians())));
        
        if (onTime) {
            // Shifts left and appends, keeping the three newest factors.
            for (int i = 0; i < lastHitFactors.length-1; i++)
                lastHitFactors[i] = lastHitFactors[i+1];
            lastHitFactors[lastHitFactors.length-1] = (float)factor;
            eHits++;
            System.out.println("Hit at: " + factor);
        } 
        
        activeSurfID = 0; //force a recalculation on the next cullWaves()
        cullWaves();
    }
    
    private Wave getCause(Bullet b, boolean real) {
        // A bullet that did not hit is matched one tick earlier.
        long time = body.getTime()-(real?0:1);
        for (Wave w : _waves) {
            if (w.matches(b, time)) {
                return w;
            }
        }
        return null;
    }
    
    //drop shades whose wave is gone
    private void cull(List<BullegonLegs> shades) {
        Iterator<BullegonLegs> it = shades.iterator();
        while (it.hasNext()) {
            BullegonLegs shade = it.next();
            // Linear scan of all waves per shade.
            if (!_waves.stream().filter(w -> w.hashCode() == shade.parent).findAny().isPresent())
                it.remove();
        }
    }
    
    //bullet segments that cross the front of a real wave this tick cast a shade outward from its source
    private List<BullegonLegs> findHallowedGround(List<Bullet> bullets) {
        // A bullet segment counts when its box lies outside the front's current disk but touches
        // the disk one tick further out; the shade then runs from the segment along rays from the
        // source out to 1.85 times the source-to-robot distance, e.g. 740 for a robot 400 away.
        long time = body.getTime();
        List<BullegonLegs> shades = new ArrayList<>(0);
        for (Wave wave : _waves) {
            if (!wave.isReal())
                continue;
            double radius = wave.velocity()*(time - wave.fireTime());
            Ellipse2D[] rings = {new Ellipse2D.Double(wave.sourceX()-radius+0*wave.velocity(),
                    wave.sourceY()-radius+0*wave.velocity(), 2*(radius-0*wave.velocity()),
                    2*(radius-0*wave.velocity())),
                    new Ellipse2D.Double(wave.sourceX()-radius-1*wave.velocity(),
                    wave.sourceY()-radius-1*wave.velocity(), 2*(radius+1*wave.velocity()),
                    2*(radius+1.049*wave.velocity()))};
            double distTo = wave.distTo(myCenter);
            for (Bullet bullet : bullets) {
                int[] xs = new int[4];
                int[] ys = new int[4];
                // The segment is the bullet's current position and where it will be one tick
                // later.
                int[] tail = Helpers.projectInt(bullet.getX(), bullet.getY(), -0.0*bullet.getVelocity(),
                        bullet.getHeadingRadians());
                xs[0] = tail[0];
                ys[0] = tail[1];
                int[] head = Helpers.projectInt(bullet.getX(), bullet.getY(), 1*bullet.getVelocity(),
                        bullet.getHeadingRadians());
                xs[1] = head[0];
                ys[1] = head[1];
                Rectangle2D bounds = new Line2D.Double(xs[0], ys[0], xs[1], ys[1]).getBounds2D();
                if (!rings[0].intersects(bounds) && rings[1].intersects(bounds)) {
                    int[] farHead = Helpers.projectInt(wave.sourceX(), wave.sourceY(), 1.85*distTo,
                            Math.atan2(xs[1]-wave.sourceX(), ys[1]-wave.sourceY()));
                    xs[2] = farHead[0];
                    ys[2] = farHead[1];
                    int[] farTail = Helpers.projectInt(wave.sourceX(), wave.sourceY(), 1.85*distTo,
                            Math.atan2(xs[0]-wave.sourceX(), ys[0]-wave.sourceY()));
                    xs[3] = farTail[0];
                    ys[3] = farTail[1];
                    shades.add(new BullegonLegs(wave.hashCode(), xs, ys));
                }
            }
        }
        return shades;
    }
    
    /**
     * activeSurfID 0 also counts as no wave, as storeBullet sets it before its recheck.
     */
    boolean noWave() {
        return surfWave == null || activeSurfID == 0;
    }
    
    void paint(Graphics2D g) {
        long t = body.getTime();
        
        g.setColor(Color.GREEN.darker()); //fwd
        g.draw(new Rectangle2D.Double(forwardPoint.getX()-6*3, forwardPoint.getY()-6*3, 6*6, 6*6));
        g.setColor(Color.MAGENTA.darker()); //rev
        g.draw(new Rectangle2D.Double(revPoint.getX()-6*3, revPoint.getY()-6*3, 6*6, 6*6));
        g.setColor(Color.RED.darker()); //stp
        g.draw(new Rectangle2D.Double(stopPoint.getX()-6*3, stopPoint.getY()-6*3, 6*6, 6*6));
        
        g.setColor(Color.CYAN.brighter());
        g.draw(new Rectangle2D.Double(eCenter.getX()-6*3, eCenter.getY()-6*3, 6*6, 6*6));
        
        for (int i = 0; i < _shades.size(); i++) {
            BullegonLegs shade = _shades.get(i);
            // Without a surf wave every shade is drawn; otherwise only those of the surf wave.
            boolean neighborHood = surfWave == null || shade.isChildOf(surfWave);
            if (!neighborHood) continue;
            
                g.setColor((shade.golden ? Color.ORANGE.brighter(): Color.GREEN.darker().darker().darker()));
                g.draw(shade);
            
        }
    }
    
    private static boolean isMaxDatum(float[] fs) {
        // Exact float match of the flattener marker written in cullWaves.
        return Float.compare(fs[fs.length-1], (float)UNREAL_FACTOR) == 0;
    }
    
    /**
     * Forward simulation of the robot's own wall-smoothed orbit in one direction, starting from
     * its current position, heading and velocity.
     */
    class ClownMobile {
        private Point center;
        private double heading; //absolute
        private double velocity;
        private double desHead;
        private int futures;
        private final long currTime;
        private int slamDir, goDir;
        
        ClownMobile(int dir) {
            center = new Point();
            center.setLocation(myCenter);
            heading = body.getHeadingRadians();
            velocity = myVelocity;
            futures = 0;
            // Simulation starts on the next tick; futures counts the steps taken.
            currTime = body.getTime()+1;
            slamDir = dir;
            goDir = dir;
        }
        
        Point exhaust(Wave wave) {
            int tries = 0;
            while (tries++ < 100 && !stepAndCheck(wave));
            return center;
        }
        
        boolean stepAndCheck(Wave wave) { //simulates one tick of wall-smoothed movement; true once the wave breaks
            desHead = Utils.normalAbsoluteAngle(Math.atan2(wave.getX()-center.getX(), wave.getY()-center.getY()) 
                    - eSide*(Math.PI/2 + 1.618*Rules.MAX_TURN_RATE_RADIANS));
            // Same mirror as makeTurn when simulating the reverse direction.
            desHead -= eSide*(slamDir-1)/2 * (Math.PI + 3.236*Rules.MAX_TURN_RATE_RADIANS);
            desHead = Helpers.wallSmooth(center, desHead, slamDir, eSide);
            
            double turn = Utils.normalRelativeAngle(desHead - heading);
            goDir = 1;
            if (Math.abs(turn) > Math.PI/2) {
                turn = Utils.normalRelativeAngle(turn - Math.PI);
                goDir = -1;
            }
            // Robocode's turn limit shrinks with speed, so faster movement turns less per tick.
            double rate = Rules.getTurnRateRadians(Math.abs(velocity));
            turn = Helpers.clamp(turn, -rate, rate);
            heading = Utils.normalAbsoluteAngle(heading+turn);
            // Speed rises by 1 when moving with goDir or stopped, and drops by 2 when moving
            // against it: v=4 with goDir -1 gives 2.
            velocity += goDir*velocity >= 0 ? 1*goDir : 2*goDir;
            velocity = Helpers.clamp(velocity, -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);
            center.setLocation(Helpers.project(center, velocity, heading));
            futures++;
            // The first step is checked at the next tick, currTime, and each later step one tick
            // on.
            return wave.breaks(center, currTime + futures - 1);
        }
    }
}
