// Stand-in for YoutubeDLResponse of the modified youtubedl-android library: what
// YoutubeDL.executeForTiny returns once a job has ended. The app reads nothing from it.
package com.yausername.youtubedl_android;

/**
 * This response is empty, unlike youtubedl-android's, which carries the exit code and the output
 * and error text.
 */
public class YoutubeDLResponse {
}
