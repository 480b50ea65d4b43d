/*
 * Chat bubble view for one voice message that shows a play or pause icon, a loading indicator, or
 * a time label, depending on a three-value state. The bound TalkInfo supplies the cache key and
 * stored duration. A tap hands playback to a shared DontalkMediaMessageController, which calls
 * back through mediaListener to move the cell between IDLE, PREPARE and PLAYING and to update the
 * countdown. The controller exposes one current play index, so each callback first checks that it
 * still equals this cell's talk index. setLayout redraws the widgets from state and owner and has
 * to run after each state change.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkModel;
import com.melrevik.dontalk2.tools.DontalkMediaMessageController;
import com.melrevik.dontalk2.tools.DontalkMediaMessageController.DontalkMediaMessageControllerListener;
import com.melrevik.dontalk2.tools.FileDownloader;

public class VoiceMessageCell extends RelativeLayout {
    static final String TAG = "VoiceMessageCell";
    /**
     * IDLE shows the play icon and total duration, PREPARE hides both and shows the progress view,
     * and PLAYING shows the pause icon and the remaining time.
     */
    public static enum STATE {
        IDLE,
        PREPARE,
        PLAYING,
    }

    /**
     * Owner codes pick the look: OWNER_ME gives white text and the _me drawables, any other value
     * gives black text and the _you drawables.
     */
    public static final int OWNER_ME = 0;
    public static final int OWNER_OTHER = 1;

    private Context mContext;

    private View parent;
    private ImageView btnPlay;
    private TextView tvRemainTime;
    private View progressBar;

    private STATE state = STATE.IDLE;

    private int owner = OWNER_ME;
    private TalkInfo talk;
    private String mFileKey = null;
    /**
     * Duration in milliseconds, with -1 meaning unknown; for example 95000 shows as 95 seconds,
     * "1:35".
     */
    private long mDuration = -1l;

    private DontalkMediaMessageController mediaController;
    /**
     * Starts false, so both click listeners ignore taps until setClickEnable(true) is called.
     */
    private boolean mClickEnable = false;

    public VoiceMessageCell(Context context) {
        this(context, null);
    }

    public VoiceMessageCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceMessageCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        // inflate with attachToRoot true returns the root, so parent is this cell and the click
        // listeners set on it cover the whole bubble.
        parent = LayoutInflater.from(mContext).inflate(R.layout.voice_message, this, true);

        btnPlay = (ImageView) parent.findViewById(R.id.iv_voice_message_paly_btn);
        tvRemainTime = (TextView) parent.findViewById(R.id.tv_voice_message_remain_time);
        progressBar = (View) findViewById(R.id.pb_voice_message_download_progressBar);

        // At construction state is IDLE and talk is null, so the label shows the text_audio
        // string.
        setLayout();
        setTextLayout();
    }

    /**
     * Does not redraw; call init, setLastState or updateLastState afterwards. A null talk leaves
     * the previous file key and duration in place.
     */
    public void setTalkInfo(TalkInfo talk) {
        this.talk = talk;
        if(talk != null) {
            mFileKey = talk.getSoundUrl();
            mDuration = talk.getMediaTime();
        }
    }

    void setState(STATE state) {
        this.state = state;
    }

    /**
     * Restores a state kept elsewhere, and for PLAYING or PREPARE re-attaches mediaListener so
     * callbacks reach this cell again; talk must be set in that case.
     */
    public void setLastState(STATE state) {
        this.state = state;
        setLayout();
        if(state == STATE.PLAYING || state == STATE.PREPARE) {
            if(mediaController != null)
                mediaController.addMediaListener(talk.getIdx(), mediaListener);
        }
    }

    /**
     * Matches the cell to the controller. If the controller plays this talk and is also preparing
     * it, the cell shows PREPARE. If it plays this talk without preparing, the cell shows PLAYING
     * with the countdown from getPlayTime. Otherwise the cell goes IDLE and its listener is
     * detached. Without a controller nothing changes.
     */
    void updateLastState() {
        if (talk == null)
            return;

        if (mediaController != null) {
            if (mediaController.getPlayIdx() == talk.getIdx()) {
                if (mediaController.getPreparingIdx() == talk.getIdx()) {
                    setState(STATE.PREPARE);
                    setLayout();
                    mediaController.addMediaListener(talk.getIdx(), mediaListener);

                } else {
                    setState(STATE.PLAYING);
                    // The time is set before setLayout because the PLAYING branch leaves the label
                    // text untouched.
                    setLastTime(mediaController.getPlayTime());
                    setLayout();
                    mediaController.addMediaListener(talk.getIdx(), mediaListener);
                }
            } else {
                setState(STATE.IDLE);
                setLayout();
                mediaController.removeMediaListener(talk.getIdx());
            }
        }
    }

    /**
     * Takes milliseconds; 61500 becomes 61 seconds, shown as "1:01".
     */
    public void setLastTime(long time) {
        if (tvRemainTime != null)
            tvRemainTime.setText(timeFormat(time / 1000));
    }

    public void setOwner(int owner) {
        this.owner = owner;
        setTextLayout();
    }

    void setTextLayout() {
        if (tvRemainTime == null)
            return;

        if (owner == OWNER_ME)
            tvRemainTime.setTextColor(Color.parseColor("#ffffff"));
        else
            tvRemainTime.setTextColor(Color.parseColor("#000000"));
    }

    void setMediaController(DontalkMediaMessageController mediaController) {
        this.mediaController = mediaController;
    }

    /**
     * Each branch clears the click listener before setting a new one. PREPARE sets none, so taps
     * during loading do nothing.
     */
    void setLayout() {
        if (parent == null || btnPlay == null)
            return;

        switch (state) {
        case IDLE:
            parent.setOnClickListener(null);
            parent.setOnClickListener(btnPlayClickListener);

            btnPlay.setVisibility(VISIBLE);
            if (owner == OWNER_ME)
                btnPlay.setImageResource(R.drawable.chat_ic_voice_play_me);
            else
                btnPlay.setImageResource(R.drawable.chat_ic_voice_play_you);

            progressBar.setVisibility(INVISIBLE);
            tvRemainTime.setVisibility(VISIBLE);
            if (talk != null && mDuration > 0) {
                tvRemainTime.setText(timeFormat(mDuration / 1000));
            } else {
                tvRemainTime.setText(mContext.getString(R.string.text_audio));
            }

            break;
        case PREPARE:
            parent.setOnClickListener(null);

            btnPlay.setVisibility(INVISIBLE);
            if (owner == OWNER_ME)
                btnPlay.setImageResource(R.drawable.chat_ic_voice_play_me);
            else
                btnPlay.setImageResource(R.drawable.chat_ic_voice_play_you);

            tvRemainTime.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
            break;
        case PLAYING:
            parent.setOnClickListener(null);
            parent.setOnClickListener(btnStopClickListener);

            btnPlay.setVisibility(VISIBLE);
            if (owner == OWNER_ME)
                btnPlay.setImageResource(R.drawable.chat_ic_voice_pause_me);
            else
                btnPlay.setImageResource(R.drawable.chat_ic_voice_pause_you);

            tvRemainTime.setVisibility(VISIBLE);
            progressBar.setVisibility(INVISIBLE);
            tvRemainTime.setTypeface(null, Typeface.BOLD);
            break;
        }
    }

    /**
     * Plays only when clicks are enabled, Global.canClick(300) allows it, and a file key exists.
     * Any current playback is stopped before this message starts.
     */
    View.OnClickListener btnPlayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mClickEnable == false)
                return;
            if(Global.canClick(300) == false)
                return;
            if (mFileKey == null)
                return;

            if (mediaController != null)
                mediaController.stopMediaMessage();

            setLayout();
            playVoiceMessage();
        }
    };

    /**
     * Switches to IDLE on the spot and then stops the controller, so the view changes without
     * waiting for onStop.
     */
    View.OnClickListener btnStopClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mClickEnable == false)
                return;

            if(Global.canClick(0) == false)
                return;

            setState(STATE.IDLE);
            setLayout();

            if (mediaController != null)
                mediaController.stopMediaMessage();
        }
    };

    /**
     * Resolves the cached file for mFileKey to a filesystem path with Uri.fromFile(...).getPath(),
     * or returns null when there is no key.
     */
    String getFileUri() {
        if (mFileKey == null)
            return null;

        return Uri.fromFile(FileDownloader.getFileFromCache(mContext, mFileKey)).getPath();
    }

    /**
     * Passes both the local cache path and the remote sound URL along with the talk index; talk
     * must be non-null here.
     */
    void playVoiceMessage() {
        if (mediaController != null)
            mediaController.playMediaPlayer(mContext, getFileUri(), talk.getSoundUrl(), talk.getIdx(), mediaListener);
    }

    public void init() {
        state = STATE.IDLE;
        setLayout();
    }

    DontalkMediaMessageControllerListener mediaListener = new DontalkMediaMessageControllerListener() {
        @Override
        public void onPrepareStart() {
            if (talk == null)
                return;

            // Ignores the event unless the controller is playing this cell's talk.
            if (mediaController != null && mediaController.getPlayIdx() == talk.getIdx()) {
                state = STATE.PREPARE;

                setLayout();
            }
        }

        @Override
        public void onStop() {
            init();
        }

        @Override
        public void onPrepared(int duration) {
            if (talk == null)
                return;

            if (mediaController != null && mediaController.getPlayIdx() == talk.getIdx()) {
                state = STATE.PLAYING;

                // When the stored duration is missing, the player's duration is adopted and saved
                // to the database, so later redraws show it without playing again.
                if (talk.getMediaTime() <= 0 && duration > 0) {
                    mDuration = duration;
                    talk.setMediaTime(mDuration);
                    TalkModel.updateItemInDatabase(mContext, talk);
                }

                if (tvRemainTime != null)
                    tvRemainTime.setText(timeFormat(mDuration / 1000));

                setLayout();
            }
        }

        @Override
        public void onProgress(int total, int current) {
            if (talk == null)
                return;

            if (mediaController != null && mediaController.getPlayIdx() == talk.getIdx()) {
                if (tvRemainTime != null)
                    tvRemainTime.setText(timeFormat((total - current) / 1000));
            }
        }

        @Override
        public void onError(int errorCode) {
            // Resets to IDLE first. Code -2 marks the sound URL "expired", saves it and shows the
            // expiry notice. -5, -3 and -4 each show their own toast, and any other code shows
            // nothing.
            init();

            if (errorCode == -2) {
                talk.setSoundUrl("expired");
                TalkModel.updateItemInDatabase(mContext, talk);
                Toast.makeText(mContext, mContext.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();

            } else if (errorCode == -5) {
                Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_SHORT).show();

            } else if (errorCode == -3) {
                Toast.makeText(mContext, mContext.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();

            } else if (errorCode == -4) {
                Toast.makeText(mContext, mContext.getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Truncates to whole seconds and splits them into minutes and zero-padded seconds; 125 gives
     * "2:05".
     */
    private String timeFormat(float oldTime) {
        int time = (int) oldTime;
        int minutes = time / 60;
        int seconds = time % 60;

        return String.format("%d:%02d", minutes, seconds);
    }

    public void setClickEnable(boolean enable) {
        mClickEnable = enable;
    }
}
