// Stand-in for android-transcoder (not served): the strategy interface its callers implement.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
	MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

	MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
