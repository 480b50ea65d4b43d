/*
 * Holds shared constants for building and running ffmpeg video jobs. These are ffmpeg option
 * flags, fixed encoding settings and file paths under a hidden temporary Dontalk folder on
 * external storage. A set of marker strings names how a chat video should be handled, such as
 * re-encoding with or without scaling. Everything here is static except the package-visible key
 * and value fields.
 */
package com.melrevik.dontalk2.ffmpeg;

import android.os.Environment;

public class FFMPEGArg {
    /**
     * Option flags in ffmpeg's command-line spelling. For example, -i names an input file, while
     * -ss and -t give a start time and a duration.
     */
    public static final String ARG_FILE_INPUT = "-i";
    public static final String ARG_STARTTIME = "-ss";
    public static final String ARG_DURATION = "-t";
    public static final String ARG_VERBOSITY = "-v";
    public static final String ARG_DISABLE_AUDIO = "-an";
    public static final String ARG_DISABLE_VIDEO = "-vn";
    public static final String ARG_SIZE = "-s";
    public static final String ARG_FRAMERATE = "-r";
    public static final String ARG_FREQ_AUDIO = "-ar";
    public static final String ARG_BITRATE_AUDIO = "-ab";
    public static final String ARG_CHANNELS_AUDIO = "-ac";
    public static final String ARG_VOLUME_AUDIO = "-vol";
    public static final String ARG_AUDIOCODEC = "-acodec";
    public static final String ARG_VIDEOCODEC = "-vcodec";
    public static final String ARG_AUDIOFILTER = "-af";
    public static final String ARG_VIDEOFILTER = "-vf";
    /**
     * -b:v sets the video stream's bitrate only, while -b is the general bitrate flag.
     */
    public static final String ARG_BITRATE_VIDEO = "-b:v";
    public static final String ARG_BITRATE = "-b";
    public static final String ARG_VIDEO_QSCALE = "-qscale";
    public static final String ARG_VIDEOFRAME = "-vframes";
    public static final String ARG_FORMAT = "-f";
    public static final String ARG_AUDIOBITSTREAMFILTER = "-absf";
    public static final String ARG_VIDEOBITSTREAMFILTER = "-vbsf";
    public static final String ARG_VIDEOSTRICT = "-strict";

    public static final String FFMPEG_AV_LOG = "-d";

    // 비디오 포맷을 정의합니다.
    public static final String FFMPEG_VIDEO_FORMAT = "mp4";
    // 동영상 프레임 비율을 정의합니다.
    public static final float FFMPEG_FRAME_RATE = 30;

    // 동영상 화면 사이즈를 조정합니다.
    public static final String FFMPEG_VIDEO_RESIZE = "800x800";
    // 동영상 qscale을 조정합니다.
    public static final String FFMPEG_VIDEO_QSCALE = "3";
    /**
     * These are values for the flags above: "experimental" for -strict, "copy" for -acodec, which
     * keeps the audio stream without re-encoding, and "mpeg4" for -vcodec.
     */
    public static final String FFMPEG_VIDEO_STRICT = "experimental";
    public static final String FFMPEG_AUDEO_CODER = "copy";
    public static final String FFMPEG_VIDEO_VIDEOCODER = "mpeg4";
    public static final int FFMPEG_AUDIO_BITRATE = 44100;
    /**
     * Each path is built once, when the class loads, from the external storage directory. All
     * temporary files share the hidden .temporary folder. A .nomedia file there is Android's
     * marker that keeps media scanners from indexing the folder.
     */
    public static final String FFMPEG_VIDEO_TEMPFLODER = Environment.getExternalStorageDirectory() + "/Dontalk/.temporary/";
    public static final String FFMPEG_VIDEO_NOMEDIA = Environment.getExternalStorageDirectory() + "/Dontalk/.temporary/.nomedia";

    /**
     * This matches the 800x800 size string in FFMPEG_VIDEO_RESIZE.
     */
    public static final int FFMPEG_VIDEO_RESIZE_SIZE = 800;
    public static final int FFMPEG_BITRATE = 1250000;
    public static final int FFMPEG_AUDIO_CHANNELS = 2;

    // 임시파일 이름과 경로
    public static final String FFMPEG_VIDEO_TEMPPATH
            = Environment.getExternalStorageDirectory() + "/Dontalk/.temporary/" + "temporary_video%d.mp4";
    public static final String FFMPEG_VIDEO_INPUTTSPATH =   Environment.getExternalStorageDirectory() + "/intermediate%d,ts";
    /**
     * FFMPEG_VIDEO_TEMPPATH above has a %d slot to fill with String.format. The input, output and
     * thumbnail paths are fixed names, so two jobs at once would write the same files.
     */
    public static final String FFMPEG_VIDEO_INPUTPATH   =   Environment.getExternalStorageDirectory() + "/Dontalk/.temporary/" +  "temporary_ffmpeg_input.mp4";
    public static final String FFMPEG_VIDEO_OUTPUTPATH = Environment.getExternalStorageDirectory() + "/Dontalk/.temporary/" +  "temporary_ffmpeg_output." + FFMPEG_VIDEO_FORMAT;
    public static final String FFMPEG_VIDEO_SEND_THUMBNAIL = Environment.getExternalStorageDirectory() + "/Dontalk/.temporary/" + "temporary_send_thumbmail.jpg";

    String key;
    String value;

    /**
     * These markers name the decided handling of a chat video: re-encode unscaled, re-encode
     * scaled by width or by height, or send unchanged.
     */
    public static final String FFMPEG_CHATROOM_VIDEO_NEED_ENCODING_WITHOUT_SCALING = "ffmpeg_video_need_encoding_without_scaling";
    public static final String FFMPEG_CHATROOM_VIDEO_NEED_ENCODING_WITH_SCALING_WIDTH = "ffmpeg_video_need_encoding_with_scaling_width";
    public static final String FFMPEG_CHATROOM_VIDEO_NEED_ENCODING_WITH_SCALING_HEIGHT = "ffmpeg_video_need_encoding_with_scaling_height";
    public static final String FFMPEG_CHATROOM_VIDEO_NEED_NOT_ENCODING = "ffmpeg_video_need_not_encoding";
    // 채팅의 인코딩 파일 크기 제한
    public static final long FFMPEG_CHATTROOM_ENCODING_LIMIT_FILE_SIZE = 100 * 1024 * 1024;
    /**
     * Both scaling bounds are 800 pixels. The file size limit above works out to 100 * 1024 * 1024
     * = 104,857,600 bytes.
     */
    public static final int FFMPEG_CHATROOM_VIDEO_NEED_ENCODING_WITH_SCALING_MAXWIDTH = 800;
    public static final int FFMPEG_CHATROOM_VIDEO_NEED_ENCODING_WITH_SCALING_MAXHEIGHT = 800;
    // 보낼 비디오의 크기가 너무 클때
    public static final String FFMPEG_CHATROOM_VIDEO_OVER_SIZE_NEED_ENCODING = "ffmpeg_video_over_size_need_encoding";
    /**
     * This pairs with the marker above and covers a video over the size limit, with or without
     * re-encoding.
     */
    public static final String FFMPEG_CHATROOM_VIDEO_OVER_SIZE_NEED_NOT_ENCODING = "ffmpeg_video_over_size_need_not_encoding";

}
