/*
 * Shows a chat-room menu that slides in from the right over an area sized from the fragment's
 * arguments, and reports the user's choice through a callback. onCreateView copies the argument
 * Bundle into fields. onViewCreated finds the four menu rows and two state icons, then positions
 * the frame and picks the icons. Each row builds a result Bundle holding an action string and the
 * room position and passes it to popbackStack, which plays a slide-out and only when it ends pops
 * the fragment and delivers that Bundle. onDestroy calls onFinish whenever a callback is set.
 */
package com.melrevik.dontalk2.popupfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;

public class ChattingPopupMenuFragment extends Fragment implements OnKeyListener{

	/**
	 * onResult gets either a Bundle with "action" and "pos" or null when the background is tapped;
	 * onFinish is sent from onDestroy.
	 */
	public interface IOnChattingPopupMenuFragmentCallback{
		public void onFinish();
		public void onResult(Bundle bundle);
	}
	
	/**
	 * Every call site checks mCallback for null, so until this is set, choices close the menu but
	 * report nothing.
	 */
	public void setIOnChattingPopupmenuFragmentCallback(IOnChattingPopupMenuFragmentCallback callback){
		mCallback = callback;
	}
	
	IOnChattingPopupMenuFragmentCallback mCallback;
	
	LinearLayout menuFrame;

	/**
	 * posY, width and height only feed initMenuFrame; roomPos is echoed back as "pos" in every
	 * result Bundle.
	 */
	int posY = 0;
	int width = 0;
	int height = 0;
	int roomPos;
	
	/**
	 * These only choose which icon updateView shows; the fragment never flips them, so toggling is
	 * left to whoever handles the "fav" and "alarm" results.
	 */
	boolean bFav = false;
	boolean bAlarm = false;
	
	LinearLayout btnFavorite; 
	LinearLayout btnAlarm; 
	LinearLayout btnNameEdit;
	LinearLayout btnExit;
	
	ImageView imgFavorite;
	ImageView imgAlarm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dontalk_chattingroom_menu_view, container, false);
		// Clicks on the root view, outside the clickable rows, go to clickBack and close the menu.
		view.setOnClickListener(backListener);

		// The fragment must be created with arguments; a missing int key reads as 0 and a missing
		// boolean as false.
		Bundle bundle = getArguments();
		posY = bundle.getInt("y");
		width = bundle.getInt("parentWidth");
		height = bundle.getInt("parentHeight");
		roomPos = bundle.getInt("pos");
		bFav = bundle.getBoolean("fav");
		bAlarm = bundle.getBoolean("alarm");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getView() only returns the view after onCreateView has returned it, so lookups happen
		// here and not there.
		menuFrame = (LinearLayout)getView().findViewById(R.id.ll_dontalk_chattingroom_menu_view_menu);
		
		btnFavorite = (LinearLayout)getView().findViewById(R.id.ll_dontalk_chattingroom_menu_view_favorite); 
		btnAlarm = (LinearLayout)getView().findViewById(R.id.ll_dontalk_chattingroom_menu_view_alarm); 
		btnNameEdit = (LinearLayout)getView().findViewById(R.id.ll_dontalk_chattingroom_menu_view_name_edit);
		btnExit = (LinearLayout)getView().findViewById(R.id.ll_dontalk_chattingroom_menu_view_exit);
		
		imgFavorite = (ImageView)getView().findViewById(R.id.iv_dontalk_chattingroom_menu_view_favorite_img);
		imgAlarm = (ImageView)getView().findViewById(R.id.iv_dontalk_chattingroom_menu_view_alarm_img);
		
		btnFavorite.setOnClickListener(btnFavoriteListener);
		btnAlarm.setOnClickListener(btnAlarmListener);
		btnNameEdit.setOnClickListener(btnNameEditListener);
		btnExit.setOnClickListener(btnExitListener);
		
		initMenuFrame();
		updateView();
	}

	
	/**
	 * The frame's left margin and its width cut use the same Global.getPixels(activity, 79) value,
	 * so its right edge meets the parent's: with parentWidth 1080 and a value of 237 the frame is
	 * 843 wide. The cast requires the frame's parent to be a LinearLayout.
	 */
	public void initMenuFrame(){
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)menuFrame.getLayoutParams();
		param.width = width - Global.getPixels(getActivity(), 79);
		param.height = height;
		param.leftMargin = Global.getPixels(getActivity(), 79);
		param.topMargin = posY;
		menuFrame.setLayoutParams(param);
		
		// setAnimation rather than startAnimation, so the slide-in begins when the frame is first
		// drawn.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		menuFrame.setAnimation(animation);
	}
	

	public void updateView(){
		if(bFav){
			imgFavorite.setImageResource(R.drawable.talk1_popup_like_b);
		}else{
			imgFavorite.setImageResource(R.drawable.talk1_popup_like_a);
		}
		
		if(bAlarm){
			imgAlarm.setImageResource(R.drawable.talk1_popup_on);
		}else{
			imgAlarm.setImageResource(R.drawable.talk1_popup_off);
		}
	}
	
	/**
	 * Row clicks are dropped whenever Global.canClick() is false; the background listener skips
	 * that check.
	 */
	OnClickListener btnFavoriteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!Global.canClick()){
				return;
			}
			clickFavorite();
		}
	};
	OnClickListener btnAlarmListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!Global.canClick()){
				return;
			}
			clickAlarm();
		}
	};
	OnClickListener btnNameEditListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!Global.canClick()){
				return;
			}
			clickRoomNameEdit();
		}
	};
	OnClickListener btnExitListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!Global.canClick()){
				return;
			}
			clickExit();
		}
	};
	
	/**
	 * The four click methods differ only in the action string ("fav", "alarm", "edit", "exit");
	 * none acts on it here.
	 */
	public void clickFavorite(){
		Bundle bundle = new Bundle();
		bundle.putString("action", "fav");
		bundle.putInt("pos", roomPos);
		popbackStack(bundle);
	}
	
	public void clickAlarm(){
		Bundle bundle = new Bundle();
		bundle.putString("action", "alarm");
		bundle.putInt("pos", roomPos);
		popbackStack(bundle);
	}
	
	public void clickRoomNameEdit(){
		Bundle bundle = new Bundle();
		bundle.putString("action", "edit");
		bundle.putInt("pos", roomPos);
		popbackStack(bundle);
	}
	
	public void clickExit(){
		Bundle bundle = new Bundle();
		bundle.putString("action", "exit");
		bundle.putInt("pos", roomPos);
		popbackStack(bundle);
	}
	
	
	OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			clickBack();
		}
	};
	
	/**
	 * The null result is sent at once, before the slide-out; popbackStack(null) then sends nothing
	 * more, so this path reports exactly one null.
	 */
	public void clickBack(){
		if(mCallback != null){
			mCallback.onResult(null);
		}
		popbackStack(null);
	}
	

	/**
	 * Reached however the menu closed, so onFinish follows any onResult sent earlier.
	 */
	@Override
	public void onDestroy() {
		if(mCallback != null){
			mCallback.onFinish();
		}
		super.onDestroy();
	}

	/**
	 * Returning false leaves the key event unconsumed, and the back key here yields no onResult at
	 * all.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			popbackStack(null);
		}
		return false;
	}
	
	/**
	 * Does nothing if the fragment is detached or the frame was never found. The fragment stays on
	 * screen during the slide-out; it is popped and the result sent only in onAnimationEnd.
	 */
	public void popbackStack(final Bundle bundle){
		if(getActivity() == null){
			return;
		}
		
		if(menuFrame == null){
			return;
		}
		
		// Clears the slide-in so the slide-out replaces it rather than competing with it.
		menuFrame.setAnimation(null);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
				// A null bundle skips onResult, which is how the back key and clickBack avoid a
				// result here.
				if(bundle != null && mCallback != null){
					mCallback.onResult(bundle);
				}
			}
		});
		menuFrame.startAnimation(animation);
	}
}
