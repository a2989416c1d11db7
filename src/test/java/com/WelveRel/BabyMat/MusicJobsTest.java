/*
 * Drives the Music tab through playback over the mat's speaker, the sleep timer, recording, and
 * renaming or deleting recordings. Playback uses the installed lullaby and scanned files. Each
 * file is created empty on the phone's storage and pushed into PhoneMediaStore through the app's
 * own update call, so the list sees it as scanned media. Rows are read and tapped through the
 * ExpandableListView's adapter. The play/pause button is checked by the colour it renders, not by
 * which resource it holds.
 */
package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MusicJobsTest extends MatAppTest {
	/**
	 * Group positions in the Music list: recordings first, songs second.
	 */
	private static final int RECORDINGS = 0, SONGS = 1;

	/** The items of a group of the Music list, as shown. */
	private List<String> items(int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) view(R.id.musicList)).getExpandableListAdapter();
		List<String> items = new ArrayList<String>();
		for (int child = 0; child < adapter.getChildrenCount(group); child++) {
			items.add((String) adapter.getChild(group, child));
		}
		return items;
	}

	private View item(int group, int child) {
		ExpandableListView list = view(R.id.musicList);
		// A child view built fresh by the adapter with no view to reuse, so buttons found on it
		// carry the listeners the adapter sets.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private void tap(int group, int child) {
		ExpandableListView list = view(R.id.musicList);
		// performItemClick needs the flat position across all shown groups and children, not the
		// child index inside its group.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(item(group, child), flat, 0);
		mat.run(500);
	}

	/** A file on the phone's storage, scanned into its media store. */
	private File audioFile(String path) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// mkdirs comes first so that nested folders such as Music/BabyMat/files/stories exist.
		file.getParentFile().mkdirs();
		// The file is left empty; PhoneMediaStore gives every scanned file a one-minute duration
		// whatever it holds.
		new FileOutputStream(file).close();
		app.updateFileInMediaStore(file);
		mat.run(500);
		return file;
	}

	/** Whether the play/pause button looks as that drawable does at rest. */
	private boolean buttonShows(int drawable) {
		// Compares the colour each drawable paints at the centre of a 64 by 64 bitmap, so a
		// background that is a new drawable instance still matches the resource it looks like.
		return colourOf(view(R.id.ButtonPause).getBackground()) == colourOf(activity.getResources().getDrawable(drawable));
	}

	private static int colourOf(android.graphics.drawable.Drawable drawable) {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 64, 64);
		drawable.draw(new android.graphics.Canvas(bitmap));
		return bitmap.getPixel(32, 32);
	}

	@Test
	public void theLullabyIsInstalledAndTheListShowsSongsAndRecordings() throws Exception {
		startConnected();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "STS100Default/brahmslullaby.mp3").length() > 0);
		openTab(MUSIC);
		assertEquals("[brahmslullaby.mp3]", items(SONGS).toString());
		// The first child of the recordings group holds the edit button, which
		// renamesAndDeletesARecordingFromTheEditList taps, so only children from 1 on are
		// recordings.
		assertEquals("[]", items(RECORDINGS).subList(1, items(RECORDINGS).size()).toString());

		audioFile("Music/BabyMat/files/stories/Goodnight.amr");
		assertEquals("[Goodnight.amr]", items(RECORDINGS).subList(1, items(RECORDINGS).size()).toString());
	}

	@Test
	public void playsThroughTheMatsSpeakerPausesSwitchesAndSeeks() throws Exception {
		startConnected();
		// Songs are listed with the lullaby first and Rain second, which the taps below rely on.
		audioFile("Music/Rain.mp3");
		openTab(MUSIC);
		// Clearing here leaves received() with only the commands sent for the tap below.
		mat.clearReceived();
		tap(SONGS, 0);
		// the mat's speaker is not on A2DP yet: the app asks the mat for it, then plays
		assertTrue(mat.received().contains("5B01FF"));
		mat.run(2000);
		assertTrue(app.getSystemState().isA2dpConnected);
		assertTrue(soundPlaying());
		assertTrue(buttonShows(R.drawable.s_pause));
		assertEquals("brahmslullaby", text(R.id.songName));
		// The one-minute duration from the media info provider in start() shows as 1:00.
		assertEquals("1:00", text(R.id.allTime));

		click(R.id.ButtonPause);
		assertFalse(soundPlaying());
		assertTrue(buttonShows(R.drawable.s_play));

		tap(SONGS, 1);
		assertEquals("Rain", text(R.id.songName));
		assertTrue(soundPlaying());
		SeekBar progress = view(R.id.PBar);
		progress.setProgress(30000);
		// setProgress alone is not a user change. The listener is called with fromUser true, as a
		// drag would call it, and 30000 ms shows as 0:30.
		shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 30000, true);
		assertEquals("0:30", text(R.id.nowTime));
		mat.run(100);
		// The newest player is the one playing Rain. The 100 ms run after the seek is why
		// positions up to 31000 are allowed.
		int position = players.get(players.size() - 1).getCurrentPosition();
		assertTrue(position + "", position >= 30000 && position < 31000);
	}

	/** Plays the first song and sets the sleep timer to its first time, 15 minutes. */
	private Spinner playWithTheSleepTimerOn() {
		startConnected();
		openTab(MUSIC);
		tap(SONGS, 0);
		mat.run(2000);
		Spinner timer = view(R.id.sleepTimerSpinner);
		timer.setSelection(1);
		// The listener is invoked by hand with position 1, as the user's pick would invoke it,
		// because setSelection only sets the widget state.
		timer.getOnItemSelectedListener().onItemSelected(timer, null, 1, 1);
		return timer;
	}

	@Test
	public void theSleepTimerStopsTheMusicAndTurnsItselfOff() {
		Spinner timer = playWithTheSleepTimerOn();
		// At 14 minutes the song is still playing. The next 61 seconds bring the total to 901 s,
		// past the 900 s of the 15-minute timer.
		mat.run(14 * 60000);
		assertTrue(soundPlaying());
		mat.run(61000);
		assertFalse(soundPlaying());
		// When the timer fires it also resets its spinner to Off.
		assertEquals("Off", timer.getSelectedItem().toString());
	}

	@Test
	public void aPausedSongStaysPausedWhenTheSleepTimerEnds() {
		Spinner timer = playWithTheSleepTimerOn();
		click(R.id.ButtonPause);
		// back on the Music tab, the bar is set to where the song was paused
		openTab(HOME);
		openTab(MUSIC);
		// Sixteen minutes passes the timer's 15, and the pause must still hold afterwards.
		mat.run(16 * 60000);
		assertFalse(soundPlaying());
		assertTrue(buttonShows(R.drawable.s_play));
	}

	@Test
	public void recordsAClipAndSavesItUnderItsName() throws Exception {
		startConnected();
		audioFile("Music/BabyMat/files/stories/Lullaby.amr");
		openTab(MUSIC);
		click(R.id.ButtonRecord);
		// The ViewSwitcher's second child is the recording screen; child 0 is the list.
		assertEquals(1, ((ViewSwitcher) view(R.id.music_fragment_container)).getDisplayedChild());
		mat.run(2000);
		// Two seconds of mat time make the timer read 00:02, and the sound bar stays at its lowest
		// level.
		assertEquals("00:02", text(R.id.textRecordingTime));
		assertTrue(shows(R.id.soundBar, R.drawable.soundlevel_0));

		click(R.id.btnRecordStop);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The save dialog's view is the name field itself.
		EditText name = (EditText) shadowOf(ask).getView();
		name.setText("Lullaby");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(500);
		// the name is taken: asked again
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("That name is taken. Please choose another.", shadowOf(again).getMessage().toString());
		((EditText) shadowOf(again).getView()).setText("Story");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(1000);
		assertEquals(0, ((ViewSwitcher) view(R.id.music_fragment_container)).getDisplayedChild());
		// Saved with the .amr extension in the stories folder, the same folder the recordings
		// group lists.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/BabyMat/files/stories/Story.amr").exists());
		assertTrue(items(RECORDINGS).contains("Story.amr"));

		// a blank name keeps the time stamp the clip was recorded under
		click(R.id.ButtonRecord);
		mat.run(1000);
		click(R.id.btnRecordStop);
		// Positive is pressed with the name field left empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(1000);
		// The edit row, Lullaby.amr, Story.amr and the new clip make 4. The new clip's name is
		// year-month-day, an underscore, then hours, minutes and seconds.
		assertEquals(4, items(RECORDINGS).size());
		assertTrue(items(RECORDINGS).get(3).matches("\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.amr"));
	}

	@Test
	public void renamesAndDeletesARecordingFromTheEditList() throws Exception {
		startConnected();
		File clip = audioFile("Music/BabyMat/files/stories/Clip.amr");
		openTab(MUSIC);
		// The edit button on the group's first child turns on edit mode; child 1 is then the
		// Clip.amr row with its rename and delete buttons.
		item(RECORDINGS, 0).findViewById(R.id.btnEdit).performClick();
		mat.run(500);
		item(RECORDINGS, 1).findViewById(R.id.btnRename).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView().findViewById(R.id.title)).setText("Bedtime");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(1000);
		File renamed = new File(clip.getParentFile(), "Bedtime.amr");
		assertTrue(renamed.exists() && !clip.exists());
		assertEquals("[Bedtime.amr]", items(RECORDINGS).subList(1, items(RECORDINGS).size()).toString());

		item(RECORDINGS, 1).findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(1000);
		assertFalse(renamed.exists());
		// Only the edit row is left once the one recording is gone.
		assertEquals(1, items(RECORDINGS).size());
	}
}
