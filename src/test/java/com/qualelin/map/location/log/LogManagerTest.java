package com.qualelin.map.location.log;

import static com.qualelin.map.DeviceFixture.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.Environment;

import com.qualelin.map.DeviceFixture;
import com.qualelin.map.WithServer;
import com.qualelin.map.location.LocationApi;
import com.qualelin.map.location.LocationService;
import com.qualelin.map.location.cell.CdmaCellInfo;
import com.qualelin.map.location.cell.GsmCellInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest extends WithServer {

	private static File logFile(String name) {
		return new File(LogManager.getLogDir(app()), name);
	}

	@Test
	public void locateAfterCellChangeWritesAnEntry() throws Exception {
		DeviceFixture.setRadio();
		DeviceFixture.setCell(4125, 12345);
		LocationApi engine = LocationService.getInstance();
		engine.start(app());
		try {
			engine.getLocation();
		} finally {
			// Destroyed even when getLocation throws.
			engine.destroy();
		}

		byte[] data = Files.readAllBytes(logFile("tmp.dat").toPath());
		// The type byte; a GSM entry gets 0 below.
		assertEquals(0, data[0]);
		assertArrayEquals(new byte[] { 9, '\r', '\n' }, Arrays.copyOfRange(data, data.length - 3, data.length));
	}

	@Test
	public void largeLogIsZippedBeforeTheNextWrite() throws Exception {
		File tmp = logFile("tmp.dat");
		tmp.getParentFile().mkdirs();
		// 11 * 1024 + 1 = 11265 bytes, one past 11 KiB: the next write moves it into new1 and
		// restarts tmp.dat.
		Files.write(tmp.toPath(), new byte[11 * 1024 + 1]);

		LogManager.getInstance().writeLog(new LogEntry(), app());

		assertTrue(logFile("new1").isFile());
		assertTrue(tmp.length() < 1024);
	}

	@Test
	public void enablingTheLogStartsTheUploadService() {
		DeviceFixture.setRadio();
		LocationApi engine = LocationService.getInstance();
		engine.start(app());
		engine.setLogEnabled(true);
		engine.destroy();

		// The oldest started service is returned, so UploadService must be the first one started.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void uploadServiceSendsZipsAndKeepsRefusedOnes() throws Exception {
		File zip = logFile("new1");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), "zipped log".getBytes(StandardCharsets.UTF_8));
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
		// no network yet: the next start sends the zip
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// No active network: this start sends nothing.
		service.startCommand(0, 1);
		DeviceFixture.setRadio();
		service.startCommand(0, 2);
		// An accepted zip is deleted.
		assertTrue(DeviceFixture.await(() -> !zip.exists(), 10000));

		// each upload ends 2 s after its last zip
		Thread.sleep(3000);
		File empty = logFile("new2");
		// The stub server answers false to an empty body, so this zip is refused and must stay.
		empty.createNewFile();
		service.startCommand(0, 3);
		// Longer than the 2 s an upload runs past its last zip.
		Thread.sleep(3000);
		assertTrue(empty.exists());

		// the refused zip does not hold back the ones that come after it
		File next = logFile("new3");
		Files.write(next.toPath(), "zipped log".getBytes(StandardCharsets.UTF_8));
		service.startCommand(0, 4);
		assertTrue(DeviceFixture.await(() -> !next.exists(), 10000));
		assertTrue(empty.exists());
		empty.delete();
	}

	@Test
	public void debugLogAppendsDatedLines() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LogManager.getInstance().writeDebugLog("first");
		LogManager.getInstance().writeDebugLog("second");

		File file = new File(Environment.getExternalStorageDirectory(), "leadorlocapi/loc-debug.txt");
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r\n");
		assertEquals(2, lines.length);
		// Each call appends a CRLF-ended line, yyyy-MM-dd HH:mm:ss#text.
		assertTrue(lines[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d#second"));
	}

	@Test
	public void badTypeByteGivesNoBytes() {
		LogEntry entry = new LogEntry() {
			@Override
			public String encodeType() {
				// A type string that gives no valid type byte makes toBytes return null, not
				// throw.
				return "5 ";
			}
		};
		assertNull(LogManager.getInstance().toBytes(entry));
	}

	@Test
	public void wifiNamesAreFramedByTheirUtf8Length() {
		ScanResult wifi = new ScanResult();
		wifi.BSSID = "aa:bb:cc:dd:ee:01";
		wifi.SSID = "咖啡";
		wifi.level = -50;
		LogEntry entry = new LogEntry();
		entry.addWifis(Collections.singletonList(wifi));
		byte[] data = LogManager.getInstance().toBytes(entry);
		// type, device, time and location as below, then the wifi count, BSSID, level, name length and name
		assertEquals(1, data[83]);
		assertEquals(6, data[91]);
		// 咖啡 is 2 characters but 6 UTF-8 bytes, so the length byte is 6, not 2.
		assertEquals("咖啡", new String(data, 92, 6, StandardCharsets.UTF_8));
		assertEquals(99, data.length);
	}

	@Test
	public void gsmAndCdmaEntriesEncodeTheirCells() {
		GsmCellInfo serving = new GsmCellInfo();
		serving.setMcc("460");
		serving.setMnc("00");
		serving.setLac(4125);
		serving.setCid(12345);
		serving.setSignal(-70);
		LogEntry gsm = new LogEntry();
		gsm.addCells(Arrays.asList(serving, new GsmCellInfo()));
		byte[] data = LogManager.getInstance().toBytes(gsm);
		// type, device (3 length-prefixed strings), time (7), location (25), then the cells
		assertEquals(0, data[0]);
		// MCC 460 keeps only its low byte (460 - 256 = 204); LAC 4125 = 0x101D and CID 12345 =
		// 0x3039 are 4-byte little-endian; signal -70 becomes 70.
		assertArrayEquals(new byte[] { (byte) 460, 0, 0x1D, 0x10, 0, 0, 0x39, 0x30, 0, 0, 70, 1 },
				Arrays.copyOfRange(data, 83, 95));
		assertEquals(106, data.length);

		CdmaCellInfo station = new CdmaCellInfo();
		station.setMcc("460");
		station.setMnc("3");
		station.setSystemId(13824);
		station.setNetworkId(1);
		station.setBaseStationId(3001);
		station.setSignal(-80);
		LogEntry cdma = new LogEntry();
		cdma.addCdmaCells(Collections.singletonList(station));
		data = LogManager.getInstance().toBytes(cdma);
		assertEquals(1, data[0]);
		// 13824 = 0x3600 and 3001 = 0x0BB9, low byte first; signal -80 becomes 80.
		assertArrayEquals(new byte[] { 3, 0, 0, 0x36, 1, 0, 0, 0, (byte) 0xB9, 0x0B, 0, 0, 80 },
				Arrays.copyOfRange(data, 83, 96));
	}
}
