/*
 * Persists the bowling game's saved state in a private SQLite database: options, the unlocked
 * stage, story-mode scores, the story-mode session and a short high-score table. The constructor
 * opens the database, creating any missing tables, and loads the four option values. Every public
 * method first calls ensureOpen, which reopens the handle if an earlier open failed or close()
 * cleared it. Failures are logged and swallowed, so callers see default values, null or an
 * unchanged table instead of an exception. Story scores live in two tables of the same shape,
 * picked by an isPlayer flag.
 */
package net.brironix.app.magicbowling.game;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

import net.brironix.app.util.ErrorUtil;

public class GameDatabase {
	private static String TAG = GameDatabase.class.toString();

	/**
	 * Set by the constructor to the most recently built instance.
	 */
	public static GameDatabase instance = null;

	private Activity activity;
	private SQLiteDatabase database = null;

	/**
	 * The tables resetGame empties; their rows are deleted, but the tables are kept.
	 */
	private static final String[] TABLE_NAMES = { "hiscore",
			"options", "story_score_player", "story_score_opponent",
			"story_playing_info", "unlocked_stage" };

	/**
	 * Option values indexed by the "type" column, each defaulting to 50; callers change entries
	 * here and then persist them with saveOptionValues.
	 */
	int[] optionValues = null;

	/**
	 * openDatabase must run before readOptions. If opening fails, the query in readOptions throws,
	 * the exception is caught and the defaults are returned, so options are never left null.
	 */
	public GameDatabase(Activity act) {
		optionValues = new int[4];

		activity = act;
		GameDatabase.instance = this;
		openDatabase(); // open db
		optionValues = readOptions(); // load options
	}

	/**
	 * Replaces the whole options table with one row per array slot, using the slot index as
	 * "type"; for example, {50, 70, 50, 50} gives rows (0,50) (1,70) (2,50) (3,50).
	 */
	private void writeOptions(int[] values) {
		final String TABLE_NAME = "options";

		ensureOpen();

		try {
			database.delete(TABLE_NAME, null, null);

			for (int i = 0; i < values.length; i++) {
				ContentValues args = new ContentValues();
				args.put("type", i);
				args.put("opvalue", values[i]);

				database.insert(TABLE_NAME, null, args);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error when save options, " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * Lazily reopens the handle; a failed open leaves it null, so the next call tries again.
	 */
	private void ensureOpen() {
		if (database == null) {
			openDatabase();
		}
	}

	/**
	 * Starts from all-50 defaults and overwrites only the slots that have stored rows, so a
	 * missing row keeps its default.
	 */
	private int[] readOptions() {
		final String TABLE_NAME = "options";
		int[] ret = new int[] { 50, 50, 50, 50 };

		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, new String[] { "type",
					"opvalue" }, null, null, null, null, "type");
			int count = cursor.getCount();
			cursor.moveToFirst(); // start from the first item
			for (int i = 0; i < count; i++) {
				// The stored type is used as an array index, so it must be 0..3; any other value
				// throws, and the slots already read are kept.
				ret[cursor.getInt(0)] = cursor.getInt(1);
				cursor.moveToNext(); // move to the next
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error in getting items from db: " + ErrorUtil.describe(ex));
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}

		return ret;
	}

	/**
	 * Any open handle is closed first so it is not leaked. Each table is created only if absent,
	 * so existing rows survive a reopen.
	 */
	private void openDatabase() {
		SQLiteDatabase.CursorFactory factory = null;

		try {
			if (database != null) {
				close();
			}

			// if no database exist, it will create a new database with the given name
			database = activity.openOrCreateDatabase("magic_bowling",
					Activity.MODE_PRIVATE, factory);

			// create the tables if they do not already exist
			database
					.execSQL("create table if not exists story_score_opponent (id integer primary key autoincrement, stage integer, turn integer, score1 integer, score2 integer, score3 integer);");
			database
					.execSQL("create table if not exists story_score_player (id integer primary key autoincrement, stage integer, turn integer, score1 integer, score2 integer, score3 integer);");
			// this is only for the latest 6 records
			database
					.execSQL("create table if not exists hiscore (id integer primary key autoincrement,  name TEXT NOT NULL, totalScore integer, "
							+ "cell_00 integer, cell_01 integer, "
							+ "cell_10 integer, cell_11 integer, "
							+ "cell_20 integer, cell_21 integer, "
							+ "cell_30 integer, cell_31 integer, "
							+ "cell_40 integer, cell_41 integer, "
							+ "cell_50 integer, cell_51 integer, "
							+ "cell_60 integer, cell_61 integer, "
							+ "cell_70 integer, cell_71 integer, "
							+ "cell_80 integer, cell_81 integer, "
							+ "cell_90 integer, cell_91 integer, cell_92 integer"
							+ ");");

			database
					.execSQL("create table if not exists options (type integer primary key,  opvalue integer);");
			database
					.execSQL("create table if not exists unlocked_stage (type integer primary key,  stage integer);");
			database
					.execSQL("create table if not exists story_playing_info (type integer primary key,  whoIsPlaying integer, stage integer, turn0 integer, time0 integer, is10turnEnd0 integer, turn1 integer, time1 integer, is10turnEnd1 integer, leftSpins integer, gameStatus integer, whoIsLastPlaying integer, lastLeftSpins integer);");
		} catch (Exception ex) {
			// A half-opened handle is closed and nulled so that ensureOpen will retry later.
			try {
				if (database != null) {
					database.close();
					database = null;
				}
			} catch (Exception ignore) {
			}

			Log.e(TAG, "Error in opening or creating new DB. " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * Returns one {name, totalScore as text} pair per stored row, highest score first, and appends
	 * a matching 10x3 cell grid to cellValues at the same position. Only frame 9 has a third cell;
	 * for frames 0..8 it holds -1.
	 */
	public final Vector loadHiscores(Vector cellValues) {
		ensureOpen();

		Vector storedItems = new Vector();
		Cursor cursor = null;
		try {
			String[] fields = new String[23];
			fields[0] = "name";
			fields[1] = "totalScore";
			int t = 0;
			for (int i = 2; i < fields.length; i++) {
				t = i - 2;
				// Maps t = 0..19 to cell_00..cell_91, two per frame (for example t=5 gives
				// cell_21), and t=20 to cell_92.
				if (t == 20)
					fields[i] = "cell_" + 92;
				else
					fields[i] = "cell_" + (t / 2) + (t % 2);
			}

			cursor = database.query("hiscore", fields, null, null, null, null,
					"totalScore desc");
			int count = cursor.getCount();
			cursor.moveToFirst(); // start from the first item
			for (int i = 0; i < count; i++) {
				String[] item = new String[] { cursor.getString(0),
						cursor.getInt(1) + "" };

				// the first 9 frames have two cells, the last frame three
				int[][] cellVals = new int[10][3];
				// Columns 0 and 1 hold name and score, so the cells start at column 2.
				int index = 2;
				for (int j = 0; j < cellVals.length; j++) {
					for (int k = 0; k < cellVals[j].length; k++) {
						cellVals[j][k] = -1;
						// The -1 is written before the break, so unused third cells read as -1.
						if (j < 9 && k >= 2) {
							break;
						}
						cellVals[j][k] = cursor.getInt(index++);
					}
				}

				cursor.moveToNext(); // move to the next
				cellValues.add(cellVals);
				storedItems.add(item);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error in getting items from db: " + ErrorUtil.describe(ex));
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}

		return storedItems;
	}

	/**
	 * Safe to call repeatedly; after it, the next public call reopens the database.
	 */
	public final void close() {
		try {
			if (database != null) {
				database.close();
				database = null;
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Keeps a single row by deleting all rows before inserting.
	 */
	public final void saveUnlockedStage(int stage) {
		final String TABLE_NAME = "unlocked_stage";

		ensureOpen();

		try {
			ContentValues args = new ContentValues();
			args.put("stage", stage);

			database.delete(TABLE_NAME, null, null);
			database.insert(TABLE_NAME, null, args);
		} catch (Exception ex) {
			Log.e(TAG, "Error when save unlocked stage, " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * The table holds one session at most, so any earlier row is deleted first.
	 */
	public final void saveStoryPlayingInfo(int whoIsPlaying, int stage,
			int turn0, int time0, int is10turnEnd0, int turn1, int time1,
			int is10turnEnd1, int leftSpins, int gameStatus, int whoIsLastPlaying, int lastLeftSpins) {
		final String TABLE_NAME = "story_playing_info";

		ensureOpen();

		try {
			database.delete(TABLE_NAME, null, null);

			ContentValues args = new ContentValues();
			args.put("whoIsPlaying", whoIsPlaying);
			args.put("stage", stage);
			args.put("turn0", turn0);
			args.put("time0", time0);
			args.put("is10turnEnd0", is10turnEnd0);
			args.put("turn1", turn1);
			args.put("time1", time1);
			args.put("is10turnEnd1", is10turnEnd1);
			args.put("leftSpins", leftSpins);
			args.put("gameStatus", gameStatus);
			args.put("whoIsLastPlaying", whoIsLastPlaying);
			args.put("lastLeftSpins", lastLeftSpins);

			database.insert(TABLE_NAME, null, args);
		} catch (Exception ex) {
			Log.e(TAG, "Error when save story playing info, " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * Uses update, not insert, so it changes only an existing row for this stage and turn; if
	 * saveStoryScores has not created that row, nothing is written. score needs at least three
	 * entries.
	 */
	public final void saveStoryScore(int stage, int turn, int[] score,
			boolean isPlayer) {
		ensureOpen();

		String table_name = isPlayer ? "story_score_player"
				: "story_score_opponent";
		try {
			ContentValues args = new ContentValues();
			args.put("score1", score[0]);
			args.put("score2", score[1]);
			args.put("score3", score[2]);

			database.update(table_name, args, "stage=" + stage + " and turn="
					+ turn, null);
		} catch (Exception ex) {
			Log.e(TAG, "Error when save story score, " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * Rewrites one stage: the old rows are removed, then each row of scores becomes a row with
	 * turn equal to its index, so turn 0 is scores[0].
	 */
	public final void saveStoryScores(int stage, int[][] scores,
			boolean isPlayer) {
		ensureOpen();

		String table_name = isPlayer ? "story_score_player"
				: "story_score_opponent";
		try {
			// first remove all the records of this specific stage
			database.delete(table_name, "stage=" + stage, null);

			for (int i = 0; i < scores.length; i++) {
				ContentValues args = new ContentValues();
				args.put("stage", stage);
				args.put("turn", i);
				args.put("score1", scores[i][0]);
				args.put("score2", scores[i][1]);
				args.put("score3", scores[i][2]);

				database.insert(table_name, null, args);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error when save story score, " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * Trims the table before inserting, so it ends with at most six rows. A failure while trimming
	 * is swallowed, and the new score is still inserted.
	 */
	public final void saveHiscore(String name, int score, int[][] rolls) {
		ensureOpen();

		try {
			ensureOpen();
			// first, we wanna find out how much records have been stored in the table

			Cursor cursor = null;
			try {
				cursor = database.query("hiscore", null, null, null, null,
						null, "totalScore desc");
				int count = cursor.getCount();
				// we only keep the max 6 hiscores by default
				int[] idBuffers = new int[32]; // assume that the max buffer size is 32
				int bufferCount = 0;

				// With, say, 7 rows sorted by score, rows 5 and 6 are deleted, leaving the top 5;
				// the insert below brings the count back to 6.
				if (count >= 6) {
					cursor.moveToFirst(); // start from the first item
					for (int i = 0; i < count; i++) {
						if (i >= 5) { // let the first 5 keep
							idBuffers[bufferCount++] = cursor.getInt(cursor
									.getColumnIndex("id"));
						}

						cursor.moveToNext(); // move to the next
					}
				}

				cursor.close();

				// delete them one by one
				for (int i = 0; i < bufferCount; i++) {
					try {
						database.delete("hiscore", "id = " + idBuffers[i], null);
					} catch (Exception ex) {
						break;
					}
				}
			} catch (Exception ignore) {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception ex) {
					}
				}
			}

			// save this one
			ContentValues args = new ContentValues();
			args.put("name", name);
			args.put("totalScore", score);

			// Frames 0..8 store two cells and frame 9 stores three. For example i=9, j=2 maps to
			// "cell_92". rolls must have at most 10 rows of at most three entries.
			for (int i = 0; i < rolls.length; i++) {
				for (int j = 0; j < rolls[i].length; j++) {
					if (i < 9 && j == 2)
						continue;

					args.put("cell_" + i + j, rolls[i][j]);
				}
			}

			database.insert("hiscore", null, args);
		} catch (Exception ex) {
			Log.e(TAG, "Error when save hiscore, " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * Returns null when the stage has no rows. Otherwise it returns a 10x3 grid in which turns
	 * that have no row stay at -1.
	 */
	public final int[][] loadStoryScore(int stage, boolean isPlayer) {
		Cursor cursor = null;
		ensureOpen();

		String table_name = isPlayer ? "story_score_player"
				: "story_score_opponent";
		int[][] values = null;
		try {
			cursor = database.query(table_name, new String[] { "stage", "turn",
					"score1", "score2", "score3" }, "stage=" + stage, null,
					null, null, "turn");
			int count = cursor.getCount();
			cursor.moveToFirst(); // start from the first item
			if (count > 0) {
				values = new int[10][3];
				for (int i = 0; i < values.length; i++) {
					for (int j = 0; j < values[i].length; j++) {
						values[i][j] = -1;
					}
				}
			}
			for (int i = 0; i < count; i++) {
				int turn = cursor.getInt(1);
				int score1 = cursor.getInt(2);
				int score2 = cursor.getInt(3);
				int score3 = cursor.getInt(4);

				// turn must be 0..9; a larger value throws, the exception is caught and the partly
				// filled grid is returned.
				values[turn][0] = score1;
				values[turn][1] = score2;
				values[turn][2] = score3;

				cursor.moveToNext(); // move to the next
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error when get story score, " + ErrorUtil.describe(ex));
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}

		return values;
	}

	/**
	 * Writes the in-memory optionValues, including any changes callers made to the array.
	 */
	public final void saveOptionValues() {
		writeOptions(optionValues);
	}

	/**
	 * Clears story-mode progress only; high scores, options and the unlocked stage are kept.
	 */
	public final void deleteStoryScore() {
		ensureOpen();

		try {
			database.delete("story_score_player", null, null);
			database.delete("story_score_opponent", null, null);
			database.delete("story_playing_info", null, null);
		} catch (Exception ex) {
			Log.e(TAG, "Error when deleteStoryScore game to db! " + ErrorUtil.describe(ex));
		}
	}

	/**
	 * Reads the first row into a new StoryPlayingInfo, or returns null when there is none.
	 */
	public final StoryPlayingInfo loadStoryPlayingInfo() {
		final String TABLE_NAME = "story_playing_info";

		ensureOpen();

		StoryPlayingInfo ret = null;
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, new String[] { "whoIsPlaying",
					"stage", "turn0", "time0", "is10turnEnd0", "turn1", "time1",
					"is10turnEnd1", "leftSpins", "gameStatus",
					"whoIsLastPlaying", "lastLeftSpins" }, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); // start from the first item

				ret = newStoryPlayingInfo();
				ret.activePlayer = cursor.getInt(0);
				ret.stage = cursor.getInt(1);
				ret.frameA = cursor.getInt(2);
				ret.rollA = cursor.getInt(3);
				ret.doneA = cursor.getInt(4);
				ret.frameB = cursor.getInt(5);
				ret.rollB = cursor.getInt(6);
				ret.doneB = cursor.getInt(7);
				ret.pins = cursor.getInt(8);
				ret.state = cursor.getInt(9);
				ret.lastPlayer = cursor.getInt(10);
				ret.prevPins = cursor.getInt(11);
			}
		} catch (Exception ex) {
			// Any read failure drops and recreates the table, so the saved session is discarded
			// and null is returned.
			try {
				database.execSQL("drop table " + TABLE_NAME);
				// create the new one
				database
						.execSQL("create table if not exists "
								+ TABLE_NAME
								+ " (type integer primary key,  whoIsPlaying integer, stage integer, "
								+ "turn0 integer, time0 integer, is10turnEnd0 integer, "
								+ "turn1 integer, time1 integer, is10turnEnd1 integer, "
								+ "leftSpins integer, gameStatus integer, whoIsLastPlaying integer, lastLeftSpins integer);");
			} catch (Exception ignore) {
			}

			Log.e(TAG, "Error in getting items from db: " + ErrorUtil.describe(ex));
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}

		return ret;
	}

	/**
	 * Returns -1 when nothing is stored.
	 */
	public final int loadUnlockedStage() {
		final String TABLE_NAME = "unlocked_stage";
		int ret = -1;

		ensureOpen();

		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, new String[] { "stage" }, null,
					null, null, null, null);
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst(); // start from the first item
				// The cursor is never advanced, so each pass reads the first row.
				for (int i = 0; i < count; i++) {
					ret = cursor.getInt(0);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error in getting items from db[getUnlockedStage]: "
					+ ErrorUtil.describe(ex));
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}

		return ret;
	}

	/**
	 * Empties every game table, resets the options to 50 both in memory and in the database, and
	 * then tells the sound manager to apply them.
	 */
	public final void resetGame() {
		ensureOpen();

		try {
			for (int i = 0; i < TABLE_NAMES.length; i++) {
				database.delete(TABLE_NAMES[i], null, null);
			}

			// reset the options table
			for (int i = 0; i < optionValues.length; i++) {
				optionValues[i] = 50;
			}
			writeOptions(optionValues);

			// apply the reset option values
			SoundManager.getInstance().applyOptions();
		} catch (Exception ex) {
			Log.e(TAG, "Error when reset game to db! " + ErrorUtil.describe(ex));
		}
	}

	@Override
	public void finalize() {
		close();
	}

	public final StoryPlayingInfo newStoryPlayingInfo() {
		return new StoryPlayingInfo(this);
	}
}
