package net.brironix.app.magicbowling.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches BaseActivity under Robolectric through the device stand-in and replays the
 * touch script named by -Dscript (stubs/sample-touches.txt by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartRun {
	@Test
	public void replay() throws Exception {
		new Device().replay(System.getProperty("script", "stubs/sample-touches.txt"), System.out);
	}
}
