// Stand-in for the Bukkit API: only the members that XRayDeath and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	String getName();

	boolean isOp();

	World getWorld();

	GameMode getGameMode();
}
