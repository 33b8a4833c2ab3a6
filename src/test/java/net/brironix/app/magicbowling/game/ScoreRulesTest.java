/*
 * Checks ScoreRenderer's running totals on hand-filled boards and GameDatabase's high score list,
 * with no game screen involved.
 */
package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreRulesTest {
	/**
	 * A one-player board whose frames are copied from the given arrays; frames and rolls left out
	 * keep the board's -1 for not thrown.
	 */
	private static ScoreRenderer board(int[]... frames) {
		ScoreRenderer board = new ScoreRenderer(1);
		for (int i = 0; i < frames.length; i++) {
			System.arraycopy(frames[i], 0, board.rolls[i], 0, frames[i].length);
		}
		return board;
	}

	@Test
	public void framesScoreStrikesSparesAndOpenFrames() {
		ScoreRenderer board = board(new int[] { 10 }, new int[] { 3, 4 }, new int[] { 6, 4 }, new int[] { 5, 0 });
		// 10 + 3 + 4 = 17, then 7 more makes 24; the spare adds the next 5, so 24 + 15 = 39; 39 +
		// 5 = 44; the empty fifth frame gives -1.
		assertEquals(17, board.cumulativeScore(0));
		assertEquals(24, board.cumulativeScore(1));
		assertEquals(39, board.cumulativeScore(2));
		assertEquals(44, board.cumulativeScore(3));
		assertEquals(-1, board.cumulativeScore(4));
		// two strikes in a row take one roll from each following frame
		board = board(new int[] { 10 }, new int[] { 10 }, new int[] { 4, 2 });
		assertEquals(24, board.cumulativeScore(0));
		// a strike's bonus grows as its rolls arrive
		board = board(new int[] { 10 }, new int[] { 3 });
		assertEquals(13, board.cumulativeScore(0));
		// an open frame's first ball counts while its second is to come
		assertEquals(16, board.cumulativeScore(1));
	}

	@Test
	public void tenthFrameIsThePlainSumOfItsRolls() {
		int[][] frames = new int[10][];
		for (int i = 0; i < 9; i++) {
			frames[i] = new int[] { 10 };
		}
		frames[9] = new int[] { 10, 10, 10 };
		assertEquals(300, board(frames).cumulativeScore(9));
		frames[9] = new int[] { 7, 3, 5 };
		// Frames 1 to 7 give 30 each (210), frame 8 takes 10 + 10 + 7 = 27, frame 9 takes 10 + 7 +
		// 3 = 20, and the tenth adds 15: 272.
		assertEquals(272, board(frames).cumulativeScore(9));
	}

	@Test
	public void highScoresKeepTheBestSix() {
		// The database built here is the one reached through GameDatabase.instance below.
		new GameDatabase(Robolectric.buildActivity(BaseActivity.class).get());
		int[] scores = { 50, 120, 90, 200, 10, 75, 180, 60 };
		for (int score : scores) {
			GameDatabase.instance.saveHiscore("p" + score, score, new int[10][3]);
		}
		Vector rows = GameDatabase.instance.loadHiscores(new Vector());
		// Eight scores saved and six kept, best first; 50 and 10 drop out.
		String[] expected = { "200", "180", "120", "90", "75", "60" };
		assertEquals(expected.length, rows.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((String[]) rows.get(i))[1]);
		}
	}
}
