/*
 * Runs a phone-number verification screen: it asks the server to send a 4-digit code by SMS or by
 * call, counts down how long that code stays valid, and checks the code the user enters. A Timer
 * task works out the remaining time from startTime and posts it to mHandler, which updates the
 * countdown, unlocks the retry button and expires the code. The code arrives either by typing or
 * through a local broadcast that fills the field, and the confirm request's outcome goes to the
 * host through IOnAuthenticate. The host must call setPhoneNo, setMode and setLang before the view
 * is created, because onViewCreated reads mode and sends the first request. The instance is
 * retained, so a non-zero startTime marks a code that was already sent and keeps a recreated view
 * from sending again.
 */
package com.melrevik.dontalk2.authentication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DontalkAuthenticationFragment extends Fragment {
	/**
	 * The code is valid for 180 seconds (shown as 03:00) in SMS mode and 300 seconds in call mode.
	 */
	static final int sms_limitSecond = 180;
	static final int call_limitSecond = 300;
	/**
	 * The retry button unlocks when the remaining time equals this value: in SMS mode after 60
	 * seconds have passed (180 - 120), in call mode only when the countdown reaches zero.
	 */
	static final int sms_resendLimitSecond = 120;
	static final int call_resendLimitSecond = 0;
	/**
	 * True while retry is locked; a tap sets it, every tick above the resend limit sets it, and
	 * the tick at the limit clears it.
	 */
	boolean justClicked = false;
	/**
	 * Set by mHandler once the countdown goes negative and reset by reqSendCerti; while true, the
	 * confirm button stays disabled and requestCheckCertiNo does nothing.
	 */
	boolean timeExpired = false;

	public static final int MODE_SMS = 0;
	public static final int MODE_CALL = 1;

	/**
	 * Checked by the server callbacks, the broadcast receiver and mHandler so that work finishing
	 * after detach or destroy does not touch the views.
	 */
	boolean mDestroyed = false;
	int mode = 0;
	int mSelectedLanguage = 0;

	View btnCancel;
	TextView tvTitle;
	TextView btnRetry;
	View btnClear;
	TextView btnCertiComplete;
	TextView tvRemainTimeCount;
	EditText etCertiKey;
	TextView tvCaution;
	View progressBar;

	Timer timer;
	IOnAuthenticate mCallback;
	/**
	 * Wall-clock milliseconds of the last send request; it stays zero until the first send, which
	 * onViewCreated uses to tell a first view from a recreated one.
	 */
	long startTime;
	String mCountryCode;
	/**
	 * Holds the country code with the national number appended, as built by setPhoneNo; this
	 * combined value is sent to the server and passed to onAuthenticated.
	 */
	String mPhoneNo;

	public interface IOnAuthenticate {
		void onCancel();
		void onAuthenticated(String phoneNo, boolean hasPhoneAccount);
	}

	public void setOnAuthenticateCallback(IOnAuthenticate calllback) {
		mCallback = calllback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment object, and with it the timer, startTime, mode and justClicked, survives
		// configuration changes; only the view is rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mDestroyed = false;
		View view = inflater.inflate(R.layout.dontalk_signup_authentication_view_new, container,
				false);

		// Setting any click listener, even null, makes the root clickable, so touches do not fall
		// through to views beneath this screen.
		view.setOnClickListener(null);

		tvTitle = (TextView)view.findViewById(R.id.tv_dontalk_title_bar_text);
		tvTitle.setText(getString(R.string.dontalk_signup_authentication_title));

		btnCancel = view.findViewById(R.id.view_dontalk_title_bar_back);
		btnCancel.setVisibility(View.VISIBLE);

		btnRetry = (TextView)view.findViewById(R.id.tv_dontalk_signup_authentication_view_new_retry);
		btnCertiComplete = (TextView)view.findViewById(R.id.tv_dontalk_signup_authentication_view_new_certi_complete);
		btnClear = view.findViewById(R.id.view_dontalk_signup_authentication_view_new_key_clear);
		tvRemainTimeCount = (TextView)view.findViewById(R.id.tv_dontalk_signup_authentication_view_new_remain_time_count);
		etCertiKey = (EditText)view.findViewById(R.id.et_dontalk_signup_authentication_view_new_key);
		tvCaution = (TextView)view.findViewById(R.id.tv_dontalk_signup_authentication_view_new_certi_caution);
		progressBar = view.findViewById(R.id.cpb_dontalk_signup_authentication_view_new_progressBar);

		// Confirm and retry both start disabled; the text watcher enables confirm and mHandler
		// enables retry.
		btnCertiComplete.setEnabled(false);
		btnCertiComplete.setTextColor(Color.parseColor("#c2c2c2"));

		btnRetry.setEnabled(false);
		btnRetry.setTextColor(Color.parseColor("#d4d4d4"));

		// Only non-empty saved values replace the fields, so values already set by setPhoneNo are
		// not cleared.
		if (savedInstanceState != null) {
			String countryCode = savedInstanceState.getString("country_code");
			String phoneNo = savedInstanceState.getString("phone_no");
			if (countryCode != null && !countryCode.isEmpty()) {
				mCountryCode = countryCode;
			}
			if (phoneNo != null && !phoneNo.isEmpty()) {
				mPhoneNo = phoneNo;
			}
		}

		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title and caution text depend on mode, so setMode has to be called before the view
		// exists.
		if(mode == MODE_CALL) {
			tvTitle.setText(getString(R.string.dontalk_call_certi_title));
			tvCaution.setText("");
		}
		else {
			tvTitle.setText(getString(R.string.signup_main_sms_certi));
			tvCaution.setText(getString(R.string.dontalk_call_certi_caution_3));
		}
		btnCertiComplete.setTextColor(Color.parseColor("#c2c2c2"));

		btnClear.setOnClickListener(btnClearClickListener);
		btnCancel.setOnClickListener(btnCancelClickListener);
		btnRetry.setOnClickListener(btnRetryClickListener);
		btnCertiComplete.setOnClickListener(btnCertiCompleteClickListener);
		etCertiKey.addTextChangedListener(etCertiKeyWatcher);

		// The space-stripping filter is combined with the field's existing filters through
		// Utils.modifyFilters.
		etCertiKey.setFilters(Utils.modifyFilters(etCertiKey.getFilters(), noSpaceInputFilter));

	    IntentFilter filter = new IntentFilter("com.melrevik.dontalk2.sms");

	    // Fills the code field from the CONTACT_AUTH_CODE extra of an app-specific action; the
	    // text watcher then enables confirm if the value has four characters.
	    mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				if (mDestroyed) return;
				setCertiNum(intent.getStringExtra(CONTACT_AUTH_CODE));
			}
		};

	    // On API 33 and above, registering a runtime receiver needs an export flag;
	    // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
	    if (Build.VERSION.SDK_INT >= 33)
	        getActivity().registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    else
	        getActivity().registerReceiver(mBroadcastReceiver, filter);

        if (startTime != 0) {
            // the retained fragment's new view: the code already sent keeps its countdown, and the retry button its state
            btnRetry.setEnabled(!justClicked);
            btnRetry.setTextColor(Color.parseColor(justClicked ? "#d4d4d4" : "#e54545"));
            return;
        }
        // First view only: replaces any timer and sends the first code request, and reqSendCerti
        // starts the countdown.
        if(timer != null) timer.cancel();
        timer = new Timer();
        reqSendCerti();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onViewCreated, since each new view registers its own
		// receiver; clearing the field keeps onDestroy from unregistering it a second time.
		if(mBroadcastReceiver != null) getActivity().unregisterReceiver(mBroadcastReceiver);
		mBroadcastReceiver = null;
		super.onDestroyView();
	}

	BroadcastReceiver mBroadcastReceiver;

	public final static String CONTACT_AUTH_CODE = "contact_auth_code";

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;
			
			hideSoftKeyboard();

			final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
			// Only the positive button dismisses the dialog and reports cancellation to the host;
			// otherwise the user stays on this screen.
			popup.makeType6(
					getString(R.string.dontalk_sign_up_certi_cancel_caution), null, null, null,
					new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
						@Override
						public void onClick(View v) {
							if (popup != null) popup.dismiss();
							if(mCallback != null) {
								mCallback.onCancel();
							}
						}
					});
			popup.show();
		}
	};
	View.OnClickListener btnRetryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;
			
			hideSoftKeyboard();

			// A locked retry still hides the keyboard but sends nothing.
			if(justClicked) return;

			etCertiKey.setHint(getString(R.string.inputcertino));
			btnRetry.setEnabled(false);
			btnRetry.setTextColor(Color.parseColor("#d4d4d4"));
			// Locks retry until mHandler's tick reaches the resend limit again; reqSendCerti
			// resets startTime, so the countdown restarts from the full limit.
			justClicked = true;
			reqSendCerti();
		}
	};

	View.OnClickListener btnClearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;
			
			if(etCertiKey != null) {
				etCertiKey.setText("");
			}
		}
	};

	View.OnClickListener btnCertiCompleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap can still arrive after detach, when getActivity() returns null and the request
			// could not be built.
			if (mDestroyed || getActivity() == null) return;
			
			if (!Global.canClick())
				return;

			hideSoftKeyboard();

			requestCheckCertiNo();
		}
	};

	/**
	 * The clear button is shown whenever the field has text. Confirm is enabled only for exactly
	 * four characters before expiry: "123" disables it and "1234" enables it, while after expiry
	 * mHandler empties the field, which disables it again.
	 */
	TextWatcher etCertiKeyWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s){
			if (s.toString().length() > 0)
			{
				btnClear.setVisibility(View.VISIBLE);
			}
			else
			{
				btnClear.setVisibility(View.GONE);
			}
			if(s.toString().length() == 4)
			{
				if (!timeExpired) {
					btnCertiComplete.setEnabled(true);
					btnCertiComplete.setTextColor(Color.parseColor("#ffffff"));
				}
				else {
					btnCertiComplete.setEnabled(false);
					btnCertiComplete.setTextColor(Color.parseColor("#c2c2c2"));
				}
			}
			else
			{
				btnCertiComplete.setEnabled(false);
				btnCertiComplete.setTextColor(Color.parseColor("#c2c2c2"));
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s,int start,int count, int after){}
		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count){};
	};

    @Override
    public void onAttach(Activity activity) {

    	mDestroyed = false;
    	super.onAttach(activity);
    }

    @Override
    public void onDetach() {
    	hideSoftKeyboard();
    	mDestroyed = true;
    	super.onDetach();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only non-empty values, matching the restore checks in onCreateView.
		if(mCountryCode != null && !mCountryCode.isEmpty()) {
			outState.putString("country_code", mCountryCode);
		}
		if(mPhoneNo != null && !mPhoneNo.isEmpty()) {
			outState.putString("phone_no", mPhoneNo);
		}
	}

    @Override
    public void onDestroy(){
		// Stops the countdown ticks so no more messages reach mHandler after destroy.
		if(timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    	mDestroyed = true;
    	if(mBroadcastReceiver != null) getActivity().unregisterReceiver(mBroadcastReceiver);
    	super.onDestroy();
    }

	/**
	 * Both arguments must be non-empty because charAt(0) is read. One leading '+' and one leading
	 * '0' are removed: "+82" and "01012345678" give mCountryCode "82" and mPhoneNo "821012345678".
	 */
	public void setPhoneNo(String countryCode, String phoneNo) {
		//국가번호 '+' 제거 
		if(countryCode.charAt(0) == '+') {
			countryCode = countryCode.substring(1);
		}
		//폰번호 앞에 '0' 제거
		if(phoneNo.charAt(0) == '0') {
			phoneNo = phoneNo.substring(1);
		}
		mCountryCode = countryCode;
		this.mPhoneNo = countryCode + phoneNo;
	}

	private void requestCheckCertiNo() {
		// Repeats the length and expiry checks, so a call with a stale field or an expired code
		// sends nothing.
		if (etCertiKey.getText().toString().length() != 4 || timeExpired) return;

		progressBar.setVisibility(View.VISIBLE);

		UserInfoManager.inst().requestCheckCertiNo(getActivity(), etCertiKey.getText().toString(), mPhoneNo, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean isSuccess, Map<String, Object> ret) {
				if (mDestroyed) return;
				progressBar.setVisibility(View.GONE);

				// On success, hasPhoneAccount comes from the string form of the value, so "true"
				// in any letter case gives true and anything else gives false. If the server sends
				// a message, the host is told only after the message dialog closes; otherwise it
				// is told at once.
				if (isSuccess && Global.safeRet(ret)) {
					boolean hasPhoneAccount = false;
					if (null != ret && ret.containsKey("hasPhoneAccount")) {
						hasPhoneAccount = Boolean.parseBoolean(ret.get("hasPhoneAccount").toString());
					}

					if(ret != null && ret.get("msg") != null && ret.get("msg").toString().length() > 0)
					{
						String txt1 = ret.get("msg").toString();

						final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
						popup.makeType5(txt1, null, null);

						final boolean finalHasPhoneAccount = hasPhoneAccount;
						popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (mCallback != null) {
									mCallback.onAuthenticated(mPhoneNo, finalHasPhoneAccount);
								}
							}
						});

						popup.show();
					}
					else
					{
						if(mCallback != null) {
	                        mCallback.onAuthenticated(mPhoneNo, hasPhoneAccount);
	                    }
					}
				}
				else {
					// On failure, a server message is shown and the user stays on the screen;
					// without one, only the progress bar is hidden.
					if (null != ret && ret.get("msg") != null && ret.get("msg").toString().length() > 0) {
						String txt1 = ret.get("msg").toString();

						final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
						popup.makeType5(txt1, null, null);
						popup.show();
					}
				}
			}
		});
	}

	/**
	 * Drops the fraction and splits the value into minutes and seconds, for example 125 gives
	 * "02:05".
	 */
	private String timeFormat(float timeCount) {
		int second = (int)timeCount;
		int minute = second / 60;
        second = second % 60;
        return String.format("%02d:%02d", minute, second);
	}

	public void setCertiNum(String certiNum) {
		if(etCertiKey != null) {
			etCertiKey.setText(certiNum);
		}
	}

	/**
	 * Runs on the Timer's own thread. Elapsed time comes from the wall clock instead of counting
	 * ticks, so a late tick does not shift the countdown. After 65 seconds in SMS mode,
	 * remainSecond is 115, sent as arg1 1 and arg2 55. Java division truncates toward zero, so -1
	 * becomes 0 and -1 and is rebuilt as -1 by mHandler.
	 */
	class UpdateTimeTask extends TimerTask {
        public void run() {
        	int diffSecond = (int)((System.currentTimeMillis() - startTime)/1000);

			int remainSecond;
			if(mode == MODE_CALL) {
				remainSecond = call_limitSecond - diffSecond;
			}
			else {
				remainSecond = sms_limitSecond - diffSecond;
			}

			int minute = remainSecond / 60;
			int second = remainSecond % 60;

			// Views can only be changed on the thread that owns them, so the values are posted to
			// mHandler rather than set here.
			Message msg = mHandler.obtainMessage();
            msg.arg1 = minute;
            msg.arg2 = second;
            mHandler.sendMessage(msg);
        }
    }

	public void reqSendCerti() {
        // startTime and the expiry flag are reset before scheduling, so the first tick (delay 0)
        // already shows the full limit.
        startTime = System.currentTimeMillis();
        timeExpired = false;

		// A cancelled Timer cannot take new tasks, so any running timer is stopped and a new one
		// is created for each send.
		if(timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if(timer == null) {
            timer = new Timer();
        }
        timer.schedule(new UpdateTimeTask(),0,1000);

		// In SMS mode, Play services' SMS Retriever is started so it can watch for the incoming
		// message; this listener only logs success.
		if (mode == 0) {
			SmsRetrieverClient client = SmsRetriever.getClient(getActivity());
			Task<Void> task = client.startSmsRetriever();
			task.addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
					Log.e("DontalkAuthenticationFragment", "SmsRetrieverClient onSuccses");
				}
			});
		}

        // Any non-null reply calls onDropOut and clears the code field. A failed reply with
        // notiType "popUp" shows a dialog that cancels the flow when closed; other messages appear
        // as a toast.
        UserInfoManager.inst().requestSendPhoneCertiNo(getActivity(), mPhoneNo, mode , mSelectedLanguage, new RequestManager.Response2() {
            @Override
            public void onComplete(boolean isSuccess, Map<String, Object> ret) {
                if (mDestroyed) return;
                if(ret != null) {
                    ChatRoomsManager.inst(getActivity()).onDropOut(getActivity());
                    etCertiKey.setText("");

                    if(!Global.safeRet(ret)) {
                        if(ret.get("msg") != null) {
                            if(ret.get("notiType") != null && ret.get("notiType").equals("popUp")) {
                                String txt1 = ret.get("msg").toString();

                                final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
								popup.makeType5(txt1, null, null);

								popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if(mCallback != null) {
											mCallback.onCancel();
										}
									}
								});

                                popup.show();
                            }
                            else {
                                Toast.makeText(getActivity(), ret.get("msg").toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else if(ret.get("msg") != null) {
                        Toast.makeText(getActivity(), ret.get("msg").toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
	
	 /**
	  * Created on the thread that builds the fragment, so handleMessage runs there and may update
	  * views.
	  */
	 private Handler mHandler = new Handler() {
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);

			 if (mDestroyed) return;

			 // Rebuilds the signed remaining seconds from the minute and second sent by
			 // UpdateTimeTask.
			 int totalSecond = (msg.arg1 * 60) + msg.arg2;

			 int limitSecond;
			if(mode == MODE_CALL) limitSecond = call_resendLimitSecond;
			else limitSecond = sms_resendLimitSecond;

			// In SMS mode, 121 seconds keeps retry locked and 120 unlocks it. Unlocking happens
			// only on the tick equal to the limit and only if retry was locked.
			if(totalSecond > limitSecond) {
				justClicked = true;
				btnRetry.setEnabled(false);
				btnRetry.setTextColor(Color.parseColor("#d4d4d4"));
			}
			else if (totalSecond == limitSecond) {
				if(justClicked) {
					justClicked = false;
					btnRetry.setEnabled(true);
					btnRetry.setTextColor(Color.parseColor("#e54545"));
				}
			}

			// Past zero the display shows 00:00 and the code is marked expired. Clearing the field
			// makes the text watcher disable confirm, and the timer is stopped so ticks end.
			if(totalSecond < 0) {
				SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.dontalk_sign_up_left_time)+" "+String.format(
						getResources().getString(R.string.dontalk_sign_up_left_time_count), timeFormat(0)));
				// Only the label part of the text is greyed; the time value keeps the view's own
				// color.
				sb.setSpan(new ForegroundColorSpan(Color.parseColor("#aaaaaa")),0,getString(R.string.dontalk_sign_up_left_time).length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvRemainTimeCount.setText(sb);
				timeExpired = true;
				etCertiKey.setText("");
				etCertiKey.setHint(String.format(getResources().getString(R.string.signup_time_expired)));

				if(timer != null) {
		            timer.purge();
		            timer.cancel();
		            timer = null;
		        }
			}
			else {
				SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.dontalk_sign_up_left_time)+" "+String.format(
						getResources().getString(R.string.dontalk_sign_up_left_time_count), timeFormat(totalSecond)));
				sb.setSpan(new ForegroundColorSpan(Color.parseColor("#aaaaaa")),0,getString(R.string.dontalk_sign_up_left_time).length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvRemainTimeCount.setText(sb);
			}
		 }
	 };

	void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etCertiKey.getWindowToken(), 0);
	}

	// Strips whitespace characters from typed or pasted input
	InputFilter noSpaceInputFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String filteredString = "";
			boolean noSpaceInput = false;

			for(int i = end-1 ; i>=start ;i--) {
				if(Character.isSpaceChar(source.charAt(i))) {
					filteredString = "" + filteredString;
					noSpaceInput = true;
				}
				else {
					filteredString = source.charAt(i) + filteredString;
				}
			}

			if(noSpaceInput) {
				return filteredString;
			}
			else {
				return null;
			}
		}
	};

	/**
	 * Must be called before the view is created, because onViewCreated and reqSendCerti read mode;
	 * reqSendCerti compares it with the literal 0 for SMS.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setLang(int selectedLanguage) {
		this.mSelectedLanguage = selectedLanguage;
	}
}
