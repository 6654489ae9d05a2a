package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.Callable;

public class BackgroundJobsTest extends AppTestBase {
	@Test
	public void registersDeviceWithServer() throws Exception {
		DeviceRegistrar.registerDeviceIfNotRegistered(app);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return DeviceRegistrar.isDeviceRegistered(app);
			}
		});
		String uniqueId = DeviceRegistrar.getDeviceUniqueId(app);
		assertTrue(server.devices.containsKey(uniqueId));
		assertEquals(server.devices.get(uniqueId).serverId, DeviceRegistrar.getServerId(app));
	}
}
