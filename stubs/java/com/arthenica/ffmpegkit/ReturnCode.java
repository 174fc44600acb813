// Stand-in for ffmpeg-kit's ReturnCode (ffmpeg-kit is not served here and is native Android code):
// wraps the exit code of the Debian ffmpeg process that FFmpegKit ran.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    public ReturnCode(int value) { this.value = value; }

    public static boolean isSuccess(ReturnCode returnCode) { return returnCode != null && returnCode.value == 0; }

    @Override
    public String toString() { return String.valueOf(value); }
}
