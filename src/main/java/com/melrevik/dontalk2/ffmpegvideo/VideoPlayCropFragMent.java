/*
 * Lets the user pick a clip of two to five seconds from a video file and a square region of it,
 * then encodes that region with FFmpeg. onCreateView probes the file and sizes the video view into
 * a square window, onActivityCreated loads the video, and onPrepared wires the range seek bar, the
 * scrolling thumbnail strip and the hint toasts once the player is ready. Thumbnails are read one
 * per second by a replaceable AsyncTask, while a Handler subclass polls playback every 50 ms to
 * stop at the right thumb. The host must call setPath, setCallBack and the mode setters before the
 * view is created; the callback reports cancel, load completion and the output paths.
 */
package com.melrevik.dontalk2.ffmpegvideo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.ffmpeg.FFMPEGArg;
import com.melrevik.dontalk2.ffmpeg.FfmpegJob;
import com.melrevik.dontalk2.ffmpegvideo.ObservableScrollView.ScrollViewListener;
import com.melrevik.dontalk2.ffmpegvideo.VideoSliceSeekBar.SeekBarChangeListener;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.util.ArrayList;

/**
 * 동영상 플레이어
 */
public class VideoPlayCropFragMent extends Fragment implements OnClickListener, OnTouchListener, OnCompletionListener,
		OnPreparedListener {

	/**
	 * Extra width in pixels that getFrames gives the trailing padding tile for the part of the
	 * 5000 ms seek bar a short video cannot fill; a 3500 ms video on a 1000 px bar gives (5000 −
	 * 3500) × 1000 / 5000 = 300.
	 */
	private double rightPadding;
	private Button btnNextFlow;
	ArrayList<ImageView> imgList = new ArrayList<ImageView>();
	/**
	 * Only picks the cancel button label in setButtonText; the next button gets the same text
	 * either way.
	 */
	private boolean mLastFlow = true;
	/**
	 * Holds the screen width after getLayoutDisplayWidthParams, then the thumbnail task overwrites
	 * it with one tile width less the seek bar's thumb padding; the strip scroll listener, the
	 * SCROLLVIEW_MODE rate and the padding tile height all read whichever value is current.
	 */
	private double width;

	// 영상플레이 허용 최대 시간 (1초 = 1000)
	private final int VIDEO_PLAYMAXTIME = 5000;
	/**
	 * Shortest clip in ms: onCreateView rejects mp4 and 3gp files of 2000 ms or less, onPrepared
	 * pops files under 2000 ms, and the seek bar is told to keep its thumbs at least this far
	 * apart.
	 */
	private final int VIDEO_PLAYMINTIME = 2000;

	/**
	 * Milliseconds covered by one thumbnail tile; getFrames makes duration / 1000 full tiles and
	 * tile i shows the frame near i seconds.
	 */
	private final int VIDEO_THUMBNAILFRAME = 1000;
	/**
	 * Tiles per screen width, kept as a double so width / 5.0 keeps its fraction until the cast,
	 * e.g. 1080 / 5.0 = 216.
	 */
	private final double VIDEO_THUMBNAILFRAMECOUNT = 5.0;

	// 영상 스크롤 모드
	public static final boolean VIDEOREPLAYSCROLLMODE_ON = true;
	public static final boolean VIDEOREPLAYSCROLLMODE_OFF = false;

	/**
	 * Mime types accepted by the metadata check in onCreateView; any other type skips the rotation
	 * and duration checks there and is only checked for length in onPrepared.
	 */
	public static final String METADATA_KEY_NUM_TRACKS_VIDEO_3GP = "video/3gpp";
	public static final String METADATA_KEY_NUM_TRACKS_VIDEO_MP4 = "video/mp4";

	public static final String MINETYPE_KEY_NUM_TRACKS_VIDEO_3GP = "3gpp";
	public static final String MINETYPE_KEY_NUM_TRACKS_VIDEO_MP4 = "mp4";

	/**
	 * onCancel is sent when loading fails, on cancel and on destroy; loadingComplete once the
	 * player is prepared; onVideoPathAndThumbnail with the encoded file and thumbnail paths when
	 * encoding left a non-empty file.
	 */
	public interface VideoCropPlayInterFace {
		public void onCancel(View v);

		public void onVideoPathAndThumbnail(String videopath, String thumbnail);

		public void loadingComplete();
	}

	private VideoCropPlayInterFace callBack;

	public void setCallBack(VideoCropPlayInterFace callBack) {
		this.callBack = callBack;
	}

	/**
	 * Set in onDestroy so the encoding task's onPostExecute leaves the views and callback alone
	 * afterwards.
	 */
	private boolean isDestroy = false;

	@Override
	public void onDestroy() {

		this.isDestroy = true;

		loadingView.setVisibility(View.VISIBLE);

		if (videoView != null && videoView.isPlaying()) {
			videoView.stopPlayback();

		}

		// setBtnCancelClick nulls callBack after calling it, so a cancel by the user is not
		// reported a second time here.
		if (callBack != null) {
			callBack.onCancel(null);
		}
		super.onDestroy();
	};

	public void setPath(String path) {
		this.path = path;
	}

	public void setScrollMode(boolean scrollMode) {
		this.scrollMode = scrollMode;
	}

	public void setLastFlow(boolean mLastFlow) {
		this.mLastFlow = mLastFlow;
	}

	/**
	 * Player handed over at the end of onPrepared; it stays null until then, and the touch and
	 * strip scroll handlers ignore input while it is null.
	 */
	public MediaPlayer mpPlayer;

	/**
	 * Playback start in ms: set from the strip scroll position, replaced by the player's real
	 * position after a restart seek, used as the FFmpeg cut start and as the origin of elapsed
	 * time in StateObserver.
	 */
	int startPos = 0;
	/**
	 * Left thumb in ms, added to elapsed playback to place the progress marker on the seek bar.
	 */
	int startSeekBarLeftPos = 0;

	/**
	 * One ImageView per tile plus the trailing padding view, built by getFrames; framesimgLoading
	 * runs parallel to it and marks tiles whose image is final so later task runs skip them.
	 */
	ArrayList<ImageView> framesimg;
	ArrayList<Boolean> framesimgLoading;

	private View loadingView;

	private RelativeLayout videoplaymainlayout;
	private ImageView imgPaddingView;
	VideoSliceSeekBar videoSliceSeekBar;
	VideoView videoView;

	private CustomScrollView videoscrollView;
	private CustomHorizontalScrollView videohorizontalScrollView;

	private Button btnVideoPlayCancel;

	private ImageView btnVideoPlay;

	private View v;

	private ObservableScrollView scrollView;

	// 결과로 받은 비디오 플레이 모드 - 가로 , 세로 , 정사각형
	private final int NONO_MODE = 0;
	private final int SCROLLVIEW_MODE = 1;
	private final int HROIZONTALSCROLLVIEW_MODE = 2;

	/**
	 * Set by setVideoViewSize from the video's aspect ratio and read by setOnNextCLick to pick the
	 * crop filter; remains NONO_MODE for square video.
	 */
	int scrollmode = 0;

	private LinearLayout linearView;

	private int thumbnailWidth;

	private TextView mMinTimeNotiTextView;

	/**
	 * The default 5 is replaced in onCreateView by 5 dp converted to pixels; it pads every tile
	 * and is subtracted from the partial tile width.
	 */
	public int VIDEOREPLAYTHUNBNAILPADDING = 5;
	private String path;
	private RelativeLayout videoplayblock;
	private boolean scrollMode;
	/**
	 * Created in onCreateView; it runs thumbNailTask, which onDetach removes if it is still
	 * pending.
	 */
	private Handler mHandler;
	/**
	 * Milliseconds left after the whole seconds of the duration, which size the partial last tile.
	 */
	private int temp;

	public VideoPlayCropFragMent() {
	}

	private StateObserver videoStateObserver = new StateObserver();

	/**
	 * True when StateObserver stopped playback before the right thumb, so the next tap resumes;
	 * false after reaching the right thumb or after a seek-bar or strip change, so the next tap
	 * restarts from startPos.
	 */
	private boolean isVideoStop = false;

	private RelativeLayout videoplaytoplayout;

	private double seek;

	/**
	 * Lets SeekBarValueChanged seek the video only when the left thumb moved, not when only the
	 * right one did.
	 */
	private int oldLeftThumb;

	/**
	 * Tile index the strip listener last seeked to.
	 */
	private int oldPos = 0;

	/**
	 * Current thumbnail loader; an AsyncTask can run once, so videoThumbNail builds a new one
	 * before every execute.
	 */
	AsyncTask<Integer, Object, Void> mTask;

	/**
	 * Set in onDetach and cleared in onAttach; getFrames, onPrepared, setBtnCancelClick and the
	 * encoding result return early while it is set.
	 */
	private boolean mDetatched = false;

	// mp4 메타데이터에서 구한 영상 회전 값 (0, 90, 180, 270)
	int mRotate;
	/**
	 * Source size in pixels, filled by the size change listener or, if still unset, from mpPlayer
	 * in setOnNextCLick; the crop filter is built from these.
	 */
	int mMideaWidth;
	int mMideaHeight;
	/**
	 * Set between onPause and onResume; touches are swallowed and padding resizing and hint toasts
	 * are skipped while it is set.
	 */
	private boolean mPause = false;

	/**
	 * Makes the first-frame pause in onInfo happen once per preparation.
	 */
	private boolean mPrepared = false;

	private Runnable thumbNailTask = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The notice is built in code rather than the layout and stays hidden until
		// onMinDiffPixelsNoti positions and shows it.
		mMinTimeNotiTextView = new TextView(getActivity());
		mMinTimeNotiTextView.setText(getResources().getString(R.string.dontalk_videoplay_mintime));
		mMinTimeNotiTextView.setBackgroundResource(R.drawable.camera_notice_bg);
		mMinTimeNotiTextView.setTextColor(Color.BLACK);
		mMinTimeNotiTextView.setVisibility(View.INVISIBLE);
		mMinTimeNotiTextView.setTextSize(13.0f);

		videoplaymainlayout.addView(mMinTimeNotiTextView);

		// The video is loaded only after onCreateView has sized the views and set listeners, since
		// onPrepared reads the scroll view sizes.
		initVideoView();

		setButtonText(mLastFlow);
	}

	private void setButtonText(boolean mLastFlow) {
		if (mLastFlow) {
			btnVideoPlayCancel.setText(getResources().getString(R.string.dontalk_account_management_back));
			btnNextFlow.setText(getResources().getString(R.string.edit_done));

		} else {
			btnVideoPlayCancel.setText(getResources().getString(R.string.cancel));
			btnNextFlow.setText(getResources().getString(R.string.edit_done));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.dontalk_videoplayer, container, false);

		// Setting any click listener, even null, makes the root clickable, so taps on empty areas
		// stop at this view instead of reaching views beneath it.
		v.setOnClickListener(null);

		mHandler = new Handler();

		VIDEOREPLAYTHUNBNAILPADDING = Global.getPixels(getActivity(), 5.0f);

		init(v);

		// A first square size; setVideoViewSize below replaces it with the aspect-based size once
		// the video dimensions are known.
		videoView.setLayoutParams(getLayoutDisplayWidthParams(videoView));

		if (this.scrollMode) {
			videoscrollView.setEnableScrolling(true);
			videohorizontalScrollView.setEnableScrolling(true);
		} else {
			videoscrollView.setEnableScrolling(false);
			videohorizontalScrollView.setEnableScrolling(false);
		}

		btnNextFlow.setOnClickListener(this);
		btnVideoPlayCancel.setOnClickListener(this);

		// 비디오 플레이 리스너
		videoView.setOnTouchListener(this);
		// 재생 완료 리스너
		videoView.setOnCompletionListener(this);

		videoSliceSeekBar.onWindowFocusChanged(true);

		Log.d("d", "path " + path);

		try {
			// A throwaway MediaPlayer only probes the video size and is released at once; the
			// VideoView plays with its own player. A null player or zero size, or any exception,
			// is treated as an unreadable file: a toast, onCancel and a null view.
			MediaPlayer mpPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(path)));
			if (mpPlayer != null && mpPlayer.getVideoWidth() > 0 && mpPlayer.getVideoHeight() > 0) {

				setVideoViewSize(mpPlayer.getVideoWidth(), mpPlayer.getVideoHeight());
				mpPlayer.release();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.cannot_load_file), Toast.LENGTH_SHORT)
						.show();

				if (callBack != null) {
					callBack.onCancel(null);

				}

				return null;
			}

		} catch (Exception e) {

			Toast.makeText(getActivity(), getResources().getString(R.string.cannot_load_file), Toast.LENGTH_SHORT)
					.show();

			if (callBack != null) {
				callBack.onCancel(null);

			}

			return null;
		}

		// 메타데이터 - 파일정보 - 영상 파일인지 여부
		MediaMetadataRetriever mMmr = new MediaMetadataRetriever();
		// The mime type decides whether this is an mp4 or 3gp video that gets the rotation and
		// duration checks.
		mMmr.setDataSource(path);

		String fileInfo = mMmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

		Log.d("d", "fileinfo " + fileInfo);

		String duration = mMmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

		try {
			mMmr.release();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

		// 영상 파일인지 유효성 체크
		if (fileInfo != null
				&& (fileInfo.equals(METADATA_KEY_NUM_TRACKS_VIDEO_MP4) || fileInfo
						.equals(METADATA_KEY_NUM_TRACKS_VIDEO_3GP))) {

			// Rotation is read only for mp4 and 3gp files; other files keep mRotate at 0.
			mRotate = getRotate(path);

			// A missing duration or one of 2000 ms or less rejects the file; exactly 2000 ms fails
			// here, whereas onPrepared only rejects durations below 2000.
			if (duration == null || Integer.parseInt(duration) <= VIDEO_PLAYMINTIME) {

				Toast.makeText(getActivity(), getResources().getString(R.string.dontalk_profile_limittime),
						Toast.LENGTH_SHORT).show();

				if (callBack != null) {
					callBack.onCancel(null);

				}

				return null;
			}

		}

		return v;
	}

	/**
	 * 매트릭스 회전 check
	 * 
	 * @param input
	 * @return
	 */
	public int getRotate(String input) {
		// Parses the file with mp4parser and takes the matrix of the last track whose handler is
		// "vide"; a matrix other than the four standard rotations, an empty track list (get(0)
		// throws) or a parse error all give 0.
		try {
			final Movie moive = MovieCreator.build(input);

			moive.getTracks().get(0).getHandler();

			Matrix m = Matrix.ROTATE_0;
			for (int x = 0; x < moive.getTracks().size(); x++) {

				Log.d("d", "getRotate Matrix m = moive.getTracks().get(" + x + ").getTrackMetaData().getMatrix() " + moive.getTracks().get(x).getTrackMetaData().getMatrix());
				Log.d("d", "getRotate moive.getTracks().get(i).getHandler() " + moive.getTracks().get(x).getHandler());

				if( moive.getTracks().get(x).getHandler().equals("vide"))
					m = moive.getTracks().get(x).getTrackMetaData().getMatrix();

			}

			if (m.equals(Matrix.ROTATE_0)) {
				return 0;
			} else if (m.equals(Matrix.ROTATE_90)) { // ROTATE_90	라이브러리에 정의된 참조 변수
				return 90;
			} else if (m.equals(Matrix.ROTATE_180)) {
				return 180;
			} else if (m.equals(Matrix.ROTATE_270)) {
				return 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private void init(View v) {
		loadingView = v.findViewById(R.id.loadingview);
		videoplayblock = (RelativeLayout) v.findViewById(R.id.videoplayblock);
		// The overlay that blocks input during encoding starts hidden; setOnNextCLick uses its
		// visibility as the busy flag.
		videoplayblock.setVisibility(View.GONE);
		videoplaymainlayout = (RelativeLayout) v.findViewById(R.id.videoplaymainlayout);

		videoSliceSeekBar = (VideoSliceSeekBar) v.findViewById(R.id.seek_bar);
		videoView = (VideoView) v.findViewById(R.id.video);

		videoscrollView = (CustomScrollView) v.findViewById(R.id.videoscrollView);

		videohorizontalScrollView = (CustomHorizontalScrollView) v.findViewById(R.id.videohorizontalScrollView);

		scrollView = (ObservableScrollView) v.findViewById(R.id.horizontalScrollView);

		btnVideoPlay = (ImageView) v.findViewById(R.id.btn_videoplay);

		btnNextFlow = (Button) v.findViewById(R.id.btn_nextflow);

		videoplaytoplayout = (RelativeLayout) v.findViewById(R.id.videoplaytoplayout);

		linearView = (LinearLayout) v.findViewById(R.id.horizontalScrollView1);

		btnVideoPlayCancel = (Button) v.findViewById(R.id.btn_VideoPlay_Cancel);

	}

	/**
	 * Fills DisplayMetrics from the default display; the thumbnail task repeats the same steps
	 * inline.
	 */
	private DisplayMetrics getDisplay() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return outMetrics;
	}

	/*
	 * videoView 의 크기를 screen의 width값으로 맞춘다
	 */

	private LinearLayout.LayoutParams getLayoutDisplayWidthParams(View mSurfaceView) {

		Log.d("d", "(int)getDisplay().widthPixels " + getDisplay().widthPixels);

		int screenWidth = Global.getScreenWidth(getActivity());
		int screenHeight = Global.getScreenHeight(getActivity());

		width = screenWidth;

		// 섬네일 이미지를 한 화면에 5개 보여준다
		// 나눌때 float 으로 둬야 비율에 대한 부동소수점 생김
		thumbnailWidth = (int) (width / VIDEO_THUMBNAILFRAMECOUNT);

		// Height reserved for the 100 dp thumbnail strip.
		int thumbnailHeight = (int) Global.getPixels(getActivity(), 100);

		// The status bar height comes from the platform dimen resource; 0 when that resource is
		// not found.
		int statuBarHeight = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int result = 0;
		if (statuBarHeight > 0) {
			result = getResources().getDimensionPixelSize(statuBarHeight);
		}

		// 최대 높이는 (screen높이 - 썸네일높이 - 상태바 높이) 값보다 클수없다.
		int totalHeight = (int) (screenHeight - thumbnailHeight - result);

		// Example: a 1080 × 1920 screen at density 3 with a 72 px status bar gives 1920 − 300 − 72
		// = 1548, larger than 1080, so the square side stays 1080.
		if (screenWidth > totalHeight) {
			screenWidth = totalHeight;
		}

		// Mutates and returns the view's own LayoutParams, so the cast requires the video view's
		// parent to be a LinearLayout.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mSurfaceView.getLayoutParams();

		layoutParams.width = screenWidth;
		layoutParams.height = screenWidth;

		return layoutParams;

	}

	/**
	 * Same resource lookup as inside the size methods, returning 0 when the dimen is absent.
	 */
	public int getStatusBarHeight() {
		int statuBarHeight = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int result = 0;
		if (statuBarHeight > 0) {
			result = getResources().getDimensionPixelSize(statuBarHeight);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		mPause = false;

		// Forwards the lifecycle to the seek bar and redraws it.
		videoSliceSeekBar.onResume();

		videoSliceSeekBar.invalidate();

	}

	@Override
	public void onPause() {
		mPause = true;
		super.onPause();

		videoSliceSeekBar.onPause();

	}

	private void initVideoView() {
		Log.d("d", "initVideoView()");

		videoView.setVideoPath(path);

		videoView.setOnPreparedListener(this);

		videoView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				Log.d("d", "onError what " + what + " extra " + extra);

				// what 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; only that code cancels, and returning
				// false leaves the error to the VideoView's default handling.
				if (what == 1) {
					setBtnCancelClick();
				}
				return false;
			}
		});

	}

	/**
	 * 비디오 섬네일 생성기
	 * 
	 * @param path
	 * @param duration
	 * @return
	 */

	private ArrayList<ImageView> getFrames(String path, int duration) {

		// Returns null without building anything when detached or for a non-positive duration;
		// thumbNailTask then leaves framesimg null.
		if (mDetatched || duration <= 0)
			return null;

		framesimg = new ArrayList<ImageView>();
		framesimg.clear();

		framesimgLoading = new ArrayList<Boolean>();

		// Integer division gives whole seconds: a 4500 ms video gets 4 full tiles for seconds 0 to
		// 3.
		for (int i = 0; i < duration / VIDEO_THUMBNAILFRAME; i++) {

			ImageView img = new ImageView(getActivity());

			LinearLayout.LayoutParams imglay = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailWidth);

			imglay.setMargins(0, 0, 0, 0);
			img.setLayoutParams(imglay);
			// 이미지의 크기를 맞추기위해서 사용
			img.setPadding(VIDEOREPLAYTHUNBNAILPADDING, VIDEOREPLAYTHUNBNAILPADDING, VIDEOREPLAYTHUNBNAILPADDING,
					VIDEOREPLAYTHUNBNAILPADDING);

			img.setScaleType(ScaleType.CENTER_CROP);

			linearView.addView(img);

			// 기본 이미지를 바인딩
			img.setImageResource(R.drawable.profile_default_movie_icon);

			framesimg.add(img);

			framesimgLoading.add(false);
		}

		temp = duration % VIDEO_THUMBNAILFRAME;

		Log.d("d", "temp" + temp);

		if (temp > 0) {
			ImageView img = new ImageView(getActivity());

			// The partial tile is proportional to the remainder: 500 ms with 216 px tiles and 15
			// px padding gives 216 × 0.5 − 15 = 93 px; a negative width (tiny remainder) means no
			// partial tile.
			LinearLayout.LayoutParams imglay = new LinearLayout.LayoutParams((int) (thumbnailWidth * (temp / 1000.0))
					- VIDEOREPLAYTHUNBNAILPADDING, thumbnailWidth);
			if (imglay.width >= 0) {
				img.setLayoutParams(imglay);

				// 이미지의 크기를 맞추기위해서 사용 imageview padding
				img.setPadding(VIDEOREPLAYTHUNBNAILPADDING, VIDEOREPLAYTHUNBNAILPADDING,
						VIDEOREPLAYTHUNBNAILPADDING, VIDEOREPLAYTHUNBNAILPADDING);

				img.setScaleType(ScaleType.CENTER_CROP);

				linearView.addView(img);

				// 기본 이미지를 바인딩
				img.setImageResource(R.drawable.profile_default_movie_icon);
				framesimg.add(img);
				framesimgLoading.add(false);
			}
		}

		// onPrepared sets the right progress before posting thumbNailTask, so this reads the value
		// already clamped to the video length.
		rightPadding = (VIDEO_PLAYMAXTIME - videoSliceSeekBar.getRightProgress())
				* videoSliceSeekBar.getWidth() / (double) VIDEO_PLAYMAXTIME;

		Log.d("d", "rigntPadding " + rightPadding);

		// Trailing padding tile starts at width 0 and is widened by SeekBarValueChanged; it is
		// always last in framesimg, which is why onProgressUpdate checks i < size − 1.
		imgPaddingView = new ImageView(getActivity());

		LinearLayout.LayoutParams imglay = new LinearLayout.LayoutParams(0, thumbnailWidth);

		imgPaddingView.setLayoutParams(imglay);

		imgPaddingView.setScaleType(ScaleType.CENTER_CROP);

		imgPaddingView.setPadding(VIDEOREPLAYTHUNBNAILPADDING, VIDEOREPLAYTHUNBNAILPADDING,
				VIDEOREPLAYTHUNBNAILPADDING, VIDEOREPLAYTHUNBNAILPADDING);

		linearView.addView(imgPaddingView);

		framesimg.add(imgPaddingView);
		framesimgLoading.add(false);

		// 섬네일 초기화
		videoThumbNail();

		// 0 ~ 7 번째 섬네일을 먼저 불러온다.
		mTask.execute(0, 7);

		return framesimg;

	}

	/**
	 * Only builds the task; callers execute it with an inclusive range of tile indices, e.g.
	 * execute(0, 7) covers tiles 0 through 7.
	 */
	public void videoThumbNail() {

		mTask = new AsyncTask<Integer, Object, Void>() {

			@Override
			protected Void doInBackground(Integer... params) {
				MediaMetadataRetriever media = null;
				try {
					if (isCancelled()) {
						Log.d("d", "isCancelled");
						return null;
					}

					Log.d("d", "videoThumbNail");

					media = new MediaMetadataRetriever();
					media.setDataSource(path);

					Log.d("d", "mTask videoThumbNail");

					Display display = getActivity().getWindowManager().getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);

					// 프레임 길이 VIDEO_THUMBNAILFRAMECOUNT
					width = outMetrics.widthPixels / VIDEO_THUMBNAILFRAMECOUNT
							- videoSliceSeekBar.getThumbPadding();

					int loop = 0;
					// The range is inclusive and may run past the strip; framesimgLoading.get then
					// throws and the empty catch ends the run after the last real tile.
					for (int i = params[0]; i <= params[1]; i++) {

						loop = i;

						if (isCancelled()) {
							Log.d("d", "isCancelled1");
							return null;
						}

						// Tiles already filled, including ones given the default icon after a
						// failed read, are skipped so a run after scrolling only reads new ones.
						if (framesimgLoading.get(loop).equals(true)) {
							continue;
						}

						// getFrameAtTime takes microseconds, hence i × 1000 × 1000 as a long for
						// second i.
						Bitmap bitmap = media.getFrameAtTime((long) i * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

						if (bitmap != null) {
							// In scroll mode the whole frame is scaled into the square tile, so
							// non-square frames are stretched; otherwise the top-left square of
							// side min(width, height) is cut first, e.g. 1080 × 1080 from a 1920 ×
							// 1080 frame.
							if (scrollMode) {

								bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailWidth, true);

							} else {
								int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
								Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, side, side);

								bitmap = Bitmap.createScaledBitmap(bmp, thumbnailWidth, thumbnailWidth, true);

							}

						}

						// Published even when null so the UI thread can mark the tile as done.
						publishProgress(bitmap, loop);

					}

				} catch (Exception e) {
				} finally {
					// The retriever is released on every exit, including cancellation and
					// exceptions.
					if (media != null) {
						try {
							media.release();
						} catch (Exception e) {
						}
					}
				}

				return null;
			}

			// Runs on the UI thread; values are the bitmap (possibly null) and the tile index.
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);

				Log.d("d", "mTaskonProgressUpdate");
				Log.d("d", "onProgressUpdate1");

				int i = (Integer) values[1];

				// A frame that could not be read keeps the default icon and is marked loaded, so
				// later runs do not retry it.
				if (values[0] == null) {
					Log.d("VideoPlayCropFragMent", "onProgressUpdate bitmap null");
					if (i < framesimg.size() - 1 && framesimg.get(i) != null) {
						framesimg.get(i).setImageResource(R.drawable.profile_default_movie_icon);
						framesimgLoading.set(i, true);
					}
				} else {
					Bitmap bitmap = (Bitmap) values[0];

					Log.d("VideoPlayCropFragMent", "onProgressUpdate i " + i);
					Log.d("VideoPlayCropFragMent", "onProgressUpdate framesimg.size() " + framesimg.size());

					// i < size − 1 keeps frames off the trailing padding view.
					if (i < framesimg.size() - 1 && bitmap != null && framesimg.get(i) != null) {
						framesimg.get(i).setImageBitmap(bitmap);

						framesimg.get(i).setScaleType(ScaleType.FIT_XY);
						framesimgLoading.set(i, true);
					}

				}

			};

		};

	}

	private void setVideoViewSize(int mWidth, int mHeight) {

		// 넓이 높이 설정
		// 동영상 사이즈
		// 1. 넓이 높이가 같음 , 정사각형
		// 2. 넓이가 높이보다 큼 , 가로,
		// 3. 넓이가 높이보다 작음 세로

		Log.d("d", "setVideoViewSize mWidth " + mWidth);
		Log.d("d", "setVideoViewSize mHeight " + mHeight);

		// Screen 너비와 높이
		int screenWidth = Global.getScreenWidth(getActivity());
		int screenHeight = Global.getScreenHeight(getActivity());

		// 영상 외 영역(섬네일 목록, 버튼 등)의 높이
		int videoPlayViewPaddingPixels = Global.getPixels(getActivity(), 122.5f) + (int) (screenWidth / 5.0);

		int statuBarHeight = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int result = 0;
		if (statuBarHeight > 0) {
			result = getResources().getDimensionPixelSize(statuBarHeight);
		}

		// Example: 1080 × 1920 at density 3 with a 72 px status bar: about 367 px for 122.5 dp
		// plus 1080 / 5 = 216, then 1920 − 583 − 72 = 1265, so the square side stays 1080.
		int totalHeight = (int) (screenHeight - videoPlayViewPaddingPixels - result);

		if (screenWidth > totalHeight) {
			screenWidth = totalHeight;
		}

		LinearLayout.LayoutParams relativeLayout = (LinearLayout.LayoutParams) videoplaytoplayout.getLayoutParams();

		// The top area is a square of this side; the video inside it is scaled so its short edge
		// fills the side.
		relativeLayout.height = screenWidth;

		videoplaytoplayout.setLayoutParams(relativeLayout);
		// 비율을 계산한다.
		// screenWidth 를 1 라고 설정한다.
		if (mWidth == mHeight) {
			// size of height == size of width
			scrollmode = NONO_MODE;

			videoView.getHolder().setFixedSize(screenWidth, screenWidth);

			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(screenWidth, screenWidth);

			videoView.setLayoutParams(linearParams);

		} else if (mWidth > mHeight) {
			// size of height <= size of width
			scrollmode = HROIZONTALSCROLLVIEW_MODE;

			// Landscape: the height fills the side and the width scales with it, e.g. 1280 × 720
			// with a 1080 side gives rate 1.5 and a 1920 × 1080 view inside a 1080 × 1080
			// horizontal scroll view.
			double mScaleBaseRate = (double) screenWidth / mHeight;
			int changeValue = (int) (mWidth * mScaleBaseRate);

			videoView.getHolder().setFixedSize(changeValue, screenWidth);

			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(changeValue, screenWidth);

			videoView.setLayoutParams(linearParams);

			FrameLayout.LayoutParams scrollViewParams = (FrameLayout.LayoutParams) videohorizontalScrollView
					.getLayoutParams();

			scrollViewParams.width = screenWidth;
			scrollViewParams.height = screenWidth;

			videohorizontalScrollView.setLayoutParams(scrollViewParams);

			// Scrolling is enabled only along the long axis and only in scroll mode.
			if (scrollMode) {
				videoscrollView.setEnableScrolling(false);
				videohorizontalScrollView.setEnableScrolling(true);
			}

		} else if (mWidth < mHeight) {
			// size of height => size of width

			scrollmode = SCROLLVIEW_MODE;

			// Portrait: the width fills the side, e.g. 720 × 1280 becomes 1080 × 1920 inside the
			// vertical scroll view.
			double mScaleBaseRate = (double) screenWidth / mWidth;
			int changeValue = (int) (mHeight * mScaleBaseRate);

			SurfaceHolder hol = videoView.getHolder();
			hol.setFixedSize(screenWidth, changeValue);

			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(screenWidth, changeValue);

			videoView.setLayoutParams(linearParams);

			if (scrollMode) {
				videoscrollView.setEnableScrolling(true);
				videohorizontalScrollView.setEnableScrolling(false);
			}

		}

	}

	/**
	 * 최종 다음 버튼 클릭시 최종 영상 완성
	 */
	public void setOnNextCLick() {

		// A visible overlay means an encode is running, so repeated taps return here.
		if (videoplayblock.getVisibility() == View.VISIBLE)
			return;

		File file = new File(FFMPEGArg.FFMPEG_VIDEO_TEMPFLODER);
		if (!file.exists())
			file.mkdirs();

		file = new File(path);
		if (!file.exists())
			return;

		// The thumbnail task is cancelled before encoding; it is only restarted by scrolling the
		// strip.
		if (mTask != null) {
			mTask.cancel(true);
		}

		// Source size falls back to the player; if either side is still 0 or less, nothing is
		// encoded.
		if (mpPlayer != null && (mMideaWidth <= 0 || mMideaHeight <= 0)) {
			mMideaWidth = mpPlayer.getVideoWidth();
			mMideaHeight = mpPlayer.getVideoHeight();

			if (mMideaWidth <= 0 || mMideaHeight <= 0)
				return;
		} else {

			if (!(mMideaWidth > 0 && mMideaHeight > 0))
				return;
		}

		// The null listener makes the overlay clickable, so it swallows taps until onPostExecute
		// hides it.
		videoplayblock.setVisibility(View.VISIBLE);
		videoplayblock.setOnClickListener(null);

		videoView.pause();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				double mRate = 0;
				int mCrop = 0;
				// Default used for square video: FFmpeg's crop filter with the width set to the
				// input height.
				String cropFilter = "crop=in_h";
				Log.d("d", "videoView.getWidth() [" + videoView.getWidth() + "] videoView.getHeight() ["
						+ videoView.getHeight() + "]");

				if (scrollmode == NONO_MODE) {

					mCrop = videoView.getWidth();

					cropFilter = "crop=in_h";

				} else if (scrollmode == SCROLLVIEW_MODE) {

					mRate = videoscrollView.getScrollY() / width;

					int paddingTop = 0;

					Log.d("d", "mCrop SCROLLVIEW_MODE1");
					Log.d("d", "mCrop mRate" + mRate);

					// 스크롤 위치를 원본 영상 좌표로 환산
					double scaledMaxY = (double) (mMideaWidth * videoscrollView.getScrollY()) / videoscrollView.getHeight();

					// Example: a 1080 × 1920 source with scrollY 300 in a 1000 px tall scroll view
					// gives 1080 × 300 / 1000 = 324, so crop=1080:1080:0:324; rotations 180 and
					// 270 use 1080 − 324 = 756 as the y offset.
					if (mRotate == 0 || mRotate == 90) {
						// 정사각형으로 자른다.
						cropFilter = "crop=" + mMideaWidth + ":" + mMideaWidth + ":" + paddingTop + ":" + (int) scaledMaxY;
					}

					if (mRotate == 180 || mRotate == 270) {
						// 회전된 영상은 반대 방향 기준으로 자른다.
						cropFilter = "crop=" + mMideaWidth + ":" + mMideaWidth + ":" + paddingTop + ":"
								+ (mMideaWidth - (int) scaledMaxY);
					}

					// Crop side in source pixels, later compared with 800 to decide on scaling.
					mCrop = mMideaWidth;

				} else if (scrollmode == HROIZONTALSCROLLVIEW_MODE) {

					Log.d("d",  "mCrop videohorizontalScrollView.getScrollX() "
							+ videohorizontalScrollView.getScrollX());

					int paddingTop = 0;
					int paddingLeft = videohorizontalScrollView.getScrollX();

					// 스크롤 위치를 원본 영상 좌표로 환산
					mRate = (double) (paddingLeft * mMideaHeight) / videohorizontalScrollView.getWidth();

					Log.d("d", "mCrop mRate" + mRate);

					// Example: a 1920 × 1080 source with scrollX 388 in a 1000 px wide scroll view
					// gives 388 × 1080 / 1000 = 419.04, so crop=1080:1080:419:0; rotations 180 and
					// 270 use 1080 − 419 = 661 as x.
					if (mRotate == 0 || mRotate == 90) {
						// 정사각형으로 자른다.
						cropFilter = "crop=" + mMideaHeight + ":" + mMideaHeight + ":" + (int) mRate + ":"
								+ paddingTop;
					}

					if (mRotate == 180 || mRotate == 270) {
						// 회전된 영상은 반대 방향 기준으로 자른다.
						cropFilter = "crop=" + mMideaHeight + ":" + mMideaHeight + ":" + (mMideaHeight - (int) mRate) + ":" + paddingTop;
					}

					mCrop = mMideaHeight;

				}

				Log.d("d", "mCrop " + cropFilter);

				Log.d("d",  "mCrop videohorizontalScrollView.getScrollY() "
						+ videohorizontalScrollView.getScrollY());
				Log.d("d",  "mCrop videohorizontalScrollView.getScrollX() "
						+ videohorizontalScrollView.getScrollX());

				Log.d("d",  "mCrop videoscrollView.getScrollY() " + videoscrollView.getScrollY());
				Log.d("d",  "mCrop videoscrollView.getScrollX() " + videoscrollView.getScrollX());
				Log.d("d",  "mCrop videoscrollView.getScrollX() " + videoscrollView.getScrollX());

				// The same timestamp string replaces spaces in the input path and is passed to
				// createCmd for both FFmpeg commands.
				String r = String.valueOf(System.currentTimeMillis());
				String mPath = path.replace(" ", r);

				FfmpegJob cmd3 = new FfmpegJob();
				// The cut runs from startPos to the right thumb, both converted from ms to
				// seconds, e.g. 1500 and 4000 become 1.5 and 4.0; a crop side above 800 px passes
				// "800x800", a smaller one null.
				cmd3.loadJobCutMode(mPath, FFMPEGArg.FFMPEG_VIDEO_OUTPUTPATH, "experimental", startPos / 1000.0,
						videoSliceSeekBar.getRightProgress() / 1000.0, "mp4",
						cropFilter, "mpeg4", 1250000, 44100, 2,
						(mCrop > 800 ? "800x800" : null), null, null, 30f);

				// FFmpeg.execute runs synchronously here, splitting the command on spaces, so the
				// thumbnail step below sees the finished output.
				FFmpeg.execute(cmd3.createCmd(r), " ");

				try {
					// 완성된 영상에서 전송용 섬네일 이미지 생성
					FfmpegJob cmd2 = new FfmpegJob();
					// The send thumbnail is taken from the encoded output, not the source file.
					cmd2.loadFrameImage(FFMPEGArg.FFMPEG_VIDEO_OUTPUTPATH, FFMPEGArg.FFMPEG_VIDEO_SEND_THUMBNAIL, 1);
					FFmpeg.execute(cmd2.createCmd(r), " ");

					Bitmap bitmap = BitmapFactory.decodeFile(FFMPEGArg.FFMPEG_VIDEO_SEND_THUMBNAIL);
					if (new File(FFMPEGArg.FFMPEG_VIDEO_SEND_THUMBNAIL).exists()) {
						ImageUtils.ProfileImageWriter(bitmap, FFMPEGArg.FFMPEG_VIDEO_SEND_THUMBNAIL, true, true);
					}
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				// Results are dropped once the fragment is detached or destroyed, leaving its
				// views untouched.
				if (mDetatched)
					return;

				if (isDestroy)
					return;

				videoplayblock.setVisibility(View.GONE);

				if (isCancelled()) {
					return;
				}

				File f = new File(FFMPEGArg.FFMPEG_VIDEO_OUTPUTPATH);

				// Success is judged by the output file existing with a non-zero length.
				if (f.exists() && f.length() > 0) {

					callBack.onVideoPathAndThumbnail(FFMPEGArg.FFMPEG_VIDEO_OUTPUTPATH, FFMPEGArg.FFMPEG_VIDEO_SEND_THUMBNAIL);

				} else {

					Toast.makeText(getActivity(),
							getActivity().getResources().getString(R.string.dontalk_profile_video_make_fail),
							Toast.LENGTH_SHORT).show();
				}

				super.onPostExecute(result);
			}
		}.execute();

	}

	/**
	 * 비디오 터치 시 재생 / 일시정지
	 * 
	 * @param event
	 */
	float lastX;
	float lastY;

	/**
	 * Taps toggle playback: ACTION_DOWN stores the position, and ACTION_UP counts as a tap when
	 * the finger moved under 5 px on either axis, e.g. down at (100, 100) and up at (103, 300)
	 * still counts because x moved only 3.
	 */
	private void setVideoViewTouch(MotionEvent event) {

		// Before onPrepared hands over the player, taps do nothing.
		if (mpPlayer == null)
			return;

		final int action = event.getAction();

		Log.d("d", "ACTION LOG " + (action & MotionEvent.ACTION_MASK));

		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_UP: {

			float tempX = event.getX();
			float tempY = event.getY();
			if (Math.abs(lastX - tempX) < 5 || Math.abs(lastY - tempY) < 5) {

				if (videoView.isPlaying()) {

					videoView.pause();
					videoSliceSeekBar.setSliceBlocked(false);
					videoSliceSeekBar.removeVideoStatusThumb();
					btnVideoPlay.setVisibility(View.VISIBLE);

				} else {

					Log.d("d", "isVideoStop " + isVideoStop);

					// true means StateObserver stopped mid-range, so playback resumes where it is;
					// otherwise it restarts from startPos.
					if(isVideoStop) {
						videoView.start();
						videoSliceSeekBar.setSliceBlocked(true);
						videoStateObserver.startVideoProgressObserving();

						Log.d("d", "videoView.getCurrentPosition()  " + videoView.getCurrentPosition());
						btnVideoPlay.setVisibility(View.VISIBLE);
					} else {


						videoSliceSeekBar.videoPlayingProgress(0);


						// After the seek the player's actual position replaces startPos, so
						// StateObserver measures elapsed time from where playback really began.
						mpPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {

							@Override
							public void onSeekComplete(MediaPlayer mp) {
								startPos = mp.getCurrentPosition();
							}
						});


						videoView.start();
						videoSliceSeekBar.setSliceBlocked(true);
						videoStateObserver.startVideoProgressObserving();

						Log.d("d", "videoView.getCurrentPosition()  " + videoView.getCurrentPosition());
						btnVideoPlay.setVisibility(View.VISIBLE);

						// The seek follows start(), so playback begins at the chosen start
						// position.
						videoView.seekTo(startPos);
						videoView.setBackgroundColor(Color.TRANSPARENT);
					}

				}

			}

		}
			break;
		case MotionEvent.ACTION_DOWN: {

			lastX = event.getX();
			lastY = event.getY();

		}
			break;
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();

		// A pending strip build is removed so it cannot run against a detached fragment.
		if (mHandler != null && thumbNailTask != null)
			this.mHandler.removeCallbacks(this.thumbNailTask);

		mDetatched = true;

		loadingView.setVisibility(View.VISIBLE);

	}

	@Override
	public void onAttach(Activity activity) {
		mDetatched = false;
		super.onAttach(activity);
	}

	/**
	 * Nulls the callback after calling it, so onCancel fires at most once from here and onDestroy
	 * skips its own call.
	 */
	void setBtnCancelClick() {
		if (mDetatched)
			return;

		if (callBack != null)
			callBack.onCancel(v);
		callBack = null;
		Log.d("d", "setBtnCancelClick");
	}

	@Override
	public void onClick(View v) {
		// When Global.canClick() returns false the click is dropped.
		if (!Global.canClick())
			return;

		if (v.equals(btnNextFlow)) {

			// 최종 영상 완료
			setOnNextCLick();

		} else if (v.equals(btnVideoPlayCancel)) {

			loadingView.setVisibility(View.VISIBLE);
			if (videoView != null && videoView.isPlaying()) {

				videoView.stopPlayback();

			}
			setBtnCancelClick();
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true for every event keeps the full gesture, including ACTION_UP, coming here
		// and stops the VideoView's own touch handling.
		if (mPause)
			return true;

		if (v.equals(videoView)) {
			setVideoViewTouch(event);
		}

		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		Log.d("d", "onCompletion");

		// Rewinds to the chosen start and moves the progress marker to the 5000 ms end.
		mp.seekTo(startPos);

		videoSliceSeekBar.videoPlayingProgress( VIDEO_PLAYMAXTIME);

	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		if (mDetatched)
			return;

		// 스크롤 모드일 때 영상의 가운데로 스크롤
		LinearLayout scrollChildLayout = (LinearLayout) getView().findViewById(R.id.scrollviewchildlayout);
		// Centres the crop window: e.g. a 1920 px tall child in a 1080 px scroll view gives range
		// 840, scrolled to 420.
		int scrollRangeY = scrollChildLayout.getMeasuredHeight() - videoscrollView.getHeight();
		int scrollRangeX = scrollChildLayout.getMeasuredWidth() - videohorizontalScrollView.getWidth();

		if (scrollMode) {
			videoscrollView.scrollTo(0, scrollRangeY / 2);
			videohorizontalScrollView.scrollTo(scrollRangeX / 2, 0);
		} else {
			videoscrollView.scrollTo(0, 0);
			videohorizontalScrollView.scrollTo(0, 0);
		}

		Log.d("d", "videoView.setOnPreparedListener ");

		videoSliceSeekBar.setSeekBarChangeListener(new SeekBarChangeListener() {
			@Override
			public void SeekBarValueChanged(int leftThumb, int rightThumb) {
				try {
					Log.d("d", "SeekBarValueChanged leftThumb " + leftThumb);
					Log.d("d", "SeekBarValueChanged rightThumb " + rightThumb);

					// Only a moved left thumb seeks the video; a right thumb change only resizes
					// the padding tile.
					if (oldLeftThumb != leftThumb) {
						videoView.seekTo(leftThumb);
					}

					startSeekBarLeftPos = leftThumb;

					Log.d("d", "videoSliceSeekBar.getHeight() " + videoSliceSeekBar.getHeight());

					if (imgPaddingView != null && mp != null && !mPause) {
						// Short video: width = rightPadding + (duration − rightThumb) × barWidth /
						// 5000 + padding; with 3500 ms, a 1000 px bar and rightPadding 300, a
						// right thumb at 3000 gives 300 + 100 + padding.
						if (mp.getDuration() < 5000) {
							double	rigntPaddingTemp = (mp.getDuration() - rightThumb)
									* videoSliceSeekBar.getWidth()/ (double) VIDEO_PLAYMAXTIME;

							Log.d("d", "rigntPaddingTemp " + rigntPaddingTemp);

							LinearLayout.LayoutParams imglay = new LinearLayout.LayoutParams(
									(int) (rightPadding + rigntPaddingTemp + VIDEOREPLAYTHUNBNAILPADDING),
									(int) width);

							imgPaddingView.setLayoutParams(imglay);

						} else {

							// Longer video: width = (5000 − rightThumb) × barWidth / 5000 +
							// padding, e.g. a right thumb at 4000 on a 1000 px bar gives 200 +
							// padding.
							rightPadding = (VIDEO_PLAYMAXTIME - mp.getDuration())
									* videoSliceSeekBar.getWidth() / (double) VIDEO_PLAYMAXTIME;
							double	rigntPaddingTemp = (VIDEO_PLAYMAXTIME - rightThumb)
									* videoSliceSeekBar.getWidth()/ (double) VIDEO_PLAYMAXTIME;

							Log.d("d", "rigntPaddingTemp " + rigntPaddingTemp);

							LinearLayout.LayoutParams imglay = new LinearLayout.LayoutParams(
									(int) ( rigntPaddingTemp + VIDEOREPLAYTHUNBNAILPADDING),
									(int) width);

							imgPaddingView.setLayoutParams(imglay);

						}

					}

					oldLeftThumb = leftThumb;

				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onTouch() {

				// Touching the seek bar pauses and clears isVideoStop, so the next tap restarts
				// from startPos.
				if (videoView.isPlaying()) {
					videoView.pause();
					videoSliceSeekBar.setSliceBlocked(false);
					videoSliceSeekBar.removeVideoStatusThumb();
					btnVideoPlay.setVisibility(View.VISIBLE);

				}
				isVideoStop = false;

				videoSliceSeekBar.videoPlayingProgress(0);

			}

			@Override
			public void onMinDiffPixelsNoti() {
				// 최소 시간 안내 문구를 1초 동안 보여준다

				RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				// Placed at 40% of the screen width less 26 dp, and 27 dp above the bottom of the
				// top area.
				lay.setMargins((int)(Global.getScreenWidth(getActivity()) * 0.4
								- Global.getPixels(getActivity(), 26)),
						videoplaytoplayout.getMeasuredHeight()
								- Global.getPixels(getActivity(), 27), 0, 0);

				lay.addRule(RelativeLayout.ALIGN_BOTTOM);

				mMinTimeNotiTextView.setLayoutParams(lay);

				mMinTimeNotiTextView.setVisibility(View.VISIBLE);

				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {

					public void run() {
						mMinTimeNotiTextView.setVisibility(View.GONE);
					}
				}, 1000L);

			}
		});

		mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// Source size recorded for the crop filter in setOnNextCLick.
				mMideaWidth = mp.getVideoWidth();
				mMideaHeight = mp.getVideoHeight();
			}
		});

		// On Jelly Bean and later the player starts muted so a first frame is rendered; onInfo
		// pauses and restores the volume when MEDIA_INFO_VIDEO_RENDERING_START arrives.
		if (Utils.hasJellyBean()) {
			mp.setOnInfoListener(new OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {

					// 첫 프레임이 렌더링되면 일시정지하고 볼륨을 되돌린다
					if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
						if (!mPrepared) {
							mp.pause();
							mp.setVolume(1, 1);

							mPrepared = true;
						}
					}

					return false;
				}

			});

			mp.setVolume(0, 0);
			mp.start();

			// Reset after start(); the rendering callback arrives later on the main thread, so it
			// sees false.
			mPrepared = false;
		}

		mp.seekTo(startPos);

		videoSliceSeekBar.videoPlayingProgress(0);

		Log.d("d", "mp.getDuration() " + mp.getDuration());
		Log.d("d", "mp.getVideoHeight() " + mp.getVideoHeight());
		Log.d("d", "mp.getVideoWidth() " + mp.getVideoWidth());

		// Under 2000 ms pops the back stack instead of calling onCancel.
		if (mp.getDuration() < VIDEO_PLAYMINTIME) {

			Toast.makeText(getActivity(), getResources().getString(R.string.dontalk_profile_limittime),
					Toast.LENGTH_SHORT).show();
			getFragmentManager().popBackStack();

			return;
		}

		videoSliceSeekBar.setMaxValue(VIDEO_PLAYMAXTIME);

		// 최대가 5000 이지만 , 동영상이 그보다 짧으면 duration 까지만 선택 가능

		if (VIDEO_PLAYMAXTIME > mp.getDuration()) {
			Log.d("D", "VIDEO_PLAYMAXTIME > mp.getDuration()");

			// A right thumb at 0 or 5000 is treated as untouched and set to the smaller of
			// duration and 5000, e.g. 3500 for a 3500 ms video; any other value is kept.
			if (videoSliceSeekBar.getRightProgress() == 0
					|| videoSliceSeekBar.getRightProgress() == VIDEO_PLAYMAXTIME) {
				videoSliceSeekBar.setRightProgress(mp.getDuration());
				videoSliceSeekBar.limitedScrollY(mp.getDuration());

			} else
				videoSliceSeekBar.setRightProgress(videoSliceSeekBar.getRightProgress());

		} else {

			if (videoSliceSeekBar.getRightProgress() == 0
					|| videoSliceSeekBar.getRightProgress() == VIDEO_PLAYMAXTIME) {
				videoSliceSeekBar.setRightProgress(VIDEO_PLAYMAXTIME);
				videoSliceSeekBar.limitedScrollY(VIDEO_PLAYMAXTIME);

			} else
				videoSliceSeekBar.setRightProgress(videoSliceSeekBar.getRightProgress());
		}

		videoSliceSeekBar.setLeftProgress(0);

		videoSliceSeekBar.setProgressMinDiff(VIDEO_PLAYMINTIME);

		videoSliceSeekBar.onWindowFocusChanged(true);

		// Handed over only after the checks, so touch and strip handlers stay inactive for
		// rejected videos.
		mpPlayer = mp;

		final int finalDuration = mp.getDuration();

		// Posted so it runs after onPrepared returns; the null check builds the strip once per
		// fragment.
		thumbNailTask = new Runnable() {

			@Override
			public void run() {

				loadingView.setVisibility(View.GONE);

				if (framesimg == null)
					framesimg = getFrames(FFMPEGArg.FFMPEG_VIDEO_INPUTPATH, finalDuration);

			}
		};

		mHandler.post(thumbNailTask);

		videoplaymainlayout.setVisibility(View.VISIBLE);

		v.setVisibility(View.VISIBLE);

		callBack.loadingComplete();

		// The counter grows on every prepared load in that mode, while the toast shows only below
		// 3, so each hint appears on the first three loads; the horizontal mode is checked first.
		if (mPause == false) {
			if (scrollMode) {
				if (videohorizontalScrollView.isEnableScrolling()) {
					SharedPreferences prefs = getActivity().getSharedPreferences("dontalk", 0);
					int mShowCount = 0;
					mShowCount = prefs.getInt("VIDEO_HROIZONTALSCROLLVIEW_MODE_NOTI_COUNT", 0);
					if (mShowCount < 3)
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.dontalk_horizontalvideoscroll_information),
								Toast.LENGTH_SHORT).show();

					Editor e = prefs.edit();
					e.putInt("VIDEO_HROIZONTALSCROLLVIEW_MODE_NOTI_COUNT", ++mShowCount);
					e.commit();

				} else if (videoscrollView.isEnableScrolling()) {

					SharedPreferences prefs = getActivity().getSharedPreferences("dontalk", 0);
					int mShowCount = 0;
					mShowCount = prefs.getInt("VIDEO_SCROLLVIEW_MODE_NOTI_COUNT", 0);
					if (mShowCount < 3)
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.dontalk_videoscroll_information),
								Toast.LENGTH_SHORT).show();

					Editor e = prefs.edit();
					e.putInt("VIDEO_SCROLLVIEW_MODE_NOTI_COUNT", ++mShowCount);
					e.commit();
				}
			}
		}

		this.scrollView.setScrollViewListener(new ScrollViewListener() {

			int lastPos = -1;

			@Override
			public void onScrollChanged(ObservableScrollView observableScrollView, int x, int y, int oldx, int oldy) {

				// mTask 와 플레이어가 준비되기 전에는 무시
				if (mTask == null || mpPlayer == null) {
					return;
				}

				if (videoView.isPlaying()) {

					videoView.pause();
					videoSliceSeekBar.setSliceBlocked(false);
					videoSliceSeekBar.removeVideoStatusThumb();
					btnVideoPlay.setVisibility(View.VISIBLE);
				}

				videoSliceSeekBar.videoPlayingProgress(0);

				Log.d("d", "scrollView x" + x);
				Log.d("d", "scrollView y" + y);

				// 섬네일 스크롤 위치로 시작 위치 결정
				seek = (double) scrollView.getScrollX() / width * 1000;

				// Example with width 200: scrollX 500 gives seek 2500 ms and tile index 2.
				startPos = (int) seek;

				int pos = (int) ((double) (scrollView.getScrollX()) / width);

				// Seeks only on crossing a tile boundary, or when scrolled back to x 0.
				if (oldPos != pos) {
					videoView.seekTo((int) seek);
					oldPos = pos;
				} else {

					if (x == 0)
						videoView.seekTo(0);
				}

				// A new tile index cancels the old loader and starts a fresh one for tiles pos to
				// pos + 7, since an AsyncTask cannot be executed twice.
				if (lastPos != pos) {
					mTask.cancel(true);

					videoThumbNail();

					mTask.execute(pos, pos + 7);
					lastPos = pos;
				}

				isVideoStop = false;


			}

		});

	}

	/**
	 * Handler bound to the looper of the thread that builds the fragment; each message checks
	 * playback and either schedules the next check after 50 ms or stops at the right thumb.
	 */
	private class StateObserver extends Handler {
		/**
		 * Keeps repeated start calls from queueing parallel polling chains.
		 */
		private boolean alreadyStarted = false;

		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Cleared on each tick so the reposted observerWork can start the next one.
			alreadyStarted = false;
			btnVideoPlay.setVisibility(View.GONE);
			// Example: startPos 3000, left thumb 500, right thumb 4000: at position 6400, 3400 +
			// 500 = 3900 keeps polling; at 6500 it reaches 4000 and stops.
			if (videoView.isPlaying()
					&& (videoView.getCurrentPosition() - startPos) + startSeekBarLeftPos < videoSliceSeekBar
							.getRightProgress()) {

				postDelayed(observerWork, 50);

				videoSliceSeekBar.videoPlayingProgress(videoView.getCurrentPosition() - startPos
						+ startSeekBarLeftPos);

			} else {

				// Stopping at or past the right thumb makes the next tap restart; stopping
				// earlier, such as after a pause, lets it resume.
				if ((videoView.getCurrentPosition() - startPos) + startSeekBarLeftPos >= videoSliceSeekBar
						.getRightProgress()) {
					isVideoStop = false;
				} else {
					isVideoStop = true;
				}



				btnVideoPlay.setVisibility(View.VISIBLE);
				videoSliceSeekBar.setSliceBlocked(false);
				videoSliceSeekBar.removeVideoStatusThumb();

				if (videoView.isPlaying()) {
					videoView.pause();
				}

			}
		}
	}

}
