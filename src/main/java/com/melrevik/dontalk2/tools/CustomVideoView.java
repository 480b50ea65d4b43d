/*
 * Wraps VideoView so callers get prepared, stop and completion events, plus layout changes,
 * through two listeners. The prepared callback keeps the MediaPlayer in mPlayer so setMute can
 * silence a video already playing, and it applies a mute asked for before preparing. stop clears
 * mPlayer, stops playback and reports onStop; a playback error goes through the same path.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import java.io.File;

/**
 * 프로필 동영상 / 멀티포토 뷰페이저에서 쓰는 동영상 뷰 (VideoView, 즉 SurfaceView)
 * 준비, 정지, 재생 완료와 레이아웃 변경을 리스너로 알려준다.
 */
public class CustomVideoView extends VideoView {

	public interface OnVideoViewListener {
		void onPrepared(MediaPlayer mp);

		void onStop();

		void onComplete(MediaPlayer mp);
	}

	public interface OnVideoViewLayoutChangedListener {
		void onLayout(SurfaceHolder holder, boolean changed, int left, int top, int right, int bottom);
	}

	private OnVideoViewListener mListener;
	private OnVideoViewLayoutChangedListener mLayoutListener;

	/**
	 * Set in onPrepared and cleared in stop; while null, setMute only records the flag for the
	 * next prepare.
	 */
	private MediaPlayer mPlayer;
	private boolean mMute = false;

	public CustomVideoView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPlayer = mp;
				if (mMute) {
					mp.setVolume(0f, 0f);
				}
				if (mListener != null) {
					mListener.onPrepared(mp);
				}
			}
		});

		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mListener != null) {
					mListener.onComplete(mp);
				}
			}
		});

		// 재생 오류는 기본 오류 다이얼로그 대신 정지로 처리한다
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and the completion listener is not called.
				return true;
			}
		});
	}

	public void setIOnVideoViewListener(OnVideoViewListener listener) {
		this.mListener = listener;
	}

	public void setIOnVideoViewLayoutChangedListener(OnVideoViewLayoutChangedListener listener) {
		this.mLayoutListener = listener;
	}

	/**
	 * 호출하는 쪽은 Uri.parse(절대경로) 를 넘긴다. scheme 이 없으면 파일 경로로 본다.
	 */
	public void setDataSource(Uri uri) {
		// Uri.parse of a plain absolute path has no scheme, so it is rebuilt as a file Uri; a Uri
		// that already has a scheme, such as content, is passed on unchanged.
		if (uri != null && uri.getScheme() == null && uri.getPath() != null) {
			uri = Uri.fromFile(new File(uri.getPath()));
		}
		setVideoURI(uri);
	}

	/**
	 * 소리 없이 재생 (다른 앱의 오디오 포커스도 가져가지 않는다)
	 */
	public void setMute() {
		mMute = true;
		// setAudioFocusRequest exists only from API 26; on older versions muting only sets the
		// volume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
		}
		if (mPlayer != null) {
			// The player may be in a state where setVolume throws IllegalStateException; the
			// exception is printed and the mute flag stays set.
			try {
				mPlayer.setVolume(0f, 0f);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		// Cleared before stopPlayback so a later setMute does not touch the released player.
		mPlayer = null;
		stopPlayback();
		if (mListener != null) {
			mListener.onStop();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mLayoutListener != null) {
			mLayoutListener.onLayout(getHolder(), changed, left, top, right, bottom);
		}
	}
}
