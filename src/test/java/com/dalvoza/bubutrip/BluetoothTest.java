/*
 * Drives BluetoothActivity end to end under Robolectric. Each test pairs a head unit through Phone
 * and opens the activity with the extras its callers send. It then answers the device chooser with
 * Phone.tapDialog and waits on Phone.waitForHeadUnit before checking the dialog texts and the
 * frames read back from the head unit. The paired device is handled by the @Config shadow
 * Phone.ShadowHeadUnit, StubServer is started once for the class, and every test turns the default
 * adapter on first.
 */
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

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * Sending a trip or a spot to the car's head unit (BluetoothActivity): the head unit is a bonded device of Robolectric's
 * Bluetooth adapter, and what reaches it is read from its socket's output.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Phone.ShadowHeadUnit.class)
public class BluetoothTest {

	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	@Before
	public void bluetoothOn() {
		// Each test gets an enabled adapter, so the cases differ only in what is paired and how
		// its socket behaves.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void choosingThePairedHeadUnitSendsEachDestinationOfTheTripInOrder() throws Exception {
		BluetoothDevice headUnit = Phone.pairHeadUnit("車用主機");
		// trip 1, day 1, as NavigateActivity passes it on ("下一步")
		Activity activity = Phone.open(bluetooth("台北親子動物一日遊",
				new String[] { "臺北市立動物園", "臺北市兒童新樂園" },
				new String[] { "24.998300", "25.097200" }, new String[] { "121.581000", "121.514700" },
				new String[] { "台北市文山區新光路二段30號", "台北市士林區承德路五段55號" }));
		assertTrue(Phone.texts(activity).contains("[dialog] 車用主機"));

		Phone.tapDialog("positive");
		// The checks below need the send to have finished, so they come after waiting on the head
		// unit.
		Phone.waitForHeadUnit(activity);

		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 資料傳送成功"));
		List<Phone.Frame> frames = Phone.frames(headUnit);
		// One frame per destination: two destinations give total 2 with indexes 1 and 2, in the
		// order of the extras arrays.
		assertEquals(2, frames.size());
		// Coordinates arrive as integers in millionths of a degree: 24.998300 becomes 24998300 and
		// 121.581000 becomes 121581000.
		assertFrame(frames.get(0), 2, 1, 24998300, 121581000, "台北親子動物一日遊", "臺北市立動物園", "台北市文山區新光路二段30號");
		assertFrame(frames.get(1), 2, 2, 25097200, 121514700, "台北親子動物一日遊", "臺北市兒童新樂園", "台北市士林區承德路五段55號");
	}

	@Test
	public void aSingleSpotIsSentAsATripOfOneDestination() throws Exception {
		BluetoothDevice headUnit = Phone.pairHeadUnit("車用主機");
		// spot 8, as AttractionDetailActivity / TravelAttractionActivity pass it ("車用主機")
		Activity activity = Phone.open(bluetooth("國立自然科學博物館", new String[] { "國立自然科學博物館" },
				new String[] { "24.157200" }, new String[] { "120.666000" }, new String[] { "台中市北區館前路1號" }));

		Phone.tapDialog("positive");
		Phone.waitForHeadUnit(activity);

		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 資料傳送成功"));
		List<Phone.Frame> frames = Phone.frames(headUnit);
		assertEquals(1, frames.size());
		// A single spot still goes as a trip: total 1, index 1, and the spot's name also serves as
		// the trip name.
		assertFrame(frames.get(0), 1, 1, 24157200, 120666000, "國立自然科學博物館", "國立自然科學博物館", "台中市北區館前路1號");
	}

	@Test
	public void theChooserStaysOpenOnATapAndStillSendsAfterTheUserLeftAndCameBack() throws Exception {
		BluetoothDevice headUnit = Phone.pairHeadUnit("車用主機");
		ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class,
				bluetooth("國立自然科學博物館", new String[] { "國立自然科學博物館" },
						new String[] { "24.157200" }, new String[] { "120.666000" }, new String[] { "台中市北區館前路1號" })).setup();
		// Leaving and returning before any tap checks that the chooser still works after a full
		// stop and restart of the activity.
		controller.pause().stop().restart().start().resume();

		// A tap given as "0" must leave the dialog open; only the positive button starts the send.
		Phone.tapDialog("0");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Phone.tapDialog("positive");
		Phone.waitForHeadUnit(controller.get());

		assertTrue(Phone.texts(controller.get()).toString(), Phone.texts(controller.get()).contains("[dialog] 資料傳送成功"));
		assertEquals(1, Phone.frames(headUnit).size());
	}

	@Test
	public void aNameLongerThanTwentyCharactersReachesTheHeadUnitCut() throws Exception {
		BluetoothDevice headUnit = Phone.pairHeadUnit("車用主機");
		String longName = "國立海洋生物博物館夜宿海底隧道與白鯨探索親子營";
		Activity activity = Phone.open(bluetooth(longName, new String[] { longName },
				new String[] { "22.046000" }, new String[] { "120.698000" }, new String[] { "屏東縣車城鄉後灣村後灣路2號" }));

		Phone.tapDialog("positive");
		Phone.waitForHeadUnit(activity);

		Phone.Frame frame = Phone.frames(headUnit).get(0);
		// The 23-character name is cut to its first 18 characters plus an ellipsis, 19 in all, in
		// both the trip name and the destination name.
		assertEquals(longName.substring(0, 18) + "\u2026", frame.travelName);
		assertEquals(longName.substring(0, 18) + "\u2026", frame.name);
	}

	@Test
	public void withNoPairedDeviceTheUserIsOfferedTheBluetoothSettings() throws Exception {
		Activity activity = Phone.open(bluetooth("臺北市立動物園", new String[] { "臺北市立動物園" },
				new String[] { "24.998300" }, new String[] { "121.581000" }, new String[] { "台北市文山區新光路二段30號" }));

		// There is no pairHeadUnit call here, so nothing is bonded and the activity offers the
		// Bluetooth settings instead of a chooser.
		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 找不到已配對的車用主機"));
		Phone.tapDialog("positive");
		assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aConnectionThatFailsShowsItAndSendsNothing() throws Exception {
		BluetoothDevice headUnit = Phone.pairHeadUnit("車用主機");
		// The connect failure is armed on the socket the head unit creates for Phone.SPP, and that
		// socket is closed before the activity opens.
		BluetoothSocket socket = headUnit.createRfcommSocketToServiceRecord(Phone.SPP);
		shadowOf(socket).setConnectException(new IOException("head unit out of range"));
		socket.close();
		Activity activity = Phone.open(bluetooth("臺北市立動物園", new String[] { "臺北市立動物園" },
				new String[] { "24.998300" }, new String[] { "121.581000" }, new String[] { "台北市文山區新光路二段30號" }));

		Phone.tapDialog("positive");
		Phone.waitForHeadUnit(activity);

		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 無法連線到車用主機"));
		// A failed connect writes nothing, so the head unit's frame list stays empty.
		assertEquals(Collections.emptyList(), Phone.frames(headUnit));
	}

	/** BluetoothActivity's intent with the extras its callers give: degrees turned into millionths as they do. */
	private static Intent bluetooth(String travelName, String[] name, String[] lat, String[] lng, String[] address) {
		// The pattern #.000000 prints six decimals, so removing the point yields millionths:
		// 24.157200 gives 24157200.
		DecimalFormat f = new DecimalFormat("#.000000");
		// x and y follow lat and lng index by index; the name and address arrays are passed
		// through unchanged.
		String[] x = new String[lat.length], y = new String[lng.length];
		for (int i = 0; i < lat.length; i++) {
			x[i] = f.format(Double.valueOf(lat[i])).replace(".", "");
			y[i] = f.format(Double.valueOf(lng[i])).replace(".", "");
		}
		return Phone.intent(BluetoothActivity.class).putExtra("travelName", travelName).putExtra("destName", name)
				.putExtra("destX", x).putExtra("destY", y).putExtra("destAddress", address);
	}

	private static void assertFrame(Phone.Frame frame, int total, int index, int x, int y, String travelName, String name,
			String address) {
		// Type is expected to be 3 for every destination frame; the fields are compared as one
		// array, so a failure shows all eight at once.
		assertArrayEquals(new Object[] { 3, total, index, x, y, travelName, name, address },
				new Object[] { frame.type, frame.total, frame.index, frame.x, frame.y, frame.travelName, frame.name,
						frame.address });
	}
}
