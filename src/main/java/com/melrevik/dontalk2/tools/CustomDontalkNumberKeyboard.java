/*
 * A digit pad view that inflates its key layout into itself and turns key taps into listener
 * calls. A digit key reports that digit as a string, and the back key reports a backspace. All
 * three constructors inflate the same layout and route the eleven keys to this view's onClick. A
 * tap is dropped while bLock is set, while no listener is registered, or within 100 ms after an
 * earlier tap passed the static click gate. That gate is shared by every keyboard instance.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melrevik.dontalk2.R;

public class CustomDontalkNumberKeyboard extends LinearLayout implements View.OnClickListener 
{
    /**
     * Index i holds the string for digit i, so key num_0i reports numbers[i].
     */
    String numbers[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    boolean bLock = false;	// 이걸로 모든 버튼 다 false되도록 한다.
    
    Context mContext;
    
	public interface IOnCustomKeyboardListener
	{
		public void onBackSpace();
		public void onClickResult(String result);
	}
	
	/**
	 * Stays null until set; onClick drops every tap while it is null.
	 */
	IOnCustomKeyboardListener mListener;
	
	public void setIOnCustomKeyboardListener(IOnCustomKeyboardListener listener)
	{
		mListener = listener;
	}
	
    public CustomDontalkNumberKeyboard(Context context) 
    {
        super(context);
        
        mContext = context;
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // With attachToRoot true, the inflated views become children of this layout and the
        // returned view is this layout itself, so the lookups below find the keys.
        View mView = mInflater.inflate(R.layout.dontalk_custom_keyboard, CustomDontalkNumberKeyboard.this, true);
        setChildViewClickListener(mView);
    }

    public CustomDontalkNumberKeyboard(Context context, AttributeSet attr)
    {
        super(context, attr);

        mContext = context;
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View mView = mInflater.inflate(R.layout.dontalk_custom_keyboard, CustomDontalkNumberKeyboard.this, true);
        setChildViewClickListener(mView);
    }
    
    public CustomDontalkNumberKeyboard(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);

        mContext = context;
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View mView = mInflater.inflate(R.layout.dontalk_custom_keyboard, CustomDontalkNumberKeyboard.this, true);
        setChildViewClickListener(mView);
    }

    private void setChildViewClickListener(View v) 
    {
    	if( v == null ) return;
    	
        // Each key id must exist in the layout, or findViewById returns null and
        // setOnClickListener throws.
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_00).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_01).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_02).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_03).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_04).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_05).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_06).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_07).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_08).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_09).setOnClickListener(this);
        v.findViewById(R.id.ll_dontalk_custom_keyboard_num_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) 
    {
    	// Prevent for Double-Click scenario
        if( canClick() == false ) return;
        if( bLock == true ) return;
    	if( mListener == null ) return;

        // Ids other than the eleven keys fall through the switch and are ignored.
        switch (v.getId()) 
        {
	        case R.id.ll_dontalk_custom_keyboard_num_00: { mListener.onClickResult(numbers[0]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_01: { mListener.onClickResult(numbers[1]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_02: { mListener.onClickResult(numbers[2]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_03: { mListener.onClickResult(numbers[3]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_04: { mListener.onClickResult(numbers[4]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_05: { mListener.onClickResult(numbers[5]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_06: { mListener.onClickResult(numbers[6]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_07: { mListener.onClickResult(numbers[7]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_08: { mListener.onClickResult(numbers[8]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_09: { mListener.onClickResult(numbers[9]); break; }
	        case R.id.ll_dontalk_custom_keyboard_num_back: { mListener.onBackSpace(); break; }
        }
    }
    
	/**
	 * Static, so a tap on any keyboard blocks taps on all keyboards until the delayed reset runs.
	 */
	public static Boolean justClicked = false;
	
	public static Boolean canClick()
	{
		if( justClicked ) return false;
		
		justClicked = true;
		
		// 바로 적용하면 안되고 delay후에 false가 되어야 한다는 것을 적용해 주기 위해서 핸들러 추가한다
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				justClicked = false;
			}
		}, 100);
		
		return true;
	}
    
}
