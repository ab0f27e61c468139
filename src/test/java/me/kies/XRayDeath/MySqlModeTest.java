/*
 * Drives the plug-in in MySQL mode against a local xraydeath database and checks the xraydeath
 * table rows as well as the output. Before each test the table is truncated and config.cfg points
 * the plug-in at that database, so a test can seed rows with insert, read them back with rows, and
 * let several run calls share one table.
 */
package me.kies.XRayDeath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Needs the xraydeath database that .ci/run (or the README's MySQL steps) sets up. */
public class MySqlModeTest extends ServerTest {

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/xraydeath", "xraydeath", "xraydeath");
	}

	@Before
	public void emptyTable() throws Exception {
		try (Connection con = connect()) {
			con.createStatement().execute("TRUNCATE TABLE xraydeath");
		}
		mySqlConfig("xraydeath");
	}

	private static void mySqlConfig(String database) throws Exception {
		config("warn=true", "warnlevel=9", "warntime=60", "useMySql=true", "MySqlHost=localhost", "MySqlPort=3306",
				"MySqlDatabase=" + database, "MySqlUser=xraydeath", "MySqlPassword=xraydeath");
	}

	private static void insert(String user, int stone, int iron, int gold, int diamond, int level) throws Exception {
		try (Connection con = connect()) {
			// Column order is user, stone, iron, gold, diamond, warntime, level; warntime is
			// seeded as 0.
			PreparedStatement insert = con.prepareStatement("INSERT INTO xraydeath VALUES (?, ?, ?, ?, ?, 0, ?)");
			Object[] values = { user, stone, iron, gold, diamond, level };
			for (int i = 0; i < values.length; i++) {
				insert.setObject(i + 1, values[i]);
			}
			insert.execute();
		}
	}

	/** Each row as "user stone iron gold diamond warned level", where warned is 1 once warntime is set. */
	private static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection con = connect(); ResultSet result = con.createStatement().executeQuery(
				"SELECT user, stone, iron, gold, diamond, warntime > 0, level FROM xraydeath ORDER BY user")) {
			while (result.next()) {
				StringBuilder row = new StringBuilder(result.getString(1));
				for (int i = 2; i <= 7; i++) {
					row.append(' ').append(result.getLong(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	public void theFirstBreakInsertsTheRowAndLaterOnesUpdateCountsWarntimeAndLevel() throws Exception {
		run(false, "join Steve", "break Steve STONE");
		assertEquals(List.of("steve 1 0 0 0 0 0"), rows());

		String out = run(false, "join Admin op", "join Steve", "break Steve DIAMOND_ORE", "break Steve GOLD_ORE",
				"break Steve DIAMOND_ORE", "break Steve DIRT");
		assertEquals(1, count(out, "[Admin] §c[xRayDeath]§f Possible xRay user: §9Steve§f. xRay Level: 10"));
		// The second run updates the same row: DIRT adds nothing, two diamonds and one gold are
		// added, the single warning sets warntime and level becomes 10.
		assertEquals(List.of("steve 1 0 1 2 1 10"), rows());
	}

	@Test
	public void xrcheckShowsTheRowAndXrclearDeletesIt() throws Exception {
		// The seeded level 0 is not what xrcheck prints; it shows 15 for these counts.
		insert("steve", 6, 3, 2, 1, 0);
		String out = run(false, "xrc steve", "xrcl steve", "xrclear nobody");
		// 12 blocks: 6/12 = 50.0%, 1/12 = 8.33%, 2/12 = 16.6% and 3/12 = 25.0%, so shares are cut
		// rather than rounded; Gold and Iron are red here, unlike their colours in file mode.
		assertTrue(out, out.contains("§fMined Blocks: 12\n"
				+ "§fStone: 6 - (%50.0)\n"
				+ "§cDiamond: 1 - (%8.33)\n"
				+ "§cGold: 2 - (%16.6)\n"
				+ "§cIron: 3 - (%25.0)\n"
				+ "----------------------------------\n"
				+ "xRay Level (max. 20): 15\n"));
		assertTrue(out.contains("§cxRay Profile for player steve deleted."));
		assertTrue(out.contains("§cError, no profile for player: nobody"));
		assertEquals(List.of(), rows());
	}

	@Test
	public void xrsearchListsAtMostFiveRowsAtOrAboveTheLevelAndXrclearallEmptiesTheTable() throws Exception {
		insert("low", 10, 0, 0, 0, 4);
		for (int i = 1; i <= 7; i++) {
			insert("p" + i, 1, 0, 0, 1, 5);
		}
		String out = run(false, "xrs 5", "xrcla");
		// Seven rows have level 5, but only five are listed, against six in file mode; low's
		// stored level 4 keeps it out.
		assertEquals(5, count(out, " (5)\n"));
		assertFalse(out.contains("low ("));
		assertTrue(out.contains("§cAll xRay Profiles deleted."));
		assertEquals(List.of(), rows());
	}

	/** Connections that a client left without closing them, counted by the server. */
	private static long abortedClients() throws Exception {
		try (Connection con = connect(); ResultSet result = con.createStatement().executeQuery("SHOW GLOBAL STATUS LIKE 'Aborted_clients'")) {
			result.next();
			// SHOW STATUS returns Variable_name and Value, so the count is in the second column.
			return result.getLong(2);
		}
	}

	@Test
	public void aBreakWhoseQueryFailsStillClosesItsConnection() throws Exception {
		// information_schema has no xraydeath table, so the query fails after connecting.
		mySqlConfig("information_schema");
		long aborted = abortedClients();
		String out = run(false, "join Steve", "break Steve STONE");
		assertTrue(out.contains("Error while trying to read MySQL information."));
		// An unchanged count means the plug-in closed the connection after the failed query
		// instead of leaving it open.
		assertEquals(aborted, abortedClients());
	}
}
