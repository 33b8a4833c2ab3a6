/*
 * Plays practice matches on the 480x320 layout and checks the game's running totals against a
 * count made here. It also covers the tenth frame's extra rolls and banners, the ball's sideways
 * slide before a throw, and how fast a quick swipe on a larger screen throws. rollDown and
 * practiceAtReady are static so other tests can share them. rollDown forces a throw's result by
 * rewriting pinStatus while the ball is still moving.
 */
package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PracticeTest {
	/**
	 * Throws, and makes the throw knock down the first pins still standing, down of them.
	 */
	static void rollDown(Device device, int down) {
		device.swipe(240, 300, 240, 40, 300);
		int[] pins = (int[]) Privates.get(device.game(), "pinStatus");
		for (int i = 0; i < pins.length; i++) {
			// A pin at 3 keeps that value; of the others, the first down get 1 and the rest 0,
			// since down is tested before it is decremented. Example: a rack starting
			// {3,0,0,0,...} with down 2 becomes {3,1,1,0,...}.
			pins[i] = pins[i] == 3 ? 3 : down-- > 0 ? 1 : 0;
		}
		// State 1 is the throw in flight; frames run until the game has counted the rewritten
		// pins.
		while (device.game().state == 1) {
			device.frames(1);
		}
	}

	static Device practiceAtReady() {
		Device device = new Device();
		device.tap(240, 70);
		device.playUntil(0);
		return device;
	}

	@Test
	public void practiceGameReachesTheTotalsAndTheHighScores() {
		Device device = practiceAtReady();
		device.playUntil(5);
		ScoreRenderer board = device.game().scoreboardA;
		int total = 0;
		for (int frame = 0; frame < 10; frame++) {
			int[] rolls = board.rolls[frame];
			// rolls[1] is -1 after a strike, hence the max.
			int pins = rolls[0] + Math.max(rolls[1], 0);
			// Every frame has its first roll, and a second one unless it is a strike before the
			// tenth.
			assertTrue(rolls[0] >= 0 && (rolls[0] == 10 && frame < 9 || rolls[1] >= 0));
			assertTrue(frame == 9 || pins <= 10);
			int bonus = 0;
			if (frame < 9 && pins == 10) {
				// the next one or two rolls, from the later frames
				int[] next = frame + 1 < 10 ? board.rolls[frame + 1] : new int[] { 0, 0 };
				// A spare takes the next frame's first roll. A strike takes the next two rolls,
				// the second from the frame after that when the next frame is also a strike before
				// the tenth. Example: strike, strike, then 4 gives 10 + 10 + 4 = 24; a strike in
				// frame 9 followed by 10, 10 in the tenth takes both from the tenth.
				bonus = next[0] + (rolls[0] == 10 ? (next[0] == 10 && frame + 1 < 9 ? board.rolls[frame + 2][0] : next[1]) : 0);
			}
			// The tenth frame counts its own up to three rolls and gets no bonus.
			total += frame == 9 ? pins + Math.max(rolls[2], 0) : pins + bonus;
			assertEquals(total, board.cumulativeScore(frame));
		}
		Vector cells = new Vector();
		// loadHiscores also fills the passed vector; each returned row holds the total as text at
		// index 1, and one practice game gives exactly one row.
		Vector best = GameDatabase.instance.loadHiscores(cells);
		assertEquals(1, best.size());
		assertEquals(String.valueOf(total), ((String[]) best.get(0))[1]);
		// the buttons answer once the totals have grown in
		device.frames(6);
		device.tapButton(UiState.getInstance().startButton);
		assertEquals("menu", device.screen());
	}

	@Test
	public void tenthFrameGivesExtraRollsOnlyAfterAStrikeOrSpare() {
		// the rolls of the tenth frame, then the banner each shows: 1 strike, 2 spare
		int[][] cases = { { 10, 10, 10, 1, 1, 1 }, { 7, 3, 5, 0, 2, 0 }, { 7, 2, -1, 0, 0, 0 }, { 10, 4, 5, 1, 0, 0 } };
		for (int[] rolls : cases) {
			// Each case starts a new practice match, and the human is moved to the tenth frame by
			// setting playerFrame.
			Device device = practiceAtReady();
			((int[]) Privates.get(device.game(), "playerFrame"))[0] = 9;
			for (int i = 0; i < 3; i++) {
				int roll = rolls[i];
				// -1 marks a roll the frame must not offer, as in the open frame 7, 2.
				if (roll >= 0) {
					assertEquals(0, device.game().state);
					rollDown(device, roll);
					// strikeFlag holds the banner, and state 3 is reached only when a banner
					// shows. In 10, 4, 5 the 4 and 5 make 9, so no spare banner follows the
					// strike.
					assertEquals(rolls[i + 3], Privates.get(device.game(), "strikeFlag"));
					assertEquals(rolls[i + 3] != 0, device.game().state == 3);
					// the strike or spare banner shows for 5 frames, then goes on at a tap
					device.frames(6);
					device.tap(240, 160);
				}
			}
			int[] frame = device.game().scoreboardA.rolls[9];
			assertEquals(rolls[0], frame[0]);
			assertEquals(rolls[1], frame[1]);
			assertEquals(rolls[2], frame[2]);
			// no roll is offered after the last one: the score screen leads to the totals
			assertTrue(device.game().state != 0);
			device.playUntil(5);
			assertEquals(5, device.game().state);
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void aFastSwipeOnAWideScreenThrowsFast() throws Exception {
		Device device = new Device();
		// Main menu button 0 is tapped through its widget, so the tap does not depend on this
		// layout's coordinates.
		StoryTest.menu(device, 0);
		device.playUntil(0);
		// xhdpi is two pixels per dp, so the screen is 1280x720 pixels and this long swipe runs up
		// its middle.
		device.swipe(640, 675, 640, 90, 300);
		float[][] path = (float[][]) Privates.get(device.game(), "ballPath");
		// The ball's third coordinate must shrink by more than 0.8 between path entries 5 and 6.
		assertTrue(path[5][2] - path[6][2] > 0.8f);
	}

	@Test
	public void everyPinHitDeflectsSideways() {
		BowlingGame game = practiceAtReady().game();
		for (int i = 0; i < 100; i++) {
			// A private method with no parameters, called 100 times; every result must exceed 0.1.
			assertTrue((float) Privates.call(game, "randomDeflection", new Class<?>[0]) > 0.1f);
		}
	}

	@Test
	public void slideKeepsTheBallOnTheLaneAndOnlyAnUpwardSwipeThrows() {
		Device device = practiceAtReady();
		float[][] path = (float[][]) Privates.get(device.game(), "ballPath");
		// A horizontal swipe along the bottom slides the ball left of centre without throwing.
		device.swipe(240, 300, 200, 300, 300);
		assertTrue(path[0][0] < -0.1f);
		// A long slide to the right stops at 0.48.
		device.swipe(100, 300, 480, 300, 300);
		assertEquals(0.48f, path[0][0], 0.001f);
		// A short upward swipe high on the screen, a downward swipe and a horizontal swipe high up
		// all leave the match ready and the ball where it was.
		device.swipe(240, 120, 240, 100, 300);
		device.swipe(240, 40, 240, 200, 300);
		device.swipe(100, 100, 400, 100, 300);
		assertEquals(0, device.game().state);
		assertEquals(0.48f, path[0][0], 0.001f);
	}
}
