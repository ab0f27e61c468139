// Stand-in for the Bukkit API: only the members that XRayDeath and the stand-in server call.
package org.bukkit.event;

public interface Listener {
}
