/*
 * Defines the contract for list adapters that are paged and keep a selection, built on
 * ArrayAdapter. Subclasses move a page window with loadNext and loadPrevious, report whether more
 * pages exist, and exchange the selected items as a list. The TypeSelection values name the
 * selection modes a subclass can be told to use.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class InterfaceCustomArrayAdapter<T> extends ArrayAdapter<T>{

	public InterfaceCustomArrayAdapter(Context context, int resource,
			List<T> objects, ManagerInterface mi) {
		super(context, resource, objects);
	}

	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * Each subclass decides the step size; the ringtone adapter moves one page of maxItems.
	 */
	public abstract void loadNext();
	
	public abstract void loadPrevious();
	
	public abstract void loadNextMultiple();
	
	public abstract void loadPreviousMultiple();
	
	public abstract boolean ExistNext();
	
	public abstract boolean ExistPrevious();
	
	public enum TypeSelection{
		//selection d'un element simple
		tsUnique,
		//selection de plusieur elements
		tsMultiple,
		//les messages envoyés
		tsMessageSended,
		//les messages reçus
		tsMessageAccepted
	}
	
	public abstract void setTypeSelection(TypeSelection typeSelection);
	
	public abstract void setItemSelected(List<T> l);
	
	public abstract List<T> getItemSelected();

	public abstract void loadList(List<T> l);
	  
	public abstract void GoToFirst();

	public abstract int getPageMax();
	
	public abstract int getPageCurrent();

}
