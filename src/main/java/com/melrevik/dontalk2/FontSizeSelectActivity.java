/*
 * Presents five chat font sizes in a single-choice list, pre-checks the size passed in the
 * "fontsize" extra, and on confirm saves the chosen size to the "dontalk" preferences under a
 * per-chatroom key and returns it as the activity result. The adapter draws its rows from
 * mFontSizeArray, which onCreate fills before the adapter is attached. The confirm button stays
 * disabled until a row is clicked, and both back paths leave the result as RESULT_CANCELED.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.tools.FontSizeNewSelectItem;

import java.util.ArrayList;
import java.util.List;

/******
 * 폰트 사이즈 선택 액티비티
 */
public class FontSizeSelectActivity extends BaseFragmentActivity {

	  /**
	   * Prefix of the preference key; falls back to "def" when the caller passes no chatroom
	   * index.
	   */
	  String currentChatroomIdx;
	  List<Integer> mFontSizeArray;

	  TextView mConfirmView;
	  public static final int FONTSIZE_DEFAULT = 15;
	  /**
	   * Sizes are FONTSIZE_BASE + 4 * i for i below FONTSIZE_COUNT, giving 7, 11, 15, 19 and 23,
	   * so FONTSIZE_DEFAULT is the middle entry.
	   */
	  static final int FONTSIZE_BASE = 7;
	  static final int FONTSIZE_COUNT = 5;

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.dontalk_font_size_select_view);

	    mFontSizeArray = new ArrayList<Integer>();

	    Intent getIntent = getIntent();
	    int fontSize = getIntent.getIntExtra("fontsize", FONTSIZE_DEFAULT);

	    currentChatroomIdx = getIntent.getStringExtra("chatroomidx");
	    if( currentChatroomIdx == null ){
	      currentChatroomIdx = "def";
	    }

	    for( int i = 0; i< FONTSIZE_COUNT; i++){
	      mFontSizeArray.add(FONTSIZE_BASE + (4 * i));
	    }

	    // An incoming size not in the list, such as 14, becomes 15 so that the loop at the end
	    // still checks a row.
	    fontSize = fontSizeRevision(fontSize, mFontSizeArray);

	    setResult(RESULT_CANCELED);

	    TextView title = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
	    title.setText(getString(R.string.dontalk_setting_chatroom_fontsize));

	    View backView = findViewById(R.id.view_dontalk_title_bar_back);
	    backView.setVisibility(View.VISIBLE);
	    backView.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        finish();
	      }
	    });

	    final ListView listView = (ListView)findViewById(R.id.lv_dontalk_font_size_select_list_frame);
	    FontItemAdapter fontItemAdapter = new FontItemAdapter();
	    listView.setAdapter(fontItemAdapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	        // mConfirmView is assigned further down, but clicks arrive only after onCreate
	        // returns, so it is set by then.
	        mConfirmView.setEnabled(true);
	      }
	    });

	    mConfirmView = (TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
	    mConfirmView.setText(getString(R.string.ok));
	    mConfirmView.setVisibility(View.VISIBLE);
	    // Pre-checking a row below does not enable the button; only a user click does.
	    mConfirmView.setEnabled(false);
	    mConfirmView.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v)
	      {
	        // The list has no header rows, so the checked position is also the index into
	        // mFontSizeArray.
	        int checkedPosition = listView.getCheckedItemPosition();

	        String key = "chatFontSize";
	        // For chatroom "12" the key is "12_chatFontSize"; without a chatroom it is
	        // "def_chatFontSize".
	        key = String.format("%s_%s", currentChatroomIdx, key);

	        SharedPreferences pref = getSharedPreferences("dontalk", MODE_PRIVATE);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putInt(key, mFontSizeArray.get(checkedPosition));
	        editor.commit();

	        Intent intent = new Intent();
	        intent.putExtra("fontsize", mFontSizeArray.get(checkedPosition));
	        setResult(RESULT_OK, intent);
	        finish();
	      }
	    });

	    for( int i = 0; i<mFontSizeArray.size(); i++)
	    {
	      if( mFontSizeArray.get(i) == fontSize)
	      {
	        listView.setItemChecked(i, true);
	        break;
	      }
	    }

	  }

	  /**
	   * Returns fontSize when it matches an entry of fontSizeList, otherwise FONTSIZE_DEFAULT; an
	   * empty list always yields the default.
	   */
	  public int fontSizeRevision(int fontSize, List<Integer> fontSizeList) {


	    for( int i = 0; i<fontSizeList.size(); i++) {
	      if( fontSizeList.get(i) == fontSize ) {
	        return fontSize;
	      }
	    }

	    return FONTSIZE_DEFAULT;
	  }
	  public class FontItemAdapter extends BaseAdapter
	  {
	    FontSizeNewSelectItem fontSizeItem;

	    @Override
	    public int getCount() {
	      return mFontSizeArray.size();
	    }

	    @Override
	    public Object getItem(int position) {
	      return mFontSizeArray.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	      return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	      // Reuses a recycled row only when it is the custom item type, passing the 1-based row
	      // number and that row's size.
	      if( convertView != null && convertView instanceof FontSizeNewSelectItem ) {
	        fontSizeItem = (FontSizeNewSelectItem) convertView;
	        fontSizeItem.setFontSize(position+1, mFontSizeArray.get(position));
	      }
	      else {

	        fontSizeItem = new FontSizeNewSelectItem(FontSizeSelectActivity.this, position+1, mFontSizeArray.get(position));
	      }

	      return fontSizeItem;
	    }
	  }

  /**
   * Sets the cancelled result explicitly before finishing, matching the title-bar back path.
   */
  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED);
    finish();

    return;
  }
}
