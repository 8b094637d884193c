/*
 * Stands in for the loading of the native SIP engine library (core.MTTPhoneCoreFactory's static initializer): the
 * library can't be had here, the shadows of this package implement its native methods over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.tellevan.android.mttphone.core.MTTPhoneCoreFactory;

@Implements(value = MTTPhoneCoreFactory.class, isInAndroidSdk = false)
public class ShadowMTTPhoneCoreFactory {

	@Implementation
	protected static void __staticInitializer__() {
	}
}
