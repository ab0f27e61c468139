package me.kies.XRayDeath;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;

import standin.StandInServer;

/**
 * Runs the stand-in server in target/server on the compiled plug-in, as a user runs it from a
 * console: console lines in, everything it prints out.
 */
public abstract class ServerTest {
	static final File DIR = new File("target/server");
	static final File FOLDER = new File(DIR, "plugins/XRayDeath");

	@Before
	public void emptyServerFolder() throws IOException {
		if (DIR.exists()) {
			Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		DIR.mkdirs();
	}

	static void config(String... lines) throws IOException {
		FOLDER.mkdirs();
		Files.write(new File(FOLDER, "config.cfg").toPath(), Arrays.asList(lines));
	}

	static List<String> lines(String file) throws IOException {
		return Files.readAllLines(new File(FOLDER, file).toPath());
	}

	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** Starts the server (with the Permissions stand-in when asked), feeds it the lines, and returns its output. */
	static String run(boolean permissions, String... lines) throws Exception {
		String stubs = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-jar", stubs));
		if (permissions) {
			command.add("--permissions");
		}
		command.add(new File("target/classes").getAbsolutePath());
		Process process = new ProcessBuilder(command).directory(DIR).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write((String.join("\n", lines) + "\n").getBytes(UTF_8));
		}
		String out = new String(process.getInputStream().readAllBytes(), UTF_8);
		process.waitFor();
		return out;
	}
}
