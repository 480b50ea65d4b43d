package com.melrevik.dontalk2.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * ffmpeg 명령줄을 만든다. createCmd(token) 의 결과는 FFmpeg.execute(cmd, " ") 로 실행한다.
 * (출력 파일은 재사용되므로 항상 -y 로 덮어쓴다)
 */
public class FfmpegJob {

    private static final int MODE_NONE = 0;
    private static final int MODE_CUT = 1;
    private static final int MODE_FRAME_IMAGE = 2;

    private int mode = MODE_NONE;

    private String inputPath;
    private String outputPath;

    private String strict;
    private double startTime = -1;
    private double duration = -1;
    private String format;

    private String videoFilter;
    private String videoCodec;
    private int videoBitrate;
    private String videoSize;
    private float frameRate;
    private int videoFrames;

    private String audioCodec;
    private String audioFilter;
    private int audioSampleRate;
    private int audioChannels;

    /**
     * 영상 자르기 (시작 시간부터 duration 초 만큼) + 비디오 필터(crop) + 크기 조정
     *
     * @param inputPath  입력 파일 (공백은 createCmd 에 넘기는 token 으로 바뀌어 있다)
     * @param strict     -strict 값 (예: experimental)
     * @param startTime  시작 시간 (초)
     * @param duration   길이 (초)
     * @param videoFilter -vf 값 (예: crop=in_h)
     * @param videoSize  -s 값 (예: 800x800), null 이면 원본 크기
     * @param audioCodec null 이면 aac
     * @param audioFilter -af 값, null 이면 없음
     */
    public void loadJobCutMode(String inputPath, String outputPath, String strict, double startTime,
                               double duration, String format, String videoFilter, String videoCodec,
                               int videoBitrate, int audioSampleRate, int audioChannels, String videoSize,
                               String audioCodec, String audioFilter, float frameRate) {
        this.mode = MODE_CUT;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.strict = strict;
        this.startTime = startTime;
        this.duration = duration;
        this.format = format;
        this.videoFilter = videoFilter;
        this.videoCodec = videoCodec;
        this.videoBitrate = videoBitrate;
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = audioChannels;
        this.videoSize = videoSize;
        this.audioCodec = audioCodec;
        this.audioFilter = audioFilter;
        this.frameRate = frameRate;
    }

    /**
     * 영상의 첫 프레임(들)을 이미지로 저장한다.
     */
    public void loadFrameImage(String inputPath, String outputPath, int videoFrames) {
        this.mode = MODE_FRAME_IMAGE;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.videoFrames = videoFrames;
    }

    /**
     * @param token 호출하는 쪽에서 입력 경로의 공백을 바꿔 넣은 문자열.
     *              결과는 " " 로 나뉘어 실행되므로 인자에 공백이 있으면 안 된다.
     * @return " " 로 이어붙인 ffmpeg 인자
     */
    public String createCmd(String token) {
        ArrayList<String> args = new ArrayList<String>();

        args.add("-y");

        if (mode == MODE_CUT) {
            if (startTime > 0) {
                args.add(FFMPEGArg.ARG_STARTTIME);
                args.add(number(startTime));
            }
            args.add(FFMPEGArg.ARG_FILE_INPUT);
            args.add(inputArg(token));

            if (duration > 0) {
                args.add(FFMPEGArg.ARG_DURATION);
                args.add(number(duration));
            }
            if (strict != null) {
                args.add(FFMPEGArg.ARG_VIDEOSTRICT);
                args.add(strict);
            }
            if (videoFilter != null) {
                args.add(FFMPEGArg.ARG_VIDEOFILTER);
                args.add(videoFilter);
            }
            if (videoSize != null) {
                args.add(FFMPEGArg.ARG_SIZE);
                args.add(videoSize);
            }
            if (videoCodec != null) {
                args.add(FFMPEGArg.ARG_VIDEOCODEC);
                args.add(videoCodec);
            }
            if (videoBitrate > 0) {
                args.add(FFMPEGArg.ARG_BITRATE_VIDEO);
                args.add(String.valueOf(videoBitrate));
            }
            if (frameRate > 0) {
                args.add(FFMPEGArg.ARG_FRAMERATE);
                args.add(number(frameRate));
            }

            args.add(FFMPEGArg.ARG_AUDIOCODEC);
            args.add(audioCodec != null ? audioCodec : "aac");
            if (audioFilter != null) {
                args.add(FFMPEGArg.ARG_AUDIOFILTER);
                args.add(audioFilter);
            }
            if (audioSampleRate > 0) {
                args.add(FFMPEGArg.ARG_FREQ_AUDIO);
                args.add(String.valueOf(audioSampleRate));
            }
            if (audioChannels > 0) {
                args.add(FFMPEGArg.ARG_CHANNELS_AUDIO);
                args.add(String.valueOf(audioChannels));
            }
            if (format != null) {
                args.add(FFMPEGArg.ARG_FORMAT);
                args.add(format);
            }
        } else if (mode == MODE_FRAME_IMAGE) {
            args.add(FFMPEGArg.ARG_FILE_INPUT);
            args.add(inputArg(token));
            args.add(FFMPEGArg.ARG_DISABLE_AUDIO);
            args.add(FFMPEGArg.ARG_VIDEOFRAME);
            args.add(String.valueOf(videoFrames > 0 ? videoFrames : 1));
        }

        args.add(outputPath);

        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(arg);
        }
        return sb.toString();
    }

    /**
     * 입력 경로의 token 을 공백으로 되돌린다. 명령줄은 공백으로 나뉘므로
     * 공백이 있는 경로는 공백 없는 임시 경로(심볼릭 링크, 안 되면 복사본)로 넘긴다.
     */
    private String inputArg(String token) {
        String path = inputPath;
        if (token != null && !token.isEmpty())
            path = path.replace(token, " ");

        if (!path.contains(" "))
            return path;

        File src = new File(path);
        File link = new File(System.getProperty("java.io.tmpdir"),
                "ffmpeg_input_" + (token != null ? token : "") + extension(src.getName()));
        try {
            Files.deleteIfExists(link.toPath());
            try {
                Files.createSymbolicLink(link.toPath(), src.getAbsoluteFile().toPath());
            } catch (IOException | UnsupportedOperationException e) {
                Files.copy(src.toPath(), link.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            link.deleteOnExit();
            return link.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return inputPath;
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot).replace(" ", "") : "";
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
