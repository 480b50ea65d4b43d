/*
 * A single numbered input row for building a vote: a number label, a text field and an underline.
 * Input filters cap the text at VOTE_ITEM_NAME_LENGTH_MAX characters and reject surrogate or
 * other-symbol characters with a toast. A text watcher removes newlines and empties
 * whitespace-only text. The owner is notified through IOnEditDoneListener when focus leaves the
 * field, when the Done action fires, and after every text change.
 */
package com.melrevik.dontalk2.vote;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.Utils;

public class VoteGenerateItemView extends LinearLayout {
	/**
	 * onFocusChanged fires on focus loss or the IME Done action; onEdited fires at the end of
	 * every afterTextChanged pass, including the nested passes caused by the watcher's own edits.
	 */
	public interface IOnEditDoneListener{
		void onFocusChanged();
		void onEdited();
	}
	
	static final int VOTE_ITEM_NAME_LENGTH_MAX = 100;
	
	TextView mNumber;
	EditText mEditText;
	View mUnderLine;
	/**
	 * Null until a listener is set; every call site checks for null, so the row works without one.
	 */
	IOnEditDoneListener mCallback;
	
	public void setIOnEditFocusLostListener(IOnEditDoneListener callback) {
		mCallback = callback;
	}
	
	public VoteGenerateItemView(final Context context) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.dongwon_vote_generate_item_view, this, true);
		
		mNumber = (TextView)findViewById(R.id.tv_dongwon_vote_generate_item_number);
		
		mEditText = (EditText)findViewById(R.id.et_dongwon_vote_generate_item_name);
		// The length filter is passed to Utils.modifyFilters first, and the character filter is
		// passed to it in a second call on the result.
		mEditText.setFilters( Utils.modifyFilters( mEditText.getFilters(),new InputFilter.LengthFilter( VOTE_ITEM_NAME_LENGTH_MAX ) ) );
		mEditText.setFilters(Utils.modifyFilters(mEditText.getFilters(), new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning "" drops the whole inserted chunk, not only the bad character, so
				// pasting "ab" followed by an emoji inserts nothing. Returning null keeps the
				// source unchanged.
				for( int i = start; i < end; ++i )
				{
					int code = Character.getType( source.charAt( i ) );
					if( code == Character.SURROGATE ||
							code == Character.OTHER_SYMBOL )
					{
						String toastMessage = context.getString( R.string.wibeetalk_moim_keword_unsupport_character );
						Toast.makeText( context, toastMessage, Toast.LENGTH_SHORT ).show();
						return "";
					}
				}
				return null;				
			}
		}));
		
		mUnderLine=findViewById(R.id.view_dongwon_vote_generate_item_underline);

		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus only recolors the underline; the listener hears only about focus
				// loss.
				if ( hasFocus ) {
					mUnderLine.setBackgroundColor(Color.parseColor("#54dbb3"));
				}
				else {
					mUnderLine.setBackgroundColor(Color.parseColor("#d9d9d9"));
					if ( mCallback != null ) {
						mCallback.onFocusChanged();
					}
				}
			}
		});

		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if( actionId == EditorInfo.IME_ACTION_DONE && mCallback != null ) {
					mCallback.onFocusChanged();
			    }
			    // Returning false leaves the action unconsumed, so the editor's default Done
			    // handling still runs.
			    return false; 
			}
		});
		
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// strip every newline from the text
				int length = s.length();
				// Walks from the end toward the start, so a removal never shifts characters that
				// have not been checked yet.
				while(length > 0) {
					CharSequence c = s.subSequence(length - 1, length);
					String t = c.toString();
					
					if (t.equals("\n")) {
						// Editing the Editable inside afterTextChanged re-enters this watcher. The
						// min keeps the index inside the text, which may have been shortened
						// further by that nested pass. Tracing "a\nb\n": index 3 is removed, then
						// index 1, leaving "ab".
						s.replace(length - 1, length, "");
						length = Math.min(length, s.length() + 1);
					}
					--length;
				}
				
				if( !Global.isTextExistWithoutWhiteSpace(s.toString()) ) {	// white space only
					// clear() also re-enters the watcher, which then sees empty text.
					s.clear();
				}
				
				if ( mCallback != null ){
					mCallback.onEdited() ;
				}
			}
		});
	}
	
	public void setItemIndex(int index) {
		// Index is zero-based; index 0 shows "1".
		mNumber.setText(String.valueOf(index + 1));
	}
	
	public String getText() {		
		String text = mEditText.getText().toString();
		// An empty field returns null rather than "".
		if (text == null || text.length() == 0) {
			return null;
		} else {
			return text;
		}
	}
	
	public void setText(String s) {
		mEditText.setText(s);
	}
}
