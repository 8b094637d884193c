/*
 * Audio output route passed to IServiceCallback.onAudioStateChanged: earpiece or speaker.
 */
package ru.tellevan.android.mttphone.service;

public enum AudioState {
	EARPIECE, SPEAKER;
}
