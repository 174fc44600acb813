// Stand-in for ffmpeg-kit's log entry (ffmpeg-kit is not served here and is native Android code):
// one line that Debian's ffmpeg printed.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    public Log(String message) { this.message = message; }

    public String getMessage() { return message; }
}
