/*
 * Previews a chat-room background before the user accepts it: a bitmap, a color string or a
 * drawable, with a sample talk layout drawn over it. The caller sets these values and the callback
 * before the view is created. onViewCreated applies them or, if no background was given, reports
 * cancel and pops itself. Both buttons report through the callback and pop the back stack.
 * mCallbackDone stops onDetach from adding an onCancel after a button or the empty case has
 * already reported one. mDetatched makes clicks that arrive after detach do nothing.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomBackgroundItem;
import com.melrevik.dontalk2.tools.ChatroomBackgroundTalkLayout;
import com.melrevik.dontalk2.tools.ImageUtils;

public class ChatroomBackgroundConfirmFragment extends Fragment{
	
	public interface IOnChatroomBackgroundConfirm
	{
		public void onCancel();
		public void onConfirm();
	};
	
	IOnChatroomBackgroundConfirm mCallback = null;
	public void setOnChatroomBackgroundConfirm(IOnChatroomBackgroundConfirm callback)
	{
		mCallback = callback;
	}
	/**
	 * These values are held only in fields, not in arguments or saved state. A fragment that the
	 * system recreates therefore finds them null and takes the cancel path in onViewCreated.
	 */
	Bitmap mImageBitmap;
	BitmapDrawable mDrawable;
	String mColorValue;
	
	boolean mDetatched = false;
	boolean mCallbackDone = false;
	
	private String mTextColor;
	private ChatRoomBackgroundItem mItem;
	ChatroomBackgroundTalkLayout talkLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dontalk_chatroom_background_image_confirm, container, false);
		
		TextView property = (TextView) v.findViewById(R.id.tv_dontalk_title_bar_text);
		property.setText(getString(R.string.dontalk_chatroom_background_image_preview));
		// Setting even a null listener makes the root view clickable, so taps are consumed here
		// instead of reaching views behind the fragment.
		v.setOnClickListener(null);

		LinearLayout linearlayout = (LinearLayout)v.findViewById(R.id.ll_dontalk_chatroom_background_color_select_talk_frame);

		talkLayout = new ChatroomBackgroundTalkLayout(getActivity());
		linearlayout.addView(talkLayout);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		// With nothing to preview, the fragment reports cancel and removes itself before any
		// buttons are wired.
		if(mImageBitmap == null && mColorValue == null && mDrawable == null)
		{
			mCallbackDone = true;
			if(mCallback != null)
				mCallback.onCancel();
			getFragmentManager().popBackStack();
			return;
		}
		
		setImageWithBitmap();
		
		getView().findViewById(R.id.btn_dontalk_chatroom_background_image_cancel)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mDetatched) return;
				
				mCallbackDone = true;
				if(mCallback != null)
					mCallback.onCancel();
				
				getFragmentManager().popBackStack();
			}
		});

		getView().findViewById(R.id.btn_dontalk_chatroom_background_image_confirm)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mDetatched) return;
				
				mCallbackDone = true;
				if(mCallback != null)
					mCallback.onConfirm();
				
				getFragmentManager().popBackStack();
			}
		});
		
		// An item's colors take precedence over mTextColor. Without an item, the text color
		// changes only when mTextColor was set. talkLayout is always non-null here because
		// onCreateView created it.
		if(mItem==null) {
			if(talkLayout!= null && mTextColor!= null)
								
				talkLayout.setTextColor(mTextColor);
			
		} else {
						
			talkLayout.setTextColor(mItem);
			
		}
		
	}
	
	@Override
	public void onDetach() {		
		super.onDetach();
		
		mDetatched = true;
		
		if(mCallback != null && !mCallbackDone)
			mCallback.onCancel();
	}
	
	@Override
	public void onResume() {

		super.onResume();

		// Redraws the sample talk layout each time the fragment comes back to the foreground.
		if(talkLayout!= null)
			talkLayout.updateView();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Resetting both flags lets a reattached instance handle clicks and report its result
		// again.
		mDetatched = false;
		mCallbackDone = false;
		super.onAttach(activity);
	}
	
	public void setImageBitmap(Bitmap bitmap)
	{
		mImageBitmap = bitmap;
	}
	
	public void setColorValue(String strColor)
	{
		mColorValue = strColor;
	}
	
	public void setDrawable(BitmapDrawable drawable)
	{
		mDrawable = drawable;
	}
	
	public void setTextColor(String textcolor) {
		mTextColor = textcolor;
	}
	
	public void setChatroomBackgroundItem(ChatRoomBackgroundItem item) {
		mItem = item;
	}
	
	/**
	 * Only one source is shown, in priority order: bitmap, then color, then drawable. For example,
	 * with both a bitmap and a color set, only the bitmap appears.
	 */
	void setImageWithBitmap()
	{
		ImageView imageView = (ImageView) getView().findViewById(R.id.iv_dontalk_chatroom_background_image);
		imageView.setVisibility(View.VISIBLE);
		
		if(mImageBitmap != null)
		{
			imageView.setImageBitmap(mImageBitmap);
		}
		else if(mColorValue != null)
		{
			// Color.parseColor accepts forms such as "#FF0000" (red) and throws
			// IllegalArgumentException for an unrecognized string.
			int color = Color.parseColor(mColorValue);
			imageView.setBackgroundColor(color);
		}
		else if(mDrawable != null)
		{
			ImageUtils.setBackground(imageView, mDrawable);
		}
	}
}
