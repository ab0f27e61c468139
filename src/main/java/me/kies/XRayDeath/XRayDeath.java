/*
 * Bukkit plugin that loads its settings from plugins/XRayDeath/config.cfg, writing a default file
 * on first enable, hooks the Permissions plugin when it is installed, registers myBlockListener
 * with itself, and answers four admin commands over per-player mining profiles. Each profile holds
 * stone, diamond, gold and iron counts, kept either as a .dat text file per player or as a row in
 * the MySQL table xraydeath, chosen by useMySql. The public setting fields are filled by onEnable
 * and shared with the listener, so commands and listener depend on onEnable having run first.
 * Reports turn the ore shares into an xRay level by adding points per ore band.
 */
package me.kies.XRayDeath;

import com.nijiko.permissions.PermissionHandler;
import com.nijikokun.bukkit.Permissions.Permissions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point that owns every setting; the Integer flags below hold 1 for on and 0 for off
 * rather than booleans.
 */
public class XRayDeath extends JavaPlugin {
	
	/**
	 * Stays null when the Permissions plugin is absent, which makes every command check fall back
	 * to the op flag.
	 */
	public PermissionHandler permissionHandler;
	public static XRayDeath plugin;
	public final Logger logger = Logger.getLogger("Minecraft");
	
	/**
	 * These initial values apply only until onEnable, which resets them and then overwrites each
	 * from the config file.
	 */
	public Integer warn = 1;
	public Integer warnlevel = 5;
	public Integer warntime = 60;
	public Integer warnplayer = 1;
	public Integer skipcreative = 1;
	
	// mysql
	public Integer useMySql = 0;
	public String MySqlUser = "";
	public String MySqlHost = "";
	public String MySqlPassword = "";
	public String MySqlDatabase = "";
	public Integer MySqlPort = 3306;
	
	
	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled!");
	}

	@Override
	public void onEnable() {

		// Looked up first so that later commands see the handler even if the config steps below
		// fail and return early.
		setupPermissions();
		
		// erstellt ordner, configdatei, etc
		File file = new File("plugins/XRayDeath");
		if (!file.exists()) {
			file.mkdir();
		}
		
		// cfg erstellen
		file = new File("plugins/XRayDeath/config.cfg");
		// The default file is written only when none exists, so edits to an existing config are
		// never overwritten.
		if (!file.exists()) {
			
			// write config
			try {
				// Create file 
				FileWriter fstream = new FileWriter("plugins/XRayDeath/config.cfg");
				BufferedWriter out = new BufferedWriter(fstream);
				out.write("warn=true");
				out.newLine();
				out.write("warnlevel=9");
				out.newLine();
				out.write("warntime=60");
				out.newLine();
				out.write("warnplayer=false");
				out.newLine();
				out.write("skipcreative=true");
				out.newLine();
				
				out.write("useMySql=false");
				out.newLine();
				out.write("MySqlUser=");
				out.newLine();
				out.write("MySqlHost=localhost");
				out.newLine();
				out.write("MySqlPassword=");
				out.newLine();
				out.write("MySqlDatabase=");
				out.newLine();
				out.write("MySqlPort=3306");
				
				//Close the output stream
				out.close();
			} catch (Exception e) {
				// Returning here skips both the config read and registerEvents, so the plugin
				// stays loaded but its listener is not registered.
				logger.info("xRayDeath: cannot write file: " + file.getName());
				return;
			}
		}
		
		// cfg darauf prüfen ...
		warn = 1;
		warnlevel = 9;
		warntime = 60;
		warnplayer = 1;
		skipcreative = 1;
		
		try {
			Properties pro = new Properties();
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream("plugins/XRayDeath/config.cfg"));
			pro.load(stream);
			stream.close();
			
			// Only the exact text "true" turns a flag on; a missing key or any other spelling such
			// as "True" or "yes" sets it to 0.
			if (pro.getProperty("warn") != null && pro.getProperty("warn").contentEquals("true")) {
				warn = 1;
			} else {
				warn = 0;
			}
			
			if (pro.getProperty("skipcreative") != null && pro.getProperty("skipcreative").contentEquals("true")) {
				skipcreative = 1;
			} else {
				skipcreative = 0;
			}
			
			if (pro.getProperty("warnplayer") != null && pro.getProperty("warnplayer").contentEquals("true")) {
				warnplayer = 1;
			} else {
				warnplayer = 0;
			}
			
			if (pro.getProperty("warnlevel") != null) {
				// Integer.parseInt throws on text such as "nine", which lands in the catch below
				// and aborts enabling before the listener is registered.
				warnlevel = Integer.parseInt(pro.getProperty("warnlevel"));
			}
			
			if (pro.getProperty("warntime") != null) {
				warntime = Integer.parseInt(pro.getProperty("warntime"));
			}
			
			if (pro.getProperty("useMySql") != null && pro.getProperty("useMySql").contentEquals("true")) {
				useMySql = 1;
			} else {
				useMySql = 0;
			}
			
			if (pro.getProperty("MySqlUser") != null) {
				MySqlUser = pro.getProperty("MySqlUser");
			}
			
			if (pro.getProperty("MySqlHost") != null) {
				MySqlHost = pro.getProperty("MySqlHost");
			}
			
			if (pro.getProperty("MySqlPassword") != null) {
				MySqlPassword = pro.getProperty("MySqlPassword");
			}
			
			if (pro.getProperty("MySqlDatabase") != null) {
				MySqlDatabase = pro.getProperty("MySqlDatabase");
			}
			
			if (pro.getProperty("MySqlPort") != null) {
				MySqlPort = Integer.parseInt(pro.getProperty("MySqlPort"));
			}
		} catch (Exception ex) {
			logger.info("xRayDeath: cannot read file: plugins/XRayDeath/config.cfg");
			return;
		}

		// Registration happens only after a successful config read, so the listener never sees
		// half-loaded settings.
		this.getServer().getPluginManager().registerEvents(new myBlockListener(this), this);

		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " version " + pdfFile.getVersion() + " is now enabled!");

	}

	private void setupPermissions() {
		// Returns early on a repeat enable so the handler is looked up once.
		if (this.permissionHandler != null) {
			return;
		}

		Plugin permissionsPlugin = this.getServer().getPluginManager()
				.getPlugin("Permissions");

		if (permissionsPlugin == null) {
			this.logger.info("Permissions system not detected, defaulting to OP.");
			return;
		}

		// The cast assumes the plugin registered under the name "Permissions" is that plugin's
		// class; otherwise a ClassCastException escapes onEnable.
		this.permissionHandler = ((Permissions) permissionsPlugin).getHandler();
		this.logger.info("Found and will use plugin Permissions");
	}

	/**
	 * Resolves both paths canonically and accepts the file only when its parent is the profile
	 * folder itself, so a player argument containing "../" or a separator cannot name a file
	 * elsewhere; an I/O error while resolving counts as outside.
	 */
	private boolean isInProfileFolder(File file) {
		try {
			File base = new File("plugins/XRayDeath").getCanonicalFile();
			return base.equals(file.getCanonicalFile().getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	// Commands
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		// Stays null for the console, so each command's permission checks below only ever apply to
		// players.
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		
		// xrcheck
		if (cmd.getName().equalsIgnoreCase("xrcheck") || cmd.getName().equalsIgnoreCase("xrc")) {
			
			// Without a Permissions plugin only ops pass; with one the xRayDeath.check node
			// decides and op status is ignored.
			if (player != null && this.permissionHandler == null && !player.isOp()) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.check!");
				return true;
			}
			if (player != null && this.permissionHandler != null && !this.permissionHandler.has(player, "xRayDeath.check")) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.check!");
				return true;
			}
			if (args.length != 1) {
				sender.sendMessage(ChatColor.RED + "Error, usage: /xrcheck [player]");
				return true;
			}
			
			// An online player found by the server supplies the exact spelling; otherwise the raw
			// argument is used, and either way it is lowercased because profiles are keyed by
			// lowercase name.
			Player p = sender.getServer().getPlayer(args[0]);
			String playername;
			if (p != null) {
				playername = p.getName().toLowerCase();
			} else {
				playername = args[0].toLowerCase();
			}
			
			if (this.useMySql != 1) {
				
				File file = new File("plugins/XRayDeath/" + playername + ".dat");
				if (!file.exists() || !isInProfileFolder(file)) {
					sender.sendMessage(ChatColor.RED + "Error, no profile for player: " + playername);
					return true;
				}
				
				// Five slots but only the first four lines are used: stone, diamond, gold and
				// iron, in that order.
				String[] strLine = new String[5];
				Integer index = 0;
				try {
					FileInputStream fstream = new FileInputStream("plugins/XRayDeath/" + playername + ".dat");
					// Get the object of DataInputStream
					DataInputStream in = new DataInputStream(fstream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					while ( (strLine[index] = br.readLine()) != null) {
						index++;
						// Stops before index reaches 5, so the next readLine result is never
						// assigned past the end of the array.
						if (index >= strLine.length) {
							break;
						}
					}
					// Close the input stream
					in.close();
				} catch (Exception ex) {
					// A read error ends the command with a message to the sender.
					sender.sendMessage(ChatColor.RED + "Error, cannot read profile for player: " + playername);
					return true;
				}
				Integer xStone = 0;
				if (strLine[0] != null) {
					// A non-numeric line makes Integer.valueOf throw NumberFormatException out of
					// this method, since it is outside the try.
					xStone = Integer.valueOf(strLine[0]);
				}
				Integer xDiamond = 0;
				if (strLine[1] != null) {
					xDiamond = Integer.valueOf(strLine[1]);
				}	
				Integer xGold = 0;
				if (strLine[2] != null) {
					xGold = Integer.valueOf(strLine[2]);
				}
				Integer xIron = 0;
				if (strLine[3] != null) {
					xIron = Integer.valueOf(strLine[3]);
				}
				
				// Each int is divided by the float total, giving floating division; an all-zero
				// profile gives 0/0 = NaN, so every comparison below is false and the level stays
				// 0.
				float xAll = xStone + xDiamond + xGold + xIron;
				float pStone = (xStone / xAll) * 100;
				float pDiamond = (xDiamond / xAll) * 100;
				float pGold = (xGold / xAll) * 100;
				float pIron = (xIron / xAll) * 100;
				
				String sStone = Float.toString(pStone);
				String sDiamond = Float.toString(pDiamond);
				String sGold = Float.toString(pGold);
				String sIron = Float.toString(pIron);
				
				// Percentages are cut to four characters, not rounded: 33.333332 shows as "33.3"
				// and 4.0 stays "4.0".
				if (sStone.length() > 4) {
					sStone = sStone.substring(0, 4);
				}
				if (sDiamond.length() > 4) {
					sDiamond = sDiamond.substring(0, 4);
				}
				if (sGold.length() > 4) {
					sGold = sGold.substring(0, 4);
				}
				if (sIron.length() > 4) {
					sIron = sIron.substring(0, 4);
				}
				
				ChatColor cStone = ChatColor.WHITE;
				ChatColor cDiamond = ChatColor.GREEN;
				ChatColor cGold = ChatColor.GREEN;
				ChatColor cIron = ChatColor.GREEN;
				
				// Each ore adds points from one band: diamond 5 for at least 5% or 3 for at least
				// 3%; gold 5 for at least 16% or 2 for at least 8%; iron 5 for at least 24% or 1
				// for at least 12%. Example: 900 stone, 40 diamond, 30 gold, 30 iron gives a total
				// of 1000, diamond 4% for 3 points, gold and iron 3% for none, so the level is 3.
				Integer xLevel = 0;
				if (pDiamond >= 5) {
					cDiamond = ChatColor.RED;
					xLevel += 5;
				} else if (pDiamond >= 3) {
					cDiamond = ChatColor.DARK_PURPLE;
					xLevel += 3;
				}
				
				if (pGold >= 16) {
					cGold = ChatColor.RED;
					xLevel += 5;
				} else if (pGold >= 8) {
					cGold = ChatColor.DARK_PURPLE;
					xLevel += 2;
				}
				
				if (pIron >= 24) {
					cIron = ChatColor.RED;
					xLevel += 5;
				} else if (pIron >= 12) {
					cIron = ChatColor.DARK_PURPLE;
					xLevel += 1;
				}
				
				sender.sendMessage("xRayDeath Profile for: " + ChatColor.BLUE + playername);
				sender.sendMessage("----------------------------------");
				sender.sendMessage(cStone + "Mined Blocks: " + String.valueOf((int)xAll));
				sender.sendMessage(cStone + "Stone: " + String.valueOf(xStone) + " - (%" + sStone + ")");
				sender.sendMessage(cDiamond + "Diamond: " + String.valueOf(xDiamond) + " - (%" + sDiamond + ")");
				sender.sendMessage(cGold + "Gold: " + String.valueOf(xGold) + " - (%" + sGold + ")");
				sender.sendMessage(cIron + "Iron: " + String.valueOf(xIron) + " - (%" + sIron + ")");
				sender.sendMessage("----------------------------------");
				sender.sendMessage("xRay Level (max. 20): " + String.valueOf(xLevel));
				return true;
			} else {
								
				Connection con = null;
				try {
					// Loads the MySQL JDBC driver by name; if that driver is not on the classpath
					// this throws and the catch below only logs.
					Class.forName("com.mysql.jdbc.Driver");
					con = DriverManager.getConnection(
							"jdbc:mysql://" + this.MySqlHost + ":"+ this.MySqlPort + "/" + this.MySqlDatabase, this.MySqlUser, this.MySqlPassword);
					PreparedStatement statement = con
							.prepareStatement("SELECT * FROM `xraydeath` WHERE `user` = ?");
					statement.setString(1, playername);
					ResultSet result = statement.executeQuery();
					if (result.next()) {

						// Column positions are fixed: 2 is stone, 3 iron, 4 gold and 5 diamond,
						// which differs from the line order of the .dat files.
						Integer xStone = result.getInt(2);
						Integer xDiamond = result.getInt(5);
						Integer xGold = result.getInt(4);
						Integer xIron = result.getInt(3);

						float xAll = xStone + xDiamond + xGold + xIron;
						float pStone = (xStone / xAll) * 100;
						float pDiamond = (xDiamond / xAll) * 100;
						float pGold = (xGold / xAll) * 100;
						float pIron = (xIron / xAll) * 100;
						
						String sStone = Float.toString(pStone);
						String sDiamond = Float.toString(pDiamond);
						String sGold = Float.toString(pGold);
						String sIron = Float.toString(pIron);
						
						if (sStone.length() > 4) {
							sStone = sStone.substring(0, 4);
						}
						if (sDiamond.length() > 4) {
							sDiamond = sDiamond.substring(0, 4);
						}
						if (sGold.length() > 4) {
							sGold = sGold.substring(0, 4);
						}
						if (sIron.length() > 4) {
							sIron = sIron.substring(0, 4);
						}

						ChatColor cStone = ChatColor.WHITE;
						ChatColor cDiamond = ChatColor.GREEN;
						ChatColor cGold = ChatColor.GREEN;
						ChatColor cIron = ChatColor.GREEN;

						Integer xLevel = 0;
						if (pDiamond >= 5) {
							cDiamond = ChatColor.RED;
							xLevel += 5;
						} else if (pDiamond >= 3) {
							cDiamond = ChatColor.DARK_PURPLE;
							xLevel += 3;
						}
						
						if (pGold >= 16) {
							cGold = ChatColor.RED;
							xLevel += 5;
						} else if (pGold >= 8) {
							cGold = ChatColor.DARK_PURPLE;
							xLevel += 2;
						}
						
						if (pIron >= 24) {
							cIron = ChatColor.RED;
							xLevel += 5;
						} else if (pIron >= 12) {
							cIron = ChatColor.DARK_PURPLE;
							xLevel += 1;
						}

						sender.sendMessage("xRayDeath Profile for: "
								+ ChatColor.BLUE + playername);
						sender.sendMessage("----------------------------------");
						sender.sendMessage(cStone + "Mined Blocks: " + String.valueOf((int)xAll));
						sender.sendMessage(cStone + "Stone: " + String.valueOf(xStone) + " - (%" + sStone + ")");
						sender.sendMessage(cDiamond + "Diamond: " + String.valueOf(xDiamond) + " - (%" + sDiamond + ")");
						sender.sendMessage(cGold + "Gold: " + String.valueOf(xGold) + " - (%" + sGold + ")");
						sender.sendMessage(cIron + "Iron: " + String.valueOf(xIron) + " - (%" + sIron + ")");
						sender.sendMessage("----------------------------------");
						sender.sendMessage("xRay Level (max. 20): " + String.valueOf(xLevel));
						
						con.close();

					} else {
						con.close();
						sender.sendMessage(ChatColor.RED + "Error, no profile for player: " + playername);
					}
					// Both found and not-found paths end here; the finally block closes the
					// connection again, which JDBC treats as a no-op on a closed connection.
					return true;
				} catch (Exception e) {
					// After a database error nothing is sent to the sender; control falls through
					// the remaining command checks and reaches the final return true.
					e.printStackTrace();
					logger.info("Error while trying to read MySQL information.");
				} finally {
					try { if (con != null) con.close(); } catch (Exception e) { }
				}
				
			}
		}
		
		// xrclear
		if (cmd.getName().equalsIgnoreCase("xrclear") || cmd.getName().equalsIgnoreCase("xrcl")) {
			
			if (player != null && this.permissionHandler == null && !player.isOp()) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.clear!");
				return true;
			}
			if (player != null && this.permissionHandler != null && !this.permissionHandler.has(player, "xRayDeath.clear")) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.clear!");
				return true;
			}
			if (args.length != 1) {
				sender.sendMessage(ChatColor.RED + "Error, usage: /xrclear [player]");
				return true;
			}
			
			Player p = sender.getServer().getPlayer(args[0]);
			String playername;
			if (p != null) {
				playername = p.getName().toLowerCase();
			} else {
				playername = args[0].toLowerCase();
			}
			
			if (this.useMySql != 1) {
				
				File file = new File("plugins/XRayDeath/" + playername + ".dat");
				// The same folder check as xrcheck guards delete, so only a file directly inside
				// the profile folder can be removed.
				if (!file.exists() || !isInProfileFolder(file)) {
					sender.sendMessage(ChatColor.RED + "Error, no profile for player: " + args[0]);
					return true;
				} else {
					// The result of delete is not checked, so the success message is sent even if
					// the file could not be removed.
					file.delete();
					sender.sendMessage(ChatColor.RED + "xRay Profile for player " + playername + " deleted.");
					return true;
				}
				
			} else {
				
				Connection con = null;
				try {
					Class.forName("com.mysql.jdbc.Driver");
					con = DriverManager.getConnection(
							"jdbc:mysql://" + this.MySqlHost + ":"+ this.MySqlPort + "/" + this.MySqlDatabase, this.MySqlUser, this.MySqlPassword);
					PreparedStatement statement = con
							.prepareStatement("SELECT * FROM `xraydeath` WHERE `user` = ?");
					statement.setString(1, playername);
					ResultSet result = statement.executeQuery();
					// The SELECT only tells whether a row exists so that "no profile" can be
					// reported; the DELETE then removes every row for that user.
					if (result.next()) {
						
						PreparedStatement delete = con
								.prepareStatement("DELETE FROM `xraydeath` WHERE `user` = ?");
						delete.setString(1, playername);
						delete.execute();
						
						con.close();
						sender.sendMessage(ChatColor.RED + "xRay Profile for player " + playername + " deleted.");
						return true;
						
					} else {
						con.close();
						sender.sendMessage(ChatColor.RED + "Error, no profile for player: " + playername);
						return true;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					logger.info("Error while trying to read MySQL information.");
				} finally {
					try { if (con != null) con.close(); } catch (Exception e) { }
				}
				
			}
		}
		
		// xrclearall
		if (cmd.getName().equalsIgnoreCase("xrclearall") || cmd.getName().equalsIgnoreCase("xrcla")) {
			
			if (player != null && this.permissionHandler == null && !player.isOp()) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.clearall!");
				return true;
			}
			if (player != null && this.permissionHandler != null && !this.permissionHandler.has(player, "xRayDeath.clearall")) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.clearall!");
				return true;
			}
			// Takes no arguments, so a stray player name is rejected rather than ignored.
			if (args.length != 0) {
				sender.sendMessage(ChatColor.RED + "Error, usage: /xrclearall");
				return true;
			}

			if (this.useMySql != 1) {
				
				// Only the .dat profiles are deleted. config.cfg stays.
				File dir = new File("plugins/XRayDeath");
				// listFiles returns null if the folder is missing or unreadable, which would throw
				// in the loop below.
				File[] files = dir.listFiles();
				for (File datei: files) {
					// Matches by suffix, so config.cfg and any other file survive.
					if (datei.getName().endsWith(".dat")) {
						datei.delete();
					}
				}
				
				sender.sendMessage(ChatColor.RED + "All xRay Profiles deleted.");
				return true;
				
			} else {
				
				Connection con = null;
				try {
					Class.forName("com.mysql.jdbc.Driver");
					con = DriverManager.getConnection(
							"jdbc:mysql://" + this.MySqlHost + ":"+ this.MySqlPort + "/" + this.MySqlDatabase, this.MySqlUser, this.MySqlPassword);
					PreparedStatement statement = con
							.prepareStatement("SELECT COUNT(*) FROM `xraydeath`");
					ResultSet result = statement.executeQuery();
					// COUNT(*) without GROUP BY returns one row, so this branch runs whenever the
					// query succeeds and the table is truncated even when empty.
					if (result.next()) {
						
						con.prepareStatement("TRUNCATE TABLE  `xraydeath`").execute();
						
						con.close();
					
						sender.sendMessage(ChatColor.RED + "All xRay Profiles deleted.");
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.info("Error while trying to read MySQL information.");
				} finally {
					try { if (con != null) con.close(); } catch (Exception e) { }
				}
				
			}
			
		}
		
		// xrsearch
		if (cmd.getName().equalsIgnoreCase("xrsearch") || cmd.getName().equalsIgnoreCase("xrs")) {
			
			if (player != null && this.permissionHandler == null && !player.isOp()) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.search!");
				return true;
			}
			if (player != null && this.permissionHandler != null && !this.permissionHandler.has(player, "xRayDeath.search")) {
				sender.sendMessage(ChatColor.RED + "Error, missing permission xRayDeath.search!");
				return true;
			}
			if (args.length != 1) {
				sender.sendMessage(ChatColor.RED + "Error, usage: /xrsearch [maxlevel]");
				return true;
			}
			try {
				// Parsed only to reject non-numeric input; the number itself is parsed again per
				// profile in the file branch and passed as text to the MySQL query.
				Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				sender.sendMessage(ChatColor.RED + "Error, usage: /xrsearch [maxlevel]");
				return true;
			}

			if (this.useMySql != 1) {
				
				File dir = new File("plugins/XRayDeath");
				File[] files = dir.listFiles();
				Integer xStone = 0;
				Integer xDiamond = 0;
				Integer xGold = 0;
				Integer xIron = 0;
				float xAll = 0;
				float pDiamond = 0;
				float pGold = 0;
				float pIron = 0;
				Integer xLevel = 0;
				Integer index = 0;
				String[] strLine = new String[5];
				Integer maxDisplay = 0;
				
				sender.sendMessage("xRayDeath searching levels: " + ChatColor.BLUE + args[0] + ChatColor.WHITE + "+");
				sender.sendMessage("----------------------------------");
				
				for (File datei: files) {
					// Matches ".dat" anywhere in the name, unlike the suffix test in xrclearall.
					if (datei != null && datei.getName().contains(".dat")) {
						xStone = 0;
						xDiamond = 0;
						xGold = 0;
						xIron = 0;
						xAll = 0;
						pDiamond = 0;
						pGold = 0;
						pIron = 0;
						xLevel = 0;
						
						index = 0;
						// A fresh array per file stops lines from the previous profile from
						// leaking into this one when the current file is shorter.
						strLine = new String[5];
						
						try {
							FileInputStream fstream = new FileInputStream("plugins/XRayDeath/" + datei.getName());
							// Get the object of DataInputStream
							DataInputStream in = new DataInputStream(fstream);
							BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
							while ( (strLine[index] = br.readLine()) != null) {
								index++;
								if (index >= strLine.length) {
									break;
								}
							}
							// Close the input stream
							in.close();
						} catch (Exception ex) {
							// A read failure is only logged; the profile is then scored from
							// whatever lines were read before the error.
							logger.info("Error 2100");
						}
						
						if (strLine[0] != null) {
							xStone = Integer.valueOf(strLine[0]);
						}
						if (strLine[1] != null) {
							xDiamond = Integer.valueOf(strLine[1]);
						}	
						if (strLine[2] != null) {
							xGold = Integer.valueOf(strLine[2]);
						}
						if (strLine[3] != null) {
							xIron = Integer.valueOf(strLine[3]);
						}
						
						// Same floating division as in xrcheck, so an all-zero file gives NaN
						// shares and level 0; stone is not needed here because it adds no points.
						xAll = xStone + xDiamond + xGold + xIron;
						pDiamond = (xDiamond / xAll) * 100;
						pGold = (xGold / xAll) * 100;
						pIron = (xIron / xAll) * 100;
						
						// Search uses its own bands: diamond 5 for at least 5% or 3 for at least
						// 3%; gold 5 for at least 8% or 1 for at least 5%; iron 5 for at least 20%
						// or 1 for at least 12%. A profile can therefore score differently here
						// than in xrcheck.
						xLevel = 0;
						if (pDiamond >= 5) {
							xLevel += 5;
						} else if (pDiamond >= 3) {
							xLevel += 3;
						}
						
						if (pGold >= 8) {
							xLevel += 5;
						} else if (pGold >= 5) {
							xLevel += 1;
						}
						
						if (pIron >= 20) {
							xLevel += 5;
						} else if (pIron >= 12) {
							xLevel += 1;
						}
						
						// Each file re-parses the argument, which is safe because it was already
						// validated above.
						if (xLevel >= Integer.parseInt(args[0])) {
							sender.sendMessage(datei.getName().replace(".dat", "") + " (" + xLevel + ")");
							maxDisplay++;
							// The counter reaches 6 on the sixth match, so up to six names are
							// printed before the early return; the rest are skipped in directory
							// listing order.
							if (maxDisplay > 5) {
								sender.sendMessage("----------------------------------");
								return true;
							}
						}
						
					}
				}
				
				sender.sendMessage("----------------------------------");
				return true;
				
			} else {
				
				sender.sendMessage("xRayDeath searching levels: " + ChatColor.BLUE + args[0] + ChatColor.WHITE + "+");
				sender.sendMessage("----------------------------------");
				
				Connection con = null;
				try {
					Class.forName("com.mysql.jdbc.Driver");
					con = DriverManager.getConnection(
							"jdbc:mysql://" + this.MySqlHost + ":"+ this.MySqlPort + "/" + this.MySqlDatabase, this.MySqlUser, this.MySqlPassword);
					PreparedStatement statement = con
							.prepareStatement("SELECT * FROM `xraydeath` WHERE `level` >= ? LIMIT 0,5");
					statement.setString(1, args[0]);
					ResultSet result = statement.executeQuery();
		            while (result.next()) {
		            	// Column 1 is printed as the player name and column 7 as the stored level.
		            	sender.sendMessage(result.getString(1) + " (" + result.getInt(7) + ")");
		            }
		            con.close();
		            
		            sender.sendMessage("----------------------------------");
		            return true;
				} catch (Exception e) {
					e.printStackTrace();
					logger.info("Error while trying to read MySQL information.");
				} finally {
					try { if (con != null) con.close(); } catch (Exception e) { }
				}
				
			}
			
		}
		
		// Reached by unknown command names and by any database branch whose catch block fell
		// through; returning true stops Bukkit from printing the usage text.
		return true;
		
	}

}
