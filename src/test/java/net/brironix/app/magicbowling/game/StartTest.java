/*
 * Checks the path from launch to a practice throw: the main menu shows first, and then the
 * practice entry opens the game view in state 10. That state takes two taps before a throw is
 * offered.
 */
package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartTest {
	@Test
	public void startReachesTheMenuThenAPracticeMatch() {
		Device device = new Device();
		assertEquals("menu", device.screen());
		assertNotNull(device.game());
		device.tap(240, 70);
		assertEquals(2, device.view.viewState);
		assertEquals(10, device.game().state);
		assertEquals(0, device.game().laneRules.mode);
		device.tap(240, 160);
		assertEquals(10, device.game().state);
		device.tap(240, 160);
		assertEquals(0, device.game().state);
	}
}
