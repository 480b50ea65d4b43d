/*
 * Settings screen for what a popup message reveals: name and message, name only, or nothing. The
 * choice is stored as an int under POPUP_MESSAGE_DISPLAY_MODE in the private "dontalk"
 * preferences. init reads it, gives the matching indicator the on background and gives the other
 * two the off one. Tapping one of the three frames writes the new value, commits it, notifies the
 * callback and runs init again to redraw the indicators. mDestroyed, set in onDestroy, makes the
 * back button, init and clicks return early once the fragment is gone.
 */
package com.melrevik.dontalk2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.ImageUtils;

public class PopupMessageDisplayFragment extends Fragment implements View.OnClickListener {

	
	/**
	 * Preference key, also written by PopupMessagePauseMessageDisplayFragment, so both screens
	 * share one setting.
	 */
	public static final String POPUP_MESSAGE_DISPLAY_MODE = "PopupMessageDisplayMode";

	/**
	 * Mode values run from 0 to 2; this one is the default when nothing is stored.
	 */
	public static final int POPUP_MESSAGE_DISPLAY_MODE_NAME_AND_MESSAGE = 0;

	public static final int POPUP_MESSAGE_DISPLAY_MODE_NAME				= 1;

	public static final int POPUP_MESSAGE_DISPLAY_MODE_ALL_HIDE			= 2;
	
	/**
	 * Cached copy of the stored mode, read again on each init.
	 */
	private int mPopupDisplayMode = POPUP_MESSAGE_DISPLAY_MODE_NAME_AND_MESSAGE; 

	private View mBtnBack;

	private View mNameAndMessageFrame;

	private View mNameFrame;

	private View mAllHideFrame;

	private View mBtnNameAndMessage;

	private View mBtnName;

	private View mBtnAllHide;

	private TextView mTitle;

	public interface IOnPopupMessageDisplayFragmentCallBack {

		public void onModeChanged();

	}

	/**
	 * False from onCreate, true after onDestroy.
	 */
	private boolean mDestroyed;

	private IOnPopupMessageDisplayFragmentCallBack mCallBack;

	public void setIOnPopupMessageDisplayFragmentCallback(IOnPopupMessageDisplayFragmentCallBack callback) {
		mCallBack = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDestroyed = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.popupmessage_display, container, false);

		mTitle = (TextView) v.findViewById(R.id.tv_dontalk_title_bar_text);
		mTitle.setText(getString(R.string.dontalk_setting_popupmessage_display_contents));
		
		mBtnBack = v.findViewById(R.id.view_dontalk_title_bar_back);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mDestroyed) {
					return;
				}
				
				getFragmentManager().popBackStack();
			}
		});

		mNameAndMessageFrame = v.findViewById(R.id.ll_popupmessage_display_name_and_message_frame);
		mNameAndMessageFrame.setOnClickListener(this);

		mNameFrame = v.findViewById(R.id.ll_popupmessage_display_name_frame);
		mNameFrame.setOnClickListener(this);

		mAllHideFrame = v.findViewById(R.id.ll_popupmessage_display_all_hide_frame);
		mAllHideFrame.setOnClickListener(this);

		mBtnNameAndMessage = v.findViewById(R.id.v_popupmessage_display_name_and_message_btn);
		mBtnName = v.findViewById(R.id.v_popupmessage_display_name_btn);
		mBtnAllHide = v.findViewById(R.id.v_popupmessage_display_all_hide_btn);

		// The description view is made visible only on Android 8.0 (API 26) and later; earlier
		// versions keep the layout's own visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			View view = v.findViewById(R.id.ll_popupmessage_display_description);
			view.setVisibility(View.VISIBLE);
		}
		
		// Runs after all three indicator views are found, since init sets their backgrounds.
		init();
		
		return v;
	}

	private void init() {
		if (getActivity() == null || mDestroyed) {
			return;
		}

		// A missing key reads as 0, name and message.
		mPopupDisplayMode = getActivity().getSharedPreferences("dontalk", Context.MODE_PRIVATE)
				.getInt(POPUP_MESSAGE_DISPLAY_MODE, POPUP_MESSAGE_DISPLAY_MODE_NAME_AND_MESSAGE);
		// A stored 1, for example, turns on mBtnName and turns off the other two; a value outside
		// 0 to 2 matches no case and leaves the backgrounds as they are.
		switch (mPopupDisplayMode) {
		case POPUP_MESSAGE_DISPLAY_MODE_NAME_AND_MESSAGE:
			ImageUtils.setBackground(mBtnNameAndMessage, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_on));
			ImageUtils.setBackground(mBtnName, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_off));
			ImageUtils.setBackground(mBtnAllHide, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_off));
			break;
		case POPUP_MESSAGE_DISPLAY_MODE_NAME:
			ImageUtils.setBackground(mBtnNameAndMessage, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_off));
			ImageUtils.setBackground(mBtnName, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_on));
			ImageUtils.setBackground(mBtnAllHide, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_off));
			break;

		case POPUP_MESSAGE_DISPLAY_MODE_ALL_HIDE:
			ImageUtils.setBackground(mBtnNameAndMessage, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_off));
			ImageUtils.setBackground(mBtnName, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_off));
			ImageUtils.setBackground(mBtnAllHide, getActivity().getResources().getDrawable(R.drawable.friend_btn_s_on));
			break;
		}

		return;
	}

	@Override
	public void onClick(View v) {

		if (getActivity() == null || mDestroyed) {
			return;
		}

		SharedPreferences.Editor preference = getActivity().getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
		
		// An id other than the three frames puts nothing, but the commit, callback and init below
		// still run.
		switch( v.getId() ) {
		case R.id.ll_popupmessage_display_name_and_message_frame:
			preference.putInt(POPUP_MESSAGE_DISPLAY_MODE, POPUP_MESSAGE_DISPLAY_MODE_NAME_AND_MESSAGE);
			break;

		case R.id.ll_popupmessage_display_all_hide_frame:
			preference.putInt(POPUP_MESSAGE_DISPLAY_MODE, POPUP_MESSAGE_DISPLAY_MODE_ALL_HIDE);
			break;

		case R.id.ll_popupmessage_display_name_frame:
			preference.putInt(POPUP_MESSAGE_DISPLAY_MODE, POPUP_MESSAGE_DISPLAY_MODE_NAME);
			break;
		}

		// commit writes before returning, so the callback and init below read the new mode.
		preference.commit();
		
		if (mCallBack != null) {
			mCallBack.onModeChanged();
		}

		// Redraws the indicators from the value just stored.
		init();
	}

}
