package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LaneRulesTest {
	/**
	 * Throws straight on a stage, in a practice match past its help screens.
	 * 
	 * @return the precomputed path of the ball: x, y, z, roll, spin per frame
	 */
	private static float[][] throwOnStage(Device device, int stage) {
		BowlingGame game = device.game();
		if (game.state != 0 || game.laneRules.mode != stage) {
			game.startGame(device.gl, 0, 0, 0, stage, null);
			device.playUntil(0);
		}
		device.swipe(240, 300, 240, 40, 300);
		return (float[][]) Privates.get(game, "ballPath");
	}

	/** The first frame at or past z */
	private static int frameAt(float[][] path, float z) {
		int frame = 1;
		while (path[frame][2] > z) {
			frame++;
		}
		return frame;
	}

	private static float speed(float[][] path, int frame) {
		return path[frame - 1][2] - path[frame][2];
	}

	@Test
	public void eachStageThrowShowsItsRule() {
		Device device = new Device();
		device.tap(240, 70);
		float[][] path = throwOnStage(device, 0);
		assertEquals(0.0f, path[frameAt(path, -35.7f)][0], 0.01f);
		device.playUntil(0);
		// stage 1: the side force at its strongest curves a straight throw into the right gutter
		device.game().startGame(device.gl, 0, 0, 0, 1, null);
		device.playUntil(0);
		while (device.game().laneRules.progress() != 3) {
			device.game().laneRules.setMode(1);
		}
		path = throwOnStage(device, 1);
		assertTrue(path[frameAt(path, -35.7f)][0] > 0.5f);
		device.playUntil(0);
		// stage 2: a hard throw down the middle slows in the first slow zone and still knocks pins
		// down; a slow one stops short
		path = throwOnStage(device, 2);
		assertTrue(speed(path, frameAt(path, -15.0f)) < 0.9f * speed(path, frameAt(path, -12.0f)));
		device.playUntil(0);
		assertTrue(device.game().scoreboardA.getRoll(0, 0) > 0);
		device.game().startGame(device.gl, 0, 0, 0, 2, null);
		device.playUntil(0);
		device.swipe(240, 140, 240, 40, 1000);
		device.playUntil(0);
		assertEquals(0, device.game().scoreboardA.getRoll(0, 0));
		// stage 3: a bumper on the ball's line turns it aside and slows it
		device.game().startGame(device.gl, 0, 0, 0, 3, null);
		device.playUntil(0);
		device.game().laneRules.bumpers[1][0] = 0.05f;
		path = throwOnStage(device, 3);
		int hit = frameAt(path, -19.5f) + 1;
		assertTrue(Math.abs(path[hit][0] - path[hit - 1][0]) > 0.005f);
		assertTrue(speed(path, hit) < 0.9f * speed(path, hit - 1));
	}

	@Test
	public void mostOfTheComputersThrowsOnTheSlowLaneReachThePins() throws Exception {
		Device device = new Device();
		device.tap(240, 206);
		BowlingGame game = device.game();
		// as Next stage starts it after stage 1 is won
		game.startGame(device.gl, 2, 0, 3, 2, null);
		int throwsMade = 0, reached = 0;
		for (int i = 0; i < 20000 && game.state != 5; i++) {
			boolean computer = game.state == 0 && !StoryTest.humanTurn(game);
			StoryTest.step(device);
			if (computer && game.state == 1) {
				float[][] path = (float[][]) Privates.get(game, "ballPath");
				int stop = Math.min((Integer) Privates.get(game, "stopFrame"), 240);
				throwsMade++;
				reached += path[stop - 1][2] < -35.7189f ? 1 : 0;
			}
		}
		assertTrue(throwsMade >= 10);
		assertTrue(reached + " of " + throwsMade, reached >= throwsMade * 0.8f);
	}

	@Test
	public void movingBumperIsWhereTheSimulationHadIt() {
		Device device = new Device();
		device.tap(240, 70);
		float[] bumper = device.game().laneRules.movingBumper;
		for (int tries = 0; tries < 40; tries++) {
			float[][] path = throwOnStage(device, 4);
			// a hit shows as a sudden change of the ball's forward speed before the pins
			int hit = 0;
			for (int f = 2; f < 200 && path[f][2] > -35.0f && hit == 0; f++) {
				hit = Math.abs(speed(path, f) - speed(path, f - 1)) > 0.02f ? f : 0;
			}
			while (device.game().state == 1) {
				device.view.onDrawFrame(device.gl);
				if (hit > 0 && (Integer) Privates.get(device.game(), "frameIndex") == hit - 1) {
					// the simulation moved the bumper and put it back, so where the playback has it
					// the ball's move into the hit frame meets it
					double nearest = 9.0;
					for (int k = 0; k <= 80; k++) {
						float x = path[hit - 1][0] + (path[hit - 1][0] - path[hit - 2][0]) * k / 80.0f;
						float z = path[hit - 1][2] + (path[hit - 1][2] - path[hit - 2][2]) * k / 80.0f;
						nearest = Math.min(nearest, Math.hypot(x - bumper[0], z - bumper[1]));
					}
					assertTrue(nearest <= 0.32f);
					return;
				}
			}
			device.playUntil(0);
		}
		throw new AssertionError("no throw met the moving bumper");
	}

	@Test
	public void slowZonesBumpersAndTheMovingBumperFollowTheirRules() {
		assertTrue(LaneRules.inSlowZone(0.0f, -13.0f));
		assertFalse(LaneRules.inSlowZone(0.5f, -13.0f));
		assertTrue(LaneRules.inSlowZone(0.5f, -25.0f));
		assertFalse(LaneRules.inSlowZone(0.0f, -19.0f));
		Device device = new Device();
		LaneRules rules = device.game().laneRules;
		// the backdrop's side meshes mirror each other at their outer corners, near and far
		BallScene scene = (BallScene) Privates.get(rules, "scene");
		assertEquals(-scene.rightMesh.vertices()[3], scene.leftMesh.vertices()[0], 0.0f);
		assertEquals(-scene.rightMesh.vertices()[9], scene.leftMesh.vertices()[6], 0.0f);
		assertEquals(1, rules.findBumper(0.3f, -20.0f));
		assertEquals(-1, rules.findBumper(0.0f, -5.0f));
		// one frame's travel in 80 parts equals one whole step; a full cycle comes back
		rules.movingBumper[0] = 0.0f;
		for (int i = 0; i < 80; i++) {
			rules.step(80);
		}
		float oneFrame = rules.movingBumper[0];
		rules.movingBumper[0] = 0.0f;
		rules.step(1);
		assertEquals(rules.movingBumper[0], oneFrame, 0.0001f);
		float[] seen = new float[2];
		for (int i = 0; i < 119; i++) {
			rules.step(1);
			seen[0] = Math.max(seen[0], rules.movingBumper[0]);
			seen[1] = Math.min(seen[1], rules.movingBumper[0]);
		}
		assertEquals(0.0f, rules.movingBumper[0], 0.061f);
		assertEquals(0.9f, seen[0], 0.001f);
		assertEquals(-0.9f, seen[1], 0.001f);
	}
}
