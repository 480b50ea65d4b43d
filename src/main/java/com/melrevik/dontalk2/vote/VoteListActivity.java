/*
 * Shows the votes of one chat room in a single list, with ongoing votes followed by completed
 * ones. onCreate reads the room index from the intent and calls requestVoteList, which asks
 * ChatRoomsManager for both lists. The async result refills mVoteList and mCompletedVoteList,
 * which VoteListAdapter reads directly as one sequence. Tapping a row opens VoteDetailActivity for
 * a result, and RESULT_OK triggers a reload. The add button and the empty-state button open
 * VoteGenerateFragment over the content, and its callbacks open the new vote's details or reload
 * the list.
 */
package com.melrevik.dontalk2.vote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.VoteAPIResponse;
import com.melrevik.dontalk2.domains.VoteInfo;

import java.util.ArrayList;
import java.util.List;

public class VoteListActivity extends BaseFragmentActivity {
	/**
	 * Matched in onActivityResult so that only detail screens started from here cause a reload.
	 */
	public static final int VOTE_DETAIL_REQUEST_CODE = 1000;
	public static final String VOTE_PARAM_ROOMIDX = "roomIdx";
	
	View mProgressBar = null;
	ListView mListView = null;
	VoteListAdapter mAdapter = null;
	View mEmptyLayout = null;
	String mRoomIdx = null;
	/**
	 * Set in onDestroy so a list response arriving afterwards touches no views.
	 */
	boolean mDestroyed = false;
	/**
	 * Both lists are owned here and read by the adapter; they change only in the list response
	 * callback, right before notifyDataSetChanged.
	 */
	List<VoteInfo> mVoteList = new ArrayList<>();
	List<VoteInfo> mCompletedVoteList = new ArrayList<>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.dongwon_vote_list_activity);
		
		this.mProgressBar = findViewById(R.id.custom_progressbar);
		
		TextView title = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
		title.setText(R.string.dongwon_vote);
		
		View goBackButton = findViewById(R.id.view_dontalk_title_bar_back);
		goBackButton.setVisibility(View.VISIBLE);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When Global.canClick() returns false the tap is ignored.
				if( !Global.canClick() ) {
					return;
				}
				
				finish();
			}
		});
		
		Intent intent = getIntent();
		mRoomIdx = intent.getStringExtra(VOTE_PARAM_ROOMIDX);
		
		View iconView = findViewById(R.id.view_dontalk_title_bar_menu_icon);
		iconView.setBackgroundResource(R.drawable.com_ic_add_selector);
		View makeButton = findViewById(R.id.view_dontalk_title_bar_menu);
		makeButton.setVisibility(View.VISIBLE);
		makeButton.setOnClickListener(mMakeVoteClickListener);
		
		mListView = (ListView)findViewById(R.id.lv_dongwon_vote_list);
		mAdapter = new VoteListAdapter();
		mListView.setAdapter(mAdapter);
		mEmptyLayout = findViewById(R.id.ll_dongwon_vote_list_empty_layout);
		View emptyMakeButton = findViewById(R.id.tv_dongwon_vote_list_empty_make);
		emptyMakeButton.setOnClickListener(mMakeVoteClickListener);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VoteInfo voteInfo = mAdapter.getItem(position);
				// Rows without a vote index cannot open details and are skipped.
				if (voteInfo == null || voteInfo.getVoteIdx() == null) {
					return;
				}
				
				String voteIdx = voteInfo.getVoteIdx();
				String roomIdx = voteInfo.getRoomIdx();
				// No VoteInfo is passed, so the detail screen gets only the two indexes.
				showVoteDetail(voteIdx, roomIdx, null);
			}
		});

		requestVoteList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VOTE_DETAIL_REQUEST_CODE) {
			// Any other result code leaves the current list as it is.
			if (resultCode == Activity.RESULT_OK) {
				requestVoteList();
			}
		}	
	}
	
	void showVoteDetail(String voteIdx, String roomIdx, VoteInfo voteInfo) {
		Intent intent = new Intent(VoteListActivity.this, VoteDetailActivity.class);
		intent.putExtra("roomIdx", roomIdx);
		intent.putExtra("voteIdx", voteIdx);
		// The full VoteInfo is attached only by the vote-generation callback, which already holds
		// the new vote.
		if (voteInfo != null) {
			intent.putExtra("voteInfo", voteInfo);
		}
		startActivityForResult(intent, VOTE_DETAIL_REQUEST_CODE);
	}
	
	@Override
	public void onDestroy() {
		// Set before super.onDestroy so the flag is already up for any later callback.
		this.mDestroyed = true;

		super.onDestroy();
	}
	
	void requestVoteList() {
		// Without a room index nothing is requested and the progress bar stays as it is.
		if (mRoomIdx == null) {
			return;
		}
		
		mProgressBar.setVisibility(View.VISIBLE);
		ChatRoomsManager.inst(VoteListActivity.this).reqGetRoomVoteList(VoteListActivity.this, mRoomIdx, new ChatRoomsManager.ResponseWithVoteAPIResponse() {
			@Override
			public void onResult(boolean bSuccess, VoteAPIResponse response) {
				if( mDestroyed ) {
					return;
				}
				mProgressBar.setVisibility(View.GONE);
				
				// The lists are cleared before refilling so that repeated reloads replace entries
				// instead of appending duplicates.
				mVoteList.clear();
				mCompletedVoteList.clear();
				
				if (response.getVoteList() != null) {
					mVoteList.addAll(response.getVoteList());
				}
				if (response.getCompletedVoteList() != null) {
					mCompletedVoteList.addAll(response.getCompletedVoteList());
				}
				
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				
				// The list and the empty layout are toggled against each other; exactly one of
				// them is visible after each response.
				if (mVoteList.size() + mCompletedVoteList.size() > 0) {
					mListView.setVisibility(View.VISIBLE);
					mEmptyLayout.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.GONE);
					mEmptyLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Positions below mVoteList.size() map to ongoing votes, and the rest map into the completed
	 * list. With 2 ongoing and 3 completed votes, getCount is 5 and position 3 returns completed
	 * item 1.
	 */
	public class VoteListAdapter extends BaseAdapter {
		public VoteListAdapter() {
			
		}
		
		@Override
		public int getCount() {
			return mVoteList.size() + mCompletedVoteList.size();
		}
		
		@Override
		public VoteInfo getItem(int position) {
			if (position < mVoteList.size()) {
				return mVoteList.get(position);
			} else {
				return mCompletedVoteList.get(position - mVoteList.size());
			}
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are identified by position only.
			return 0;				
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so each call below sets the tag and the divider on every path
				// rather than relying on a fresh view.
				convertView = new VoteListItemView(VoteListActivity.this);
			}
			
			VoteListItemView itemView = (VoteListItemView)convertView;
			itemView.setVoteInfo(getItem(position));
			// Section headers go on the first ongoing row and on the first completed row. With 2
			// ongoing votes, positions 0 and 2 get tags. With no ongoing votes, position 0 equals
			// mVoteList.size() and gets the completed tag.
			if (position == 0 && mVoteList.size() > 0) {
				itemView.setTagText(getString(R.string.dongwon_vote_ongoing_vote));
			} else if (position == mVoteList.size()) {
				itemView.setTagText(getString(R.string.dongwon_vote_completed_vote));
			} else {
				itemView.setTagText(null);
			}
			
			// The last ongoing row hides its divider when a completed section follows, and the
			// last row overall gets a full-width divider. With 2 ongoing and 3 completed votes,
			// row 1 is hidden and row 4 is long. The long divider relies on setVoteInfo having
			// reset the margin just before.
			if (position == mVoteList.size() - 1 && mCompletedVoteList.size() > 0) {
				itemView.setDividerVisibility(View.GONE);
			} else {
				itemView.setDividerVisibility(View.VISIBLE);
				if (position == getCount() - 1) {
					itemView.setDividerLengthLong();
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Shared by the title-bar add button and the empty-state button.
	 */
	View.OnClickListener mMakeVoteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( !Global.canClick() ) {
				return;
			}
			
			VoteGenerateFragment fragment = new VoteGenerateFragment();
			if (mRoomIdx != null) {
				fragment.setRoomIdx(mRoomIdx);
			}
			fragment.setIOnVoteGenerateListener(new VoteGenerateFragment.IOnVoteGenerateListener() {
				@Override
				public void onVoteGenerated(VoteInfo voteInfo) {
					if (voteInfo == null) {
						return;
					}
					showVoteDetail(voteInfo.getVoteIdx(), voteInfo.getRoomIdx(), voteInfo);
					// The list is reloaded as well as opening details, so the new vote appears
					// when the user returns.
					requestVoteList();
				}
				
				@Override
				public void onVoteUpdated() {
					requestVoteList();
				}
			});
			// The fragment is added over android.R.id.content and put on the back stack, so Back
			// removes it and returns to this list.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "VoteGenerateFragment").addToBackStack("VoteGenerateFragment").commit();
		}
	};
}
