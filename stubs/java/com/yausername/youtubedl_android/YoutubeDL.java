// Stand-in for youtubedl-android's YoutubeDL (it unpacks Python + yt-dlp built for Android, which
// cannot run on this JVM): hands each request on to Debian's yt-dlp (/usr/bin/yt-dlp, or the
// system property "onebook.ytdlp") through ProcessBuilder and returns its real output.
package com.yausername.youtubedl_android;

import android.content.Context;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeDL {
    public enum UpdateChannel { STABLE }

    /** Receives download progress in percent (0..100), the ETA in seconds (-1 if unknown) and the yt-dlp line. */
    public interface Callback {
        void onProgress(float progress, long etaInSeconds, String line);
    }

    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static final Pattern PROGRESS =
            Pattern.compile("\\[download]\\s+(\\d+(?:\\.\\d+)?)%(?:.*ETA\\s+(?:(\\d+):)?(\\d+):(\\d+))?");

    private YoutubeDL() { }

    public static YoutubeDL getInstance() { return INSTANCE; }

    private static String binary() { return System.getProperty("onebook.ytdlp", "/usr/bin/yt-dlp"); }

    /** Checks that the yt-dlp program is there; nothing needs unpacking, so execute works without it too. */
    public synchronized void init(Context context) throws YoutubeDLException {
        if (!new File(binary()).canExecute()) {
            throw new YoutubeDLException("yt-dlp not found at " + binary() + " (apt-get install yt-dlp)");
        }
    }

    /** Debian's yt-dlp is updated by apt, not in place: this reports the installed version. */
    public String updateYoutubeDL(Context context, UpdateChannel channel) throws YoutubeDLException, InterruptedException {
        YoutubeDLResponse r = run(List.of("--version"), null);
        return r.out.trim();
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request) throws YoutubeDLException, InterruptedException {
        return execute(request, null, null);
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId, Callback callback)
            throws YoutubeDLException, InterruptedException {
        List<String> args = request.buildCommand();
        if (callback != null) args.add(0, "--newline"); // one progress report per line
        return run(args, callback);
    }

    private YoutubeDLResponse run(List<String> args, Callback callback) throws YoutubeDLException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(binary());
        command.addAll(args);
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw new YoutubeDLException("Cannot start " + binary() + ": " + e.getMessage(), e);
        }
        try { process.getOutputStream().close(); } catch (IOException ignored) { } // yt-dlp gets no stdin
        StringBuilder err = new StringBuilder();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err, null));
        errReader.start();
        StringBuilder out = new StringBuilder();
        copy(process.getInputStream(), out, callback);
        int exit = process.waitFor();
        errReader.join();
        YoutubeDLResponse response = new YoutubeDLResponse(out.toString());
        if (exit != 0) {
            throw new YoutubeDLException("yt-dlp exited with " + exit + ": " + err.toString().trim());
        }
        return response;
    }

    private static void copy(java.io.InputStream in, StringBuilder sink, Callback callback) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                sink.append(line).append('\n');
                Matcher m = callback == null ? null : PROGRESS.matcher(line);
                if (m != null && m.find()) {
                    long eta = m.group(4) == null ? -1 : (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
                            + Long.parseLong(m.group(3)) * 60 + Long.parseLong(m.group(4));
                    callback.onProgress(Float.parseFloat(m.group(1)), eta, line);
                }
            }
        } catch (IOException e) {
            sink.append(e.getMessage()).append('\n');
        }
    }
}
