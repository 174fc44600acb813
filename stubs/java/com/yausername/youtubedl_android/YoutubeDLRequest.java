// Stand-in for youtubedl-android's request (its bundled yt-dlp only runs on a device): one URL plus
// yt-dlp command-line options in the order they were added, as VideoParser builds them.
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

public class YoutubeDLRequest {
    private final String url;
    private final List<String> options = new ArrayList<>();

    public YoutubeDLRequest(String url) { this.url = url; }

    public YoutubeDLRequest addOption(String option) {
        options.add(option);
        return this;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        options.add(option);
        options.add(argument);
        return this;
    }

    /** yt-dlp arguments: the options, then the URL. */
    List<String> buildCommand() {
        List<String> args = new ArrayList<>(options);
        args.add(url);
        return args;
    }
}
