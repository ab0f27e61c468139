// Stand-in for the Bukkit API: only the members that XRayDeath and the stand-in server call.
package org.bukkit;

public enum Material {
	STONE, COBBLESTONE, GOLD_ORE, IRON_ORE, DIAMOND_ORE, DIRT
}
