/*
 * Checks the pooled tracker connections under a pool of one, a 200 ms borrow wait and two retries,
 * so exhaustion shows up as null quickly. The tests share one cached Spring context and its single
 * pooled connection. Each test must therefore release what it borrows and restore any setting it
 * changes, or the tests after it fail. The tests cover reuse of an idle connection, replacement of
 * a broken one, a retry count of zero, the return of a connection after a client call throws, and
 * client settings read from inside a jar.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.cloud.fastdfs.StubServerTest;
import com.lc.ibps.cloud.fastdfs.client.FastDFSClient;
import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;
import com.lc.ibps.cloud.fastdfs.example.ExampleApplication;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.csource.common.MyException;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.TrackerServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootTest(classes = ExampleApplication.class, properties = {"fastdfs.common.retry-count=2",
		"fastdfs.pool.max-total=1", "fastdfs.pool.max-wait-millis=200"})
class ConnectionCommonsPool2FactoryTest extends StubServerTest {

	@Autowired
	private ConnectionCommonsPool2Factory factory;

	@Autowired
	private FastDFSConfig fastDFSConfig;

	@Autowired
	private FastDFSClient client;

	@Test
	void aReleasedConnectionIsHandedOutAgainAndTheBoundPoolSizeHolds() throws Exception {
		TrackerServer first = factory.getConnection();
		factory.releaseConnection(first);
		TrackerServer again = factory.getConnection();
		// With max-total 1 the pool can only hand back the idle object it was given.
		assertSame(first, again);
		// max-total 1 is out: both retries wait max-wait-millis and fail
		assertNull(factory.getConnection());
		factory.releaseConnection(again);
	}

	@Test
	void aBrokenPooledConnectionIsReplacedOnBorrow() throws Exception {
		TrackerServer broken = factory.getConnection();
		// Closing the socket leaves a dead connection in the pool. The next borrow must yield a
		// different object that passes activeTest.
		broken.getSocket().close();
		factory.releaseConnection(broken);
		TrackerServer next = factory.getConnection();
		assertNotSame(broken, next);
		assertTrue(ProtoCommon.activeTest(next.getSocket()));
		factory.releaseConnection(next);
	}

	@Test
	void aRetryCountOfZeroGivesNoConnection() throws Exception {
		// This changes the shared FastDFSConfig bean. The finally block puts back 2 so that later
		// tests in the cached context keep their retries.
		fastDFSConfig.setRetryCount(0);
		try {
			assertNull(factory.getConnection());
		} finally {
			fastDFSConfig.setRetryCount(2);
		}
	}

	@Test
	void aClientCallThatThrowsStillGivesItsConnectionBack() throws Exception {
		assertThrows(MyException.class, () -> client.uploadAppenderFile("group9", new byte[] {1}, "log", null));
		// Only one connection exists. If the failed upload had kept it, this borrow would wait out
		// both retries and return null.
		TrackerServer next = factory.getConnection();
		assertNotNull(next);
		factory.releaseConnection(next);
	}

	@Test
	void theClientSettingsAreReadFromInsideAJar(@TempDir Path dir) throws Exception {
		Path jar = dir.resolve("settings.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// Puts the client settings under a path that exists only in this jar, not on the test
			// classpath.
			out.putNextEntry(new JarEntry("packaged/fdfs_client.conf"));
			out.write(Files.readAllBytes(Paths.get("src/main/resources/config/fdfs_client.conf")));
		}
		Thread thread = Thread.currentThread();
		ClassLoader before = thread.getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, before);
				ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
						.run("--fastdfs.common.config-path=packaged/fdfs_client.conf")) {
			// The jar's loader is installed after the context starts and before the first
			// connection is made. The finally block restores the previous loader, after the
			// context and loader are closed, so later tests on this thread are not affected.
			thread.setContextClassLoader(loader);
			ConnectionCommonsPool2Factory packaged = context.getBean(ConnectionCommonsPool2Factory.class);
			TrackerServer server = packaged.getConnection();
			assertNotNull(server);
			packaged.releaseConnection(server);
		} finally {
			thread.setContextClassLoader(before);
		}
	}
}
