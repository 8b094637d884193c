/*
 * Declares a single Boolean query, needInitFromConf, for implementers to answer.
 */
package ru.tellevan.android.mttphone;

public interface NDSettingInitiable {
	public Boolean needInitFromConf();
}
