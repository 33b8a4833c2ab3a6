package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PracticeTest {
	@Test
	public void practiceGameReachesTheTotals() throws Exception {
		Device device = new Device();
		device.tap(240, 70);
		long t = System.currentTimeMillis();
		device.playUntil(5);
		System.out.println(device.screen() + " in " + (System.currentTimeMillis() - t));
		assertEquals(5, device.game().state);
	}
}
