// Stand-in for a Bukkit server: it loads plug-in jars, enables them, and turns console lines into
// players, block breaks and commands. It plays the host's part for XRayDeath and no more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.nijikokun.bukkit.Permissions.Permissions;

/**
 * Usage, from the server's working folder: java -jar stubs.jar [--permissions] plugin.jar...
 * Console lines: join NAME [op], gamemode NAME MODE, perm NAME NODE, break NAME MATERIAL,
 * as NAME COMMAND [ARGS], COMMAND [ARGS], stop.
 */
public class StandInServer implements Server, PluginManager {

	private static final World WORLD = () -> "world";

	private record Registered(JavaPlugin plugin, Command command) {
	}

	private record Handler(Listener listener, Method method) {
	}

	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final Map<String, Registered> commands = new HashMap<>();
	private final List<Handler> handlers = new ArrayList<>();
	private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println(message);
		}

		public Server getServer() {
			return StandInServer.this;
		}
	};

	private class OnlinePlayer implements Player {
		private final String name;
		private final boolean op;
		private GameMode mode = GameMode.SURVIVAL;

		OnlinePlayer(String name, boolean op) {
			this.name = name;
			this.op = op;
		}

		public String getName() {
			return name;
		}

		public boolean isOp() {
			return op;
		}

		/**
		 * Every player is in the same single world named world in this stub, unlike Bukkit, where
		 * players can be in different worlds.
		 */
		public World getWorld() {
			return WORLD;
		}

		public GameMode getGameMode() {
			return mode;
		}

		public void sendMessage(String message) {
			System.out.println("[" + name + "] " + message);
		}

		public Server getServer() {
			return StandInServer.this;
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		new File("plugins").mkdir();
		StandInServer server = new StandInServer();
		Bukkit.setServer(server);
		if (Arrays.asList(args).contains("--permissions")) {
			server.enable(new Permissions(), new PluginDescriptionFile("Permissions", "stand-in"));
		}
		for (String arg : args) {
			try {
				if (!arg.equals("--permissions")) {
					server.load(new File(arg));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				if (!line.isBlank()) {
					server.console(line.trim().split("\\s+"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (JavaPlugin plugin : server.plugins.values()) {
			plugin.onDisable();
		}
	}

	/** Loads a plug-in jar (or class folder) with its own class loader, as its plugin.yml says. */
	@SuppressWarnings("unchecked")
	private void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> yml;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
		declared.forEach((name, spec) -> {
			Registered registered = new Registered(plugin, new Command(name));
			commands.put(name.toLowerCase(), registered);
			Object aliases = spec == null ? null : spec.get("aliases");
			for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? List.of() : List.of(aliases)) {
				commands.put(alias.toString().toLowerCase(), registered);
			}
		});
		enable(plugin, new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version"))));
	}

	private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.init(this, description);
		plugins.put(description.getName(), plugin);
		plugin.onEnable();
	}

	private void console(String[] words) throws Exception {
		switch (words[0]) {
		case "join":
			players.put(words[1].toLowerCase(), new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op")));
			break;
		case "gamemode":
			player(words[1]).mode = GameMode.valueOf(words[2]);
			break;
		case "perm":
			Permissions permissions = (Permissions) plugins.get("Permissions");
			if (permissions == null) {
				System.out.println("Permissions is not loaded: start with --permissions");
			} else {
				permissions.grant(words[1], words[2]);
			}
			break;
		case "break":
			Material material = Material.valueOf(words[2]);
			BlockBreakEvent event = new BlockBreakEvent(() -> material, player(words[1]));
			// Handlers run in registration order with no priorities or cancellation in this stub,
			// unlike Bukkit, which orders them by EventPriority and honours ignoreCancelled.
			for (Handler handler : handlers) {
				if (handler.method().getParameterTypes()[0].isInstance(event)) {
					handler.method().invoke(handler.listener(), event);
				}
			}
			break;
		case "as":
			command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
			break;
		default:
			command(console, words);
		}
	}

	private void command(CommandSender sender, String[] words) {
		Registered registered = commands.get(words[0].toLowerCase());
		if (registered == null) {
			sender.sendMessage("Unknown command");
		} else {
			// The boolean that onCommand returns is ignored in this stub, unlike Bukkit, which
			// sends the command's usage text from plugin.yml when it returns false.
			registered.plugin().onCommand(sender, registered.command(), words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private OnlinePlayer player(String name) {
		OnlinePlayer player = players.get(name.toLowerCase());
		if (player == null) {
			throw new IllegalArgumentException("No player online named " + name);
		}
		return player;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	/** The online player with this name, or else the shortest name that starts with it, ignoring case. */
	public Player getPlayer(String name) {
		Player found = null;
		for (Player player : players.values()) {
			if (player.getName().toLowerCase().startsWith(name.toLowerCase())
					&& (found == null || player.getName().length() < found.getName().length())) {
				found = player;
			}
		}
		return found;
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return players.values();
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods, inherited ones included, are scanned in this stub, unlike Bukkit,
		// which also registers non-public @EventHandler methods declared on the listener class.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.add(new Handler(listener, method));
			}
		}
	}
}
