/*
 * Wraps CustomAlertLayout in a Dialog. Each setHeaderTitle and makeType call forwards to the
 * layout, creating it first if absent. show() calls the layout's setView before the base show, and
 * the first show triggers onCreate, which registers this dialog as the layout's callback and adds
 * the layout as full-size content. Back and menu keys both close through onCancel, except that
 * back is ignored for some layout types.
 */
package com.melrevik.dontalk2.popupfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.CustomAlertLayout;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;

import java.util.ArrayList;

public class DontalkCustomAlertDialog extends Dialog implements CustomAlertViewInterface, CustomAlertLayout.IOnCustomAlertViewCallback{

	CustomAlertLayout mLayoutAlert = null;
	Context mContext = null;
	/**
	 * Kept here instead of in the base class, so only onCancel below ever calls it.
	 */
	DialogInterface.OnCancelListener mCancelListener;
	
	public DontalkCustomAlertDialog(Context context) {
		this(context, R.style.CustomDialogNoPadding);
	}

	public DontalkCustomAlertDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		// Field initializers run before this body, so this always creates the layout; makeType
		// calls made before show therefore configure it.
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(context);
		}
	}
	public DontalkCustomAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(context);
		}
	}
	
	/**
	 * Dialog runs onCreate once, on the first show, so the layout is added once and setView from
	 * show() has already run.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		getWindow().setWindowAnimations(-1);
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.setIOnCustomAlertViewCallback(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The layout fills the window through MATCH_PARENT in both directions.
        addContentView(mLayoutAlert, params); 
	}

	@Override
	public void onBackPressed() {
		boolean isClose = true;
		if(mLayoutAlert != null){
			// For layout types 4, 6 and 7 the back key does nothing; other types, or no layout,
			// close the dialog.
			switch (mLayoutAlert.getType()) {
			case 4:
			case 6:
			case 7:
				isClose = false;
				break;
			}
		}
		if(isClose){
			onCancel();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Closes only while showing and still passes the event on to the base class.
		case KeyEvent.KEYCODE_MENU: 
			if(isShowing()){
				onCancel();
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void show(){
		if(mLayoutAlert != null){
			mLayoutAlert.setView();
		}
		super.show();
	}
	
	/**
	 * Dismisses first, then notifies the stored listener with null in place of a DialogInterface.
	 */
	@Override
	public void onCancel() {
		dismiss();
		if(mCancelListener!= null){
			mCancelListener.onCancel(null);
		}
	}
	
	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener){
		mCancelListener = listener;
	}
	
	/**
	 * Each forwarding method repeats this lazy creation so it works whichever constructor ran.
	 */
	@Override
	public void setHeaderTitle(String title) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.setHeaderTitle(title);
		
	}

	@Override
	public void setHeaderTitle(String title, boolean isCalendar, boolean isGreenColor) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.setHeaderTitle(title, isCalendar, isGreenColor);
	}

	/**
	 * The varargs and ArrayList overloads of each type pass their items to the layout unchanged;
	 * the layout builds the body.
	 */
	@Override
	public void makeType1(CustomAlertLayoutBodyItem... params) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType1(params);
	}

	@Override
	public void makeType1(ArrayList<CustomAlertLayoutBodyItem> params) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType1(params);
	}

	@Override
	public void makeType2(CustomAlertLayoutBodyItem... params) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType2(params);
	}

	@Override
	public void makeType2(ArrayList<CustomAlertLayoutBodyItem> params) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType2(params);
	}

	@Override
	public void makeType3(CustomAlertLayoutBodyItem... params) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType3(params);
	}

	@Override
	public void makeType3(ArrayList<CustomAlertLayoutBodyItem> params) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType3(params);
	}

	/**
	 * Overloads without a callback leave the button's action to the layout's defaults.
	 */
	@Override
	public void makeType5(String message, String btnName, String style) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType5(message, btnName, style);
	}

	@Override
	public void makeType5(String message, String btnName, String style,
			IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType5(message, btnName, style, callback);
	}

	@Override
	public void makeType5(SpannableStringBuilder message, String btnName) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType5(message, btnName);
	}

	@Override
	public void makeType5(SpannableStringBuilder message, String btnName,
			IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType5(message, btnName, callback);
	}

	/**
	 * The two makeType6 forms differ only in callback type, positive-button or footer-button, and
	 * each goes to the matching layout method.
	 */
	@Override
	public void makeType6(String message, String btnName1, String btnName2,
			String style, IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType6(message, btnName1, btnName2, style, callback);
	}

	@Override
	public void makeType6(String message, String btnName1, String btnName2,
			String style, IOnFooterButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType6(message, btnName1, btnName2, style, callback);
	}

	@Override
	public void makeType6(SpannableStringBuilder message, String btnName1, String btnName2,
			IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType6(message, btnName1, btnName2, callback);
	}

	@Override
	public void makeType6(SpannableStringBuilder message, String btnName1, String btnName2,
			String btnName3, IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType6(message, btnName1, btnName2, btnName3, callback);
	}

	@Override
	public void makeType6(SpannableStringBuilder message, String btnName1, String btnName2,
			String btnName3, IOnFooterButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType6(message, btnName1, btnName2, btnName3, callback);
	}

	/**
	 * Type 8 and type 9 take a position int, passed as given; its meaning is decided by the
	 * layout.
	 */
	@Override
	public void makeType8(String message, String btnName1, int position, String style) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType8(message, btnName1, position, style);
	}

	@Override
	public void makeType8(String message, String btnName1, int position, String style,
			IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType8(message, btnName1, position, style, callback);
	}

	@Override
	public void makeType8(SpannableStringBuilder message, int position, String btnName1) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType8(message, position, btnName1);
	}

	@Override
	public void makeType8(SpannableStringBuilder message, int position, String btnName1,
			IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType8(message, position, btnName1, callback);
	}

	/**
	 * The String form also takes a style, while the SpannableStringBuilder form does not.
	 */
	@Override
	public void makeType9(String message, String btnName1, int position, String btnName2,
			String style, IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType9(message, btnName1, position, btnName2, style, callback);
	}

	@Override
	public void makeType9(SpannableStringBuilder message, int position, String btnName1,
			String btnName2, IOnPositiveButtonClickListener callback) {
		if(mLayoutAlert == null){
			mLayoutAlert = new CustomAlertLayout(mContext);
		}
		mLayoutAlert.makeType9(message, position, btnName1, btnName2, callback);
	}

}
