/*
 * Drives the waypoints plug-in end to end through StandInServer, checking both the printed lines
 * and the files in its Waypoints data folder. A line that names a player and then a slash word is
 * that player's command, other lines go to the console, and op, tp and kill set a player's rank,
 * place and death. A second run in one test restarts on the same folder, so it sees what the
 * plug-in saved.
 */
package com.obnerio.waypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Each job run as the stand-in server runs it: console lines in, printed lines out
public class WaypointsMainTest {
	/**
	 * Colour prefixes as the stub ChatColor prints them.
	 */
	static final String GREEN = "\u00A7a", RED = "\u00A7c";
	/**
	 * NETHER moves Alex to the nether at 100 70 -40 with yaw 90 and pitch 30, in the order execute
	 * parses them.
	 */
	static final String OP = "op Alex", NETHER = "tp Alex nether 100 70 -40 90 30";

	@TempDir
	File folder;

	/**
	 * Builds a new server on the folder and feeds it the lines; the end of input calls onDisable.
	 */
	private String run(String... lines) throws Exception{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new StandInServer(folder, new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return bytes.toString("UTF-8");
	}

	private static String lines(String... lines){
		return String.join("\n", lines) + "\n";
	}

	private String file(String name) throws Exception{
		return new String(Files.readAllBytes(new File(folder, "Waypoints/" + name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void startWritesTheDefaultConfigAndKeepsAnExistingOne() throws Exception{
		// An empty run enables and disables the plug-in, which is enough to write the default
		// config and Waypoints.ser.
		run();
		assertEquals(lines("Expecting:", "  Something:", "    Here: Soon"), file("config.yml"));
		assertTrue(new File(folder, "Waypoints/Waypoints.ser").exists());
		// Replacing config.yml and running again shows that startup keeps an existing config.
		Files.write(new File(folder, "Waypoints/config.yml").toPath(), "Own: setting\n".getBytes());
		run(OP, "Alex /wp set home");
		assertEquals("Own: setting\n", file("config.yml"));
	}

	@Test
	public void setRefusesANameInAnyWorldInAnyCaseAndTheConsole() throws Exception{
		// HOME clashes with home even though Alex has moved to the nether, and the console's set
		// is refused.
		assertEquals(lines("[Alex] " + GREEN + "Waypoint saved as home", "Alex is at nether 100.0 70.0 -40.0 90.0 30.0",
				"[Alex] " + RED + "HOME already exists", "This command is for players only"),
				run(OP, "Alex /wp set home", NETHER, "Alex /wp set HOME", "wp set x"));
	}

	@Test
	public void deleteRemovesTheLastOfAWorldAndReportsAnUnknownName() throws Exception{
		// Deleting the only waypoint empties the list, and unknown names are reported to both the
		// console and the player.
		String out = run(OP, "Alex /wp set home", "Alex /wp delete home", "wp list", "wp delete home", "Alex /wp delete HOME");
		assertTrue(out.endsWith(lines("[Alex] " + GREEN + "Waypoint home was deleted",
				"It seems you have not created any waypoints yet. type /wp || /waypoint [set] <name> to create one",
				"home was not found", "[Alex] " + RED + "HOME was not found")), out);
	}

	@Test
	public void listShowsEveryWorldOrOne() throws Exception{
		String all = run(OP, "Alex /wp set home", "Alex /wp set spawn", NETHER, "Alex /wp set far", "wp list");
		assertTrue(all.contains(lines("::world::", "home", "spawn")) && all.contains(lines("::nether::", "far")), all);
		// This second run reloads the saved waypoints, and a world name the server does not know
		// is refused.
		assertEquals(lines("::nether::", "far", "That world does not exist"), run("wp list nether", "wp list end"));
	}

	@Test
	public void tpKeepsTheWorldYawAndPitch() throws Exception{
		// FAR finds far, and the jump restores the world, yaw and pitch stored at set.
		String out = run(OP, NETHER, "Alex /wp set far", "tp Alex world 0 64 0 0 0", "Alex /wp tp FAR", "Alex /wp tp near", "wp tp far");
		assertTrue(out.endsWith(lines("Alex is at world 0.0 64.0 0.0 0.0 0.0", "Alex is at nether 100.0 70.0 -40.0 90.0 30.0",
				"[Alex] " + RED + "That location does not exist", "This command is for players only")), out);
	}

	@Test
	public void respawnIsAtTheNearestWaypointOfTheDeathWorld() throws Exception{
		// Dying at nether 20 70 20, near (10 70 10) is about 14.1 away and far is about 100 away,
		// so near wins; dying in the end, which has no waypoints, leaves the default spawn at
		// world 0 64 0.
		String out = run(OP, NETHER, "Alex /wp set far", "tp Alex nether 10 70 10 0 0", "Alex /wp set near", "tp Alex world 0 64 0 0 0",
				"Alex /wp set home", "tp Alex nether 20 70 20 0 0", "kill Alex", "tp Alex end 100 70 -40 0 0", "kill Alex");
		assertTrue(out.endsWith(lines("Alex is at nether 20.0 70.0 20.0 0.0 0.0", "Alex is at nether 10.0 70.0 10.0 0.0 0.0",
				"Alex is at end 100.0 70.0 -40.0 0.0 0.0", "Alex is at world 0.0 64.0 0.0 0.0 0.0")), out);
	}

	@Test
	public void waypointsAreWrittenAtOnceAndLoadedWithTheirWorldsAfterARestart() throws Exception{
		// This server never stops, so onDisable never runs; the next run still finds far but not
		// gone, which shows each change is written at once.
		StandInServer first = new StandInServer(folder, new PrintStream(new ByteArrayOutputStream()));
		first.execute("op", "Alex");
		first.execute(NETHER.split(" "));
		first.execute("Alex", "/wp", "set", "far");
		first.execute("Alex", "/wp", "set", "gone");
		first.execute("wp", "delete", "gone");
		assertEquals(lines("::nether::", "far", "Alex is at nether 100.0 70.0 -40.0 90.0 30.0"), run("wp list", OP, "Alex /wp tp far"));
	}

	@Test
	public void onlyOpsUseItUnderEitherNameAndHelpListsFiveLines() throws Exception{
		String usage = lines("/wp || /waypoint [set] <name>", "/wp || /waypoint [delete] <name>", "/wp || /waypoint [list]",
				"/wp || /waypoint [list] <worldname>", "/wp || /waypoint [tp] <waypoint name>");
		// Bo is not op, /waypoint works as an alias, bare wp and an unknown subcommand print the
		// usage, and warp is no command.
		assertEquals(lines("[Bo] " + RED + "That command is for OP use only", "[Alex] " + GREEN + "Waypoint saved as home") + usage + usage
				+ lines("Unknown command. Type \"/help\" for help."),
				run("Bo /wp list", OP, "Alex /waypoint set home", "wp", "WAYPOINT fly", "warp"));
	}

	@Test
	public void wrongArgumentCountsGetTheirUsage() throws Exception{
		assertEquals(lines("[Alex] Too many arguments; /wp || /waypoint [set] <name>", "[Alex] Too few arguments; /wp || /waypoint [set] <name>",
				"Too many arguments; /wp || /waypoint [delete] <name>", "Too few arguments; /wp || /waypoint [delete] <name>",
				"Too many arguments; /wp || /waypoint <list>", "[Alex] Too many arguments; /wp || /waypoint [tp] <waypoint name>",
				"[Alex] Too few arguments; /wp || /waypoint [tp] <waypoint name>"),
				run(OP, "Alex /wp set a b", "Alex /wp set", "wp delete a b", "wp delete", "wp list a b", "Alex /wp tp a b", "Alex /wp tp"));
	}
}
