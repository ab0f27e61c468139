// Stand-in for the Bukkit API: only the members that XRayDeath and the stand-in server call.
package org.bukkit;

public enum ChatColor {
	DARK_PURPLE('5'), BLUE('9'), GREEN('a'), RED('c'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
