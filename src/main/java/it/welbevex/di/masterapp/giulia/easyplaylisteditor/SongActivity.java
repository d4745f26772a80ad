package it.welbevex.di.masterapp.giulia.easyplaylisteditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Edits one playlist. It lists every song on the device, pre-selects the playlist's songs, and
 * saves whatever is selected.
 */
public class SongActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	// the current playlist
	private Playlist playlist;
	// list of songs on the device
	private SongList mSong;
	private SongAdapter mAdapter;
	private CheckBox check_all;

	private ActionBar actionBar;

	// various dialogs
	private Dialog alertDialog;
	private View alertDialogView;
	private Dialog orderSelectionDialog;
	private Dialog contextDialog;
	private Dialog categorySelectionDialog;
	private Dialog playNowDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song);

		// get playlist infos
		playlist = new Playlist(getIntent().getExtras().getString("playlist_name"),
				getIntent().getExtras().getInt("playlist_id"), getApplicationContext());
		
		// set toolbar options
		actionBar = getSupportActionBar();
		// Java assertions are off unless enabled, so a null action bar shows up as the
		// NullPointerException caught below.
		try {
			assert actionBar != null;
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(playlist.getName());
		} catch (NullPointerException e) {
			Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			finish(); // if we cannot show a title I got the wrong playlist, not possible to proceed. back to the previous activity
		}
		
		// prepare songs
		mSong = new SongList(getApplicationContext()); // get all songs on this device
		// Title order comes first, so an existing playlist's selection order below is applied on
		// top of it.
		mSong.orderByTitle(); // order by title the songs on this device

		// if not a new playlist... get the playlist songs and pre-select them
		if (playlist.getId() != -1) {
			if (playlist.getSongs().size() == 0) { // this is a existing playlist without songs
				createAlertDialog(getResources().getString(R.string.dialog_empty_playlist), false, null, null);
			} else {
				mSong.selectSongs(playlist);
				mSong.orderBySelection();
			}
		}
		
		// set list view on the device songs
		mAdapter = new SongAdapter(getApplicationContext(), mSong);
		AbsListView mListView = (AbsListView) findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		final EditText search_bar = (EditText) findViewById(R.id.search_bar);
		search_bar.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				// The search only changes visibility flags. The adapter must be notified because
				// its count and rows read the visible subset.
				mSong.applySearchFilter(s.toString());
				mAdapter.notifyDataSetChanged();
			}
		});

		check_all = (CheckBox) findViewById(R.id.checkbox_all);
		check_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only visible songs are changed, so songs hidden by a search or filter keep their
				// selection.
				if (check_all.isChecked()) {
					for (int i=0; i<mSong.visibleSize(); i++) {
						mSong.getVisible(i).setSelected(true);
					}
				} else {
					for (int i=0; i<mSong.visibleSize(); i++) {
						mSong.getVisible(i).setSelected(false);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		// create dialogs
		createOrderByDialog();
		createFilterDialog();

		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	
	@Override
	public void onBackPressed() {
		// a AlertDialog where the user can choose to go back so losing all the operations
		// or cancel and go to save the playlist if any operation has been done
		createAlertDialog(getResources().getString(R.string.dialog_confirm_back), true, null,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						finish();
					}
				});
	}

	/**
	 * The position indexes the visible songs, the same as the adapter. Only this row's checkbox is
	 * updated, with no full refresh.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSong.getVisible(position).toggle();
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		checkBox.setChecked(mSong.getVisible(position).isSelected());
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { // this is for the specific item details
		createContextDialog(position);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_song_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.action_save:
				createSavePlaylistDialog();
				result = true;
				break;
			case R.id.action_change_order:
				orderSelectionDialog.show();
				result = true;
				break;
			case R.id.action_filter:
				categorySelectionDialog.show();
				result = true;
				break;
			case R.id.action_delete:
				createAlertDialog(getResources().getString(R.string.dialog_confirm_delete_playlist),
						true, null, new OnClickListener() {
							@Override
							public void onClick(View v) {
								playlist.delete(SongActivity.this);
								alertDialog.dismiss();
								finish();
							}
						});
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * The base ArrayAdapter gets the whole list, but every override works on the visible subset. A
	 * position always means an index among visible songs.
	 */
	public class SongAdapter extends ArrayAdapter<Song> {
		private Context mContext;
		SongList mSong = null;

		public SongAdapter(Context context, SongList song) {
			super(context, R.layout.item_playlist, song);
			mContext = context;
			mSong = song;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Song current_song_item = mSong.getVisible(position);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_song, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(current_song_item.getTitle());

			TextView artist = (TextView) convertView.findViewById(R.id.subtitle);
			artist.setText(current_song_item.getArtist());

			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			checkBox.setChecked(current_song_item.isSelected());

			return convertView;
		}
		
		@Override
		public int getCount() {
			return (mSong != null)? mSong.visibleSize() : 0;
		}

		/**
		 * Linear scan over all songs, counting only visible ones. Returns null when the position
		 * is past the last visible song.
		 */
		@Override
		public Song getItem(int position) {
			int count = 0;
			for (int i=0; i<mSong.size(); i++) {
				if (mSong.get(i).isVisible()) {
					if (count == position) return mSong.get(i);
					else count++;
				}
			}
			return null;
		}

	}
	
	/**
	 * One dialog is built once and reused for every alert. Each call rewires both buttons and the
	 * text, so no earlier call's listeners carry over. A null listener means the button just
	 * dismisses. A false cancelVisible hides the cancel button.
	 */
	private void createAlertDialog(String text, Boolean cancelVisible, View.OnClickListener cancelListener, View.OnClickListener okListener) {

		if (alertDialog == null) {
			alertDialog = new Dialog(this);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.setCancelable(true);
			alertDialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_alert, null);
			alertDialog.setContentView(alertDialogView);
		}

		// set cancel button
		Button alertDialogCancelButton = (Button) alertDialogView.findViewById(R.id.cancel_button);
		if (!cancelVisible) alertDialogCancelButton.setVisibility(View.GONE);
		else {
			alertDialogCancelButton.setVisibility(View.VISIBLE);
			if (cancelListener != null) alertDialogCancelButton.setOnClickListener(cancelListener);
			else alertDialogCancelButton.setOnClickListener(new OnClickListener() { // a default behavior
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		}

		// set ok button
		Button alertDialogOkButton = (Button) alertDialogView.findViewById(R.id.ok_button);
		if (okListener != null) alertDialogOkButton.setOnClickListener(okListener);
		else alertDialogOkButton.setOnClickListener(new OnClickListener() { // a default behavior
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		// set text
		TextView alertDialogText = (TextView) alertDialog.findViewById(R.id.dialog_text);
		alertDialogText.setText(text);

		alertDialog.show();
	}

	/**
	 * Reuses the alert layout with the cancel button relabelled as play. A new dialog is built on
	 * every save.
	 */
	private void createPlayNowDialog() { // playlist just saved, now show a new dialog to let the user to play it or go back
		// initialize dialog
		playNowDialog = new Dialog(this);
		playNowDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		playNowDialog.setCancelable(true);
		
		// get the dialog view
		View playNowDialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_alert, null);
		playNowDialog.setContentView(playNowDialogView);
		
		// set "cancel" button's behavior, that will be "play now"
		Button alertDialogCancelButton = (Button) playNowDialogView.findViewById(R.id.cancel_button);
		alertDialogCancelButton.setText(getResources().getText(R.string.action_play));
		alertDialogCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playNowDialog.dismiss();
				playlist.play(SongActivity.this);
			}
		});

		//get "ok" button
		Button alertDialogOkButton = (Button) playNowDialogView.findViewById(R.id.ok_button);
		alertDialogOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playNowDialog.dismiss();
				//do nothing
			}
		});
		TextView alertDialogText = (TextView) playNowDialog.findViewById(R.id.dialog_text);
		alertDialogText.setText(getResources().getString(R.string.dialog_playlist_saved));
		playNowDialog.show();
	}

	/**
	 * The switch indexes must follow the order of the R.array.order entries. Any other index only
	 * refreshes the list.
	 */
	private void createOrderByDialog() { // create a list selection dialog where list items are taken from array.xml
		// list of works from array
		final String[] orderSelectionList = getResources().getStringArray(R.array.order);

		// initialize dialog
		orderSelectionDialog = new Dialog(this);
		orderSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		orderSelectionDialog.setCancelable(true);

		// get dialog layout
		View orderSelectionDialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_selection, null);
		orderSelectionDialog.setContentView(orderSelectionDialogView);

		// set dialog layout title
		TextView orderSelectionDialogTitle = (TextView) orderSelectionDialogView.findViewById(R.id.dialog_title);
		orderSelectionDialogTitle.setText(getResources().getString(R.string.title_order));

		// get layout task list
		ListView orderSelectionDialogListView = (ListView) orderSelectionDialogView.findViewById(R.id.dialog_choices);
		// create the list of work
		orderSelectionDialogListView.setAdapter(new ArrayAdapter<String>(SongActivity.this,
				R.layout.item_option, android.R.id.text1, orderSelectionList));

		orderSelectionDialogListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int item, long arg3) {
				orderSelectionDialog.dismiss();
				switch(item) {
					case 0: mSong.orderByTitle(); break;
					case 1: mSong.orderByArtist(); break;
					case 2: mSong.orderBySelection(); break;
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The position is captured at the long press and used later, even after the delete
	 * confirmation. The visible list must not change in between, or another song is played or
	 * removed.
	 */
	private void createContextDialog(int position) { // this is a dialog to choose the correct task to perform
		final int position_item = position;

		// list of works from array
		final String[] optionsList = getResources().getStringArray(R.array.song_menu);

		// initialize dialog
		contextDialog = new Dialog(this);
		contextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		contextDialog.setCancelable(true);

		// get dialog layout
		View contextDialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_selection, null);
		contextDialog.setContentView(contextDialogView);

		// set dialog layout title
		TextView contextDialogTitle = (TextView) contextDialogView.findViewById(R.id.dialog_title);
		contextDialogTitle.setText(mSong.getVisible(position).getTitle());

		// get layout task list
		ListView contextDialogListView = (ListView) contextDialogView.findViewById(R.id.dialog_choices);
		// create the list of work
		contextDialogListView.setAdapter(new ArrayAdapter<String>(SongActivity.this, R.layout.item_option, android.R.id.text1, optionsList));

		contextDialogListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int item, long arg3) {
				contextDialog.dismiss();

				switch(item) {
					case 0: // play
						mSong.getVisible(position_item).play(SongActivity.this);
						break;
					case 1: // delete file
						createAlertDialog(getResources().getString(R.string.dialog_confirm_delete_song),
								true, null, new OnClickListener() {
									@Override
									public void onClick(View v) {
										alertDialog.dismiss();
										// The list is refreshed and the confirmation shown only
										// when removal succeeded; otherwise a toast reports the
										// error.
										if (mSong.removeVisible(SongActivity.this, position_item)) {
											mAdapter.notifyDataSetChanged(); // update the song list
											createAlertDialog(getResources().getString(R.string.dialog_song_deleted),
													false, null, null);
										}
										else Toast.makeText(SongActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
									}
								});
						break;
				}

			}
		});

		contextDialog.show();
	}

	private void createFilterDialog() { // create a dialog window where user can choose the filter criteria
		// list of categories from array
		final String[] categoryList = getResources().getStringArray(R.array.filter);

		// initialize the dialog
		categorySelectionDialog = new Dialog(this);
		categorySelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		categorySelectionDialog.setCancelable(true);

		// get dialog layout
		View categorySelectionDialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_selection, null);
		categorySelectionDialog.setContentView(categorySelectionDialogView);

		// set dialog layout title
		TextView categorySelectionDialogTitle = (TextView) categorySelectionDialogView.findViewById(R.id.dialog_title);
		categorySelectionDialogTitle.setText(getResources().getString(R.string.title_filter));

		// get layout task list
		ListView categorySelectionDialogListView = (ListView) categorySelectionDialogView.findViewById(R.id.dialog_choices);

		// create the list of category
		categorySelectionDialogListView.setAdapter(new ArrayAdapter<String>(SongActivity.this,
				R.layout.item_option, android.R.id.text1, categoryList));

		// Indexes follow the order of R.array.filter. Index 3 clears the filter and returns
		// without opening the second dialog.
		categorySelectionDialogListView.setOnItemClickListener(new OnItemClickListener() { // choose the filter category, then a value of it
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int item, long arg3) {
				categorySelectionDialog.dismiss();

				String category = "";
				switch(item) {
					case 0: category = "artist"; break;
					case 1: category = "album"; break;
					case 2: category = "folder"; break;
					case 3: mSong.applyFilter("show_all", ""); mAdapter.notifyDataSetChanged(); return;
				}

				// The same category string selects both the offered values and the filter applied
				// below.
				final String[] filterList = SongList.getFilterList(getApplicationContext(), category);
				final String filter_category = category;

				final Dialog filterSelectionDialog = new Dialog(SongActivity.this);
				filterSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				filterSelectionDialog.setCancelable(true);

				// get dialog layout
				View filterSelectionDialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.dialog_selection, null);
				filterSelectionDialog.setContentView(filterSelectionDialogView);

				// set dialog layout title
				TextView filterSelectionDialogTitle = (TextView) filterSelectionDialogView.findViewById(R.id.dialog_title);
				filterSelectionDialogTitle.setText(getResources().getString(R.string.title_filter));

				// get layout task list
				ListView filterSelectionDialogListView = (ListView) filterSelectionDialogView.findViewById(R.id.dialog_choices);
				// create the list of work
				filterSelectionDialogListView.setAdapter(new ArrayAdapter<String>(SongActivity.this,
						R.layout.item_option, android.R.id.text1, filterList));

				filterSelectionDialogListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int item, long arg3) {
						filterSelectionDialog.dismiss();

						// The clicked index is read back from the same array the adapter shows, so
						// index and value always match.
						mSong.applyFilter(filter_category, filterList[item]);
						mAdapter.notifyDataSetChanged();
					}
				});

				filterSelectionDialog.show();
			}
		});
	}

	private void createSavePlaylistDialog() {
		// Saving is refused when no song is selected. Only the notice dialog is shown.
		if (mSong.getSelectedSongCount() == 0) {
			createAlertDialog(getResources().getString(R.string.dialog_no_song_selected), false, null, null);
		} else {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			
			View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_save_playlist, null);
			dialog.setContentView(dialogView);
			
			// get and set playlist name
			EditText editText_playlist_name = (EditText) dialog.findViewById(R.id.playlist_name);
			editText_playlist_name.setText(playlist.getName());
			
			// get and set number of selected songs
			TextView textView_playlist_songs = (TextView) dialog.findViewById(R.id.playlist_songs);
			textView_playlist_songs.setText(mSong.getSelectedSongCount() + " " + getResources().getString(R.string.songs) + ":");
			
			// set the listView with all selected songs
			ListView songListView = (ListView) dialogView.findViewById(R.id.playlist_songlist);
			// create the list of selected song and load to listView
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_song_summary,
					android.R.id.text1, mSong.getSelectedSongList());
			songListView.setAdapter(adapter);
			
			// shows the dialog
			dialog.show();
			
			// The listener is wired after show(). Clicks only arrive once control returns to the
			// UI loop, so none are missed.
			Button addButton = (Button) dialogView.findViewById(R.id.add_button);
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView playlist_name = (TextView) dialog.findViewById(R.id.playlist_name);
					// An empty name keeps the dialog open. A name of only spaces is accepted.
					if (playlist_name.getText().length() == 0) { // inserted playlist has no name
						Toast.makeText(getApplicationContext(), R.string.dialog_insert_name, Toast.LENGTH_SHORT).show();
					} else {
						dialog.cancel();
						// The title is read back from the playlist after save instead of from the
						// text field.
						if (playlist.save(getApplicationContext(), mSong, playlist_name.getText().toString())) { // playlist correctly inserted
							actionBar.setTitle(playlist.getName());
							createPlayNowDialog();
						} else {
							createAlertDialog(getResources().getString(R.string.error), false, null, null);
						}
					}
				}
			});
		}
	}
}
