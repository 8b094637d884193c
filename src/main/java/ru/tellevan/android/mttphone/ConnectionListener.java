package ru.tellevan.android.mttphone;

import ru.tellevan.android.mttphone.event.EventListener;

/**
 * Connection listener, receiving connection status.
 * 
 */
public interface ConnectionListener extends EventListener<ConnectionData> {
	
}
