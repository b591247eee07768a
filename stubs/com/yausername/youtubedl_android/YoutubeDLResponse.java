// Stand-in for YoutubeDLResponse of the modified youtubedl-android library: what
// YoutubeDL.executeForTiny returns once a job has ended.
package com.yausername.youtubedl_android;

import java.util.List;

public class YoutubeDLResponse {

    private final List<String> command;
    private final int exitCode;
    private final long elapsedTime;

    public YoutubeDLResponse(List<String> command, int exitCode, long elapsedTime) {
        this.command = command;
        this.exitCode = exitCode;
        this.elapsedTime = elapsedTime;
    }

    public List<String> getCommand() {
        return command;
    }

    /**
     * 0 when the job ended with a file or a playlist, 1 when it failed or was stopped.
     */
    public int getExitCode() {
        return exitCode;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }
}
