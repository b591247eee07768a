/*
 * Holds lowercase names of media formats and output targets, and sorts a format string into video
 * or audio. isVideo lowercases its argument and looks it up in a list built on each call, and
 * isAudio is just its negation, so any string not in that list, unknown ones included, counts as
 * audio.
 */
package com.zenravex.unitube.tools;

import java.util.ArrayList;
import java.util.List;

public class MediaFormat {
	// Video
	public static String AVI = "avi";
	public static String MKV = "mkv";
	public static String MP4 = "mp4";
	public static String WMV = "wmv";
	public static String MOV = "mov";
	public static String FLV = "flv";
	public static String F_3GP = "3gp";

	// Audio
	public static String MP3 = "mp3";
	public static String M4A = "m4a";
	public static String AAC = "aac";
	public static String MKA = "mka";

	public static String WAV = "wav";

	public static String Original = "original";
	public static String ANDROID_TABLETSP = "android-tablets";
	public static String ANDROID_PHONE = "android-phone";
	public static String IPAD = "ipad";
	public static String IPHONE = "iphone";

	public static Boolean isAudio(String fomat) {
		return !isVideo(fomat);
	}

	public static Boolean isVideo(String fomat) {

		List<String> videoArray = new ArrayList<String>();

		videoArray.add(MediaFormat.AVI);
		videoArray.add(MediaFormat.MKV);
		videoArray.add(MediaFormat.MP4);
		videoArray.add(MediaFormat.WMV);
		videoArray.add(MediaFormat.MOV);
		videoArray.add(MediaFormat.FLV);
		videoArray.add(MediaFormat.F_3GP);
		// "original" counts as video, so isVideo("ORIGINAL") returns true after lowercasing.
		videoArray.add(MediaFormat.Original);

		if (videoArray.indexOf(fomat.toLowerCase()) != -1) {
			return true;
		}
		return false;
	}

}
