package ru.tellevan.android.mttphone.ui.dropdown;

/**
 * Слушатель щелчков по кнопкам выпадашки 
 *
 */
public interface DropDownButtonListener {
	/**
	 * 
	 * @param id - номер элемента на который произошел щелчок
	 */
	public void onDropDownMenuButtonPressed(int id);

}
