package net.brironix.app.magicbowling.game;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import net.gamefang.app.magicbowling.lite.R;

/**
 * Plays the game's sounds, one MediaPlayer per slot: 1 win, 2 lose, 4 roll on the slow lane, 5
 * roll, 6 gutter, 7 the stage's music, 8 pin hits, 9 strike, 10 spare, 11 click. A slot whose clip
 * does not load stays null and is skipped.
 */
public final class SoundManager {
	private static SoundManager instance = null;

	private static final int[] CLIPS = { 0, R.raw.snd_win, R.raw.snd_lose, 0, R.raw.snd_roll_slow,
			R.raw.snd_roll, R.raw.snd_gutter, 0, R.raw.snd_pins, R.raw.snd_strike, R.raw.snd_spare,
			R.raw.snd_click };
	private static final int[] MUSIC = { R.raw.music_0, R.raw.music_1, R.raw.music_2, R.raw.music_3,
			R.raw.music_4 };

	private final Context context;
	public final MediaPlayer[] players = new MediaPlayer[CLIPS.length];
	private float musicVolume;
	private float effectVolume;

	SoundManager(Context context) {
		this.context = context;
		instance = this;
		for (int i = 0; i < CLIPS.length; i++) {
			if (CLIPS[i] != 0) {
				players[i] = MediaPlayer.create(context, CLIPS[i]);
			}
		}
		applyOptions();
	}

	public static SoundManager getInstance() {
		return instance;
	}

	/**
	 * Sets the volumes from the options: [0] music and [1] effects, 0 to 100.
	 */
	public final void applyOptions() {
		musicVolume = GameDatabase.instance.optionValues[0] / 100.0f;
		effectVolume = GameDatabase.instance.optionValues[1] / 100.0f;
		for (int i = 0; i < players.length; i++) {
			setVolume(i, 1.0f);
		}
	}

	private void setVolume(int slot, float factor) {
		if (players[slot] != null) {
			float volume = (slot == 7 ? musicVolume : effectVolume) * factor;
			players[slot].setVolume(volume, volume);
		}
	}

	public final void play(int slot, boolean loop) {
		MediaPlayer player = players[slot];
		if (player != null) {
			try {
				player.setLooping(loop);
				player.seekTo(0);
				player.start();
			} catch (Exception e) {
				Log.e(BaseActivity.TAG, "", e);
			}
		}
	}

	/**
	 * Plays the pin hits, louder with more pins down.
	 */
	public final void playPinHits(int count) {
		setVolume(8, Math.min(count, 10) / 10.0f);
		play(8, false);
	}

	/**
	 * Loads the stage's music into slot 7.
	 */
	public final void loadStage(int stage) {
		if (players[7] != null) {
			players[7].release();
		}
		players[7] = MediaPlayer.create(context, MUSIC[stage]);
		setVolume(7, 1.0f);
	}

	/**
	 * Stops every sound before a new match.
	 */
	public final void reset() {
		stopAll();
	}

	/**
	 * Pauses every sound but the click (slot 11), which plays just before and is left to finish.
	 */
	public final void pauseAll() {
		for (int i = 0; i < players.length; i++) {
			if (i != 11 && players[i] != null && players[i].isPlaying()) {
				players[i].pause();
			}
		}
	}

	/**
	 * Stops every sound but the click (slot 11), as pauseAll.
	 */
	public final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			if (i != 11 && players[i] != null && players[i].isPlaying()) {
				players[i].pause();
				players[i].seekTo(0);
			}
		}
	}
}
