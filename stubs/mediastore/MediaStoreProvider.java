/*
 * Only these five external audio paths match in this stub; item URIs such as a single song's id,
 * and the internal volume, throw IllegalArgumentException, whereas the platform's media store
 * serves them.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks. It keeps
 * the external volume's audio, its artists and albums, and the playlists with their members in an
 * in-memory SQLite database, with the media store's column names. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

	private static final int MEDIA = 0, ARTISTS = 1, ALBUMS = 2, PLAYLISTS = 3, MEMBERS = 4;
	// the tables (or views) read and written for each kind of URI
	private static final String[] READ = {"audio", "artists", "albums", "playlists", "members"};
	private static final String[] WRITE = {"audio", null, null, "playlists", "playlist_members"};
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI("media", "external/audio/media", MEDIA);
		URIS.addURI("media", "external/audio/artists", ARTISTS);
		URIS.addURI("media", "external/audio/albums", ALBUMS);
		URIS.addURI("media", "external/audio/playlists", PLAYLISTS);
		URIS.addURI("media", "external/audio/playlists/#/members", MEMBERS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, "
				+ "_data TEXT, mime_type TEXT, is_music INTEGER)");
		db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist FROM audio WHERE is_music != 0 GROUP BY artist");
		db.execSQL("CREATE VIEW albums AS SELECT MIN(_id) AS _id, album, artist FROM audio WHERE is_music != 0 GROUP BY album");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW members AS SELECT m.*, title, artist, album, _data, mime_type "
				+ "FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
		return true;
	}

	private static int match(Uri uri) {
		int match = URIS.match(uri);
		if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	// A playlist's members URI limits the selection to that playlist.
	private static String where(Uri uri, String selection) {
		return match(uri) == MEMBERS ? DatabaseUtils.concatenateWhere(selection, "playlist_id = ?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return match(uri) == MEMBERS
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)})
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(READ[match(uri)], projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		if (match(uri) == MEMBERS) values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		long id = db.insert(WRITE[match(uri)], null, values);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(WRITE[match(uri)], values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match == MEDIA) { // a song's file goes with its row
			Cursor files = db.query("audio", new String[]{"_data"}, selection, selectionArgs, null, null, null);
			while (files.moveToNext()) new File(files.getString(0)).delete();
			files.close();
		}
		int count = db.delete(WRITE[match], where(uri, selection), args(uri, selectionArgs));
		if (match == PLAYLISTS) db.delete("playlist_members", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI in this stub, unlike the platform's media store, which
		// reports a MIME type for its URIs.
		return null;
	}
}
