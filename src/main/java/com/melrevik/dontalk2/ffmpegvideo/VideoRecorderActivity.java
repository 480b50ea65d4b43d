/*
 * Records a short clip made of several press-and-hold segments, up to 5000 ms in total, then
 * stitches them into one MP4 and hands it to VideoPlayCropFragMent. Holding the record view starts
 * a MediaRecorder on the open Camera writing segment N to FFMPEG_VIDEO_TEMPPATH formatted with N.
 * Releasing it stops the recorder, and mediaScaning measures the kept segments to recompute the
 * recorded total and the time left. pathList, mCurrentVideoIndex, tempTime and limitTime are the
 * shared state: after each scan mCurrentVideoIndex equals pathList.size() and limitTime is 5000
 * minus the summed durations. The camera is opened from surfaceCreated, released on pause, on
 * surface loss and before the crop fragment, and reopened when that fragment is cancelled. On
 * completion doMerge appends the segments' tracks on a background task, and the fragment's
 * callback returns the final path and thumbnail as the activity result.
 */
package com.melrevik.dontalk2.ffmpegvideo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.ffmpeg.FFMPEGArg;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionManager;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("CutPasteId")
@SuppressWarnings("deprecation")
public class VideoRecorderActivity extends BaseFragmentActivity implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, OnClickListener {

	static final String TAG = "VideoRecorderActivity";

	private final int VIDEORECODING_MINTIME = 2000; //videoRecoding의 최소시간
	private final int VIDEORECODING_MAXTIME = 5000; //videoRecoding의 최대시간

	/**
	 * Frame rate and bit rate are applied only on top of a CamcorderProfile in start(); the bit
	 * rate is lowered there by 1750000, giving 1250000 bits per second.
	 */
	private final int VIDEORECODING_FRAMERATE = 30;
	private final int VIDEORECODING_ENCODINGBITTATE = 3000000;
	private final int VIDEORECODING_ORIENTATIONHINT = 90; //videoRecoding하는 모습과 같게 해주기 위한 값
	private final int VIDEORECODING_ORIENTATIONHINT_FRONT_CAMERA = 270; //전면카메라 videoRecoding하는 모습과 같게 해주기 위한 값
	
	private final int VIDEORECODING_SIZE = 640;
	private final int VIDEORECODING_WIDTH = 720; //비디오/프리뷰 크기를 고를 때 허용하는 최대 높이

	/**켐코더 재생 컴포넌트**/
	private SurfaceView	myVideoView;

	/**켐코더 녹화 관련**/
	MediaRecorder	mediaRecorder;	/**미디어 리코더**/
	/**
	 * Draws recorded progress against VIDEORECODING_MAXTIME and keeps one stop line per kept
	 * segment; addStopLine and deleteStopLine are called as pathList grows and shrinks.
	 */
	VideoRecodeSliceSeekBar  progressBar;
	private Button		btn_Cameara_Point;	/**카메라 전면/후면 교체**/
	private Button		btn_cameraflash;		/**플래쉬**/
	private Button		btn_Delete;					/**녹화 삭제**/
	private View 	complete;	/**녹화 완료**/
	/**
	 * Press-and-hold record control; its touch listener in onCreate starts and stops each segment,
	 * and it stays disabled after release until progressHandler or frist_RecodigFileHandler
	 * enables it again.
	 */
	private View 	rec;	/**녹화 버튼**/
	
	private LinearLayout controlLayout;
	private TextView camera_notice;
	/** end **/

	/**화면전환할때 나타나는 layout view**/
	private View loading_View;

	private Button btn_VideoRecoder_Cancel; //취소 버튼

	SurfaceHolder surfaceHolder;	/**녹화시 화면 비춰줌**/
	/**
	 * Opened in startCamera and released in onPause, surfaceDestroyed, onDestroy, the camera
	 * switch and before the crop fragment is shown; null means no camera is held, and startCamera
	 * does nothing while it is non-null.
	 */
	Camera mCamera;	/**카메라 변수**/

	//다음화면으로 넘어가기 위해 설정
	VideoPlayCropFragMent videoPlayCropFragMent;

	/**
	 * Main-thread handler that drives mUpdateTimeTask every 50 ms while a segment records.
	 */
	Handler mHandler;

	private int width; //디스플레이 크기
	int numberOfCameras; //카메라 화면 수
	/**
	 * Set in onCreate to the last camera index whose facing is back; stays 0 when none is found.
	 */
	int defaultCameraId; //디폴트값인 후면 카메라 번호

	private CamcorderProfile camcorderProfile;

	/**
	 * Number of consecutive failed network checks on completion after which the activity finishes.
	 */
	public static final int MAX_NETWORK_CHECK_COUNT = 3;

	/**
	 * Background merge started by setBtnCompleteClick, kept so the cancel button and onDestroy can
	 * cancel it.
	 */
	AsyncTask<Void, Void, Void> task = null;

	//카메라에서 녹화된 비디오를 이어붙이고 프로그레스 바 장식 하기위한 핸들러들
	public Handler progressHandler = new Handler() {
		// Receives the result of each mediaScaning: what is the total recorded milliseconds, arg1
		// is 0 when a new segment was kept and 100 when none was, arg2 is the segment count. A
		// stop line and the delete button appear only for a kept segment with a count above zero.
		// This is also where isVideoRecoding is cleared after a released segment, which unblocks
		// the next ACTION_DOWN and the delete, switch, complete and cancel buttons.
		@Override
		public void handleMessage(Message msg) {
			setProgress(msg.what, VIDEORECODING_MAXTIME);
			Log.d("d", "msg.arg1 "+msg.arg1);
			Log.d("d", "msg.arg2 "+msg.arg2);
			if(msg.arg1 == 0) {
				if(msg.arg2 != 0) {
					progressBar.addStopLine();
					btn_Delete.setVisibility(View.VISIBLE);
				}
			}
			
			if(!rec.isEnabled()) {
				rec.setEnabled(true);
			}
			
			isVideoRecoding = false;
		}
	};
	/**
	 * Resets the screen to the no-segment state: camera switch enabled, delete hidden, progress at
	 * zero and the full 5000 ms available; mediaScaning sends it whenever mCurrentVideoIndex ends
	 * at 0.
	 */
	public Handler frist_RecodigFileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			btn_Cameara_Point.setBackgroundResource(R.drawable.camera_icon_view);
			btn_Cameara_Point.setEnabled(true);
			btn_Delete.setVisibility(View.GONE);
			setProgress(0, VIDEORECODING_MAXTIME);
			tempTime = 0;
			limitTime = VIDEORECODING_MAXTIME;
			
			if(!rec.isEnabled()) {
				rec.setEnabled(true);
			}		
		}
	};

	/**
	 * Created on first use and reused by mediaScaning when a touch ends with no segment saved.
	 */
	Toast mRecordGuideToast = null;

	/**
	 * Kept so that limitTime plus tempTime equals VIDEORECODING_MAXTIME after each scan; limitTime
	 * becomes the next segment's max duration in start().
	 */
	int limitTime = VIDEORECODING_MAXTIME; //limitTime 남은시간
	private int tempTime = 0; //녹화된 총 시간
	/**
	 * True only between starting a segment and the first tick of mUpdateTimeTask, so that tick
	 * restarts the clock.
	 */
	private boolean isStartRecodingProgress = false;
	/**
	 * Adds wall-clock time since the previous tick to tempTime and redraws the bar, rescheduling
	 * itself every 50 ms while isVideoRecoding holds. The first tick after a start resets
	 * startTime, so the start delay is not counted: starting at t=0 and ticking at 300 adds 0, the
	 * tick at 350 adds 50. mediaScaning later replaces tempTime with the measured file durations.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {		
		@Override
		public void run() {
			if(isStartRecodingProgress) {
				startTime = System.currentTimeMillis();
			}
			
			isStartRecodingProgress = false;

			long now = System.currentTimeMillis();
			tempTime += (now - startTime);
			startTime = now;	

			setProgress(tempTime, VIDEORECODING_MAXTIME);

			if(isVideoRecoding) mHandler.postDelayed(this, 50);
		}
	};

	/**
	 * Set in onDestroy; the surface callbacks, the crop fragment callbacks and the cancel button
	 * check it and return early.
	 */
	private boolean mDestroyed = false;
	/**
	 * Guards setBtnCompleteClick against a second run while a merge or the crop fragment is in
	 * progress; cleared when a network check fails, when the fragment is cancelled and in
	 * onResume.
	 */
	private boolean isComplete = false;
	private long startTime;
	/**
	 * Busy indicator shown while doMerge runs.
	 */
	View mProgressBar;

	/**
	 * Recording size passed to the recorder only when no CamcorderProfile is available; set in
	 * startCamera.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	
	/**
	 * Chosen preview size in the camera's landscape orientation; setting() uses its ratio to size
	 * the portrait preview view, and 0 leaves the view's layout size as it is.
	 */
	private int mVideoPreviewWidth = 0;
	private int mVideoPreviewHeight = 0;

	/**
	 * Paths of kept segments in recording order; entry i is the temp path formatted with i,
	 * because each new segment is written at index pathList.size() and only the last one can be
	 * deleted.
	 */
	ArrayList<String> pathList = new ArrayList<String>();

	/**
	 * Camera facing in use, 0 for back and 1 for front as in CameraInfo; it is also passed as the
	 * camera id to CamcorderProfile.
	 */
	int mCameraInfo = 0;

	/**
	 * Set once the recorder reports max duration; blocks new presses until a segment is deleted.
	 */
	private boolean islimitRocoing = false;
	/**
	 * True from a successful start until the segment ends; blocks camera switching, deleting,
	 * completing and cancelling.
	 */
	private boolean isVideoRecoding = false;

	/**
	 * Index of the next segment file; equals pathList.size() after every scan or delete.
	 */
	int mCurrentVideoIndex = 0;

	/**
	 * True while the crop fragment is shown, so onResume does not reopen the camera behind it.
	 */
	private boolean isMovetoVideoPlayCropFragMent = false;
	
	/**
	 * Consecutive failed network checks, shared by the complete button and the crop fragment's
	 * callback.
	 */
	int networkCheckCount = 0;
	
	/**
	 * Builds the screen, clears leftover segments, sizes the preview area and wires the buttons;
	 * the camera itself is opened later from surfaceCreated, once onResume has registered the
	 * surface callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_recoderview);
		mProgressBar = findViewById(R.id.custom_progressbar);

		//이전에 녹화하고 지워지지 않은 영상들을 전부 지워준다.
		Utils.deleteDirectory(new File(FFMPEGArg.FFMPEG_VIDEO_TEMPFLODER));

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		// width has to be set before init(), which uses it for the notice margin.
		width = outMetrics.widthPixels; 

		init();

		mHandler = new Handler();

		// This recorder is replaced in start(), whose stopVideo call releases it first.
		mediaRecorder = new MediaRecorder();

		//여기서 비디오 레이아웃 비트맵 size를 재정비해준다.
		setting();

		progressBar.setMaxValue(VIDEORECODING_MAXTIME);
	
		btn_cameraflash.setOnClickListener(this);
		btn_Cameara_Point.setOnClickListener(this);
		btn_Delete.setOnClickListener(this);
		complete.setOnClickListener(this);
		btn_VideoRecoder_Cancel.setOnClickListener(this);

		numberOfCameras = Camera.getNumberOfCameras();
		if(numberOfCameras < 2) { //카메라가 한개일 때 카메라 전환 버튼 를 안보이게 한다.
			btn_Cameara_Point.setVisibility(View.INVISIBLE);
		}

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
				Log.d("d", "defaultCameraId "+defaultCameraId);
			}
		}
		
		//녹화 버튼 터치 처리
		rec.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer index bits so only the action code is compared.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				Log.d("d", "ACTION LOG "+action);
				switch(action) {
				case MotionEvent.ACTION_DOWN:
					Log.d("d", "ACTION_DOWN");
					if(islimitRocoing) {
						timeOverToast();
						return false;
					}
					
					if(limitTime <= 0) {
						timeOverToast();
						return false;
					}
										
					if(isVideoRecoding) {
						return false;
					}else {
						rec.setBackgroundResource(R.drawable.camera_movie_icon_touch);		
						
						//touch_up과 동시 동작으로 인해 막아준다.
						if(!isVideoRecoding) {							
							// Drops any tick still queued from a previous segment before the clock
							// restarts.
							mHandler.removeCallbacks(mUpdateTimeTask);
							
							// The new segment is written at index mCurrentVideoIndex, right after
							// the kept ones.
							boolean start = start(mCurrentVideoIndex);
							if(start){
								btn_Cameara_Point.setBackgroundResource(R.drawable.camera_icon_view_touch);
								btn_Cameara_Point.setEnabled(false);
								startTime = System.currentTimeMillis();
								isStartRecodingProgress = true;
								// The first tick resets startTime, so only time after this delay
								// is counted.
								if(android.os.Build.VERSION.SDK_INT >= 14){
									mHandler.postDelayed(mUpdateTimeTask, 300);
								}else{
									mHandler.postDelayed(mUpdateTimeTask, 0);
								}
								
								isVideoRecoding = true;								
							}else {
								// A failed start is handled like a release: code 300 stops and
								// rescans, and when the scan finds no duration its arg1 100
								// message clears the recording state and re-enables rec.
								onInfo(mediaRecorder, 300, 0);
							}
						}else {
							rec.setBackgroundResource(R.drawable.camera_movie_icon);
							releaseMediaRecorder();
							mHandler.removeCallbacks(mUpdateTimeTask);
							isVideoRecoding = true;
						}
					}		
					break;

				// ACTION_UP has no break and falls through, so lifting and cancelling both stop
				// the segment.
				case MotionEvent.ACTION_UP :
					Log.d("d", "ACTION_UP");
				case MotionEvent.ACTION_CANCEL :
					Log.d("d", "ACTION_CANCEL");
					if(isVideoRecoding) {			
						// The rescan posts its message before rec is disabled here, but the
						// handler runs later, so rec ends up enabled again after the message is
						// handled.
						onInfo(mediaRecorder, 300, 0);						
						v.setEnabled(false);
					}
					break;
				}
				return true;
				}			
		});		
	}
	//녹화불가능
	private void timeOverToast() {
		Toast toast = Toast.makeText(VideoRecorderActivity.this, getResources().getString(R.string.dontalk_videoroder_timeover), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER , 0, Global.getPixels(VideoRecorderActivity.this, 60));
		toast.show();
	}
	/**
	 * Looks up the views and positions the notice; its left margin is 40% of width minus
	 * camera_notice_forword_width, so width must already be set.
	 */
	public void init(){				
		loading_View = (View) findViewById(R.id.loading_View);
		myVideoView = (SurfaceView) findViewById(R.id.videoRecodeview);
		progressBar = (VideoRecodeSliceSeekBar)findViewById(R.id.video_recoderview_progressbar); 
		progressBar.setVisibility(View.VISIBLE);
		btn_cameraflash = (Button)findViewById(R.id.btn_cameraflash);
		btn_Cameara_Point = (Button)findViewById(R.id.btn_camera_point);
		btn_Delete = (Button)findViewById(R.id.btn_delete);
		complete = (View)findViewById(R.id.videoRocderComplete);
		rec = (View)findViewById(R.id.video_recode_rec);
		controlLayout = (LinearLayout)findViewById(R.id.video_controlLayout);
		
		btn_VideoRecoder_Cancel = (Button)findViewById(R.id.btn_videoRecoder_cancel);
		camera_notice = (TextView)findViewById(R.id.camera_notice);
		
		camera_notice.setVisibility(View.GONE);
		LayoutParams params = (LayoutParams) camera_notice.getLayoutParams();
		params.leftMargin = (int) (width*0.4 - getResources().getDimension(R.dimen.camera_notice_forword_width));
		blackView = (View)findViewById(R.id.blackView);
	}

	/**
	 * Releases the recorder and locks the camera back to this activity so preview and parameter
	 * calls work again; with no recorder the camera is left alone, and nulling the field makes
	 * later calls no-ops.
	 */
	private void releaseMediaRecorder() {		
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
			
			if(mCamera != null) {
				mCamera.lock();
			}
		}
	}

	public void setProgress(int progress, int max){
		progressBar.setProgress(progress, max);
	}

	/**
	 * Unlike releaseMediaRecorder this resets before releasing and does not relock the camera;
	 * start() does its own lock and unlock afterwards. On failure the exception is logged and the
	 * field stays set.
	 */
	public void stopVideo(){
		if (mediaRecorder != null) {
			try{
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
			}catch (Exception e){
				Log.d("d", "Stop Fail");
			}
		}		
	}

	//경로를 기반으로 재생 시간을 구하는 함수 ex) "/sdcard/hello.mp4"
	private int getMediaDurationTime(String path){
		// Returns 0 below API 10, for a missing file, or on any read or parse failure;
		// mediaScaning treats 0 as no segment saved.
		if(Build.VERSION.SDK_INT < 10){ 
			return 0; 
		}
		File file = new File(path);
		if(!file.exists()){ 
			return 0; 
		}

		int timeInMillisec = 0;
		try{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			FileInputStream   inputStream = new FileInputStream(file);
			retriever.setDataSource(inputStream.getFD());
			inputStream.close();
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			timeInMillisec = Integer.parseInt( time );
		}catch(Exception e){ 
			e.printStackTrace(); 
		}

		return timeInMillisec;
	}

	//uri를 기반으로 재생 시간을 구하는 함수 ex) Uri uri = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.file3);
	private int getMediaDurationTime(Uri uri){
		// API 10 and above read the duration from metadata; older releases create a MediaPlayer
		// and read getDuration. Any failure gives 0.
		if(Build.VERSION.SDK_INT >= 10){ 
			try{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(VideoRecorderActivity.this, uri);
				String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				return Integer.parseInt( time );					
			}catch(Exception e){
				e.printStackTrace(); 
			}
		}else { 
			try{ 
				Log.d("d", "uri "+uri);
				MediaPlayer mp = MediaPlayer.create(VideoRecorderActivity.this, uri);
				Log.d("d", "mp "+mp);
				if(mp == null){
					return 0; 
				} 
				int duration = mp.getDuration();
				Log.d("d", "duration "+duration);
				mp.release();
				return duration;
			}catch(Exception e){
				Log.d("d", "getMediaDurationTime Exception"+e);
			}
		}		
		return 0; 
	}

	/**
	 * Sizes the preview view to the largest width that fits the free height, then places the
	 * controls below a square of that side. The preview is landscape shown rotated 90°, so the
	 * preview's width maps to the view's height: a 640x480 preview with rWidth 1080 gives a
	 * 1080x1440 view. From onCreate no preview size is known yet, so only the controls move;
	 * startCamera calls it again once a size is picked.
	 */
	public void setting(){
		try{
			int rWidth = 0;
			int rHeight = 0;
			rWidth = Global.getScreenWidth(VideoRecorderActivity.this);
			rHeight = Global.getScreenHeight(VideoRecorderActivity.this);
			int screenHeight = rHeight;

			//카메라 레이아웃과 seekBar 높이를 제외한 실제적으로 이미지가 보여지는 영역 부분
			rHeight = rHeight - (getResources().getDimensionPixelSize(R.dimen.seekbar_width)
					+getResources().getDimensionPixelSize(R.dimen.camera_recoder_height)
					+getResources().getDimensionPixelSize(R.dimen.camera_recoder_bottom)
					+Global.getPixels(VideoRecorderActivity.this, 10));

			// The status bar height comes from the platform dimen resource and stays 0 when it is
			// not found.
			int statusBarHeight = 0;
			int sHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (sHeightId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(sHeightId);
			}

			rHeight-= statusBarHeight;

			// Clamps so the square of side rWidth fits the free height.
			if(rWidth > rHeight) rWidth = rHeight;
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) myVideoView.getLayoutParams();
			if(mVideoPreviewWidth > 0){
				params.width = rWidth;
				params.height = (mVideoPreviewWidth*rWidth)/mVideoPreviewHeight;
			}
			
			myVideoView.setLayoutParams(params);
			
			LayoutParams controlParams = (LayoutParams) controlLayout.getLayoutParams();
			// Controls start rWidth from the top of their parent, just below the square.
			controlParams.topMargin = rWidth;
			
			LayoutParams camera_notice_params = (LayoutParams) camera_notice.getLayoutParams();
			camera_notice_params.bottomMargin = screenHeight - rWidth - statusBarHeight;
			
		}catch (IllegalStateException e){
			e.printStackTrace();
		}

	}

	/**
	 * Checks the file at mCurrentVideoIndex after a segment stops, on resume and on max duration.
	 * A file with no readable duration is dropped and totals are recomputed from pathList (arg1
	 * 100); otherwise it is appended and totals include it (arg1 0). Example: kept 1500 and 1200
	 * ms plus a new 900 ms file gives tempTime 3600, limitTime 1400 and mCurrentVideoIndex 3.
	 * isTouch shows the guide toast only for a dropped segment.
	 */
	public void mediaScaning(boolean isTouch){
		String path = String.format(FFMPEGArg.FFMPEG_VIDEO_TEMPPATH, mCurrentVideoIndex);

		Log.d("d", "onScanCompleted start");

		if(getMediaDurationTime(path) == 0) {
			Log.d("d", "onScanCompleted start1");
			int deleleTime = 0;
			for(int i = 0; i < pathList.size(); i++) {
				deleleTime += getMediaDurationTime(pathList.get(i));				
			}			

			limitTime = VIDEORECODING_MAXTIME - deleleTime;		
			tempTime = deleleTime;

			progressHandler.sendMessage(progressHandler.obtainMessage(deleleTime, 100, pathList.size()));
			mCurrentVideoIndex = pathList.size();

			if(isTouch){
				if (mRecordGuideToast == null) {
					mRecordGuideToast = Toast.makeText(this, getString(R.string.dontalk_profile_video_record_toast), Toast.LENGTH_SHORT);
				}
				mRecordGuideToast.show();
			}
			
		}else {
			File file = new File(path);						
			// If the file is gone here, nothing changes and no progress message is sent.
			if(file.exists()) {
				Log.d("d", "onScanCompleted start2");
				pathList.add(path);
				int deleleTime = 0;
				for(int i = 0; i < pathList.size(); i++) {
					int temp = getMediaDurationTime(pathList.get(i));
					Log.d("d", "deleleTime "+temp);
					deleleTime += temp;				
				}			

				limitTime = VIDEORECODING_MAXTIME - deleleTime;							
				tempTime = deleleTime;

				progressHandler.sendMessage(progressHandler.obtainMessage(deleleTime, 0, pathList.size()));
				mCurrentVideoIndex = pathList.size();				

			}
		}

		// With no kept segments the reset handler runs too, queued on the main thread after any
		// progress message.
		if(mCurrentVideoIndex == 0) {
			Log.d("d", "onScanCompleted start3");
			frist_RecodigFileHandler.sendMessage(frist_RecodigFileHandler.obtainMessage());
		}
	}

	/**
	 * Prepares a fresh MediaRecorder on the open camera and starts writing segment videoPathIndex,
	 * returning false on any failure so the caller treats it as an ended segment. A stale file at
	 * that index is deleted first. The max duration is the time left: with 3200 ms kept, limitTime
	 * is 1800 and this segment stops at 1800 ms with MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
	 * Needs mCamera and surfaceHolder to be set.
	 */
	@SuppressLint("NewApi")
	private boolean start(int videoPathIndex){	
		try {
			File file = new File(FFMPEGArg.FFMPEG_VIDEO_TEMPFLODER);
			if (file != null && !file.exists())
				file.mkdirs();

			String outputPath = String.format(FFMPEGArg.FFMPEG_VIDEO_TEMPPATH, videoPathIndex);
		
			try {
				File deleteFile = new File(outputPath);
				deleteFile.delete();		
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			Log.d("d", "outputPath "+outputPath);
		
			// Releases the recorder from onCreate or a previous segment before a new one is built.
			stopVideo();

			mediaRecorder = new MediaRecorder();

			mediaRecorder.reset();

			// Preview stops and the camera is unlocked so MediaRecorder can take it over;
			// releaseMediaRecorder locks it back.
			mCamera.stopPreview();
			mCamera.lock();
			mCamera.unlock();

			mediaRecorder.setCamera(mCamera);

			//camcorderProfile 필요
			CamcorderProfile tempProfile = null;
			// Best profile for mCameraInfo: 720p, else 480p, else low quality; below Honeycomb no
			// profile is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (CamcorderProfile.hasProfile(mCameraInfo, CamcorderProfile.QUALITY_720P)) {
					tempProfile = CamcorderProfile.get(mCameraInfo, CamcorderProfile.QUALITY_720P);
				}else {
					if (CamcorderProfile.hasProfile(mCameraInfo, CamcorderProfile.QUALITY_480P)) {
						tempProfile = CamcorderProfile.get(mCameraInfo, CamcorderProfile.QUALITY_480P);
					} else {
						tempProfile = CamcorderProfile.get(mCameraInfo, CamcorderProfile.QUALITY_LOW);
					}
				}
			}

			// Sources must be set before setProfile, which sets the output format and encoders
			// from the profile.
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			if (tempProfile != null) {
				mediaRecorder.setProfile(tempProfile);
				// Overrides the profile's frame rate and bit rate: 3000000 - 1750000 = 1250000
				// bits per second.
				mediaRecorder.setVideoFrameRate(
						VIDEORECODING_FRAMERATE);
				mediaRecorder
				.setVideoEncodingBitRate(VIDEORECODING_ENCODINGBITTATE - 1750000);
			}else{
				// Without a profile, MPEG-4 output at the size startCamera picked from supported
				// sizes.
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setVideoSize(mVideoWidth,	mVideoHeight);
			}

			mediaRecorder.setMaxDuration(limitTime);
			mediaRecorder.setOnInfoListener(this);
			mediaRecorder.setOutputFile(outputPath);

			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

			// The hint rotates the file on playback to match the 90° preview: 90 for the back
			// camera and 270 for the front.
			if (mCameraInfo == 0) {
				mediaRecorder.setOrientationHint(VIDEORECODING_ORIENTATIONHINT);
			}else if(mCameraInfo == 1){
				mediaRecorder.setOrientationHint(VIDEORECODING_ORIENTATIONHINT_FRONT_CAMERA);
			}
		
			// prepare comes after all settings and before start; any exception in the chain lands
			// in the catches below and gives false.
			mediaRecorder.prepare();
			mediaRecorder.start();
			return true;
		}catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}catch (IOException e) {
			e.printStackTrace();	
			return false;
		} catch(Exception e){
			e.printStackTrace();	
			return false;
		}
	}

	/**
	 * Finishes at once if camera or microphone permission is missing, and does nothing more while
	 * the crop fragment is shown. Otherwise it rescans the current index so totals match the kept
	 * files, which also picks up a segment left by an interrupted recording if it has a readable
	 * duration. It then registers for surface callbacks, and surfaceCreated opens the camera.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("d", "onResume");
		
		ArrayList<PermissionData.PERMISSION> la_Permissions = new ArrayList<>();
		la_Permissions.add(PermissionData.PERMISSION.CAMERA);
		la_Permissions.add(PermissionData.PERMISSION.MIC_FOR_CAMCODER);
		ArrayList<PermissionData.PERMISSION> li_NoPermissions = PermissionManager.inst().checkSelectPermissions(VideoRecorderActivity.this, la_Permissions);
		if(li_NoPermissions != null && li_NoPermissions.size()>0) {	
			finish();		
			return;
		}
		
		if(isMovetoVideoPlayCropFragMent) return;
	
		rec.setBackgroundResource(R.drawable.camera_movie_icon);

		if(mCurrentVideoIndex >= 0){
			mediaScaning(false);
		}		

		isComplete = false;
		
		myVideoView.setVisibility(View.INVISIBLE);
		myVideoView.setVisibility(View.VISIBLE);
		surfaceHolder = myVideoView.getHolder();
		surfaceHolder.addCallback(VideoRecorderActivity.this); 
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Shows the loading cover, aborts a recording in progress without rescanning and releases the
	 * camera; onResume and surfaceCreated rebuild both.
	 */
	@Override
	public void onPause(){
		super.onPause();
		Log.d("d", "onPause");

		loading_View.setVisibility(View.VISIBLE);

		rec.setBackgroundResource(R.drawable.camera_movie_icon);

		if(isVideoRecoding == true) {
			//videoRecoding 중단
			isVideoRecoding = false;
			mHandler.removeCallbacks(mUpdateTimeTask);

			releaseMediaRecorder();
		}

		if(mCamera != null) {
			mCamera.release();
			mCamera = null;
		}		
	}

	/**
	 * Runs on the background task. Concatenates segments 0 to mCurrentVideoIndex-1 with mp4parser:
	 * tracks are grouped by handler type such as video or sound, each group becomes one
	 * AppendTrack in segment order, and the built movie overwrites FFMPEG_VIDEO_INPUTPATH. Returns
	 * at once with no segments; any exception is logged and the method returns normally, after
	 * which onPostExecute still opens the crop fragment.
	 */
	public void doMerge(){
		try{

			if(mCurrentVideoIndex <= 0) {
				return;
			}

			ArrayList<Movie> inMovies = new ArrayList<>();

			for(int i = 0; i < mCurrentVideoIndex; i++) {
				String path = String.format(FFMPEGArg.FFMPEG_VIDEO_TEMPPATH, i);
				inMovies.add(MovieCreator.build(path));
			}				
			Movie outputMovie = new Movie();

			HashMap<String, List<Track>> mapTracks = new HashMap<String, List<Track>>();

			for( Movie movie : inMovies){
				for( Track track : movie.getTracks()){
					// Tracks without a handler are left out of the output.
					if(track.getHandler() != null){
						List<Track> tracks = mapTracks.get(track.getHandler());
						if(tracks == null){
							tracks = new LinkedList<Track>();
							mapTracks.put(track.getHandler(), tracks);
						}
						tracks.add(track);
					}
				}
			}
			if(mapTracks.size() > 0){
				for(List<Track> tracks : mapTracks.values()){
					outputMovie.addTrack( new AppendTrack( tracks.toArray( new Track[ tracks.size()])));
				}
			}

			Container out = new DefaultMp4Builder().build(outputMovie);
		
			File file = new File(String.format(FFMPEGArg.FFMPEG_VIDEO_INPUTPATH));
			if(file.exists()){
				file.delete();
			}
			
			FileOutputStream fos = new FileOutputStream(FFMPEGArg.FFMPEG_VIDEO_INPUTPATH);
			FileChannel fc = fos.getChannel();
			out.writeContainer(fc);
			fc.position( 0);
			fc.close();
			fos.close();
		}catch (Exception e) {
			e.printStackTrace();
		}	
	}

	private void startCamera(int cameraId) {
		startCamera(cameraId, 0);
	}

	/**
	 * Opens the camera once (a held camera makes it return), turns the preview portrait, picks
	 * video and preview sizes, re-lays out the view and starts preview on surfaceHolder. Sizes are
	 * picked in two steps: a recording size from the profile or supported sizes, then a preview
	 * size with the same aspect ratio. The black cover is hidden 500 ms after preview starts.
	 */
	@TargetApi(11)
	private void startCamera(final int cameraId, int defaultOrientation) {
		if (mCamera != null)
			return;

		mCamera = Camera.open(cameraId);
		
		mCamera.setDisplayOrientation (90);

		Parameters p = mCamera.getParameters();

		// autofocus 하는 코드
		if (p.getSupportedFocusModes() != null) {
			// Continuous video focus is used only where supported; otherwise the default focus
			// mode stays.
			for (String mode : p.getSupportedFocusModes()) {
				if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(mode)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			}
		}
		
		if (p != null) {
			// Reset so sizes from the previously opened camera are not reused.
			mVideoWidth = 0;
			mVideoHeight = 0;
			mVideoPreviewWidth = 0;
			mVideoPreviewHeight = 0;
						
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// Largest supported height not above 720, with the narrowest width among equal
					// heights: from 1280x720, 960x720 and 640x480 this picks 960x720.
					List<Camera.Size> videoSizes = p.getSupportedVideoSizes();
					if (videoSizes != null) {
						for (int i = 0; i < videoSizes.size(); i++) {
							if(VIDEORECODING_WIDTH >= videoSizes.get(i).height) {
								if(mVideoHeight < videoSizes.get(i).height) {
									mVideoWidth = videoSizes.get(i).width;
									mVideoHeight = videoSizes.get(i).height;
									Log.e("d", "mVideoWidth "+mVideoWidth+" mVideoHeight "+mVideoHeight);
								}else if(mVideoHeight == videoSizes.get(i).height){					
									if(mVideoWidth > videoSizes.get(i).width) {
										mVideoWidth = videoSizes.get(i).width;
										mVideoHeight = videoSizes.get(i).height;
										Log.e("d", "mVideoWidth "+mVideoWidth+" mVideoHeight "+mVideoHeight);
									}			
								}
							}							
						}
					}


					CamcorderProfile temp = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						if (CamcorderProfile.hasProfile(mCameraInfo, CamcorderProfile.QUALITY_720P)) {
							temp = CamcorderProfile.get(mCameraInfo, CamcorderProfile.QUALITY_720P);
						}else {
							if (CamcorderProfile.hasProfile(mCameraInfo, CamcorderProfile.QUALITY_480P)) {
								temp = CamcorderProfile.get(mCameraInfo, CamcorderProfile.QUALITY_480P);							
							} else {
								temp = CamcorderProfile.get(mCameraInfo, CamcorderProfile.QUALITY_LOW);
							}
						}
					}else {
						temp = CamcorderProfile.get(mCameraInfo, CamcorderProfile.QUALITY_LOW);
					}


					// A profile's frame size overrides the size picked above.
					if (temp != null) {
						mVideoWidth = temp.videoFrameWidth;
						mVideoHeight = temp.videoFrameHeight;
					}

					double videoRate = (double)mVideoWidth/(double)mVideoHeight;		

					List<Camera.Size> panviewSize = p.getSupportedPreviewSizes();
					// Starts from the first listed preview size, then takes the first one with
					// exactly the same width/height ratio; setting i past the end ends the loop.
					// For 1280x720 (16/9) a 1920x1080 preview matches.
					mVideoPreviewWidth = panviewSize.get(0).width;
					mVideoPreviewHeight = panviewSize.get(0).height;

					for(int i = 0; i < panviewSize.size(); i++) {
						double VideoPreviewRate = (double)panviewSize.get(i).width/(double)panviewSize.get(i).height;

						Log.e("d", "profileRate "+videoRate+" VideoPreviewRate "+VideoPreviewRate);
						if(videoRate == VideoPreviewRate) {
							Log.d("d", "same Rate");
							mVideoPreviewWidth = panviewSize.get(i).width;
							mVideoPreviewHeight = panviewSize.get(i).height;
							i = panviewSize.size()*2;
						}
					}					
				}else {
					// Before Honeycomb the same height rule picks the preview size, and recording
					// uses it as well.
					List<Camera.Size> panviewSize = p.getSupportedPreviewSizes();
					for(int i = 0; i < panviewSize.size(); i++) {
						if(VIDEORECODING_WIDTH >= panviewSize.get(i).height) {
							if(mVideoPreviewHeight < panviewSize.get(i).height) {
								mVideoPreviewWidth = panviewSize.get(i).width;
								mVideoPreviewHeight = panviewSize.get(i).height;

								mVideoWidth = panviewSize.get(i).width;
								mVideoHeight = panviewSize.get(i).height;
								Log.e("d", "mVideoPreviewWidth "+mVideoPreviewWidth+" mVideoPreviewHeight "+mVideoPreviewHeight);
							}else if(mVideoPreviewHeight == panviewSize.get(i).height){
								if(mVideoPreviewWidth > panviewSize.get(i).width) {
									mVideoPreviewWidth = panviewSize.get(i).width;
									mVideoPreviewHeight= panviewSize.get(i).height;

									mVideoWidth = panviewSize.get(i).width;
									mVideoHeight = panviewSize.get(i).height;
									Log.e("d", "mVideoPreviewWidth "+mVideoPreviewWidth+" mVideoPreviewHeight "+mVideoPreviewHeight);
								}
							}
						}
					}					
			
				}
		}
		Log.d("VideoRecorderActivity", "mVideoPreviewWidth "+mVideoPreviewWidth+" mVideoPreviewHeight "+mVideoPreviewHeight);	
		Log.e("d", "mVideoWidth "+mVideoWidth+" mVideoHeight "+mVideoHeight);

		//카메라 flash를 끄는 코드
		if (p.getSupportedFlashModes() != null) {
			for (String mode : p.getSupportedFlashModes()) {
				if (Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);					
				}
			}
		}

		p.setPreviewSize(mVideoPreviewWidth, mVideoPreviewHeight);

		Log.d("VideoRecorderActivity", "p.getPreviewSize().width "+p.getPreviewSize().width+" p.getPreviewSize().height "+p.getPreviewSize().height);	

		//프리뷰 크기에 맞게 레이아웃을 다시 설정한다.
		setting();

		// Parameters are applied after setting() has resized the view for the new preview size.
		mCamera.setParameters(p);

		try {
			mCamera.setPreviewDisplay(surfaceHolder);
			mCamera.startPreview();
			Log.d("VideoRecorderActivity", "mCamera.getParameters().getPreviewSize().width "+mCamera.getParameters().getPreviewSize().width+" mCamera.getParameters().getPreviewSize().height "+mCamera.getParameters().getPreviewSize().height);	
           
           new android.os.Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					blackView.setVisibility(View.GONE);
				}
			}, 500);
			
		} catch (IOException e) {
			Log.e("d", e.getMessage());
			e.printStackTrace();
		} 
	}

	/**
	 * Also called directly by the camera switch and the crop fragment's cancel to reopen the
	 * camera on the existing surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("d", "surfaceCreated");

		if (mDestroyed)
			return;

		// Maps the facing in mCameraInfo to a camera index.
		int startingCameraInfo = getCameraInfo(mCameraInfo);

		startCamera(startingCameraInfo);

	}

	/**
	 * Returns the last camera index whose facing equals the argument, or -1 when none matches, and
	 * resets the flash button to its off image.
	 */
	private int getCameraInfo(int getCameraInfo) {
		int cameraIdx = -1;
		// Find the total number of cameras available
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		Log.v("d", "cameraCount=" + cameraCount);

		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == getCameraInfo) {
				try {
					Log.v("d", "camIdx=" + camIdx);
					cameraIdx = camIdx;
					Log.v("d", "camera=" + mCamera);
				} catch (RuntimeException e) {
					Log.e("d", "Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}	
		btn_cameraflash.setBackgroundResource(R.drawable.camera_flash_off);
		return cameraIdx;
	}



	/**
	 * Removes the loading cover once the surface reports its size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("d", "surfaceChanged");
		if (mDestroyed)
			return;

		loading_View.setVisibility(View.GONE);
	}

	/**
	 * Stops preview, drops any recorder and releases the camera; nothing is done when no camera is
	 * held.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mCamera != null) {
			mCamera.stopPreview();
			releaseMediaRecorder();		
			if(mCamera != null) {
				mCamera.release();	
				mCamera = null;
			}
		}
	}

	/**
	 * Handles the recorder's max-duration event and code 300, which the touch listener sends
	 * itself when a segment is released or fails to start. Max duration also sets limitTime to 0,
	 * fills the bar and blocks recording until a delete. Both paths stop the tick, release the
	 * recorder and rescan; for code 300 the rescan's progressHandler message clears
	 * isVideoRecoding.
	 */
	@Override
	public void onInfo(MediaRecorder recorder, int what, int extra){
		Log.d("d", "limitTime "+limitTime);
		Log.d("d", "onInfo what "+what+" extra "+extra);
		rec.setBackgroundResource(R.drawable.camera_movie_icon);

		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){	
			Log.d("d", "onInfo what MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");

			islimitRocoing = true;

			limitTime = 0;

			setProgress(VIDEORECODING_MAXTIME, VIDEORECODING_MAXTIME);
			timeOverToast();
			//videoRecoding 중단
			isVideoRecoding = false;

			mHandler.removeCallbacks(mUpdateTimeTask);

			releaseMediaRecorder();		

			mediaScaning(true);
		}

		if(what == 300){ //녹화를 멈추고 녹화된 영상을 다시 반영한다.
			Log.d("d", "onInfo what 300");
			mHandler.removeCallbacks(mUpdateTimeTask);

			releaseMediaRecorder();		

			mediaScaning(true);
		}		
	}

	private View blackView;
	
	/**
	 * Toggles between torch and off; any other flash mode, or a camera with no flash modes, is
	 * left unchanged.
	 */
	private	void setBtnCameraFlashClick(View v){		
		if (mCamera == null)
			return;

        Log.d("d", "getFlashMode() "+mCamera.getParameters().getFlashMode());

		if (mCamera.getParameters().getSupportedFlashModes() == null)
			return;
		if (mCamera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) //토치 일때 플래쉬 끄기(오프)
		{
			Parameters para = mCamera.getParameters();
			para.setFlashMode(Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(para);
			v.setBackgroundResource(R.drawable.camera_flash_off);

		}
		else if (mCamera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) //플래쉬 꺼져 있을때 켜기(torch)
		{
			Parameters para = mCamera.getParameters();
			para.setFlashMode(Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(para);
			v.setBackgroundResource(R.drawable.camera_flash_on);
		}
	}

	/**
	 * Swaps between back (0) and front (1): releases the current camera, then reopens through
	 * surfaceCreated on the same surface. The front camera hides the flash button.
	 */
	private void setBtnCamearaPointClick(){
		//videoRecoding 중일 때는 전후면카메라 교체를 막는다.
		if(isVideoRecoding) return;

		if(mCamera != null){
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		if (mCameraInfo == 1){
			mCameraInfo = 0;
			btn_cameraflash.setEnabled(true);
			btn_cameraflash.setVisibility(View.VISIBLE);
			surfaceCreated(surfaceHolder);
			surfaceHolder.addCallback(this);

		}else if (mCameraInfo == 0){ 	
			mCameraInfo = 1;
			btn_cameraflash.setEnabled(false);
			btn_cameraflash.setVisibility(View.GONE);
			surfaceCreated(surfaceHolder);
			surfaceHolder.addCallback(this);
		}
	}
	
	/**
	 * Removes the newest segment, whose file is at index pathList.size()-1 because entries are
	 * numbered in order. Totals are recomputed from the rest: deleting a 900 ms third segment
	 * after 1500 and 1200 leaves tempTime 2700 and limitTime 2300. islimitRocoing is cleared so
	 * recording can resume.
	 */
	private void setBtnDeleteClick() {
		//녹화 중에는 삭제 버튼을 사용하지 못하게 막는다.
		if(isVideoRecoding) return;

		String path = String.format(
				FFMPEGArg.FFMPEG_VIDEO_TEMPPATH, pathList.size() - 1);

		File file = new File(path);
		file.delete();

		pathList.remove(pathList.size() - 1);
		
		// Totals and the stop line change only once the file is gone; the list entry is removed
		// either way.
		if(!file.exists()){
			mCurrentVideoIndex = pathList.size();
			int deleleTime = 0;
			for (int i = 0; i < pathList.size(); i++) {
				int temp = getMediaDurationTime(pathList.get(i));
				deleleTime += temp;
				Log.d("d", "deleleTime "+deleleTime);			
			}	

			progressBar.deleteStopLine();
			//남은 녹화 시간과 녹화된 총 시간을 다시 계산한다.
			limitTime = VIDEORECODING_MAXTIME - deleleTime;
			tempTime = deleleTime;
			Log.d("d", "tempTime "+tempTime);

			//삭제로 녹화된 영상의 개수가 0개가 되었을때 
			if(mCurrentVideoIndex == 0) {
				btn_Cameara_Point.setBackgroundResource(R.drawable.camera_icon_view);
				btn_Cameara_Point.setEnabled(true);

				btn_Delete.setVisibility(View.GONE);
				setProgress(0, VIDEORECODING_MAXTIME);

				tempTime = 0;
				limitTime = VIDEORECODING_MAXTIME;
			}
		}
		islimitRocoing = false;
	}
	
	/**
	 * Starts merging and opens the crop fragment. Progress below two fifths of the screen width
	 * only flashes the notice for 1 s; with width 1080 the threshold is 432.
	 */
	private void setBtnCompleteClick() {
		//녹화 중에는 완료 버튼을 사용하지 못하게 막는다.
		if(isVideoRecoding) return;		
		
		if(isComplete) return;
		
		Log.d("d", "progressBar.getProgress() "+progressBar.getProgress());
		Log.d("d", "progressBar width/(double)5 "+((double)width/(double)5)*2);
		
		if(((double)width/(double)5)*2 > progressBar.getProgress() ) {	
			new android.os.Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					camera_notice.setVisibility(View.GONE);
				}
			}, 1000);
			camera_notice.setVisibility(View.VISIBLE);
			return;
		}

		isComplete = true;

		if(mCurrentVideoIndex > 0) {
			
			// Three failed checks in a row close the activity; each failure clears isComplete so
			// the button can be tried again.
			if(!Global.isNetworkAvailable(this)){
				networkCheckCount ++;
				Toast.makeText(this, getString(R.string.dontalk_network_error_caution), Toast.LENGTH_SHORT).show();
				isComplete = false;
				
				if(networkCheckCount == MAX_NETWORK_CHECK_COUNT){
					networkCheckCount = 0;
					finish();
				}
				return;
			}
			
			networkCheckCount = 0;
			
			mProgressBar.setVisibility(View.VISIBLE);
			task = 
					new AsyncTask<Void, Void, Void>() {	

				@Override
				protected Void doInBackground(Void... params) {

					doMerge();					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					// Runs on the main thread after the merge finishes.
					videoPlayCropFragMent = new VideoPlayCropFragMent();
					VideoPlayCropFragMent.VideoCropPlayInterFace videoCropPlayInterFace = new VideoPlayCropFragMent.VideoCropPlayInterFace() {
						// Final step: a second network check, then the cropped video path and its
						// thumbnail path go back as the activity result under path and
						// thumbnailPath.
						@Override
						public void onVideoPathAndThumbnail(String videoPath, String videoThumbnailPath) {

							if (mDestroyed)
							{
								return;
							}	
							
							if(!Global.isNetworkAvailable(VideoRecorderActivity.this)){
								networkCheckCount ++;
								Toast.makeText(VideoRecorderActivity.this, getString(R.string.dontalk_network_error_caution), Toast.LENGTH_SHORT).show();
								
								if(networkCheckCount == MAX_NETWORK_CHECK_COUNT){
									networkCheckCount = 0;
									finish();
								}
								return;
							}
							
							networkCheckCount = 0;
							
							Intent intent = new Intent();
							intent.putExtra("path", videoPath);
							intent.putExtra("thumbnailPath", videoThumbnailPath);
							setResult(RESULT_OK, intent);
							
							VideoRecorderActivity.this.finish();						
						}

						// Closes the fragment and brings the recorder back: isComplete and the
						// fragment flag are cleared, the camera is released, and it is reopened 50
						// ms later through surfaceCreated behind the loading cover.
						@Override
						public void onCancel(View v) {
							if(mDestroyed) return;
							isComplete = false;
							
							networkCheckCount = 0;
							
							if(v != null) {
								v.setVisibility(View.GONE);
								videoPlayCropFragMent.getFragmentManager().popBackStack();
							}

							isMovetoVideoPlayCropFragMent = false;
							
							Log.d("d", "onCancel");	
							if(mCamera != null) {
								mCamera.release();
								mCamera = null;
							}
							
							loading_View.setVisibility(View.VISIBLE);
							
				            new android.os.Handler().postDelayed(new Runnable() {					
								@Override
								public void run() {
						            myVideoView.setVisibility(View.VISIBLE);
									surfaceCreated(surfaceHolder);									
								}
							}, 50);
			                surfaceHolder.addCallback(VideoRecorderActivity.this); 
						}


						// Hides the preview behind the loading cover once the fragment has loaded.
						@Override
						public void loadingComplete() {
							loading_View.setVisibility(View.VISIBLE);
							myVideoView.setVisibility(View.INVISIBLE);							
						}
					};
	
					// The camera is released before the fragment shows.
					if(mCamera != null) {
						mCamera.release();
						mCamera = null;
					}

					isMovetoVideoPlayCropFragMent = true;
					videoPlayCropFragMent.setScrollMode(false);
					videoPlayCropFragMent.setCallBack(videoCropPlayInterFace);
					videoPlayCropFragMent.setPath(FFMPEGArg.FFMPEG_VIDEO_INPUTPATH);
					videoPlayCropFragMent.setLastFlow(true);
					
					// commitAllowingStateLoss lets the transaction go through even if the
					// activity's state was saved during the merge.
					getSupportFragmentManager().beginTransaction().
					add(android.R.id.content, videoPlayCropFragMent).
					addToBackStack("VideoPlayCropFragMent").
					commitAllowingStateLoss();
	
					mProgressBar.setVisibility(View.GONE);
	
					releaseMediaRecorder();
					
					super.onPostExecute(result);
				}
			};
			task.execute();

		}else { //비디오를 녹화 안했을 경우
			isComplete = false;
		}
	}
	
	/**
	 * Cancels a running merge and closes without a result; ignored during recording or after
	 * destroy.
	 */
	void setBtnCancleClick(){
		//videoRecoding 중일 때는 취소를 막는다.
		if(isVideoRecoding) return;

		if(mDestroyed) return;
		
		if(task != null) {
			task.cancel(true);
			task = null;
		}
		
		finish();
	}

	/**
	 * Sets mDestroyed so late surface and fragment callbacks return, then frees the recorder, the
	 * camera and the merge task.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		mDestroyed = true;

		Log.d("d", "onDestroy");
		stopVideo();
		releaseMediaRecorder();

		if(mCamera != null){
			mCamera.release();
			mCamera = null;
		}

		if(task != null) {
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * Global.canClick() can drop a tap before any button is handled; each button is then routed by
	 * identity to its handler.
	 */
	@Override
	public void onClick(View v) {
		
		if(!Global.canClick()) return;
		
		if (v.equals(btn_cameraflash)) {
			setBtnCameraFlashClick(v);
		}else if (v.equals(btn_Cameara_Point)) { //카메라 전/후면 setting
			setBtnCamearaPointClick();			
		}else if(v.equals(btn_Delete)) {
			setBtnDeleteClick();		
		}else if(v.equals(complete)) {
			setBtnCompleteClick();			
		}else if(v.equals(btn_VideoRecoder_Cancel)){			
			setBtnCancleClick();		
		}
	}
}
