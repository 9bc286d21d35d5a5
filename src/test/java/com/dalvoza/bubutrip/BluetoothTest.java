package com.dalvoza.bubutrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

/**
 * Sending a trip or a spot to the car's head unit (BluetoothActivity): the head unit is a bonded device of Robolectric's
 * Bluetooth adapter, and what reaches it is read from its socket's output.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = BluetoothTest.ShadowHeadUnit.class)
public class BluetoothTest {

	static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** The phone's insecure RFCOMM socket to the head unit: Robolectric fakes only the secure call, so both give its socket. */
	@Implements(BluetoothDevice.class)
	public static class ShadowHeadUnit extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	BluetoothAdapter adapter;

	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	@Before
	public void bluetoothOn() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	@Test
	public void choosingThePairedHeadUnitSendsEachDestinationOfTheTripInOrder() throws Exception {
		BluetoothDevice headUnit = pairHeadUnit();
		// trip 1, day 1, as NavigateActivity passes it on ("下一步")
		Activity activity = Phone.open(bluetooth("台北親子動物一日遊",
				new String[] { "臺北市立動物園", "臺北市兒童新樂園" },
				new String[] { "24.998300", "25.097200" }, new String[] { "121.581000", "121.514700" },
				new String[] { "台北市文山區新光路二段30號", "台北市士林區承德路五段55號" }));
		assertTrue(Phone.texts(activity).contains("[dialog] 車用主機"));

		Phone.tapDialog("positive");
		waitForDialog(activity);

		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 資料傳送成功"));
		List<Frame> frames = frames(headUnit);
		assertEquals(2, frames.size());
		assertFrame(frames.get(0), 2, 1, 24998300, 121581000, "台北親子動物一日遊", "臺北市立動物園", "台北市文山區新光路二段30號");
		assertFrame(frames.get(1), 2, 2, 25097200, 121514700, "台北親子動物一日遊", "臺北市兒童新樂園", "台北市士林區承德路五段55號");
	}

	@Test
	public void aSingleSpotIsSentAsATripOfOneDestination() throws Exception {
		BluetoothDevice headUnit = pairHeadUnit();
		// spot 8, as AttractionDetailActivity / TravelAttractionActivity pass it ("車用主機")
		Activity activity = Phone.open(bluetooth("國立自然科學博物館", new String[] { "國立自然科學博物館" },
				new String[] { "24.157200" }, new String[] { "120.666000" }, new String[] { "台中市北區館前路1號" }));

		Phone.tapDialog("positive");
		waitForDialog(activity);

		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 資料傳送成功"));
		List<Frame> frames = frames(headUnit);
		assertEquals(1, frames.size());
		assertFrame(frames.get(0), 1, 1, 24157200, 120666000, "國立自然科學博物館", "國立自然科學博物館", "台中市北區館前路1號");
	}

	@Test
	public void aNameLongerThanTwentyCharactersReachesTheHeadUnitCut() throws Exception {
		BluetoothDevice headUnit = pairHeadUnit();
		String longName = "國立海洋生物博物館夜宿海底隧道與白鯨探索親子營";
		Activity activity = Phone.open(bluetooth(longName, new String[] { longName },
				new String[] { "22.046000" }, new String[] { "120.698000" }, new String[] { "屏東縣車城鄉後灣村後灣路2號" }));

		Phone.tapDialog("positive");
		waitForDialog(activity);

		Frame frame = frames(headUnit).get(0);
		assertEquals(longName.substring(0, 18) + "\u2026", frame.travelName);
		assertEquals(longName.substring(0, 18) + "\u2026", frame.name);
	}

	@Test
	public void withNoPairedDeviceTheUserIsOfferedTheBluetoothSettings() throws Exception {
		Activity activity = Phone.open(bluetooth("臺北市立動物園", new String[] { "臺北市立動物園" },
				new String[] { "24.998300" }, new String[] { "121.581000" }, new String[] { "台北市文山區新光路二段30號" }));

		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 找不到已配對的車用主機"));
		Phone.tapDialog("positive");
		assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aConnectionThatFailsShowsItAndSendsNothing() throws Exception {
		BluetoothDevice headUnit = pairHeadUnit();
		BluetoothSocket socket = headUnit.createRfcommSocketToServiceRecord(SPP);
		shadowOf(socket).setConnectException(new IOException("head unit out of range"));
		socket.close();
		Activity activity = Phone.open(bluetooth("臺北市立動物園", new String[] { "臺北市立動物園" },
				new String[] { "24.998300" }, new String[] { "121.581000" }, new String[] { "台北市文山區新光路二段30號" }));

		Phone.tapDialog("positive");
		waitForDialog(activity);

		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 無法連線到車用主機"));
		assertEquals(Collections.emptyList(), frames(headUnit));
	}

	private BluetoothDevice pairHeadUnit() {
		BluetoothDevice headUnit = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(headUnit).setName("車用主機");
		shadowOf(headUnit).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(headUnit));
		return headUnit;
	}

	/** BluetoothActivity's intent with the extras its callers give: degrees turned into millionths as they do. */
	private static Intent bluetooth(String travelName, String[] name, String[] lat, String[] lng, String[] address) {
		DecimalFormat f = new DecimalFormat("#.000000");
		String[] x = new String[lat.length], y = new String[lng.length];
		for (int i = 0; i < lat.length; i++) {
			x[i] = f.format(Double.valueOf(lat[i])).replace(".", "");
			y[i] = f.format(Double.valueOf(lng[i])).replace(".", "");
		}
		return Phone.intent(BluetoothActivity.class).putExtra("travelName", travelName).putExtra("destName", name)
				.putExtra("destX", x).putExtra("destY", y).putExtra("destAddress", address);
	}

	/** Lets the connection come up and the frames go out (1 s, then 200 ms apart) until the activity shows its outcome. */
	private static void waitForDialog(Activity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			List<String> texts = Phone.texts(activity);
			if (texts.contains("[dialog] 資料傳送成功") || texts.contains("[dialog] 資料傳送失敗")
					|| texts.contains("[dialog] 無法連線到車用主機")) {
				return;
			}
		}
	}

	static class Frame {
		int type, total, index, x, y;
		String travelName, name, address;
	}

	/** The frames the head unit has received, decoded by the layout Protocol states, each checked for its checksum. */
	private static List<Frame> frames(BluetoothDevice headUnit) throws IOException {
		InputStream sink = shadowOf(headUnit.createRfcommSocketToServiceRecord(SPP)).getOutputStreamSink();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int available;
		while ((available = sink.available()) > 0) {
			received.write(buffer, 0, sink.read(buffer, 0, Math.min(available, buffer.length)));
		}
		ByteBuffer in = ByteBuffer.wrap(received.toByteArray());
		List<Frame> frames = new ArrayList<>();
		while (in.hasRemaining()) {
			int start = in.position();
			assertEquals(0xAA, in.get() & 0xFF);
			int length = in.getShort() & 0xFFFF;
			Frame frame = new Frame();
			frame.type = in.get() & 0xFF;
			frame.total = in.get() & 0xFF;
			frame.index = in.get() & 0xFF;
			frame.x = in.getInt();
			frame.y = in.getInt();
			frame.travelName = string(in);
			frame.name = string(in);
			frame.address = string(in);
			assertEquals(3 + length, in.position() - start);
			int checksum = 0;
			for (int i = start + 1; i < in.position(); i++) {
				checksum ^= in.get(i);
			}
			assertEquals((byte) checksum, in.get());
			assertEquals(0x55, in.get() & 0xFF);
			frames.add(frame);
		}
		return frames;
	}

	private static String string(ByteBuffer in) {
		byte[] bytes = new byte[in.getShort() & 0xFFFF];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void assertFrame(Frame frame, int total, int index, int x, int y, String travelName, String name,
			String address) {
		assertArrayEquals(new Object[] { 3, total, index, x, y, travelName, name, address },
				new Object[] { frame.type, frame.total, frame.index, frame.x, frame.y, frame.travelName, frame.name,
						frame.address });
	}
}
