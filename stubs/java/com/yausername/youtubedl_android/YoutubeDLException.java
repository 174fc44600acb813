// Stand-in for youtubedl-android's exception type (the library's Python/yt-dlp bundle only runs
// on a device); thrown by the YoutubeDL stand-in when Debian's yt-dlp fails or is missing.
package com.yausername.youtubedl_android;

public class YoutubeDLException extends Exception {
    private static final long serialVersionUID = 1L;

    public YoutubeDLException(String message) { super(message); }

    public YoutubeDLException(String message, Throwable cause) { super(message, cause); }
}
