// Stand-in for YoutubeDLException of the modified youtubedl-android library: the engine's checked
// error, thrown by YoutubeDL.init.
package com.yausername.youtubedl_android;

public class YoutubeDLException extends Exception {

    public YoutubeDLException(String message) {
        super(message);
    }
}
