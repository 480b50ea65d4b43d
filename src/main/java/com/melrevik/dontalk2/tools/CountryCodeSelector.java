/*
 * Shows a selected country and calling code and, when tapped, opens a translucent dialog that
 * lists countries with a search box. setCountryDataList seeds the name-sorted full list and the
 * major list, moves the major countries to the top and creates an empty adapter. The dialog's
 * onCreate binds that adapter and calls search(null). Each text change starts an AsyncTask that
 * filters both lists, and its onPostExecute fills the adapter through setList and refresh. The
 * tapped row position goes to OnItemSelectedListener; static helpers combine libphonenumber, the
 * SIM, the user's main phone number and the default Locale to derive a region and calling code.
 */
package com.melrevik.dontalk2.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.CountryData;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CountryCodeSelector extends RelativeLayout implements View.OnClickListener{

	Context mContext;
	/**
	 * Passed to listView.setSelection when the dialog builds its views; within this class it only
	 * holds its initial -1.
	 */
	private int mSelectedItemPosition = -1;
	private OnItemSelectedListener mListener;
	CountryCodeAdapter mAdapter;
	ListView listView;
	TextView tvNoSearch;
	/**
	 * The search in flight. search cancels it before starting another, so an AsyncTask cancelled
	 * this way reports to onCancelled rather than onPostExecute, and only the latest query's
	 * result reaches the adapter.
	 */
	AsyncTask<String, Void, ArrayList<CountryData>> mSearchTask = null;
	/**
	 * Full country list. setCountryDataList sorts it by name in place; getCountryList loads it
	 * from CountryDataManager if it is still null.
	 */
	ArrayList<CountryData> arrCountryData;
	ArrayList<CountryData> arrMajorCountryData;
	/**
	 * Rows currently offered to the adapter; each finished search replaces it, and
	 * getDisplayCountryFromIso looks names up here.
	 */
	ArrayList<CountryData> arrResultData;
	CustomDialog mDialog;
	/**
	 * Country name and calling code derived from the device region by init and written to the
	 * views by setHint.
	 */
	private String mContry;
	private String mCode;

	public CountryCodeSelector(Context context) {
		super(context);
	}

	public CountryCodeSelector(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Only this constructor, and the two-argument one that delegates to it, stores mContext and
	 * inflates the row layout. The click listener on the whole view is what opens the dialog.
	 */
	public CountryCodeSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		LayoutInflater.from(mContext).inflate(R.layout.row_spinner_new, this,
				true);
		setOnClickListener(this);
	}

	public int getSelectedItemPosition() {
		return mSelectedItemPosition;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	public ArrayAdapter<CountryData> getAdapter() {
		return mAdapter;
	}

	/**
	 * Renders one country per row and shows a header and divider above the first row of each run
	 * of equal header names.
	 */
	class CountryCodeAdapter extends ArrayAdapter<CountryData> {

		/**
		 * Shared across getView calls but reassigned on every call before use, either freshly
		 * built or taken from the recycled view's tag.
		 */
		private ViewHolder viewHolder = null;
		private LayoutInflater inflater = null;

		class ViewHolder {
			TextView tvHeader;
			TextView tvCountryCode;
			TextView tvCountryName;
			View viewLine;
		}

		public CountryCodeAdapter(Context context, int resource) {
			super(context, resource);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public CountryData getItem(int position) {
			return (CountryData) super.getItem(position);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CountryData data = getItem(position);

			// A recycled row already carries its ViewHolder in the tag, so inflating and looking
			// up views happens only for new rows.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.dontalk_spinner_popup_item, null);
				viewHolder.tvHeader = (TextView) convertView
						.findViewById(R.id.tv_dontalk_spinner_popup_item_header);
				viewHolder.tvCountryCode = (TextView) convertView
						.findViewById(R.id.tv_countryCode);
				viewHolder.tvCountryName = (TextView) convertView
						.findViewById(R.id.tv_label);
				viewHolder.viewLine = (View) convertView
						.findViewById(R.id.view_dontalk_spinner_popup_item_divider);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String header = data.getHeaderName();
			String contry = data.getCountryName();
			String code = data.getCountryCode();
			viewHolder.tvCountryName.setText(contry);
			// Codes are stored without the plus sign, so a code of "44" displays as "+44".
			viewHolder.tvCountryCode.setText("+" + code);

			// Show the section header only where the header name changes
			if (position == 0) {
				viewHolder.tvHeader.setVisibility(View.VISIBLE);
				viewHolder.tvHeader.setText(String.valueOf(header));
				viewHolder.viewLine.setVisibility(View.VISIBLE);
			} else {
				// For header names "A", "A", "B" at positions 0, 1, 2, rows 0 and 2 show a header
				// and row 1 hides it. This relies on rows with the same header being adjacent.
				if (getItem(position - 1).getHeaderName().equals(header)) {
					viewHolder.tvHeader.setVisibility(View.GONE);
					viewHolder.viewLine.setVisibility(View.GONE);
				} else {
					viewHolder.tvHeader.setVisibility(View.VISIBLE);
					viewHolder.tvHeader.setText(String.valueOf(header));
					viewHolder.viewLine.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Each of the three lists is built only when it is still null, so arrData and arrMajorData are
	 * copied on the first call and ignored on later calls. The major-country move below runs every
	 * time.
	 */
	public void setCountryDataList(ArrayList<CountryData> arrData,
			ArrayList<CountryData> arrMajorData) {

		if (arrCountryData == null) {
			arrCountryData = new ArrayList<CountryData>();
			arrCountryData.addAll(arrData);
		}
		if (arrMajorCountryData == null) {
			arrMajorCountryData = new ArrayList<CountryData>();
			arrMajorCountryData.addAll(arrMajorData);
		}

		if (arrResultData == null) {
			arrResultData = new ArrayList<CountryData>();
			Collections.sort(arrCountryData, new NameCompare());
			arrResultData.addAll(arrCountryData);
		}

		// Move the major countries to the top of the result list
		for (CountryData majordata : arrMajorCountryData) {
			// The break is required: removing from arrResultData and then continuing the for-each
			// over it would throw ConcurrentModificationException. Each major entry removes only
			// the first row with its ISO code.
			for (CountryData resultdata : arrResultData) {
				if (resultdata.getIsoCode().equals(majordata.getIsoCode())) {
					arrResultData.remove(resultdata);
					break;
				}
			}
		}

		// After the removal, each major country appears once, at the top, in the major list's
		// order, followed by the remaining countries sorted by name.
		arrResultData.addAll(0, arrMajorCountryData);

		// The adapter starts empty; rows arrive only through setList after a search completes.
		mAdapter = new CountryCodeAdapter(mContext,
				R.layout.dontalk_spinner_popup_item);

		((TextView) this.findViewById(R.id.contry)).setText("");
		((TextView) this.findViewById(R.id.code)).setText("");
		// Runs after arrResultData is filled, because getDisplayCountryFromIso finds the country
		// name there.
		init();
	}

	private void init() {
		String countryCodeString = getCountryIso(getContext());
		mContry = getDisplayCountryFromIso(countryCodeString);
		mCode = getCountryCode(countryCodeString);
	}

	/**
	 * The argument is not used. It writes the device-derived name and the code prefixed with "0",
	 * so code "44" shows "044" and an empty code shows "0".
	 */
	public void setHint(String hint) {
		((TextView) this.findViewById(R.id.contry)).setText(mContry);
		((TextView) this.findViewById(R.id.code)).setText("0" + mCode);
	}

	@Override
	public void onClick(View v) {

		// Every tap builds a new dialog. On dismiss, the field is cleared and the adapter emptied,
		// so the next dialog starts blank until its search(null) refills it.
		mDialog = new CustomDialog(mContext);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				mDialog = null;
				if(mAdapter!=null)
					mAdapter.clear();
			}
		});

		// A freshly constructed dialog is not yet showing, so show is reached on each tap.
		if (mDialog.isShowing() == false) {
			mDialog.show();
		}
	}

	/**
	 * Does nothing if the adapter or the list is null. ArrayAdapter.addAll exists only from API
	 * 11, so older versions add items one at a time.
	 */
	public void setList(ArrayList<CountryData> list) {

		if (mAdapter != null && list != null) {
			mAdapter.clear();
			if (Build.VERSION.SDK_INT < 11) {
				for (CountryData data : list) {
					mAdapter.add(data);
				}
			} else {
				mAdapter.addAll(list);
			}
		}
	}

	public void refresh() {

		try {
			// listView and tvNoSearch are assigned in the dialog's onCreate. Until they exist,
			// this re-posts itself every 100 ms. Any exception in here is swallowed.
			if (listView == null || mAdapter == null) {
				// Dialog views not ready yet; retry shortly
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				}, 100);
			} else {
				listView.scrollTo(0, 0);

				// Invalidating the data set and the views makes the list redraw every row,
				// including header visibility, which depends on neighbouring rows.
				mAdapter.notifyDataSetInvalidated();
				listView.invalidateViews();

				// An empty result hides the list and shows the no-result text; otherwise the
				// reverse. Both switches apply only once tvNoSearch exists.
				if (mAdapter != null && mAdapter.getCount() == 0) {

					if (tvNoSearch != null) {
						listView.setVisibility(View.GONE);
						tvNoSearch.setVisibility(View.VISIBLE);
					}
				} else {
					if (tvNoSearch != null) {
						listView.setVisibility(View.VISIBLE);
						tvNoSearch.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null query means unfiltered. Unlike setCountryDataList, the background step does not
	 * remove major countries from the full list, so a matching major country appears both in the
	 * top block and in the name-sorted block.
	 */
	void search(String query) {

		try {
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}

			mSearchTask = new AsyncTask<String, Void, ArrayList<CountryData>>() {

				@Override
				protected ArrayList<CountryData> doInBackground(String... params) {
					String searchString = params[0];
					ArrayList<CountryData> arrCountryList = new ArrayList<CountryData>();
					ArrayList<CountryData> arrMajorCountryList = new ArrayList<CountryData>();
					ArrayList<CountryData> arrResultList = new ArrayList<CountryData>();

					arrCountryList.addAll(getCountryList(searchString));
					arrMajorCountryList.addAll(getMajorCountryList(searchString));

					// Sorts a copy, so the cached arrCountryData order is not disturbed by the
					// search.
					Collections.sort(arrCountryList, new NameCompare());
					arrResultList.addAll(arrCountryList);

					arrResultList.addAll(0, arrMajorCountryList);
					return arrResultList;
				}

				@Override
				protected void onPostExecute(
						ArrayList<CountryData> arrResultList) {
					mSearchTask = null;
					// Replacing arrResultData means getDisplayCountryFromIso afterwards searches
					// only the rows of the last search.
					arrResultData = arrResultList;

					setList(arrResultList);
					refresh();
				}

			};

			// When Utils.hasHoneycomb() is true, the search runs on the thread pool instead of the
			// default executor, which is serial on newer Android versions and could queue it
			// behind other tasks.
			if (Utils.hasHoneycomb()) {
				mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { query });
			} else {
				mSearchTask.execute(new String[] { query });
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null query returns the cached list itself, not a copy. A query keeps entries whose
	 * upper-cased name either passes Utils.initialCompare or contains the upper-cased query; for
	 * example "kor" becomes "KOR" and keeps a name like "SOUTH KOREA" by substring.
	 */
	public ArrayList<CountryData> getCountryList(String searchString) {
		if (arrCountryData == null) {
			arrCountryData = new ArrayList<CountryData>();
			arrCountryData.addAll(CountryDataManager.inst().getCountryDataList(
					mContext));
		}

		if (searchString != null) {
			ArrayList<CountryData> arrSearchResult = new ArrayList<CountryData>();
			arrSearchResult.addAll(arrCountryData);
			String query = searchString.toUpperCase();
			ArrayList<String> arrNotIncludes = new ArrayList<String>();

			for (CountryData data : arrSearchResult) {
				String contryName = data.getCountryName().toUpperCase();
				if (Utils.initialCompare(query, contryName) == false) {
					if (data.getCountryName().toUpperCase()
							.contains(query) == false) {
						arrNotIncludes.add(data.getIsoCode());
					}
				}
			}

			// Deletion happens after the scan because removing during the for-each would throw
			// ConcurrentModificationException. Each recorded ISO code removes the first remaining
			// entry with that code.
			for (String iso : arrNotIncludes) {
				for (int i = 0; i < arrSearchResult.size(); i++) {
					if (arrSearchResult.get(i).getIsoCode().equals(iso)) {
						arrSearchResult.remove(i);
						break;
					}
				}
			}

			return arrSearchResult;
		} else {
			return arrCountryData;
		}
	}

	public ArrayList<CountryData> getMajorCountryList(String searchString) {
		if (arrMajorCountryData == null) {
			arrMajorCountryData = new ArrayList<CountryData>();
			arrMajorCountryData.addAll(CountryDataManager.inst()
					.getMajorCountryDataList(mContext));
		}

		if (searchString != null) {
			ArrayList<CountryData> arrSearchResult = new ArrayList<CountryData>();
			arrSearchResult.addAll(arrMajorCountryData);
			String query = searchString.toUpperCase();
			ArrayList<String> arrNotIncludes = new ArrayList<String>();

			for (CountryData data : arrSearchResult) {
				String contryName = data.getCountryName().toUpperCase();
				if (Utils.initialCompare(query, contryName) == false) {
					if (data.getCountryName().toUpperCase()
							.contains(query) == false) {
						// Codes are recorded only once here, so if two major entries share an ISO
						// code, only the first of them is removed.
						if (arrNotIncludes.contains(data.getIsoCode()) == false) {
							arrNotIncludes.add(data.getIsoCode());
						}
					}
				}
			}

			for (String iso : arrNotIncludes) {
				for (int i = 0; i < arrSearchResult.size(); i++) {
					if (arrSearchResult.get(i).getIsoCode().equals(iso)) {
						arrSearchResult.remove(i);
						break;
					}
				}
			}

			return arrSearchResult;
		} else {
			return arrMajorCountryData;
		}
	}

	/**
	 * Strips any "+" and looks the number up in libphonenumber, so "+44" gives "GB". An unassigned
	 * code gives "ZZ", and non-digit text makes Integer.valueOf throw NumberFormatException.
	 */
	public static String getIsoForCountryCode(String countrycode) {
		if (countrycode == null || countrycode.isEmpty()) {
			return "";
		}
		if (countrycode.contains("+")) {
			countrycode = countrycode.replace("+", "");
		}
		if (!countrycode.isEmpty()) {
			return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(
					Integer.valueOf(countrycode));
		}

		return "";
	}

	/**
	 * libphonenumber returns 0 for a region it does not know, which this maps to an empty string;
	 * "GB" gives "44".
	 */
	public String getCountryCode(String iso) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		int countryCode = phoneUtil.getCountryCodeForRegion(iso);

		String strCode = null;
		if (countryCode != 0) {
			strCode = String.valueOf(countryCode);
		}

		return strCode == null ? "" : strCode;
	}

	/**
	 * Tries, in order, the SIM's country ISO, then the region of the calling code found in the
	 * user's main phone number, then the default Locale's country. The result is upper-cased.
	 */
	public String getCountryIso(Context context) {

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = mTelephonyMgr.getSimCountryIso();

		if (countryIso.length() == 0) {
			UserInfo user = UserInfoManager.inst().getMyUserInfo();
			if (user.getMainAccountPhoneNo() != null
					&& !user.getMainAccountPhoneNo().isEmpty()) {
				countryIso = getIsoForCountryCode(getContryCodefromPhonenumber(user
						.getMainAccountPhoneNo()));
			}

			if (countryIso == null || countryIso.isEmpty()) {
				Locale current = Locale.getDefault();
				countryIso = current.getCountry();
			}
		}

		return countryIso.toUpperCase();
	}

	/**
	 * Case-insensitive linear scan over the current rows. Returns an empty string when
	 * arrResultData is null or no row has that ISO code.
	 */
	public String getDisplayCountryFromIso(String iso) {
		String strCountry = "";
		if (arrResultData != null) {
			for (CountryData data : arrResultData) {
				if (data.getIsoCode().toUpperCase()
						.equals(iso.toUpperCase())) {
					strCountry = data.getCountryName();
					break;
				}
			}
		}

		return strCountry;
	}

	/**
	 * Orders by String.compareTo on country names, which is case-sensitive. A null entry compares
	 * equal to anything.
	 */
	static class NameCompare implements Comparator<CountryData> {

		public int compare(CountryData lhs, CountryData rhs) {
			if (lhs == null || rhs == null) {
				return 0;
			}
			return lhs.getCountryName().compareTo(rhs.getCountryName());
		}
	}

	/**
	 * Its onCreate assigns the outer listView and tvNoSearch fields that refresh waits for, and it
	 * binds the outer adapter to the list.
	 */
	class CustomDialog extends Dialog implements AdapterView.OnItemClickListener {

		EditText etSearch;
		TextView btnCancel;
		LinearLayout btnSearch;

		/**
		 * Hides the keyboard before dismissing; the dismiss triggers the outer dismiss listener
		 * that clears the adapter.
		 */
		View.OnClickListener btnCancelClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				etSearch.setCursorVisible(false);
				dismiss();
			}
		};

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			View dialogView = LayoutInflater.from(getContext()).inflate(
					R.layout.dontalk_spanner_selector, null);
			setContentView(dialogView);

			super.onCreate(savedInstanceState);

			etSearch = (EditText) findViewById(R.id.et_contry_selector_search);
			etSearch.setOnClickListener(requestEditBoxClickListener);
			etSearch.addTextChangedListener(etSearchWatcher);
			etSearch.setCursorVisible(false);
			// The keyboard stays hidden until the search field or search bar is tapped (see
			// requestEditBoxClickListener).
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			etSearch.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter only hides the keyboard and consumes the key-down, so the single-line
					// search box never receives it.
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm_enter = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm_enter.hideSoftInputFromWindow(
								etSearch.getWindowToken(), 0);
						etSearch.setCursorVisible(false);
						return true;
					}
					return false;
				}
			});
			btnSearch = (LinearLayout) findViewById(R.id.ll_contry_selector_search_bar);
			btnSearch.setOnClickListener(requestEditBoxClickListener);

			btnCancel = (TextView) findViewById(R.id.country_selector_cancel);
			btnCancel.setOnClickListener(btnCancelClickListener);

			tvNoSearch = (TextView) findViewById(R.id.tv_country_selector_no_search_result);

			listView = (ListView) findViewById(R.id.contry_selector_list);
			listView.setAdapter(mAdapter);
			listView.setSelection(getSelectedItemPosition());
			listView.setOnItemClickListener(this);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Fills the list with every country, since the previous dismiss emptied the adapter.
			search(null);
		}

		public CustomDialog(Context context) {
			super(context,android.R.style.Theme_Translucent_NoTitleBar);
		}

		/**
		 * The position refers to the rows currently shown, which may be filtered, not to the full
		 * country list. getAdapter() holds those rows until the dismiss listener clears the
		 * adapter.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			etSearch.setCursorVisible(false);
			dismiss();
			// mListener must have been set through setOnItemSelectedListener; otherwise this
			// throws NullPointerException.
			mListener.onItemSelected(position);
		}

		TextWatcher etSearchWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Each edit starts a new search, which cancels the previous one; clearing the box
			// falls back to the unfiltered search(null).
			public void afterTextChanged(Editable s) {
				if (etSearch != null) {
					if (etSearch.getText().length() == 0) {
						search(null);
					} else {
						search(etSearch.getText().toString());
					}
				}
			}
		};

		/**
		 * Shared by the search field and the search bar: shows the cursor and requests the
		 * keyboard for the field.
		 */
		View.OnClickListener requestEditBoxClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (etSearch != null) {
					etSearch.setCursorVisible(true);
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etSearch, 0);
				}
			}
		};
	}

	/**
	 * Receives the adapter position of the tapped row.
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(int position);

	}

	// Tries the first 1 to 5 digits as a country calling code and returns the
	// first one under which the number is valid for its region
	public static String getContryCodefromPhonenumber(String number) {
		if (number == null) {
			return "";
		}
		// With the plus removed, "+447911..." tries "4" first; that has no region ("ZZ") and is
		// skipped. "44" maps to GB and is returned if libphonenumber accepts the number as valid
		// for GB.
		number = number.replace("+", "");

		for (int i = 1; i < 6; i++) {
			if (number.length() >= i){
				String code = number.substring(0, i);

				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

				if (code == null || code.isEmpty()) {
					continue;
				}
				
				String regionCode = phoneUtil
						.getRegionCodeForCountryCode(Integer.valueOf(code));
	
				if (regionCode == null || regionCode.isEmpty()) {
					continue;
				}
	
				// "ZZ" is libphonenumber's unknown-region code, returned for prefixes that are not
				// assigned calling codes.
				if ("ZZ".equals(regionCode)) {
					continue;
				}
				Phonenumber.PhoneNumber phone = null;
				try {
					phone = phoneUtil.parse(number, regionCode);
				} catch (NumberParseException e) {
					e.printStackTrace();
				}
				if (phone != null && phoneUtil.isValidNumberForRegion(phone, regionCode)) {
					return code;
				}
			}
		}

		return "";
	}

	/**
	 * Uses the user's main phone number first, then the default Locale. A Locale with no country
	 * gives String.valueOf(0), that is "0", not an empty string.
	 */
	public static String getContryCodefromDefaultLocale() {

		String result = "";
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		String strPhoneNumber = UserInfoManager.inst().getMyUserInfo()
				.getMainAccountPhoneNo();
		if (strPhoneNumber != null && !strPhoneNumber.isEmpty()) {
			result = getContryCodefromPhonenumber(strPhoneNumber);
		}

		if (result == null || result.isEmpty()) {
			if (Locale.getDefault() != null) {
				Locale current = Locale.getDefault();
				String iso = current.getCountry();
				result = String.valueOf(phoneUtil
						.getCountryCodeForRegion(iso));
			}
		}

		return result;
	}

	/**
	 * Tries the SIM ISO, then the main phone number, then the Locale. A SIM region that
	 * libphonenumber does not know yields "0", which is not empty, so the later fallbacks are
	 * skipped.
	 */
	public static String getContryCodefromDefaultLocale(Context context) {

		String result = "";
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = mTelephonyMgr.getSimCountryIso();

		if (countryIso != null && !countryIso.isEmpty()) {
			result = String.valueOf(phoneUtil
					.getCountryCodeForRegion(countryIso.toUpperCase()));
		}

		if (result == null || result.isEmpty()) {
			String strPhoneNumber = UserInfoManager.inst().getMyUserInfo()
					.getMainAccountPhoneNo();
			if (strPhoneNumber != null && !strPhoneNumber.isEmpty()) {
				result = getContryCodefromPhonenumber(strPhoneNumber);
			}
		}

		if (result == null || result.isEmpty()) {
			if (Locale.getDefault() != null) {
				Locale current = Locale.getDefault();
				String iso = current.getCountry();
				result = String.valueOf(phoneUtil
						.getCountryCodeForRegion(iso));
			}
		}

		return result;
	}
}
