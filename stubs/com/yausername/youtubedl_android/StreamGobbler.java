// Stand-in for StreamGobbler of the modified youtubedl-android library, the thread that drains
// the engine process's error stream. This engine runs no process, so none is ever started; the
// type remains for DownloadItem.errThread.
package com.yausername.youtubedl_android;

public class StreamGobbler extends Thread {
}
