// Stand-in for mobile-ffmpeg (not served): runs Debian's ffmpeg with the same arguments.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

	/** Splits command on delimiter, runs /usr/bin/ffmpeg -nostdin with those arguments, returns its exit code. */
	public static int execute(String command, String delimiter) {
		List<String> cmd = new ArrayList<>();
		cmd.add("/usr/bin/ffmpeg");
		cmd.add("-nostdin");
		for (String arg : command.split(delimiter)) {
			if (!arg.isEmpty()) cmd.add(arg);
		}
		Process process = null;
		try {
			process = new ProcessBuilder(cmd).inheritIO().start();
			return process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			return 255;
		} catch (java.io.IOException e) {
			return 1;
		}
	}
}
