// Stand-in for StreamProcessExtractor of the modified youtubedl-android library, the thread that
// reads the engine process's output lines. This engine runs no process, so none is ever started;
// the type remains for DownloadItem.inThread.
package com.yausername.youtubedl_android;

public class StreamProcessExtractor extends Thread {
}
