/*
 * Shows the popup-message settings panel: the pause state, the display contents, pop-up when the
 * screen is off, sound and vibration. Each toggle writes through ManageSetting and then calls
 * updateAlarmState. updateAlarmState re-reads every setting to refresh the labels and check
 * images, then broadcasts an alarm reload. The pause and display-mode screens are added on top as
 * back-stack fragments and report changes through callbacks that are ignored once this fragment is
 * detached. On Android O and later, the sound and vibration rows are hidden. A row opens the
 * system notification-channel settings instead, and the result handler refreshes its label.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.Utils;

public class PopupMessageSettingFragment extends Fragment {
    ImageView mPopupWhenLcdOff;
    ImageView mSound;
    ImageView mVibration;
    TextView mPauseState;
    View mPauseStateArrow;
    TextView mDisplayContents;
    TextView tvAlarmUsed;
    /**
     * Set true in onDetach and false in onAttach. Callbacks from child fragments check it so they
     * do not touch this fragment's views or activity after it has been detached.
     */
    boolean mDetatched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dontalk_message_popup_setting_layout, container, false);
        // Setting even a null listener makes the outside area clickable. Taps there are consumed,
        // so they neither close the panel nor reach the views underneath.
        view.findViewById(R.id.rl_dontalk_message_popup_setting_layout_outside).setOnClickListener(null);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView().findViewById(R.id.ll_dontalk_message_popup_setting_alarm_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick()) {
                    return;
                }

                // The callback refreshes this panel when a pause option is picked, so the pause
                // label updates without waiting for onResume.
                PopupMessagePauseSettingFragment fragment = new PopupMessagePauseSettingFragment();
                fragment.setOnPopupMessagePauseSettingCallback(new PopupMessagePauseSettingFragment.IOnPopupMessagePauseSetting() {
                    @Override
                    public void onPopupMessagePauseSettingChanged() {
                        if (mDetatched) {
                            return;
                        }
                        updateAlarmState();
                    }
                });
                // Added over the activity's content and put on the back stack, so the child's
                // popBackStack returns to this panel.
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
            }
        });

        getView().findViewById(R.id.tv_dontalk_message_popup_setting_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        mPopupWhenLcdOff = (ImageView) getView().findViewById(R.id.iv_dontalk_message_popup_setting_alarm_from_lcd_off_check);
        mPopupWhenLcdOff.setEnabled(true);

        mSound = (ImageView) getView().findViewById(R.id.iv_dontalk_message_popup_setting_alarm_sound_check);
        mSound.setEnabled(true);

        mVibration = (ImageView) getView().findViewById(R.id.iv_dontalk_message_popup_setting_alarm_vibration_check);
        mVibration.setEnabled(true);

        mPauseState = (TextView) getView().findViewById(R.id.tv_dontalk_message_popup_setting_alarm_pause_state);
        mPauseStateArrow = getView().findViewById(R.id.tv_dontalk_message_popup_setting_alarm_pause_state);

        mDisplayContents = (TextView) getView().findViewById(R.id.tv_dontalk_message_popup_setting_display_contents);
        getView().findViewById(R.id.ll_dontalk_message_popup_setting_display_contents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.canClick()) {
                    return;
                }

                if (mDetatched) {
                    return;
                }
                // commit() only schedules the transaction, so the callback set just below is in
                // place before the new fragment can report a change.
                PopupMessagePauseMessageDisplayFragment fragment = new PopupMessagePauseMessageDisplayFragment();
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                fragment.setIOnPopupMessagePauseMessageDisplayFragmentCallback(new PopupMessagePauseMessageDisplayFragment.IOnPopupMessagePauseMessageDisplayFragmentCallback() {
                    @Override
                    public void onChanged() {
                        if (mDetatched) {
                            return;
                        }
                        updateAlarmState();
                    }
                });
            }
        });

        mPopupWhenLcdOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageSetting.inst().togglePopupWhenLcdOff(getActivity());
                updateAlarmState();
            }
        });

        mSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sound is flipped by reading the current value and writing its negation. The
                // screen-off and vibration rows use ManageSetting's own toggle methods.
                ManageSetting.inst().setAlarmSound(getActivity(), !ManageSetting.inst().getAlarmSound(getActivity()));
                updateAlarmState();
            }
        });

        mVibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageSetting.inst().toggleVibration(getActivity());
                updateAlarmState();
            }
        });

        // Runs once per view creation, after the shared rows are wired, so the version-specific
        // rows can be hidden or shown on top of them.
        updateOreoUI();
    }

    /**
     * Below Android O it returns at once and leaves tvAlarmUsed unset. From O on, it hides the
     * sound and vibration rows and their dividers. It then shows a row that opens the default
     * channel's system settings and labels it from whether that channel is enabled.
     */
    private void updateOreoUI() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        getView().findViewById(R.id.ll_message_popup_setting_vibration).setVisibility(View.GONE);
        getView().findViewById(R.id.v_message_popup_setting_vibration_divider).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_message_popup_setting_sound).setVisibility(View.GONE);
        getView().findViewById(R.id.v_message_popup_setting_sound_divider).setVisibility(View.GONE);

        View alarmSetting = getView().findViewById(R.id.ll_dontalk_alarm_setting_setting_display_contents);
        alarmSetting.setVisibility(View.VISIBLE);
        alarmSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSettingDefaultAlarm();
            }
        });

        tvAlarmUsed = (TextView)getView().findViewById(R.id.tv_dontalk_alarm_setting_display_contents);
        boolean isEnable = MyNotificationManager.isEnableDefaultAlarm(getActivity());
        int resId = isEnable ? R.string.setting_message_alarm_used : R.string.setting_message_alarm_not_used;
        tvAlarmUsed.setText(resId);
    }

    /**
     * Has its own version check because the channel-settings action and channel-id extra exist
     * only from Android O. Request code 3 is the one onActivityResult matches to refresh the
     * label.
     */
    public void moveSettingDefaultAlarm() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, MyNotificationManager.getDefaultChannelId(getActivity()));
        startActivityForResult(intent, 3);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDetatched = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDetatched = false;
    }

    /**
     * Refreshing here picks up changes made while this fragment was not in front, such as after
     * returning from the system settings screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateAlarmState();
    }

    /**
     * Reads the pause text from Utils and the display mode from the "dontalk" preferences, where a
     * missing key counts as mode 0. It sets each check image to popup_over_checkbox2 when the
     * setting is on and popup_over_checkbox1 when it is off.
     */
    private void updateAlarmState() {
        mPauseState.setText(Utils.dateForAlarmPause(getActivity()));

        SharedPreferences pref = getActivity().getSharedPreferences("dontalk", Context.MODE_PRIVATE);
        int mode = pref.getInt("PopupMessageDisplayMode", 0);

        // Only modes 0, 1 and 2 have labels; any other stored value leaves the previous text in
        // place.
        switch (mode) {
            case 0:
                mDisplayContents.setText(getString(R.string.dontalk_setting_popupmessage_display_name_and_message));
                break;
            case 1:
                mDisplayContents.setText(getString(R.string.dontalk_name));
                break;
            case 2:
                mDisplayContents.setText(getString(R.string.dontalk_setting_popupmessage_display_all_hide));
                break;

        }

        if (ManageSetting.inst().isPopupWhenLcdOffEnable(getActivity())) {
            mPopupWhenLcdOff.setImageResource(R.drawable.popup_over_checkbox2);
        } else {
            mPopupWhenLcdOff.setImageResource(R.drawable.popup_over_checkbox1);
        }

        if (ManageSetting.inst().getAlarmSound(getActivity())) {
            mSound.setImageResource(R.drawable.popup_over_checkbox2);
        } else {
            mSound.setImageResource(R.drawable.popup_over_checkbox1);
        }

        if (ManageSetting.inst().isVibrationEnable(getActivity())) {
            mVibration.setImageResource(R.drawable.popup_over_checkbox2);
        } else {
            mVibration.setImageResource(R.drawable.popup_over_checkbox1);
        }

        // Sent on every refresh, including from onResume when nothing changed, so the reload
        // broadcast fires each time the panel is shown.
        Global.postNoti(getActivity(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The user may have switched the channel on or off in system settings, so the label is
        // recomputed from the channel's state; resultCode is not used.
        if (requestCode == 3) {
            int resId = MyNotificationManager.isEnableDefaultAlarm(getActivity())
                    ? R.string.setting_message_alarm_used
                    : R.string.setting_message_alarm_not_used;
            tvAlarmUsed.setText(resId);
        }
    }
}
