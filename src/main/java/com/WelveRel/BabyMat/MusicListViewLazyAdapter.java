/*
 * Backs an expandable list with two named groups, recordings and songs, whose child strings come
 * from a map keyed by group name. The recordings group starts with an edit row whose button
 * toggles a shared edit-mode flag. Each redraw then inflates either plain recording rows or rows
 * with delete and rename controls. Rename and delete act on the app-wide recordings list at
 * childPosition - 1, because the edit row takes position 0. They report back by sending messages
 * to the handler supplied by the owning screen, which refreshes its song list.
 */
package com.WelveRel.BabyMat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Expandable list adapter for the music view: a recordings group with an
 * edit row (rename / delete) and a songs group.
 */
public class MusicListViewLazyAdapter extends BaseExpandableListAdapter {
	
	private static final String TAG = "MusicListViewLazyAdapter";
	
    private Activity context;
    private Map<String, List<String>> songsMap;
    private List<String> grouplist;
    private Handler handler;
    /**
     * Toggled by onEditClick and read on every child redraw to choose between plain and editable
     * recording rows and between the Edit and Done labels.
     */
    private boolean isRecordingInEditMode = false;
    /**
     * Child position of the recording whose Rename button was last tapped; -1 until a rename is
     * started. It is kept in a field so the dialog's OK handler, and any retry dialog, can read it
     * later.
     */
    private int recordingRenameClickedChildIndex = -1;

	public MusicListViewLazyAdapter(Activity context,
			List<String> grouplist, Map<String, List<String>> songsMap,
			Handler handler) {
		this.context = context;
		this.songsMap = songsMap;
		this.grouplist = grouplist;
		this.handler = handler;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Looks up the group's name, then indexes that name's list in songsMap.
		return songsMap.get(grouplist.get(groupPosition)).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		String music = (String) getChild(groupPosition, childPosition);
		if (music == null) {
			music = " ";
		}
		else {
			// Strips the last extension for display, e.g. "lullaby.mp3" becomes "lullaby". Because
			// p must be above 0, a name whose only dot is the first character, such as ".rec",
			// stays unchanged. A null entry is shown as a single space.
			int p = music.lastIndexOf(".");
			if (p > 0) {
				music = music.substring(0, p);
			}
		}

		String groupname = grouplist.get(groupPosition);
		LayoutInflater inflater = context.getLayoutInflater();

		TextView item = null;
		// convertView is never reused: each branch inflates a fresh row, because the row layout
		// depends on the group, the position and the edit mode.
		if (MusicFragment.MUSICGROUPNAME_RECORDINGS.equals(groupname)) {
			// Position 0 of the recordings group is the Edit/Done button row, not a recording.
			if (childPosition == 0) {
				convertView = inflater.inflate(R.layout.musicview_list_item_edit_recording, null);
				final Button btnEdit = (Button) convertView.findViewById(R.id.btnEdit);
				if (btnEdit != null) {
					btnEdit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onEditClick();
						}
					});
					// The label reflects the current mode. The click toggles the mode, and
					// notifyDataSetChanged redraws this row with the other label.
					if(isRecordingInEditMode) {
						btnEdit.setText(context.getText(R.string.button_text_done));
					}
					else {
						btnEdit.setText(context.getText(R.string.button_text_edit));
					}
				}
			}
			else {
				if(isRecordingInEditMode) {
					convertView = inflater.inflate(R.layout.musicview_list_item_recording_edit, null);
					ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
					Button btnRename = (Button) convertView.findViewById(R.id.btnRename);
					if (delete != null) {
						delete.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(context.getText(R.string.musicview_delete_recording));
								// Not cancelable, so only Yes or No closes the prompt.
								builder.setCancelable(false);
								builder.setPositiveButton(context.getText(R.string.button_text_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// childPosition is captured per row; this check keeps
											// the edit row, whose index would map to -1, from
											// deleting anything.
											if (childPosition - 1 >= 0) {
												onRemoveClicked(groupPosition, childPosition);
											}
										}
									});
								builder.setNegativeButton(context.getText(R.string.button_text_no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							}
						});
					}
					if (btnRename != null) {
						btnRename.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Stored before the dialog opens, because the OK callback reads
								// this field rather than the row's position.
								recordingRenameClickedChildIndex = childPosition;
								onRenameClicked(false);
							}
						});
					}
				}
				else {
					convertView = inflater.inflate(R.layout.musicview_list_item_recording, null);
				}
				item = (TextView) convertView.findViewById(R.id.itemtext);
				if (item != null) {
					item.setText(music);
				}
			}
		}
		else if (MusicFragment.MUSICGROUPNAME_SONGS.equals(groupname)) {
			convertView = inflater.inflate(R.layout.musicview_list_item_song, null);
			item = (TextView) convertView.findViewById(R.id.itemtext);
			if (item != null) {
				item.setText(music);
			}
	    }
		
		return convertView;
	}


	protected void onRenameClicked(boolean retry) {
		Log.d(TAG, "onRenameClicked()");
		final EditText editFilename;
		LayoutInflater factory = context.getLayoutInflater();
		final View addView = factory.inflate(
				R.layout.musicview_dialog_rename_filename, null);
	    editFilename = (EditText) addView.findViewById(R.id.title);
	    // Turns off suggestions while keeping whatever input type the layout already set.
	    editFilename.setInputType(editFilename.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

	    // make sure the recording file name is composed of letters, digits and spaces
	    InputFilter characterFilter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend)  {
				// Scans only the inserted range. At the first character that is neither a letter,
				// a digit nor a space, it returns the text before it as the replacement, so typing
				// "ab_c" keeps "ab". Returning null accepts the input unchanged.
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i)) &&
						!Character.isSpaceChar(source.charAt(i))) {
						return source.subSequence(0, i);
					}
				}
				return null;
			}
		};
	    editFilename.setFilters(new InputFilter[] { characterFilter });

	    String alertTitle = (String) context.getText(R.string.musicview_text_rename_recording);
	    // On a retry after a name clash, the title changes to ask for another name.
	    if (retry) {
	    	alertTitle = (String) context.getText(R.string.musicview_add_recording_detail_rename);
	    }
		
	    new AlertDialog.Builder(context)
				.setTitle(alertTitle)
				.setView(addView)
				.setPositiveButton(context.getText(R.string.button_text_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (editFilename == null || editFilename.getText() == null) {
									return;
								}
								
								String newName = editFilename.getText().toString();
								// Subtracts 1 because the edit row occupies child position 0 of
								// the recordings group.
								if (recordingRenameClickedChildIndex - 1 >= 0) {	// first sub-item is label
									Song song = AppContext.getInstance().playerGetRecordFromAllRecordingsList(recordingRenameClickedChildIndex - 1);
									if (song != null) {
										String result = AppContext.getInstance().renameFile(song.path, newName, song.id);
										// renameFile reports success with an empty string and a
										// name clash with "exist". Any other result is ignored,
										// and the dialog simply closes.
										if (result.length() == 0) {
											// update MusicFragment list
											handler.sendEmptyMessage(MusicFragment.UPDATE_SONG_LIST_MSG);
										}
										else if (result.equalsIgnoreCase("exist")) {
											// file name already exists, ask again for another name
											Log.e("RENAME", "rename failed");
											// Opens a new dialog with the retry title.
											// recordingRenameClickedChildIndex is unchanged, so
											// the same recording is renamed.
											onRenameClicked(true);
										}
									}
								}
							}
						})
				.setNegativeButton(context.getText(R.string.button_text_cancel), null)
				.show();
	    // pop up the keyboard
	    Handler handler = new Handler();
	    // This local Handler shadows the field only from its declaration on, so the OK callback
	    // above still posts to the screen's handler. The 500 ms delay gives the dialog time to
	    // show before the keyboard is requested for its text field.
	    handler.postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.showSoftInput(editFilename, InputMethodManager.SHOW_IMPLICIT);
	    	}
	    },500);
	}

	private void onRemoveClicked(int groupPosition, int childPosition) {
		// Fetches the song before deleting it, so its id is still available for the message sent
		// last.
		Song song = AppContext.getInstance().getSongByPosition(childPosition - 1);
		AppContext.getInstance().deleteRecordFromDiskAndList(childPosition - 1);
		// update MusicFragment list
		this.handler.sendEmptyMessage(MusicFragment.UPDATE_SONG_LIST_MSG);
		// Redraws this list at once; the message above lets the owning screen rebuild its data as
		// well.
		this.notifyDataSetChanged();
		
		// update recording list in Feeding Reminder
		Message message = new Message();  
	    // The message carries the deleted song's id under the "songId" key.
	    message.what = MusicFragment.STOP_PLAYING_DELETED_SONG;
	    Bundle dataBundle = new Bundle();
    	dataBundle.putLong("songId", song.id);
    	message.setData(dataBundle);
        this.handler.sendMessage(message);  
	}
	
	protected void onEditClick() {
		Log.d(TAG, "onEditClick");
		// Flips the mode shared by every recording row. notifyDataSetChanged makes the list call
		// getChildView again, which inflates the layouts for the new mode.
		this.isRecordingInEditMode = !this.isRecordingInEditMode;
		this.notifyDataSetChanged();
	}

	// return the child count of the group
	public int getChildrenCount(int groupPosition) {
		return songsMap.get(grouplist.get(groupPosition)).size();
	}

	// return the group of the ExpandableListView
	public Object getGroup(int groupPosition) {
		return grouplist.get(groupPosition);
	}

	// return the group count of the ExpandableListView
	public int getGroupCount() {
		return grouplist.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	// return the group view for the ExpandableListView
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String groupName = (String) getGroup(groupPosition);
		// Only the recordings group gets a visible bold header. The songs header is inflated blank
		// and set to GONE, so its children show without a heading. A group with any other name
		// gets back the convertView passed in.
		if (MusicFragment.MUSICGROUPNAME_RECORDINGS.equals(groupName)) {
			Log.e("group name","-- "+groupName);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.musicview_list_group, null);
			TextView item = (TextView) convertView.findViewById(R.id.itemtext);
			if (item != null) {
				item.setTypeface(null, Typeface.BOLD);
				item.setText(groupName);
			}
			convertView.setVisibility(View.VISIBLE);
		}
		else if (MusicFragment.MUSICGROUPNAME_SONGS.equals(groupName)) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.musicview_list_group_blank, null);
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Ids are the positions themselves, as returned by getChildId and getGroupId.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
