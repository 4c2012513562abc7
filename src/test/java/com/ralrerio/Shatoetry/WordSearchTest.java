/*
 * Checks the word search screen. The game starts FindWordActivity with words and their ids. The
 * list shows GET_MORE_WORDS above the words, and a filter narrows it. The picked row reaches the
 * engine either as handleSelectedWord with the word's id or, for the top row, as handlePendingIAP.
 * pickFirstRow plays the lifecycle by hand: the game is paused and stopped while the search is up,
 * then restarted, given the result and resumed.
 */
package com.ralrerio.Shatoetry;

import static com.ralrerio.Shatoetry.host.Host.engineLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrerio.Shatoetry.host.Host;
import com.ralrerio.Shatoetry.host.ShatoetryTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(ShatoetryTestRunner.class)
public class WordSearchTest
{
	// Opens the word search, filters it, picks the first row left and returns to the game
	private static void pickFirstRow(String filter, int expectedRows, String expectedWord) throws Exception
	{
		ShatoetryActivity main = Host.launch();
		// Words and ids are parallel lists: rose pairs with 6, which is why picking rose logs
		// handleSelectedWord(6).
		ShatoetryActivity.startWordSearch(new ArrayList<>(List.of("moon", "rose", "river")), new ArrayList<>(List.of(5, 6, 7)));
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ShatoetryActivity.FIND_WORD_ACTIVITY_RESULT, request.requestCode);
		Host.controller.pause().stop();

		FindWordActivity search = Robolectric.buildActivity(FindWordActivity.class, request.intent).setup().get();
		ListView list = search.getListView();
		assertEquals(FindWordActivity.GET_MORE_WORDS, list.getAdapter().getItem(0));
		// Three words plus the top row make four.
		assertEquals(4, list.getAdapter().getCount());
		((EditText) search.findViewById(R.building_list.search_box)).setText(filter);
		// waitFor idles until the filtered count matches, rather than assuming the filter applies
		// at once.
		Host.waitFor(() -> list.getAdapter().getCount() == expectedRows);
		// populateItems creates the row views so the click has something to land on.
		shadowOf(list).populateItems();
		assertEquals(expectedWord, list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);

		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Host.controller.restart();
		// The result arrives between restart and resume, as Android delivers it.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		Host.controller.resume();
	}

	@Test
	public void pickedWordReachesTheEngineWhenTheGameResumes() throws Exception
	{
		pickFirstRow("ro", 1, "rose");

		assertTrue(engineLog().contains("handleSelectedWord(6)"));
		assertFalse(engineLog().contains("handlePendingIAP()"));
	}

	@Test
	public void topRowAsksTheEngineForMoreWords() throws Exception
	{
		// This filter matches only the top row and none of the three words.
		pickFirstRow("*** GET", 1, FindWordActivity.GET_MORE_WORDS);

		assertTrue(engineLog().contains("handlePendingIAP()"));
		assertFalse(engineLog().toString().contains("handleSelectedWord"));
	}
}
