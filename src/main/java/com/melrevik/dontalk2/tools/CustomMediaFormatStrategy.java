/*
 * Supplies the output formats a video transcoder asks for. Video is re-encoded as H.264 AVC,
 * scaled so the shorter side becomes 720 unless the longer side would then pass 960. Audio is
 * re-encoded as AAC-LC only when both an audio bitrate and a channel count were given; otherwise
 * the audio method returns null. All bitrates and the channel count are fixed per instance by the
 * constructors.
 */
package com.melrevik.dontalk2.tools;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class CustomMediaFormatStrategy implements MediaFormatStrategy {
    private static final String TAG = "720pFormatStrategy";

    private static final int LONGER_LENGTH = 960;
    private static final int SHORTER_LENGTH = 720;
    /**
     * 4,000,000 bits per second, used by the no-argument constructor.
     */
    private static final int DEFAULT_VIDEO_BITRATE = 4000000;

    /**
     * The value -1 means keep as is. Both audio values must differ from it for audio to be
     * re-encoded.
     */
    public static final int AUDIO_BITRATE_AS_IS = -1;
    public static final int AUDIO_CHANNELS_AS_IS = -1;

    private final int mVideoBitrate;
    private final int mAudioBitrate;
    private final int mAudioChannels;

    public CustomMediaFormatStrategy() {
        this(DEFAULT_VIDEO_BITRATE);
    }

    /**
     * @param videoBitrate target video bitrate in bits per second.
     */
    public CustomMediaFormatStrategy(int videoBitrate) {
        this(videoBitrate, AUDIO_BITRATE_AS_IS, AUDIO_CHANNELS_AS_IS);
    }

    public CustomMediaFormatStrategy(int videoBitrate, int audioBitrate, int audioChannels) {
    	mVideoBitrate = videoBitrate;
    	mAudioBitrate = audioBitrate;
    	mAudioChannels = audioChannels;
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        // Scale so the shorter side is 720 and the longer side at most 960.
        int w = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int h = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        
        int outWidth = w;
        int outHeight = h;
        // Integer arithmetic truncates, and a zero height or width throws ArithmeticException. For
        // 1920x1080, the width becomes 1280, which exceeds 960, so the result is 960x540. For
        // 640x480 the result is 960x720, and a square input becomes 720x720.
        if (w >= h) {
        	outWidth = w * SHORTER_LENGTH / h;
        	if( outWidth > LONGER_LENGTH ) {
        		outWidth = LONGER_LENGTH;
        		outHeight = h * LONGER_LENGTH / w;
        	} else {
            	outHeight = SHORTER_LENGTH;
        	}
        } else {
        	// The portrait case mirrors the landscape one: 1080x1920 becomes 540x960.
        	outHeight = h * SHORTER_LENGTH / w;
        	if( outHeight > LONGER_LENGTH ) {
        		outWidth = w * LONGER_LENGTH / h;
            	outHeight = LONGER_LENGTH;
        	} else {
        		outWidth = SHORTER_LENGTH;
        	}
        }
        
        MediaFormat outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        // Fixed at 30 fps with a key frame every 3 seconds. The surface color format means the
        // encoder takes its frames from an input Surface.
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return outputFormat;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        if (mAudioBitrate == AUDIO_BITRATE_AS_IS || mAudioChannels == AUDIO_CHANNELS_AS_IS) return null;

        // The sample rate is copied from the input track; the channel count comes from the
        // constructor.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
        		inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
        return format;
    }
}
