// Stand-in for the Permissions plug-in: only the members that XRayDeath and the stand-in server call.
package com.nijikokun.bukkit.Permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import com.nijiko.permissions.PermissionHandler;

/** Holds the nodes granted to each player, by lowercased name, and answers from them. */
public class Permissions extends JavaPlugin {
	private final Map<String, Set<String>> nodes = new HashMap<>();

	public void grant(String player, String node) {
		nodes.computeIfAbsent(player.toLowerCase(), name -> new HashSet<>()).add(node);
	}

	public PermissionHandler getHandler() {
		return new PermissionHandler() {
			@Override
			public boolean has(Player player, String node) {
				return nodes.getOrDefault(player.getName().toLowerCase(), Set.of()).contains(node);
			}
		};
	}
}
