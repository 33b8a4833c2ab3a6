/*
 * Exercises story mode: the intro and dialog before the first turn, the save made after each roll
 * and its restore through Continue, a stage's end by win, tie or loss, the ending after stage 4,
 * and GameDatabase's story tables on their own. Several tests jump to a stage's end by writing a
 * saved story straight into the database. They then refresh UiState so the menu offers Continue,
 * and step the match while fixing the human's final board. menu is also used by PracticeTest.
 */
package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StoryTest {
	/**
	 * Ten frames of {first or 0, 0, -1}, so the board totals first with no strike or spare:
	 * board(4) scores 4.
	 */
	static int[][] board(int first) {
		int[][] rows = new int[10][];
		for (int i = 0; i < 10; i++) {
			rows[i] = new int[] { i == 0 ? first : 0, 0, -1 };
		}
		return rows;
	}

	static void menu(Device d, int i) throws Exception {
		// Main menu buttons by index, read from UiState; the tests use index 3 as Continue.
		d.tapButton(((ButtonWidget[]) Privates.get(UiState.getInstance(), "menuButtons"))[i]);
	}

	static boolean humanTurn(BowlingGame g) throws Exception {
		// Both fields come back boxed; casting each to int compares values, not Integer objects.
		return (int) Privates.get(g, "activePlayer") == (int) Privates.get(g, "humanPlayer");
	}

	/** One user step: throws on the human's turn, taps through texts and score screens, else lets a frame pass. */
	static void step(Device d) throws Exception {
		int s = d.game().state;
		// A throw only on the human's ready turn; states 3, 4, 5, 7 and 10 wait for a tap, and any
		// other state gets one more frame.
		if (s == 0 && humanTurn(d.game())) {
			d.roll();
		} else if (s == 3 || s == 4 || s == 5 || s == 7 || s == 10) {
			d.tap(240, 160);
		} else {
			d.frames(1);
		}
	}

	/**
	 * Saves a story of the stage where the opponent has finished with `opponent` pins and the human is to throw
	 * the tenth frame, continues it from the menu, and plays it out with the human's board set to `human` pins.
	 */
	static void playSavedEnd(Device d, int stage, int human, int opponent) throws Exception {
		GameDatabase.instance.saveStoryScores(stage, board(0), true);
		GameDatabase.instance.saveStoryScores(stage, board(opponent), false);
		// Arguments in the order the round-trip test reads them back: active player, stage, A's
		// frame, roll and done flag, the same three for B, pin mask, state, last player, previous
		// pin mask. Here A is at the tenth frame's first roll, B is done, and 1023 sets all ten
		// bits, so every pin stands.
		GameDatabase.instance.saveStoryPlayingInfo(0, stage, 9, 0, 0, 0, 0, 1, 1023, 0, stage + 1, 1023);
		UiState.getInstance().refresh(); // as the menu reads it when shown
		menu(d, 3);
		// States 9 and 11 end the loop; the cap of 3000 steps stops a run that reaches neither.
		for (int i = 0; i < 3000 && d.game().state != 9 && d.game().state != 11; i++) {
			// Once the human has finished, the board becomes board(human), so the result follows
			// from human against opponent: 1 to 0 wins, 0 to 0 ties, 0 to 5 loses.
			if (((boolean[]) Privates.get(d.game(), "playerDone"))[0]) {
				d.game().scoreboardA.rolls = board(human);
			}
			step(d);
		}
	}

	@Test
	public void storyRunsIntroDialogHelpThenTurns() throws Exception {
		Device d = new Device();
		// The story entry; stage 0 starts in state 7 against opponent 1.
		d.tap(240, 206);
		BowlingGame g = d.game();
		String intro = ResourceTable.stageIntros[0];
		assertEquals(7, g.state);
		assertEquals(0, (int) Privates.get(g, "stage"));
		assertEquals(1, (int) Privates.get(g, "opponentPlayer"));
		int shown = (int) Privates.get(g, "messageIndex");
		d.frames(5);
		// The intro advances one index per frame.
		assertEquals(shown + 5, (int) Privates.get(g, "messageIndex"));
		d.tap(240, 160);
		// A tap mid-text jumps to one short of the end, and the next tap to the full length.
		assertEquals(intro.length() - 1, (int) Privates.get(g, "messageIndex"));
		d.tap(240, 160);
		assertEquals(intro.length(), (int) Privates.get(g, "messageIndex"));
		// The dialog's first line shows on B's roll indicator and the second on A's.
		assertEquals(ResourceTable.storyLines[0][0], Privates.get(Privates.get(g, "rollIndicatorB"), "text"));
		d.tap(240, 160);
		assertEquals(ResourceTable.storyLines[0][1], Privates.get(Privates.get(g, "rollIndicatorA"), "text"));
		d.tap(240, 160);
		assertEquals(7, g.state);
		d.tap(240, 160);
		// State 10 takes two taps, as in StartTest, before state 8.
		assertEquals(10, g.state);
		d.tap(240, 160);
		assertEquals(10, g.state);
		d.tap(240, 160);
		assertEquals(8, g.state);
		for (int i = 0; i < 20 && g.state != 1; i++) {
			d.frames(1);
		}
		// In stage 0 the computer opens; state 1 is its throw in flight.
		assertEquals("the computer throws first", 1, g.state);
		for (int i = 0; i < 500 && g.state == 1; i++) {
			d.frames(1);
		}
		// After that throw B has a first roll and A none.
		assertTrue(Device.board(g, "scoreboardB").rolls[0][0] >= 0);
		assertEquals(-1, g.scoreboardA.rolls[0][0]);
	}

	@Test
	public void everyRollIsSavedAndContinueRestoresIt() throws Exception {
		Device d = new Device();
		menu(d, 3);
		// Button 3 with nothing saved leaves the main menu shown.
		assertEquals("no Continue without a saved story", 1, d.view.viewState);
		d.tap(240, 206);
		BowlingGame g = d.game();
		// Steps until the human's first roll is recorded and no throw is in flight, so the save
		// reflects a settled turn.
		for (int i = 0; i < 3000 && (g.scoreboardA.rolls[0][0] == -1 || g.state == 1); i++) {
			step(d);
		}
		// Copies, since the live arrays change once the match goes on.
		int[] frames = ((int[]) Privates.get(g, "playerFrame")).clone();
		int[] rolls = ((int[]) Privates.get(g, "playerRoll")).clone();
		int[] pins = ((int[]) Privates.get(g, "pinStatus")).clone();
		int[][] a = g.scoreboardA.rolls;
		int[][] b = Device.board(g, "scoreboardB").rolls;
		StoryPlayingInfo saved = GameDatabase.instance.loadStoryPlayingInfo();
		// The saved row holds each player's frame and roll and whose turn it is, as in the live
		// game.
		assertArrayEquals(new int[] { frames[0], rolls[0], frames[1], rolls[1], (int) Privates.get(g, "activePlayer") },
				new int[] { saved.frameA, saved.rollA, saved.frameB, saved.rollB, saved.activePlayer });
		assertArrayEquals(a, GameDatabase.instance.loadStoryScore(0, true));
		assertArrayEquals(b, GameDatabase.instance.loadStoryScore(0, false));

		d.back();
		// Back opens the pause menu; its button 2 leaves for the main menu.
		d.tapButton(((ButtonWidget[]) Privates.get(g, "menuButtons"))[2]);
		assertEquals(1, d.view.viewState);
		menu(d, 3);
		assertEquals(2, d.view.viewState);
		// Continue brings the same game object back in state 8, with frames, rolls, pins and both
		// boards as saved.
		assertEquals(8, g.state);
		assertArrayEquals(frames, (int[]) Privates.get(g, "playerFrame"));
		assertArrayEquals(rolls, (int[]) Privates.get(g, "playerRoll"));
		assertArrayEquals(pins, (int[]) Privates.get(g, "pinStatus"));
		assertArrayEquals(a, g.scoreboardA.rolls);
		assertArrayEquals(b, Device.board(g, "scoreboardB").rolls);
	}

	@Test
	public void continueRestoresPinsFromTheMasksAndTheScoreState() throws Exception {
		Device d = new Device();
		GameDatabase.instance.saveStoryScores(1, board(4), true);
		GameDatabase.instance.saveStoryScores(1, board(6), false);
		// pins 0 and 3 down now, pin 9 down before
		GameDatabase.instance.saveStoryPlayingInfo(0, 1, 3, 1, 0, 4, 0, 0, 0x3F6, 4, 0, 0x1FF);
		UiState.getInstance().refresh();
		menu(d, 3);
		BowlingGame g = d.game();
		assertEquals(4, g.state);
		// Stage 1 brings opponent 2.
		assertEquals(2, (int) Privates.get(g, "opponentPlayer"));
		assertArrayEquals(new int[] { 3, 4 }, (int[]) Privates.get(g, "playerFrame"));
		assertArrayEquals(new int[] { 1, 0 }, (int[]) Privates.get(g, "playerRoll"));
		assertArrayEquals(new int[] { 3, 0, 0, 3, 0, 0, 0, 0, 0, 0 }, (int[]) Privates.get(g, "pinStatus"));
		assertEquals(3, ((int[]) Privates.get(g, "pinStatusPrev"))[9]);
		assertArrayEquals(board(4), g.scoreboardA.rolls);
		assertArrayEquals(board(6), Device.board(g, "scoreboardB").rolls);
	}

	@Test
	public void winOffersNextStageWhichStartsItAndUnlocksTheStage() throws Exception {
		Device d = new Device();
		// -1: no stage unlocked yet.
		assertEquals(-1, UiState.getInstance().unlockedStage);
		playSavedEnd(d, 0, 1, 0);
		BowlingGame g = d.game();
		assertEquals(9, g.state);
		// After a win, result button 1 is Next stage.
		assertSame(UiState.getInstance().nextStageButton, ((ButtonWidget[]) Privates.get(g, "resultButtons"))[1]);
		d.tapButton(UiState.getInstance().nextStageButton);
		// Next stage starts stage 1 at its intro, against opponent 2, with an empty board.
		assertEquals(7, g.state);
		assertEquals(1, (int) Privates.get(g, "stage"));
		assertEquals(2, (int) Privates.get(g, "opponentPlayer"));
		assertEquals(-1, g.scoreboardA.rolls[0][0]);
		d.controller.pause().stop().destroy();
		d = new Device();
		// A fresh activity reads stage 0 back from the database as unlocked.
		assertEquals(0, UiState.getInstance().unlockedStage);
		// winning an earlier stage again keeps the later stage unlocked
		GameDatabase.instance.saveUnlockedStage(2);
		UiState.getInstance().unlockedStage = 2;
		playSavedEnd(d, 0, 1, 0);
		// The stored 2 is read back, not the 0 just won.
		assertEquals(2, GameDatabase.instance.loadUnlockedStage());
	}

	@Test
	public void tieOrLossOffersRestartAndTheMenuButtonLeaves() throws Exception {
		Device d = new Device();
		UiState ui = UiState.getInstance();
		playSavedEnd(d, 0, 0, 0);
		// A 0 to 0 tie offers Restart in result slot 1; the start button returns to the menu and
		// unlocks nothing.
		assertSame(ui.restartButton, ((ButtonWidget[]) Privates.get(d.game(), "resultButtons"))[1]);
		d.tapButton(ui.startButton);
		assertEquals(1, d.view.viewState);
		assertEquals(-1, GameDatabase.instance.loadUnlockedStage());

		// A 0 to 5 loss, played on the same Device.
		playSavedEnd(d, 0, 0, 5);
		assertEquals(9, d.game().state);
		assertSame(ui.restartButton, ((ButtonWidget[]) Privates.get(d.game(), "resultButtons"))[1]);
		d.tapButton(ui.restartButton);
		assertEquals(7, d.game().state);
		assertEquals(1, (int) Privates.get(d.game(), "opponentPlayer"));
		// Restart saves a fresh opponent board whose first roll reads -1.
		assertEquals(-1, GameDatabase.instance.loadStoryScore(0, false)[0][0]);
		assertEquals(-1, GameDatabase.instance.loadUnlockedStage());
	}

	@Test
	@Config(qualifiers = "small-land")
	public void smallScreenShowsExtrasAfterStage1WithInfoAndQuit() throws Exception {
		Device d = new Device();
		// The small-land qualifier makes BaseActivity report a small screen.
		assertTrue(BaseActivity.smallScreen);
		UiState ui = UiState.getInstance();
		playSavedEnd(d, 1, 1, 0);
		d.tapButton(ui.nextStageButton);
		// Here Next stage after winning stage 1 keeps state 9 and shows the extras.
		assertEquals(9, d.game().state);
		assertTrue((boolean) Privates.get(d.game(), "showExtras"));
		// Captured before the info and quit taps.
		String shown = Arrays.deepToString(ui.summaryBoard.rolls);
		Vector<int[][]> best = new Vector<>();
		// loadHiscores fills best with high score boards; entry 0 is compared with the shown board
		// at the end.
		GameDatabase.instance.loadHiscores(best);

		d.tapButton(ui.infoButton);
		Intent intent = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The info button starts a view intent for the info URL.
		assertEquals(ResourceTable.infoUrl(), intent.getDataString());
		d.tapButton(ui.quitButton);
		assertEquals(1, d.view.viewState);
		// Quit returns to the menu and deletes the saved story.
		assertNull(GameDatabase.instance.loadStoryPlayingInfo());
		assertEquals("the extras showed the best high score", Arrays.deepToString(best.get(0)), shown);
	}

	@Test
	public void winningStage4PlaysTheEndingAndClearsTheStory() throws Exception {
		Device d = new Device();
		playSavedEnd(d, 4, 1, 0);
		BowlingGame g = d.game();
		// Winning stage 4 ends in state 11 and deletes the saved story at once.
		assertEquals(11, g.state);
		assertNull(GameDatabase.instance.loadStoryPlayingInfo());
		// Eight dialog taps with no flash; the eighth one starts it.
		for (int i = 0; i < 8; i++) {
			assertEquals(0, (int) Privates.get(g, "flashFrames"));
			d.tap(240, 160);
		}
		assertEquals(8, (int) Privates.get(g, "dialogLine"));
		assertTrue("white flash", (int) Privates.get(g, "flashFrames") > 0);
		d.tap(240, 160);
		assertEquals("no line during the flash", 8, (int) Privates.get(g, "dialogLine"));
		// Once the flash has run out, one tap jumps to the last line of storyLines[5].
		d.frames(10);
		d.tap(240, 160);
		assertEquals(ResourceTable.storyLines[5].length - 1, (int) Privates.get(g, "dialogLine"));
		// 29 frames in, the state is still 11; two more give 12, where a tap returns to the menu.
		d.frames(29);
		assertEquals("fading", 11, g.state);
		d.frames(2);
		assertEquals(12, g.state);
		d.tap(240, 160);
		assertEquals(1, d.view.viewState);
		menu(d, 3);
		assertEquals("no Continue after the ending", 1, d.view.viewState);
	}

	@Test
	public void playingInfoRoundTripSurvivesAnUnreadableTable() {
		// A bare Activity, so only the database is under test.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameDatabase db = new GameDatabase(activity);
		assertNull(db.loadStoryPlayingInfo());
		db.saveStoryPlayingInfo(1, 2, 3, 4, 1, 5, 6, 0, 7, 8, 9, 10);
		// The second save replaces the first: only its values come back, field by field.
		db.saveStoryPlayingInfo(2, 3, 4, 5, 0, 6, 7, 1, 8, 9, 10, 11);
		StoryPlayingInfo s = db.loadStoryPlayingInfo();
		assertArrayEquals(new int[] { 2, 3, 4, 5, 0, 6, 7, 1, 8, 9, 10, 11 }, new int[] { s.activePlayer, s.stage,
				s.frameA, s.rollA, s.doneA, s.frameB, s.rollB, s.doneB, s.pins, s.state, s.lastPlayer, s.prevPins });

		// Replaces the table with one of unrelated columns holding a row, without going through
		// the instance.
		SQLiteDatabase own = activity.openOrCreateDatabase("magic_bowling", 0, null);
		own.execSQL("drop table story_playing_info");
		own.execSQL("create table story_playing_info (type integer primary key, other integer)");
		own.execSQL("insert into story_playing_info (other) values (1)");
		own.close();
		// Reading that row gives null instead of throwing, and the next save can be read back
		// again.
		assertNull(db.loadStoryPlayingInfo());
		db.saveStoryPlayingInfo(1, 2, 3, 4, 1, 5, 6, 0, 7, 8, 9, 10);
		assertEquals(10, db.loadStoryPlayingInfo().prevPins);
	}

	@Test
	public void storyScoreRowsAreReplacedUpdatedOrMissing() {
		GameDatabase db = new GameDatabase(Robolectric.buildActivity(Activity.class).setup().get());
		// Saving a stage's board twice keeps the second; saveStoryScore then overwrites frame 4
		// alone.
		db.saveStoryScores(2, board(9), true);
		db.saveStoryScores(2, board(3), true);
		db.saveStoryScore(2, 4, new int[] { 7, 2, -1 }, true);
		// A single frame for stage 3, which has no saved board, leaves stage 3 with no board to
		// load.
		db.saveStoryScore(3, 0, new int[] { 7, 2, -1 }, true);
		int[][] want = board(3);
		want[4] = new int[] { 7, 2, -1 };
		assertArrayEquals(want, db.loadStoryScore(2, true));
		// Only A's side of stage 2 was saved.
		assertNull(db.loadStoryScore(2, false));
		assertNull(db.loadStoryScore(3, true));
	}
}
