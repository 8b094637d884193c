package ru.tellevan.android.mttphone;

import ru.tellevan.android.mttphone.event.SimpleEventDispatcher;

/**
 * Connection manager, an object receiving connection status updates
 * and notifying corresponding listeners of the updates.
 * 
 * @see ConnectionListener
 * 
 */
public class ConnectionDispatcher extends SimpleEventDispatcher<ConnectionData> {
	
}
