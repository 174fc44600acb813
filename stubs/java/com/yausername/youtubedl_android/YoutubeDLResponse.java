// Stand-in for youtubedl-android's response (its bundled yt-dlp only runs on a device): the real
// stdout, stderr and exit code of the yt-dlp process that the YoutubeDL stand-in ran.
package com.yausername.youtubedl_android;

import java.util.List;

public class YoutubeDLResponse {
    public final List<String> command;
    public final int exitCode;
    public final String out;
    public final String err;

    YoutubeDLResponse(List<String> command, int exitCode, String out, String err) {
        this.command = command;
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public List<String> getCommand() { return command; }

    public int getExitCode() { return exitCode; }

    public String getOut() { return out; }

    public String getErr() { return err; }
}
