/*
 * Holds a PCM sample array with a separately stored size; nothing ties that size to the array's
 * length.
 */
package com.evrelin.ptt.audio;

public class AudioFrame
{
	private int size;
	private short[] samples;
	
	public AudioFrame() {
	}
	
	public AudioFrame(short[] pcmShorts, int iSize) {
		this.setSize(iSize);
		this.setSamples(pcmShorts);
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public short[] getSamples() {
		return samples;
	}

	public void setSamples(short[] samples) {
		this.samples = samples;
	}
}
