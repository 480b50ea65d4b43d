/*
 * Shows a chat room's image and video messages as a grid of square cells and lets the user open,
 * save, share, send or delete one item, or enter an edit mode to pick several for a bulk save or
 * delete. setList builds the newest-first source list from the room's floating gallery list,
 * loadItems copies it into array2, which backs StaggeredAdapter, and menuRefresh redraws the grid
 * and switches to the empty view when nothing is left. The shared list selected holds adapter
 * positions in tap order; the adapter reads it to draw numbered check badges, and the save and
 * delete handlers read it to find their items. bEditMode, ivMenu and btnCancel change together
 * between browse and edit mode, and updateBottomLayout slides the action bar in or out to match.
 * Callbacks that can arrive after onDestroy check mDestroyed first.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.GridViewWithHeaderAndFooter;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * onCreate finishes any earlier instance held in the static curActivity, so only the newest
 * gallery screen stays open, and onDestroy clears that reference again.
 */
public class GalleryActivity extends BaseFragmentActivity {

    /**
     * Array adapter that draws each TalkInfo as a square thumbnail with video, GIF and
     * time-capsule flags and an optional selection badge; it also maps the activity's selected
     * positions back to items for the save and delete actions.
     */
    public class StaggeredAdapter extends ArrayAdapter<TalkInfo> {
        /**
         * Cell size in pixels, set by initItemSize from the activity's current column count; width
         * and height are always equal, so cells are square.
         */
        int imageViewWidth = 0;
        int imageViewHeight = 0;

        /**
         * The constructor sizes cells at once, so mCurrentGridViewColumnCount must already be
         * computed; onCreate sets the column count before it calls setList, which creates this
         * adapter.
         */
        public StaggeredAdapter(Context context, int textViewResourceId, ArrayList<TalkInfo> objects) {
            super(context, textViewResourceId, objects);
            initItemSize();
        }

        /**
         * Portrait example: a 1080 px wide screen, 3 columns and 5 converting to 15 px give 1080/3
         * - 15 = 345 px. In landscape the width is replaced by a height-based value: with 10
         * converting to 30 px, matHeight = 30*4/3 = 40, and a 1080 px screen height gives 1080/3 -
         * 40 = 320 px.
         */
        public void initItemSize() {
            imageViewWidth = Global.getScreenWidth(getActivity())/GalleryActivity.this.mCurrentGridViewColumnCount - Global.getPixels(getActivity(), 5);
            if (GalleryActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int matHeight = Global.getPixels(getActivity(), 10) * (GalleryActivity.this.mCurrentGridViewColumnCount+1) / GalleryActivity.this.mCurrentGridViewColumnCount;
                int imageMaxHeight = Global.getScreenHeight(getActivity()) / GalleryActivity.this.mCurrentGridViewColumnCount - matHeight;
                imageViewWidth = imageMaxHeight;
            }
            imageViewHeight = imageViewWidth;
        }

        /**
         * updateBottomLayout reads this to estimate row heights when it works out the scroll
         * offset.
         */
        public int getItemHeight() {
            return imageViewHeight;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only a LinearLayout is reused as the cell root; any other recycled view, such as the
            // footer, is replaced by a fresh inflate.
            if (v == null || !(v instanceof LinearLayout)) {
                LayoutInflater li=LayoutInflater.from(getContext());
                v = li.inflate(R.layout.dontalk_photo_video_item, parent, false);
            }
            final View mainLayout = v.findViewById(R.id.main);
            final View play = v.findViewById(R.id.play);
            final View gif = v.findViewById(R.id.image_gif_flag);
            final View capsule = v.findViewById(R.id.image_capsule_flag);

            // stagger view
            mainLayout.getLayoutParams().height = imageViewHeight;
            gif.setVisibility(View.GONE);
            capsule.setVisibility(View.GONE);
            play.setVisibility(View.GONE);

            // The badge starts hidden; checkState at the end of this method shows it again for
            // selected cells in edit mode.
            v.findViewById(R.id.view_dontalk_photo_video_item_check).setVisibility(View.GONE);
            final TalkInfo item = getItem(position);
            final ImageView im = (ImageView)v.findViewById(R.id.imageView1);

            // 썸네일이 없으면 원본 이미지 키 사용
            String imageUrl = item.getImageUrl();
            if(item.getThumbUrl() != null && !item.getThumbUrl().equals("no_thumbnail"))  imageUrl = item.getThumbUrl();

            if (imageUrl != null) {
                final String finalUrl = imageUrl;

                // The "expired" marker, written by onFailure below, shows the expired placeholder
                // straight away without any network load.
                if ("expired".equals(finalUrl)) {
                    play.setVisibility(View.GONE);
                    if ("image".equals(item.getType())) {
                        im.setImageResource(R.drawable.chat_ic_photo_expired_04);
                    } else if ("video".equals(item.getType())) {
                        im.setImageResource(R.drawable.chat_ic_movie_expired_04);
                    }
                } else {
                    // Clears whatever a recycled cell showed and tags the ImageView with the key
                    // it is about to load.
                    im.setImageResource(0);
                    im.setVisibility(View.VISIBLE);
                    im.setTag(finalUrl);
                    im.setImageDrawable(null);
                    ImageFetcher.loadImageWithS3Key(im, finalUrl, -1, -1, new ImageWorker.IDownloadDrawableCallback() {
                        @Override
                        public void onSuccess(BitmapDrawable drawable, boolean loadFromCache) {
                            // Loads can finish after the activity is gone; the callback then
                            // returns without touching any views.
                            if (GalleryActivity.this.mDestroyed) {
                                return;
                            }
                            // The GIF flag is decided from the original image key's extension, in
                            // either letter case, not from the thumbnail key actually loaded.
                            String originalUrl = item.getImageUrl();
                            if (item.getTimeCapsule() != null) {
                                capsule.setVisibility(View.VISIBLE);
                            } else {
                                capsule.setVisibility(View.GONE);
                            }

                            if ("video".equals(item.getType())) {
                                play.setVisibility(View.VISIBLE);
                            } else if ("image".equals(item.getType())) {
                                if (originalUrl != null && (originalUrl.endsWith(".gif") || originalUrl.endsWith(".GIF"))) {
                                    gif.setVisibility(View.VISIBLE);
                                } else {
                                    gif.setVisibility(View.GONE);
                                }
                            }

                            im.setImageDrawable(drawable);
                        }

                        @Override
                        public void onFailure(int errorType) {
                            // An error type of -2 is treated as expiry: the item's thumbnail and
                            // its image or video key are set to "expired" and stored through
                            // TalkModel.updateItemInDatabase. Later binds then take the expired
                            // branch above, and showMenu, which checks the thumbnail for
                            // "expired", offers only delete.
                            if (errorType == -2) {
                                play.setVisibility(View.GONE);
                                getItem(position).setThumbUrl("expired");
                                if ("image".equals(item.getType())) {
                                    getItem(position).setImageLinkUrl("expired");
                                    im.setImageResource(R.drawable.chat_ic_photo_expired_04);
                                } else if ("video".equals(item.getType())) {
                                    getItem(position).setVideoUrl("expired");
                                    im.setImageResource(R.drawable.chat_ic_movie_expired_04);
                                }
                                TalkModel.updateItemInDatabase(GalleryActivity.this, getItem(position));
                            } else {
                                if ("image".equals(item.getType())) {
                                    im.setImageResource(R.drawable.chat_ic_photo_default_04);
                                } else if ("video".equals(item.getType())) {
                                    im.setImageResource(R.drawable.chat_ic_movie_default_04);
                                }
                            }
                        }

                        @Override
                        public void onCacheHitFailed() {
                            if ("image".equals(item.getType())) {
                                im.setImageResource(R.drawable.chat_ic_photo_default_04);
                            } else if ("video".equals(item.getType())) {
                                im.setImageResource(R.drawable.chat_ic_movie_default_04);
                            }
                        }
                    });
                }
            } else if (item != null && item.getType().equals("video")) {
                im.setImageResource(R.drawable.profile_default_movie_icon);
            }

            // view select show hide
            if (GalleryActivity.this.bEditMode) {
                GalleryActivity.this.checkState(v, position);
            }

            return v;
        }


        @Override
        public TalkInfo getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public void insert(TalkInfo object, int index) {
            super.insert(object, index);
        }

        /**
         * Items come back in the order of selected, which is tap order, not grid order; for
         * example, selected [4, 1] gives [item 4, item 1]. An empty or null selection returns an
         * empty list.
         */
        public ArrayList<TalkInfo> getSelectedTalkList() {
            ArrayList<TalkInfo> talks = new ArrayList<TalkInfo>();
            if (GalleryActivity.this.selected != null && GalleryActivity.this.selected.size() > 0) {
                for (Integer index : GalleryActivity.this.selected) {
                    talks.add(getItem(index));
                }
            }
            return talks;
        }

        /**
         * Keeps only the selected positions whose media key, the image key for images and the
         * video key for videos, appears in failKeys. Example: selected [0, 3], where only item 3's
         * key failed, gives [3]. Null or empty failKeys returns an empty list, which clears the
         * selection wherever the caller assigns the result.
         */
        public ArrayList<Integer> getFailSelectedPositionList(ArrayList<String> failKeys) {
            if (failKeys == null || failKeys.size() == 0)
                return new ArrayList<Integer>();

            ArrayList<Integer> indexs = new ArrayList<Integer>();
            if (GalleryActivity.this.selected != null && GalleryActivity.this.selected.size() > 0) {
                for (Integer index : GalleryActivity.this.selected) {
                    TalkInfo talk = getItem(index);
                    if (talk == null)
                        continue;

                    String key = null;
                    if ("image".equals(talk.getType())) {
                        key = talk.getImageUrl();
                    } else if ("video".equals(talk.getType())) {
                        key = talk.getVideoUrl();
                    }

                    if (failKeys.contains(key)) {
                        indexs.add(index);
                    }
                }
            }
            return indexs;
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// shouldMoveToChattingFragment
        if(MainMenuActivity.shouldMoveToChattingFragment){
        	finish();
        	return;
        }
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		 refreshViews();
	}

	public void refreshViews() {
  	}

	/**
	 * Request code used when the item click opens ImageDetailActivity; onActivityResult only
	 * reacts to this code.
	 */
	final public static int REQUEST_RESULT_FOR_IMAGE_DETAIL = 1000;
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_RESULT_FOR_IMAGE_DETAIL && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getBooleanExtra("image_detail_image_deleted", false)) {
                	setList();
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }
    
    ////////////////////////////////////////////////////////
    //
    // Common
    //
    private BroadcastReceiver mRecevier = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD)) {
                try {
                	refreshViews();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        // A missing extra falls back to the room-album type, which is also the only type for which
        // setList fills the list.
        mGalleryType = it.getIntExtra(GALLERY_TYPE, GALLERY_TYPE_FOR_ROOM_ALBUM);

        setContentView(R.layout.dontalk_gather_view);
        mProgressBar = findViewById(R.id.custom_progressbar);

        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);

        // 레시버
		try{
            unregisterReceiver(mRecevier);
        } catch(Exception e) {
        	
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
        registerReceiver(mRecevier, filter);

        // The title bar's close view is reused as the edit-mode toggle; clickMenu and clickCancel
        // swap it with the Cancel text button.
        ivMenu = findViewById(R.id.view_dontalk_title_bar_close);
        ivMenu.setVisibility(View.VISIBLE);
        ivMenuIcon = ivMenu.findViewById(R.id.view_dontalk_title_bar_close_icon);
        ivMenuIcon.setBackgroundResource(R.drawable.dontalk_gallery_menu_selector);

        // The right-hand text button acts as Cancel and is visible only in edit mode.
        btnCancel = (TextView)findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCancel();
            }
        });

        mBottomMenu = findViewById(R.id.ll_dontalk_gather_view_menu);

        //tv_dontalk_title_bar_text
        TextView titleTxt = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
        if (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM) {
            titleTxt.setText(getString(R.string.chats_room_album));
        } else {
            titleTxt.setText(getString(R.string.main_gallery));
        }

        if (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM) {
            // Read only for room albums; setList hides items whose idx is above this value when it
            // is positive, and the item click passes it on to the detail screen.
            lastIdxForCheck = it.getLongExtra("lastIdxForCheck", -1);
        }

        // Finishing the earlier instance keeps a single gallery on the back stack, and the static
        // reference is then pointed at this one.
        if(curActivity != null) {
            curActivity.finish();
        }
        curActivity = this;

        roomidx = it.getStringExtra("roomidx");

        //////////////////
        // 헤더
        btnClose = findViewById(R.id.view_dontalk_title_bar_back);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickClose();
            }
        });
        // Enters edit mode, then at once disables the save and delete buttons, because the
        // selection is still empty at this point.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMenu();
                showSelectControlBar();
            }
        });
        //////////////////

        noShareMediaLayout = (LinearLayout)findViewById(R.id.ll_items_list_no_share_item_view);
        View noShareMediaImageView = (View)noShareMediaLayout.findViewById(R.id.view_items_list_album_icon);
        DontalkTheme.setBackground(curActivity, noShareMediaImageView, "chat_ic_album_empty");

        //////////////////
        // 그리드뷰
        gridView = (GridViewWithHeaderAndFooter)findViewById(R.id.staggeredGridView1);

        if (Utils.hasHoneycomb()) {
            gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // Starts as a very thin spacer; updateBottomLayout swaps it for a 45-tall spacer while the
        // bottom menu is shown, so the last row can scroll clear of the menu.
        mGridFooterView = new View(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Global.getPixels(this, 0.5f)
        );
        mGridFooterView.setLayoutParams(params);

        gridView.addFooterView(mGridFooterView);

        // Positions at or past the adapter count belong to the footer and are ignored. In edit
        // mode a tap toggles the selection; otherwise image and video items open
        // ImageDetailActivity with room-album extras when needed, and any other type is ignored.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.getCount() <= position)
                    return;

                TalkInfo item = adapter.getItem(position);
                if (item == null) {
                    return;
                }

                if (bEditMode) {
                    //edit mode시 position 넘겨줌
                    setItemCheck(position);
                    showSelectControlBar();
                    return;
                }

                if ("image".equals(item.getType()) || "video".equals(item.getType())) {
                    Intent it = new Intent(GalleryActivity.this, ImageDetailActivity.class);
                    if (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM) {
                        it.putExtra("loadMode", ImageDetailActivity.IMAGE_LOAD_FROM_CHATROOM_ALBUM);
                        it.putExtra("roomidx", roomidx);
                        if (lastIdxForCheck > 0) {
                            it.putExtra("lastIdxForCheck", lastIdxForCheck);
                        }
                    }
                    it.putExtra("selectedRoomIdx", item.getRoomIdx());
                    it.putExtra("ckey", item.getCkey());
                    it.putExtra("sender", item.getSender());
                    startActivityForResult(it, REQUEST_RESULT_FOR_IMAGE_DETAIL);
                } else {
                    return;
                }
            }
        });
        // In edit mode this returns false, so the long press is not consumed; in browse mode it
        // opens the per-item menu.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (bEditMode) {
                    return false;
                }

                TalkInfo item = adapter.getItem(position);
                showMenu(item);

                return true;
            }
        });

        // column
        mGridViewColumnWidth = Global.getPixels(curActivity, ITEM_MIN_WIDTH_DP);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int col = Global.getScreenHeight(curActivity) / mGridViewColumnWidth;
            gridView.setNumColumns(col);
            mCurrentGridViewColumnCount = col;
        } else {
            int col = Global.getScreenWidth(curActivity) / mGridViewColumnWidth;
            gridView.setNumColumns(col);
            mCurrentGridViewColumnCount = col;
        }

        // data
        setList();

        //////////////////
        // footer
        View saveLayout = (View)findViewById(R.id.ll_dontalk_gather_view_save);
        // Does nothing unless edit mode is on with at least one item selected. Complete leaves
        // edit mode and clears the selection; cancel and error keep only the failed items
        // selected, so the user can retry them, and error also shows a toast.
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bEditMode == false || selected == null || selected.size() <= 0)
                    return;

                @SuppressWarnings("unchecked")
                ArrayList<TalkInfo> selectedTalkList = ((StaggeredAdapter)adapter).getSelectedTalkList();

                ContentsDownloadDialog dlg = new ContentsDownloadDialog();
                dlg.setDownloadTalks(selectedTalkList);
                dlg.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {

                    @Override
                    public boolean onDownloadComplete() {
                        if (mDestroyed) return false;
                        bEditMode = false;
                        ivMenu.setEnabled(true);
                        ivMenuIcon.setBackgroundResource(R.drawable.dontalk_gallery_menu_selector);
                        ivMenu.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.GONE);

                        selected.clear();
                        menuRefresh();
                        updateBottomLayout();
                        return false;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onDownloadCanceled(ArrayList<String> failKeys) {
                        if (mDestroyed) return;
                        // 남은 항목이 있으면 실패 항목만 남기고 선택 해제
                        if (selected != null && selected.size() > 0) {
                            // Example: with selected [2, 5] and only item 5's key in failKeys, the
                            // selection becomes [5] and the redraw keeps only that badge.
                            selected = ((StaggeredAdapter)adapter).getFailSelectedPositionList(failKeys);
                        }

                        menuRefresh();
                        updateBottomLayout();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onDownloadError(int errCode, ArrayList<String> failKeys) {
                        // 해당 항목 빼고 나머지는 선택 해제
                        if (selected != null && selected.size() > 0) {
                            selected = ((StaggeredAdapter)adapter).getFailSelectedPositionList(failKeys);
                            menuRefresh();
                            updateBottomLayout();
                        }
                        Toast.makeText(getActivity(), getString(R.string.dontalk_multi_content_save_fail), Toast.LENGTH_SHORT).show();
                    }
                });
                dlg.show(getSupportFragmentManager(), "popup");
            }
        });

        // Asks for confirmation with the selected count formatted into the title. On confirm in a
        // room album, every matching chat in the room's floating gallery list is removed through
        // ChatRoomsManager.removeChat and each selected item is dropped from the local lists,
        // after which the screen returns to browse mode.
        View deleteLayout = (View)findViewById(R.id.ll_dontalk_gather_view_delete);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bEditMode == false || selected == null || selected.size() <= 0)
                    return;

                final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(GalleryActivity.this);
                dialog.makeType6(String.format(getString(R.string.dontalk_gallery_delete), selected.size()),
                        (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM ?
                                getString(R.string.dontalk_imagedetail_delete_from_chatroom_message)
                                : getString(R.string.dontalk_imagedetail_delete_message)),
                        null, getString(R.string.menu_delete), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onClick(View view) {
                        if (mDestroyed) return;

                        ArrayList<TalkInfo> selectedTalkList = ((StaggeredAdapter)adapter).getSelectedTalkList();
                        ChatRoomsManager chatRoomsManager = ChatRoomsManager.inst(GalleryActivity.this);
                        if (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM) {
                            ArrayList<RoomInfo> list = chatRoomsManager.getRoomsInfo();
                            RoomInfo roomInfo = null;
                            if (roomidx != null) {
                                for (RoomInfo info : list) {
                                    if (info.getRoomIdx().equals(roomidx)) {
                                        roomInfo = info;
                                        break;
                                    }
                                }
                            }
                            if (roomInfo != null) {
                                ChatRoomsManager.ChatInfo chatInfo = chatRoomsManager.getChatInfo(roomidx);
                                if(chatInfo != null && chatInfo.getfloatingGalleryList() != null) {
                                    // The outer loop restarts the walk over the floating gallery
                                    // list after any removal, so iteration never continues over a
                                    // list that removeChat may have changed; it ends after a full
                                    // pass that removes nothing.
                                    boolean isRemoveonList2 = false; // 무한루프탈출을 위한 플래그
                                    while(!isRemoveonList2) {
                                        isRemoveonList2 = true; // 한 번 순회하는 동안 삭제된 talk가 없으면 종료
                                        for(TalkInfo talkInfo : chatInfo.getfloatingGalleryList()) {
                                            for(TalkInfo selected : selectedTalkList) {
                                                if(talkInfo.getCkey() != null && talkInfo.getCkey().equals(selected.getCkey())) {
                                                    chatRoomsManager.removeChat(GalleryActivity.this, chatInfo, talkInfo);
                                                    isRemoveonList2 = false;
                                                }
                                                removeItem(selected);
                                            }
                                            // 리스트가 변경되었으므로 처음부터 다시 순회
                                            if(!isRemoveonList2) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Leaves edit mode the same way clickCancel does, so the menu toggle, the
                        // Cancel button and the bottom bar are restored together.
                        bEditMode = false;
                        ivMenu.setEnabled(true);
                        ivMenuIcon.setBackgroundResource(R.drawable.dontalk_gallery_menu_selector);
                        ivMenu.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.GONE);

                        selected.clear();
                        menuRefresh();
                        updateBottomLayout();

                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });

        // Clears the redirect flag read in onResume, so this newly created screen is not closed
        // when it first resumes.
        MainMenuActivity.shouldMoveToChattingFragment = false;
    }

    ////////////////////////////////////////////////////////
    //
    // Configuration Change
    //
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int index = gridView.getFirstVisiblePosition();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int col = Global.getScreenHeight(getActivity()) / mGridViewColumnWidth;
            gridView.setNumColumns(col);
            mCurrentGridViewColumnCount = col;
        } else {
            int col = Global.getScreenWidth(getActivity()) / mGridViewColumnWidth;
            gridView.setNumColumns(col);
            mCurrentGridViewColumnCount = col;
        }

        // stagger grid view
        adapter.initItemSize();

        gridView.setSelection(index);
    }

    /**
     * Lets the adapter and callbacks reach this activity through getActivity().
     */
    Activity getActivity() {
        return this;
    }

    private int mGridViewColumnWidth = 0;

    /**
     * Holds 3 until onCreate computes the real count; initItemSize and the scroll estimate in
     * updateBottomLayout both divide by it.
     */
    private int mCurrentGridViewColumnCount = GRIDVIEW_COLUMN_COUNT;

    /**
     * array is the sorted source list built by setList, and array2 is the copy made by loadItems
     * that backs the adapter; removeItem deletes from both.
     */
    public ArrayList<TalkInfo> array;
    public ArrayList<TalkInfo> array2;
    GridViewWithHeaderAndFooter gridView;
    StaggeredAdapter adapter;
    View mGridFooterView;

    public static final String GALLERY_TYPE = "gallery_type";
    /**
     * Only GALLERY_TYPE_FOR_ROOM_ALBUM fills the list in setList; the other values change only the
     * title and the delete message.
     */
    public static final int GALLERY_TYPE_NORMAL = 0;
    public static final int GALLERY_TYPE_FOR_ROOM_ALBUM = 2;
    public static final int GALLERY_TYPE_FOR_ROOM_SEND= 1;
    static final int GRIDVIEW_COLUMN_COUNT = 3;
    /**
     * Minimum cell width in dp; the column count is the screen size divided by this width in
     * pixels.
     */
    static final float ITEM_MIN_WIDTH_DP = 100.0F;
    int mGalleryType = GALLERY_TYPE_FOR_ROOM_ALBUM;

    long lastIdxForCheck = -1;

    public String roomidx = null;
    public ArrayList<String> usersidx = null;

    View mProgressBar;

    public static GalleryActivity curActivity = null;

    View btnClose;
    View ivMenu;
    View ivMenuIcon;
    TextView btnCancel;
    View mBottomMenu;

    LinearLayout noShareMediaLayout;

    @Override
    public void onDestroy() {
        curActivity = null;
        unregisterReceiver(mRecevier);
        mDestroyed = true;
        super.onDestroy();
    }
    boolean mDestroyed=false;

    /**
     * Holds adapter positions, not items, in tap order; loadItems, clickCancel and a finished bulk
     * action all clear it, since positions go stale when the list changes.
     */
    public ArrayList<Integer> selected=new ArrayList<Integer>();
    public boolean bEditMode=false;

    // 선택 여부에 따라 저장 삭제버튼 활성화
    private void showSelectControlBar() {
        View save = findViewById(R.id.ll_dontalk_gather_view_save);
        View saveButton = findViewById(R.id.view_dontalk_gather_view_save);
        View delete = findViewById(R.id.ll_dontalk_gather_view_delete);
        View deleteButton = findViewById(R.id.view_dontalk_gather_view_delete);
        if(selected != null && selected.size() == 0){

            saveButton.setEnabled(false);
            save.setEnabled(false);

            delete.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        else
        {
            saveButton.setEnabled(true);
            save.setEnabled(true);

            delete.setEnabled(true);
            deleteButton.setEnabled(true);

        }
    }

    /**
     * Images are shared through Global.shareImage with the progress bar showing until its
     * callback. Each known error type shows its own toast, and any other type only hides the bar.
     * Videos share, as plain text, the URL built from their key by ManageSetting.s3urlForKey.
     */
    public void shareItem(final TalkInfo selItem) {
        String type;
        try {
            type = selItem.getType();
        } catch(Exception e){
            e.printStackTrace();
            return;
        }

        if ("image".equals(type)) {
            mProgressBar.setVisibility(View.VISIBLE);
            Global.shareImage(this, selItem.getImageUrl(), new Global.ResponseWithErroType() {
                public void onSuccess() {
                    if (mDestroyed)
                        return;
                    mProgressBar.setVisibility(View.GONE);
                }

                public void onFail(int errType) {
                    if (mDestroyed) {
                        return;
                    }
                    mProgressBar.setVisibility(View.GONE);
                    if (errType == -2) {
                        Toast.makeText(GalleryActivity.this, getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
                    } else if (errType == -5) {
                        Toast.makeText(GalleryActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    } else if (errType == -3) {
                        Toast.makeText(GalleryActivity.this, getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
                    } else if (errType == -4) {
                        Toast.makeText(GalleryActivity.this, getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if ("video".equals(type)) {
            String videoUrl = ManageSetting.s3urlForKey(this, selItem.getVideoUrl());
            Global.shareText(this, videoUrl);
        }
    }

    // Send
    public void sendItem(TalkInfo selItem) {
        Intent it = new Intent(this, PostSendFriendSelectActivity.class);
        TalkInfo sendItem = new TalkInfo(selItem);
        sendItem.setTimeCapsule(null, false);
        sendItem.setmVer(null);
        sendItem.setReceiver(null);
        ArrayList<TalkInfo> infos = new ArrayList<TalkInfo>();
        infos.add(sendItem);
        it.putExtra("talkInfo", infos);
        startActivity(it);

        if (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM) {
            finish();
        }
    }

    // 메뉴보여주기
    public void showMenu(final TalkInfo item) {
        final boolean isExpired = "expired".equals(item.getThumbUrl());

        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);

        ArrayList<CustomAlertLayoutBodyItem> items = new ArrayList<CustomAlertLayoutBodyItem>();

        if (!isExpired) {
            items.add(new CustomAlertLayoutBodyItem(getString(R.string.save), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if ("image".equals(item.getType()) || "video".equals(item.getType())) {
                        saveContents(item);
                    }
                }
            }));
            items.add(new CustomAlertLayoutBodyItem(getString(R.string.share), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if ("image".equals(item.getType())) {
                        shareImage(item);
                    } else if ("video".equals(item.getType())) {
                        sendItem(item);
                    }
                }
            }));
        }
        if ("image".equals(item.getType()) || "video".equals(item.getType())) {
            items.add(new CustomAlertLayoutBodyItem(getString(R.string.menu_delete), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                @Override
                public void onClick(View v) {
                    clickDelete(item);
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            }));
        }
        dialog.makeType3(items);
        dialog.show();
    }

    /**
     * On confirm in a room album, the first floating gallery entry with the same ckey is removed
     * through ChatRoomsManager.removeChat. The item is then removed from the local lists and the
     * grid is redrawn, in every gallery type. The explanatory message is shown only outside room
     * albums.
     */
    void clickDelete(final TalkInfo item) {
        final DontalkCustomAlertDialog dlg = new DontalkCustomAlertDialog(this);
        dlg.makeType6(
                getString(R.string.dontalk_imagedetail_delete),
                mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM ? null : getString(R.string.dontalk_imagedetail_delete_message),
                null,
                getString(R.string.menu_delete),
                new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mDestroyed) return;

                        ChatRoomsManager chatRoomsManager = ChatRoomsManager.inst(GalleryActivity.this);

                        if (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM) {
                            ArrayList<RoomInfo> list = chatRoomsManager.getRoomsInfo();
                            RoomInfo roomInfo = null;
                            if (roomidx != null) {
                                for (RoomInfo info : list) {
                                    if (info.getRoomIdx().equals(roomidx)) {
                                        roomInfo = info;
                                        break;
                                    }
                                }
                            }
                            if (roomInfo != null) {

                                ChatRoomsManager.ChatInfo chatInfo = chatRoomsManager.getChatInfo(roomidx);
                                if(chatInfo != null && chatInfo.getfloatingGalleryList() != null) {
                                    for (TalkInfo talkInfo : chatInfo.getfloatingGalleryList()) {
                                        if (talkInfo.getCkey() != null && talkInfo.getCkey().equals(item.getCkey())) {
                                            chatRoomsManager.removeChat(GalleryActivity.this, chatInfo, talkInfo);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // talk 아이템 삭제
                        removeItem(item);

                        menuRefresh();

                        if (dlg != null)
                            dlg.dismiss();
                    }
                }
        );
        dlg.show();
    }

    /**
     * Each removal is guarded by a membership check, so a list that does not hold the item is
     * skipped. No redraw is sent here; callers follow with menuRefresh.
     */
    void removeItem(TalkInfo sTalk) {
        if (array.contains(sTalk)) {
            array.remove(sTalk);
        }
        if (array2.contains(sTalk)) {
            array2.remove(sTalk);
        }
        if (adapter.getPosition(sTalk) != -1) {
            adapter.remove(sTalk);
        }
    }


    /**
     * Offers two share routes: sending inside the app through sendItem, or an external share
     * through shareItem; either choice closes the dialog.
     */
    void shareImage(final TalkInfo item) {
        final DontalkCustomAlertDialog dlg = new DontalkCustomAlertDialog(this);
        dlg.makeType3(new CustomAlertLayoutBodyItem(
                getString(R.string.dontalk_gallery_share_dontalk),
                    null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                @Override
                public void onClick(View view) {
                    sendItem(item);

                    if (dlg != null) {
                        dlg.dismiss();
                    }
                }
            }),
            new CustomAlertLayoutBodyItem(getString(R.string.dontalk_gallery_share_other),
                    null, false,
                    new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                        @Override
                        public void onClick(View view) {
                            shareItem(item);
                            if (dlg != null) {
                                dlg.dismiss();
                            }
                        }
                    }));

        dlg.show();
    }

    /**
     * Downloads one item through the same dialog as the bulk save. Completion and cancel change
     * nothing here, and each known error code shows its own toast.
     */
    void saveContents(TalkInfo item) {
        // save image/video
        ContentsDownloadDialog dlg = new ContentsDownloadDialog();
        ArrayList<TalkInfo> items = new ArrayList<TalkInfo>();
        items.add(item);
        dlg.setDownloadTalks(items);
        dlg.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {

            @Override
            public boolean onDownloadComplete() {
                if (mDestroyed) return false;
                return false;
            }

            @Override
            public void onDownloadCanceled(ArrayList<String> failKeys) {
                if (mDestroyed) return;
                // NOOP
            }

            @Override
            public void onDownloadError(int errCode, ArrayList<String> failKeys) {
                if (errCode == -2) {
                    Toast.makeText(getActivity(), getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
                } else if (errCode == -5) {
                    Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } else if (errCode == -3) {
                    Toast.makeText(getActivity(), getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
                } else if (errCode == -4) {
                    Toast.makeText(getActivity(), getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dlg.show(getSupportFragmentManager(), "popup");
    }

    public void clickClose() {
        finish();
    }

    /**
     * Returns early while Global.canClick() is false. ivMenu is disabled whenever the grid is
     * empty, so edit mode can only start when there are items to select.
     */
    public void clickMenu() {
        if (!Global.canClick()) {
            return;
        }

        // 활성화 상태면 선택 기능 동작
        if (ivMenu.isEnabled()) {
            bEditMode = true;
            ivMenu.setEnabled(false);
            ivMenuIcon.setBackgroundResource(R.drawable.com_btn_s_dis);
            ivMenu.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);

            // 하단 레이아웃 변경
            updateBottomLayout();
        }
    }

    /**
     * Leaves edit mode, clears the selection, redraws the badges away and slides the bottom menu
     * out.
     */
    void clickCancel() {
        if (!Global.canClick()) {
            return;
        }

        bEditMode = false;
        ivMenu.setEnabled(true);
        ivMenuIcon.setBackgroundResource(R.drawable.dontalk_gallery_menu_selector);
        ivMenu.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.GONE);

        selected.clear();
        menuRefresh();

        // 하단 레이아웃 변경
        updateBottomLayout();
    }

    /**
     * Reads ivMenu being hidden as edit mode: the bottom menu slides in and the footer becomes a
     * 45-tall spacer. Otherwise the menu slides out and the spacer is removed, after first
     * scrolling back when the current offset would go past the end once the spacer is gone.
     */
    void updateBottomLayout() {
        if(ivMenu.getVisibility() != View.VISIBLE) {
            mBottomMenu.clearAnimation();
            Animation menuInAni = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            menuInAni.setDuration(400);
            mBottomMenu.setAnimation(menuInAni);

            mBottomMenu.setVisibility(View.VISIBLE);

            // The old footer is removed before the taller one is added, so the grid never holds
            // two spacers at once.
            if (mGridFooterView != null) {
                gridView.removeFooterView(mGridFooterView);
                mGridFooterView = null;
            }

            mGridFooterView = new View(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Global.getPixels(this, 45.0f)
            );
            mGridFooterView.setLayoutParams(params);
            gridView.addFooterView(mGridFooterView);
        } else {
            mBottomMenu.clearAnimation();
            Animation menuOutAni = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            menuOutAni.setDuration(400);
            mBottomMenu.setAnimation(menuOutAni);
            mBottomMenu.setVisibility(View.GONE);

            if (mGridFooterView != null) {
                // 이전 스크롤 위치 계산
                int index = gridView.getFirstVisiblePosition();
                View v = gridView.getChildAt(0);
                if (v != null) {
                    int siz = adapter.getItemHeight();
                    int spc = Global.getPixels(this, 5);
                    int height = siz + spc;
                    int pos = 0;
                    if (index > 0) {
                        // Example: first visible position 7 with 3 columns gives (7-2)/3+1 = 2
                        // rows; with a row height of 345+15 = 360 px, pos = 720. A first child top
                        // of -100 then gives cur = 820.
                        pos = (index - 2) / mCurrentGridViewColumnCount + 1;
                        pos = pos * height;
                    }
                    int cur = pos - v.getTop();

                    // Continuing the example: 20 items give (19)/3+1 = 7 rows, total = 2520, and a
                    // 1800 px grid gives max = 720. Since 820 > 720, the grid scrolls up by 100 px
                    // before the spacer is dropped.
                    int cnt = (adapter.getCount() - 1) / mCurrentGridViewColumnCount + 1;
                    int total = height * cnt;
                    int viewHeight = gridView.getHeight();
                    int max = total - viewHeight;

                    if (cur > max && total > viewHeight) {
                        int move = (cur - max);
                        gridView.smoothScrollBy(-move, 400);
                        // The footer is removed only once the scroll state changes, so it still
                        // fills the space while the smooth scroll runs; the listener then removes
                        // itself.
                        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                if (mDestroyed) return;
                                if (mGridFooterView != null) {
                                    gridView.removeFooterView(mGridFooterView);
                                    mGridFooterView = null;
                                }
                                gridView.setOnScrollListener(null);
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }
                        });
                    } else {
                        if (mGridFooterView != null) {
                            gridView.removeFooterView(mGridFooterView);
                            mGridFooterView = null;
                        }
                    }
                } else {
                    if (mGridFooterView != null) {
                        gridView.removeFooterView(mGridFooterView);
                        mGridFooterView = null;
                    }
                }
            }
        }
    }

    /**
     * Looks up the progress bar again if it is not set yet; VISIBLE shows it, and any other value
     * hides it as GONE.
     */
    public void setProgressBarVisibility(int visibility) {
        if(mProgressBar == null)
            mProgressBar = findViewById(R.id.custom_progressbar);
        if(mProgressBar == null)
            return;
        if (visibility == View.VISIBLE){
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else{
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds array from scratch and then reloads and redraws the adapter. When the user's own
     * useridx is null, it returns after clearing array, leaving array2 and the adapter unchanged.
     */
    public void setList() {
        // init
        array = new ArrayList<TalkInfo>();

        ArrayList<RoomInfo> list = ChatRoomsManager.inst(this).getRoomsInfo();

        if (UserInfoManager.inst().getMyUserInfo().useridx() == null)
            return;

        if (mGalleryType == GALLERY_TYPE_FOR_ROOM_ALBUM) {
            RoomInfo roomInfo = null;
            if (roomidx != null) {
                for (RoomInfo info : list) {
                    if (info.getRoomIdx().equals(roomidx)) {
                        roomInfo = info;
                        break;
                    }
                }
            }
            if (roomInfo != null) {

                ChatRoomsManager.ChatInfo chatInfo = ChatRoomsManager.inst(getApplicationContext()).getChatInfo(roomidx);
                if (chatInfo != null && chatInfo.getfloatingGalleryList() != null) {
                    for (TalkInfo info : chatInfo.getfloatingGalleryList()) {
                        // Example: with lastIdxForCheck 500, an item with idx 501 is skipped and
                        // one with idx 500 is kept; zero or a negative value turns the filter off.
                        if (lastIdxForCheck > 0 && info.getIdx() > lastIdxForCheck) {
                            continue;
                        }

                        if ("image".equals(info.getType()) || "video".equals(info.getType())) {
                            array.add(info);
                        }
                    }
                }
            }
        }

        // Times are compared as strings in reverse, so the larger string comes first, giving
        // newest first when the times sort as text. Items with a null time come ahead of all
        // others.
        Collections.sort(array, new Comparator<TalkInfo>() {
            @Override
            public int compare(TalkInfo lhs, TalkInfo rhs) {
                String lkey = lhs.getTime();
                String rkey = rhs.getTime();
                if (lkey == null && rkey == null)
                    return 0;
                if (lkey == null)
                    return -1;
                if (rkey == null)
                    return 1;
                return rkey.compareTo(lkey);
            }
        });

        loadItems();
        menuRefresh();
    }


    /**
     * Copies array into a new array2 and clears the selection, whose positions refer to the old
     * list. The first call creates the adapter and attaches it; later calls empty and refill the
     * existing adapter.
     */
    public void loadItems() {
        array2 = new ArrayList<TalkInfo>(array);
        selected.clear();
        if (adapter == null) {
            adapter = new StaggeredAdapter(this, android.R.id.text1, array2);
            gridView.setAdapter(adapter);
        } else {
            adapter.clear();
            // addAll exists only from Honeycomb on; older platforms add the items one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                adapter.addAll(array2);
            } else {
                for(int i=0; i < array2.size(); i++) {
                    adapter.add(array2.get(i));
                }
            }
        }
    }

    /**
     * Transcript mode is turned off so the notify does not scroll the grid to the bottom.
     * Exceptions are swallowed, and the empty-view check still runs afterwards.
     */
    public void menuRefresh() {
        try {
            gridView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            adapter.notifyDataSetChanged();
            gridView.invalidate();

        } catch (Exception e) {
        }
        setVisibleNoShareProductView();
    }

    /**
     * An empty adapter hides the grid, shows the placeholder and disables the edit-mode toggle;
     * any content reverses all three.
     */
    void setVisibleNoShareProductView() {
        if (gridView == null || noShareMediaLayout == null)return;
        if (adapter.getCount() == 0) {
            // 데이터 없음
            gridView.setVisibility(View.GONE);
            noShareMediaLayout.setVisibility(View.VISIBLE);

            ivMenu.setEnabled(false);
            ivMenuIcon.setBackgroundResource(R.drawable.com_btn_s_dis);
        } else {
            noShareMediaLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            ivMenu.setEnabled(true);
            ivMenuIcon.setBackgroundResource(R.drawable.dontalk_gallery_menu_selector);
        }
    }

    /**
     * Toggles the position in the selection. The boxed Integer makes remove delete by value;
     * remove(int) would delete by index instead. The full notify redraws every badge, since the
     * numbers of the other selected items shift too.
     */
    public void setItemCheck(int pos) {
        if (selected.contains(pos))
        {
            selected.remove(new Integer(pos));
            adapter.notifyDataSetChanged();
        }
        else
        {

            selected.add(new Integer(pos));
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * The badge number is the position's 1-based place in tap order; for example, with selected
     * [4, 1], cell 4 shows "1" and cell 1 shows "2".
     */
    void checkState(View v, int idx) {
        if (bEditMode) {
            if (selected.contains(idx)) {
                View c = v.findViewById(R.id.view_dontalk_photo_video_item_check);
                c.setVisibility(View.VISIBLE);
                ((TextView) c).setText(String.valueOf(selected.indexOf(idx) + 1));
            } else {
                v.findViewById(R.id.view_dontalk_photo_video_item_check).setVisibility(View.GONE);
            }
        }
    }
}
