/*
 * Halves 16 kHz PCM to 8 kHz by running each sample through a 181-tap FIR filter and keeping every
 * second filtered sample. The filter history in filterState persists across calls, so consecutive
 * frames are filtered as one continuous stream; initial_sentence resets only the j index, not that
 * history.
 */
package com.evrelin.main.support.media.rtc.sound;

public class ResamplePcm {
	/**
	 * Filter order; taps and history slots number numFilter + 1 = 181, matching FSDEF's arrays.
	 */
	private static final short numFilter = 180;
	private FSDEF filterState;

	public ResamplePcm(){
		initialfilter();
	}
	
	private void initialfilter() {

		filterState = new FSDEF();

	}

	private void initial_sentence() {
		filterState.j = 0;
	}

	// FIR low-pass: shift the sample into the history, then convolve with the coefficients.
	private short Filter(short x, float coefs[], float history[], short numFilt) {
		short chan;
		float acc;
		// history[0] ends up holding the newest sample; the value in history[180] is the oldest
		// and is dropped by the shift.
		for (chan = numFilt; chan > 0; chan--) {
			history[chan] = history[chan - 1];
		}
		history[0] = x;
		acc = 0;

		// Inclusive bound, so all 181 taps are summed.
		for (chan = 0; chan <= numFilt; chan++) {
			acc = acc + coefs[chan] * history[chan];
		}
		// The fraction is truncated toward zero by the cast.
		return (short) acc;
	}

	/**
	 * Only the first inPcmLenShort samples are used. Example: a 20 ms frame of 320 samples yields
	 * 160; an odd count such as 321 also yields 160, dropping the last filtered sample.
	 */
	public short[] resample16Kto8k(short[] inPcm16, int inPcmLenShort){
		initial_sentence();
		long inPcmLength = inPcmLenShort;
		// Sized to the whole input array, but only the first inPcmLenShort slots are filled.
		short[] inPcm16LowPass = new short[inPcm16.length];
		for (int i = 0; i < inPcmLength; i++) {
			inPcm16LowPass[i] = Filter(inPcm16[i], filterState.B, filterState.x, numFilter);
		}
		long outPcmLength = inPcmLength / 2;
		short[] outPcm16 = new short[(int) outPcmLength];
		for (int i = 0; i < outPcmLength; i++) {
			// Keeps filtered samples 0, 2, 4 and so on.
			outPcm16[i] = inPcm16LowPass[i * 2];
		}
		return outPcm16;
	}

	public static class FSDEF {
		/**
		 * Filter history, zeroed on construction and carried from call to call.
		 */
		public float x[] = new float[181];

		public float B[] = { 2.0e-4f, -1.5e-4f, -2.79e-4f, 2.4e-5f, 3.09e-4f, 1.25e-4f, -2.76e-4f,
				-2.73e-4f, 1.72e-4f, 3.92e-4f, 0.0f, -4.45e-4f, -2.22e-4f, 3.98e-4f, 4.54e-4f, -2.3e-4f,
				-6.37e-4f, -5.4e-5f, 7.06e-4f, 4.16e-4f, -6.03e-4f, -7.79e-4f, 3.02e-4f, 0.001044f, 1.75e-4f,
				-0.001105f, -7.51e-4f, 8.85e-4f, 0.001294f, -3.61e-4f, -0.001645f, -4.08e-4f, 0.001655f, 0.00128f,
				-0.001229f, -0.002046f, 3.67e-4f, 0.002474f, 8.11e-4f, -0.002365f, -0.002071f, 0.001616f, 0.003103f,
				-2.7e-4f, -0.003581f, -0.001462f, 0.003255f, 0.00322f, -0.002024f, -0.00456f, 0.0f, 0.005045f,
				0.002477f, -0.004362f, -0.00488f, 0.002427f, 0.006587f, 5.5e-4f, -0.007017f, -0.004056f, 0.005777f,
				0.007335f, -0.002801f, -0.009525f, -0.001577f, 0.009831f, 0.00661f, -0.007726f, -0.011228f, 0.003121f,
				0.014203f, 0.00353f, -0.014373f, -0.011205f, 0.010877f, 0.018398f, -0.003365f, -0.023275f, -0.007871f,
				0.023848f, 0.021885f, -0.018065f, -0.037169f, 0.003519f, 0.051875f, 0.024193f, -0.064095f, -0.080483f,
				0.072178f, 0.309445f, 0.425024f, 0.309445f, 0.072178f, -0.080483f, -0.064095f, 0.024193f, 0.051875f,
				0.003519f, -0.037169f, -0.018065f, 0.021885f, 0.023848f, -0.007871f, -0.023275f, -0.003365f, 0.018398f,
				0.010877f, -0.011205f, -0.014373f, 0.00353f, 0.014203f, 0.003121f, -0.011228f, -0.007726f, 0.00661f,
				0.009831f, -0.001577f, -0.009525f, -0.002801f, 0.007335f, 0.005777f, -0.004056f, -0.007017f, 5.5e-4f,
				0.006587f, 0.002427f, -0.00488f, -0.004362f, 0.002477f, 0.005045f, 0.0f, -0.00456f, -0.002024f,
				0.00322f, 0.003255f, -0.001462f, -0.003581f, -2.7e-4f, 0.003103f, 0.001616f, -0.002071f, -0.002365f,
				8.11e-4f, 0.002474f, 3.67e-4f, -0.002046f, -0.001229f, 0.00128f, 0.001655f, -4.08e-4f, -0.001645f,
				-3.61e-4f, 0.001294f, 8.85e-4f, -7.51e-4f, -0.001105f, 1.75e-4f, 0.001044f, 3.02e-4f, -7.79e-4f,
				-6.03e-4f, 4.16e-4f, 7.06e-4f, -5.4e-5f, -6.37e-4f, -2.3e-4f, 4.54e-4f, 3.98e-4f, -2.22e-4f, -4.45e-4f,
				0.0f, 3.92e-4f, 1.72e-4f, -2.73e-4f, -2.76e-4f, 1.25e-4f, 3.09e-4f, 2.4e-5f, -2.79e-4f, -1.5e-4f,
				2.0e-4f };
		public int j = 0;

		public FSDEF() {

			this.j = 0;
			for (int i = 0; i < 181; i++) {
				x[i] = 0.0f;
			}
		}
	}
}
