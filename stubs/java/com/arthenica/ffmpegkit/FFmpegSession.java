// Stand-in for ffmpeg-kit's session (ffmpeg-kit is not served here and is native Android code): the
// exit code and output lines of one finished run of Debian's ffmpeg.
package com.arthenica.ffmpegkit;

import java.util.List;

public class FFmpegSession {
    private final ReturnCode returnCode;
    private final List<Log> logs;

    FFmpegSession(ReturnCode returnCode, List<Log> logs) {
        this.returnCode = returnCode;
        this.logs = logs;
    }

    public ReturnCode getReturnCode() { return returnCode; }

    public List<Log> getLogs() { return logs; }
}
