package it.welbevex.di.masterapp.giulia.easyplaylisteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SongActivityTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		addSong("Yesterday", "The Beatles", "Help!", "Beatles", 1);
		addSong("dancing Queen", "ABBA", "Arrival", "Abba", 1);
		addSong("Help", "The Beatles", "Help!", "Beatles", 1);
		addSong("Ring", "Phone", "Tones", "Ringtones", 0);
	}

	private long addSong(String title, String artist, String album, String dir, int isMusic) throws Exception {
		File file = new File(new File(folder.getRoot(), dir), title + ".mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
		return Long.parseLong(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
	}

	private SongActivity launch(String name, int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class)
				.putExtra("playlist_name", name).putExtra("playlist_id", id);
		return Robolectric.buildActivity(SongActivity.class, intent).setup().get();
	}

	// the rows the list shows: title, plus " *" when selected
	private static List<String> rows(SongActivity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Song song = (Song) list.getAdapter().getItem(i);
			rows.add(song.getTitle() + (song.isSelected() ? " *" : ""));
		}
		return rows;
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}

	@Test
	public void opensNewAndExistingPlaylists() {
		SongActivity activity = launch("Road trip", -1);
		assertEquals("Road trip", activity.getSupportActionBar().getTitle());
		assertEquals(List.of("dancing Queen", "Help", "Yesterday"), rows(activity));

		Playlist playlist = new Playlist("Mine", -1, activity);
		SongList songs = new SongList(activity);
		songs.orderByTitle();
		songs.get(2).setSelected(true);
		assertTrue(playlist.save(activity, songs, "Mine"));
		assertEquals(List.of("Yesterday *", "dancing Queen", "Help"), rows(launch("Mine", playlist.getId())));

		assertTrue(new Playlist("Empty", -1, activity).save(activity, new SongList(activity), "Empty"));
		launch("Empty", playlist.getId() + 1);
		assertEquals(activity.getString(R.string.dialog_empty_playlist), dialogText());
	}
}
