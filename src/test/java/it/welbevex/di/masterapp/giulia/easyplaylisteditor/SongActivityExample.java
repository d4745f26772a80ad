/*
 * A Robolectric run that seeds the in-memory media store with four music rows, starts SongActivity
 * from an Intent built from system properties, prints the list as it stands after startup, and
 * renders the decor view to target/SongActivity.png. Order matters: the provider must be
 * registered before any resolver call, and the rows must exist before setup, because the list
 * shown right after setup already holds them.
 */
package it.welbevex.di.masterapp.giulia.easyplaylisteditor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part and no more. It registers the media store stand-in, puts a few
 * songs in it as a device holds them, launches SongActivity with the caller's extras
 * (-Dplaylist_name, -Dplaylist_id; a new playlist by default), prints the title and the rows, and
 * saves the screen as a PNG. Run: mvn -q test -Dtest=SongActivityExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongActivityExample {

	/**
	 * Runs as a JUnit test so Maven can pick it by name; it asserts nothing and only prints and
	 * writes the image.
	 */
	@Test
	public void start() throws Exception {
		// Registering under authority "media" routes the MediaStore content URIs used here to the
		// in-memory provider; this must come before the inserts below.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Each row holds title, artist, album and file path, in that order, matching the indexes
		// read below.
		String[][] songs = {
				{"Yesterday", "The Beatles", "Help!", "/storage/emulated/0/Music/Beatles/Yesterday.mp3"},
				{"Dancing Queen", "ABBA", "Arrival", "/storage/emulated/0/Music/ABBA/Dancing Queen.mp3"},
				{"Help", "The Beatles", "Help!", "/storage/emulated/0/Music/Beatles/Help.mp3"},
				{"Clair de lune", "Debussy", "Suite bergamasque", "/storage/emulated/0/Download/Clair de lune.ogg"}};
		for (String[] song : songs) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, song[0]);
			values.put(MediaStore.Audio.Media.ARTIST, song[1]);
			values.put(MediaStore.Audio.Media.ALBUM, song[2]);
			values.put(MediaStore.MediaColumns.DATA, song[3]);
			// The MIME type follows the extension: only ".ogg" gives audio/ogg, so Clair de lune
			// gets it and the three .mp3 files get audio/mpeg.
			values.put(MediaStore.Audio.Media.MIME_TYPE, song[3].endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
			// IS_MUSIC 1 keeps each row in the provider's artist and album views, which leave out
			// rows with 0.
			values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class)
				.putExtra("playlist_name", System.getProperty("playlist_name", "New playlist"))
				.putExtra("playlist_id", Integer.getInteger("playlist_id", -1));
		// setup() drives create, start and resume, so the views are built and laid out before they
		// are read.
		SongActivity activity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Song song = (Song) rows.getItem(i);
			// Selected songs print with "[x] " and the others with "[ ] ", followed by the Song's
			// toString.
			System.out.println((song.isSelected() ? "[x] " : "[ ] ") + song);
		}

		View screen = activity.getWindow().getDecorView();
		// Size comes from the laid-out decor view; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", "SongActivity.png");
		// try-with-resources closes the stream even when compress fails.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 is ignored by compress.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
