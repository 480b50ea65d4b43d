/*
 * Lets the user look up another user by search ID and opens that user's profile popup when one is
 * found. Typing enables the search button and the clear button. Submitting, by button or by the
 * keyboard's search action, lowercases the text and sends it through
 * UserInfoManager.requestfindFriend2. A result with a user index opens MyProfilePopupFragment, and
 * a friend added there is forwarded to IOnFriendAddCompleteCallback. The screen also shows the
 * user's own search ID, or a link to register one, and refreshes it on view creation and on each
 * resume.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.authentication.DontalkSearchIdRegisterFragment;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

public class FriendSearchFragment extends Fragment {

    /**
     * Shown while a search request is running and hidden when its result arrives.
     */
    View mProgressBar;
    /**
     * Set in onDetach and cleared in onAttach. A search result that arrives while detached returns
     * before touching views or the fragment manager.
     */
    boolean mDetatched = false;
    IOnFriendAddCompleteCallback mAddCallback;

    public void setIOnFriendAddCompleteCallback(IOnFriendAddCompleteCallback callback) {
        mAddCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dontalk_friend_search_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setting a listener, even a null one, makes this layout clickable, so taps are absorbed
        // here instead of reaching whatever lies underneath.
        getView().findViewById(R.id.ll_dontalk_friend_search_outside).setOnClickListener(null);

        mProgressBar = getView().findViewById(R.id.pb_dontalk_friend_search_view_progressBar);


        ((TextView)getView().findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_id_search));
        // Back pops this fragment and hides the soft keyboard.
        View mContentBackButton = getView().findViewById(R.id.view_dontalk_title_bar_back);
        mContentBackButton.setVisibility(View.VISIBLE);
        mContentBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                Global.hideSoftKeyboard(getActivity());
            }
        });

        final TextView search = (TextView) getView().findViewById(R.id.tv_dontalk_friend_search_search);

        final EditText id = (EditText) getView().findViewById(R.id.et_dontalk_friend_search_id);


        // The button passes the raw text; search() rejects empty input and lowercases the rest.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(id.getText().toString());
            }
        });

        // The button starts disabled with the dim color; the text watcher below switches it
        // whenever the field gains or loses text.
        search.setEnabled(false);
        search.setTextColor(Color.parseColor("#c2c2c2"));

        // The keyboard's search action runs a search only when the trimmed text is non-empty. The
        // action is consumed either way, so an empty submit does nothing.
        id.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(id.getText().toString().trim().length() > 0) {
                        search(id.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        final View delete = getView().findViewById(R.id.view_dontalk_friend_search_id_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                id.setText("");
            }
        });
        delete.setVisibility(View.GONE);

        // Keeps the clear button and the search button in step with whether the field holds any
        // text.
        id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(id.getText() != null && id.getText().length() > 0) {
                    delete.setVisibility(View.VISIBLE);
                    search.setEnabled(true);
                    search.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    search.setEnabled(false);
                    search.setTextColor(Color.parseColor("#c2c2c2"));
                    delete.setVisibility(View.GONE);
                }
            }
        });

        updateMySearchID();

        // Focuses the ID field and asks for the soft keyboard so the user can type at once.
        id.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(id, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * With a search ID, the row only displays it and its click is removed. Without one, it shows
     * the register prompt and arrow, and a click opens DontalkSearchIdRegisterFragment over the
     * content view. That fragment's completion refreshes this row and pops the register fragment.
     */
    void updateMySearchID() {
        UserInfo userInfo = UserInfoManager.inst().getMyUserInfo();
        View searchIdLayout = getView().findViewById(R.id.ll_dontalk_friend_search_myid);
        TextView upperText = (TextView) getView().findViewById(R.id.dontalk_friend_search_myid_upper);
        TextView lowerText = (TextView) getView().findViewById(R.id.dontalk_friend_search_myid_lower);
        View arrowView = getView().findViewById(R.id.v_dontalk_friend_search_arrow);
        if(userInfo.getSearchID() != null) {
            searchIdLayout.setOnClickListener(null);

            lowerText.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.GONE);
            upperText.setText(getString(R.string.dontalk_id_search_my_search_id));
            lowerText.setText(userInfo.getSearchID());
        } else {
            searchIdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.hideSoftKeyboard(getActivity());
                    DontalkSearchIdRegisterFragment fragment = new DontalkSearchIdRegisterFragment();
                    fragment.setIOnDontalkSearchIdRegisterFragmentCallback(new DontalkSearchIdRegisterFragment.IOnDontalkSearchIdRegisterFragmentCallback() {
                        @Override
                        public void onComplete() {
                            updateMySearchID();
                            getFragmentManager().popBackStack();
                        }
                    });
                    getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "DontalkSearchIdRegisterFragment").addToBackStack("DontalkSearchIdRegisterFragment").commit();
                }
            });
            lowerText.setVisibility(View.GONE);
            arrowView.setVisibility(View.VISIBLE);
            upperText.setText(getString(R.string.dontalk_id_search_my_search_id_regist));
        }
    }


    /**
     * Runs again on resume, so the row reflects a search ID registered while this screen was
     * covered.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateMySearchID();
    }

    @Override
    public void onDetach() {
        mDetatched = true;
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        mDetatched = false;
        super.onAttach(activity);
    }

    /**
     * Null or empty IDs return without a request.
     */
    void search(String id) {
        if(id == null || id.length() <= 0) {
            return;
        }

        // The ID is lowercased before sending, so "ABC" and "abc" are the same request.
        id = id.toLowerCase();

        mProgressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestfindFriend2(getActivity(), id, new Global.ResponseWithDontalkAPIResponse() {
            @Override
            public void onResult(boolean isSuccess, DontalkAPIResponse result) {
                if(mDetatched) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);

                // Only a successful result that carries a user with a non-null index opens the
                // profile. A successful lookup without a user and a failed request both show the
                // same not-found dialog.
                if(isSuccess) {
                    if(result.userInfo != null && result.userInfo.useridx() != null) {
                        MyProfilePopupFragment myProfilePopup = new MyProfilePopupFragment(result.userInfo.useridx(), false);
                        myProfilePopup.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.OTHER);
                        myProfilePopup.setSelected(true);
                        myProfilePopup.setIOnMyProfilePopupFriendADdCallback(new MyProfilePopupFragment.IOnMyProfilePopupFriendAddCallback() {
                            @Override
                            public void onFriendAdded() {
                                if(mAddCallback != null) {
                                    mAddCallback.onComplete();
                                }
                            }
                        });
                        // commitAllowingStateLoss lets the popup be added even if the result
                        // arrives after the activity has saved its state, when a plain commit
                        // would throw.
                        getFragmentManager().beginTransaction().add(android.R.id.content, myProfilePopup).addToBackStack("popup").commitAllowingStateLoss();
                    } else {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(getString(R.string.dontalk_friend_search_not_found_message), null, null);
                        dialog.show();
                    }
                } else {
                    DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                    dialog.makeType5(getString(R.string.dontalk_friend_search_not_found_message), null, null);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Called when a friend is added from the profile popup that a search opened.
     */
    public interface IOnFriendAddCompleteCallback {
        void onComplete();
    }
}
