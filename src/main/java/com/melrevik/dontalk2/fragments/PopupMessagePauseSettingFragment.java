/*
 * Shows the alarm-pause choices over the current screen and stores the chosen pause through
 * ManageSetting. When the view is created, it reads the stored pause value and resets it to -1 if
 * its end time has passed. The restore row and its divider are hidden when nothing is paused. Each
 * option writes its value, notifies the optional callback and pops the back stack. Tapping the
 * outside area pops the back stack without changing anything.
 */
package com.melrevik.dontalk2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.infomanage.ManageSetting;

public class PopupMessagePauseSettingFragment extends Fragment {
    /**
     * May stay null; every option handler checks it before calling, so this fragment also works
     * without a listener.
     */
    IOnPopupMessagePauseSetting mCallback;

    public interface IOnPopupMessagePauseSetting {
        void onPopupMessagePauseSettingChanged();
    }

    public void setOnPopupMessagePauseSettingCallback(IOnPopupMessagePauseSetting callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dontalk_message_popup_setting_pause_layout, container, false);
        // Tapping the area around the panel closes it without writing any setting and without
        // calling mCallback.
        view.findViewById(R.id.rl_dontalk_message_popup_setting_pause_layout_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long alarmPauseTime = ManageSetting.inst().getAlarmPauseTimeMinute(getActivity());

        // -1: not paused, -10: paused until the app is opened, otherwise the pause end time in minutes
        long curTime = System.currentTimeMillis();
        // The stored value is minutes since the epoch, so it is scaled by 60 * 1000 to compare
        // with milliseconds. For example, 28,000,000 minutes becomes 1,680,000,000,000 ms, and any
        // later current time counts as expired. The value -10 is excluded, so an "until opened"
        // pause never expires by time.
        if (alarmPauseTime == -1 || (alarmPauseTime != -10 && 60 * alarmPauseTime * 1000 < curTime)) {
            alarmPauseTime = -1;
            // Persists the reset so the expired end time is also cleared for other readers of the
            // setting, not just for this screen.
            ManageSetting.inst().setAlarmPauseTimeMinute(getActivity(), -1);
        }

        View alarmPauseRestore = getView().findViewById(R.id.ll_dontalk_message_popup_setting_alarm_pause_restore);
        alarmPauseRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageSetting.inst().setAlarmPauseTimeMinute(getActivity(), -1);
                if (mCallback != null) {
                    mCallback.onPopupMessagePauseSettingChanged();
                }
                getFragmentManager().popBackStack();
            }
        });
        // Uses the local value, which already reflects the reset above, so an expired pause also
        // hides the restore row.
        if (alarmPauseTime == -1) {
            alarmPauseRestore.setVisibility(View.GONE);
            getView().findViewById(R.id.view_dontalk_message_popup_setting_alarm_pause_divider1).setVisibility(View.GONE);
        }

        getView().findViewById(R.id.ll_dontalk_message_popup_setting_alarm_pause_1hour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the current minute since the epoch plus 60. For example, 1,680,000,000,000
                // ms gives 28,000,000 + 60 = 28,000,060. Integer division drops the seconds, so
                // the pause can end up to just under a minute before a full hour.
                long curTime = System.currentTimeMillis() / 60000 + 60;
                ManageSetting.inst().setAlarmPauseTimeMinute(getActivity(), curTime);
                if (mCallback != null) {
                    mCallback.onPopupMessagePauseSettingChanged();
                }
                getFragmentManager().popBackStack();
            }
        });

        getView().findViewById(R.id.ll_dontalk_message_popup_setting_alarm_pause_3hour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same calculation as the one-hour option with 180 minutes, so 28,000,000 becomes
                // 28,000,180.
                long curTime = System.currentTimeMillis() / 60000 + 180;
                ManageSetting.inst().setAlarmPauseTimeMinute(getActivity(), curTime);
                if (mCallback != null) {
                    mCallback.onPopupMessagePauseSettingChanged();
                }
                getFragmentManager().popBackStack();
            }
        });

        getView().findViewById(R.id.ll_dontalk_message_popup_setting_alarm_pause_until_execute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageSetting.inst().setAlarmPauseTimeMinute(getActivity(), -10);
                if (mCallback != null) {
                    mCallback.onPopupMessagePauseSettingChanged();
                }
                getFragmentManager().popBackStack();
            }
        });
    }
}
