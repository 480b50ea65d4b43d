/*
 * Shows a borderless, transparent-backed warning dialog with a "no more" check row and exit and
 * confirm buttons. The check state lives in noMoreChecked and flips on each tap of its row. Exit
 * and confirm each call the optional listener, with confirm passing the current check state, and
 * then dismiss the dialog. Only the single-argument constructor applies the app's dialog theme.
 */
package com.melrevik.dontalk2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

public class AKANetworkWarnningDialog extends Dialog implements View.OnClickListener{

	public interface IOnAKANetworkWarnningListener{
		void onExitClicked();
		void onConfirmed(boolean noMoreInADay);
	}
	IOnAKANetworkWarnningListener mCallback;

	public AKANetworkWarnningDialog(Context context) {
		super(context, R.style.DontalkDialogTheme);
		
	}

	public AKANetworkWarnningDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public AKANetworkWarnningDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
	
	public void setOnAKANetworkWarnningListener(IOnAKANetworkWarnningListener callback){
		mCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A ColorDrawable of 0 is fully transparent, so the window's default frame background
		// disappears and only the layout shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dontalk_aka_network_warnning);
		RelativeLayout bgView = (RelativeLayout) findViewById(R.id.rl_dontalk_aka_network_warnning_fragment);
		bgView.setBackgroundResource(android.R.color.transparent);
		// The background is registered for clicks so it takes the touch, but onClick has no branch
		// for its id, so tapping it does nothing.
		bgView.setOnClickListener(this);
		findViewById(R.id.ll_dontalk_aka_network_warnning_no_more).setOnClickListener(this);
		findViewById(R.id.tv_dontalk_aka_network_warnning_exit).setOnClickListener(this);
		findViewById(R.id.tv_dontalk_aka_network_warnning_confirm).setOnClickListener(this);
	}
	
	/**
	 * Starts true, so the first tap on the row sets it false and shows checkbox1; checkbox2
	 * therefore means "checked".
	 */
	boolean noMoreChecked = true;

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ll_dontalk_aka_network_warnning_no_more){
			View viewNodMore = findViewById(R.id.view_dontalk_aka_network_warnning_no_more);
			if(noMoreChecked){
				viewNodMore.setBackgroundResource(R.drawable.popup_over_checkbox1);
				noMoreChecked = false;
			}else{
				viewNodMore.setBackgroundResource(R.drawable.popup_over_checkbox2);
				noMoreChecked = true;
			}
		}else if(v.getId() == R.id.tv_dontalk_aka_network_warnning_exit){
			// With no listener set the dialog still dismisses; only the notification is skipped.
			if(mCallback != null)
				mCallback.onExitClicked();
			dismiss();
		}else if(v.getId() == R.id.tv_dontalk_aka_network_warnning_confirm){
			if(mCallback != null)
				mCallback.onConfirmed(noMoreChecked);
			dismiss();
		}
	}
}
