/*
 * Shows a user's profile photos and videos in a full-screen pager, built from the cached user
 * record according to the profile type passed in the Intent. onCreate reads the extras, setList
 * fills arrPhotoItem, and that list backs the pager adapter, while the title shows a position
 * counter that setCount updates on each page change. The menu opens a dialog whose entries make
 * the current item the default, save it, send it to friends or delete it. The default-change and
 * delete entries update the server through UserInfoManager and then rebuild the pager in
 * refreshView. Videos start when the pager settles and on resume, and stop on drag, pause and
 * destroy; bLock blocks back navigation while an update runs, and bPopupEnable blocks menu actions
 * during a drag.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectItem;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectViewPager;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectViewPagerApapter;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.tools.VideoDownLoader;
import com.melrevik.dontalk2.userobject.MultiProfile;
import com.melrevik.dontalk2.userobject.PublicProfile;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoDetailActivity extends BaseFragmentActivity {
    private static final String TAG = "PhotoDetailActivity";
	/**
	 * Keys for the Intent extras read in onCreate; DATA_PROFILE_TYPE carries a PROFILE_TYPE as a
	 * Serializable, and when it is missing the profile type falls back to NORMAL.
	 */
	public final static String DATA_USERIDX = "userIdx";
	public final static String DATA_SELECTED_POSITION = "selectedPosition";
	public final static String DATA_MODE = "mode";
    public final static String DATA_PROFILE_TYPE = "profileType";


	/**
	 * Base title chosen by setTitle. setCount appends a position counter to it, so setTitle has to
	 * run before any setCount call.
	 */
	String mCurrentTitle;

	String userIdx = null;
	/**
	 * -1 means no position was passed. refreshView reuses this value, and photoToBg sets it to 0
	 * before rebuilding.
	 */
	int selectedPosition = -1;

	/**
	 * Looked up once in onCreate and read by setList. The save, send and delete paths fetch the
	 * user again from UserInfoManager instead of reading this field.
	 */
	UserInfo user = null;
	MultiPhotoSelectViewPager pager;

	View progressBar;
	/**
	 * Set first thing in onDestroy, so request callbacks and the dialog dismiss listener that run
	 * later skip their view work.
	 */
	boolean mDestroyed = false;
	/**
	 * Stays null when no userIdx was passed, and onCreate then skips the whole pager setup. Page i
	 * of the pager shows item i; item type 0 is an image and type 1 a video.
	 */
	ArrayList<MultiPhotoSelectItem> arrPhotoItem;
	MultiPhotoSelectViewPagerApapter adapter;

	/**
	 * MODE_ONLY_DELETE reduces the menu to the delete entry; any other mode value shows the full
	 * set of entries.
	 */
	public static final int MODE_ALL = 0;
	public static final int MODE_ONLY_DELETE = 1;
	int mode = MODE_ALL;

	/**
	 * Picks which of the user's photo sources setList reads, which title setTitle shows, and which
	 * delete path the menu takes.
	 */
	public enum PROFILE_TYPE {
        NORMAL,
        PUBLIC,
        CUSTOM
    };

	//NORMAL : 그냥 프로필, PUBLIC : 공개프로필
	PROFILE_TYPE mProfileType = PROFILE_TYPE.NORMAL;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		setContentView(R.layout.dontalk_photo_detail_view);

		progressBar = findViewById(R.id.custom_progressbar);
		// setOnClickListener makes the view clickable even with a null listener, so the overlay
		// absorbs taps while it is visible.
		progressBar.setOnClickListener(null);

		userIdx = intent.getStringExtra(DATA_USERIDX);
		selectedPosition = intent.getIntExtra(DATA_SELECTED_POSITION, -1);
		mode = intent.getIntExtra(DATA_MODE, MODE_ALL);
        // A missing extra gives null, which is handled just below; an extra of some other type
        // would make this cast fail.
        mProfileType = (PROFILE_TYPE) intent.getSerializableExtra(DATA_PROFILE_TYPE);
		if (mProfileType == null) {
            mProfileType = PROFILE_TYPE.NORMAL;
        }

		if (userIdx != null) {
			user = UserInfoManager.inst().getUserInfoWithIdx(this, userIdx);
		}

		btnBack = findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.top_text);
		btnMenu = findViewById(R.id.menu);

		btnBack.setOnClickListener(btnBackClickListener);
		btnMenu.setOnClickListener(btnMenuClickListener);

		// setList has to run before the adapter is created, because the adapter is given the
		// arrPhotoItem list that setList builds.
		setList();

		if (arrPhotoItem != null) {

			pager = (MultiPhotoSelectViewPager) findViewById(R.id.vp_dontalk_photo_detail_pager);

			// The adapter holds this list instance. Whenever setList replaces arrPhotoItem, a new
			// adapter is needed, which is what refreshView does.
			adapter = new MultiPhotoSelectViewPagerApapter(this, arrPhotoItem, 1, selectedPosition);

			MultiPhotoSelectViewPagerApapter.MultiPhotoSelectViewPagerApapterCallBack callBack = new MultiPhotoSelectViewPagerApapter.MultiPhotoSelectViewPagerApapterCallBack() {

				@Override
				public void onfail() {

				}

				@Override
				public void onItemClicked(int index) {
					itemClicked();
				}

			};
			adapter.setCallBack(callBack);
			pager.setAdapter(adapter);
			pager.setPageMargin(Global.getPixels(this, 10));


			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int index) {
					int nowIdx = pager.getCurrentItem();
					setCount(nowIdx);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

                @Override
				public void onPageScrollStateChanged(int state) {
					// When a drag starts, menu actions are disabled, any dialog fragment tagged
					// "popup" (the download dialogs) is closed, and a video on the page being left
					// is stopped.
					if(state == ViewPager.SCROLL_STATE_DRAGGING){
						bPopupEnable = false;

						Fragment prev = getSupportFragmentManager().findFragmentByTag("popup");
						if (prev != null ) {
							Log.d(TAG, "POPUP popbackStack");
							prev.getFragmentManager().popBackStack();
						}

						// Stopping requires both that the current item is a video and that the
						// adapter's type is 1, the value passed to its constructor here.
						if (arrPhotoItem.get(pager.getCurrentItem()).getItemType() == 1 && adapter.getAdapterType() == 1) {
							stopVideo();
						}
					}
					else if(state == ViewPager.SCROLL_STATE_IDLE){

                        Log.d(TAG, "SCROLL_STATE_IDLE");

						// Once the pager settles, popups are allowed again, and any fragment
						// sitting in the content container is popped before playback is
						// considered.
						bPopupEnable = true;

						Fragment prev = getSupportFragmentManager().findFragmentById(android.R.id.content);
						if (prev != null) {
                            Log.d(TAG, "POPUP popbackStack");
							prev.getFragmentManager().popBackStack();
						}

						adapter.setmaxrixReset();

						int nowIdx = pager.getCurrentItem();
						// With autoplay allowed, a video already in the disk cache plays at once.
						// An uncached video plays only if downloading is allowed; otherwise its
						// play button stays visible for a manual start. onResume applies the same
						// rules.
						if(arrPhotoItem.get(nowIdx).getItemType() == 1) {
							if( ManageSetting.isAvailableProfileVideoAutoPlay(PhotoDetailActivity.this) ) {

								String videoKey = arrPhotoItem.get(nowIdx).getVideoUrl();
								videoKey = ManageSetting.s3urlForKey(PhotoDetailActivity.this, videoKey);

								File file = VideoDownLoader.getInstance(PhotoDetailActivity.this).getVideoFileFromDiskCache(videoKey);
								if (file != null && file.exists()) {
									adapter.setVisiblePlayBtn(nowIdx, false);
									adapter.startVideo(nowIdx);
                                } else {
                                    if (ManageSetting.isAvailableProfileVideoDownload(PhotoDetailActivity.this)) {
                                        adapter.setVisiblePlayBtn(nowIdx, false);
                                        adapter.startVideo(nowIdx);
                                    } else {
                                        adapter.setVisiblePlayBtn(nowIdx, true);
                                    }
                                }
							}
						}
					}
				}
			});
		}
		// setTitle writes the bare title; the lines below immediately replace it with the title
		// plus counter.
		setTitle();

		if (arrPhotoItem != null){

			String titlecount = "(";
			// The counter is one-based. With selectedPosition 2 and five items, it is built from 3
			// and 5. When no position was passed (-1), the first number is 0.
			int now = selectedPosition + 1;
			titlecount += String.format(getString(R.string.text_now_count), now);
			titlecount += String.format(getString(R.string.text_max_count), arrPhotoItem.size());
			titlecount += ")";

			tvTitle.setText(mCurrentTitle + " " + titlecount);
		} else {
			tvTitle.setText(mCurrentTitle);
		}


		setMenuButton();

		// The pager moves only when the passed position is inside the list. Otherwise it stays on
		// its default page 0. The arrPhotoItem check also guarantees that pager was assigned.
		if (selectedPosition != -1 && arrPhotoItem != null && arrPhotoItem.size() > selectedPosition ) {
			pager.setCurrentItem(selectedPosition);
		}
	}

	View btnBack;
	TextView tvTitle;
	View btnMenu;

	@Override
	protected void onDestroy() {
		// Set before anything else, so asynchronous callbacks that arrive after destruction return
		// early.
		mDestroyed = true;

		if (adapter != null && pager !=null && pager.getCurrentItem() >= 0) {
			adapter.stopVideo(pager.getCurrentItem());
		}

		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing always stops a playing video; onResume decides whether it starts again.
		stopVideo();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (pager != null && adapter != null && arrPhotoItem != null) {
			// Guards against a current page that lies past the end of the list.
			if (arrPhotoItem.size() > pager.getCurrentItem()) {
				if( ManageSetting.isAvailableProfileVideoAutoPlay(PhotoDetailActivity.this) ) {

					if (arrPhotoItem.get(pager.getCurrentItem()).getItemType() == 1) {

						String videoKey = arrPhotoItem.get(pager.getCurrentItem()).getVideoUrl();
						videoKey = ManageSetting.s3urlForKey(PhotoDetailActivity.this, videoKey);

						File file = VideoDownLoader.getInstance(PhotoDetailActivity.this).getVideoFileFromDiskCache(videoKey);

						if (file != null && file.exists()) {
							adapter.setVisiblePlayBtn(pager.getCurrentItem(), false);
							adapter.startVideo(pager.getCurrentItem());
						} else {
							if (ManageSetting.isAvailableProfileVideoDownload(PhotoDetailActivity.this)) {
								adapter.setVisiblePlayBtn(pager.getCurrentItem(), false);
								adapter.startVideo(pager.getCurrentItem());
							} else {
								adapter.setVisiblePlayBtn(pager.getCurrentItem(), true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * False while the pager is being dragged. The menu button and every dialog entry check it
	 * before acting.
	 */
	boolean bPopupEnable = true;

	View.OnClickListener btnBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Honours the same lock as onBackPressed, so neither route can leave the screen while
			// a server update is pending.
			if (!bLock) {
				finish();
			}
		}
	};

	/**
	 * Builds a new arrPhotoItem from the cached user on every call. Without a userIdx, it leaves
	 * the field untouched, which is null on the first call. A null user gives an empty list.
	 */
	void setList(){

		if (userIdx == null) {
			return;
		}

		arrPhotoItem = new ArrayList<MultiPhotoSelectItem>();

		if (user != null) {

		    // 기존의 프로필
		    if (mProfileType == PROFILE_TYPE.NORMAL) {
                List<MultiProfile> arrProf = user.getMultiProfileList();

                // With no multi-profile list, the view falls back to the single default photo; a
                // null or empty default key leaves the list empty.
                if(arrProf == null) {
                    String path = user.getDefaultPhotoKey(this);
                    if (path == null || path.isEmpty()) {

                    } else {
                        MultiPhotoSelectItem item = new MultiPhotoSelectItem();

                        item.setImageKey(user.getDefaultPhotoKey(this));
                        item.setItemType(0);

                        arrPhotoItem.add(item);
                    }

                } else {
                    for (MultiProfile prof : arrProf) {
                        MultiPhotoSelectItem item = new MultiPhotoSelectItem();

                        // Media type 1 becomes a video item whose profile key goes to setVideoUrl;
                        // any other type is treated as an image.
                        if (prof.getMediaType() == 1) {
                            item.setVideoUrl(prof.getProfileKey());

                            // The literal "no_thumbnail" is handled like a missing thumbnail, so
                            // no thumb key is set.
                            if (prof.getThumbnail() != null && !"no_thumbnail".equals(prof.getThumbnail())) {
                                item.setThumbKey(prof.getThumbnail());
                            }

                            item.setItemType(1);
                        } else {
                            item.setImageKey(prof.getProfileKey());
                            item.setItemType(0);
                        }

                        arrPhotoItem.add(item);

                    }
                }
            } else if (mProfileType == PROFILE_TYPE.PUBLIC) {
				if (user.getPublicProfilePhotoList() != null && user.getPublicProfilePhotoList().size() > 0) {
					for (MultiProfile prof : user.getPublicProfilePhotoList()) {
						//공개프로필 이미지가 있다면
						MultiPhotoSelectItem item = new MultiPhotoSelectItem();
						// Unlike the NORMAL branch, here only media type 0 is an image, and every
						// other type becomes a video item.
						if (prof.getMediaType() == 0) {
							item.setImageKey(prof.getProfileKey());
                            item.setItemType(0);
                        } else {
                            item.setVideoUrl(prof.getProfileKey());

                            if (prof.getThumbnail() != null && !"no_thumbnail".equals(prof.getThumbnail())) {
                                item.setThumbKey(prof.getThumbnail());
                            }

                            item.setItemType(1);
                        }
						arrPhotoItem.add(item);
					}

				}
            } else if (mProfileType == PROFILE_TYPE.CUSTOM) {
                //CUSTON 프로필
                if (user.getCustomProfileKey() !=null && !user.getCustomProfileKey().isEmpty()) {
                    MultiPhotoSelectItem item = new MultiPhotoSelectItem();
                    item.setItemType(0);
                    item.setImageKey(user.getCustomProfileKey());
                    item.setImageUrl("file://" + UserInfoManager.getCustomProfilePath(this) + user.getCustomProfileKey());
                    arrPhotoItem.add(item);
                }
            }
		}
	}

	/**
	 * A PUBLIC profile gets the public sub-title only when it belongs to the signed-in user.
	 * Everything else gets the multi-profile title. A null userIdx never equals the user's own id,
	 * so it gets the multi-profile title.
	 */
	void setTitle(){
	    if (mProfileType == PROFILE_TYPE.PUBLIC) {
	        if (!UserInfoManager.inst().getMyUserInfo().useridx().equals(userIdx)) {
                mCurrentTitle = getString(R.string.dontalk_multi_profile_detail_title);
            } else {
                mCurrentTitle = getString(R.string.dontalk_public_profile_sub_title);
            }
        } else {
            mCurrentTitle = getString(R.string.dontalk_multi_profile_detail_title);
        }
        tvTitle.setText(mCurrentTitle);
	}

	/**
	 * Takes a zero-based page index and shows it one-based, together with the list size: index 0
	 * in a list of 3 is shown with 1 and 3. Without a list, only the bare title is shown.
	 */
	void setCount(int counts){

		if (arrPhotoItem != null){

			String titlecount = "(";
			int now = counts+1;
			titlecount += String.format(getString(R.string.text_now_count), now);
			titlecount += String.format(getString(R.string.text_max_count), arrPhotoItem.size());
			titlecount += ")";

			tvTitle.setText(mCurrentTitle + " " + titlecount);
		} else {
			tvTitle.setText(mCurrentTitle);
		}
	}

	/**
	 * The menu shows for the signed-in user's own, non-dropped-out profile, and always for CUSTOM.
	 * INVISIBLE keeps the button's space in the layout.
	 */
	void setMenuButton(){
	    if (UserInfoManager.inst().getMyUserInfo().useridx().equals(userIdx) && !UserInfoManager.inst().getMyUserInfo().isDropOut()) {
            btnMenu.setVisibility(View.VISIBLE);
        } else if (mProfileType == PROFILE_TYPE.CUSTOM){
            btnMenu.setVisibility(View.VISIBLE);
        } else {
            btnMenu.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Set while a delete or default-change is in progress. Both the back button and system back
	 * are ignored until backUnLock clears it.
	 */
	boolean bLock = false;

	void backLock(){
		bLock = true;
	}

	void backUnLock(){
		bLock = false;
	}

	View.OnClickListener btnMenuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!Global.canClick()) {
				return;
			}

			if (userIdx == null) {
				return;
			}

			// A non-null userIdx means setList has created arrPhotoItem, so the list can be read
			// here without a null check.
			if(arrPhotoItem.size() <= 0){
				return;
			}

			if(bPopupEnable == false){
				return;
			}

			// Paging stops while the dialog is up; the dismiss listener turns scrolling back on.
			pager.setScrollEnable(false);
			pager.setEnabled(false);

			ArrayList<CustomAlertLayoutBodyItem> arrItem = new ArrayList<CustomAlertLayoutBodyItem>();

			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(PhotoDetailActivity.this);

            // Outside MODE_ONLY_DELETE, the dialog first offers the default-change entry (only on
            // pages after the first), then save and send. Delete is always added last.
            if (mode != MODE_ONLY_DELETE) {
                if (pager.getCurrentItem() != 0) {
                    CustomAlertLayoutBodyItem addBg = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_multi_profile_detail_bg_set), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

                        @Override
                        public void onClick(View v) {

                            // Each entry checks bPopupEnable again, because it may have changed
                            // between building the dialog and the tap.
                            if (bPopupEnable == false) {
                                return;
                            }

                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            int position = pager.getCurrentItem();
                            /**
                             *  SET THE IMAGE TO BACKGRUOND
                             */
                            if (position != -1) {
                                photoToBg(position);
                            }

                        }
                    });
                    arrItem.add(addBg);
                }

                CustomAlertLayoutBodyItem addSave = new CustomAlertLayoutBodyItem(getString(R.string.save), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

                    @Override
                    public void onClick(View v) {

                        if (bPopupEnable == false) {
                            return;
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        int index = pager.getCurrentItem();

                        // The current item's type picks the saver: type 0 goes to saveImage and
                        // type 1 to saveVideo. Any other type does nothing.
                        int itemType = arrPhotoItem.get(index).getItemType();
                        if (itemType == 0) {
                            saveImage(index);
                        } else if (itemType == 1) {
                            saveVideo(index);
                        }
                    }
                });
                arrItem.add(addSave);

                CustomAlertLayoutBodyItem addEdit = new CustomAlertLayoutBodyItem(getString(R.string.send), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

                    @Override
                    public void onClick(View v) {
                        if (bPopupEnable == false) {
                            return;
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        int index = pager.getCurrentItem();

                        // share looks up the keys for this index, builds the message and opens the
                        // friend picker.
                        share(index);
                    }
                });
                arrItem.add(addEdit);
            }

			CustomAlertLayoutBodyItem addDelete = new CustomAlertLayoutBodyItem(getString(R.string.menu_delete), null, false,  new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

				@Override
				public void onClick(View v) {

					if (bPopupEnable == false) {
						return;
					}

					final Context context = PhotoDetailActivity.this;
					// The lock is taken before the dialog closes, so back navigation is blocked
					// from the moment a delete begins.
					backLock();

					if (dialog != null) {
						dialog.dismiss();
					}

					int index = pager.getCurrentItem();

					if (index == -1) {
						return;
					}

					if(arrPhotoItem.size() <= 0){
						return;
					}

					// Clamps the page index into the list. With index 4 and 3 items,
					// currentPosition becomes 2. The value is computed before the delete and
					// reused in the delayed rebuild.
					final int currentPosition;
					if (index <= arrPhotoItem.size() - 1) {
						currentPosition = index;
					} else if(arrPhotoItem.size() > 0) {
						currentPosition = arrPhotoItem.size()-1;
					} else {
						currentPosition = -1;
					}

					if (mProfileType == PROFILE_TYPE.PUBLIC) {
						// Returns the remaining public profile. It is serialized to a string and
						// sent under the "publicProfile" key. A null result means nothing is sent,
						// and the lock is released.
						PublicProfile prof = UserInfoManager.inst().deletePublicMultiProfile(index);
						if (prof != null) {
							progressBar.setVisibility(View.VISIBLE);
							String profile = UserInfoManager.inst().convertPublicProfileListToString(prof);
							HashMap<String, Object> hm = new HashMap<String, Object>();

							hm.put("publicProfile", profile);
							UserInfoManager.inst().requestUpdateMyUserInfo(context, hm, null, new Global.BoolBlock() {
								@Override
								public void onResult(boolean isSuccess) {
									if (isSuccess) {
										Handler handler = new Handler();
										// After a successful update, the rebuild waits 600 ms. It
										// then re-reads the user, finishes if no public photos
										// remain, and otherwise rebuilds and returns to the
										// clamped position.
										handler.postDelayed(new Runnable() {

											@Override
											public void run() {
												backUnLock();

												setResult(RESULT_OK);
												UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx);

												if (user.getPublicProfilePhotoList() == null || user.getPublicProfilePhotoList().size() == 0) {
													finish();
												} else {
													refreshView();
													pager.setCurrentItem(currentPosition);
													setCount(pager.getCurrentItem());
												}
											}
										}, 600);
									} else {
										backUnLock();
									}

									// The spinner is hidden right away, before the delayed rebuild
									// runs, unless the activity has already been destroyed.
									if (mDestroyed) {
										return;
									}

									progressBar.setVisibility(View.GONE);

								}
							});
						} else {
							backUnLock();
						}


					} else if(mProfileType == PROFILE_TYPE.CUSTOM) {
                        // A custom profile is removed locally, and the screen closes at once. No
                        // server request is made; only a friend-reload broadcast is sent.
                        UserInfoManager.inst().removeCustomProfile(context, userIdx);
                        Global.postNoti(context, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
                        setResult(RESULT_OK);
                        finish();
                    } else {
					// Returns the updated list to send to the server; null means no request is
					// made, and the lock is released.
					List<MultiProfile> proList = UserInfoManager.inst().deleteMyMultiProfile(index);
					if (proList != null) {
						progressBar.setVisibility(View.VISIBLE);
						UserInfoManager.inst().requestUpdateMyUserInfo(context, null, proList, new Global.BoolBlock() {

							@Override
							public void onResult(boolean isSuccess) {

								if (isSuccess) {
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {

											backUnLock();
											Global.postNoti(context, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);

											UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx);

											setResult(RESULT_OK);
											// With no multi-profile left, the screen finishes only
											// if the default key is null, empty or the literal
											// "None". Otherwise the view is rebuilt to show the
											// default photo.
											if (user.getMultiProfileList() == null || user.getMultiProfileList().size() == 0) {
												if (user.getDefaultProfilePhotoKey() == null || user.getDefaultProfilePhotoKey().isEmpty() || user.getDefaultProfilePhotoKey().equals("None")) {
													setResult(RESULT_OK);
													finish();
												} else {
													refreshView();
												}

											} else {
												refreshView();

												if (user.getMultiProfileList().size() > 0) {
													if (currentPosition > -1) {
														// currentPosition was clamped against the list
														// before the delete. ViewPager clamps an index past
														// the new last page to the last page, so
														// getCurrentItem below stays in range of the rebuilt
														// list.
														pager.setCurrentItem(currentPosition);
														setCount(pager.getCurrentItem());

														if( ManageSetting.isAvailableProfileVideoAutoPlay(PhotoDetailActivity.this) ) {
															if ( user.getMultiProfileList().get(pager.getCurrentItem()).getMediaType() == 1) {
																Handler videoHandler = new Handler();
																// The restart waits 100 ms after the rebuild and
																// also requires the stored autoplay flag to equal 1.
																videoHandler.postDelayed(new Runnable() {
																	@Override
																	public void run() {
																		if (ManageSetting.inst().getVideoProfileAutoPlayFlag(PhotoDetailActivity.this) == 1) {
																			adapter.startVideo(pager.getCurrentItem());
																		}
																	}
																}, 100);
															}
														}
													}
												}
											}
										}
									}, 600);
								} else {
									backUnLock();
								}

								if (mDestroyed) {
									return;
								}

								progressBar.setVisibility(View.GONE);
							}

						});

					} else {
						backUnLock();
					}
				}

				}
			});

			arrItem.add(addDelete);


			dialog.makeType3(arrItem);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Skipped after destruction, so a dialog closing during teardown does not
					// touch the pager.
					if (mDestroyed) {
						return;
					}

					pager.setScrollEnable(true);
				}
			});

			dialog.show();

		}
	};

	/**
	 * Gets the profile list with this position made the default, sends it, and releases the lock
	 * and spinner on both outcomes. On success it rebuilds at page 0, may restart a video there,
	 * and reports RESULT_OK.
	 */
	void photoToBg(final int position) {
		backLock();
		progressBar.setVisibility(View.VISIBLE);

		List<MultiProfile> proList = UserInfoManager.inst().setChangeDefaultMultiProfile(position);
		UserInfoManager.inst().requestUpdateMyUserInfo(this, null, proList, new Global.BoolBlock() {

			@Override
			public void onResult(boolean isSuccess) {

				backUnLock();
				progressBar.setVisibility(View.GONE);

				if (isSuccess) {
					selectedPosition = 0;
					refreshView();

					if (ManageSetting.isAvailableProfileVideoAutoPlay(PhotoDetailActivity.this)) {

						// Reads the user field loaded in onCreate, and checks the media type of
						// the entry at the page the rebuild just selected.
						if (user.getMultiProfileList().size() >0 && user.getMultiProfileList().get(pager.getCurrentItem()).getMediaType() == 1) {
							Handler videoHandler = new Handler();
							videoHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									adapter.startVideo(pager.getCurrentItem());
								}
		                    }, 100);
						}
					}

					setResult(RESULT_OK);	//갤러리에서 바로 디폴트 이미지 변경.
					Toast.makeText(PhotoDetailActivity.this,
							getString(R.string.dontalk_multi_profile_detail_gallery_default_photo_changed),
							Toast.LENGTH_SHORT).show();
				}

			}

		});
	}


	/**
	 * Rebuilds the pager from scratch: it clears the pager's views, re-reads the list, and builds
	 * a new adapter, since the old one holds the previous list. The page-change listener from
	 * onCreate stays attached to the pager.
	 */
	void refreshView(){

		pager.removeAllViews();
		setList();

		adapter = new MultiPhotoSelectViewPagerApapter(this, arrPhotoItem, 1);

		MultiPhotoSelectViewPagerApapter.MultiPhotoSelectViewPagerApapterCallBack callBack = new MultiPhotoSelectViewPagerApapter.MultiPhotoSelectViewPagerApapterCallBack() {

			@Override
			public void onfail() {

			}

			@Override
			public void onItemClicked(int index) {
				itemClicked();
			}

		};

		adapter.setCallBack(callBack);
		pager.setAdapter(adapter);

		// Returns to selectedPosition only when one is set; with -1 the new adapter opens on page
		// 0.
		if (selectedPosition > -1) {
			setCount(selectedPosition);
			pager.setCurrentItem(selectedPosition);
		}

		Global.postNoti(PhotoDetailActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
	}


	/**
	 * Reads keys from a freshly fetched user, and uses position as an index into the multi-profile
	 * list. The download dialog is tagged "popup", so starting a drag closes it.
	 */
	void saveImage(int position) {

		UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(this, userIdx);
		if(user.getMultiProfileList() == null){
			// With no multi-profile list, the default key is downloaded, unless it is null, empty
			// or "None".
			if (user.getDefaultProfilePhotoKey() == null || user.getDefaultProfilePhotoKey().isEmpty() || user.getDefaultProfilePhotoKey().equals("None")) {

			} else {

				ContentsDownloadDialog dialog = new ContentsDownloadDialog();
				dialog.setDownloadImage(user.getDefaultProfilePhotoKey());

				dialog.show(getSupportFragmentManager(), "popup");

			}
		} else {
			List<MultiProfile> proList = user.getMultiProfileList();
			MultiProfile prof = proList.get(position);
			String imageKey = prof.getProfileKey();

			ContentsDownloadDialog dialog = new ContentsDownloadDialog();
			dialog.setDownloadImage(imageKey);

			dialog.show(getSupportFragmentManager(), "popup");
		}
	}

	void saveVideo(int position) {

		UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(this, userIdx);

		MultiProfile prof = null;
		// Does nothing when the index is out of range, when the entry is not media type 1, or when
		// its key is null.
		if (user.getMultiProfileList() != null && user.getMultiProfileList().size() > position) {
			prof = user.getMultiProfileList().get(position);
		}

		if (prof == null) {
			return;
		}

		if (prof.getMediaType() == 1) {
			String url = prof.getProfileKey();

			if (url == null) {
			} else {

				ContentsDownloadDialog dialog = new ContentsDownloadDialog();
				dialog.setDownloadVideo(url);

				dialog.show(getSupportFragmentManager(), "popup");
			}

		}
	}


	void share(int index) {
		UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(this, userIdx);

		int mediaType = 0;
		String[] imageUrls = null;

		// Sends nothing for a missing or dropped-out user. Media types other than 0 and 1 also
		// send nothing.
		if (user == null || user.isDropOut()) {
			return;
		}

		if (user.getMultiProfileList() == null) {
			// With no multi-profile list, the default photo and its thumbnail are sent as an
			// image, unless the key is null, empty or "None".
			if (user.getDefaultProfilePhotoKey() == null || user.getDefaultProfilePhotoKey().isEmpty() || user.getDefaultProfilePhotoKey().equals("None")) {
			} else {
				mediaType  = 0;
				imageUrls = new String[2];

				imageUrls[0] = user.getDefaultProfilePhotoKey();
				imageUrls[1] = user.getDefaultProfileThumbnailPhotoKey();
			}
		} else {
			if (user.getMultiProfileList().size() > index && index >= 0) {
				mediaType = user.getMultiProfileList().get(index).getMediaType();
				imageUrls = getPhotoKey(index);
			}
		}

		if (imageUrls != null) {
			if ( mediaType == 0) {
				// SEND PHOTO
				sendProfilePhoto(imageUrls[0], imageUrls[1], "image");
			} else if ( mediaType == 1) {
				sendProfilePhoto(imageUrls[0], imageUrls[1], "video");
			}
		}
	}


	/**
	 * Copies the media for key into a new file from Global.makeFilePath. It uses the file cache if
	 * the file is there, or else moves a file built from the image cache. If neither produces the
	 * file, it downloads and copies from the cache on completion. It then opens the friend picker
	 * with one TalkInfo and finishes.
	 */
	void shareProfilePhoto(final String key, final String talkType) {
		progressBar.setVisibility(View.VISIBLE);

		try {
			final File tofile = Global.makeFilePath(PhotoDetailActivity.this, talkType);

			File file = com.melrevik.dontalk2.tools.FileDownloader.getFileFromCache(this, key);
			if (!file.exists()) {
				File temp = ImageFetcher.createFileFromImageCache(PhotoDetailActivity.this, key);
				if (temp != null && temp.exists()) {
					// After a successful rename, temp no longer exists and the delete has nothing
					// to remove. If the rename fails, temp is deleted, tofile stays missing, and
					// the download branch below runs.
					temp.renameTo(tofile);
					temp.delete();
				}
			} else {
				ImageUtils.CopyFile(file.getPath(), tofile.getPath());
			}

			if (tofile.exists()) {
				Uri uri = Uri.fromFile(tofile);
				TalkInfo talkinfo = new TalkInfo();
				// set talkinfo with image path
				talkinfo.setContentPath(Utils.getMediaStorePath(PhotoDetailActivity.this, uri));

				Intent intent = new Intent(PhotoDetailActivity.this, PostSendFriendSelectActivity.class);

				// For video, the media-store path is replaced by the copied file's absolute path.
				if (talkType.equals("video")) {
					talkinfo.setContentPath(tofile.getAbsolutePath());
				}

				ArrayList<TalkInfo> arrInfo = new ArrayList<TalkInfo>();
				arrInfo.add(talkinfo);

				intent.putExtra("talkInfo", arrInfo);
				startActivity(intent);
				finish();

			} else {

					new FileDownloader(this, new FileDownloader.IOnFileDownLoaderCallback() {

					@Override
					public void onProgress(float percent) {

					}

					@Override
					public void onError(int errorCode) {

					}

					@Override
					public void onComplete(String result) {

						// A null result means the download produced nothing, so no share starts.
						if (result == null) {
							return;
						}

						File file = com.melrevik.dontalk2.tools.FileDownloader.getFileFromCache(PhotoDetailActivity.this, key);
						if (file.exists()) {
							ImageUtils.CopyFile(file.getPath(), tofile.getPath());
							Uri uri = Uri.fromFile(tofile);
							TalkInfo talkinfo = new TalkInfo();
							// set talkinfo with image path
							talkinfo.setContentPath(Utils.getMediaStorePath(PhotoDetailActivity.this, uri));

							Intent intent = new Intent(PhotoDetailActivity.this, PostSendFriendSelectActivity.class);

							if (talkType.equals("video")) {
								talkinfo.setContentPath(tofile.getAbsolutePath());
							}

							ArrayList<TalkInfo> arrInfo = new ArrayList<TalkInfo>();
							arrInfo.add(talkinfo);

							intent.putExtra("talkInfo", arrInfo);
							startActivity(intent);
							finish();
						}

					}

					@Override
					public void onCancelled() {

					}
				}).execute(key);
			}


		} catch (Exception e) {
			// Any failure only hides the spinner; no share starts.
			e.printStackTrace();
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Builds a TalkInfo that refers to the remote key rather than a local file: a video key goes
	 * to setVideoUrl, an image key to setImageUrl, and a localized label becomes the message. A
	 * null key sends nothing. Any other type leaves the message null.
	 */
	void sendProfilePhoto(String imgKey, String thumb, String type) {

		if (imgKey == null) {
			return;
		}
		String edittext = null;

		TalkInfo info = new TalkInfo();

		if ("video".equals(type)) {
			info.setVideoUrl(imgKey);
			edittext = getString(R.string.video);
		} else if ("image".equals(type)){
			info.setImageUrl(imgKey);
			edittext = getString(R.string.photo);
		}

		info.setSender(UserInfoManager.inst().getMyUserInfo().useridx());

		info.setThumbUrl(thumb);

		info.setType(type);
		info.setMessage(edittext);
		ArrayList<TalkInfo> arrInfo = new ArrayList<TalkInfo>();
		arrInfo.add(info);

		Intent intent = new Intent(PhotoDetailActivity.this, PostSendFriendSelectActivity.class);
		intent.putExtra("talkInfo", arrInfo);
		startActivity(intent);
		finish();
	}


	/**
	 * Returns a two-slot array: [0] is the main key and [1] the thumbnail. The slots stay null
	 * when nothing matches, and sendProfilePhoto then sends nothing because imgKey is null.
	 */
	String[] getPhotoKey(int position) {

		String[] key = new String[2];

		UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(PhotoDetailActivity.this, userIdx);

		List<MultiProfile> proList = user.getMultiProfileList();
		if(proList == null){
		    if (user.getDefaultProfilePhotoKey() == null || user.getDefaultProfilePhotoKey().isEmpty() || user.getDefaultProfilePhotoKey().equals("None")) {
            } else {
                key[0] = user.getDefaultProfilePhotoKey();
                key[1] = user.getDefaultProfileThumbnailPhotoKey();
            }
		} else {
            if (proList.size() > position && position >= 0) {
                MultiProfile prof = proList.get(position);
                if (prof == null || prof.getProfileKey() == null) {
                    return key;
                } else {
                    key[0] = prof.getProfileKey();
                    key[1] = prof.getThumbnail();
                }
            }
        }
		return key;
	}

	/**
	 * Stops playback only when the adapter has pages and the current item is a video.
	 */
	void stopVideo() {
		if (pager !=null && adapter != null && arrPhotoItem != null && arrPhotoItem.size() > 0) {
			if (adapter.getCount() <= 0) return;
			if (arrPhotoItem.get(pager.getCurrentItem()).getItemType() == 1) {
				adapter.stopVideo(pager.getCurrentItem());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While a server update is pending, system back is ignored, matching the on-screen back
		// button.
		if (bLock) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Toggles the top bar. When visible, it slides out over 400 ms and its buttons are disabled;
	 * when hidden, it slides back in and they are re-enabled. clearAnimation first drops any slide
	 * still running, so a quick second tap starts cleanly.
	 */
	void itemClicked(){
		if (mDestroyed) {
			return;
		}

		View top = findViewById(R.id.top);

		if(top.getVisibility() == View.VISIBLE){
			top.clearAnimation();

			final Animation i = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
			i.setDuration(400);
			top.setAnimation(i);
			top.setVisibility(View.GONE);
			top.setEnabled(false);
			btnBack.setEnabled(false);
			btnMenu.setEnabled(false);
		} else {
			top.clearAnimation();
			final Animation i = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
			i.setDuration(400);
			top.setAnimation(i);
			top.setVisibility(View.VISIBLE);
			top.setEnabled(true);
			btnBack.setEnabled(true);
			btnMenu.setEnabled(true);
		}
	}


}
