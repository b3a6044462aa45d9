/*
 * Defines what a screen exposes to its manager: receiving tagged data, preparing its interaction
 * and action views, reacting to parameter or language changes, and hiding itself.
 */
package com.bratator.FacilotabS.gestionViews;

public interface InterfaceViews {
	
	/**
	 * Pairs a type tag with a varargs array of values, so a screen can get several typed payloads
	 * in a single call.
	 */
	public static class DatasView{
		Object typeDatas;
		Object[] datas;
		public DatasView(Object typeDatas, Object... datas){
			this.typeDatas = typeDatas;
			this.datas = datas;
		}
		public Object getTypeDatas() {
			return typeDatas;
		}
		public Object[] getDatas() {
			return datas;
		}
	
	}

	boolean setDataView(DatasView... datas);
	
	boolean prepareInteraction();
	
	boolean hasInteractionLoaded();
	
	boolean prepareActionView();
	
	void onChangeInterfaceParams();
	
	void onChangeLanguage();
	
	void hideView();
}
