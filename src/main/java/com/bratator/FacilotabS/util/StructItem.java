/*
 * Wraps an item of any type with selection and visibility flags for list display.
 */
package com.bratator.FacilotabS.util;

public class StructItem<T>
{
	public boolean selected = false;
	public boolean canShow = false;
	public boolean visible = true;
	public T item = null;

	public StructItem(T item, boolean visible) {
		this.item = item;
		this.visible = visible;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof StructItem)
		{
			StructItem si = (StructItem) obj;
			if(si.item instanceof String && item instanceof String )
				return ((String)item).equals(si.item);

			// String items compare by content; other items compare by reference.
			return si.item == item;
		}
		// Against a non-StructItem, equality falls through to the wrapped item's own equals.
		return item.equals(obj);
	}

	@Override
	public String toString()
	{
		return item + " -> " + (visible ? "true" : "false");
	}
}
