/*
 * Robolectric tests of SongActivity, driven through its list, search bar, menu items and dialogs,
 * which check both the rows shown and what is left in the media store. Before each test, setUp
 * registers the in-memory provider and adds four songs, each backed by an empty file under a
 * temporary folder; "Ring" is not music and does not appear in any list below. Helpers build
 * playlists the way the app does, through SongList and Playlist.save, and read columns back from
 * the store. The dialog helpers act on ShadowDialog's latest dialog, so each one works on whatever
 * dialog opened most recently.
 */
package it.welbevex.di.masterapp.giulia.easyplaylisteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongActivityTest {
	/**
	 * TemporaryFolder gives each test a fresh root and removes it afterwards, so files deleted or
	 * left by one test do not affect another.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// Registered anew before each test, ahead of any resolver use.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		resolver = app.getContentResolver();
		addSong("Yesterday", "The Beatles", "Help!", "Beatles", 1);
		// The lower-case "dancing Queen" sorts first in title order ahead of "Help", although 'd'
		// comes after 'H' in plain character order; the expected rows below depend on this.
		addSong("dancing Queen", "ABBA", "Arrival", "Abba", 1);
		addSong("Help", "The Beatles", "Help!", "Beatles", 1);
		// is_music 0 keeps this song out of the list and out of the artist, album and folder
		// choices.
		addSong("Ring", "Phone", "Tones", "Ringtones", 0);
	}

	private File file(String dir, String title) {
		// Gives paths such as <root>/Beatles/Yesterday.mp3; the delete and play tests compare
		// against this same path.
		return new File(new File(folder.getRoot(), dir), title + ".mp3");
	}

	private void addSong(String title, String artist, String album, String dir, int isMusic) throws Exception {
		File file = file(dir, title);
		file.getParentFile().mkdirs();
		// The file really exists, so the delete test can see it disappear along with its row.
		file.createNewFile();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
		resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	// saves a playlist of the songs at these positions of the title order, as the app does
	private int savePlaylist(String name, int... positions) {
		SongList songs = new SongList(app);
		// Positions refer to title order: 0 is "dancing Queen", 1 "Help", 2 "Yesterday", so
		// savePlaylist("Mine", 2) stores only Yesterday.
		songs.orderByTitle();
		for (int position : positions) songs.get(position).setSelected(true);
		// Id -1 makes save insert a new row; the id returned below is the one save assigned.
		Playlist playlist = new Playlist(name, -1, app);
		assertTrue(playlist.save(app, songs, name));
		return playlist.getId();
	}

	// a column of the media store's rows, members in their play order
	private List<String> stored(Uri uri, String column) {
		List<String> values = new ArrayList<>();
		// Members URIs end in "members" and are read by play_order, so checks see the saved
		// sequence; other tables are read by _id, which is insertion order.
		String order = "members".equals(uri.getLastPathSegment()) ? "play_order" : "_id";
		Cursor cursor = resolver.query(uri, new String[]{column}, null, null, order);
		while (cursor.moveToNext()) values.add(cursor.getString(0));
		cursor.close();
		return values;
	}

	private SongActivity launch(String name, int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class)
				.putExtra("playlist_name", name).putExtra("playlist_id", id);
		return Robolectric.buildActivity(SongActivity.class, intent).setup().get();
	}

	// the rows the list shows: title, plus " *" when selected
	private static List<String> rows(SongActivity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are Song objects, so selection is read from the model rather
			// than from the row views.
			Song song = (Song) list.getAdapter().getItem(i);
			rows.add(song.getTitle() + (song.isSelected() ? " *" : ""));
		}
		return rows;
	}

	private static ListView list(SongActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static void tap(SongActivity activity, int position) {
		// Goes through the ListView's item-click listener, as a user tap would.
		shadowOf(list(activity)).performItemClick(position);
	}

	private static void longPress(SongActivity activity, int position) {
		ListView list = list(activity);
		// getChildAt counts from the first visible row, which equals the position here because the
		// short list is not scrolled.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	// the options of the latest selection dialog
	private static List<String> options() {
		AdapterView<?> choices = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choices);
		List<String> options = new ArrayList<>();
		for (int i = 0; i < choices.getCount(); i++) options.add((String) choices.getItemAtPosition(i));
		return options;
	}

	/**
	 * The view argument is null, so the dialog's listener must rely only on the position.
	 */
	private static void choose(int option) {
		((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choices)).performItemClick(null, option, option);
	}

	private static void click(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}

	@Test
	public void opensNewAndExistingPlaylists() {
		SongActivity activity = launch("Road trip", -1);
		assertEquals("Road trip", activity.getSupportActionBar().getTitle());
		assertEquals(List.of("dancing Queen", "Help", "Yesterday"), rows(activity));

		// Reopening a saved playlist lists its member first and marks it selected: "Yesterday *"
		// comes ahead of the title-ordered rest.
		assertEquals(List.of("Yesterday *", "dancing Queen", "Help"), rows(launch("Mine", savePlaylist("Mine", 2))));

		// A playlist saved with no positions has no members, and opening it shows the
		// empty-playlist dialog instead.
		launch("Empty", savePlaylist("Empty"));
		assertEquals(app.getString(R.string.dialog_empty_playlist), dialogText());
	}

	@Test
	public void searchKeepsSongsWhoseTitleOrArtistMatch() {
		SongActivity activity = launch("P", -1);
		EditText search = (EditText) activity.findViewById(R.id.search_bar);
		// "BEATLES" matches the artist regardless of case, while "queen" below matches a title;
		// empty text brings back all three.
		search.setText("BEATLES");
		assertEquals(List.of("Help", "Yesterday"), rows(activity));
		search.setText("queen");
		assertEquals(List.of("dancing Queen"), rows(activity));
		search.setText("");
		assertEquals(List.of("dancing Queen", "Help", "Yesterday"), rows(activity));
	}

	@Test
	public void tapTogglesTheSong() {
		SongActivity activity = launch("P", -1);
		tap(activity, 1);
		assertEquals(List.of("dancing Queen", "Help *", "Yesterday"), rows(activity));
		// The row's checkbox follows the model, so the view is refreshed after a tap.
		assertTrue(((CheckBox) list(activity).getChildAt(1).findViewById(R.id.checkbox)).isChecked());
		tap(activity, 1);
		assertEquals(List.of("dancing Queen", "Help", "Yesterday"), rows(activity));
		// A Song made with two arguments starts unselected, and toggle flips it.
		Song song = new Song("Help", "The Beatles");
		song.toggle();
		assertTrue(song.isSelected());
	}

	@Test
	public void selectAllChangesVisibleSongsOnly() {
		SongActivity activity = launch("P", -1);
		EditText search = (EditText) activity.findViewById(R.id.search_bar);
		CheckBox all = (CheckBox) activity.findViewById(R.id.checkbox_all);
		// Trace: dancing Queen is selected, then the search narrows the list to Help and
		// Yesterday, and select-all marks only those two; clearing the search shows all three
		// selected. The second round unmarks only the two visible songs, leaving dancing Queen
		// selected.
		tap(activity, 0);
		search.setText("beatles");
		all.performClick();
		search.setText("");
		assertEquals(List.of("dancing Queen *", "Help *", "Yesterday *"), rows(activity));
		search.setText("beatles");
		all.performClick();
		search.setText("");
		assertEquals(List.of("dancing Queen *", "Help", "Yesterday"), rows(activity));
	}

	@Test
	public void ordersByTitleArtistOrSelection() {
		SongActivity activity = launch("P", -1);
		// Position 2 is Yesterday. Menu option 0 orders by title, 1 by artist and 2 by selection;
		// selection order puts Yesterday first.
		tap(activity, 2);
		shadowOf(activity).clickMenuItem(R.id.action_change_order);
		choose(1);
		assertEquals(List.of("dancing Queen", "Help", "Yesterday *"), rows(activity));
		shadowOf(activity).clickMenuItem(R.id.action_change_order);
		choose(2);
		assertEquals(List.of("Yesterday *", "dancing Queen", "Help"), rows(activity));
		shadowOf(activity).clickMenuItem(R.id.action_change_order);
		choose(0);
		assertEquals(List.of("dancing Queen", "Help", "Yesterday *"), rows(activity));
	}

	@Test
	public void filtersByArtistAlbumOrFolder() {
		SongActivity activity = launch("P", -1);
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		choose(0);
		// Option 0 lists the distinct artists in alphabetical order; Ring's artist is absent
		// because it is not music. Choosing 1 picks "The Beatles".
		assertEquals(List.of("ABBA", "The Beatles"), options());
		choose(1);
		assertEquals(List.of("Help", "Yesterday"), rows(activity));

		shadowOf(activity).clickMenuItem(R.id.action_filter);
		choose(1);
		assertEquals(List.of("Arrival", "Help!"), options());
		// Each filter replaces the previous one: choosing "Arrival" shows dancing Queen, even
		// though the Beatles filter was active.
		choose(0);
		assertEquals(List.of("dancing Queen"), rows(activity));

		shadowOf(activity).clickMenuItem(R.id.action_filter);
		choose(2);
		// Folders are the names of the files' parent directories, such as Abba and Beatles from
		// addSong; option 3 then clears the filter and shows all songs.
		assertEquals(List.of("Abba", "Beatles"), options());
		choose(1);
		assertEquals(List.of("Help", "Yesterday"), rows(activity));

		shadowOf(activity).clickMenuItem(R.id.action_filter);
		choose(3);
		assertEquals(List.of("dancing Queen", "Help", "Yesterday"), rows(activity));
	}

	@Test
	public void playsTheSongsFile() {
		SongActivity activity = launch("P", -1);
		longPress(activity, 0);
		// Row 0 is dancing Queen; option 0 of its long-press dialog plays it, which starts a VIEW
		// intent with the file URI of its _data path and its MIME type.
		choose(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file("Abba", "dancing Queen")), intent.getData());
		assertEquals("audio/mpeg", intent.getType());
	}

	@Test
	public void deletesTheVisibleSongPressed() {
		SongActivity activity = launch("P", -1);
		((EditText) activity.findViewById(R.id.search_bar)).setText("beatles");
		// With the search on "beatles", position 1 is Yesterday; option 1 deletes it, and ok
		// confirms. The provider removes both the row and the file.
		longPress(activity, 1);
		choose(1);
		click(R.id.ok_button);
		assertEquals(List.of("Help"), rows(activity));
		assertEquals(app.getString(R.string.dialog_song_deleted), dialogText());
		assertFalse(file("Beatles", "Yesterday").exists());
		assertEquals(List.of("dancing Queen", "Help", "Ring"), stored(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title"));

		// a song already gone from the media store can't be deleted
		longPress(activity, 0);
		// The row is removed behind the activity's back after the dialog opens, so the
		// confirmation that follows finds nothing and shows the error toast, and the list keeps
		// Help.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", new String[]{"Help"});
		choose(1);
		click(R.id.ok_button);
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Help"), rows(activity));
	}

	private void saveAs(String name) {
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_name)).setText(name);
		click(R.id.add_button);
	}

	@Test
	public void savesANewPlaylistOfTheSelectedSongs() {
		SongActivity activity = launch("New", -1);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertEquals(app.getString(R.string.dialog_no_song_selected), dialogText());

		// Yesterday is tapped before dancing Queen, yet the members are stored as dancing Queen
		// then Yesterday, because save follows the list's order, not the tapping order.
		tap(activity, 2);
		tap(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertEquals("2 songs:", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_songs)).getText().toString());
		// An empty name is refused with a toast, and no playlist row is written.
		saveAs("");
		assertEquals(app.getString(R.string.dialog_insert_name), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), stored(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));

		saveAs("Trip");
		assertEquals("Trip", activity.getSupportActionBar().getTitle());
		assertEquals(app.getString(R.string.dialog_playlist_saved), dialogText());
		String id = stored(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id").get(0);
		assertEquals(List.of("dancing Queen", "Yesterday"),
				stored(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id)), "title"));
	}

	@Test
	public void savingAnExistingPlaylistRenamesItAndReplacesItsSongs() {
		// The playlist opens as Help *, Yesterday *, dancing Queen, so tapping 0 and 2 leaves
		// Yesterday and dancing Queen selected, and they are saved in that row order under the new
		// name, still as a single playlist row.
		int id = savePlaylist("Mine", 1, 2);
		SongActivity activity = launch("Mine", id);
		tap(activity, 0);
		tap(activity, 2);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		saveAs("Ours");
		assertEquals(List.of("Ours"), stored(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
		assertEquals(List.of("Yesterday", "dancing Queen"),
				stored(MediaStore.Audio.Playlists.Members.getContentUri("external", id), "title"));
	}

	@Test
	public void playsTheSavedPlaylist() {
		SongActivity activity = launch("New", -1);
		tap(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		saveAs("Trip");
		// After saving, the dialog's cancel button starts a VIEW intent whose URI is the playlist
		// URI with the new id appended.
		click(R.id.cancel_button);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		String id = stored(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id").get(0);
		assertEquals(Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id), intent.getData());
	}

	@Test
	public void deletesThePlaylist() {
		SongActivity activity = launch("Mine", savePlaylist("Mine", 0));
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		assertEquals(app.getString(R.string.dialog_confirm_delete_playlist), dialogText());
		// Confirming removes the playlist row and finishes the activity.
		click(R.id.ok_button);
		assertEquals(List.of(), stored(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksFirstAndSavesNothing() {
		SongActivity activity = launch("New", -1);
		tap(activity, 0);
		activity.onBackPressed();
		assertEquals(app.getString(R.string.dialog_confirm_back), dialogText());
		// Cancel keeps the activity open; ok finishes it, and even though a song was selected, no
		// playlist is stored.
		click(R.id.cancel_button);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		click(R.id.ok_button);
		assertTrue(activity.isFinishing());
		assertEquals(List.of(), stored(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
	}

	@Test
	public void containingFolderIsTheNextToLastPathSegment() {
		assertEquals("Music", Song.getContainingFolder("/sdcard/Music/a.mp3"));
		assertEquals("", Song.getContainingFolder("a.mp3"));
		// Empty segments between doubled slashes are skipped, so "//a//b" gives "a", and a path
		// with no folder gives "".
		assertEquals("a", Song.getContainingFolder("//a//b"));
	}
}
