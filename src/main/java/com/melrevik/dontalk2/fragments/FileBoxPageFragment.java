/*
 * Shows one filtered page of a file box list and reports actions on its rows to a host through
 * IOnFileBoxPageFragmentCallback. The unfiltered list comes in through the constructor or
 * setFileInfoList. A background AsyncTask filters it by file type and, in modes 1 and 3, by
 * whether the file can be sent. The result is copied into mVisibleFileList, which backs
 * FileListAdapter, and refreshView then toggles the empty-result footer and redraws. The mode set
 * by setMode is read when rows are bound, and it decides whether rows react to taps, long presses
 * or show selection marks. mDestroeyd stops late task results, timers and row callbacks from
 * touching views after onDestroy.
 */
package com.melrevik.dontalk2.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.DontalkFileBoxListItemView;
import com.melrevik.dontalk2.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class FileBoxPageFragment extends Fragment {

    private static final String TAG = "FileBoxPageFragment";

    /**
     * Page filters. Every value except TYPE_ALL is compared with FileInfoManager's file type plus
     * one in fileFiltering, so TYPE_IMAGE (1) keeps files of type 0 and TYPE_ETC (6) keeps files
     * of type 5.
     */
    static final int TYPE_ALL = 0;
    static final int TYPE_IMAGE = 1;
    static final int TYPE_VIDEO = 2;
    static final int TYPE_AUDIO = 3;
    static final int TYPE_DOCUMENT = 4;
    static final int TYPE_COMPRESS = 5;
    static final int TYPE_ETC = 6;

    IOnFileBoxPageFragmentCallback mCallback;
    /**
     * Read back from the arguments in onCreateView, so the filter survives re-creation through the
     * no-argument constructor.
     */
    int mFilterType = TYPE_ALL;
    ListView mListView;
    FileListAdapter mAdapter;
    /**
     * Mode 0 enables the long-press send/delete menu. Modes 1, 2 and 3 make taps call onItemSelect
     * and show selection marks. Modes 1 and 3 also drop unsendable files during filtering.
     */
    int mMode = 0;
    /**
     * Backing list of mAdapter; it is cleared and refilled in place so the adapter keeps pointing
     * at the same object.
     */
    ArrayList<FileInfo> mVisibleFileList = new ArrayList<>();
    /**
     * Unfiltered list, stored as a copy of what the caller passed.
     */
    ArrayList<FileInfo> mFileInfoList = new ArrayList<>();
    /**
     * File ids of selected rows, matched against FileInfo.getFileId() in getView; replaced as a
     * whole by setSelectedItemList.
     */
    ArrayList<String> mSelectedList = new ArrayList<>();
    int mItemLoadCount = 200;
    boolean mDestroeyd = false;
    View mFooterView;
    View noResultView;
    ImageView noResultIcon;
    /**
     * Starts at -1, which is not SCROLL_STATE_IDLE, so onScroll calls made before the first state
     * change still show or hide the top button.
     */
    private int mScrollSate = -1;
    /**
     * Pending task that hides btnTop five seconds after it was shown; null when none is queued.
     */
    Runnable mRunnable = null;
    Handler mHandler = null;
    /**
     * Position to jump to on the next onResume, set by moveToTop while paused; -1 means no jump is
     * pending.
     */
    int mTempListPosition = -1;
    View btnTop;
    boolean mPaused = false;

    public FileBoxPageFragment() {
        super();
    }

    /**
     * Only the filter type goes into the arguments; the file list is kept in the field alone.
     */
    public FileBoxPageFragment(int filterType, ArrayList<FileInfo> fileList) {
        super();
        mFilterType = filterType;
        mFileInfoList = new ArrayList<>(fileList);
        Bundle args = new Bundle();
        args.putInt("filterType", filterType);
        setArguments(args);
    }

    public void setIOnFileBoxPageFragmentCallback(IOnFileBoxPageFragmentCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments override the field, which restores the filter after the system re-creates
        // the fragment.
        if (getArguments() != null) mFilterType = getArguments().getInt("filterType", mFilterType);
        View v = inflater.inflate(R.layout.dontalk_file_box_page_fragment_layout, container, false);
        mListView = (ListView) v.findViewById(R.id.lv_dontalk_file_box_page_fragment_layout_list);
        btnTop = v.findViewById(R.id.view_dontalk_file_box_page_fragment_layout_top_btn);
        btnTop.setOnClickListener(btnTopClickListener);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollSate = scrollState;
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button changes only while the list is moving. For example, a first visible
                // row of 9 shows it, and a first visible row of 8 hides it.
                if(mScrollSate != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if(firstVisibleItem >= 9) {
                        showTopButton();
                    } else {
                        hideTopButton();
                    }
                }
            }
        });
        // Returning false leaves all touch handling to the ListView itself.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });


        // The footer carries the no-result layout. It is attached here, and refreshView later
        // removes or re-adds it depending on whether any file is visible.
        mFooterView = inflater.inflate(R.layout.dontalk_file_box_page_fragment_list_footer_view, null);
        noResultView = mFooterView.findViewById(R.id.ll_dontalk_file_box_page_fragment_list_footer_view_no_result_layout);
        noResultIcon = (ImageView) noResultView.findViewById(R.id.iv_dontalk_file_box_page_fragment_list_footer_view_no_result_icon);
        noResultIcon.setImageDrawable(DontalkTheme.getThemeImageDrawable(getActivity(), "bg_no_contents"));
        mListView.addFooterView(mFooterView);

        // The adapter wraps mVisibleFileList directly; fileFiltering fills that list
        // asynchronously from mFileInfoList.
        mAdapter = new FileListAdapter(getActivity(), android.R.id.text1, mVisibleFileList);
        mListView.setAdapter(mAdapter);
        fileFiltering(mFileInfoList);

        return v;
    }

    /**
     * A pending hide is cancelled first, so each scroll event restarts the five-second window
     * instead of stacking several runnables that would hide the button early.
     */
    private void showTopButton() {
        if(mHandler == null) {
            mHandler = new Handler();
        }
        if(mRunnable != null) {
            hideTopButton();
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if(mDestroeyd) {
                    return;
                }
                if(btnTop != null) {
                    btnTop.setVisibility(View.GONE);
                }
            }
        };
        btnTop.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mRunnable, 5000L);
    }
    /**
     * Cancels any pending hide and hides the button at once.
     */
    private void hideTopButton() {
        if(mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = null;
        btnTop.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        mListView.setSelection(mListView.getSelectedItemPosition());

        refreshView();
        mPaused = false;

        // This runs after refreshView, so a jump saved by moveToTop while paused lands on the
        // current item list.
        if(mTempListPosition != -1) {
            mListView.setSelection(mTempListPosition);
            mTempListPosition = -1;
        }
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The flag is set before cancelling, so a task result, timer or row callback that still
        // arrives sees it and returns without touching views.
        mDestroeyd = true;
        // cancel(true) keeps onPostExecute of the running filter task from being called.
        if(mFileFilterTask != null) {
            mFileFilterTask.cancel(true);
        }
        mFileFilterTask = null;
        if(mRunnable != null && mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = null;
        super.onDestroy();
    }

    /**
     * Replaces the unfiltered list in place and starts a new filtering pass; fileFiltering cancels
     * any pass still running.
     */
    public void setFileInfoList(ArrayList<FileInfo> fileInfoList) {
        if(mFileInfoList == null) {
            mFileInfoList = new ArrayList<>(fileInfoList);
        }

        mFileInfoList.clear();
        mFileInfoList.addAll(fileInfoList);

        fileFiltering(fileInfoList);
    }

    /**
     * Only stores the ids. Rows show them the next time getView binds them, for example after
     * refreshView.
     */
    public void setSelectedItemList(ArrayList<String> list) {
        mSelectedList = new ArrayList<>(list);
    }

    /**
     * Binds each FileInfo to a DontalkFileBoxListItemView and wires its click, long-click and row
     * callbacks.
     */
    class FileListAdapter extends ArrayAdapter<FileInfo> {

        public FileListAdapter(Context context, int textViewResourceId, List<FileInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FileInfo fileInfo = getItem(position);
            View ret = null;
            final DontalkFileBoxListItemView dontalkFileBoxListItemView;
            // A recycled row is reused as it is. Its listeners are set again below so that they
            // capture this position's fileInfo rather than the one bound earlier.
            if(convertView == null) {
                dontalkFileBoxListItemView = new DontalkFileBoxListItemView(getActivity());
                ret = dontalkFileBoxListItemView;
            } else {
                dontalkFileBoxListItemView = (DontalkFileBoxListItemView) convertView;
                ret = convertView;
            }
            dontalkFileBoxListItemView.setMode(mMode);
            dontalkFileBoxListItemView.setItemView(fileInfo);

            if(mMode == 1
                    || mMode == 2
                    || mMode == 3) {
                if(mSelectedList.contains(fileInfo.getFileId())) {
                    dontalkFileBoxListItemView.setSelected();
                } else {
                    dontalkFileBoxListItemView.setUnSelected();
                }
            }

            final View tempView = ret;
            ret.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!Global.canClick()) {
                        return;
                    }

                    // Mode 0 taps do nothing. Modes 1 to 3 only report the file to the host;
                    // mSelectedList is not changed here, so the marks update only after the host
                    // calls setSelectedItemList and the list redraws.
                    switch(mMode) {
                        case 1:
                        case 2:
                        case 3:
                            if(mCallback != null) {
                                mCallback.onItemSelect(fileInfo);
                            }
                            break;
                    }
                }
            });

            ret.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The menu opens only in mode 0. Returning false in other modes leaves the
                    // long press unhandled.
                    if(mMode != 0) {
                        return false;
                    }

                    if(getActivity() == null || tempView == null || !(tempView instanceof DontalkFileBoxListItemView)) {
                        return false;
                    }

                    final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                    ArrayList<CustomAlertLayoutBodyItem> list = new ArrayList<>();


                    // Send is listed only when the row reports the file as sendable, while Delete
                    // is always listed, so the menu has one or two entries.
                    if(dontalkFileBoxListItemView.checkSendAvailable()) {
                        list.add(new CustomAlertLayoutBodyItem(getString(R.string.send), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                            @Override
                            public void onClick(View v) {
                                if(dialog != null) {
                                    dialog.dismiss();
                                }
                                if(mCallback != null) {
                                    mCallback.onPostItemSend(fileInfo);
                                }
                            }
                        }));
                    }

                    list.add(new CustomAlertLayoutBodyItem(getString(R.string.menu_delete), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                        @Override
                        public void onClick(View v) {
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                            if(mCallback != null) {
                                mCallback.onItemDelete(fileInfo);
                            }
                        }
                    }));
                    dialog.makeType3(list);
                    dialog.show();
                    return true;
                }
            });

            // On refresh, rows redraw the whole list. Error code -2 also shows the
            // dontalk_content_expire_caution dialog, and other codes are ignored. Both callbacks
            // do nothing after onDestroy.
            dontalkFileBoxListItemView.setIOnDontalkFileBoxListItemViewCallback(new DontalkFileBoxListItemView.IOnDontalkFileBoxListItemViewCallback() {
                @Override
                public void onRefresh() {
                    if(mDestroeyd) {
                        return;
                    }
                    if(mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if(mDestroeyd) {
                        return;
                    }
                    if(errorCode == -2 && getActivity() != null) {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(getString(R.string.dontalk_content_expire_caution), null, null);
                        dialog.show();

                        if(mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            return ret;
        }
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * While paused, the jump is stored and applied in onResume; otherwise it happens now, and only
     * if the view exists.
     */
    public void moveToTop() {
        if(mPaused) {
            mTempListPosition = 0;
        } else {
            if (mListView != null) {
                mListView.setSelection(0);
            }
        }
    }

    /**
     * Filter task in flight, or null. Each fileFiltering call cancels the previous task, so only
     * the latest list reaches the adapter.
     */
    AsyncTask<ArrayList<FileInfo>, Integer, ArrayList<FileInfo>> mFileFilterTask = null;
    public void fileFiltering(ArrayList<FileInfo> fileInfoList) {
        if(mFileFilterTask != null) {
            mFileFilterTask.cancel(true);
            mFileFilterTask = null;
        }
        mFileFilterTask = new AsyncTask<ArrayList<FileInfo>, Integer, ArrayList<FileInfo>>() {

            @Override
            protected ArrayList<FileInfo> doInBackground(ArrayList<FileInfo>... params) {
                // A null list gives a null result, which onPostExecute ignores, so the visible
                // list stays unchanged.
                if(params[0] == null) {
                    return null;
                }

                // The copy lets the caller change its list while filtering runs. mFilterType and
                // mMode are read on this background thread at the moment each check runs.
                ArrayList<FileInfo> tempFileInfoList = new ArrayList<>(params[0]);
                ArrayList<FileInfo> resultList = new ArrayList<>();

                // With TYPE_ALL, modes 1 and 3 keep only sendable files and other modes keep
                // everything. For example, in mode 1 three files with one failing
                // checkSendAvailable give two.
                if(mFilterType == TYPE_ALL) {
                    if (mMode == 1
                            || mMode == 3) {
                        for (int i = 0; i < tempFileInfoList.size(); i++) {
                            FileInfo fileInfo = tempFileInfoList.get(i);
                            if (FileInfoManager.inst().checkSendAvailable(getActivity(), fileInfo)) {
                                resultList.add(fileInfo);
                            }
                        }
                    } else {
                        resultList = tempFileInfoList;
                    }
                } else {
                    // For a specific type, the send check (in modes 1 and 3) runs first and the
                    // type match second; a file must pass both to be kept.
                    for(int i = 0 ; i < tempFileInfoList.size() ; i++) {
                        FileInfo fileInfo = tempFileInfoList.get(i);
                        if (mMode == 1
                                || mMode == 3) {
                            if (!FileInfoManager.inst().checkSendAvailable(getActivity(), fileInfo)) {
                                continue;
                            }
                        }

                        // filter types are shifted by one against file types, TYPE_ALL takes 0
                        if(FileInfoManager.inst().getFileType(fileInfo) == mFilterType - 1) {
                            resultList.add(fileInfo);
                        }
                    }
                }

                return resultList;
            }

            @Override
            protected void onPostExecute(ArrayList<FileInfo> fileInfos) {
                super.onPostExecute(fileInfos);
                if(mDestroeyd) {
                    return;
                }
                if(fileInfos == null) {
                    return;
                }

                // Clearing and refilling in place keeps the adapter bound to the same list object.
                if(mVisibleFileList == null) {
                    mVisibleFileList = new ArrayList<>();
                }
                mVisibleFileList.clear();
                for(int i = 0 ; i < fileInfos.size() ; i++) {
                    mVisibleFileList.add(fileInfos.get(i));
                }
                refreshView();
            }
        };

        // When Utils.hasHoneycomb() is true, the task runs on the thread pool executor; otherwise
        // it uses plain execute().
        if(Utils.hasHoneycomb()) {
            mFileFilterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileInfoList);
        } else {
            mFileFilterTask.execute(fileInfoList);
        }
    }

    /**
     * The no-result footer is attached when the visible list is empty and detached otherwise,
     * checked against the current footer count so it is never added twice. The adapter is notified
     * in every case.
     */
    public void refreshView() {
        if(mVisibleFileList == null || mVisibleFileList.size() == 0) {
            if(mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mFooterView);
                mListView.invalidate();
            }
        } else {
            if(mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(mFooterView);
                mListView.invalidate();
            }
        }
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Jumps straight to the first row; taps refused by Global.canClick() are dropped.
     */
    View.OnClickListener btnTopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }

            mListView.setSelection(0);
        }
    };

    /**
     * Host hooks: onItemSelect comes from taps in modes 1 to 3, and onItemDelete and
     * onPostItemSend come from the mode-0 long-press menu.
     */
    public interface IOnFileBoxPageFragmentCallback {
        void onItemSelect(FileInfo fileInfo);
        void onFileListReload(int filterType);
        void onItemDelete(FileInfo fileInfo);
        void onPostItemSend(FileInfo fileInfo);
    }
}
