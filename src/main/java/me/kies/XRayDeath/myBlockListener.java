/*
 * Counts how many stone, cobblestone, gold, iron and diamond blocks each player breaks and scores
 * the share of ores in that total as an xray level. When the level reaches the configured
 * threshold, it warns the player and alerts ops or players holding the message permission. The
 * running totals and the time of the last alert are stored either in a MySQL table or in a
 * per-player text file, chosen by the plugin's useMySql setting. Each break reads the stored
 * totals, adds the current block, scores, possibly alerts, then writes the totals back.
 */
package me.kies.XRayDeath;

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
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class myBlockListener implements Listener {
	public myBlockListener(XRayDeath instance) {
		plugin = instance;
	}

	/**
	 * Set by the constructor; all settings (permission handler, MySQL credentials, warn options)
	 * are read from this shared plugin instance.
	 */
	public static XRayDeath plugin;
	public static Logger logger = Logger.getLogger("Minecraft");

	/**
	 * Handles every block break; all state lives in storage, so nothing is kept between calls.
	 */
	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		Material block = event.getBlock().getType();
		Player player = event.getPlayer();
		String world = player.getWorld().getName();

		// Players holding the skip permission for their current world are never counted.
		if(plugin.permissionHandler != null) {
			if (plugin.permissionHandler.has(player, "xRayDeath.skip."+world)) return;
		}
		
		// Breaks of any other material leave the stored totals untouched.
		if (block == Material.STONE || block == Material.GOLD_ORE || block == Material.DIAMOND_ORE || block == Material.IRON_ORE || block == Material.COBBLESTONE) {
			if (player.getGameMode() == GameMode.CREATIVE && plugin.skipcreative == 1) {
				return;
			}
			// Start with MySQL
			if (plugin.useMySql == 1) {
				// Counters start from this block alone; stored totals are added once the row is
				// read.
				long lastMsg = 0;
				int xStone = 0;
				int xDiamond = 0;
				int xGold = 0;
				int xIron = 0;
				int xLevel = 0;
				
				if (block == Material.STONE || block == Material.COBBLESTONE) {
					xStone++;
				}
				if (block == Material.GOLD_ORE) {
					xGold++;
				}
				if (block == Material.DIAMOND_ORE) {
					xDiamond++;
				}
				if (block == Material.IRON_ORE) {
					xIron++;
				}
				Connection con = null;
				try {
					Class.forName("com.mysql.jdbc.Driver");
					con = DriverManager.getConnection("jdbc:mysql://"+plugin.MySqlHost+":" +plugin.MySqlPort+"/" +plugin.MySqlDatabase,plugin.MySqlUser,plugin.MySqlPassword);
					// One row per player, keyed by the lower-cased name so name case does not
					// split a player's totals.
					PreparedStatement statement = con.prepareStatement("SELECT * FROM `xraydeath` WHERE `user` = ?");
					statement.setString(1, player.getName().toLowerCase());
					ResultSet result = statement.executeQuery();
					if (result.next()) {
						// Columns 2 to 5 are read by position as stone, iron, gold and diamond, so
						// the table column order must match.
						xStone = xStone + result.getInt(2);
						xIron = xIron + result.getInt(3);
						xGold = xGold + result.getInt(4);
						xDiamond = xDiamond + result.getInt(5);
						lastMsg = result.getLong("warntime");
						// Float total makes the ratios below real division; it is at least 1
						// because the current block was already counted.
						float xAll = xStone + xDiamond + xGold + xIron;
						
						float pDiamond = (xDiamond / xAll) * 100;
						float pGold = (xGold / xAll) * 100;
						float pIron = (xIron / xAll) * 100;
						
						// Example: 80 stone, 5 diamond, 5 gold and 10 iron gives 5%, 5% and 10%,
						// so only the diamond rule adds 5 points. The highest reachable level is
						// 14.
						if (pDiamond >= 5) xLevel += 5; else if (pDiamond >= 3) xLevel += 3;
						if (pGold >= 16) xLevel += 5; else if (pGold >= 8) xLevel += 2;
						if (pIron >= 24) xLevel += 4; else if (pIron >= 12) xLevel += 1;
						
						if (plugin.warn == 1 && xLevel >= plugin.warnlevel) {
							// Warn other players on this server!
							// Cooldown between warnings shrinks as the xray level grows.
							if (System.currentTimeMillis() - lastMsg > ((plugin.warntime - xLevel)*1000)) {
								if (plugin.warnplayer != 0) {
									player.sendMessage(ChatColor.RED+"[xRayDeath]"+ChatColor.WHITE+" Your xray level is above "+plugin.warnlevel+"/20.");
								}
								for(Player p : Bukkit.getServer().getOnlinePlayers()) {
									if (plugin.permissionHandler != null && plugin.permissionHandler.has(p, "xRayDeath.msg")) {
										p.sendMessage(ChatColor.RED+"[xRayDeath]"+ChatColor.WHITE+" Possible xRay user: "+ChatColor.BLUE+player.getName()+ChatColor.WHITE+". xRay Level: "+String.valueOf(xLevel));
										// The alert time only moves forward if at least one online
										// player received the alert.
										lastMsg = System.currentTimeMillis();
									} else if (p.isOp()) {
										p.sendMessage(ChatColor.RED+"[xRayDeath]"+ChatColor.WHITE+" Possible xRay user: "+ChatColor.BLUE+player.getName()+ChatColor.WHITE+". xRay Level: "+String.valueOf(xLevel));
										lastMsg = System.currentTimeMillis();
									}
								}
							}
						}

						// Stores the new totals, the possibly updated alert time and the computed
						// level.
						PreparedStatement update = con.prepareStatement("UPDATE xraydeath SET `stone` = ?, `iron` = ?, `gold` = ?, `diamond` = ?, `warntime` = ?, `level` = ? WHERE `user` = ?");
						update.setInt(1, xStone);
						update.setInt(2, xIron);
						update.setInt(3, xGold);
						update.setInt(4, xDiamond);
						update.setLong(5, lastMsg);
						update.setInt(6, xLevel);
						update.setString(7, player.getName().toLowerCase());
						update.execute();
					} else {
						// A player's first counted break creates the row with level 0, with no
						// scoring or alert for that break.
						PreparedStatement insert = con.prepareStatement("INSERT INTO xraydeath (`user`, `stone`, `iron`, `gold`, `diamond`, `warntime`, `level`) VALUES (?, ?, ?, ?, ?, ?, '0')");
						insert.setString(1, player.getName().toLowerCase());
						insert.setInt(2, xStone);
						insert.setInt(3, xIron);
						insert.setInt(4, xGold);
						insert.setInt(5, xDiamond);
						insert.setLong(6, lastMsg);
						insert.execute();
					}
					con.close();
				} catch (Exception e) {
					e.printStackTrace();
					logger.info("Error while trying to read MySQL information.");
				} finally {
					// Closes the connection when an exception skipped the close inside the try
					// block.
					try { if (con != null) con.close(); } catch (Exception e) { }
				}
				// The MySQL path never falls through to file storage.
				return;
			}
			// STOP with MySQL

			File file = new File("plugins/XRayDeath");
			if (!file.exists()) {
				file.mkdir();
			}

			// Each player's totals live in their own file under the plugin folder, named by
			// lower-cased player name.
			file = new File("plugins/XRayDeath/" + player.getName().toLowerCase() + ".dat");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e2) {
					logger.info("xRayDeath: cannot write file: " + file.getName());
					return;
				}
			}
			int i = 0;
			String[] strLine = new String[5];
			try {
				FileInputStream fstream = new FileInputStream("plugins/XRayDeath/" + player.getName().toLowerCase() + ".dat");
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				// Reads at most five lines into the array; a shorter file leaves the remaining
				// slots null.
				while ((strLine[i] = br.readLine()) != null) {
					i++;
					if (i >= strLine.length) break;
				}
				in.close();
			} catch (Exception e) {
				// If the file cannot be read, this break is not counted.
				return;
			}

			// The file order is stone, diamond, gold, iron, alert time, which differs from the
			// table's column order; missing lines default to 0.
			long lastMsg = 0;
			if (strLine[4] != null) lastMsg = Long.valueOf(strLine[4]);
			
			int xStone = 0;
			if (strLine[0] != null) xStone = Integer.valueOf(strLine[0]);
			int xDiamond = 0;
			if (strLine[1] != null) xDiamond = Integer.valueOf(strLine[1]);
			int xGold = 0;
			if (strLine[2] != null) xGold = Integer.valueOf(strLine[2]);
			int xIron = 0;
			if (strLine[3] != null) xIron = Integer.valueOf(strLine[3]);

			if (block == Material.STONE || block == Material.COBBLESTONE) {
				xStone++;
			}
			if (block == Material.GOLD_ORE) {
				xGold++;
			}
			if (block == Material.DIAMOND_ORE) {
				xDiamond++;
			}
			if (block == Material.IRON_ORE) {
				xIron++;
			}
			
			// Unlike the MySQL path, scoring here happens only when warnings are enabled, since
			// the file stores no level.
			if (plugin.warn == 1) {
				float xAll = xStone + xDiamond + xGold + xIron;
				int xLevel = 0;
				
				float pDiamond = (xDiamond / xAll) * 100;
				float pGold = (xGold / xAll) * 100;
				float pIron = (xIron / xAll) * 100;
				
				if (pDiamond >= 5) xLevel += 5; else if (pDiamond >= 3) xLevel += 3;
				if (pGold >= 16) xLevel += 5; else if (pGold >= 8) xLevel += 2;
				if (pIron >= 24) xLevel += 4; else if (pIron >= 12) xLevel += 1;
				
				if (xLevel >= plugin.warnlevel) {
					// Warn other players on this server!
					// Cooldown between warnings shrinks as the xray level grows.
					if (System.currentTimeMillis() - lastMsg > ((plugin.warntime - xLevel)*1000)) {
						if (plugin.warnplayer != 0) {
							player.sendMessage(ChatColor.RED+"[xRayDeath]"+ChatColor.WHITE+" Your xray level is above "+plugin.warnlevel+"/20.");
						}
						for(Player p : Bukkit.getServer().getOnlinePlayers()) {
							if (plugin.permissionHandler != null && plugin.permissionHandler.has(p, "xRayDeath.msg")) {
								p.sendMessage(ChatColor.RED+"[xRayDeath]"+ChatColor.WHITE+" Possible xRay user: "+ChatColor.BLUE+player.getName()+ChatColor.WHITE+". xRay Level: "+String.valueOf(xLevel));
								lastMsg = System.currentTimeMillis();
							} else if (p.isOp()) {
								p.sendMessage(ChatColor.RED+"[xRayDeath]"+ChatColor.WHITE+" Possible xRay user: "+ChatColor.BLUE+player.getName()+ChatColor.WHITE+". xRay Level: "+String.valueOf(xLevel));
								lastMsg = System.currentTimeMillis();
							}
						}
					}
				}
			}
			
			try {
				// Rewrites the whole file each break in the same line order it is read in above,
				// so the two orders must stay matched.
				FileWriter fstream = new FileWriter("plugins/XRayDeath/" + player.getName().toLowerCase() + ".dat");
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(String.valueOf(xStone));
				out.newLine();
				out.write(String.valueOf(xDiamond));
				out.newLine();
				out.write(String.valueOf(xGold));
				out.newLine();
				out.write(String.valueOf(xIron));
				out.newLine();
				out.write(String.valueOf(lastMsg));
				out.close();
			} catch (Exception e2) {
				logger.info("xRayDeath: cannot write file: " + file.getName());
				return;
			}
		}
	}
}
