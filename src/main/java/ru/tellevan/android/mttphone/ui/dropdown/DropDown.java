/*
 * A focusable popup that lists up to a fixed number of text entries and reports the index of the
 * one tapped. The constructor fills the manager's container with element views and dividers in
 * turn, so element i is child 2*i and the divider before it is child 2*i-1. setupElements and
 * setDropDownSelectionListener both rely on that layout. setupElements styles and labels the first
 * names.size() elements and hides the rest. A click dismisses the popup and passes the element's
 * index to the listener.
 */
package ru.tellevan.android.mttphone.ui.dropdown;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

public class DropDown extends PopupWindow {

	private DropDownElementManager elementManager;

	

	private final int yShift;
	private final int maxElements;
	

	public DropDown(LayoutInflater inflater, int layout, DropDownElementManager elementManager, int elementsCount, int yShift) {
        super(  inflater.inflate( layout, null ), 
        		android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
        		android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
        		true 
        		);

        // PopupWindow reacts to outside touches only when it has a background on older platform
        // versions, so an empty drawable is set.
        setBackgroundDrawable(new BitmapDrawable());
      
        setTouchable(true);
        setOutsideTouchable(true);

      
        this.elementManager = elementManager;
        this.maxElements = elementsCount;
        this.yShift = yShift;
        
        // Returning false leaves the touch unconsumed after dismissing.
        getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
        
        // The element count is fixed here, so setupElements can show at most maxElements names.
        inflateElements(inflater, elementsCount, elementManager);    
        
        }      
	
	
	
	/**
	 * Привязка слушателей к элементам выпадашки
	 * @param listener
	 */
	public  void setDropDownSelectionListener(DropDownButtonListener listener){
		setListenerToElements( listener, elementManager, maxElements);
	}
	
	/**
	 * Добавление layout-ов дропдауна во вьюгруп
	 * @param inflater
	 * @param elementsCount
	 * @param elementManager
	 */
	private void inflateElements(LayoutInflater inflater,  int elementsCount, DropDownElementManager elementManager){
		ViewGroup parentLayout = (ViewGroup)getContentView();
		// The manager may return a nested group, and elements are added there rather than to the
		// content root.
		parentLayout = elementManager.getElementsLayout(parentLayout);
		for( int i = 0; i < elementsCount; i ++){
			View element = inflater.inflate( elementManager.getElementLayout(), null);
			parentLayout.addView( element );
			// A divider follows every element except the last, so N elements give 2N-1 children.
			if( i != elementsCount-1){
				View divider = inflater.inflate( elementManager.getDividerLayout(), null);
				parentLayout.addView(divider);
			}
		}
	}
	
	private void setListenerToElements( DropDownButtonListener listener, DropDownElementManager elementManager, int elementsCount ){
		ViewGroup parentLayout = (ViewGroup)getContentView();
		parentLayout = elementManager.getElementsLayout(parentLayout);
		for( int i = 0; i < elementsCount; i ++){
			// Multiplying by 2 skips the dividers.
			View element = parentLayout.getChildAt(i*2);
			element.setOnClickListener(new DropDownOnClickListener(i, listener));
		}
		
	}
	
	/**
	 * Заполнение видимых хранилищ елементов по имени
	 * @param names
	 */
	public void setupElements( List<String> names ){
		setupElements(names, elementManager, maxElements);	
	}
	
	/**
	 * Заполнение видимых хранилищ елементов по имени с использованием установленного манагера
	 * @param names
	 * @param elementManager
	 * @param elementsCount
	 */
	private void setupElements( List<String> names, DropDownElementManager elementManager, int elementsCount ){
		ViewGroup parentLayout = (ViewGroup)getContentView();
		parentLayout = elementManager.getElementsLayout(parentLayout);
		int namesCount = names.size();
		// With 3 names and 5 elements, elements 0, 1 and 2 get top, mid and bottom styling and 3
		// and 4 are hidden with their dividers. With 7 names and 5 elements, element 4 gets mid
		// styling and the extra names are dropped. With no names, element 0 gets top styling and
		// is hidden.
		for( int i = 0; i < elementsCount; i ++){
			View element = parentLayout.getChildAt(i*2);
			if( i == 0 ) {
				if( namesCount == 1 ){
					elementManager.setupSingleElement( element );
				}
				else {
					elementManager.setupTopElement(element);
				}
			}
			else if( i < (namesCount -1) ) {
				elementManager.setupMidElement( element );
			}
			else if	( i == (namesCount - 1) ) {
				elementManager.setupBottomElement( element );
			}
				
			if( i < namesCount ){
				element.setVisibility( View.VISIBLE );
				if( i > 0 ){
					// Each visible element after the first also shows the divider above it.
					parentLayout.getChildAt(i*2-1).setVisibility( View.VISIBLE );
				}			
				elementManager.setElementText( element, names.get(i) );
			}
			else {
				if( i > 0 ){
					parentLayout.getChildAt(i*2-1).setVisibility( View.GONE );
				}
				element.setVisibility( View.GONE );
			}
			
		}
		
	}

	/**
	 * Показ дропдауна со сдвигом по вертикали на yShift
	 */
	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor, 0, yShift);
	}

	/**
	 * Внутренний класс для обработки нажатий
	 *
	 */
	private class DropDownOnClickListener implements View.OnClickListener{
		private final DropDownButtonListener listener;
		private final int id;		
		
		DropDownOnClickListener(int id, DropDownButtonListener listener){
			this.id = id;			
			this.listener = listener;
		}
		@Override
		public void onClick(View v) {
			// The popup closes before the listener runs, so the listener sees it already
			// dismissed.
			dismiss();
			Log.d("CRI", "button clicked:" + id );
			listener.onDropDownMenuButtonPressed( id );
			
		}
		
	}
}
