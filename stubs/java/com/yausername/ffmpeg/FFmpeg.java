// Stand-in for youtubedl-android's FFmpeg module (it unpacks an Android ffmpeg build that cannot run
// on this JVM): init only checks that Debian's ffmpeg, which the yt-dlp stand-in finds on PATH, exists.
package com.yausername.ffmpeg;

import android.content.Context;
import com.yausername.youtubedl_android.YoutubeDLException;
import java.io.File;

public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    private FFmpeg() { }

    public static FFmpeg getInstance() { return INSTANCE; }

    public synchronized void init(Context context) throws YoutubeDLException {
        String path = System.getProperty("onebook.ffmpeg", "/usr/bin/ffmpeg");
        if (!new File(path).canExecute()) {
            throw new YoutubeDLException("ffmpeg not found at " + path + " (apt-get install ffmpeg)");
        }
    }
}
