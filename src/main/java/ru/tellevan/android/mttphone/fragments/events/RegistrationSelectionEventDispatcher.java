package ru.tellevan.android.mttphone.fragments.events;

import ru.tellevan.android.mttphone.event.SimpleEventDispatcher;

/// аспект, управляющий добавлением и оповещением слушателей, желающих получить события выбора страны или валюты
public class RegistrationSelectionEventDispatcher extends SimpleEventDispatcher<RegistrationSelectionData> {
	
}
