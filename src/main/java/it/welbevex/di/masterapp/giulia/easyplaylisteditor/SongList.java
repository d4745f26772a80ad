/*
 * Loads the device's music entries from the MediaStore into a private list and serves them through
 * overridden add, get and size methods; other inherited ArrayList methods are not redirected to
 * that list. Callers sort the songs, mark the ones found in a Playlist as selected, and set each
 * song's visibility with a category filter or a search filter. The visibility-aware methods count,
 * fetch or delete songs by their position among visible songs only, so an index taken from
 * visibleSize or getVisible refers to the filtered view, not to the full list. A static helper
 * queries the distinct artist, album or folder values that can be offered as filter choices.
 */
package it.welbevex.di.masterapp.giulia.easyplaylisteditor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SongList extends ArrayList<Song> {
    
    /**
     * Holds every loaded song; the overrides and all list operations below work on this list, not
     * on the inherited storage.
     */
    private ArrayList<Song> mSong;
    
    private static class SongTitleComparator implements Comparator<Song>
    {
        @Override
        public int compare(Song o1, Song o2) {
            // Compares in lower case under the default locale, so "apple" sorts before "Banana".
            return o1.getTitle().toLowerCase(Locale.getDefault()).compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
        }
    }
    
    private static class SongArtistComparator implements Comparator<Song>
    {
        @Override
        public int compare(Song o1, Song o2) {
            return o1.getArtist().toLowerCase(Locale.getDefault()).compareTo(o2.getArtist().toLowerCase(Locale.getDefault()));
        }
    }
    
    private static class SelectedSongComparator implements Comparator<Song>
    {
        @Override
        public int compare(Song o1, Song o2) {
            // Boolean ordering puts false before true, and multiplying by -1 reverses it so
            // selected songs come first; Collections.sort is stable, so each group keeps its
            // earlier order, such as by title.
            return Boolean.valueOf(o1.isSelected()).compareTo(o2.isSelected()) * -1;
        }
    }
    
    public SongList(Context ctx) {
    
        mSong = new ArrayList<>();
        
        // retrieve the song list from the MediaStore
        ContentResolver musicResolver = ctx.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The constructor reads these columns by position 0 to 5, so this order must match the
        // argument order of the Song constructor.
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.MIME_TYPE
        };
        // Keeps only rows flagged as music, leaving out other audio files.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        // get the list
        try {
            Cursor musicCursor = musicResolver.query(musicUri, projection, selection, null, null);
            // A cursor with no rows adds nothing, leaving the list empty.
            if (musicCursor != null && musicCursor.getCount() > 0) {
                musicCursor.moveToFirst();
                do {
                    mSong.add(new Song(musicCursor.getString(0), musicCursor.getString(1), musicCursor.getString(2), musicCursor.getString(3), musicCursor.getString(4), musicCursor.getString(5)));
                } while(musicCursor.moveToNext());
            }
            musicCursor.close();
        }
        catch (Exception e)
        {
            // Any failure while querying or reading rows shows an error toast and keeps whatever
            // songs were added before the failure.
            Toast.makeText(ctx, ctx.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public boolean add(Song e)
    {
        return mSong.add(e);
    }
    
    @Override
    public Song get(int index)
    {
        return mSong.get(index);
    }
    
    @Override
    public int size()
    {
        return mSong.size();
    }
    
    public void orderByTitle()
    {
        Collections.sort(mSong, new SongTitleComparator());
    }
    
    public void orderByArtist()
    {
        Collections.sort(mSong, new SongArtistComparator());
    }
    
    public void orderBySelection()
    {
        Collections.sort(mSong, new SelectedSongComparator());
    }

    public void selectSongs(Playlist p)
    {
        // Each song is checked against every playlist entry with Song.equals; songs not in the
        // playlist keep their current selected flag rather than being cleared.
        for (int i=0; i<mSong.size(); i++)
            for (int j=0; j<p.getSongs().size(); j++)
                if (p.getSongs().get(j).equals(mSong.get(i)))
                {
                    mSong.get(i).setSelected(true);
                    break;
                }
    }

    /**
     * Overwrites every song's visibility, so an earlier filter is not combined with this one; an
     * unknown category makes all songs visible.
     */
    public void applyFilter(String category, String selectedValue)
    {
        for (int i=0; i<mSong.size(); i++)
            switch (category)
            {
                case "artist":
                    mSong.get(i).setVisible(mSong.get(i).getArtist().equals(selectedValue));
                    break;
                case "album":
                    mSong.get(i).setVisible(mSong.get(i).getAlbum().equals(selectedValue));
                    break;
                case "folder":
                    // For folders the test uses the song's file path, not a tag value.
                    mSong.get(i).setVisible(Song.isInChildFolder(mSong.get(i).getFileUri(), selectedValue));
                    break;
                default:
                    mSong.get(i).setVisible(true);
            }
    }

    /**
     * Case-insensitive substring match on title or artist; an empty search string makes every song
     * visible, because contains("") is true. Like applyFilter, it replaces any earlier visibility.
     */
    public void applySearchFilter(String searchFilter)
    {
        for (int i=0; i<mSong.size(); i++)
            mSong.get(i).setVisible(mSong.get(i).getTitle().toLowerCase().contains(searchFilter.toLowerCase()) || mSong.get(i).getArtist().toLowerCase().contains(searchFilter.toLowerCase()));
    }

    public int visibleSize()
    {
        int count=0;
        for (int i=0; i<mSong.size(); i++)
            if (mSong.get(i).isVisible())
                count++;
        return count;
    }

    /**
     * Maps a visible index to a song: with visibility [true, false, true], index 1 skips the
     * hidden entry and returns the song at list position 2; an index at or past the visible count
     * gives null.
     */
    public Song getVisible(int index)
    {
        int count = 0;
        for (int i=0; i<mSong.size(); i++)
            if (mSong.get(i).isVisible())
            {
                if (count==index)
                    return mSong.get(i);
                count++;
            }
        return null;
    }

    /**
     * Uses the same visible-index mapping as getVisible; the song leaves the list only if
     * Song.delete reports success. It returns false when deletion fails or the index is past the
     * visible songs.
     */
    public boolean removeVisible(Context ctx, int index)
    {
        int count = 0;
        for (int i=0; i<mSong.size(); i++)
            if (mSong.get(i).isVisible())
            {
                if (count==index)
                    if (mSong.get(i).delete(ctx))
                    {
                        mSong.remove(i);
                        return true;
                    }
                    else
                        return false;
                count++;
            }
        return false;
    }

    public int getSelectedSongCount()
    {
        int count = 0;
        for (int i=0; i<mSong.size(); i++)
            if (mSong.get(i).isSelected())
                count++;
        return count;
    }

    public String[] getSelectedSongList()
    {
        ArrayList<String> songList = new ArrayList<>();
        for (int i=0; i<mSong.size(); i++)
            if (mSong.get(i).isSelected())
                songList.add("("+mSong.get(i).getArtist()+") - " + mSong.get(i).getTitle());
        return songList.toArray(new String[songList.size()]);
    }

    /**
     * The category picks the table: artist and album read their own tables, and any other value
     * reads the file paths of music rows, sorted ascending. Duplicates are skipped with contains,
     * so the first-seen order from the sorted query is kept.
     */
    public static String[] getFilterList(Context ctx, String category) {
        // retrieve the list of possible filters from the MediaStore
        ArrayList<String> mFilterList = new ArrayList<>();


        Uri musicUri;
        String[] projection;
        String selection=null;
        String sort_by;
        switch (category)
        {
            case "artist":
                musicUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Audio.Artists.ARTIST};
                sort_by = MediaStore.Audio.Artists.ARTIST + " ASC";
                break;
            case "album":
                musicUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST};
                sort_by = MediaStore.Audio.Albums.ALBUM + " ASC";
                break;
            default:
                musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.MediaColumns.DATA};
                selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
                sort_by = MediaStore.MediaColumns.DATA + " ASC";
        }


        ContentResolver musicResolver = ctx.getContentResolver();


        mFilterList.clear();

        try {
            Cursor musicCursor = musicResolver.query(musicUri, projection, selection, null, sort_by);
            if (musicCursor.moveToFirst()) {
                do {
                    // Only "folder" turns paths into folder names; any other category that fell
                    // into the default branch would list raw paths.
                    if (!category.equals("folder"))
                    {
                        if (!mFilterList.contains(musicCursor.getString(0)))
                            mFilterList.add(musicCursor.getString(0));
                    }
                    else
                    {
                        String folder_name = Song.getContainingFolder(musicCursor.getString(0));
                        if (!mFilterList.contains(folder_name))
                            mFilterList.add(folder_name);
                    }
                } while (musicCursor.moveToNext());
            }
            musicCursor.close();
        }
        catch (Exception e)
        {
            // A failure discards partial results, so the caller gets an empty array rather than a
            // truncated list.
            mFilterList.clear();
        }


        return mFilterList.toArray(new String[mFilterList.size()]);
    }
}
