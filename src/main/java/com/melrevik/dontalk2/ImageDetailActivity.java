/*
 * A full-screen pager for one chat room's image and video messages, opened from a chat screen.
 * onCreate reads the intent extras, calls setList to fill mTalks from ChatRoomsManager, then
 * builds the matching paths list of MultiPhotoSelectItem for the adapter and opens on the talk
 * whose room, sender and ckey match the extras. The pager listener, the adapter callbacks and the
 * share, delete and save buttons all look up mTalks and paths by the pager's position, so
 * deletions remove the same index from both. Downloads report expiry by tagging the page's
 * state_flag view, and updateBottomButtons reads that tag to enable or disable saving and sharing.
 * Callbacks that can fire after onDestroy check mDestroyed first, because onDestroy sets mTalks to
 * null.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectItem;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectViewPager;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectViewPagerApapter;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImgViewTouch;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class ImageDetailActivity extends BaseFragmentActivity {

	static final String TAG = "ImageDetailActivity";
	
	/**
	 * Extra key put into the result intent with the value true after each confirmed delete, so the
	 * calling screen can tell that a message was removed.
	 */
	public static final String IMAGE_DETAIL_DELETE_ITEM = "image_detail_image_deleted";
	
	/**
	 * Values for the "selectMode" extra. setList loads the room's announcement talk for
	 * ANNOUNCE_MODE and the room's gallery list for IMAGE_VIDEO_MODE; onCreate also hides the
	 * delete button and the counter for ANNOUNCE_MODE.
	 */
	public static final int IMAGE_VIDEO_MODE = 0;
	public static final int IMAGE_MODE = 1;
	public static final int VIDEO_MODE = 2;
	public static final int ANNOUNCE_MODE = 3;

	/**
	 * The pager and its adapter. The adapter gets paths, so page N shows paths[N] and the header
	 * shows mTalks[N].
	 */
	MultiPhotoSelectViewPager viewPager;
	MultiPhotoSelectViewPagerApapter adapter;

	/**
	 * Overlay shown during S3 metadata queries and image sharing. Passing null to
	 * setOnClickListener still marks it clickable, so while it is visible, taps don't reach the
	 * pager underneath.
	 */
	View progressBar;
	/**
	 * One item per image or video talk, in mTalks order, built once in onCreate and shortened by
	 * the delete handler.
	 */
	ArrayList<MultiPhotoSelectItem> paths;
	View btnDelete;
	View btnSave;
	View btnShare;
	
	/**
	 * <pre>
	 * 이전 화면(Activity)에서 넘어온 이미지 로드 분기
	 * 갤러리 화면에서 넘어온 경우(0) 
	 * 대화방 화면에서 멀티 파일 선택해서 넘어온 경우(1)
	 * 대화방 화면에서 파일 단일 선택해서 넘어온 경우(2)
	 * 대화방 화면에서 사진 앨범 클릭해서 넘어온 경우(3)
	 * </pre>
	 */
	int mImageLoadMode = 0;
	/**
	 * Talks being viewed, filled and sorted by setList. It is set to null in onDestroy, which is
	 * why late callbacks test mDestroyed or null before reading it.
	 */
	public ArrayList<TalkInfo> mTalks;
	
	public static final int IMAGE_LOAD_FROM_GALLERY = 0;
	public static final int IMAGE_LOAD_FROM_CHATROOM = 1;
	public static final int IMAGE_LOAD_FROM_CHATROOM_SINGLE = 2;
	public static final int IMAGE_LOAD_FROM_CHATROOM_ALBUM = 3;
	
	/**
	 * The defaults below apply when the intent carries no value: image/video mode, and no
	 * announcement time.
	 */
	private int selectMode = IMAGE_VIDEO_MODE;
	/**
	 * Stays at -1 unless an announcement talk was loaded. When it is set, setTitleWithTalk shows
	 * this time in place of the talk's own time.
	 */
	private long announceTime = -1;
	
	/**
	 * Frame for inline video views. It is emptied and hidden as soon as the user starts dragging
	 * to another page, and hidden in onPause.
	 */
	RelativeLayout videoViewFrame;
	private VideoView videoView;
	/**
	 * Page the pager last settled on. It lets the idle handler tell a real page change from
	 * settling back on the same page.
	 */
	int mLastPage = 0;
	
	/**
	 * Room of the talks being shown. The delete handler also uses it to find the ChatInfo to
	 * remove from.
	 */
	String roomIdx = null;
	
	/**
	 * Upper bound on talk idx for the gallery list in setList. Only values above 0 filter; -1 (the
	 * default) and 0 let every talk through.
	 */
	long lastIdxForCheck = -1;
	
	/**
	 * Builds the screen, or finishes at once when the extras are incomplete or setList finds no
	 * talks. The order matters: setList has to fill mTalks before the selected index, paths, the
	 * counter and the adapter can be derived from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_image_detail);
		
		// The header avatar gets a 15 px-equivalent corner radius and a 1 px-equivalent border via
		// Global.getPixels, and shows the theme's default profile image until setTitleWithTalk
		// loads the sender's picture.
		RoundedImageView blockedImageView = (RoundedImageView) findViewById(R.id.ivUserPhoto);
		blockedImageView.setCornerRadius(Global.getPixels(this, 15));
		blockedImageView.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
		blockedImageView.setBorderWidth(Global.getPixels(this, 1));
		DontalkTheme.setImage(this, blockedImageView, "img_profile_default_s_01");
		
		progressBar = findViewById(R.id.custom_progressbar);
		progressBar.setOnClickListener(null);
		
		videoViewFrame = (RelativeLayout) findViewById(R.id.rl_dontalk_image_detail_video_frame);
		btnSave = findViewById(R.id.ll_dontalk_image_detail_save);
		btnShare = findViewById(R.id.ll_dontalk_image_detail_share);
		btnDelete = findViewById(R.id.ll_dontalk_image_detail_delete);
		
		String ckey = null;
		String sender = null;
		
		Intent intent = getIntent();
		// A missing loadMode counts as the gallery. In that mode setList adds nothing, so the
		// screen finishes.
		mImageLoadMode = intent.getIntExtra("loadMode", IMAGE_LOAD_FROM_GALLERY);
		roomIdx = intent.getStringExtra("roomidx");
		String selectedRoomIdx = intent.getStringExtra("selectedRoomIdx");
		ckey = intent.getStringExtra("ckey");
		sender = intent.getStringExtra("sender");

        selectMode = intent.getIntExtra("selectMode", IMAGE_VIDEO_MODE);
		// The talk lookup below needs the selected room plus at least one of ckey and sender.
		// Without them the activity finishes in the outer else.
		if (selectedRoomIdx != null && (ckey != null || sender != null)) {
			
			// An announcement can't be deleted from here, so its delete button is removed from the
			// layout.
			if (selectMode == ANNOUNCE_MODE) {
                findViewById(R.id.ll_dontalk_image_detail_delete).setVisibility(View.GONE);
            }
			
			// Only the multi-item chat room and album modes read the idx limit; single mode keeps
			// -1, which disables the filter.
			if (mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM || mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM_ALBUM) {
				lastIdxForCheck = intent.getLongExtra("lastIdxForCheck", -1);
			}
			// After this call mTalks is non-null but may be empty. The empty case falls through to
			// finish().
			setList(roomIdx);
			
			if (mTalks != null && mTalks.size() > 0) {
				
                //ckey로 인덱스를 구한다.
                int selectedIndex = 0;

				// Finds the first talk in the selected room whose sender and ckey both equal the
				// extras. A null sender extra never matches, and when nothing matches the index
				// stays 0. Example: with 5 talks where the third matches, selectedIndex is 2 and
				// the counter reads 3 of 5.
				for (int i = 0; i < mTalks.size(); i++) {
					TalkInfo talk = mTalks.get(i);
                    // This local shadows the roomIdx field for the rest of the loop body.
                    String roomIdx = talk.getRoomIdx();
                    if (roomIdx.equals(selectedRoomIdx)) {
                        if (talk.getSender() != null 
                                && talk.getSender().equals(sender) 
                                && talk.getCkey() != null
                                && talk.getCkey().equals(ckey)) {
                            selectedIndex = i;
                            break;
                        }
                    }
				}

				// Talks whose type is neither "image" nor "video" get no item. Positions in paths
				// therefore line up with mTalks only when every talk is one of those two types,
				// which setList ensures in IMAGE_VIDEO_MODE.
				paths = new ArrayList<>();
				for (TalkInfo talk : mTalks) {
					MultiPhotoSelectItem item = new MultiPhotoSelectItem();
					if ("image".equals(talk.getType())) {
						// A local file path wins. Otherwise the stored S3 keys are turned into
						// URLs with ManageSetting.s3urlForKey, and the raw keys are kept on the
						// item for later GIF fetching.
						if (talk.getLocalPath() != null) {
							item.setImageUrl(talk.getLocalPath());
						} else if (talk.getImageUrl() != null) {

							String key = talk.getImageUrl();
							item.setImageUrl(ManageSetting.s3urlForKey(this, key));
							item.setImageKey(key);
							key = talk.getThumbUrl();
							item.setThumbUrl(ManageSetting.s3urlForKey(this, key));
							item.setThumbKey(key);
						}

						// Item type 2 marks a GIF, detected only by an exact ".gif" or ".GIF"
						// suffix on the image URL; it also gets a thumbnail URL even when a local
						// path was used. Type 0 is a still image and type 1 a video. These codes
						// are the ones onPlay, onDownload and the scroll listener test.
						if(talk.getImageUrl() != null && (talk.getImageUrl().endsWith(".gif") || talk.getImageUrl().endsWith(".GIF"))) {
							item.setItemType(2);

							String key = talk.getThumbUrl();
							item.setThumbUrl(ManageSetting.s3urlForKey(this, key));
							item.setThumbKey(key);
						} else {
							item.setItemType(0);
						}

						paths.add(item);
					} else if ("video".equals(talk.getType())) {
						item.setVideoUrl(talk.getVideoUrl());
						// The "no_thumbnail" marker leaves the video item without a thumbnail URL
						// or key.
						if ("no_thumbnail".equals(talk.getThumbUrl())) {
							item.setThumbUrl(null);
						} else {
							String key = talk.getThumbUrl();
							item.setThumbUrl(ManageSetting.s3urlForKey(this, key));
							item.setThumbKey(key);
						}
						item.setItemType(1);
						paths.add(item);
					}
				}
				final TextView countTextView = (TextView) findViewById(R.id.tv_dontalk_image_detail_count);
				if (mTalks.size() >= 1){
                    
					if (selectMode == ANNOUNCE_MODE) {
						countTextView.setVisibility(View.GONE);
					} else {
                        countTextView.setVisibility(View.VISIBLE);
                    }
					
					// The counter joins two formatted strings: the 1-based current position and
					// the total count. For selectedIndex 2 of 5 talks, it is text_now_count filled
					// with 3, then text_max_count filled with 5.
					countTextView.setText(String.format(getString(R.string.text_now_count), selectedIndex + 1) + String.format(getString(R.string.text_max_count), mTalks.size()));
				} else {
                    countTextView.setVisibility(View.GONE);
                }
				
				adapter = new MultiPhotoSelectViewPagerApapter(this, paths, 0, selectedIndex);
				viewPager = (MultiPhotoSelectViewPager) findViewById(R.id.vp_dontalk_image_detail_pager);
				viewPager.setPageMargin(Global.getPixels(this, 10));
				// On each page change this listener keeps the counter, header and bottom buttons
				// in step with the new position, and starts or stops inline media as dragging
				// begins and ends.
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Cancels any animation still running on the zoomable image of the page
						// now showing.
						View v = adapter.getViewAtPosition(viewPager.getCurrentItem());
						if (v != null) {
							ImgViewTouch iv = (ImgViewTouch) v.findViewById(R.id.img_gallery_pager);
							if (iv != null) {
								iv.clearAnimation();	
							}
						}
						
						// The counter is only rewritten while visible; in ANNOUNCE_MODE it stays
						// hidden.
						if (countTextView.getVisibility() == View.VISIBLE) {
							String st = String.format(getString(R.string.text_now_count), position + 1) + String.format(getString(R.string.text_max_count), mTalks.size());
							countTextView.setText(st);
						}
						// The header uses mTalks by the same position as the page, so it relies on
						// mTalks and paths being aligned.
						setTitleWithTalk(mTalks.get(position));

						updateBottomButtons(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// As soon as a drag starts, any playing inline video is stopped and its
						// views are removed, and the GIF overlay of the page being left is torn
						// down, so neither stays on top of the next page.
						if (state == ViewPager.SCROLL_STATE_DRAGGING) {
							
							if (videoViewFrame.getVisibility() == View.VISIBLE) {
								
								if (videoViewFrame.getChildCount() > 0) {
									for (int i = 0; i < videoViewFrame.getChildCount(); i++) {
										View childView = videoViewFrame.getChildAt(i);
										if (childView instanceof VideoView) {
											VideoView videoView = (VideoView) childView;
											
											if (videoView.isPlaying()) {
												videoView.stopPlayback();
											}
										}
									}
									
									// Views are removed only after playback has stopped, and the
									// frame is then hidden so the pager is visible again.
									videoViewFrame.removeAllViews();
								}
								
								videoViewFrame.setVisibility(View.GONE);
							}
							
							if(paths != null && paths.get(viewPager.getCurrentItem()).getItemType() == 2) {
								stopGif(viewPager.getCurrentItem());
							}
						} else if (state == ViewPager.SCROLL_STATE_IDLE) {
							// adapter.setmaxrixReset runs once per actual page change; settling
							// back on the same page doesn't call it.
							if (mLastPage != viewPager.getCurrentItem()) {
								adapter.setmaxrixReset();
								mLastPage = viewPager.getCurrentItem(); 
							}
							
							// GIFs are only played once the pager is idle on their page, using
							// that page's view for the progress spinner.
							if(paths != null && paths.get(viewPager.getCurrentItem()).getItemType() == 2) {
								 playGif(adapter.getViewAtPosition(viewPager.getCurrentItem()), viewPager.getCurrentItem());
							}
						}
					}
				});
				
				// The adapter reports load errors, play taps, state updates and download requests
				// for a page through these callbacks.
				adapter.setOnMultiPhotoSelectListener(new MultiPhotoSelectViewPagerApapter.IOnMultiPhotoSelectListener() {

					@Override
					public void onError(int position, int error) {
						// These callbacks can arrive after onDestroy, when mTalks is already null.
						if (mDestroyed) {
							return;
						}
						
						if (mTalks.size() > position) {
							// Error -2 marks the talk's URLs as "expired" and writes them back
							// with TalkModel.updateItemInDatabase. updateBottomButtons later sees
							// the "expired" thumb URL and disables save and share for that page.
							if (error == -2) {
								TalkInfo talk = mTalks.get(position);
								
								if ("image".equals(talk.getType())) {
									talk.setImageUrl("expired");
									talk.setThumbUrl("expired");
								} else if("video".equals(talk.getType())) {
									talk.setVideoUrl("expired");
									talk.setThumbUrl("expired");
								}

								TalkModel.updateItemInDatabase(ImageDetailActivity.this, talk);
							}
						}
					}

					@Override
					public void onStop(View view, int position) {
					}

					@Override
					public void onPlay(View view, int position, String path) {
						if (mDestroyed) {
							return;
						}
						
						if (adapter.getItemType(position) == 0) {
							//do nothing
						} else if(adapter.getItemType(position) == 1) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							File file = new File(path);
							intent.setDataAndType(Global.getFileUriForExternal(ImageDetailActivity.this, intent,  file), "video/*");
							startActivity(intent);
						} else if(adapter.getItemType(position) == 2) {
							playGif(view, position);
						} else {
							//do nothing
						}
					}

					@Override
					public void onUpdate(int position) {
						if (mDestroyed) {
							return;
						}
						
						updateBottomButtons(position);
					}

					@Override
					public void onDownload(int position, String url, String thumUrl) {
						if (mDestroyed) {
							return;
						}
						
						// Videos go through the S3 size check and confirmation in onVideoDownload,
						// still images through onImageDownload; GIFs are fetched by playGif
						// instead, so nothing happens for them here.
						if (adapter.getItemType(position) == 1) {
							onVideoDownload(url, thumUrl);
						} else if(adapter.getItemType(position) == 2) {
							return;
						} else if(adapter.getItemType(position) == 0) {
							onImageDownload(position, url, thumUrl);
						} else {
							//do nothing
						}
					}
				});
				
				// mLastPage is set to the opening page so that the first idle state after opening
				// doesn't count as a page change.
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(selectedIndex);
				mLastPage = selectedIndex;
				// ViewPager doesn't call onPageSelected when the requested item is already the
				// current one (0 after a new adapter), so the header for the first page is filled
				// in directly.
				if (selectedIndex == 0) {
					setTitleWithTalk(mTalks.get(0));
				}
				// A tap on a page toggles the top and bottom bars through itemClicked.
				MultiPhotoSelectViewPagerApapter.MultiPhotoSelectViewPagerApapterCallBack callback = new MultiPhotoSelectViewPagerApapter.MultiPhotoSelectViewPagerApapterCallBack() {
					
					@Override
					public void onfail() {
					}
					
					@Override
					public void onItemClicked(int position) {
						itemClicked(position);
					}
				};
				adapter.setCallBack(callback);
		
				findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageDetailActivity.this.onBackPressed();
					}
				});
				
				btnShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!Global.canClick()) {
							return;
						}
						
						// itemClicked disables the bottom menu whenever it hides it, so share
						// ignores taps while the bars are hidden. Delete and save use the same
						// check.
						if (findViewById(R.id.ll_dontalk_image_detail_menu_for_image).isEnabled() == false) {
							return;
						}
						
						int currentItem = viewPager.getCurrentItem();
						// The index is checked because a delete can leave the pager briefly
						// pointing past the end of mTalks.
						if (mTalks.size() <= currentItem) {
							return;
						}
						TalkInfo item = mTalks.get(currentItem);
						
						shareClicked(item);
					}
				});
			
				btnDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(!Global.canClick()) {
							return;
						}
						
						if (findViewById(R.id.ll_dontalk_image_detail_menu_for_image).isEnabled() == false) {
							return;
						}

						// The position and talk are captured when the button is tapped and used
						// later in the confirm handler, so they refer to the item the dialog was
						// opened for.
						final int nCurrentItem = viewPager.getCurrentItem();
						final TalkInfo talk = mTalks.get(nCurrentItem);
						
						
						final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(ImageDetailActivity.this);
						
						String text = getString(R.string.dontalk_imagedetail_delete);
						String leftButtonText = getString(R.string.menu_delete);
						
						popup.makeType6(text, null, null, leftButtonText,
							new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
								@Override
								public void onClick(View v) {
									
									if (mDestroyed)
										return;

									ChatRoomsManager roomManager = ChatRoomsManager.inst(ImageDetailActivity.this);
									// Removal only happens for the chat room modes with a known
									// room. The result flag below is set on every confirmed
									// delete, whether or not an item was removed.
									if ((mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM
											|| mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM_SINGLE
											|| mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM_ALBUM) && roomIdx != null) {
										ChatRoomsManager.ChatInfo chatInfo = roomManager.getChatInfo(roomIdx);
										roomManager.removeChat(ImageDetailActivity.this, chatInfo, talk);

										// mTalks and paths lose the same index together, so later
										// pager positions still match in both lists.
										mTalks.remove(nCurrentItem);

										paths.remove(nCurrentItem);

										if (mTalks.size() > 0) {
											
											// After the adapter is refreshed, the header and
											// counter are recomputed from whatever item the pager
											// now shows, not from the deleted index.
											adapter.notifyDataSetChanged();
			
											setTitleWithTalk(mTalks.get(viewPager.getCurrentItem()));
											
			        						if (countTextView.getVisibility() == View.VISIBLE) {
			        							String st = String.format(getString(R.string.text_now_count), viewPager.getCurrentItem() + 1) + String.format(getString(R.string.text_max_count), mTalks.size());
													countTextView.setText(st);
			        					    }
										}
									}
									
									// Any GIF overlay still showing the deleted item is cleared,
									// and the adapter's selected position is moved to the current
									// page.
									stopGif(viewPager.getCurrentItem());

									adapter.setSelectedPosition(viewPager.getCurrentItem());
									// 변경여부 전달
									if (popup != null) {
										popup.dismiss();
									}

									Intent output = new Intent();
									output.putExtra(IMAGE_DETAIL_DELETE_ITEM, true);
									setResult(RESULT_OK, output);

									// Once the last item is gone, the screen closes with the
									// result already set.
									if (mTalks.size() <= 0) {
										finish();
									}
								}
							});
						
						popup.show();
					}
				});
				
				btnSave.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(!Global.canClick()) {
							return;
						}
						
						if (findViewById(R.id.ll_dontalk_image_detail_menu_for_image).isEnabled() == false) {
							return;
						}

						final int currentItem = viewPager.getCurrentItem();
						final TalkInfo talk = mTalks.get(currentItem);
						if (talk == null) {
							return;
						}
						
						// For video, a copy already in FileDownloader's cache provides the name
						// and size directly. Otherwise they come from an S3 metadata query, shown
						// with the overlay. Both routes end in videoFileDownload.
						if ("video".equals(talk.getType())) {
							
							String url = talk.getVideoUrl();
							File saveFile = FileDownloader.getFileFromCache(ImageDetailActivity.this, url);
							if (saveFile != null && saveFile.exists()) {
								String fileName = saveFile.getName();
								long fileSize = saveFile.length();
								videoFileDownload(talk, fileName, fileSize);
							} else {
								progressBar.setVisibility(View.VISIBLE);
								String key = url;
								Global.getFileInfoInAmazonS3(ImageDetailActivity.this, ManageSetting.inst().getAWS_PROFILE_BUCKET(ImageDetailActivity.this), key, new Global.Response2() {
									@Override
									public void onResult(boolean result, Map<String, Object> map) {
										progressBar.setVisibility(View.GONE);
										if (result && map != null) {
											// If the metadata lacks a name it becomes "", and a
											// missing size becomes -1. The size is parsed from its
											// string form.
											String fileName = map.get("fileName") != null ? map.get("fileName").toString() : "";
											long fileSize = map.get("fileSize") != null ? Long.valueOf(map.get("fileSize").toString()) : -1;

											videoFileDownload(talk, fileName, fileSize);
										}
									}
								});
							}

						} else {
							
							// Images are saved through a ContentsDownloadDialog holding just this
							// talk. Error codes become toasts: -2 expired, -5 network error, -4
							// not enough memory, -3 a general notice; any other code shows
							// nothing.
							final ContentsDownloadDialog popup = new ContentsDownloadDialog();
							ArrayList<TalkInfo> talks = new ArrayList<>();
							talks.add(talk);
							popup.setDownloadTalks(talks);
							popup.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {

								@Override
								public void onDownloadCanceled(ArrayList<String> finishedDowns) {
									if (ImageDetailActivity.this.mDestroyed) {
										return;
									}
								}

								@Override
								public void onDownloadError(int errorCode, ArrayList<String> finishedDowns) {
									
									if (errorCode == -2) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
									} else if (errorCode == -5) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
									} else if (errorCode == -3) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
									} else if (errorCode == -4) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public boolean onDownloadComplete() {
									if(ImageDetailActivity.this.mDestroyed) {
										return false;
									}
									return false;
								}
							});
							popup.show(getSupportFragmentManager(), "popup");
						}
					}
				});
				

		        // The flag is cleared on successful setup. If another screen sets it while this
		        // one is in the background, onResume closes this screen.
		        MainMenuActivity.shouldMoveToChattingFragment = false;
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// This is how a request to jump to the chat list closes the viewer when it comes back to
		// the front.
		if (MainMenuActivity.shouldMoveToChattingFragment) {
			finish();
			return;
		}
	}
	
	/**
	 * Toggles the top and bottom bars with 400 ms slide animations. The bottom bar's enabled state
	 * follows its visibility, and that is what the share, delete and save handlers check before
	 * acting.
	 */
	void itemClicked(int position) {
		
		if(mDestroyed) {
			return;
		}
		
		final View top = findViewById(R.id.top);
		final View bottom = findViewById(R.id.ll_dontalk_image_detail_menu_for_image);
		
		if (top.getVisibility() == View.VISIBLE) {
			
			//action bar
			top.clearAnimation();		
			// Any earlier slide still pending on the bar was cleared just above, so this animation
			// replaces it rather than stacking onto it.
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
			anim.setDuration(400);
			top.setAnimation(anim);
			top.setVisibility(View.GONE);
			top.setEnabled(false);
			
    		//bottom bar
    		bottom.clearAnimation();
    		anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
    		anim.setDuration(400);
    		bottom.setAnimation(anim);
    		bottom.setVisibility(View.GONE);
    		bottom.setEnabled(false);
		} else {
			
    		//action bar
    		top.clearAnimation();
    		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
    		anim.setDuration(400);
    		top.setAnimation(anim);
    		top.setVisibility(View.VISIBLE);
    		top.setEnabled(true);
    		

    		//bottom bar
    		bottom.clearAnimation();
    		anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
    		anim.setDuration(400);
    		bottom.setAnimation(anim);
    		bottom.setVisibility(View.VISIBLE);
    		bottom.setEnabled(true);
		}
	
	}
	
	/**
	 * Fills the header with the sender's avatar, name and date for the talk on the current page. A
	 * custom profile image is tried first; then the stored photo key; then a theme default chosen
	 * from the user idx, or a separate default for users who have left.
	 */
	private void setTitleWithTalk(TalkInfo talk) {
		
		ImageView ivUserPhoto = (ImageView) findViewById(R.id.ivUserPhoto);
		UserInfo sender = UserInfoManager.inst().getUserInfoWithIdx(
				ImageDetailActivity.this, talk.getSender());
		// The small thumbnail key is preferred. When it is null, the regular thumbnail key is
		// used, and the flag records which size to request.
		String url = sender.getDefaultSmallThumbnailPhotoKey(this);
		int width = 0;
		int height = 0;
		boolean smallThumbnail = true;
		if (url == null) {
			url = sender.getDefaultThumbnailPhotoKey(this);
			smallThumbnail = false;
		}

		// setCustomProfileImage is only called when a custom profile is available. If it returns
		// false, the stored photo key is used instead.
		if (!UserInfoManager.inst().isAvailableCustomProfile(this, sender.useridx())
				|| !UserInfoManager.setCustomProfileImage(this, ivUserPhoto, sender.getCustomProfileKey())) {
			if (url != null) {
				// The same header view is reused for every page, so any fetch still running for it
				// from another sender is cancelled before a new one starts.
				ImageFetcher.cancelLoadImage(ivUserPhoto);
				// The "no_thumbnail" key shows a fixed movie icon instead of fetching anything.
				if("no_thumbnail".equals(url)) {
					ivUserPhoto.setImageResource(R.drawable.profile_default_movie_icon);
				} else {
					// The requested width and height match the key chosen above: small thumbnail
					// dimensions for the small key, regular ones otherwise.
					if (smallThumbnail) {
						width = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH;
						height = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT;
						ImageFetcher.loadImageWithS3Key(
								ivUserPhoto, url, width, height);
					} else {
						width = UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH;
						height = UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT;
						ImageFetcher.loadImageWithS3Key(
								ivUserPhoto, url, width, height);
					}
				}
			} else {
				// With no photo key at all, the default background is picked from the numeric user
				// idx unless the user has dropped out.
				if (!sender.isDropOut())
					DontalkTheme.setImage(this, ivUserPhoto, Global.chooseDefaultSmallThumbBackground(Global.Int(sender.useridx())));
				else
					DontalkTheme.setImage(this, ivUserPhoto, "img_profile_default_t_non");
			}
		}
		
		TextView senderName = (TextView) findViewById(R.id.tvUserName);
		senderName.setText(sender.getUserName(this));
		
		
		TextView sendTime = (TextView) findViewById(R.id.tvTime);
		Log.d("d", "announceTime "+announceTime);
		Log.d("d", "talk.getTime() "+talk.getTime());
		Log.d("d", "talk.getCkey().toString() "+talk.getCkey().toString());
		// The announcement time is turned into a decimal string so it goes through the same date
		// formatter as the talk's stored time; the talk's ckey string is the fallback when there
		// is no time.
		if(announceTime != -1) {
			sendTime.setText(Utils.yearWithMonthWithDateWithDay(this, String.format("%d", announceTime)));
		} else {
			if (talk.getTime() != null) {
				sendTime.setText(Utils.yearWithMonthWithDateWithDay(this, talk.getTime()));
			} else {
				sendTime.setText(Utils.yearWithMonthWithDateWithDay(this, talk.getCkey().toString()));
			}
		}
		
	}
	
	/**
	 * Rebuilds mTalks for the load mode. The chat room and album modes take the room's
	 * announcement or its image and video gallery list; single mode takes the one talk matching
	 * the intent's ckey and sender; the gallery mode adds nothing. The result is sorted by time.
	 */
	private void setList(String roomIdx) {
		
		mTalks = new ArrayList<TalkInfo>();
		
		ChatRoomsManager manager = ChatRoomsManager.inst(getApplicationContext());
		ArrayList<RoomInfo> rooms = manager.getRoomsInfo();
		
		UserInfo myUser = UserInfoManager.inst().getMyUserInfo();
		// Without the current user's idx, the list is left empty and unsorted, and onCreate then
		// finishes.
		if (myUser.useridx() == null) {
			return;
		}
		
		// Rooms are matched by a linear scan of ChatRoomsManager's room list. If no room matches,
		// the list stays empty.
		if (mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM
				|| mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM_ALBUM) {
			
			RoomInfo selectedRoom = null;
			if (roomIdx != null) {
				for (RoomInfo room : rooms) {
					if (room.getRoomIdx().equals(roomIdx)) {
						selectedRoom = room;
						break;
					}
				}
			}
			
			if (selectedRoom != null) {
				ChatRoomsManager.ChatInfo chatInfo = manager.getChatInfo(roomIdx);
				// An announcement is only added when the room has one; selectMode values other
				// than ANNOUNCE_MODE and IMAGE_VIDEO_MODE add nothing.
				if (selectMode == ANNOUNCE_MODE && selectedRoom.getAnnounceTalk() != null) {
					mTalks.add(selectedRoom.getAnnounceTalk());
					announceTime = selectedRoom.getAnnounceTime();
 				}else if(selectMode == IMAGE_VIDEO_MODE){
					if (chatInfo != null && chatInfo.getfloatingGalleryList() != null) {
						
						for (TalkInfo talk : chatInfo.getfloatingGalleryList()) {
							// Talks newer than the limit are skipped. With a limit of 120, idx 118
							// is kept and 121 is dropped; a limit of -1 or 0 keeps all.
							if (lastIdxForCheck > 0 && talk.getIdx() > lastIdxForCheck) {
								continue;
							}

							// Only image and video talks are kept, which keeps paths aligned with
							// mTalks in this mode.
							if("image".equals(talk.getType()) || "video".equals(talk.getType())) {
								mTalks.add(talk);
							}
						}
					}
                }
			}
		} else if(mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM_SINGLE) {
			
			RoomInfo selectedRoom = null;
			if (roomIdx != null) {
				for (RoomInfo room : rooms) {
					if (room.getRoomIdx().equals(roomIdx)) {
						selectedRoom = room;
						break;
					}
				}
			}
			
			if (selectedRoom != null) {
				
				//앨범이 아닌 경우
				Intent intent = getIntent();
				String ckey = intent.getStringExtra("ckey");
				String sender = intent.getStringExtra("sender");
				
				// Single mode looks the talk up again from the intent's ckey and sender, so the
				// list has at most one entry.
				TalkInfo singleTalk = ChatRoomsManager.inst(ImageDetailActivity.this).findChatInChatsWithCkey(ImageDetailActivity.this, roomIdx, ckey, sender);
				if (singleTalk != null) {
					mTalks.add(singleTalk);					
				}
			}
		}
		
		// Times are compared as strings, character by character, so the order follows time order
		// only when the strings have the same length. IMAGE_LOAD_FROM_CHATROOM sorts ascending and
		// every other mode descending.
		Collections.sort(mTalks, new Comparator<TalkInfo>() {

			@Override
			public int compare(TalkInfo lhs, TalkInfo rhs) {

				String udt = lhs.getTime();
				String udt1 = rhs.getTime();

				// Talks without a time sort before all timed talks in both directions, because
				// only the final comparison is reversed.
				if (udt == null && udt1 == null) {
					return 0;
				} else {
					if (udt == null) {
						return -1;
					} else {
						if (udt1 == null) {
							return 1;
						} else {
							if (mImageLoadMode == IMAGE_LOAD_FROM_CHATROOM) {
								return udt.compareTo(udt1);
							}
							return udt1.compareTo(udt);
						}
					}
				}
			}

		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back first pops the download dialog that was shown with the "popup" tag and consumes the
		// key. Only when there is nothing to pop does the default handling close the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			if(getSupportFragmentManager().popBackStackImmediate("popup", FragmentManager.POP_BACK_STACK_INCLUSIVE)){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Inline video is stopped and its frame hidden when the screen goes to the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (videoView!= null && videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		
		videoViewFrame.setVisibility(View.GONE);
	}
	
	/**
	 * Marks the activity destroyed and drops mTalks. Download, share and adapter callbacks that
	 * arrive later check the flag and return.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (videoView!= null && videoView.isPlaying()) {
			videoView.stopPlayback();
		}		
		
		mDestroyed = true;
		mTalks = null;
	}

	/**
	 * Set only in onDestroy and read by every asynchronous callback before it touches views or
	 * lists.
	 */
	boolean mDestroyed = false;

	/**
	 * Shows the GIF at a position in the shared overlay view, with the page's spinner visible
	 * meanwhile. Local paths are read into memory on a background AsyncTask and decoded by Glide;
	 * remote items are fetched with ImageFetcher.loadGifImageWithS3Key, which reports success or
	 * failure to the callback.
	 */
	void playGif(View result, int position){

		// A position outside paths is ignored, which covers a list shortened by a delete.
		if(paths == null || paths.size() <= position)
			return;

		Log.d("ImageDetailActivity", "=================Strat Gif Postion : "+position);

		if(paths.get(position).getImageUrl() != null) {
			String url = paths.get(position).getImageUrl();
			RelativeLayout gifLayout = (RelativeLayout) ImageDetailActivity.this.findViewById(R.id.rl_dontalk_image_detail_gif_frame);
			ImageView gif = (ImageView) gifLayout.findViewById(R.id.iv_gif_content);
			final View progress = result.findViewById(R.id.multiphoto_progress);

			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			
			// Anything without an http or https prefix is treated as a local file path.
			if (!url.startsWith("https://") && !url.startsWith("http://")) {
				new AsyncTask<String, Void, byte[]>() {
					@Override
					protected byte[] doInBackground(String... params) {
						RandomAccessFile f = null;
						byte[] bytes = null;
						try {
							f = new RandomAccessFile(params[0], "r");
							// The whole file is read into one array sized from the file's length.
							bytes = new byte[(int) f.length()];
							f.read(bytes);
						} catch (Exception e) {
							e.printStackTrace();
							bytes = null;
						} finally {
							if (f != null) {
								try {
									f.close();
								} catch (IOException ioException) {
									ioException.printStackTrace();
								}
							}
						}

						return bytes;
					}

					@Override
					protected void onPostExecute(byte[] result) {
						super.onPostExecute(result);
						// When the read failed, the result is null: nothing is loaded, but the
						// spinner is still hidden and the overlay still shown.
						if (result != null) {
							Glide.with((Context) ImageDetailActivity.this)
									.asGif()
									.load(result)
									.into(gif);
						}

						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						gifLayout.setVisibility(View.VISIBLE);
					}
				}.execute(url);
			} else {
				// On success the bytes are decoded as a GIF into the overlay. On error -2 the page
				// is tagged expired, its buttons are refreshed, its keys are set to "expired" and
				// the adapter is redrawn.
				ImageWorker.IDownloadGifCallback callback = new ImageWorker.IDownloadGifCallback() {
					@Override
					public void onSuccess(byte[] result, boolean needReset) {
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						Glide.with((Context) ImageDetailActivity.this)
								.asGif()
								.load(result)
								.into(gif);

						gifLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(int errorCode) {
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						gifLayout.setVisibility(View.GONE);

						if (mTalks != null && mTalks.size() > position) {
							if (errorCode == -2) {
								View convertView = adapter.getViewAtPosition(position);
								if (convertView != null) {
									convertView.findViewById(R.id.state_flag).setTag(FLAG_DOWNLOAD_EXPIRED);
								}

								updateBottomButtons(position);

								paths.get(position).setImageKey("expired");
								paths.get(position).setThumbKey("expired");
								adapter.notifyDataSetChanged();
							}
						}
					}
				};

				// The raw S3 key from the item is preferred. The fallback variable actually holds
				// the item's image URL, which is used when the key is null or "no_thumbnail". If
				// both are null, nothing is fetched and the spinner stays visible.
				String key = paths.get(position).getImageKey();
				String thumbKey = paths.get(position).getImageUrl();

				if (key != null && !"no_thumbnail".equals(key)) {
					ImageFetcher.loadGifImageWithS3Key(gif, key, -1, -1, callback);
				} else {
					if (thumbKey != null) {
						ImageFetcher.loadGifImageWithS3Key(gif, thumbKey, -1, -1, callback);
					}
				}
			}
		}
	}

	/**
	 * Undoes playGif for a position: it hides that page's spinner, hides the shared overlay,
	 * clears Glide's load into the overlay view and cancels any ImageFetcher GIF fetch still
	 * running for it.
	 */
	void stopGif(int position){

		if(adapter != null) {
			View page = adapter.getViewAtPosition(position);
			View progress = page != null ? page.findViewById(R.id.multiphoto_progress) : null;

			if(progress != null) {
				progress.setVisibility(View.GONE);
			}
		}

		// There is one overlay for all pages, so stopping any GIF hides whatever the overlay is
		// showing.
		RelativeLayout gifLayout = (RelativeLayout) ImageDetailActivity.this.findViewById(R.id.rl_dontalk_image_detail_gif_frame);
		ImageView gif = (ImageView) gifLayout.findViewById(R.id.iv_gif_content);

		gifLayout.setVisibility(View.GONE);

		View result = adapter.getViewAtPosition(position);
		if(result != null && result.findViewById(R.id.multiphoto_progress) != null) {
			result.findViewById(R.id.multiphoto_progress).setVisibility(View.GONE);
		}

		Glide.with(ImageDetailActivity.this).clear(gif);

		ImageFetcher.cancelLoadGif(gif);
	}
	
	/**
	 * For an image, a dialog offers sending it to friends inside the app (sendItem) or sharing it
	 * to other apps (shareItem). A video goes straight to sendItem.
	 */
	void shareClicked(final TalkInfo item) {
		if ("image".equals(item.getType())) {
        	final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
        	dialog.makeType3(
        			new CustomAlertLayoutBodyItem(getString(R.string.dontalk_gallery_share_dontalk), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
    					@Override
    					public void onClick(View v) {
    						sendItem(item);
    						if (dialog != null) {
    							dialog.dismiss();
    						}
    					}
    				})
        			, new CustomAlertLayoutBodyItem(getString(R.string.dontalk_gallery_share_other), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
        				@Override
        				public void onClick(View v) {
        					ImageDetailActivity.this.shareItem(item);
        					if (dialog != null) {
        						dialog.dismiss();
        					}
        				}
        			})
        			);
        	dialog.show();
		} else if("video".equals(item.getType())) {
			sendItem(item);
		}
	}
	
	/**
	 * Forwards a copy of the talk to the friend picker. Time capsule, mVer and receiver are
	 * cleared on the copy so the forwarded message doesn't carry them, and the original talk in
	 * mTalks is left as it was.
	 */
	public void sendItem(TalkInfo item) {
		Intent intent = new Intent(this, PostSendFriendSelectActivity.class);
		
		TalkInfo sendTalk = new TalkInfo(item);
		sendTalk.setTimeCapsule(null, false);
		sendTalk.setmVer(null);
		sendTalk.setReceiver(null);
		
		ArrayList<TalkInfo> talks = new ArrayList<TalkInfo>();
		talks.add(sendTalk);
		// The picker expects a list under "talkInfo", even for one talk.
		intent.putExtra("talkInfo", talks);
	    startActivity(intent);
	}

	/**
	 * Images are shared through Global.shareImage with the overlay shown until it reports back;
	 * failures map to the same toasts as downloads. Videos are shared as plain text holding the S3
	 * URL built from the video key.
	 */
	public void shareItem(TalkInfo item) {
		String type = "";
		try {
			type = item.getType();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if ("image".equals(type)) {
			progressBar.setVisibility(View.VISIBLE);
			Global.shareImage(this, item.getImageUrl(), new Global.ResponseWithErroType() {
				@Override
				public void onSuccess() {
					if (mDestroyed) {
						return;
					}
					progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onFail(int errorCode) {
					if (mDestroyed) {
						return;
					}
					progressBar.setVisibility(View.GONE);
					
					// -2 means the content expired, -5 a network error, -4 not enough memory and
					// -3 a general notice. Other codes only hide the overlay.
					if (errorCode == -2) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
					} else if (errorCode == -5) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					} else if (errorCode == -3) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
					} else if (errorCode == -4) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if ("video".equals(type)) {
			Global.shareText(this, ManageSetting.s3urlForKey(ImageDetailActivity.this, item.getVideoUrl()));
		}
	}

	/**
	 * Enables or disables both pairs of save and share controls for the page the pager currently
	 * shows. An expired thumb URL always disables them; otherwise the page's state_flag tag
	 * decides.
	 */
	public void updateBottomButtons(int position) {
		if (mDestroyed) {
			return;
		}

		if (viewPager == null || adapter == null) {
			return;
		}
		// Callbacks for pages other than the current one are ignored, so an off-screen download
		// can't change the visible buttons.
		if (viewPager.getCurrentItem() != position) {
			return;
		}
		
		View imageSaveBtn = findViewById(R.id.view_dontalk_image_detail_save);
		View imageShareBtn = findViewById(R.id.view_dontalk_image_detail_share);
		
		if (imageSaveBtn == null || imageShareBtn == null) {
			return;
		}
		
		// The bounds check covers a position left over after items were deleted.
		if (mTalks != null && mTalks.size() > position && position >= 0) {

            TalkInfo item = mTalks.get(position);
			if ("expired".equals(item.getThumbUrl())) {
				imageSaveBtn.setEnabled(false);
				imageShareBtn.setEnabled(false);
				btnSave.setEnabled(false);
				btnShare.setEnabled(false);
			} else {
				View convertView = null;
				if (adapter != null) {
					convertView = adapter.getViewAtPosition(position);
				}
				
				// When the page view isn't created yet, the buttons keep their previous state.
				if (convertView == null) {
					return;
				}

				View stateFlagView = (View) convertView.findViewById(R.id.state_flag);
				Object tag = stateFlagView.getTag();
				// A missing tag counts as 0, which disables the buttons, just like the downloading
				// and error states do.
				int state = 0;
				if (tag != null) {
					state = Integer.valueOf(tag.toString());
				}

				// Only FLAG_DOWNLOAD_SUCCESS enables saving and sharing.
				if (state == FLAG_DOWNLOAD_SUCCESS) {
					imageSaveBtn.setEnabled(true);
					imageShareBtn.setEnabled(true);
					btnSave.setEnabled(true);
					btnShare.setEnabled(true);
				} else {//downloading or error
					imageSaveBtn.setEnabled(false);
					imageShareBtn.setEnabled(false);
					btnSave.setEnabled(false);
					btnShare.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Saves a video talk. When FileInfoManager returns a size notice, the user confirms it in a
	 * dialog before the ContentsDownloadDialog starts; when it returns null, the download starts
	 * at once. Every path returns false.
	 */
	private boolean videoFileDownload(final TalkInfo talk, String fileName, long fileSize) {

		// The dialog text is derived from the file name and size, which can be "" and -1 when the
		// metadata lacked them.
		SpannableStringBuilder text = FileInfoManager.inst().getVideoDownloadDialogText(this, fileName, fileSize, false);

		if (text != null) {
			final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(ImageDetailActivity.this);

			popup.setHeaderTitle(getString(R.string.dontalk_video_content_upload_alert_title));

			popup.makeType6(text, null, null,
					new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
						@Override
						public void onClick(View v) {
							if (popup != null) {
								popup.dismiss();
							}

							ContentsDownloadDialog dialog = new ContentsDownloadDialog();
							ArrayList<TalkInfo> talks = new ArrayList<>();
							talks.add(talk);
							dialog.setDownloadTalks(talks);
							dialog.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {
								@Override
								public void onDownloadCanceled(ArrayList<String> finishedDowns) {
									if (mDestroyed) {
										return;
									}
								}

								@Override
								public void onDownloadError(int errorCode, ArrayList<String> finishedDowns) {
									if (errorCode == -2) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
									} else if (errorCode == -5) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
									} else if (errorCode == -3) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
									} else if (errorCode == -4) {
										Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public boolean onDownloadComplete() {
									if(ImageDetailActivity.this.mDestroyed) {
										return false;
									}
									return false;
								}
							});

							dialog.show(ImageDetailActivity.this.getSupportFragmentManager(), "popup");
						}
					});

			popup.show();

			return false;
		} else {
			// Without a size notice, the same download dialog and error toasts are used, just
			// without the confirmation step.
			ContentsDownloadDialog dialog = new ContentsDownloadDialog();
			ArrayList<TalkInfo> talks = new ArrayList<>();
			talks.add(talk);
			dialog.setDownloadTalks(talks);
			dialog.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {
				@Override
				public void onDownloadCanceled(ArrayList<String> finishedDowns) {
					if (mDestroyed) {
						return;
					}
				}

				@Override
				public void onDownloadError(int errorCode, ArrayList<String> finishedDowns) {
					if (errorCode == -2) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
					} else if (errorCode == -5) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					} else if (errorCode == -3) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
					} else if (errorCode == -4) {
						Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public boolean onDownloadComplete() {
					if(ImageDetailActivity.this.mDestroyed) {
						return false;
					}
					return false;
				}
			});
			dialog.show(getSupportFragmentManager(), "popup");
		}

		return false;
	}

	/**
	 * Plays a remote video. It first queries S3 for name and size, optionally asks for
	 * confirmation, then downloads with saving to external storage turned off. When the download
	 * completes and the file exists at the given path, it opens that file in another app.
	 */
	void onVideoDownload(String url, String path) {
		if(url == null) {
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		String key = url;
		Global.getFileInfoInAmazonS3(ImageDetailActivity.this, ManageSetting.inst().getAWS_PROFILE_BUCKET(ImageDetailActivity.this), key, new Global.Response2() {
			@Override
			public void onResult(boolean result, Map<String, Object> map) {
				progressBar.setVisibility(View.GONE);
				// Only the map is checked here, not the result flag, unlike the save handler,
				// which needs both.
				if (map != null) {
					String fileName = "";
					fileName = map.get("fileName") != null ? map.get("fileName").toString() : "";
					long fileSize = map.get("fileSize") != null ? Long.valueOf(map.get("fileSize").toString()) : -1;

					SpannableStringBuilder text = FileInfoManager.inst().getVideoDownloadDialogText(ImageDetailActivity.this, fileName, fileSize, false);

					if (text != null) {
						final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(ImageDetailActivity.this);

						popup.setHeaderTitle(getString(R.string.dontalk_video_content_upload_alert_title));

						popup.makeType6(text, null, null,
								new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
									@Override
									public void onClick(View v) {
										if (popup != null) {
											popup.dismiss();
										}

										ContentsDownloadDialog dialog = new ContentsDownloadDialog();
										// The dialog is given the URL directly instead of a talk
										// list, and it won't save the file to external storage.
										dialog.setDownloadVideo(url);
										dialog.setDisableSaveToExternalStorage(true);
										dialog.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {
											@Override
											public void onDownloadCanceled(ArrayList<String> finishedDowns) {
												if (mDestroyed) {
													return;
												}
											}

											@Override
											public void onDownloadError(int errorCode, ArrayList<String> finishedDowns) {
												if (errorCode == -2) {
													Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
												} else if (errorCode == -5) {
													Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
												} else if (errorCode == -3) {
													Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
												} else if (errorCode == -4) {
													Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
												}
											}

											@Override
											public boolean onDownloadComplete() {
												if(ImageDetailActivity.this.mDestroyed) {
													return false;
												}

												// Returns true only when the file was found and
												// handed to a viewer; otherwise false.
												Intent intent = new Intent(Intent.ACTION_VIEW);
												File file = new File(path);
												if (file.exists()) {
													intent.setDataAndType(Global.getFileUriForExternal(ImageDetailActivity.this, intent, file), "video/*");
													startActivity(intent);
													return true;
												}

												return false;
											}
										});

										dialog.show(ImageDetailActivity.this.getSupportFragmentManager(), "popup");
									}
								});

						popup.show();
					} else {
						ContentsDownloadDialog dialog = new ContentsDownloadDialog();
						dialog.setDownloadVideo(url);
						dialog.setDisableSaveToExternalStorage(true);
						dialog.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {
							@Override
							public void onDownloadCanceled(ArrayList<String> finishedDowns) {
								if (mDestroyed) {
									return;
								}
							}

							@Override
							public void onDownloadError(int errorCode, ArrayList<String> finishedDowns) {
								if (errorCode == -2) {
									Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
								} else if (errorCode == -5) {
									Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
								} else if (errorCode == -3) {
									Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
								} else if (errorCode == -4) {
									Toast.makeText(ImageDetailActivity.this, ImageDetailActivity.this.getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public boolean onDownloadComplete() {
								if(ImageDetailActivity.this.mDestroyed) {
									return false;
								}

								Intent intent = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								if (file.exists()) {
									intent.setDataAndType(Global.getFileUriForExternal(ImageDetailActivity.this, intent, file), "video/*");
									startActivity(intent);
									return true;
								}

								return false;
							}
						});
						dialog.show(getSupportFragmentManager(), "popup");
					}
				}
			}
		});
	}
	/**
	 * Values stored as the tag of each page's state_flag view. updateBottomButtons enables saving
	 * only at 2; 3 is set here when content has expired.
	 */
	private final static int FLAG_DOWNLOAD_SUCCESS = 2;
	private final static int FLAG_DOWNLOAD_EXPIRED = 3;

	/**
	 * Downloads a still image with ContentsDownloadDialog2, with saving to external storage turned
	 * off, and redraws the pager when it completes. Error -2 marks the page and its item as
	 * expired, the same way playGif's failure path does; other errors change nothing.
	 */
	void onImageDownload(int position, String url, String thumbUrl) {

		ContentsDownloadDialog2 dialog = new ContentsDownloadDialog2(this);
		dialog.setDownloadVideo(url);
		dialog.setDisableSaveToExternalStorage(true);
		dialog.setOnDownloadS3FileListener(new ContentsDownloadDialog2.IOnDownloadS3FileListener() {
			@Override
			public void onDownloadCanceled(ArrayList<String> finishedDowns) {
				if (mDestroyed) {
					return;
				}
			}

			@Override
			public void onDownloadError(int errorCode, ArrayList<String> finishedDowns) {

				// The size check covers mTalks having been set to null by onDestroy, or shortened
				// by a delete.
				if (mTalks != null && mTalks.size() > position) {
					if (errorCode == -2) {
						View convertView = adapter.getViewAtPosition(position);
						if (convertView != null) {
							convertView.findViewById(R.id.state_flag).setTag(FLAG_DOWNLOAD_EXPIRED);
						}

						updateBottomButtons(position);

						paths.get(position).setImageKey("expired");
						paths.get(position).setThumbKey("expired");
						adapter.notifyDataSetChanged();
					}
				}

			}

			@Override
			public boolean onDownloadComplete() {
				if(ImageDetailActivity.this.mDestroyed) {
					return false;
				}

				// The redraw lets the adapter pick up the finished file for the page.
				adapter.notifyDataSetChanged();

				return false;
			}
		});

		dialog.show();
	}
}
