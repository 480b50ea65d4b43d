/*
 * Exercises both ways a profile video is made. One trims and square-crops a gallery video; the
 * other records camera segments while the button is held, then joins and crops them. Robolectric
 * decodes no media, so real files are made with the ffmpeg command-line tool, and the shadows are
 * told what a device decoder would report for them. Results are checked with ffprobe, so both
 * tools must be on the path. Each test ends by firing the player's prepared callback and pressing
 * next. It then waits for the activity to finish with RESULT_OK and the paths of the output video
 * and its thumbnail.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import com.melrevik.dontalk2.ffmpeg.FFMPEGArg;
import com.melrevik.dontalk2.ffmpegvideo.VideoPlayCropWrappingActivity;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class VideoTest extends MediaTest {

	/** A w x h test-pattern mp4 of the given seconds, made with ffmpeg (the file a phone's camera would have left). */
	static File makeVideo(File f, int w, int h, int seconds) throws Exception {
		// Parent directories are created first because ffmpeg does not create them. -y overwrites
		// an existing file, and -nostdin stops ffmpeg from reading the console.
		f.getParentFile().mkdirs();
		// Two lavfi inputs, a test pattern at 30 frames per second and a sine tone, each lasting
		// the given seconds; -shortest ends output at the shorter. Video is encoded as mpeg4 and
		// audio as aac. Output goes to the console, and a nonzero exit fails the test.
		Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=" + w + "x" + h + ":rate=30:duration=" + seconds, "-f", "lavfi", "-i", "sine=duration=" + seconds,
				"-shortest", "-c:v", "mpeg4", "-c:a", "aac", f.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	/** ffprobe's answer for one stream entry, e.g. "width" of the video stream. */
	static String probe(File f, String stream, String entry) throws Exception {
		// default=nw=1:nk=1 prints the bare value with no section wrapper or key, so the trimmed
		// output is just the value, such as 240.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", entry,
				"-of", "default=nw=1:nk=1", f.getAbsolutePath()).start();
		// Standard output is read to the end before waitFor, so the process cannot stall on a full
		// pipe. -v error keeps the unread error stream short.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/**
	 * Robolectric's media player and metadata reader decode nothing: they are told what the phone's decoder
	 * reports for the file (size, length, type).
	 */
	static void deviceDecodes(File f, int w, int h, int millis) {
		// Media info is registered under both the path and the file-URI form, since the player may
		// be opened either way. MediaInfo(millis, 0) gives the duration and no preparation delay.
		DataSource source = DataSource.toDataSource(f.getAbsolutePath());
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(millis, 0));
		// The create listener applies to every MediaPlayer made afterwards and stays set until
		// replaced. It writes the shadow's private size fields by reflection.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", w);
			ReflectionHelpers.setField(shadow, "videoHeight", h);
		});
		// The metadata reader answers only for the path source, and returns every value as a
		// string, as the platform does.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
	}

	@Test
	public void trimsAndSquareCropsAGalleryVideoWithFfmpeg() throws Exception {
		// A 320x240, four-second clip in the camera folder of external storage.
		File clip = makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 320, 240, 4);
		deviceDecodes(clip, 320, 240, 4000);

		// as MyProfileFragmentActivity starts it for a video picked from the library (1326 -> 1700)
		Intent intent = new Intent(app, VideoPlayCropWrappingActivity.class).putExtra("scrollMode", true)
				.putExtra("videoPath", clip.getAbsolutePath()).putExtra("lastFlow", false);
		Activity a = Robolectric.buildActivity(VideoPlayCropWrappingActivity.class, intent).setup().get();
		VideoView video = a.findViewById(R.id.video);
		assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoPath());

		// the player is ready
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(clip.getAbsolutePath());
		player.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		// 300 simulated milliseconds let work posted on preparation run before next is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);

		click(a.findViewById(R.id.btn_nextflow));
		// The ffmpeg work finishes the activity, and waitFor polls until that happens.
		waitFor("ffmpeg", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		File out = new File(shadowOf(a).getResultIntent().getStringExtra("path"));
		File thumb = new File(shadowOf(a).getResultIntent().getStringExtra("thumbnailPath"));
		// a square of the video's height, mpeg4, 4 s
		assertEquals("240", probe(out, "v:0", "stream=width"));
		assertEquals("240", probe(out, "v:0", "stream=height"));
		assertEquals("mpeg4", probe(out, "v:0", "stream=codec_name"));
		assertEquals(4.0, Double.parseDouble(probe(out, "v:0", "format=duration")), 0.2);
		assertTrue(thumb.length() > 0);
	}

	@Test
	public void recordsAProfileVideoInHeldSegmentsMergesAndCropsIt() throws Exception {
		// Camera and audio permissions are granted up front, so the recorder screen need not ask.
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
		// One back-facing camera at id 0, with a 480p profile whose video frame is 640x480 at 30
		// frames per second.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
				ShadowCamcorderProfile.createProfile(5, CamcorderProfile.QUALITY_480P, 2, 2, 1250000, 30, 640, 480, 3, 96000, 44100, 2));
		// the metadata reader is given descriptors: it reads the file the descriptor is open on
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
			} catch (Exception e) {
				return fd.toString();
			}
		});

		Activity a = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
		layout(a);
		// the screen's surface comes up: the back camera previews on it
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) a.findViewById(R.id.videoRecodeview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<>(surface.getCallbacks())) c.surfaceCreated(surface);
		// mCamera and mediaRecorder are private fields of the activity, read by reflection.
		Camera camera = ReflectionHelpers.getField(a, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		// hold the record button: the recorder records the camera into the first segment, for at most 5 s
		View rec = a.findViewById(R.id.video_recode_rec);
		// A down event at event time 0 starts recording.
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		MediaRecorder recorder = ReflectionHelpers.getField(a, "mediaRecorder");
		ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
		assertEquals(5000, shadowRecorder.getMaxDuration());
		assertEquals(MediaRecorder.VideoSource.CAMERA, shadowRecorder.getVideoSource());
		// (the camera: 3 s land in the segment file)
		File segment = makeVideo(new File(shadowRecorder.getOutputPath()), 640, 480, 3);
		ShadowMediaMetadataRetriever.addMetadata(segment.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		// The up event, 3000 ms after the down, ends the segment. idle runs the work it posts,
		// after which the delete button shows.
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_delete).getVisibility());

		// done: the segments are joined (mp4parser) and the crop screen opens on the joined video
		File joined = new File(FFMPEGArg.FFMPEG_VIDEO_INPUTPATH);
		deviceDecodes(joined, 640, 480, 3000);
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		click(a.findViewById(R.id.videoRocderComplete));
		// The crop view appears inside this same activity, so the test waits for its video view
		// instead of a new start.
		waitFor("crop screen", () -> a.findViewById(R.id.video) != null);
		// The joined file is probed directly: a single three-second segment must give a
		// three-second file.
		assertEquals(3.0, Double.parseDouble(probe(joined, "v:0", "format=duration")), 0.2);

		VideoView video = a.findViewById(R.id.video);
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(joined.getAbsolutePath());
		player.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		click(a.findViewById(R.id.btn_nextflow));
		waitFor("ffmpeg", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		File out = new File(shadowOf(a).getResultIntent().getStringExtra("path"));
		// 640x480 in is cropped to 480x480.
		assertEquals("480", probe(out, "v:0", "stream=width"));
		assertEquals("480", probe(out, "v:0", "stream=height"));
		assertTrue(new File(shadowOf(a).getResultIntent().getStringExtra("thumbnailPath")).length() > 0);
	}

}
