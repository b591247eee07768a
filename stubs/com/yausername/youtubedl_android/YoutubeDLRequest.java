// Stand-in for YoutubeDLRequest of the modified youtubedl-android library: the command list
// handed to YoutubeDL.executeForTiny, whose first entry is the path of the job JSON file.
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

public class YoutubeDLRequest {

    /**
     * This holds only what addCommands adds. youtubedl-android's request also appends the url
     * after the options.
     */
    private final List<String> commands = new ArrayList<>();

    /**
     * The url is not kept: executeForTiny takes the URL from the job file.
     */
    public YoutubeDLRequest(String url) {
    }

    public void addCommands(List<String> commands) {
        this.commands.addAll(commands);
    }

    public List<String> getCommands() {
        return commands;
    }
}
