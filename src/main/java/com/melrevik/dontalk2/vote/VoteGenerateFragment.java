/*
 * Builds the screen that composes a new chat-room vote or edits an existing one: a title, a list
 * of option rows, an end date and time, and multi-select and anonymity toggles, all submitted
 * through ChatRoomsManager. The host sets the room index, an optional vote to edit and a listener
 * before the view is created, because onCreateView reads the edit vote to prefill rows and fields.
 * Every title or row edit funnels into checkVoteRegistAvailable, which sets the confirm and
 * add-row buttons from the current state. The end moment lives in mCurrentSelectedDate; both
 * picker dialogs read and replace it, checking it against a window of one hour to one month from
 * now. mDetached makes late callbacks return early once the screen is popped or detached.
 */
package com.melrevik.dontalk2.vote;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.VoteAPIResponse;
import com.melrevik.dontalk2.domains.VoteInfo;
import com.melrevik.dontalk2.domains.VoteItemInfo;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VoteGenerateFragment extends Fragment {

    /**
     * Maximum title length, applied as a length filter on the title field in onCreateView.
     */
    static final int VOTE_TITLE_LENGTH_MAX = 50;
    /**
     * Row count at which the add-row button is disabled; addVoteItem itself accepts further rows,
     * so the disabled button is what stops more being added.
     */
    static final int VOTE_ITEM_COUNT_MAX = 20;

    /**
     * Host callbacks: onVoteGenerated receives the vote from a successful submit, and
     * onVoteUpdated fires on the one server error code that createVote handles by closing the
     * screen after a toast.
     */
    public interface IOnVoteGenerateListener {
        void onVoteGenerated(VoteInfo voteInfo);
        void onVoteUpdated();
    }

    View mProgressBar;
    TextView mConfirmBtn;
    EditText mTitleEdit;
    View mTitleUnderLine;
    LinearLayout mVoteItemLayout;
    LinearLayout mItemAddBtn;
    View mDateLayout;
    TextView mDateText;
    View mTimeLayout;
    TextView mTimeText;
    View mMultiSelectBtn;
    View mAnonymityBtn;

    /**
     * End moment shown in the date and time rows; it stays null until near the end of
     * onCreateView, and the picker dialogs dereference it, so they depend on onCreateView having
     * run.
     */
    Date mCurrentSelectedDate = null;
    String mRoomIdx = null;
    /**
     * Set when this screen pops itself or detaches; checkVoteRegistAvailable and the submit
     * callback return at once while it is true.
     */
    boolean mDetached = false;
    /**
     * Rows in the order they were added; each row's stored index is its position here, and the
     * submitted items follow this order.
     */
    ArrayList<VoteGenerateItemView> mVoteItemViewList = new ArrayList<VoteGenerateItemView>();
    /**
     * When non-null, onCreateView prefills the form from it, and createVote sends its vote index
     * so the request targets that vote instead of creating one.
     */
    VoteInfo mVoteInfoForEdit = null;
    IOnVoteGenerateListener mCallback = null;

    public void setIOnVoteGenerateListener(IOnVoteGenerateListener listener) {
        this.mCallback = listener;
    }

    public VoteGenerateFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dongwon_vote_generate_fragment, container, false);
        // Passing null still makes the root clickable, so taps on empty areas are consumed here
        // instead of reaching views stacked beneath this fragment.
        rootView.setOnClickListener(null);

        View backView = rootView.findViewById(R.id.view_dontalk_title_bar_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every click handler here checks Global.canClick first and ignores the click when
                // it returns false.
                if (!Global.canClick()) {
                    return;
                }

                Global.hideSoftKeyboard(getActivity());
                getFragmentManager().popBackStack();
                // Set right after popping so that a pending text-watcher or server callback does
                // not touch views of a screen that is leaving.
                mDetached = true;
            }
        });

        TextView titleTextView = (TextView) rootView.findViewById(R.id.tv_dontalk_title_bar_text);
        titleTextView.setText(R.string.dongwon_vote_make);

        mConfirmBtn = (TextView) rootView.findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
        mConfirmBtn.setText(R.string.edit_done);
        mConfirmBtn.setVisibility(View.VISIBLE);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.canClick()) {
                    return;
                }

                Global.hideSoftKeyboard(getActivity());

                // 만들기
                createVote();

            }
        });

        // Starts disabled; only checkVoteRegistAvailable enables it, once the title is non-blank
        // and at least two distinct non-blank rows exist.
        mConfirmBtn.setEnabled(false);
        mItemAddBtn = (LinearLayout) rootView.findViewById(R.id.ll_dongwon_vote_generate_item_add);
        mProgressBar = rootView.findViewById(R.id.custom_progressbar);
        mTitleEdit = (EditText) rootView.findViewById(R.id.et_dongwon_vote_generate_title);
        // Limits the title to VOTE_TITLE_LENGTH_MAX characters.
        mTitleEdit.setFilters(Utils.modifyFilters(mTitleEdit.getFilters(),
                new InputFilter.LengthFilter(VOTE_TITLE_LENGTH_MAX)));

        mTitleEdit.setFilters(Utils.modifyFilters(mTitleEdit.getFilters(),
                new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        int type;
                        for (int i = start; i < end; i++) {
                            type = Character.getType(source.charAt(i));
                            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                                Toast.makeText(getActivity(), getString(R.string.wibeetalk_moim_keword_unsupport_character), Toast.LENGTH_SHORT).show();
                                return "";
                            }
                        }
                        return null;
                    }
                }));

        mTitleUnderLine = rootView.findViewById(R.id.view_dongwon_vote_generate_title_underline);
        mTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus highlights the underline; losing focus restores its colour and
                // rechecks the form without the duplicate toast.
                if (b) {
                    mTitleUnderLine.setBackgroundColor(Color.parseColor("#55dbb3"));
                } else {
                    mTitleUnderLine.setBackgroundColor(Color.parseColor("#d9d9d9"));

                    checkVoteRegistAvailable(false);
                }
            }
        });
        // Consumes Enter key events so the hardware key cannot add a line break; afterTextChanged
        // still strips breaks that arrive another way, such as a paste.
        mTitleEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        return true;
                }
                return false;
            }
        });

        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 개행문자 들어가지 않도록 함
                int textLength = editable.length();
                // Walks from the end backwards so a removal never shifts characters still to be
                // visited; for "a\nb\n" it removes position 3 then position 1, leaving "ab". The
                // min call keeps i at most one past the shortened length.
                for (int i = textLength; i > 0; i--) {
                    String item = editable.subSequence(i - 1, i).toString();
                    if (item.equals("\n")) {
                        editable.replace(i - 1, i, "");
                        i = Math.min(i, editable.length() + 1);
                    }
                }

                // 공백으로만 이루어진 글자인지 체크
                String textValue = editable.toString();
                // If Global.isTextExistWithoutWhiteSpace rejects the text, the field is cleared
                // entirely, so a title of only spaces does not stay in the field.
                if (!Global.isTextExistWithoutWhiteSpace(textValue)) {
                    editable.clear();
                }

                // Runs after the cleanup so the button state reflects the text actually kept.
                checkVoteRegistAvailable(false);
            }
        });

        mVoteItemLayout = (LinearLayout) rootView.findViewById(R.id.ll_dongwon_vote_generate_item_layout);

        // 처음에는 들어갈 것이 없으니 기본으로 넣어준다.

        // 수정일 경우 - 들어갈 내용을 넣어주기
        if (mVoteInfoForEdit == null || mVoteInfoForEdit.getItemList() == null) {
            // 기본으로 빈 항목 3개를 넣어준다.
            addVoteItem(null);
            addVoteItem(null);
            addVoteItem(null);
        } else {
            // In edit mode each existing item's description becomes a prefilled row in list order;
            // an edit vote without an item list falls back to the three empty rows of a new vote.
            for (VoteItemInfo voteItemInfo : mVoteInfoForEdit.getItemList()) {
                addVoteItem(voteItemInfo.getDescription());
            }
        }

        // 추가 ( + ) 누르면 항목 업데이트
        rootView.findViewById(R.id.ll_dongwon_vote_generate_item_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.canClick()) {
                    return;
                }

                // Adds one empty row; addVoteItem disables this button when the count reaches
                // VOTE_ITEM_COUNT_MAX.
                addVoteItem(null);
            }
        });

        // 투표 종료 -
        mDateLayout = rootView.findViewById(R.id.ll_dongwon_vote_generate_endtime_date);
        mTimeLayout = rootView.findViewById(R.id.ll_dongwon_vote_generate_endtime_time);
        mDateText = (TextView) rootView.findViewById(R.id.tv_dongwon_vote_generate_endtime_date);
        mTimeText = (TextView) rootView.findViewById(R.id.tv_dongwon_vote_generate_endtime_time);
        // 투표 날자 클릭시
        mDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.canClick()) {
                    return;
                }

                // The dialog opens on the selected day; Date.getYear counts from 1900 and getMonth
                // is zero-based, which matches the picker's arguments.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.AppDialogTheme, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based, so one is added before isAvailableTime
                        // and getDate, which take calendar months; hour and minute are kept from
                        // the current selection. Picking tomorrow while the selection is 14:30
                        // tests tomorrow at 14:30.
                        if(isAvailableTime(year, monthOfYear + 1, dayOfMonth, mCurrentSelectedDate.getHours(), mCurrentSelectedDate.getMinutes())) {
                            mCurrentSelectedDate = getDate(
                                    year,
                                    monthOfYear + 1,
                                    dayOfMonth,
                                    mCurrentSelectedDate.getHours(),
                                    mCurrentSelectedDate.getMinutes()
                            );

                            setDate();
                        } else {
                            // 선택한 시간이 허용이 되지 않을시
                            Calendar calendar = Calendar.getInstance();
                            Date today = calendar.getTime();

                            // Both month values here are zero-based. A rejected pick of today
                            // snaps the selection to now plus one hour, e.g. 10:15 when it is
                            // 09:15; a rejected pick of any other day leaves the selection
                            // unchanged.
                            if (today.getYear() + 1900 == year && today.getMonth() == monthOfYear && today.getDate() == dayOfMonth) {
                                // 오늘을 선택했으면 선택 가능한 가장 이른 시간으로 맞춘다.
                                mCurrentSelectedDate = getMinTimeDate(calendar);
                                setDate();
                                setTime();
                            }
                        }
                    }
                }, mCurrentSelectedDate.getYear() + 1900, mCurrentSelectedDate.getMonth(), mCurrentSelectedDate.getDate());

                // The picker range is set only when Utils.hasHoneycomb returns true; otherwise the
                // dialog shows unrestricted and isAvailableTime alone rejects bad picks.
                if(Utils.hasHoneycomb()) {
                    Calendar c = Calendar.getInstance();
                    Date temp = getMinTimeDate(c);
                    // The lower bound is midnight of the day that is one hour from now, so today
                    // stays selectable except during its last hour, when the earliest day becomes
                    // tomorrow.
                    temp.setHours(0);
                    temp.setMinutes(0);
                    temp.setSeconds(0);

                    // 현재 시간
                    // 현재 시간보다 이전 시간으로는 설정하지 못하도록 한다.
                    datePickerDialog.getDatePicker().setMinDate(temp.getTime());

                    // 현재로부터 한 달 후까지만 선택할 수 있도록 한다.
                    Date endTime = getMaxTimeDate(c);

                    // The upper bound is one calendar month from now, the same bound
                    // isAvailableTime applies.
                    datePickerDialog.getDatePicker().setMaxDate(endTime.getTime());
                }

                datePickerDialog.show();

            }
        });

        // 투표 시간 클릭시
        mTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.canClick()) {
                    return;
                }

                Calendar calendar;
                calendar = Calendar.getInstance();
                // today here means one hour from now; it seeds the earliest hour and minute the
                // time wheel allows when the selected day is today.
                calendar.add(Calendar.HOUR, 1);
                Date today = calendar.getTime();

                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Same month adjustment as the date dialog; a time outside the allowed
                        // window is ignored without a message and the selection keeps its old
                        // value.
                        if(isAvailableTime(mCurrentSelectedDate.getYear() + 1900, mCurrentSelectedDate.getMonth() + 1, mCurrentSelectedDate.getDate(), hourOfDay, minute)) {
                            mCurrentSelectedDate = getDate(
                                    mCurrentSelectedDate.getYear() + 1900,
                                    mCurrentSelectedDate.getMonth() + 1,
                                    mCurrentSelectedDate.getDate(),
                                    hourOfDay,
                                    minute
                            );

                            setDate();
                            setTime();
                        }
                    }
                };

                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getActivity(),
                        R.style.AppDialogTheme,
                        timeSetListener,
                        mCurrentSelectedDate.getHours(),
                        mCurrentSelectedDate.getMinutes(),
                        DateFormat.is24HourFormat(getActivity())) {
                    // 오늘 날짜일 경우 현재 시간 + 1시간 이전으로는 돌릴 수 없도록 함
                    private int lastHour = today.getHours() >= 24 ? today.getHours() % 24 : today.getHours();
                    private int lastMin = today.getMinutes() >= 60 ? today.getMinutes() % 60 : today.getMinutes();

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        super.onTimeChanged(view, hourOfDay, minute);
                        // While the wheels turn and the selected day is today, a time below the
                        // earliest is pushed back: an earlier hour resets the wheels to the
                        // selection's own hour and minute, and the same hour with fewer minutes
                        // resets to the earliest time, so with an earliest of 15:20 turning to
                        // 15:05 jumps to 15:20.
                        if (Utils.hasHoneycomb()) {
                            Date today = Calendar.getInstance().getTime();
                            if (mCurrentSelectedDate.getYear() == today.getYear()
                                    && mCurrentSelectedDate.getMonth() == today.getMonth()
                                    && mCurrentSelectedDate.getDate() == today.getDate()) {
                                if(lastHour > hourOfDay) {
                                    updateTime(mCurrentSelectedDate.getHours(), mCurrentSelectedDate.getMinutes());
                                } else if(lastHour == hourOfDay && lastMin > minute) {
                                    updateTime(lastHour, lastMin);
                                }
                            }
                        }
                    }
                };

                timePickerDialog.show();
            }
        });

        mMultiSelectBtn = rootView.findViewById(R.id.view_dongwon_vote_generate_multi_select);
        mAnonymityBtn = rootView.findViewById(R.id.view_dongwon_vote_generate_anonymity);
        mMultiSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.canClick()) {
                    return;
                }

                // Toggles the selected state; createVote sends it as responseType, 1 when
                // selected.
                mMultiSelectBtn.setSelected(!mMultiSelectBtn.isSelected());
            }
        });

        mAnonymityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.canClick()) {
                    return;
                }

                // Toggles the selected state; createVote sends it as isAnonymity, 1 when selected.
                mAnonymityBtn.setSelected(!mAnonymityBtn.isSelected());
            }
        });

        // 여기서 수정일 경우 들어가야 하는 값을 채워준다.
        if (mVoteInfoForEdit != null) {
            // 종료시간
            String textEndDate = mVoteInfoForEdit.getEndDate();

            // The stored end is read back into a Date through Utils.dateInfoForChat.
            mCurrentSelectedDate = Utils.dateInfoForChat(getActivity(), textEndDate);

            // 지난 시간을 선택하지 못하도록 함
            Calendar calendar = Calendar.getInstance();
            Date today = calendar.getTime();

            long beforeOneHour = today.getTime();
            long selectedTime = mCurrentSelectedDate.getTime();

            // diff is the time in milliseconds until the stored end; under one hour (3,600,000
            // ms), including an end already past, the end becomes exactly now plus one hour, so an
            // end 30 minutes away moves to 60 minutes away.
            long diff = selectedTime - beforeOneHour;

            // 만일 현재시간 + 1시간 미만일 경우 현재시간 + 1시간으로 바꾸어 준다.
            if (diff < 1000 * 60 * 60) {
                calendar.add(Calendar.HOUR, 1);
                mCurrentSelectedDate = calendar.getTime();
            }

            // 제목
            String title = mVoteInfoForEdit.getTitle();
            // Setting the title also runs the text watcher, which removes line breaks and rechecks
            // the form.
            mTitleEdit.setText(title);

            // 익명
            if (mVoteInfoForEdit.getIsAnonymity() == 1) {
                mAnonymityBtn.setSelected(true);
            }

            // 복수선택 가능
            if (mVoteInfoForEdit.getResponseType() == 1) {
                mMultiSelectBtn.setSelected(true);
            }

            // 만들기가 가능하도록 바꾸어 준다.
            checkVoteRegistAvailable(false);
        } else {
            // 날자 - 현재 시간에서 하루 후에
            Calendar calendar = Calendar.getInstance();
            // A new vote defaults to 24 hours from now, inside the one-hour to one-month window
            // that the pickers enforce.
            calendar.add(Calendar.HOUR, 24);

            mCurrentSelectedDate = calendar.getTime();

        }

        // Both labels are rendered here once; afterwards only the picker callbacks refresh them.
        setDate();
        setTime();


        return rootView;
    }

    /**
     * Passed unchanged to the server request in createVote; it may stay null.
     */
    public void setRoomIdx(String roomIdx) {
        this.mRoomIdx = roomIdx;
    }

    /**
     * Only takes effect if set before onCreateView, which reads it to prefill the form.
     */
    public void setVoteInfoForEdit(VoteInfo voteInfoForEdit) {
        this.mVoteInfoForEdit = voteInfoForEdit;
    }

    @Override
    public void onDetach() {
        // Lets the asynchronous submit callback and the focus and text checks skip their work
        // after the fragment leaves its activity.
        mDetached = true;
        super.onDetach();
    }

    void addVoteItem(String value) {
        VoteGenerateItemView itemView = new VoteGenerateItemView(getActivity());
        // Each row is added to the layout and to mVoteItemViewList together, keeping the two in
        // the same order.
        mVoteItemLayout.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Losing focus on a row rechecks with the duplicate toast enabled; editing rechecks
        // silently, so the toast appears once when the user leaves a duplicate row instead of on
        // every keystroke.
        itemView.setIOnEditFocusLostListener(new VoteGenerateItemView.IOnEditDoneListener() {
            @Override
            public void onFocusChanged() {
                checkVoteRegistAvailable(true);
            }

            @Override
            public void onEdited() {
                checkVoteRegistAvailable(false);
            }
        });

        // A null value leaves the row empty.
        if (value != null) {
            itemView.setText(value);
        }

        mVoteItemViewList.add(itemView);

        // indexOf finds the row just appended, so the index equals the count minus one; the third
        // row added gets 2.
        itemView.setItemIndex(mVoteItemViewList.indexOf(itemView));

        // 항목이 20개 이상일 경우에는 추가 버튼을 비활성화함.
        if (mVoteItemViewList.size() == VOTE_ITEM_COUNT_MAX) {
            // Disabled at exactly the maximum; the add button is the only path that adds rows
            // after setup, so the count does not pass it that way.
            setEnable(mItemAddBtn, false);
        }
    }

    /**
     * Sets both buttons from one pass over the rows. Rows with non-blank text are collected; the
     * first exact duplicate disables both buttons and returns, toasting only when checkSame is
     * true. Otherwise the add button follows the row count and confirm needs a non-blank title and
     * two or more collected rows: title "Lunch" with rows "A", "", "B" enables confirm, while rows
     * "A", "A" disable both.
     */
    void checkVoteRegistAvailable(boolean checkSame) {
        if (mDetached) {
            return;
        }

        List<String> inputStringList = new ArrayList<String>();

        for (VoteGenerateItemView item : mVoteItemViewList) {
            String itemString = item.getText();
            if (itemString != null && Global.isTextExistWithoutWhiteSpace(itemString)) {
                // 중복된 항목일 경우 등록할 수 없음
                if (inputStringList.contains(itemString)) {
                    // Matching is exact string comparison, so "A" and "A " count as different
                    // items.
                    mConfirmBtn.setEnabled(false);

                    // 항목 추가버튼 비활성화
                    setEnable(mItemAddBtn, false);

                    // 포커스를 잃었을 때만 메시지 보여줌
                    if (checkSame) {
                        Toast.makeText(getActivity(), getString(R.string.dongwon_vote_already_added_item), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                inputStringList.add(itemString);
            }
        }

        // 항목이 20개 이상일 경우에는 추가 버튼을 비활성화함.
        if (mVoteItemViewList.size() == VOTE_ITEM_COUNT_MAX) {
            setEnable(mItemAddBtn, false);
        } else {
            // Re-enabling here undoes the disabling done by an earlier duplicate once the
            // duplicate is gone.
            setEnable(mItemAddBtn, true);
        }

        // 텍스트가 설정되어 있어야 한다.
        String title = mTitleEdit.getText().toString();
        if (title == null) {
            mConfirmBtn.setEnabled(false);
            return;
        }

        // 공백만 있는 경우도 체크
        if (title.isEmpty() || !Global.isTextExistWithoutWhiteSpace(title)) {
            mConfirmBtn.setEnabled(false);
            return;
        }

        // 설정된 텍스트가 2개 이상이어야 함
        if (inputStringList.size() < 2) {
            // Blank rows are not counted, so three rows with only one filled keep confirm
            // disabled.
            mConfirmBtn.setEnabled(false);
            return;
        }

        // 만들기 가능
        mConfirmBtn.setEnabled(true);
    }

    /**
     * Recurses through nested groups so every descendant shares the enabled state, not only the
     * layout itself.
     */
    void setEnable(final ViewGroup layout, boolean enabled) {
        layout.setEnabled(enabled);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnable((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    void setDate() {
        if (mCurrentSelectedDate == null) {
            return;
        }

        // The date text comes from Utils.getDisplayDate, followed by the short weekday name in
        // parentheses from the pattern EEE.
        String dateInfo = Utils.getDisplayDate(getActivity(), mCurrentSelectedDate, 2);
        String week = DateFormat.format("(EEE)", mCurrentSelectedDate).toString();

        String dateText = dateInfo + week;
        mDateText.setText(dateText);
    }

    void setTime() {
        if (mCurrentSelectedDate == null) {
            return;
        }

        // The time text comes from Utils.getDisplayTime for the same selected moment.
        String timeText = Utils.getDisplayTime(getActivity(), mCurrentSelectedDate, 1);
        mTimeText.setText(timeText);
    }

    Date getMaxTimeDate(Calendar calendar) {
        // Cloning leaves the caller's calendar unchanged, which isAvailableTime relies on when it
        // passes one instance to both this and getMinTimeDate.
        Calendar copyCalendar = (Calendar) calendar.clone();
        copyCalendar.add(Calendar.MONTH, 1);

        return copyCalendar.getTime();
    }

    Date getMinTimeDate(Calendar calendar) {
        // One hour after the given moment, on a clone so the argument is not moved.
        Calendar copyCalendar = (Calendar) calendar.clone();
        copyCalendar.add(Calendar.HOUR, 1);

        return copyCalendar.getTime();
    }

    /**
     * Takes a calendar month (1-12). The lower check compares the full selected moment with now
     * plus one hour; the upper check compares midnight of the selected day with now plus one
     * month, so any time on the last allowed day passes. If it is 10:00 on day D, 10:30 on D
     * fails, 11:00 on D passes, 23:00 on the day one month after D passes, and midnight of the
     * next day fails.
     */
    boolean isAvailableTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        boolean result = false;
        try {
            Calendar calendar = Calendar.getInstance();
            Date endDate = getMaxTimeDate(calendar);
            Date startDate = getMinTimeDate(calendar);

            if (endDate == null || startDate == null) {
                return false;
            }

            Date selectedDate = getDate(
                    year,
                    monthOfYear,
                    dayOfMonth,
                    hourOfDay,
                    minute
            );

            Date selectedStartDate = getDate(
                    year,
                    monthOfYear,
                    dayOfMonth
            );

            // A date that fails to parse returns null from getDate and makes the answer false.
            if (selectedDate == null || selectedStartDate == null) {
                return false;
            }
            if (startDate.getTime() <= selectedDate.getTime()
                    && endDate.getTime() >= selectedStartDate.getTime()) {
                result = true;
            }
        } catch (Exception e) {
            // Any exception is printed and the result stays false, so a failure counts as an
            // unavailable time.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * yyyyMMddHHmm
     */
    Date getDate(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        Date date = null;
        SimpleDateFormat format;
        try {
            // Builds a zero-padded digit string and parses it in the default time zone;
            // monthOfYear is a calendar month, so (2024, 3, 5, 14, 7) becomes "202403051407".
            // SimpleDateFormat is lenient by default, so an out-of-range field rolls over instead
            // of failing; a ParseException is printed and null is returned.
            format = new SimpleDateFormat("yyyyMMddHHmm");
            String dateString =
                    String.format(
                            "%04d%02d%02d%02d%02d"
                            , year
                            , monthOfYear
                            , dayOfMonth
                            , hourOfDay
                            , minute
                    );

            date = format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * yyyyMMdd
     */
    Date getDate(int year, int monthOfYear, int dayOfMonth) {
        Date date = null;
        SimpleDateFormat format;
        try {
            // Same as the five-argument form but yields midnight of the given day, which
            // isAvailableTime uses for its upper bound.
            format = new SimpleDateFormat("yyyyMMdd");
            String dateString =
                    String.format(
                            "%04d%02d%02d"
                            , year
                            , monthOfYear
                            , dayOfMonth
                    );

            date = format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    String makeEndDate() {
        String resultString;
        // Formats the end as twelve digits, two each for year, month, day, hour, minute and
        // second, in a fixed +09:00 offset whatever the device's time zone, so the string does not
        // shift with the phone's settings.
        SimpleDateFormat sf = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
        sf.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
        resultString = sf.format(mCurrentSelectedDate);

        return resultString;
    }

    /**
     * Serialises the rows with Gson into a JSON array of objects keyed "description", in list
     * order; each row whose getText is non-null is included, so rows A and B give
     * [{"description":"A"},{"description":"B"}].
     */
    String makeVoteItems() {
        String voteItems;
        List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
        for (VoteGenerateItemView item : mVoteItemViewList) {
            String itemString = item.getText();
            if (itemString != null) {
                Map<String, String> itemMap = new HashMap<String, String>();
                itemMap.put("description", itemString);
                itemList.add(itemMap);
            }
        }

        voteItems = ChatRoomsManager.getGson().toJson(itemList);
        return voteItems;
    }

    /**
     * Reads the whole form, shows the progress view and sends one request; the outcome is handled
     * only in the callback, which may close the screen.
     */
    void createVote() {
        String roomIdx = null;
        if (mRoomIdx != null) {
            roomIdx = mRoomIdx;
        }

        String title = mTitleEdit.getText().toString();

        // 수정일 경우 투표의 유니크값을 넣어서 서버로 보냄
        String itemUniqueValue = null;
        // Only the edit path sends a vote index; a new vote sends null.
        if (mVoteInfoForEdit != null) {
            itemUniqueValue = mVoteInfoForEdit.getVoteIdx();
        }

        String endDate = makeEndDate();
        int responseType = mMultiSelectBtn.isSelected() ? 1 : 0;
        int isAnonymity = mAnonymityBtn.isSelected() ? 1 : 0;
        String voteItems = makeVoteItems();

        // The progress view stays visible until the callback runs, and it is hidden only if the
        // screen is still attached by then.
        mProgressBar.setVisibility(View.VISIBLE);
        ChatRoomsManager.inst(getActivity()).reqSetChatVote(getActivity(),
                roomIdx, // 채팅 룸 인덱스
                title, // 투표제목
                itemUniqueValue, // 유니크 투표값
                endDate, // 종료시간
                responseType, // 다중선택 여부
                isAnonymity, // 익명투표 여부
                voteItems, // 투표항목값
                new ChatRoomsManager.ResponseWithVoteAPIResponse() {
                    @Override
                    public void onResult(boolean result, VoteAPIResponse response) {
                        // Once detached, the callback does nothing, so it never uses views or the
                        // fragment manager of a screen that has left.
                        if (mDetached) {
                            return;
                        }
                        mProgressBar.setVisibility(View.GONE);

                        if (result) {
                            // Success with a returned vote notifies the host and closes the
                            // screen; success without one only hides the progress view and leaves
                            // the form open.
                            if (response != null && response.getVote() != null) {
                                if (mCallback != null) {
                                    mCallback.onVoteGenerated(response.getVote());
                                }

                                getFragmentManager().popBackStack();
                                mDetached = true;
                            }
                        } else {
                            if (response != null) {
                                // One error code shows a dialog whose OK button closes the screen;
                                // the next branch's code shows a toast, calls onVoteUpdated and
                                // closes the screen; any other code shows a general notice and
                                // keeps the form open for another try. A failure with a null
                                // response only hides the progress view.
                                if (response.errorCode == 5000003) {
                                    final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                                    dialog.makeType5(
                                            getString(R.string.dongwon_error_5000003),
                                            null,
                                            getString(R.string.ok),
                                            new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();

                                                    getFragmentManager().popBackStack();
                                                    mDetached = true;

                                                }
                                            }
                                    );
                                    dialog.show();
                                } else if (response.errorCode == 5000005) {
                                    Toast.makeText(getActivity(), R.string.dongwon_error_5000005, Toast.LENGTH_LONG).show();

                                    if (mCallback != null) {
                                        mCallback.onVoteUpdated();
                                    }

                                    getFragmentManager().popBackStack();
                                    mDetached = true;
                                } else {
                                    Toast.makeText(getActivity(), R.string.dontalk_exception_notice, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
        );
    }

}
