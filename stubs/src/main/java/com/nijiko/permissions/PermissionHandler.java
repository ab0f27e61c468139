// Stand-in for the Permissions plug-in: only the members that XRayDeath and the stand-in server call.
package com.nijiko.permissions;

import org.bukkit.entity.Player;

public abstract class PermissionHandler {
	public abstract boolean has(Player player, String node);
}
