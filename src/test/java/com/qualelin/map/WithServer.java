package com.qualelin.map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Tests that talk to the stand-in server: one copy of it runs for each test class.
 */
public abstract class WithServer {

	protected static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = DeviceFixture.startServer();
	}

	@AfterClass
	public static void stopServer() {
		// Stops whatever process is in server at the end, so code that replaces it must store the
		// new one there.
		server.destroy();
	}
}
