package ru.tellevan.android.mttphone;

import android.view.View;

/**
 * Interface to provide the describtions of formating data from
 * arbitrary format A to a view.
 *
 * @param <A> Type of data to transform
 *
 */
public interface AdapterFormat<A> {
	/**
	 * Method to transform the supplied data into necessary data 
	 * @param data_item Data to transform
	 * @param reciever Widget to setup data for
	 */
	
	public void setData(A data_item, View reciever);
}
