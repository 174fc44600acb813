// Stand-in for youtubedl-android's response (its bundled yt-dlp only runs on a device): the real
// stdout of the yt-dlp process that the YoutubeDL stand-in ran.
package com.yausername.youtubedl_android;

public class YoutubeDLResponse {
    public final String out;

    YoutubeDLResponse(String out) {
        this.out = out;
    }
}
