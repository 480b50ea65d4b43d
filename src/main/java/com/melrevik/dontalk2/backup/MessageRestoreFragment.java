/*
 * MessageRestore runs on worker threads, and its callbacks only post to a main-thread handler,
 * which updates mState, the percent, or the result flags. When a run returns, onRunEnded reads
 * those flags: it closes on success, asks for the password again when it was wrong, waits after a
 * finished download, and otherwise fails. Dialogs, the password screen and closing go through
 * mPendingAction until the fragment is resumed. The retained instance keeps a running restore
 * across configuration changes. Cancelling, failing, or a run that ends cancelled deletes the
 * downloaded database file.
 */
package com.melrevik.dontalk2.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;

import java.io.File;

/**
 * 서버 백업 (fileKey) 을 내려받고, 비밀번호를 물은 뒤 MessageRestore 로 로컬 대화에 복구한다.
 * MessageRestore 의 첫 실행은 다운로드만 하고 (onDownloadComplete), 비밀번호를 정한 뒤의 실행이 복구를 한다.
 */
public class MessageRestoreFragment extends Fragment {
    private static final String TAG = "MessageRestoreFragment";

    static final String ARG_FILE_KEY = "fileKey";
    /** MessageRestore 가 내려받는 파일 (databases/) */
    static final String RESTORE_DATABASE_NAME = "Backup";

    /**
     * STATE_DONE marks the screen as closing. onRunEnded, postProgress, the dialog's OK handler
     * and onDownloadComplete return early once it is set.
     */
    static final int STATE_DOWNLOADING = 0;
    static final int STATE_WAIT_PASSWORD = 1;
    static final int STATE_RESTORING = 2;
    static final int STATE_DONE = 3;

    Context mAppContext = null;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    MessageRestore mRestore = null;

    int mState = STATE_DOWNLOADING;
    /**
     * Always within 0..100, because postProgress clamps it.
     */
    int mPercent = 0;
    /**
     * True while a worker thread is inside MessageRestore.run. While that is so, the thread
     * deletes the file after run returns; otherwise stopRestore deletes it.
     */
    boolean mRunning = false;
    boolean mResumed = false;
    /**
     * Holds a single deferred action, and a later deferral replaces an earlier one.
     */
    Runnable mPendingAction = null;

    // 한 번의 실행 (MessageRestore.run) 에서 받은 결과
    boolean mDownloaded = false;
    boolean mDownloadFailed = false;
    boolean mRestoreFinished = false;
    boolean mPasswordNotMatched = false;
    /**
     * Written on the worker thread to drop repeated percentages, and reset to -1 so each run's
     * first value is posted.
     */
    volatile int mLastPostedPercent = -1;

    TextView tvMessage;
    TextView tvPercent;
    ProgressBar progressBar;

    public MessageRestoreFragment() {
    }

    /**
     * The key goes into the arguments so it survives recreation through the no-argument
     * constructor.
     */
    public MessageRestoreFragment(String fileKey) {
        Bundle args = new Bundle();
        args.putString(ARG_FILE_KEY, fileKey);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // The application context lets the worker threads use files without holding on to the
        // activity.
        mAppContext = getActivity().getApplicationContext();

        String fileKey = getArguments() != null ? getArguments().getString(ARG_FILE_KEY) : null;
        // With no key there is nothing to fetch, so the fragment marks itself done and closes once
        // it is resumed.
        if (fileKey == null) {
            mState = STATE_DONE;
            runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
            return;
        }

        mRestore = new MessageRestore(mAppContext, fileKey);
        mRestore.setIOnRestoreCallbacks(mRestoreCallbacks);
        // The first run starts here. Because the instance is retained, onCreate and this run are
        // not repeated on rotation.
        runRestore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wibeetalk_restore_progress_view, container, false);
        // Setting even a null listener makes the root clickable, so taps do not reach the views
        // beneath it.
        view.setOnClickListener(null);

        TextView title = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        title.setText(getString(R.string.wibeetalk_restore_progress_title));

        View back = view.findViewById(R.id.view_dontalk_title_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick()) {
                    return;
                }
                // A false result means there is nothing to confirm, so the screen closes directly.
                if (!onBackPressed()) {
                    close();
                }
            }
        });

        tvMessage = (TextView) view.findViewById(R.id.tv_wibeetalk_restore_progress_message);
        tvPercent = (TextView) view.findViewById(R.id.tv_wibeetalk_restore_progress_percent);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_wibeetalk_restore_progress_bar);
        progressBar.setMax(100);

        // Puts the current message and percent into the new views, for example after a rotation in
        // mid-download.
        updateLayout();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // The action is cleared before it runs, so an action that defers again is not overwritten.
        if (mPendingAction != null) {
            Runnable action = mPendingAction;
            mPendingAction = null;
            action.run();
        }
    }

    @Override
    public void onPause() {
        mResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        tvMessage = null;
        tvPercent = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Leaving before completion cancels the run and removes the downloaded file.
        if (mState != STATE_DONE) {
            stopRestore();
        }
        super.onDestroy();
    }

    /**
     * 다운로드나 복구 중이면 중단할지 묻는다 (묻는 동안은 잠시 멈춘다).
     */
    public boolean onBackPressed() {
        if (mState == STATE_DONE || mRestore == null || mRestore.isCancel() || getActivity() == null) {
            return false;
        }

        // The run stays paused while the dialog is open; the dismiss listener resumes it unless OK
        // cancelled it.
        mRestore.pause();

        // A one-element array lets both anonymous listeners share a mutable flag.
        final boolean[] canceled = { false };
        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
        dialog.makeType6(getString(R.string.wibeetalk_restore_cancel_message), null,
                getString(R.string.cancel), getString(R.string.ok),
                new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        canceled[0] = true;
                        dialog.dismiss();
                        // The run may have ended while the dialog was showing.
                        if (mState == STATE_DONE) {
                            return;
                        }
                        mState = STATE_DONE;
                        stopRestore();
                        close();
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!canceled[0] && mRestore != null) {
                    mRestore.resume();
                }
            }
        });
        dialog.show();
        return true;
    }

    void runRestore() {
        mRunning = true;
        mDownloaded = false;
        mDownloadFailed = false;
        mRestoreFinished = false;
        mPasswordNotMatched = false;
        mLastPostedPercent = -1;

        final MessageRestore restore = mRestore;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Throwable is caught so any failure still reaches onRunEnded, which treats the
                // unset flags as a failure.
                try {
                    restore.run();
                } catch (Throwable t) {
                    Log.e(TAG, "restore failed", t);
                }

                // Deleted on this thread after run returns, so the file is never removed while run
                // is still using it.
                if (restore.isCancel()) {
                    deleteDownloadedFile(mAppContext);
                }

                // Posted after the callbacks' own posts to the same handler, so onRunEnded sees
                // every flag they set.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRunEnded();
                    }
                });
            }
        }).start();
    }

    /**
     * MessageRestore.run() 이 끝났을 때. 성공, 비밀번호 틀림, 다운로드 완료 외에는 모두 실패로 본다.
     */
    void onRunEnded() {
        mRunning = false;
        if (mRestore == null || mRestore.isCancel() || mState == STATE_DONE) {
            return;
        }

        // Checked in this order: success, then a wrong password, then a finished download waiting
        // for a password. Anything else, including a download that also reported failure, counts
        // as a failure and deletes the file.
        if (mRestoreFinished) {
            mState = STATE_DONE;
            showAlertAndClose(getString(R.string.wibeetalk_restore_complete_message));
        }
        else if (mPasswordNotMatched) {
            // Returns to WAIT_PASSWORD so the password screen can open again once the error alert
            // is dismissed.
            mState = STATE_WAIT_PASSWORD;
            updateLayout();
            runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(getActivity());
                    alert.makeType5(getString(R.string.checkbrierror5), null, getString(R.string.ok));
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showPasswordFragment();
                        }
                    });
                    alert.show();
                }
            });
        }
        else if (mDownloaded && !mDownloadFailed) {
            // 비밀번호를 기다린다 (onDownloadComplete 에서 입력 화면을 띄웠다)
        }
        else {
            mState = STATE_DONE;
            deleteDownloadedFile(mAppContext);
            showAlertAndClose(getString(R.string.wibeetalk_restore_cannot_message));
        }
    }

    void showPasswordFragment() {
        // Ignored outside WAIT_PASSWORD, so a late alert dismissal after a cancel opens nothing.
        if (mState != STATE_WAIT_PASSWORD || getFragmentManager() == null) {
            return;
        }

        MessageRestorePasswordFragment pf = new MessageRestorePasswordFragment();
        pf.setIOnPasswordSet(new MessageRestorePasswordFragment.IOnPasswordSet() {
            @Override
            public void onFinish(String password) {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    try {
                        // Popping by tag INCLUSIVE removes only the password screen. popBackStack
                        // throws IllegalStateException after state is saved, so that case is
                        // logged.
                        fm.popBackStack("MessageRestorePasswordFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                if (mState != STATE_WAIT_PASSWORD) {
                    return;
                }

                // A null password means the user backed out, which cancels the whole restore.
                if (password == null) {
                    mState = STATE_DONE;
                    stopRestore();
                    close();
                    return;
                }

                mState = STATE_RESTORING;
                mPercent = 0;
                updateLayout();

                // The next run on the same MessageRestore uses this password, and a wrong one
                // comes back through onPasswordNotMatched.
                mRestore.setPassword(password);
                runRestore();
            }
        });

        getFragmentManager().beginTransaction()
                .add(android.R.id.content, pf, "MessageRestorePasswordFragment")
                .addToBackStack("MessageRestorePasswordFragment")
                .commitAllowingStateLoss();
    }

    void stopRestore() {
        if (mRestore == null) {
            return;
        }
        mRestore.cancel();
        // resume follows cancel so a run paused by onBackPressed is not left paused.
        mRestore.resume();
        // With no run active, nothing else will delete the file, so a separate thread does it away
        // from the main thread.
        if (!mRunning) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteDownloadedFile(mAppContext);
                }
            }).start();
        }
    }

    static void deleteDownloadedFile(Context context) {
        File file = context.getDatabasePath(RESTORE_DATABASE_NAME);
        if (file.exists()) {
            context.deleteDatabase(RESTORE_DATABASE_NAME);
        }
    }

    void updateLayout() {
        if (tvMessage == null) {
            return;
        }

        // DONE shares the restoring message, so it also shows while the completion alert is up.
        switch (mState) {
            case STATE_RESTORING:
            case STATE_DONE:
                tvMessage.setText(R.string.wibeetalk_restore_progress_restoring);
                break;
            default:
                tvMessage.setText(R.string.wibeetalk_restore_progress_downloading);
                break;
        }
        progressBar.setProgress(mPercent);
        tvPercent.setText(mPercent + "%");
    }

    void postProgress(final int state, long current, long total) {
        // Converts progress to a whole percent clamped to 0..100, using 0 when the total is 0 or
        // less: 30 of 120 gives 3000 / 120 = 25.
        final int percent = total > 0 ? (int) Math.max(0, Math.min(100, current * 100 / total)) : 0;
        // Skipping repeated values keeps the handler from receiving a post for every item.
        if (percent == mLastPostedPercent) {
            return;
        }
        mLastPostedPercent = percent;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Late download progress cannot pull the screen back out of waiting for a
                // password, and nothing updates once the state is DONE.
                if (mState == STATE_DONE || (mState == STATE_WAIT_PASSWORD && state == STATE_DOWNLOADING)) {
                    return;
                }
                mState = state;
                mPercent = percent;
                updateLayout();
            }
        });
    }

    void showAlertAndClose(final String message) {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(getActivity());
                alert.makeType5(message, null, getString(R.string.ok));
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        close();
                    }
                });
                alert.show();
            }
        });
    }

    void runWhenResumed(Runnable action) {
        // The activity is checked as well, because the deferred alerts need it.
        if (mResumed && getActivity() != null) {
            action.run();
        }
        else {
            mPendingAction = action;
        }
    }

    /**
     * 이 화면 (과 위의 비밀번호 화면) 을 닫는다 (MessageBackupRestoreActivity 가 "MessageRestoreFragment" 로 back stack 에 넣었다).
     */
    void close() {
        // Back stack changes wait until the fragment is resumed, at which point onResume runs
        // close again.
        if (!mResumed || getFragmentManager() == null) {
            mPendingAction = new Runnable() {
                @Override
                public void run() {
                    close();
                }
            };
            return;
        }
        try {
            getFragmentManager().popBackStack("MessageRestoreFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    final MessageRestore.OnRestoreCallbacks mRestoreCallbacks = new MessageRestore.OnRestoreCallbacks() {
        @Override
        public void onDownloadStart() {
            // Reports 0 of 1 so the bar shows 0% before any size is known.
            postProgress(STATE_DOWNLOADING, 0, 1);
        }

        @Override
        public void onDownloadProcess(long complete, long size) {
            postProgress(STATE_DOWNLOADING, complete, size);
        }

        @Override
        public void onDownloadComplete() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloaded = true;
                    if (mRestore == null || mRestore.isCancel() || mState == STATE_DONE) {
                        return;
                    }
                    // The password screen opens while the run is still returning; onRunEnded then
                    // sees mDownloaded and just waits.
                    mState = STATE_WAIT_PASSWORD;
                    mPercent = 100;
                    updateLayout();
                    runWhenResumed(new Runnable() {
                        @Override
                        public void run() {
                            showPasswordFragment();
                        }
                    });
                }
            });
        }

        @Override
        public void onDownloadFailed() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This only sets a flag; onRunEnded decides the outcome once the run has
                    // returned.
                    mDownloadFailed = true;
                }
            });
        }

        @Override
        public void onStart(int totalCnt) {
            // Reset so the restore's first percentage is never dropped as a repeat of the
            // download's last one.
            mLastPostedPercent = -1;
            postProgress(STATE_RESTORING, 0, totalCnt);
        }

        @Override
        public void onProcess(int current, int total) {
            postProgress(STATE_RESTORING, current, total);
        }

        @Override
        public void onFinish() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Set through the handler, so the flag is written on the main thread before
                    // onRunEnded's later post reads it.
                    mRestoreFinished = true;
                }
            });
        }

        @Override
        public void onPasswordNotMatched() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPasswordNotMatched = true;
                }
            });
        }
    };
}
