/*
 * Opens MapActivity with parallel arrays of latitudes, longitudes and names, then inspects the
 * SupportMapFragment's GoogleMap. The tests check its markers, its last camera update, and what
 * happens when an info window is tapped. Every intent is built through open(). The directions
 * tests first decide, through the package manager's shadow, whether a maps app can take the
 * directions intent.
 */
package com.dalvoza.bubutrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.StubServer;

/** The map of a spot or of a trip's spots (MapActivity), on the Google Maps stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapTest {

	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	@Test
	public void oneSpotGivesOneMarkerWithTheCameraOnIt() throws Exception {
		// spot 1, as AttractionDetailActivity passes it
		GoogleMap map = map(new double[] { 24.9983 }, new double[] { 121.581 }, new String[] { "臺北市立動物園" });

		// Element i of the three arrays becomes marker i, in array order.
		List<Marker> markers = map.getMarkers();
		assertEquals(1, markers.size());
		assertEquals(new LatLng(24.9983, 121.581), markers.get(0).getPosition());
		assertEquals("臺北市立動物園", markers.get(0).getTitle());
		// With a single spot, its info window is opened straight away.
		assertTrue(markers.get(0).isInfoWindowShown());
		CameraUpdate camera = map.getCameraUpdate();
		assertEquals(new LatLng(24.9983, 121.581), camera.getTarget());
		// One spot moves the camera onto that point at zoom 17 rather than fitting bounds.
		assertEquals(17f, camera.getZoom(), 0f);
	}

	@Test
	public void aTripsSpotsGiveAMarkerEachAndTheCameraOnTheirBounds() throws Exception {
		// trip 2, day 1, as TravelDetailActivity passes it: a spot and a place of the trip's own
		GoogleMap map = map(new double[] { 24.685, 24.6774 }, new double[] { 121.826, 121.769 },
				new String[] { "國立傳統藝術中心", "羅東夜市" });

		List<Marker> markers = map.getMarkers();
		assertEquals(2, markers.size());
		assertEquals("國立傳統藝術中心", markers.get(0).getTitle());
		assertEquals(new LatLng(24.6774, 121.769), markers.get(1).getPosition());
		assertEquals("羅東夜市", markers.get(1).getTitle());
		CameraUpdate camera = map.getCameraUpdate();
		// The bounds take the smaller latitude and longitude for southwest (24.6774, 121.769) and
		// the larger for northeast (24.685, 121.826), and are fitted with a padding of 100.
		assertEquals(new LatLngBounds(new LatLng(24.6774, 121.769), new LatLng(24.685, 121.826)), camera.getBounds());
		assertEquals(100, camera.getPadding());
	}

	@Test
	public void tappingAMarkersInfoWindowOpensDirectionsToIt() throws Exception {
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataAuthority("maps.google.com", null);
		// Registering a maps activity with a matching VIEW filter lets the directions intent
		// resolve; the next test leaves this out to reach the install prompt.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, filter);
		MapActivity activity = open(new double[] { 22.62, 22.635 }, new double[] { 120.282, 120.283 },
				new String[] { "駁二藝術特區", "壽山動物園" });
		GoogleMap map = map(activity);

		map.clickInfoWindow(map.getMarkers().get(1));
		// Pending work runs before the started intent is read.
		Phone.idle();

		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions target the tapped marker, index 1, given as latitude,longitude of that spot.
		assertEquals("http://maps.google.com/maps?daddr=22.635,120.283", directions.getDataString());
	}

	@Test
	public void withNoMapsAppTheInfoWindowOffersToInstallGoogleMap() throws Exception {
		MapActivity activity = open(new double[] { 23.897 }, new double[] { 121.61 }, new String[] { "花蓮遠雄海洋公園" });
		GoogleMap map = map(activity);

		map.clickInfoWindow(map.getMarkers().get(0));
		Phone.idle();

		// Nothing can handle the directions intent here, so a dialog asks to install the maps app
		// instead.
		assertTrue(Phone.texts(activity).toString(), Phone.texts(activity).contains("[dialog] 未安裝Google Map，是否前往下載Google Map?"));
		Phone.tapDialog("positive");
		// Accepting starts a view of the maps app's store listing.
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.maps",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private static MapActivity open(double[] lat, double[] lng, String[] name) throws ClassNotFoundException {
		// The extra keys attraction_lat, attraction_lng and name carry the three parallel arrays.
		return (MapActivity) Phone.open(Phone.intent(MapActivity.class).putExtra("attraction_lat", lat)
				.putExtra("attraction_lng", lng).putExtra("name", name));
	}

	private static GoogleMap map(MapActivity activity) {
		// The map comes from the fragment with id map in the activity's layout.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static GoogleMap map(double[] lat, double[] lng, String[] name) throws ClassNotFoundException {
		return map(open(lat, lng, name));
	}
}
