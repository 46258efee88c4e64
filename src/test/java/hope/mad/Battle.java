/*
 * Copies the compiled robot classes and the sample robots' jar into a Robocode home under
 * target/robocode-test, then runs one battle per call against a named enemy. The engine lives in a
 * static field, so it is built on the first call and reused by every later one. Each call
 * registers a new Battle as listener, runs the battle to completion, and then unregisters it. The
 * listener callbacks fill the per-turn snapshots, robot 0's console output and the ranked results
 * that result() reads.
 */
package hope.mad;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.sf.robocode.battle.IBattleManagerBase;
import net.sf.robocode.core.ContainerBase;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs HadMatter (robot 0) against one sample robot in Robocode's engine, with a Robocode home
 * under target/ whose robots/ folder holds the compiled robot and the sample robots' jar, and
 * keeps every turn, HadMatter's console and the results.
 */
class Battle extends BattleAdaptor
{
	/**
	 * Set on the first run() and shared by all later runs, so the robots folder is filled once per
	 * JVM.
	 */
	private static RobocodeEngine engine;

	final List<ITurnSnapshot> turns = new ArrayList<>();
	final StringBuilder console = new StringBuilder();
	private final boolean paint;
	private BattleResults[] results;

	private Battle(boolean paint)
	{
		this.paint = paint;
	}

	static Battle run(String enemy, int rounds, boolean paint) throws Exception
	{
		if (engine == null)
		{
			File home = new File("target/robocode-test");
			Path robots = home.toPath().resolve("robots");
			Path classes = Paths.get("target/classes");
			try (Stream<Path> files = Files.walk(classes))
			{
				// Files.walk lists each directory before its contents, so its folder exists before
				// a file is copied in. The walk starts at target/classes itself, which relativizes
				// to an empty path and resolves to robots/.
				for (Path p : (Iterable<Path>) files::iterator)
				{
					// For example, target/classes/hope/mad/HadMatter.class goes to
					// target/robocode-test/robots/hope/mad/HadMatter.class.
					Path to = robots.resolve(classes.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to);
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// The code source of a sample class is the jar that holds all the sample robots; it
			// keeps its own file name in robots/.
			Path samples = Paths.get(sample.SittingDuck.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Files.copy(samples, robots.resolve(samples.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			engine = new RobocodeEngine(home);
		}
		Battle battle = new Battle(paint);
		engine.addBattleListener(battle);
		// The final true makes runBattle wait until the battle is over, so every event has reached
		// this listener before it is removed.
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("hope.mad.HadMatter*," + enemy)), true);
		engine.removeBattleListener(battle);
		return battle;
	}

	BattleResults result(String name)
	{
		// Results are ranked, so among names with the same prefix the best-placed one is returned.
		for (BattleResults r : results)
		{
			if (r.getTeamLeaderName().startsWith(name)) return r;
		}
		throw new AssertionError(name + " is not in the results");
	}

	@Override
	public void onRoundStarted(RoundStartedEvent e)
	{
		if (!paint) return;
		// Painting is what the Paint button of the robot's console turns on in the GUI.
		try
		{
			// setPaintEnabled is found on the manager's runtime class rather than called through
			// the interface type; robot index 0 is HadMatter.
			Object manager = ContainerBase.getComponent(IBattleManagerBase.class);
			manager.getClass().getMethod("setPaintEnabled", int.class, boolean.class).invoke(manager, 0, true);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public void onTurnEnded(TurnEndedEvent e)
	{
		turns.add(e.getTurnSnapshot());
		// Only robot 0's output for this turn is kept, turn after turn across all rounds.
		console.append(e.getTurnSnapshot().getRobots()[0].getOutputStreamSnapshot());
	}

	@Override
	public void onBattleCompleted(BattleCompletedEvent e)
	{
		results = e.getSortedResults();
	}
}
