package net.brironix.app.magicbowling.game;

/**
 * One saved story match, as the story_playing_info row holds it: who plays, the stage, each
 * side's frame, roll and done flag, the standing pins as bit masks, the state and who threw last.
 */
public final class StoryPlayingInfo {
	int activePlayer;
	int stage;
	int frameA;
	int rollA;
	int doneA;
	int frameB;
	int rollB;
	int doneB;
	int pins;
	int state;
	int lastPlayer;
	int prevPins;

	StoryPlayingInfo(GameDatabase database) {
	}
}
