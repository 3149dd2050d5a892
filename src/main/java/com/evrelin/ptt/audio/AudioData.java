package com.evrelin.ptt.audio;

/**
 * One decoded PCM frame queued for AudioPlayer: the samples and how many of them are valid.
 */
public class AudioData {
	private short[] realData;
	private int size;

	public AudioData(short[] realData, int size) {
		this.realData = realData;
		this.size = size;
	}

	public short[] getRealData() {
		return realData;
	}

	public int getSize() {
		return size;
	}
}
