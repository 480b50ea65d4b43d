/*
 * One tile in the chat room background chooser: it inflates its layout, paints itself from a
 * ChatRoomBackgroundItem, and shows a check mark when selected. setBackgroundItem stores the item
 * and redraws the tile. setSelect toggles the mark and the flag that isSelected reports.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.ImageUtils;

public class ChatRoomBackgroundItemView extends RelativeLayout {

	ChatRoomBackgroundItem mItem;
	View mCheckView ;
	boolean mIsChecked = false;
	
	public ChatRoomBackgroundItemView(Context context) {
		super(context);
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dontalk_chatroom_background_item_view, this, true);
		mCheckView = this.findViewById(R.id.view_dontalk_chatroom_background_item_check) ;
	}
	
	public void setBackgroundItem(ChatRoomBackgroundItem item) {
		mItem = item;
		updateLayout();
	}
	
	public ChatRoomBackgroundItem getBackgroundItem() {
		return mItem;
	}
	
	void updateLayout() {
		// A null item, a missing color or thumbnail, or any type other than 0 or 1 leaves the
		// current background unchanged.
		if (mItem == null)
			return;
		
		if (mItem.getType() == 0) { // Color
			if(mItem.getColor() == null)
				return;

			// An unparsable color string is swallowed and the previous background stays.
			try {
				this.setBackgroundColor(Color.parseColor(mItem.getColor()));
			} catch (Exception e) {
			}
		} else if (mItem.getType() == 1) { // Pattern
			if(mItem.getResourceThumb() == null)
				return;

			try {
				BitmapDrawable bd = DontalkTheme.getThemeChatroomBackgroundPattern(getContext(), mItem.getResourceThumb());
				// A null pattern drawable is skipped instead of clearing the background.
				if (bd != null) {
					ImageUtils.setBackground(this, bd);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public void setSelect(boolean b) {
		mIsChecked = b;
		if(b)
			mCheckView.setVisibility(View.VISIBLE) ;
		else
			mCheckView.setVisibility(View.GONE) ;
	}
	
	@Override
	public boolean isSelected() {
		return mIsChecked;
	}

}
