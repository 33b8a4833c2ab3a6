/*
 * Drives a practice match on a 480x320 landscape screen into and out of the pause menu, reached by
 * the on-screen pause button, the back key or an activity pause. It checks what Resume, Restart,
 * Main menu and Quit leave behind, and that the GL view renders only on request while the menu is
 * up. Each test builds its own Device and reaches the match's first throw through practice(). Game
 * internals are read through Privates. Tests that overwrite the static BaseActivity.sdkVersion
 * rely on the @After method to put it back.
 */
package net.brironix.app.magicbowling.game;

import static android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY;
import static android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PauseTest {
	/**
	 * The first two are values of game.state; the last four index the pause menu's menuButtons
	 * array, so their order must follow that array.
	 */
	private static final int READY = 0, THROW = 1, RESUME = 0, RESTART = 1, MAIN_MENU = 2, QUIT = 3;
	/**
	 * Captured when the test instance is built, before any test body overwrites the static field.
	 */
	private final int sdkVersion = BaseActivity.sdkVersion;
	private final Device device = new Device();

	@After
	public void restoreSdkVersion() {
		// The field is static, so without this a value set by one test would carry over to the
		// tests that run after it.
		BaseActivity.sdkVersion = sdkVersion;
	}

	/** Taps one of the pause menu's buttons */
	private void tapMenu(int action) {
		// menuButtons is a private array of the game, read by reflection; action picks the entry
		// to tap.
		device.tapButton(((ButtonWidget[]) Privates.get(device.game(), "menuButtons"))[action]);
	}

	/** Starts a practice match and plays up to its first throw */
	private BowlingGame practice() {
		// The menu's practice entry in the 480x320 layout; frames then run until the first throw
		// is offered.
		device.tap(240, 70);
		device.playUntil(READY);
		return device.game();
	}

	private void assertPaused(BowlingGame game) {
		// device.screen() is the failure message, so a failed check names the screen that was
		// shown.
		assertTrue(device.screen(), game.isMenuShown());
		// While paused the view redraws only on request; every way out of the menu must switch
		// back to continuous rendering.
		assertEquals(RENDERMODE_WHEN_DIRTY, device.view.getRenderMode());
	}

	@Test
	public void backButtonAndBackKeyPauseTheMatchUntilResumeOrRestart() throws Exception {
		BowlingGame game = practice();
		device.roll();
		device.playUntil(READY);
		// Top-right corner: the on-screen pause button.
		device.tap(465, 13);
		assertPaused(game);
		tapMenu(RESUME);
		assertFalse(game.isMenuShown());
		assertEquals(RENDERMODE_CONTINUOUSLY, device.view.getRenderMode());
		// An upward swipe from the bottom middle to near the top throws, so the state must now be
		// THROW.
		device.swipe(240, 300, 240, 40, 300);
		assertEquals(THROW, game.state);
		device.playUntil(READY);

		// Second way into the menu: the back key.
		device.back();
		assertPaused(game);
		// an upward swipe under the open menu throws nothing
		int at = (Integer) Privates.get(game, "frameIndex");
		// A copy, because the later check compares against the ball's position before the swipe,
		// not the live array.
		float[] ball = ((float[][]) Privates.get(game, "ballPath"))[at].clone();
		device.swipe(240, 300, 240, 40, 300);
		assertEquals(READY, game.state);
		assertEquals(at, Privates.get(game, "frameIndex"));
		assertArrayEquals(ball, ((float[][]) Privates.get(game, "ballPath"))[at], 0.0f);
		// Back while the menu is open closes it; the next back opens it again for Restart.
		device.back();
		assertFalse(game.isMenuShown());
		device.back();
		tapMenu(RESTART);
		assertFalse(game.isMenuShown());
		assertEquals(RENDERMODE_CONTINUOUSLY, device.view.getRenderMode());
		assertEquals(READY, game.state);
		// Restart keeps practice mode 0 and empties the board, where -1 marks a roll not yet
		// thrown.
		assertEquals(0, game.laneRules.mode);
		assertEquals(-1, game.scoreboardA.getRoll(0, 0));
		device.roll();
		assertTrue(device.screen(), game.scoreboardA.getRoll(0, 0) >= 0);
	}

	@Test
	public void aNewGlContextOnResumeGetsTheTexturesAndTheMatchGoesOn() throws Exception {
		BowlingGame game = practice();
		device.roll();
		device.playUntil(READY);
		int firstBall = game.scoreboardA.getRoll(0, 0);
		// Pausing and resuming the activity hands the view a new GL context, which must be given
		// the textures again.
		device.controller.pause();
		device.resume();
		// The context recorded after resume must hold both a lane texture and the first ball
		// texture.
		GlStandIn context = GlStandIn.of(device.gl);
		assertTrue(context.textures.contains(ResourceTable.textureIds[13]));
		assertTrue(context.textures.contains(ResourceTable.ballTextures[0]));
		// The same game object survives the context loss, and the match comes back behind the
		// pause menu.
		assertSame(game, device.game());
		assertTrue(game.isMenuShown());
		tapMenu(RESUME);
		assertEquals(READY, game.state);
		// The roll thrown before the pause is still on the board.
		assertEquals(firstBall, game.scoreboardA.getRoll(0, 0));
		device.roll();
		device.playUntil(READY);
		// The next throw lands either as the second roll of frame 1 or, after a strike, as the
		// first roll of frame 2.
		assertTrue(device.screen(), game.scoreboardA.getRoll(0, 1) >= 0 || game.scoreboardA.getRoll(1, 0) >= 0);
		device.back();
		tapMenu(MAIN_MENU);
		device.frames(1);
		// unknownBound must stay empty for the menu frame drawn on this context.
		assertEquals(Set.of(), context.unknownBound);
		// a story's intro text, drawn again on the next new context
		device.tap(240, 206);
		device.tap(240, 160);
		device.controller.pause();
		device.resume();
		tapMenu(RESUME);
		device.frames(5);
		// A second context loss during the story; the five frames after Resume are checked against
		// the newest context.
		assertEquals(Set.of(), GlStandIn.of(device.gl).unknownBound);
	}

	@Test
	public void quitFinishesTheAppAndRestartsItsPackageOnDestroy() throws Exception {
		BaseActivity.sdkVersion = 7;
		practice();
		device.back();
		tapMenu(QUIT);
		// Quit records the request in the shared UiState and finishes the activity; the package
		// check comes only after destroy has run.
		assertTrue(UiState.getInstance().quitRequested);
		assertTrue(device.activity.isFinishing());
		device.controller.pause().stop().destroy();
		ActivityManager manager = (ActivityManager) device.activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Robolectric's ActivityManager shadow reports the package last passed to
		// killBackgroundProcesses; after Quit it is the lite package.
		assertEquals("net.brironix.app.magicbowling.lite", shadowOf(manager).getBackgroundPackage());
	}

	@Test
	public void activityPauseOpensThePauseMenuAndAdsShowOnlyInTheMenu() throws Exception {
		BaseActivity.sdkVersion = 7;
		// The ad view belongs to the activity, so it can be checked across the match and the menu.
		View ad = device.activity.adView;
		BowlingGame game = practice();
		// The ad is hidden during play.
		assertEquals(View.INVISIBLE, ad.getVisibility());
		device.controller.pause();
		assertPaused(game);
		device.controller.resume();
		// Resuming the activity restores continuous rendering, yet the match stays behind the
		// pause menu and the ad stays hidden.
		assertEquals(RENDERMODE_CONTINUOUSLY, device.view.getRenderMode());
		device.frames(5);
		assertTrue(device.screen(), game.isMenuShown());
		assertEquals(View.INVISIBLE, ad.getVisibility());
		tapMenu(RESUME);
		device.roll();
		assertTrue(device.screen(), game.scoreboardA.getRoll(0, 0) >= 0);

		device.back();
		tapMenu(MAIN_MENU);
		// viewState 1 is the main menu, where the ad shows.
		assertEquals(1, device.view.viewState);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Pausing and resuming on the main menu neither opens a pause menu nor hides the ad.
		device.controller.pause();
		device.controller.resume();
		assertEquals("menu", device.screen());
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The back key leaves the app from the menu, without restarting the package
		device.back();
		assertTrue(device.activity.isFinishing());
		device.controller.pause().stop().destroy();
		ActivityManager manager = (ActivityManager) device.activity.getSystemService(Context.ACTIVITY_SERVICE);
		// null: nothing was passed to killBackgroundProcesses, unlike after Quit.
		assertNull(shadowOf(manager).getBackgroundPackage());
	}
}
