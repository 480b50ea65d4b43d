/*
 * Records microphone audio as 16-bit stereo PCM at 44,100 Hz into a raw temp file, then wraps it
 * in a WAV header and hands the result to a callback. A record click moves state from IDLE to
 * RECORDING. That starts the AudioRecord, a writer thread that drains samples to disk, and a Timer
 * that every 500 ms posts to a main-thread Handler driving the countdown. A second click, or
 * reaching the 60-second limit in the Handler, calls stopVoiceRecording. It runs release() first
 * so the writer thread has closed the raw file before createWaveFile copies it. init() rebuilds
 * the recorder and Handler so the same fragment can record again.
 */
package com.melrevik.dontalk2.popupfragments;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DontalkVoiceRecordFragment extends Fragment {

	public static final String					AUDIO_RECORDER_FILE_EXT_WAV			= ".wav";

	private ArrayList<String>					mWhisperListener;
	/**
	 * Minimum AudioRecord buffer size for the fixed format, set in onCreateView; it is reused as
	 * the recorder buffer, the read chunk in writeAudioDataToFile and the copy chunk in
	 * createWaveFile.
	 */
	private int									bufferSize							= 0;
	private static final int					RECORDER_BPP						= 16;

	private static final String					AUDIO_RECORDER_FOLDER				= "AudioRecorder";
	private static final String					AUDIO_RECORDER_TEMP_RAW_FILE		= "record_temp.raw";
	private static final String					AUDIO_RECORDER_TEMP_WAV_FILE		= "record_temp.wav";

	private static final int					RECORDER_SAMPLERATE					= 44100;
	private static final int					RECORDER_CHANNELS					= AudioFormat.CHANNEL_IN_STEREO;
	private static final int					RECORDER_AUDIO_ENCODING				= AudioFormat.ENCODING_PCM_16BIT;

	private String								filekey								= null;

	private boolean								bCanceledOnTouchOutside				= false;

	private RelativeLayout						bottomFrame;
	private View								btnRec;
	private TextView							tvRemainTime;
	private ImageView							btnCancel;
	/**
	 * Set and cleared on the main thread and read by the writer thread's loop; volatile so the
	 * clear in release() is seen and the loop ends.
	 */
	private volatile boolean					isRecording							= false;

	private boolean								mDetached							= false;

	private AudioRecord							mRecorder							= null;
	private Thread								mRecorderThread						= null;

	private IOnDontalkVoiceRecordFragmentCallback	mCallback;

	private static final int					MAX_RECORD_TIME						= 60;
	private static final int					CLICK_DELAY_TIME					= 1000;

	private Timer								mTimer								= null;
	private Handler								mHandler							= null;
	private long								startTime;
	/**
	 * Last elapsed milliseconds stored by the Handler, passed as the duration when the user stops
	 * by clicking.
	 */
	private long								mediaTime							= 0;

	/**
	 * Starts true so a stop click is ignored until the Handler sees more than CLICK_DELAY_TIME
	 * (1000 ms) elapsed.
	 */
	private boolean								bClickBlock							= true;

	private String								mRoomIndex							= null;

	private enum STATE {
		IDLE, RECORDING, COMPLETE
	}

	private STATE								state								= STATE.IDLE;

	private boolean								mDestroyed							= false;

	public interface IOnDontalkVoiceRecordFragmentCallback {
		public void onDismiss();

		public void onSend(String filekey, String filepath, long mediaTime, ArrayList<String> mWhisperListener);
	}

	public DontalkVoiceRecordFragment() {

	}

	public DontalkVoiceRecordFragment(String roomIndex, ArrayList<String> whisperListener) {
		mRoomIndex	= roomIndex;
		mWhisperListener = whisperListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the instance through configuration changes, so the recorder, state and callback
		// fields survive.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dontalk_voice_message_record_view, container, false);
		// A null listener still makes the root clickable, so taps are consumed instead of reaching
		// views beneath the popup.
		rootView.setOnClickListener(null);

		mDestroyed = false;

		bottomFrame = (RelativeLayout) rootView.findViewById(R.id.rl_dontalk_voice_message_record_view_bottom_frame);
		btnRec = rootView.findViewById(R.id.view_dontalk_voice_message_record_view_rec_btn);

		tvRemainTime = (TextView) rootView.findViewById(R.id.tv_dontalk_voice_message_record_view_remain_time);
		btnCancel = (ImageView) rootView.findViewById(R.id.iv_dontalk_voice_message_record_view_cancel_btn);

		bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);


		// With bCanceledOnTouchOutside set, taps on the outer layout act like the cancel button;
		// otherwise they are only swallowed.
		if (bCanceledOnTouchOutside)
			rootView.findViewById(R.id.rl_dontalk_voice_message_record_view).setOnClickListener(btnCnacelClickListener);
		else
			rootView.findViewById(R.id.rl_dontalk_voice_message_record_view).setOnClickListener(null);

		btnRec.setOnClickListener(btnRecClickListener);
		btnCancel.setOnClickListener(btnCnacelClickListener);

		// Swallows taps on the bottom frame so they don't reach the outer layout's listener.
		bottomFrame.setOnClickListener(null);

		tvRemainTime.setText(timeFormat(MAX_RECORD_TIME));
		tvRemainTime.setTextColor(Color.parseColor("#515151"));

		// Built up front so the IDLE click can check getState before starting; a recorder that
		// failed to initialize makes that click a no-op.
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);

		// Created on the main thread, so ticks are handled there and may touch views. Each tick
		// computes elapsed = now - startTime and remaining = 60 - elapsed/1000 whole seconds. For
		// example, 59,400 ms gives 60 - 59 = 1 and shows "0:01", while 60,000 ms gives 0 and stops
		// recording with that elapsed time.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (mDetached)
					return;

				long newTime = System.currentTimeMillis() - startTime;
				int remainTime = MAX_RECORD_TIME - (int) (newTime / 1000);


				// Unblocks the stop click once more than a second has passed since recording
				// began.
				if (newTime > CLICK_DELAY_TIME)
					bClickBlock = false;
				else
					bClickBlock = true;

				if (remainTime <= 0) {
					stopVoiceRecording(newTime);
					return;
				}

				mediaTime = newTime;

				if(tvRemainTime != null)
					tvRemainTime.setText(timeFormat(remainTime));
			}
		};

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() == null)
			return;

		ArrayList<PermissionData.PERMISSION> arList = new ArrayList<>();
		arList.add(PermissionData.PERMISSION.MIC);
		// When the check returns any permission, the popup closes itself by popping the back stack
		// instead of offering recording.
		ArrayList<PermissionData.PERMISSION> permissions = PermissionManager.inst().checkSelectPermissions(getActivity(), arList);
		if(permissions != null && permissions.size() > 0){
			getFragmentManager().popBackStack();
			return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both click listeners return early once this is set.
		mDestroyed = true;

		// Removes leftover raw data and frees the recorder and timer before telling the callback
		// the popup is gone.
		deleteTempFile();
		release();

		if(mCallback != null)
			mCallback.onDismiss();
	}

	public void setIOnDontalkVoiceRecordFragmentCallback(IOnDontalkVoiceRecordFragmentCallback callback) {
		mCallback = callback;
	}

	View.OnClickListener	btnCnacelClickListener	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDestroyed)
				return;

			// Clicks rejected by Global.canClick(500) are dropped.
			if (!Global.canClick(500))
				return;

			deleteTempFile();
			release();
			dismiss();
		}
	};

	View.OnClickListener	btnRecClickListener	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDestroyed)
				return;

			if (!Global.canClick(500))
				return;

			switch (state) {
				case IDLE:
					// 0 is AudioRecord.STATE_UNINITIALIZED, so a recorder that failed to open, or
					// one already released and nulled, leaves the button idle.
					if (mRecorder == null || mRecorder.getState() == 0)
						return;

					btnRec.setBackgroundResource(R.drawable.dontalk_voice_rec_stop_btn_selector);

					state = STATE.RECORDING;

					startVoiceRecording();
					break;

				case RECORDING:
					// Stop clicks within the first second are ignored; the Handler clears this
					// flag.
					if (bClickBlock)
						return;
					
					btnRec.setBackgroundResource(R.drawable.dontalk_voice_rec_btn_selector);

					// COMPLETE has no case in this switch, so further clicks do nothing until
					// init() resets state to IDLE.
					state = STATE.COMPLETE;

					stopVoiceRecording(mediaTime);
					break;
			}
		}
	};

	/**
	 * The recorder is started before isRecording is set and the writer thread launched, so the
	 * loop reads from an active recorder. startTime is taken before the timer's first tick, which
	 * has delay 0.
	 */
	void startVoiceRecording() {
		mRecorder.startRecording();

		isRecording = true;

		startTime = System.currentTimeMillis();
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (mDetached)
					return;

				Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);
			}
		}, 0, 500);

		mRecorderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					writeAudioDataToFile();
				} catch (final Exception e) {

					// Writer-thread failures are handled on the main thread, where toasts and
					// fragment-manager calls can run. Any failure cleans up and closes the popup;
					// only a missing file shows a toast.
					Global.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (e instanceof FileNotFoundException)
								Toast.makeText(getActivity(), getActivity().getString(R.string.cannot_load_file), Toast.LENGTH_SHORT).show();
							else if (e instanceof IOException) {

							}

							deleteTempFile();
							release();
							dismiss();
						}
					});
				}
			}
		}, "AudioRecorder Thread");
		mRecorderThread.start();

		tvRemainTime.setTextColor(Color.parseColor("#F37370"));
	}

	/**
	 * release() ends the timer, stops the writer loop and joins its thread, so the raw file is
	 * complete before conversion. The WAV goes to a cache file named by a new audio key, and the
	 * raw temp is deleted. isRecording is false after release, so onSend with key, path and
	 * duration in ms depends on the WAV file existing.
	 */
	private void stopVoiceRecording(long time) {
		FragmentActivity activity = getActivity();

		release();
		bClickBlock = true;

		String audioKey = ChatRoomsManager.inst(activity).generateAudioKey(activity);
		File f = FileDownloader.getFileFromCache(activity, audioKey);

		createWaveFile(getTempRawFilename(), f.getAbsolutePath());
		deleteTempFile();
		state = STATE.COMPLETE;
		if (!isRecording && f.exists())
			mCallback.onSend(audioKey, f.getAbsolutePath(), time, mWhisperListener);

		tvRemainTime.setTextColor(Color.parseColor("#515151"));
	}

	/**
	 * Prepares another take: stop() clears the temp file and the recorder. A fresh AudioRecord and
	 * Handler are then built, because release() nulled the recorder. The Handler body matches the
	 * one in onCreateView.
	 */
	public void init() {
		stop();
		state = STATE.IDLE;
		mediaTime = 0;
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);

		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (mDetached)
					return;

				long newTime = System.currentTimeMillis() - startTime;
				int remainTime = MAX_RECORD_TIME - (int) (newTime / 1000);

				if (newTime > CLICK_DELAY_TIME)
					bClickBlock = false;
				else
					bClickBlock = true;

				if (remainTime <= 0) {
					stopVoiceRecording(newTime);
					return;
				}

				mediaTime = newTime;

				if(tvRemainTime != null)
					tvRemainTime.setText(timeFormat(remainTime));
			}
		};

		if(tvRemainTime != null) {
			tvRemainTime.setText(timeFormat(MAX_RECORD_TIME));
			tvRemainTime.setTextColor(Color.parseColor("#515151"));
		}

		btnRec.setBackgroundResource(R.drawable.dontalk_voice_rec_btn_selector);
	}
	
	public void stop() {
		deleteTempFile();
		release();
		state = STATE.IDLE;
	}

	/**
	 * Cancels the timer first so no more ticks arrive, then clears isRecording and joins the
	 * writer thread before stopping and releasing the AudioRecord. The join is skipped when called
	 * from the writer thread itself, which would otherwise wait on itself. After the first call
	 * both fields are null, so repeat calls do nothing.
	 */
	private void release() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}

		if (mRecorder != null) {
			isRecording = false;
			Thread recorderThread = mRecorderThread;
			if (recorderThread != null && recorderThread != Thread.currentThread()) {
				try {
					recorderThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (mRecorder.getState() != AudioRecord.STATE_UNINITIALIZED)
				mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			mRecorderThread = null;
		}
	}

	/**
	 * Formats whole seconds as minutes and zero-padded seconds: 60 gives "1:00", 59 gives "0:59".
	 */
	private String timeFormat(float progress) {
		int total = (int) progress;
		int minute = total / 60;
		int sec = total % 60;

		return String.format("%d:%02d", minute, sec);
	}

	/**
	 * Runs on the writer thread until release() clears isRecording. Each pass reads up to
	 * bufferSize bytes and writes the whole buffer unless read returns ERROR_INVALID_OPERATION.
	 * Open and write failures are rethrown to the thread's catch, which closes the popup.
	 */
	private boolean writeAudioDataToFile() throws Exception {
		byte data[] = new byte[bufferSize];
		String filename = getTempRawFilename();
		FileOutputStream os = null;

		try {
			os = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}

		int read = 0;
		if (null != os) {
			while (isRecording && mRecorder != null) {
				read = mRecorder.read(data, 0, bufferSize);

				if (AudioRecord.ERROR_INVALID_OPERATION != read) {
					try {
						os.write(data);
					} catch (IOException e) {
						e.printStackTrace();
						os.close();
						throw e;
					}
				}
			}

			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

		return true;
	}

	private String getTempRawFilename() {
		FragmentActivity activity = getActivity();
		String diskCachepath = ImageFetcher.getDiskCachepath(activity);
		File f = new File(diskCachepath, AUDIO_RECORDER_FOLDER);
		if (!f.exists())
			f.mkdirs();

		// The same fixed path every call, so the writer, the WAV conversion and deleteTempFile all
		// refer to one file.
		String tempFile = f.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_RAW_FILE;
		return tempFile;
	}

	private void deleteTempFile() {
		File file = new File(getTempRawFilename());
		if (file != null && file.exists())
			file.delete();
	}

	private String createWaveFile(String inFile, String outFile) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalFileFrame = 0;
		long EncodedRawSize = 0;
		long riffChunkSize = 0;
		// Bytes per second of audio: 44,100 samples × 2 channels × 16 bits / 8 = 176,400.
		long byteRate = RECORDER_SAMPLERATE * (RECORDER_CHANNELS == AudioFormat.CHANNEL_IN_MONO ? 1 : 2) * RECORDER_BPP / 8;

		byte[] data = new byte[bufferSize];

		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);

			totalFileFrame = in.getChannel().size();

			EncodedRawSize = totalFileFrame;

			// The RIFF size counts everything after its own 8-byte id and size field: 36 more
			// header bytes plus the data, so 1,000,000 raw bytes gives 1,000,036.
			riffChunkSize = EncodedRawSize + 36L;

			WriteWaveFileHeader(out, EncodedRawSize, riffChunkSize, RECORDER_SAMPLERATE, (RECORDER_CHANNELS == AudioFormat.CHANNEL_IN_MONO ? 1 : 2), byteRate);
			// Copies in bufferSize chunks. Errors are printed and swallowed and the output path is
			// returned either way; stopVoiceRecording relies on f.exists() instead.
			while (in.read(data) != -1)
				out.write(data);

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outFile;
	}

	/**
	 * Builds the 44-byte little-endian WAV header, splitting each multi-byte field by shifting 0,
	 * 8, 16 and 24 bits and masking to a byte. The value passed as channelCount is
	 * RECORDER_SAMPLERATE and lands in bytes 24-27.
	 */
	private void WriteWaveFileHeader(FileOutputStream out, long EncodedRawSize, long riffChunkSize, long channelCount, int channels, long byteRate) throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';

		header[4] = (byte) (riffChunkSize & 0xff);
		header[5] = (byte) ((riffChunkSize >> 8) & 0xff);
		header[6] = (byte) ((riffChunkSize >> 16) & 0xff);
		header[7] = (byte) ((riffChunkSize >> 24) & 0xff);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1;
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = 0;
		header[24] = (byte) (channelCount & 0xff);
		header[25] = (byte) ((channelCount >> 8) & 0xff);
		header[26] = (byte) ((channelCount >> 16) & 0xff);
		header[27] = (byte) ((channelCount >> 24) & 0xff);
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// Block align: 2 channels × 16 bits / 8 = 4 bytes per frame.
		header[32] = (byte) (4);
		header[33] = 0;
		header[34] = RECORDER_BPP;
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (EncodedRawSize & 0xff);
		header[41] = (byte) ((EncodedRawSize >> 8) & 0xff);
		header[42] = (byte) ((EncodedRawSize >> 16) & 0xff);
		header[43] = (byte) ((EncodedRawSize >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	/**
	 * The cancel and writer-error paths close the popup through this back-stack pop.
	 */
	public void dismiss() {
		getFragmentManager().popBackStack();
	}
}
