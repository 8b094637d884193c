package ru.tellevan.android.mttphone.fragments.events;

import ru.tellevan.android.mttphone.event.EventListener;

/// слушатель, желающий получать события выбора страны или валюты на странице регистрации
public interface RegistrationSelectionEventListener extends EventListener<RegistrationSelectionData> {

}
