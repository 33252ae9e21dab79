/*
 * Keeps favorites, watch history, saved chapter values and the last-watched episode per link in
 * one local SQLite database managed through SQLiteOpenHelper. Each public method opens the
 * helper's database, runs one insert, update, delete or query, and closes the database again, so
 * no connection is held between calls. MediaItem objects are written to the favorites and history
 * tables with their boolean flags packed into one integer type column, and are rebuilt on read by
 * turning that code back into a single flag. The read methods catch exceptions and fall back to an
 * empty list, false or null, while the write methods have no try block.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AnimeDatabase extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time the database is
	 * opened, and onUpgrade here only adds tables that are missing.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "AnimeTV.db";
	/**
	 * Favorites table: each row is one MediaItem, keyed by its link.
	 */
	private static final String TABLE_MOVIE = "MovieFavorite";
	/**
	 * Chapter table: each row is one saved link and chapter pair with an auto-numbered id, so the
	 * same pair can be stored more than once.
	 */
	private static final String TABLE_CHAPTER = "ChapterHistory";
	/**
	 * History table: the favorites columns plus a date column that getHistory sorts on.
	 */
	private static final String TABLE_HISTORY = "MovieHistory";
	/**
	 * Holds at most one episode row per link, because link is the primary key here.
	 */
	private static final String TABLE_EPISODE = "EpisodeHistory";

	/**
	 * In the favorites and history tables this is a text column, while in the chapter table it is
	 * the integer autoincrement key.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_LINK = "link";
	private static final String KEY_NAME = "name";
	private static final String KEY_IMAGE = "thumb";
	private static final String KEY_COVER = "cover";
	private static final String KEY_YEAR = "year_of_release";
	private static final String KEY_KIND = "kind";
	/**
	 * Not the same column as KEY_CHAPTERS: this one holds the MediaItem chapter field, and
	 * KEY_CHAPTERS holds one saved chapter value in the chapter table.
	 */
	private static final String KEY_CHAPTER = "total_chapter";
	private static final String KEY_DESCRIPTION = "content";
	private static final String KEY_DATE = "date_create";
	private static final String KEY_CHAPTERS = "chapters";
	/**
	 * Integer code naming which MediaItem flag was set; the mapping is the if-chain in addFavorite
	 * and addHistory.
	 */
	private static final String KEY_TYPE = "type";

	private static final String KEY_EPISODE_NAME = "episode_name";
	private static final String KEY_EPISODE_LINK = "episode_link";
	private static final String KEY_EPISODE_ID = "episode_id";
	private static final String KEY_EPISODE_FILM_ID = "episode_film_id";
	private static final String KEY_EPISODE_TIME = "episode_time";
	private static final String KEY_EPISODE_POSITION = "episode_position";
	private static final String KEY_EPISODE_PLAYLIST = "episode_playlist";

	/**
	 * SQLiteOpenHelper creates or upgrades the file only when a get...Database call first opens
	 * it, not at construction.
	 */
	public AnimeDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Link is the primary key, so a second insert with the same link is rejected instead of
		// adding a row.
		String CREATE_MOVIE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MOVIE + "("
								  + KEY_LINK + " Text Primary Key, "
								  + KEY_NAME + " Text, "
								  + KEY_IMAGE + " Text, "
								  + KEY_COVER + " Text, "
								  + KEY_YEAR + " Text, "
								  + KEY_KIND + " Text, "
								  + KEY_CHAPTER + " Text, "
								  + KEY_DESCRIPTION + " Text, "
								  + KEY_TYPE + " Integer, "
								  + KEY_ID + " Text )";
		db.execSQL(CREATE_MOVIE_TABLE);

		String CREATE_CHAPTERS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAPTER + "("
									 + KEY_ID + " Integer PRIMARY KEY AUTOINCREMENT, "
									 + KEY_LINK + " Text, "
									 + KEY_CHAPTERS + " Text )";
		db.execSQL(CREATE_CHAPTERS_TABLE);

		String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + "("
									 + KEY_LINK + " Text Primary Key, "
									 + KEY_NAME + " Text, "
									 + KEY_IMAGE + " Text, "
									 + KEY_COVER + " Text, "
									 + KEY_YEAR + " Text, "
									 + KEY_KIND + " Text, "
									 + KEY_CHAPTER + " Text, "
									 + KEY_DESCRIPTION + " Text, "
									 + KEY_TYPE + " Integer, "
									 + KEY_DATE + " Text, "
									 + KEY_ID + " Text )";
		db.execSQL(CREATE_HISTORY_TABLE);

		// addEpisodeHistory inserts the first row for a link, and updateEpisodeHistory rewrites
		// that row later.
		String CREATE_EPISODE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_EPISODE + "("
									  + KEY_LINK + " Text Primary Key, "
									  + KEY_EPISODE_NAME + " Text, "
									  + KEY_EPISODE_LINK + " Text, "
									  + KEY_EPISODE_ID + " Text, "
									  + KEY_EPISODE_FILM_ID + " Text, "
									  + KEY_EPISODE_TIME + " Long, "
									  + KEY_EPISODE_PLAYLIST + " Integer, "
									  + KEY_EPISODE_POSITION + " Integer)";
		db.execSQL(CREATE_EPISODE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate uses CREATE TABLE IF NOT EXISTS, so existing tables keep their rows and their
		// current columns, and only tables absent from the older file are created.
		if(oldVersion < newVersion) {
			onCreate(db);
		}
	}

	//* Favorite
	
	public boolean addFavorite(MediaItem item) {
		// The database is closed before returning, so the next call reopens it through the helper.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_LINK, item.getLink());
		values.put(KEY_NAME, item.getName());
		values.put(KEY_IMAGE, item.getImage());
		values.put(KEY_COVER, item.getCover());
		values.put(KEY_YEAR, item.getYear());
		values.put(KEY_KIND, item.getKind());
		values.put(KEY_CHAPTER, item.getChapter());
		values.put(KEY_DESCRIPTION, item.getDescription());
		// Only the first true flag in this chain is stored, so the order decides: an item with
		// both isClip and isVideo true is saved as 0. An item with no flag set gets 1, which
		// getFavorites maps back to no flag at all.
		if (item.isTopChart()) {
			values.put(KEY_TYPE, 2);
		} else if (item.isClip()) {
			values.put(KEY_TYPE, 0);
		} else if (item.isAnimeJapanese()) {
			values.put(KEY_TYPE, 4);
		} else if (item.isTopAnime()) {
			values.put(KEY_TYPE, 3);
		} else if (item.isAnimeBT()) {
			values.put(KEY_TYPE, 5);
		} else if (item.isAnimeVN()) {
			values.put(KEY_TYPE, 6);
		} else if (item.isAniVN()) {
			values.put(KEY_TYPE, 7);
		} else if (item.isAnimeFilm()) {
			values.put(KEY_TYPE, 8);
		} else if (item.isAnimeZ()) {
			values.put(KEY_TYPE, 9);
		} else if (item.isAnimeS9()) {
			values.put(KEY_TYPE, 10);
		} else if (item.isAnimeX()) {
			values.put(KEY_TYPE, 11);
		} else if (item.isAnimeYT()) {
			values.put(KEY_TYPE, 12);
		} else if (item.isMovie4u()) {
			values.put(KEY_TYPE, 13);
		} else if (item.isVideo()) {
			values.put(KEY_TYPE, 14);
		} else if (item.isAniTrailer()) {
			values.put(KEY_TYPE, 15);
		} else if (item.isAniBil()) {
			values.put(KEY_TYPE, 16);
		} else if (item.isAniBat()) {
			values.put(KEY_TYPE, 17);
		} else if (item.isAniSubHd()) {
			values.put(KEY_TYPE, 18);
		} else if (item.isAniHd()) {
			values.put(KEY_TYPE, 19);
		} else {
			values.put(KEY_TYPE, 1);
		}
		values.put(KEY_ID, item.getId());
		// SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing, so a link
		// already in favorites keeps its old row unchanged. The method returns true in either
		// case.
		db.insert(TABLE_MOVIE, null, values);
		db.close();
		return true;
	}

	public void removeFavorite(String link) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Concatenating with "" turns a null link into the text "null", so a null argument only
		// matches a row whose link is literally that text.
		db.delete(TABLE_MOVIE, KEY_LINK + " = ?", new String[]{"" + link});
		db.close();
	}
	
	public void clearFavorites() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes every row in the table.
		db.delete(TABLE_MOVIE, null, null);
		db.close();
	}

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public ArrayList<MediaItem> getFavorites() {
		ArrayList<MediaItem> items = new ArrayList<>();
		// Any exception in this block is swallowed, and the rows read before it are still
		// returned, possibly none.
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from " + TABLE_MOVIE, null);
			if (cursor != null) {
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// body never runs and the list stays empty.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MediaItem detail = new MediaItem();
					detail.setLink(cursor.getString(cursor.getColumnIndex(KEY_LINK)));
					detail.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
					detail.setImage(cursor.getString(cursor.getColumnIndex(KEY_IMAGE)));
					detail.setCover(cursor.getString(cursor.getColumnIndex(KEY_COVER)));
					detail.setYear(cursor.getString(cursor.getColumnIndex(KEY_YEAR)));
					detail.setKind(cursor.getString(cursor.getColumnIndex(KEY_KIND)));
					detail.setChapter(cursor.getString(cursor.getColumnIndex(KEY_CHAPTER)));
					detail.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
					// Codes 0 and 2 to 19 each set exactly one flag, the reverse of addFavorite.
					// Code 1, or any code outside the chain, leaves every flag false.
					if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 2) {
						detail.setTopChart(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 4) {
						detail.setAnimeJapanese(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 0) {
						detail.setClip(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 3) {
						detail.setTopAnime(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 5) {
						detail.setAnimeBT(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 6) {
						detail.setAnimeVN(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 7) {
						detail.setAniVN(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 8) {
						detail.setAnimeFilm(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 9) {
						detail.setAnimeZ(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 10) {
						detail.setAnimeS9(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 11) {
						detail.setAnimeX(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 12) {
						detail.setAnimeYT(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 13) {
						detail.setMovie4u(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 14) {
						detail.setVideo(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 15) {
						detail.setAniTrailer(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 16) {
						detail.setAniBil(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 17) {
						detail.setAniBat(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 18) {
						detail.setAniSubHd(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 19) {
						detail.setAniHd(true);
					}
					detail.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
					items.add(detail);
					cursor.moveToNext();
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			// ignore
		}
		return items;
	}

	/**
	 * Returns true only when a row with exactly this link exists and its stored link is non-empty,
	 * so an empty-string link never counts as a favorite.
	 */
	public boolean isFavorite(String slug) {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_MOVIE, new String[] { KEY_LINK }, KEY_LINK + "=?",
					new String[] { slug }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				boolean isFav;
				if (cursor.isAfterLast()) {
					isFav = false;
				} else {
					String link = cursor.getString(cursor.getColumnIndex(KEY_LINK));
					isFav = link != null && !link.isEmpty();
				}
				cursor.close();
				return isFav;
			}
		} catch (Exception e) {
			// ignore
		}
		// Reached when the query throws or yields no cursor.
		return false;
	}
	
	// * Chapter
	
	public boolean addChapter(String video_link, String url) {
		// The chapter table has no uniqueness rule, so calling this twice with the same pair adds
		// two rows; isChapterSaved tells whether the pair is already present.
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();		
		values.put(KEY_LINK, video_link);
		values.put(KEY_CHAPTERS, url);
		db.insert(TABLE_CHAPTER, null, values);		
		db.close();
		return true;
	}
	
	/**
	 * Matches on both the link and the chapter value, and reports true only when the matched value
	 * is non-empty, so an empty chapter string reads as not saved even if it is stored.
	 */
	public boolean isChapterSaved(String link, String chapter) {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_CHAPTER,
					new String[] { KEY_CHAPTERS },
					KEY_LINK + "=? AND " + KEY_CHAPTERS + "=?",
					new String[] { link, "" + chapter },
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				boolean isSaved;
				if (cursor.isAfterLast()) {
					isSaved = false;
				} else {
					String chap_link = cursor.getString(cursor.getColumnIndex(KEY_CHAPTERS));
					isSaved = chap_link != null && !chap_link.isEmpty();
				}
				cursor.close();
				return isSaved;
			}
		} catch (Exception e) {
			// Unlike the favorite and history lookups, an error here is printed before the method
			// falls back to false.
			e.printStackTrace();
		}
		return false;
	}

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public HashMap<String, String> getChapters(String link) {
		// Keys and values are both the chapter value, so the map acts as a set and duplicate rows
		// collapse into one entry. Example: rows "ep1", "ep1", "ep2" give a map of size 2.
		HashMap<String, String> chapters = new HashMap<>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// The link is matched exactly, so only rows saved for this same link are returned.
			Cursor cursor = db.rawQuery("select * from " + TABLE_CHAPTER
					+ " WHERE " + KEY_LINK + " = ?", new String[]{"" + link});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String name = cursor.getString(cursor.getColumnIndex(KEY_CHAPTERS));
				chapters.put(name, name);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapters;
	}
	
	//* History
	
	public boolean addHistory(MediaItem item) {
		// Uses the same flag-to-code chain as addFavorite, and getHistory decodes it with the same
		// code-to-flag mapping, so all three must change together.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_LINK, item.getLink());
		values.put(KEY_NAME, item.getName());
		values.put(KEY_IMAGE, item.getImage());
		values.put(KEY_COVER, item.getCover());
		values.put(KEY_YEAR, item.getYear());
		values.put(KEY_KIND, item.getKind());
		values.put(KEY_CHAPTER, item.getChapter());
		values.put(KEY_DESCRIPTION, item.getDescription());
		if (item.isTopChart()) {
			values.put(KEY_TYPE, 2);
		} else if (item.isClip()) {
			values.put(KEY_TYPE, 0);
		} else if (item.isAnimeJapanese()) {
			values.put(KEY_TYPE, 4);
		} else if (item.isTopAnime()) {
			values.put(KEY_TYPE, 3);
		} else if (item.isAnimeBT()) {
			values.put(KEY_TYPE, 5);
		} else if (item.isAnimeVN()) {
			values.put(KEY_TYPE, 6);
		} else if (item.isAniVN()) {
			values.put(KEY_TYPE, 7);
		} else if (item.isAnimeFilm()) {
			values.put(KEY_TYPE, 8);
		} else if (item.isAnimeZ()) {
			values.put(KEY_TYPE, 9);
		} else if (item.isAnimeS9()) {
			values.put(KEY_TYPE, 10);
		} else if (item.isAnimeX()) {
			values.put(KEY_TYPE, 11);
		} else if (item.isAnimeYT()) {
			values.put(KEY_TYPE, 12);
		} else if (item.isMovie4u()) {
			values.put(KEY_TYPE, 13);
		} else if (item.isVideo()) {
			values.put(KEY_TYPE, 14);
		} else if (item.isAniTrailer()) {
			values.put(KEY_TYPE, 15);
		} else if (item.isAniBil()) {
			values.put(KEY_TYPE, 16);
		} else if (item.isAniBat()) {
			values.put(KEY_TYPE, 17);
		} else if (item.isAniSubHd()) {
			values.put(KEY_TYPE, 18);
		} else if (item.isAniHd()) {
			values.put(KEY_TYPE, 19);
		} else {
			values.put(KEY_TYPE, 1);
		}
		// The date is stored as text, and getHistory sorts it as text, so newest-first order holds
		// only for a format whose text order matches time order.
		values.put(KEY_DATE, item.getDateCreate());
		values.put(KEY_ID, item.getId());
		// As with favorites, a link already in history makes this insert return -1 and keeps the
		// old row; updateHistoryDate is the method that changes that row's date.
		db.insert(TABLE_HISTORY, null, values);
		db.close();
		return true;
	}

	public void clearHistory() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_HISTORY, null, null);
		db.close();
	}

	/**
	 * Changes only the date of the row with this link; if no row has the link, nothing is updated.
	 */
	public void updateHistoryDate(String link, String date) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_DATE, date);
		db.update(TABLE_HISTORY, values, KEY_LINK + " = ?",
				new String[]{"" + link});
		db.close();
	}

	/**
	 * page is used as a row offset, not a page index: reading starts at that row of the
	 * date-descending list and stops after 30 items. Example: with 75 rows, page 30 returns rows
	 * 30 to 59, page 60 returns the last 15, and page 75 returns an empty list.
	 */
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public ArrayList<MediaItem> getHistory(int page) {
		ArrayList<MediaItem> items = new ArrayList<>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from " + TABLE_HISTORY
					+ " ORDER BY " + KEY_DATE + " DESC", null);
			// When page is not below the row count, the read is skipped and the list stays empty,
			// so moveToPosition is never asked for a row that does not exist.
			if (cursor != null && cursor.getCount() > page) {
				cursor.moveToPosition(page);
				while (!cursor.isAfterLast()) {
					MediaItem detail = new MediaItem();
					detail.setLink(cursor.getString(cursor.getColumnIndex(KEY_LINK)));
					detail.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
					detail.setImage(cursor.getString(cursor.getColumnIndex(KEY_IMAGE)));
					detail.setCover(cursor.getString(cursor.getColumnIndex(KEY_COVER)));
					detail.setYear(cursor.getString(cursor.getColumnIndex(KEY_YEAR)));
					detail.setKind(cursor.getString(cursor.getColumnIndex(KEY_KIND)));
					detail.setChapter(cursor.getString(cursor.getColumnIndex(KEY_CHAPTER)));
					detail.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
					if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 2) {
						detail.setTopChart(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 0) {
						detail.setClip(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 4) {
						detail.setAnimeJapanese(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 3) {
						detail.setTopAnime(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 5) {
						detail.setAnimeBT(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 6) {
						detail.setAnimeVN(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 7) {
						detail.setAniVN(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 8) {
						detail.setAnimeFilm(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 9) {
						detail.setAnimeZ(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 10) {
						detail.setAnimeS9(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 11) {
						detail.setAnimeX(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 12) {
						detail.setAnimeYT(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 13) {
						detail.setMovie4u(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 14) {
						detail.setVideo(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 15) {
						detail.setAniTrailer(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 16) {
						detail.setAniBil(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 17) {
						detail.setAniBat(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 18) {
						detail.setAniSubHd(true);
					} else if (cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) == 19) {
						detail.setAniHd(true);
					}
					detail.setDateCreate(cursor.getString(cursor.getColumnIndex(KEY_DATE)));
					detail.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
					items.add(detail);
					// The size check comes before moveToNext, so the loop ends holding exactly 30
					// items without moving past the last one read.
					if (items.size() >= 30) {
						break;
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			// ignore
		}
		return items;
	}

	/**
	 * The same presence test as isFavorite, applied to the history table.
	 */
	public boolean isInHistory(String slug) {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_HISTORY, new String[] { KEY_LINK }, KEY_LINK + "=?",
					new String[] { slug }, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				boolean inHistory;
				if (cursor.isAfterLast()) {
					inHistory = false;
				} else {
					String link = cursor.getString(cursor.getColumnIndex(KEY_LINK));
					inHistory = link != null && !link.isEmpty();
				}
				cursor.close();
				return inHistory;
			}
		} catch (Exception e) {
			// ignore
		}
		return false;
	}
	
	// * Episode
	
	public boolean addEpisodeHistory(String link, Episode episode, long timeStamp) {
		// Inserts the first episode row for a link. If the link already has a row, the insert
		// returns -1 and the old episode stays in place until updateEpisodeHistory changes it.
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(KEY_LINK, link);
		values.put(KEY_EPISODE_NAME, episode.getName());
		values.put(KEY_EPISODE_LINK, episode.getLink());
		values.put(KEY_EPISODE_ID, episode.getEpisodeID());
		values.put(KEY_EPISODE_FILM_ID, episode.getFilmID());
		// timeStamp is stored in the time column, and getEpisodeHistory returns it through
		// setTimeCurrent.
		values.put(KEY_EPISODE_TIME, timeStamp);
		values.put(KEY_EPISODE_PLAYLIST, episode.getPlaylist());
		values.put(KEY_EPISODE_POSITION, episode.getPosition());
		db.insert(TABLE_EPISODE, null, values);		
		db.close();
		return true;
	}

	/**
	 * Returns a filled Episode when the link has a row and a blank new Episode when it has none.
	 * It returns null only when the query throws or yields no cursor, so an empty Episode is what
	 * a missing history looks like.
	 */
	public Episode getEpisodeHistory(String link) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(TABLE_EPISODE, null, KEY_LINK + "=?",
					new String[]{link}, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				Episode episode = new Episode();
				if (!cursor.isAfterLast()) {
					String name = cursor.getString(cursor.getColumnIndex(KEY_EPISODE_NAME));
					String link_end = cursor.getString(cursor.getColumnIndex(KEY_EPISODE_LINK));
					String film_id = cursor.getString(cursor.getColumnIndex(KEY_EPISODE_FILM_ID));
					String episode_id = cursor.getString(cursor.getColumnIndex(KEY_EPISODE_ID));
					long time_stamp = cursor.getLong(cursor.getColumnIndex(KEY_EPISODE_TIME));
					int playlist = cursor.getInt(cursor.getColumnIndex(KEY_EPISODE_PLAYLIST));
					int position = cursor.getInt(cursor.getColumnIndex(KEY_EPISODE_POSITION));
					episode.setName(name);
					episode.setLink(link_end);
					episode.setEpisodeID(episode_id);
					episode.setFilmID(film_id);
					episode.setTimeCurrent(time_stamp);
					episode.setPlaylist(playlist);
					episode.setPosition(position);
				}
				cursor.close();
				return episode;
			}
		} catch (Exception e) {
			// ignore
		}
		// Reached only after an exception or a null cursor.
		return null;
	}
	
	/**
	 * Removes the saved episode for a link, which frees the primary key so a later
	 * addEpisodeHistory insert for that link can succeed.
	 */
	public void removeEpisodeHistory(String link) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_EPISODE, KEY_LINK + " = ?", new String[]{"" + link});
		db.close();
	}

	/**
	 * Overwrites every episode column of the row with this link but not the link itself. When no
	 * row exists nothing is written, so addEpisodeHistory must already have stored a row for the
	 * link.
	 */
	public void updateEpisodeHistory(String link, long timeStamp, Episode episode) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_EPISODE_NAME, episode.getName());
		values.put(KEY_EPISODE_LINK, episode.getLink());
		values.put(KEY_EPISODE_ID, episode.getEpisodeID());
		values.put(KEY_EPISODE_FILM_ID, episode.getFilmID());
		values.put(KEY_EPISODE_TIME, timeStamp);
		values.put(KEY_EPISODE_PLAYLIST, episode.getPlaylist());
		values.put(KEY_EPISODE_POSITION, episode.getPosition());
		db.update(TABLE_EPISODE, values, KEY_LINK + " = ?",
				new String[]{"" + link});
		db.close();
	}
}
