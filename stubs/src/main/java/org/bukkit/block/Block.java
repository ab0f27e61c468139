// Stand-in for the Bukkit API: only the members that XRayDeath and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
	Material getType();
}
