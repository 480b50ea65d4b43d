/*
 * Lets the user pick a chat room background from a grid of background items, previews the choice
 * on the screen body with a sample talk layout, and saves it in the "dontalk" SharedPreferences.
 * The key is "<room>_room_backgroundImage", where <room> is the intent's "roomIndex" or "def" when
 * it is absent. onCreate resolves the stored value to a grid position in mCurrentSelected and
 * calls setBackground for the first preview. Grid taps then change mCurrentSelected and the
 * preview. The confirm listener writes the chosen item's index and finishes. mCurrentSelected is
 * shared by the adapter, the click handler and the confirm listener.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.chatmanage.ChatRoomBackground;
import com.melrevik.dontalk2.chatmanage.ChatRoomBackgroundItem;
import com.melrevik.dontalk2.chatmanage.ChatRoomBackgroundItemView;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.ChatroomBackgroundTalkLayout;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.WrappingSlidingDrawer;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChatroomBackgroundSelectActivity extends BaseFragmentActivity {

	GridView mGridView;
	View mBackground;
	ImageView mBackgroundImageView;
	List<ChatRoomBackgroundItem> mBackgroundItemList;
	ChatroomBackgroundTalkLayout mTalkLayout;
	
	/**
	 * Position in mBackgroundItemList of the chosen item, or -1 when nothing is chosen or the
	 * room's own image file is being previewed; the adapter marks this position as selected.
	 */
	int mCurrentSelected = -1;
	/**
	 * Room index from the intent; null means the default setting, stored under the "def" prefix.
	 */
	String mRoomIdx = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dontalk_chatroom_background_color_select);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		mRoomIdx = intent.getStringExtra("roomIndex");
		
		TextView titleTextView = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
		titleTextView.setText(getString(R.string.bg_color));
		if (title != null) {
			titleTextView.setText(title);
		}
		
		mGridView = (GridView)findViewById(R.id.content_dontalk_chatroom_background_color_select);
		mBackground = (View)findViewById(R.id.rl_dontalk_chatroom_background_color_select_body);
		mBackgroundImageView = (ImageView)findViewById(R.id.iv_dontalk_chatroom_background_image);
		mBackgroundItemList = ChatRoomBackground.inst(this).getBackgroundList();
		// With no items, onCreate stops here, so mTalkLayout stays null and no listeners are set;
		// onResume checks for that.
		if (mBackgroundItemList == null || mBackgroundItemList.size() <= 0)
			return;
		LinearLayout talkLayoutFrame = (LinearLayout)findViewById(R.id.ll_dontalk_chatroom_background_color_select_talk_frame);
		mTalkLayout = new ChatroomBackgroundTalkLayout(this);
		talkLayoutFrame.addView(mTalkLayout);
		
		// Five columns in landscape and three in portrait; onConfigurationChanged repeats this on
		// rotation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mGridView.setNumColumns(5);
		}else{
			mGridView.setNumColumns(3);
		}
		final BackgroundSelectAdapter adapter = new BackgroundSelectAdapter(mBackgroundItemList);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long row) {
				if(v != null && v instanceof ChatRoomBackgroundItemView){
					mCurrentSelected = position;
					
					// Previews the tapped item on the body view without saving anything.
					setBackgroundAndTextColor(mBackgroundItemList.get(mCurrentSelected));
					
					// Redraws the cells so getView moves the selected mark to the new position.
					adapter.notifyDataSetChanged();//배경 목록 갱신
					
					TextView okTextView = (TextView)findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
					// Re-enables OK, which onCreate disables when nothing was chosen;
					// setOnClickListener also makes the view clickable again.
					okTextView.setEnabled(true);
					okTextView.setOnClickListener(mConfirmClickListener);
				}
			}
		});
		WrappingSlidingDrawer slidingDrawer = (WrappingSlidingDrawer)findViewById(R.id.slidingDrawer_dontalk_chatroom_background_color_select);
		slidingDrawer.open();
		
		// Rooms without an index read and write the shared "def" key.
		String _roomIdx = "def";
		if (mRoomIdx != null) {
			_roomIdx = mRoomIdx;
		}
		
		SharedPreferences hash = getSharedPreferences("dontalk", MODE_PRIVATE);
		String backImage = String.format("%s_room_backgroundImage", _roomIdx);
		HashMap<Integer, ChatRoomBackgroundItem> map = ChatRoomBackground.inst(this).getBackgroundHash();
		
		// The stored value is the item's getIndex(), not its grid position, so it goes through the
		// background hash to the item and then indexOf gives the position, or -1 if that item is
		// not in the list.
		if (hash.contains(backImage)) {
			int imageIdx = hash.getInt(backImage, 0);
			if (map.containsKey(imageIdx)) {
				ChatRoomBackgroundItem item = map.get(imageIdx);
				mCurrentSelected = mBackgroundItemList.indexOf(item);
			}
		}
		// The default screen falls back to the first item when no valid choice is stored.
		if ("def".equals(_roomIdx) && mCurrentSelected < 0) {
			mCurrentSelected = 0;
		}
		
		//배경 설정
		setBackground(_roomIdx, mBackgroundItemList, mCurrentSelected);
		
		final View backView = findViewById(R.id.view_dontalk_title_bar_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView okTextView = (TextView)findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		okTextView.setEnabled(true);
		okTextView.setText(getString(R.string.ok));
		okTextView.setVisibility(View.VISIBLE);
		okTextView.setOnClickListener(mConfirmClickListener);
		// With nothing chosen, OK stays disabled until a grid item is tapped, since the confirm
		// listener reads mBackgroundItemList at mCurrentSelected.
		if (mCurrentSelected < 0) {
			okTextView.setEnabled(false);
			okTextView.setClickable(false);
		}
	}

	/**
	 * Picks what to preview: a room's own image file comes first, then the given position, then
	 * for "def" the first item. For a room with no choice, it recurses once with "def" and the
	 * default's stored position, so the room previews the default background. Example: room "12"
	 * with no file and selectedIdx -1 calls setBackground("def", items, p), and p = -1 ends at
	 * items.get(0).
	 */
	void setBackground(String roomIdx, List<ChatRoomBackgroundItem> items, int selectedIdx) {
		String filename = String.format("%s_room_backgroundImage.jpg", roomIdx);
		if (ChatRoomsManager.inst(this).existChatroomBackgroundFile(this, roomIdx)) {
			ChatRoomBackgroundItem item = new ChatRoomBackgroundItem();
			// room's own image
			item.setType(2);
			item.setImageKey(roomIdx);
			
			setBackgroundAndTextColor(item);
			// Clears the selection so no grid cell is marked and OK starts disabled while the
			// room's own image is shown.
			mCurrentSelected = -1;
		} else {
			if (selectedIdx == -1) {
				if (roomIdx.equals("def")) {
					ChatRoomBackgroundItem item = items.get(0);
					setBackgroundAndTextColor(item);
				} else {
					int def = -1;
					SharedPreferences hash = getSharedPreferences("dontalk", MODE_PRIVATE);
					String backImage = String.format("%s_room_backgroundImage", "def");
					HashMap<Integer, ChatRoomBackgroundItem> map = ChatRoomBackground.inst(this).getBackgroundHash();
					if (hash.contains(backImage)) {
						int imageIdx = hash.getInt(backImage, 0);
						if (map.containsKey(imageIdx)) {
							ChatRoomBackgroundItem item = map.get(imageIdx);
							def = items.indexOf(item);
						}
					}
					
					setBackground("def", items, def);
				}
			} else {
				ChatRoomBackgroundItem item = items.get(selectedIdx);
				setBackgroundAndTextColor(item);
			}
		}
	}
	
	/**
	 * Deletes the room's own image file first, so existChatroomBackgroundFile no longer overrides
	 * the grid choice. It then saves the item's index under the room key with a synchronous
	 * commit, shows a toast, returns RESULT_OK and finishes.
	 */
	View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String _roomIdx = "def";
			if (mRoomIdx != null) {
				_roomIdx = mRoomIdx;
			}
			
			String imagePath = ChatRoomsManager.inst(ChatroomBackgroundSelectActivity.this).getChatroomBackgroundFilePath(ChatroomBackgroundSelectActivity.this, _roomIdx);
			File file = new File(imagePath);
			file.delete();
			
			ChatRoomBackgroundItem item = mBackgroundItemList.get(mCurrentSelected);
			SharedPreferences hash = getSharedPreferences("dontalk", MODE_PRIVATE);
			SharedPreferences.Editor edit = hash.edit();
			String backImage = String.format("%s_room_backgroundImage", _roomIdx);
			edit.putInt(backImage, item.getIndex());
			edit.commit();
			
			Toast.makeText(ChatroomBackgroundSelectActivity.this, 
					ChatroomBackgroundSelectActivity.this.getString(R.string.dontalk_chatroom_background_changed), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	};
	
	/**
	 * Binds each background item to a ChatRoomBackgroundItemView cell and marks the cell at
	 * mCurrentSelected.
	 */
	public class BackgroundSelectAdapter extends BaseAdapter {
		List<ChatRoomBackgroundItem> mList;
		public BackgroundSelectAdapter(List<ChatRoomBackgroundItem> list) {
			mList = list;
		}
	
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			ChatRoomBackgroundItemView view = null;
			// Reuses convertView only when it is a ChatRoomBackgroundItemView; otherwise it builds
			// a new one with the application context.
			if (convertView != null && convertView instanceof ChatRoomBackgroundItemView) {
				view = (ChatRoomBackgroundItemView)convertView;
			}
			
			if (view == null) {
				view = new ChatRoomBackgroundItemView(ChatroomBackgroundSelectActivity.this.getApplicationContext());
			}
			
			// Selection is set on every bind because a recycled cell still carries the state of
			// the position it showed before.
			if (mCurrentSelected == position) {
				view.setSelect(true);
			} else {
				view.setSelect(false);
			}
			view.setBackgroundItem(mList.get(position));
			
			int height; 
			// Cell height comes from Global.getPixels with 45 in landscape and 60 in portrait.
			if(ChatroomBackgroundSelectActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				height = Global.getPixels(getApplicationContext(), 45);
			} else {
				height = Global.getPixels(getApplicationContext(), 60);
			}
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			
			return view; 
		} 
	
		@Override 
		public int getCount() { 
			return mList.size();
		} 
		
		@Override 
		public Object getItem(int position) { 
			return mList.get(position); 
		} 
		
		@Override 
		public long getItemId(int position) { 
			return position; 
		}
	} 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (this.mGridView == null)
			return;
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.mGridView.setNumColumns(5);
		}else{
			this.mGridView.setNumColumns(3);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mTalkLayout != null) {
			mTalkLayout.updateView();
		}
	}
	
	/**
	 * Hides the image view first, so only a type 2 item whose file exists shows it. Type 0 parses
	 * a color string, type 1 loads a theme pattern and type 2 loads the room's image file. A parse
	 * or load exception is printed and leaves the previous background. A null color, resource or
	 * key returns before the text color step, while an unknown type still applies the text color.
	 */
	void setBackgroundAndTextColor(ChatRoomBackgroundItem item) {
		if (item == null)
			return;
		
		mBackgroundImageView.setVisibility(View.INVISIBLE);
		
		if (item.getType() == 0) {
			// color
			if (item.getColor() == null)
				return;
			try {
				mBackground.setBackgroundColor(Color.parseColor(item.getColor()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (item.getType() == 1) {
			// theme pattern
			if (item.getResource() == null)
				return;
			try {
				BitmapDrawable bg = DontalkTheme.getThemeChatroomBackgroundPattern(this, item.getResource());
				// A null pattern keeps whatever background the body already had.
				if (bg != null) {
					ImageUtils.setBackground(mBackground, bg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (item.getType() == 2) {
			// room's own image
			if (item.getImageKey() == null)
				return;
			try {
				String filename = item.getImageKey();
				String imagePath = ChatRoomsManager.inst(this).getChatroomBackgroundFilePath(this, filename);
				File file = new File(imagePath);
				
				if (file.exists()) {
					mBackgroundImageView.setVisibility(View.VISIBLE);
					mBackgroundImageView.setImageBitmap(ImageUtils.getBitmapFromFilePath(this, file.getAbsolutePath()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (item.getTextColor() != null) {
			try {
				// Applies the item's text color to the sample talk layout.
				mTalkLayout.setTextColor(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
