/*
 * Offers the same three popup display modes as PopupMessageDisplayFragment but does not show the
 * current one. A tap stores the chosen mode under that class's key in the "dontalk" preferences,
 * commits it, notifies the callback and pops this fragment off the back stack. mDetached, set by
 * onAttach and onDetach, stops clicks once the activity is gone.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;

public class PopupMessagePauseMessageDisplayFragment extends Fragment implements View.OnClickListener {

	public interface IOnPopupMessagePauseMessageDisplayFragmentCallback {
		
		public void onChanged();
	}
	
	private IOnPopupMessagePauseMessageDisplayFragmentCallback mCallback;
	
	/**
	 * True after onDetach, when getActivity() no longer supplies the preferences; onAttach resets
	 * it.
	 */
	private boolean mDetached;
	
	public void setIOnPopupMessagePauseMessageDisplayFragmentCallback(IOnPopupMessagePauseMessageDisplayFragmentCallback callback) {
		mCallback = callback;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mDetached = false;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		mDetached = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.dontalk_message_popup_message_pause_message_display, container, false);

		v.findViewById(R.id.ll_dontalk_popupmessage_display_name_and_message).setOnClickListener(this);
		v.findViewById(R.id.ll_dontalk_popupmessage_display_name).setOnClickListener(this);
		v.findViewById(R.id.ll_dontalk_popupmessage_display_all_hide).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped when Global.canClick() is false or the fragment is detached.
		if (!Global.canClick() || mDetached) {
			return;
		}
		
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
		// Each frame maps to one mode constant; an unknown id writes nothing but still commits,
		// notifies and closes.
		switch (v.getId()) {
		case R.id.ll_dontalk_popupmessage_display_name_and_message:
			editor.putInt(PopupMessageDisplayFragment.POPUP_MESSAGE_DISPLAY_MODE, PopupMessageDisplayFragment.POPUP_MESSAGE_DISPLAY_MODE_NAME_AND_MESSAGE);
			break;
		case R.id.ll_dontalk_popupmessage_display_name:
			editor.putInt(PopupMessageDisplayFragment.POPUP_MESSAGE_DISPLAY_MODE, PopupMessageDisplayFragment.POPUP_MESSAGE_DISPLAY_MODE_NAME);
			break;
		case R.id.ll_dontalk_popupmessage_display_all_hide:
			editor.putInt(PopupMessageDisplayFragment.POPUP_MESSAGE_DISPLAY_MODE, PopupMessageDisplayFragment.POPUP_MESSAGE_DISPLAY_MODE_ALL_HIDE);
			break;
		}
		editor.commit();
		
		if (mCallback != null) {
			mCallback.onChanged();
		}
		
		// Closes the screen after every click that passes the guard, so the user goes back to the
		// previous screen with the choice saved.
		getFragmentManager().popBackStack();
	}

}
