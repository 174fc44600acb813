// Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit-* is not served here and is native Android
// code): runs Debian's ffmpeg (/usr/bin/ffmpeg, or the system property "onebook.ffmpeg") with the
// given arguments, blocking until it ends, and keeps each stdout/stderr line as a Log.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {
    private FFmpegKit() { }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("onebook.ffmpeg", "/usr/bin/ffmpeg"));
        command.addAll(Arrays.asList(arguments));
        List<Log> logs = new ArrayList<>();
        int exit;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close(); // no stdin: ffmpeg never waits on an overwrite prompt
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) logs.add(new Log(line));
            }
            exit = process.waitFor();
        } catch (IOException e) {
            logs.add(new Log("Cannot run ffmpeg: " + e.getMessage()));
            exit = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logs.add(new Log("Interrupted: " + e.getMessage()));
            exit = 255;
        }
        return new FFmpegSession(new ReturnCode(exit), logs);
    }
}
