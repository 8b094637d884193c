package ru.tellevan.android.mttphone;

import java.util.List;

/**
 * Interface for object that contains routine to transform one item of type A into another item of type A. 
 * The transformation is in place, i.e. decendant of this method should modify item in a specific way
 * @param <A> Type of item to be transformed to.
 */
public interface ItemTransformer<A>
{
	/**
	 * Transform {@code item}
	 * 
	 * @param item item to transform.
	 */
	void modifyItem(List<A> headers, A item);
}
