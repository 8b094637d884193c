package ru.tellevan.android.mttphone.core;

/**
 * Call parameters.
 * 
 */
public interface MTTPhoneCallParams {
	/**
	 * @return Tells whether video is enabled.
	 */
	boolean getVideoEnabled();

	/**
	 * @param enable Enable or not video for a call.
	 */
	void setVideoEnabled(boolean enable);
	
	/**
	 * Sets the audio bandwidth for a call.
	 */
	void setAudioBandwidth(int bandwidth);

}
