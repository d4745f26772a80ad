/*
 * Holds one media-store song's ID, metadata and two list flags (selected, visible), and acts on it
 * by opening its file in another app or deleting its media-store row. Equality and hashing use
 * only title and artist, so songs with different IDs or files still match when those agree.
 */
package it.welbevex.di.masterapp.giulia.easyplaylisteditor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.StringTokenizer;

public class Song { // this is just a class in order to select/de-select the song
	private int ID;
	private String title;
	private String artist;
	private String album;
	private String file_uri;
	private String mimetype;
	private Boolean selected;
	private Boolean visible;

	public Song(String ID, String title, String artist, String album, String file_uri, String mimetype) {
		// The ID arrives as text; a non-numeric value throws NumberFormatException.
		this.ID = Integer.parseInt(ID);
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.file_uri = file_uri;
		this.mimetype = mimetype;
		this.selected = false;
		this.visible = true;
	}

	/**
	 * Unlike the other constructors, this one starts the song selected; album, file path and
	 * mimetype stay null.
	 */
	public Song(String ID, String title, String artist) {
		this.ID = Integer.parseInt(ID);
		this.title = title;
		this.artist = artist;
		this.selected = true;
		this.visible = true;
	}

	/**
	 * ID keeps its default of 0 here.
	 */
	public Song(String title, String artist) {
			this.title = title;
			this.artist = artist;
			this.selected = false;
			this.visible = true;
	}

	public int getId(){
		return ID;
	}

	public String getArtist(){
		return artist;
	}

	public String getAlbum(){
		return album;
	}

	public String getTitle(){
		return title;
	}

	public String getFileUri() {
		return file_uri;
	}

	public String getFilename() {
		File f = new File(file_uri);
		return f.getName();
	}

	public String getFolder() {
		File f = new File(file_uri);
		return f.getParent();
	}

	public String getMimeType() {
		return mimetype;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public void toggle() {
		if(selected) this.selected = false;
		else this.selected = true;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public void play(Context ctx) {
		try {
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
			File file = new File(file_uri);
			myIntent.setDataAndType(Uri.fromFile(file), mimetype);
			ctx.startActivity(myIntent);
		} catch (Exception e) {
			// Any failure, such as no app handling the mimetype, is shown as a long toast with the
			// exception message.
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public boolean delete(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		// True only when at least one external audio row with this ID was removed.
		return (resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_ID = " + this.ID, null) > 0);
	}

	@Override
	public boolean equals(Object song) {
		return (song instanceof Song && title.equals(((Song) song).getTitle()) && artist.equals(((Song) song).getArtist()));
	}

	@Override
	public int hashCode() {
		return 31 * title.hashCode() + artist.hashCode();
	}

	@Override
	public String toString() {
		return "(" + artist + ") - " + title;
	}

	/**
	 * Keeps the token before the last "/"-separated one; "/music/rock/a.mp3" ends with folder_name
	 * "rock" and filename "a.mp3". A single-token path returns "".
	 */
	public static String getContainingFolder (String path) {
		StringTokenizer st = new StringTokenizer(path, "/");
		String folder_name = "", filename = "";
		while (st.hasMoreTokens()) {
			folder_name = filename;
			filename = st.nextToken();
		}
		return folder_name;
	}
	
	public static boolean isInChildFolder (String filepath, String path) {
		// Plain substring test, so path may match anywhere; "/music" is found in "/music2/a.mp3".
		return filepath.contains(path);
	}

}
