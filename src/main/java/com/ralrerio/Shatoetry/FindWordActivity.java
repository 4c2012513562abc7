/*
 * Shows a filterable list of words passed in by intent and reports the chosen word to the main
 * activity. Words and their ids arrive as two parallel lists. A "get more words" entry goes first,
 * and a map from word text to id resolves clicks even after filtering moves rows. A click sets
 * either a pending word id or a pending in-app purchase, then the activity finishes with
 * RESULT_OK.
 */
package com.ralrerio.Shatoetry;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetor.android.BaseManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FindWordActivity extends ListActivity
{
	public static final String WORD_LIST_EXTRA = "WordList";
	public static final String WORD_ID_LIST_EXTRA = "WordIDList";
	public static final String GET_MORE_WORDS = "*** GET MORE WORDS ***";

	private ArrayList<String> mWordList = null;
	/**
	 * Keyed by word text; if a word appears twice, the later id replaces the earlier one.
	 */
	private HashMap<String, Integer> mWordIDMap = null;
	private ArrayAdapter<String> mListAdapter = null;
	private EditText mFilterText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filterable_listview);

		mWordIDMap = new HashMap<>();
		mWordList = this.getIntent().getStringArrayListExtra(WORD_LIST_EXTRA);
		ArrayList<Integer> wordIDList = this.getIntent().getIntegerArrayListExtra(WORD_ID_LIST_EXTRA);

		// Both lists get the sentinel at index 0 so they stay aligned; the id list must be at
		// least as long as the word list, or the loop below throws.
		mWordList.add(0, GET_MORE_WORDS);
		wordIDList.add(0, ShatoetryActivity.INVALID_WORD_ID);

		int numWords = mWordList.size();
		String curWord;
		Integer curID;
		for (int curIdx = 0; curIdx < numWords; curIdx++)
		{
			curWord = mWordList.get(curIdx);
			curID = wordIDList.get(curIdx);
			mWordIDMap.put(curWord, curID);
		}

		mFilterText = (EditText) this.findViewById(R.building_list.search_box);
		mFilterText.addTextChangedListener(mFilterTextWatcher);

		// Manually create the ListAdapter for this view
		mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mWordList);
		this.setListAdapter(mListAdapter);
	}

	private TextWatcher mFilterTextWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			mListAdapter.getFilter().filter(s);
		}

	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Detaches the watcher added in onCreate so it no longer calls into the adapter.
		mFilterText.removeTextChangedListener(mFilterTextWatcher);
	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id)
	{
		// Looks up the id by displayed text, not by position, because filtering changes which row
		// sits at each position.
		String selectedWord = ((TextView) view).getText().toString();
		Integer stringID = mWordIDMap.get(selectedWord);

		Log.d("FindWordActivity", "selected word: " + selectedWord);
		if (!GET_MORE_WORDS.equals(selectedWord))
		{
			((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).setPendingWordID(stringID);
		}
		else
		{
			((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).setPendingIAP();
		}

		this.setResult(RESULT_OK);
		finish();
	}
}
