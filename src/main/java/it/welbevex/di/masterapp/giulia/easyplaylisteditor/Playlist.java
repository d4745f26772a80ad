/*
 * Wraps one playlist row of the external media store. The constructor reads the playlist's members
 * into Song objects. save writes the name and rewrites the members from a SongList's selection,
 * delete removes the row, and play hands the playlist's URI to a viewer activity. The id field
 * ties these together: save turns -1 into the inserted row's id, and delete, play and later saves
 * address the playlist through that id, so on a playlist not yet saved they address id -1.
 */
package it.welbevex.di.masterapp.giulia.easyplaylisteditor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * One playlist of the device's media store. Id -1 stands for a new playlist, not saved yet.
 */
public class Playlist {
	private String name;
	/**
	 * Holds -1 until save inserts the row; after that it holds the store's _id, so later saves
	 * take the update branch.
	 */
	private int id;
	/**
	 * Filled only by the constructor from the stored members; save reads its SongList argument
	 * instead, so this list is not changed by saving.
	 */
	private ArrayList<Song> songs;

	public Playlist(String name, int id, Context ctx) {
		this.name = name;
		this.id = id;
		this.songs = new ArrayList<>();
		// A new playlist has no stored members, so its song list stays empty.
		if (id == -1) return;

		// read the playlist's songs in their play order; these songs are selected
		String[] projection = {
				MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Playlists.Members.TITLE,
				MediaStore.Audio.Playlists.Members.ARTIST
		};
		// The members URI for this id yields only this playlist's rows, and sorting by PLAY_ORDER
		// keeps the sequence save wrote.
		Cursor cursor = ctx.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
				projection, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		// query may return null, in which case the playlist simply has no songs.
		if (cursor != null) {
			// Column indexes follow the projection: 0 is the audio id, 1 the title, 2 the artist.
			while (cursor.moveToNext())
				songs.add(new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
			cursor.close();
		}
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the list itself, not a copy, so changes made by callers are seen here.
	 */
	public ArrayList<Song> getSongs() {
		return songs;
	}

	/**
	 * Creates the playlist if it is new, else renames it, and leaves the selected songs of the list
	 * as its members, in the list's order.
	 */
	public boolean save(Context ctx, SongList songList, String name) {
		ContentResolver resolver = ctx.getContentResolver();
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.NAME, name);
			// For a new playlist the id is parsed from the URI insert returns; for example, an
			// insert answered with …/playlists/7 sets id to 7.
			if (id == -1) {
				Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
				// A null URI from insert makes parseId throw, and the catch below turns that into
				// false.
				id = (int) ContentUris.parseId(uri);
			} else {
				resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
						MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
			}
			// Set only after the row write succeeds, so a throw from insert or update keeps the
			// old name.
			this.name = name;

			Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
			// Old members are removed first, so the selection replaces them instead of adding to
			// them.
			resolver.delete(membersUri, null, null);
			ArrayList<ContentValues> members = new ArrayList<>();
			for (int i=0; i<songList.size(); i++)
				if (songList.get(i).isSelected()) {
					ContentValues member = new ContentValues();
					member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songList.get(i).getId());
					// Play order is the count of members already added, so selected songs get 0,
					// 1, 2… with no gaps; if list positions 1 and 4 are selected, they get orders
					// 0 and 1.
					member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, members.size());
					members.add(member);
				}
			// With nothing selected the array is empty and the playlist is left with no members.
			resolver.bulkInsert(membersUri, members.toArray(new ContentValues[members.size()]));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void delete(Context ctx) {
		// Only the playlist row is addressed here; the members URI is not touched by this call.
		ctx.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
	}

	public void play(Context ctx) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setDataAndType(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id),
					"vnd.android.cursor.dir/playlist");
			ctx.startActivity(myIntent);
		} catch (Exception e) {
			// A missing viewer activity or any other failure is shown as a long toast instead of
			// being thrown.
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
