/*
 * Screen for chat-notification settings: it turns taps on its rows into writes on the shared
 * ManageSetting store, then redraws every switch from that store through updateAlarmSwitch. On API
 * 26 and up, updateOreoUI swaps the per-app toggles for a row that opens the system settings of
 * the default notification channel, and updateAlarmState shows whether that channel is on. A
 * receiver registered in onCreate and removed in onDestroy redraws the switches when an
 * alarm-reload action arrives. User changes redraw with posting enabled, while resume and received
 * reloads redraw without posting.
 */
package com.melrevik.dontalk2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.fragments.PopupMessageDisplayFragment;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.Utils;

public class ChatAlarmSettingActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dontalk_chat_alarm_setting);

        TextView title = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
        title.setText(getString(R.string.dontalk_setting_chat_alarm_setting));

        View back = findViewById(R.id.view_dontalk_title_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAlarmSettingActivity.this.finish();
            }
        });

        mMessageArrive = (ImageView) findViewById(R.id.view_dontalk_chat_alarm_setting_message_arrive);
        mPreviewAlarm = (View) findViewById(R.id.rl_dontalk_chat_alarm_setting_message_preview_frame);
        mPreviewState = (TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_message_preview_state);
        mAlarmWaySetting = (View) findViewById(R.id.rl_dontalk_chat_alarm_setting_alarm_way);
        mAlarmPause = (View) findViewById(R.id.rl_dontalk_chat_alarm_setting_alarm_pause);
        mAlarmPauseState = (TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_alarm_state);
        mAlarmPopup = (ImageView) findViewById(R.id.view_dontalk_chat_alarm_setting_alarm_popup);
        mAlarmPopupFromLcdOff = (ImageView) findViewById(R.id.view_dontalk_chat_alarm_setting_show_popup_from_lcd_off);
        mIconBadge = (ImageView) findViewById(R.id.view_dontalk_chat_alarm_setting_icon_badge);

        // Captured so the click handlers can read settings with the activity as context.
        final Context context = this;

        // Reads the current flag, stores its negation, then redraws and posts a reload. This row
        // is never made unclickable by setAlramMsgEnable, so it can always turn alerts back on.
        mMessageArrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageSetting.inst().setAlarmMsg(getApplicationContext(), !ManageSetting.inst().getAlarmMsg(context));
                updateAlarmSwitch(true);
            }
        });

        mPreviewAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is added over the whole content area and pushed on the back stack,
                // so Back removes it. Its mode-changed callback refreshes the preview label.
                PopupMessageDisplayFragment fragment = new PopupMessageDisplayFragment();

                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment).addToBackStack("displaySetFragment").commitAllowingStateLoss();
                fragment.setIOnPopupMessageDisplayFragmentCallback(new PopupMessageDisplayFragment.IOnPopupMessageDisplayFragmentCallBack() {
                    @Override
                    public void onModeChanged() {
                        updatePreviewState();
                    }
                });
            }
        });

        mAlarmWaySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AlarmWaySettingActivity.class);
                startActivity(intent);
            }
        });

        // The stored pause value is an end time in minutes since the epoch, or -1 for no pause. It
        // is converted to milliseconds and compared with now. Example: at 120,000 ms a stored 62
        // gives 3,720,000 ms, which is later, so a pause is running. An expired value is reset to
        // -1 before the dialog opens.
        mAlarmPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long pauseMinute = ManageSetting.inst().getAlarmPauseTimeMinute(getApplicationContext());
                long currentTime = System.currentTimeMillis();
                boolean bPauseRunning = false;
                if (pauseMinute != -1 && (pauseMinute * 60 * 1000) >= currentTime)
                    bPauseRunning = true;
                else
                    ManageSetting.inst().setAlarmPauseTimeMinute(getApplicationContext(), -1);
                final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(ChatAlarmSettingActivity.this);
                // The resume item is passed as null when no pause is running, so only the 1-hour
                // and 3-hour items appear.
                dialog.makeType3(
                        (bPauseRunning ? new CustomAlertLayoutBodyItem(getString(R.string.dontalk_message_popup_setting_pause_recover), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                            @Override
                            public void onClick(View button) {
                                ManageSetting.inst().setAlarmPauseTimeMinute(getApplicationContext(), -1);
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        }) : null),
                        new CustomAlertLayoutBodyItem(getString(R.string.dontalk_message_popup_setting_pause_1hour), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                            @Override
                            public void onClick(View button) {
                                // Integer division truncates to whole minutes before adding 60.
                                // Example: 150,000 ms becomes minute 2, so 62 is stored and the
                                // pause ends on a minute boundary.
                                long nextPauseTime = System.currentTimeMillis() / (60 * 1000) + 60;
                                ManageSetting.inst().setAlarmPauseTimeMinute(getApplicationContext(), nextPauseTime);
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        }),
                        new CustomAlertLayoutBodyItem(getString(R.string.dontalk_message_popup_setting_pause_3hour), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                            @Override
                            public void onClick(View button) {
                                long nextPauseTime = System.currentTimeMillis() / (60 * 1000) + (60 * 3);
                                ManageSetting.inst().setAlarmPauseTimeMinute(getApplicationContext(), nextPauseTime);
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        })
                );
                // Redraw and post happen on any dismissal, whether an item was chosen or not, so
                // the pause label always reflects what is stored.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateAlarmSwitch(true);
                    }
                });
                dialog.show();
            }
        });

        mAlarmPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageSetting.inst().togglePopupAlarm(getApplicationContext());
                updateAlarmSwitch(true);
            }
        });

        mAlarmPopupFromLcdOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen-off popup option can only change while popups themselves are enabled.
                // This matches the non-clickable state that updateAlarmSwitch sets when popups are
                // off.
                if (ManageSetting.inst().isPopupAlarmEnable(getApplicationContext())) {
                    ManageSetting.inst().togglePopupWhenLcdOff(getApplicationContext());
                    updateAlarmSwitch(true);
                }
            }
        });

        mIconBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageSetting.inst().toggleIconBadge(getApplicationContext());
                updateAlarmSwitch(true);
            }
        });
        // The receiver is paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD);
        this.registerReceiver(mRecevier, filter);

        // Must run before updateAlarmState, because it assigns tvAlarmUsed, which updateAlarmState
        // writes on the same API levels.
        updateOreoUI();
        updateAlarmState();
    }

    /**
     * Below API 26 it returns at once and the layout keeps its per-app rows. From API 26 it
     * reveals the description text and the channel-settings row. It hides the message-arrive,
     * popup, badge and alarm-way rows with their dividers.
     */
    private void updateOreoUI() {

        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        findViewById(R.id.tv_alarm_display_off_description).setVisibility(View.VISIBLE);

        View messageLayout = findViewById(R.id.ll_dontalk_chat_alarm_setting_message);
        messageLayout.setVisibility(View.VISIBLE);
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSettingDefaultAlarm();
            }
        });
        findViewById(R.id.v_dontalk_chat_alarm_setting_message_divider).setVisibility(View.VISIBLE);

        findViewById(R.id.ll_dontalk_chat_alarm_setting_message_arrive).setVisibility(View.GONE);
        findViewById(R.id.v_dontalk_chat_alarm_setting_message_arrive_divider).setVisibility(View.GONE);

        findViewById(R.id.ll_dontalk_chat_alarm_setting_alarm_popup).setVisibility(View.GONE);
        findViewById(R.id.v_dontalk_chat_alarm_setting_alarm_popup_divider).setVisibility(View.GONE);

        findViewById(R.id.ll_dontalk_chat_alarm_setting_icon_badge).setVisibility(View.GONE);
        findViewById(R.id.v_dontalk_chat_alarm_setting_icon_badge_divider).setVisibility(View.GONE);

        // Only assigned here, so it stays null below API 26. updateAlarmState returns early on
        // those versions and never touches it.
        tvAlarmUsed = (TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_message);

        findViewById(R.id.rl_dontalk_chat_alarm_setting_alarm_way).setVisibility(View.GONE);
        findViewById(R.id.v_dontalk_chat_alarm_setting_alarm_way_divider).setVisibility(View.GONE);
    }

    /**
     * Opens the system page for this app's default notification channel. The result comes back
     * through onActivityResult, which re-reads the channel state.
     */
    public void moveSettingDefaultAlarm() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, MyNotificationManager.getDefaultChannelId(ChatAlarmSettingActivity.this));
        startActivityForResult(intent, SETTING_DEFAULT_ALARM_REQUEST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mRecevier);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // False redraws from stored values without posting a reload, for example after returning
        // from AlarmWaySettingActivity.
        updateAlarmSwitch(false);
        updatePreviewState();
    }

    /**
     * Enabled rows use dark grey text and disabled rows light grey, and the state labels switch
     * between red and grey. Only the pause, preview, popup, screen-off popup and alarm-way rows
     * lose clickability; the message-arrive and badge switches stay clickable.
     */
    private void setAlramMsgEnable(boolean bEnable) {
        ((TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_alarm_state_title)).setTextColor(bEnable ? 0xFF333333 : 0xFFaaaaaa);
        ((TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_message_preview)).setTextColor(bEnable ? 0xFF333333 : 0xFFaaaaaa);
        ((TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_alarm_popup)).setTextColor(bEnable ? 0xFF333333 : 0xFFaaaaaa);
        ((TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_show_popup_from_lcd_off)).setTextColor(bEnable ? 0xFF333333 : 0xFFaaaaaa);
        ((TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_alarm_way)).setTextColor(bEnable ? 0xFF333333 : 0xFFaaaaaa);
        mAlarmPauseState.setTextColor(bEnable ? 0xFFe91f1f : 0xFFaaaaaa);
        mPreviewState.setTextColor(bEnable ? 0xFFe91f1f : 0xFFaaaaaa);
        mAlarmPause.setClickable(bEnable);
        mPreviewAlarm.setClickable(bEnable);
        mAlarmPopup.setClickable(bEnable);
        mAlarmPopupFromLcdOff.setClickable(bEnable);
        mAlarmWaySetting.setClickable(bEnable);
    }

    /**
     * Reads the display mode straight from the "dontalk" preferences file, where 0 is the default
     * when unset. A value outside 0–2 leaves the label as it was.
     */
    private void updatePreviewState() {
        SharedPreferences prefs = getSharedPreferences("dontalk", MODE_PRIVATE);
        int nDisplayMode = prefs.getInt("PopupMessageDisplayMode", 0);
        switch (nDisplayMode) {
            case 0:
                mPreviewState.setText(getString(R.string.dontalk_setting_popupmessage_display_name_and_message));
                break;

            case 1:
                mPreviewState.setText(getString(R.string.dontalk_name));
                break;

            case 2:
                mPreviewState.setText(getString(R.string.dontalk_setting_popupmessage_display_all_hide));
                break;
        }
    }

    /**
     * Redraws from ManageSetting: checkbox2 for on, checkbox1 for off, and checkbox3 for an option
     * whose parent switch is off. The pause label is refreshed first. The badge switch is drawn
     * regardless of the message setting. When send_msg is true it posts the alarm-reload action
     * after drawing.
     */
    private void updateAlarmSwitch(boolean send_msg) {
        mAlarmPauseState.setText(Utils.dateForAlarmPause(getApplicationContext()));

        if (ManageSetting.inst().getAlarmMsg(this)) {
            setAlramMsgEnable(true);
            mMessageArrive.setImageResource(R.drawable.popup_over_checkbox2);
            // Runs after setAlramMsgEnable(true) and narrows it. The screen-off popup row keeps
            // dark text and clickability only while popups are enabled.
            if (ManageSetting.inst().isPopupAlarmEnable(getApplicationContext())) {
                mAlarmPopup.setImageResource(R.drawable.popup_over_checkbox2);
                ((TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_show_popup_from_lcd_off)).setTextColor(0xFF333333);
                mAlarmPopupFromLcdOff.setClickable(true);
                if (ManageSetting.inst().isPopupWhenLcdOffEnable(getApplicationContext())) {
                    mAlarmPopupFromLcdOff.setImageResource(R.drawable.popup_over_checkbox2);
                }
                else {
                    mAlarmPopupFromLcdOff.setImageResource(R.drawable.popup_over_checkbox1);
                }
            }
            else {
                ((TextView) findViewById(R.id.tv_dontalk_chat_alarm_setting_show_popup_from_lcd_off)).setTextColor(0xFFaaaaaa);
                mAlarmPopup.setImageResource(R.drawable.popup_over_checkbox1);
                mAlarmPopupFromLcdOff.setImageResource(R.drawable.popup_over_checkbox3);
                mAlarmPopupFromLcdOff.setClickable(false);
            }
        }
        else {
            // With message alerts off, both popup options show checkbox3, and setAlramMsgEnable
            // has already made them unclickable.
            setAlramMsgEnable(false);
            mMessageArrive.setImageResource(R.drawable.popup_over_checkbox1);
            mAlarmPopup.setImageResource(R.drawable.popup_over_checkbox3);
            mAlarmPopupFromLcdOff.setImageResource(R.drawable.popup_over_checkbox3);
        }

        if (ManageSetting.inst().isIconBadgeEnable(getApplicationContext())) {
            mIconBadge.setImageResource(R.drawable.popup_over_checkbox2);
        }
        else {
            mIconBadge.setImageResource(R.drawable.popup_over_checkbox1);
        }

        // Only user-driven changes pass true, so redraws from resume and from the receiver do not
        // post another reload.
        if (send_msg)
            Global.postNoti(this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code triggers the refresh, including the return from the channel-settings
        // page.
        updateAlarmState();
    }

    /**
     * Errors during the redraw are printed rather than thrown.
     */
    private BroadcastReceiver mRecevier = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD)) {
                try {
                    // Passes false so that handling a reload never posts a further reload.
                    updateAlarmSwitch(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    };
    ImageView mMessageArrive;
    ImageView mAlarmPopup;
    View mAlarmWaySetting;
    ImageView mAlarmPopupFromLcdOff;
    ImageView mIconBadge;
    View mPreviewAlarm;
    TextView mPreviewState;
    View mAlarmPause;
    TextView mAlarmPauseState;
    TextView tvAlarmUsed;

    /**
     * Request code used when opening the channel settings; onActivityResult does not check it.
     */
    public static final int SETTING_DEFAULT_ALARM_REQUEST = 3;

    /**
     * Shows "used" when MyNotificationManager reports the default channel enabled, otherwise "not
     * used". Does nothing below API 26.
     */
    private void updateAlarmState() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        int nTextKey = R.string.setting_message_alarm_not_used;
        if (MyNotificationManager.isEnableDefaultAlarm(this)) {
            nTextKey = R.string.setting_message_alarm_used;
        }

        tvAlarmUsed.setText(nTextKey);
    }
}
