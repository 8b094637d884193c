/*
 * An NDSetting that a controlling NDSettingBoolean can enable or disable.
 */
package ru.tellevan.android.mttphone;

public interface NDSettingDisableable<A> extends NDSetting<A> {
	void setEnabled(Boolean enabled);
}
