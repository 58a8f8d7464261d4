package com.lc.ibps.cloud.fastdfs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * Starts stubs/FastDFSServer.java on its default ports, as the README does, once for all tests
 * that extend this class, and stops it when the tests end.
 */
public abstract class StubServerTest {

	private static final Process SERVER;

	static {
		try {
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			SERVER = new ProcessBuilder(java, "stubs/FastDFSServer.java").redirectErrorStream(true).start();
			// Nothing else stops the stub process, so it is killed when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(SERVER::destroy));
			// The stub prints this line only after binding both ports, so waiting for it keeps
			// tests from connecting too early.
			String started = new BufferedReader(new InputStreamReader(SERVER.getInputStream())).readLine();
			if (started == null || !started.startsWith("FastDFS stand-in")) {
				throw new IllegalStateException("stub server did not start: " + started);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
