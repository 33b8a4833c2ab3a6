package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class VersusTest {
	@Test
	public void versusGameFillsBothBoardsAndItsTotalsButtonsWork() {
		Device device = new Device();
		device.tap(240, 138);
		BowlingGame game = device.game();
		ScoreRenderer computer = Device.board(game, "scoreboardB");
		for (int round = 0; round < 2; round++) {
			device.playUntil(5);
			assertEquals(5, game.state);
			assertTrue(game.scoreboardA.cumulativeScore(9) >= 0);
			assertTrue(computer.cumulativeScore(9) >= 0);
			device.frames(6);
			if (round == 0) {
				device.tapButton(UiState.getInstance().restartButton);
				assertEquals(2, device.view.viewState);
				// A cumulative score of -1 here means frame one has no total, so the restart
				// emptied both boards.
				assertEquals(-1, game.scoreboardA.cumulativeScore(0));
				assertEquals(-1, computer.cumulativeScore(0));
				assertTrue(game.state == 10 || game.state == 8);
			}
		}
		device.tapButton(UiState.getInstance().startButton);
		assertEquals("menu", device.screen());
	}
}
