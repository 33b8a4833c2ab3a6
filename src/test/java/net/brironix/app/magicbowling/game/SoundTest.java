/*
 * Follows a practice match and the end of a story match through SoundManager's players, one
 * MediaPlayer per slot, each read through Robolectric's shadow. It also checks that the volume
 * options and a game reset reach those players and the database. Before each test every snd_ and
 * music_ raw clip is given a length so the players can prepare and play. The game's random source
 * is seeded so the match repeats. listen() adds the slots heard to played and tracks the range of
 * hit volumes. It then advances the main looper so the one-second effects end.
 */
package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import net.gamefang.app.magicbowling.lite.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class SoundTest {
	/**
	 * Values of game.state: a throw is offered, and the totals are shown.
	 */
	private static final int READY = 0, TOTALS = 5;
	private Device device;
	private final Set<Integer> played = new TreeSet<>();
	private float loudestHit = 0.0f, softestHit = 1.0f;

	@Before
	public void loadClips() throws Exception {
		// An effect lasts 1 s, so that it ends once time passes; the music an hour, as the
		// stand-in player piles up its loop events
		for (Field clip : R.raw.class.getFields()) {
			if (clip.getName().startsWith("snd_") || clip.getName().startsWith("music_")) {
				Uri uri = Uri.parse("android.resource://net.gamefang.app.magicbowling.lite/" + clip.getInt(null));
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
						new ShadowMediaPlayer.MediaInfo(clip.getName().startsWith("snd_") ? 1000 : 3600000, 0));
			}
		}
		device = new Device();
		// A fixed seed makes the computer's play the same on every run.
		device.game().random = new Random(7);
	}

	private static MediaPlayer player(int slot) {
		return SoundManager.getInstance().players[slot];
	}

	private static float volume(int slot) {
		// Left channel volume, as the shadow recorded it from setVolume.
		return shadowOf(player(slot)).getLeftVolume();
	}

	/** Whether the human's next throw is the first ball of frame 6 to 10 */
	private boolean firstBallOfLateFrame() {
		// Frame indexes 5 to 9, so frame 6 on, and only on its first roll.
		return ((int[]) Privates.get(device.game(), "playerFrame"))[0] > 4
				&& ((int[]) Privates.get(device.game(), "playerRoll"))[0] == 0;
	}

	private void gutter() {
		// Up and to the far right; the tests use this as a gutter ball.
		device.swipe(240, 300, 470, 40, 300);
		device.playUntil(READY);
	}

	/** Notes the effects playing, then lets them end */
	private void listen() {
		for (int slot = 0; slot < 12; slot++) {
			// Slot 7 holds the music, which plays throughout and is checked on its own; a slot may
			// be null.
			if (slot != 7 && player(slot) != null && player(slot).isPlaying()) {
				played.add(slot);
			}
		}
		// Slot 8's volume changes from hit to hit, so its highest and lowest values are kept.
		if (player(8).isPlaying()) {
			loudestHit = Math.max(loudestHit, volume(8));
			softestHit = Math.min(softestHit, volume(8));
		}
		// Two seconds outlast the one-second effects, so the next listen() sees only effects
		// started after this point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void matchPlaysItsMusicAndEffects() throws Exception {
		device.tap(240, 70);
		MediaPlayer music = player(7);
		// The match starts music_0 in slot 7, looping.
		assertEquals(R.raw.music_0, shadowOf(music).getSourceResId());
		assertTrue(music.isPlaying() && music.isLooping());
		// the click goes on as the new match stops the sounds before it
		assertTrue(player(11).isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		device.playUntil(READY);
		gutter();
		listen();
		// A gutter throw plays exactly slots 5 and 6.
		assertEquals(Set.of(5, 6), played);

		// The on-screen pause button stops the music and plays the click in slot 11; Resume, menu
		// button 0, starts the music again.
		device.tap(465, 13);
		assertFalse(music.isPlaying());
		assertTrue(player(11).isPlaying());
		device.tapButton(((ButtonWidget[]) Privates.get(device.game(), "menuButtons"))[0]);
		assertTrue(music.isPlaying() && music.isLooping());
		// Straight throws make strikes; in the late frames a gutter ball first makes spares
		for (int i = 0; i < 300 && device.game().state != TOTALS; i++) {
			listen();
			// The loop is capped at 300 steps; ready states throw, and any other state is tapped
			// through.
			if (device.game().state == READY && firstBallOfLateFrame()) {
				gutter();
			} else if (device.game().state == READY) {
				device.roll();
			} else {
				device.tap(240, 160);
			}
		}
		listen();
		assertEquals(Set.of(5, 6, 8, 9, 10, 11), played);
		// At the default effects option of 50 the loudest hit plays at 0.5, and at least one hit
		// played softer.
		assertEquals(0.5f, loudestHit, 1e-6f);
		assertTrue(softestHit < loudestHit);
		assertTrue(music.isPlaying());

		// Leaving for the menu stops every sound but its click; a story match ends with the win or
		// lose clip
		device.frames(10);
		device.tapButton(UiState.getInstance().startButton);
		assertEquals("menu", device.screen());
		// The click in slot 11 is left out of the check.
		for (int slot = 0; slot < 11; slot++) {
			assertFalse("slot " + slot, player(slot) != null && player(slot).isPlaying());
		}
		// The story entry of the main menu, as in the other tests.
		device.tap(240, 206);
		device.playUntil(TOTALS);
		BowlingGame game = device.game();
		// A tie counts as not won, so slot 2 must then play.
		boolean won = game.scoreboardA.cumulativeScore(9) > Device.board(game, "scoreboardB").cumulativeScore(9);
		assertTrue(device.screen(), player(won ? 1 : 2).isPlaying());
		assertFalse(player(won ? 2 : 1).isPlaying());
	}

	@Test
	public void optionsSetTheVolumesAndSurviveARestart() {
		GameDatabase options = GameDatabase.instance;
		// Four options, each 50 by default.
		assertArrayEquals(new int[] { 50, 50, 50, 50 }, options.optionValues);
		options.optionValues[0] = 30;
		options.optionValues[1] = 80;
		options.saveOptionValues();
		SoundManager.getInstance().applyOptions();
		device.tap(240, 70);
		// Option 0 scales the music: 30 gives 0.3. Option 1 scales the effects, slots 5 and 11 on
		// both channels: 80 gives 0.8.
		assertEquals(0.3f, volume(7), 1e-6f);
		assertEquals(0.8f, volume(5), 1e-6f);
		assertEquals(0.8f, shadowOf(player(11)).getRightVolume(), 1e-6f);
		// A new GameDatabase reads the saved values back, so they outlive the instance that wrote
		// them.
		assertArrayEquals(new int[] { 30, 80, 50, 50 }, new GameDatabase(device.activity).optionValues);
	}

	@Test
	public void resetGameClearsEveryTableAndRestoresTheDefaultVolumes() {
		device.tap(240, 70);
		GameDatabase db = GameDatabase.instance;
		// Volumes off the default and a row in each table, so the reset has something to undo.
		db.optionValues = new int[] { 10, 20, 30, 40 };
		db.saveOptionValues();
		SoundManager.getInstance().applyOptions();
		db.saveHiscore("name", 100, new int[10][3]);
		db.saveStoryScores(1, new int[10][3], true);
		db.saveStoryScores(1, new int[10][3], false);
		db.saveStoryPlayingInfo(0, 1, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0);
		db.saveUnlockedStage(2);
		db.resetGame();
		// The music in slot 7 and slot 9 go back to 0.5, the default 50, without another
		// applyOptions call.
		assertEquals(0.5f, volume(7), 1e-6f);
		assertEquals(0.5f, volume(9), 1e-6f);
		GameDatabase reread = new GameDatabase(device.activity);
		assertArrayEquals(new int[] { 50, 50, 50, 50 }, reread.optionValues);
		assertTrue(reread.loadHiscores(new Vector()).isEmpty());
		assertNull(reread.loadStoryScore(1, true));
		assertNull(reread.loadStoryScore(1, false));
		assertNull(reread.loadStoryPlayingInfo());
		// -1 means no stage is unlocked.
		assertEquals(-1, reread.loadUnlockedStage());
	}
}
