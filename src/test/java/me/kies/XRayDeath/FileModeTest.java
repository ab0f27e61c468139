/*
 * Drives the plug-in through run in file mode and checks its console output and the files in
 * FOLDER: config.cfg and one NAME.dat per counted player, named in lowercase. Each test starts
 * from an empty server folder, so a config written by config before run is the one the plug-in
 * reads, and later run calls in a test see the files left by earlier ones. Player messages carry a
 * "[Name] " prefix and console messages none, which is how the asserts tell who was told.
 */
package me.kies.XRayDeath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class FileModeTest extends ServerTest {

	private static boolean profile(String name) {
		return new File(FOLDER, name + ".dat").exists();
	}

	@Test
	public void enableWritesTheDefaultConfigAndCountsBreaksAndDisableLogs() throws Exception {
		// No config.cfg exists yet, so the defaults below get written; disabling follows when run
		// closes the console input.
		String out = run(false, "join Steve", "break Steve STONE");
		assertTrue(out.contains("XRayDeath version 1.0 is now enabled!"));
		assertTrue(out.contains("XRayDeath is now disabled!"));
		assertEquals(List.of("warn=true", "warnlevel=9", "warntime=60", "warnplayer=false", "skipcreative=true", "useMySql=false",
				"MySqlUser=", "MySqlHost=localhost", "MySqlPassword=", "MySqlDatabase=", "MySqlPort=3306"), lines("config.cfg"));
		assertEquals(List.of("1", "0", "0", "0", "0"), lines("steve.dat"));
	}

	@Test
	public void aNonNumericWarnlevelLeavesBreaksUncountedWhileCommandsAnswer() throws Exception {
		// warnlevel is not a number, so enabling stops before its message and no break is counted,
		// yet xrcheck still answers the console.
		config("warn=true", "warnlevel=high");
		String out = run(false, "join Steve", "break Steve STONE", "xrcheck Steve");
		assertFalse(out.contains("is now enabled!"));
		assertFalse(profile("steve"));
		assertTrue(out.contains("§cError, no profile for player: steve"));
	}

	@Test
	public void stoneAndCobblestoneShareACountAndOtherBlocksDoNotCount() throws Exception {
		run(false, "join Steve", "break Steve STONE", "break Steve COBBLESTONE", "break Steve DIRT",
				"break Steve DIAMOND_ORE", "break Steve GOLD_ORE", "break Steve IRON_ORE");
		// STONE and COBBLESTONE add to the first line (1 + 1 = 2), DIRT adds nothing, each ore
		// adds 1 to one of the next three lines, and the fifth stays 0.
		assertEquals(List.of("2", "1", "1", "1", "0"), lines("steve.dat"));
	}

	@Test
	public void creativeAndSkipNodeSkipThePlayer() throws Exception {
		run(false, "join Steve", "gamemode Steve CREATIVE", "break Steve STONE");
		assertFalse(profile("steve"));
		// Only the exact text "true" turns skipcreative on.
		config("skipcreative=True");
		run(false, "join Steve", "gamemode Steve CREATIVE", "break Steve STONE");
		assertTrue(profile("steve"));

		run(true, "join Alex", "perm Alex xRayDeath.skip.world", "break Alex STONE",
				"join Bob", "perm Bob xRayDeath.skip.nether", "break Bob STONE");
		assertFalse(profile("alex"));
		assertTrue(profile("bob"));
	}

	@Test
	public void aHighLevelWarnsOpsAndTheMinerOnceWithinTheCooldown() throws Exception {
		config("warn=true", "warnlevel=9", "warntime=60", "warnplayer=true");
		// DIAMOND_ORE then GOLD_ORE reaches level 10, above warnlevel 9; the second DIAMOND_ORE
		// comes within warntime 60, so no second warning goes out.
		String out = run(false, "join Admin op", "join Alex", "join Steve",
				"break Steve DIAMOND_ORE", "break Steve GOLD_ORE", "break Steve DIAMOND_ORE");
		assertEquals(1, count(out, "[Admin] §c[xRayDeath]§f Possible xRay user: §9Steve§f. xRay Level: 10"));
		assertEquals(1, count(out, "[Steve] §c[xRayDeath]§f Your xray level is above 9/20."));
		assertFalse(out.contains("[Alex]"));

		// With Permissions loaded, the xRayDeath.msg node lets a non-op get the op warning.
		out = run(true, "join Alex", "perm Alex xRayDeath.msg", "join Bob", "break Bob DIAMOND_ORE", "break Bob GOLD_ORE");
		assertTrue(out.contains("[Alex] §c[xRayDeath]§f Possible xRay user: §9Bob§f. xRay Level: 10"));
	}

	@Test
	public void xrcheckShowsCountsSharesColoursAndLevel() throws Exception {
		// The repeated text is one argument of nine break lines, since run joins arguments with
		// newlines; the expected output shows that STE resolves to steve's profile.
		String out = run(false, "join Steve", "break Steve STONE\n".repeat(8) + "break Steve DIAMOND_ORE",
				"break Steve GOLD_ORE", "break Steve IRON_ORE", "xrc STE");
		// 11 blocks: 8/11 = 72.7% and 1/11 = 9.09%, shown to three significant digits.
		assertTrue(out, out.contains("xRayDeath Profile for: §9steve\n"
				+ "----------------------------------\n"
				+ "§fMined Blocks: 11\n"
				+ "§fStone: 8 - (%72.7)\n"
				+ "§cDiamond: 1 - (%9.09)\n"
				+ "§5Gold: 1 - (%9.09)\n"
				+ "§aIron: 1 - (%9.09)\n"
				+ "----------------------------------\n"
				+ "xRay Level (max. 20): 7\n"));
	}

	@Test
	public void xrclearDeletesOneProfileAndXrclearallAllOfThem() throws Exception {
		String out = run(false, "join Steve", "join Alex", "break Steve STONE", "break Alex STONE", "xrcl steve");
		assertTrue(out.contains("§cxRay Profile for player steve deleted."));
		assertFalse(profile("steve"));
		assertTrue(profile("alex"));

		out = run(false, "join Steve", "break Steve STONE", "xrclearall");
		assertTrue(out.contains("§cAll xRay Profiles deleted."));
		assertEquals(0, FOLDER.list((dir, name) -> name.endsWith(".dat")).length);
		assertTrue(new File(FOLDER, "config.cfg").exists());
	}

	@Test
	public void xrsearchListsPlayersAtOrAboveTheLevelAndStopsAfterSix() throws Exception {
		// Low's single stone break stays below level 5, while each single diamond break is listed
		// at level 5, so seven players qualify but only six are listed.
		StringBuilder lines = new StringBuilder("join Low\nbreak Low STONE\n");
		for (int i = 1; i <= 7; i++) {
			lines.append("join P" + i + "\nbreak P" + i + " DIAMOND_ORE\n");
		}
		String out = run(false, lines + "xrs 5");
		assertTrue(out.contains("xRayDeath searching levels: §95§f+"));
		assertEquals(6, count(out, " (5)\n"));
		assertFalse(out.contains("low ("));
	}

	@Test
	public void commandsCheckRightsArgumentsAndProfileNames() throws Exception {
		// Alex has no op and no Permissions, so each command is refused by its node; Admin is op,
		// so each wrong argument count gets the usage line instead.
		String out = run(false, "join Alex", "join Admin op", "as Alex xrc Alex", "as Alex xrcl Alex", "as Alex xrcla", "as Alex xrs 1",
				"as Admin xrcheck", "as Admin xrclear a b", "as Admin xrclearall now", "as Admin xrsearch", "as Admin xrcheck nobody", "xrcl nobody");
		for (String node : new String[] { "check", "clear", "clearall", "search" }) {
			assertTrue(out.contains("[Alex] §cError, missing permission xRayDeath." + node + "!"));
		}
		for (String usage : new String[] { "/xrcheck [player]", "/xrclear [player]", "/xrclearall", "/xrsearch [maxlevel]" }) {
			assertTrue(out.contains("[Admin] §cError, usage: " + usage + "\n"));
		}
		assertTrue(out.contains("[Admin] §cError, no profile for player: nobody"));
		assertTrue(out.contains("\n§cError, no profile for player: nobody"));

		// A name that leads out of the profile folder is no profile, and its file stays.
		File outside = new File(DIR, "plugins/x.dat");
		outside.createNewFile();
		// Alex may check but not clear, and the console's clear also leaves the outside file in
		// place.
		out = run(true, "join Alex", "perm Alex xRayDeath.check", "as Alex xrc ../x", "as Alex xrcl ../x", "xrcl ../x");
		assertTrue(out.contains("[Alex] §cError, no profile for player: ../x"));
		assertTrue(out.contains("[Alex] §cError, missing permission xRayDeath.clear!"));
		assertTrue(out.contains("\n§cError, no profile for player: ../x"));
		assertTrue(outside.exists());
	}
}
