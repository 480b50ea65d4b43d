package com.melrevik.dontalk2;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

/**
 * A server stand-in of a test's own: a new instance on a free port, fresh from stubs/server/accounts.json, with its own
 * settings (-D...) and data files of the test's own (src/test/resources/...: what they add to the accounts, such as paid
 * packages a test needs owned), that the app talks to until it is closed. For a test that needs server settings or data of
 * its own, or state that a shared server keeps from earlier runs (what can be done only once per account).
 */
public class OwnServer implements AutoCloseable {
	/**
	 * This is set once per JVM under the class lock, so only the first instance compiles the
	 * server sources.
	 */
	private static boolean compiled;
	private final Process process;
	private final String before = System.getProperty("dontalk.server");

	public OwnServer(String... settings) throws Exception {
		// Only the gson and mqttv3 entries of the test class path are passed on. The server
		// compiles and runs against these alone.
		String cp = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(p -> p.contains("gson") || p.contains("mqttv3")).collect(Collectors.joining(File.pathSeparator));
		synchronized (OwnServer.class) {
			if (!compiled) {
				List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", "target/own-server", "-cp", cp));
				try (java.util.stream.Stream<Path> files = Files.list(Paths.get("stubs/server/dontalk/server"))) {
					files.forEach(f -> args.add(f.toString()));
				}
				if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) fail("server does not compile");
				compiled = true;
			}
		}
		int port;
		// Port 0 lets the OS pick a free port, which is released again for the server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dport=" + port));
		List<String> data = new ArrayList<>(Arrays.asList("-cp", "target/own-server" + File.pathSeparator + cp, "dontalk.server.Server", "stubs/server/accounts.json"));
		// A setting starting with "-" is a JVM option and goes before the main class. Any other
		// setting follows the accounts file as a program argument.
		for (String s : settings) (s.startsWith("-") ? cmd : data).add(s);
		cmd.addAll(data);
		Path log = Paths.get("target/services/server-" + port + ".log");
		Files.createDirectories(log.getParent());
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// The log is polled every 50 ms for up to 20 s until the server writes LISTEN. A server
		// that exits early or takes longer fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("LISTEN")) {
			if (!process.isAlive() || System.currentTimeMillis() > end) fail("own server did not start, see " + log);
			Thread.sleep(50);
		}
		// The app talks to this server until close puts the previous value back.
		System.setProperty("dontalk.server", "http://127.0.0.1:" + port);
		System.setProperty("dontalk.server.log", log.toString());
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Waiting for the process lets it end before the next test starts its own server.
		process.waitFor();
		System.setProperty("dontalk.server", before);
		System.clearProperty("dontalk.server.log");
	}
}
