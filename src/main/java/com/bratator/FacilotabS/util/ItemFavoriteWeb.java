/*
 * Builds one favourite-web item view by inflating layout_item_favorite_web once in the constructor
 * and keeping references to its label, icon, lock, unseen-count badge and the ll_btn container.
 * Callers fill the item through the setters. ll_btn carries the accessibility description,
 * padding, background and tags, and getItemViewBackground exposes it. getItemView returns the
 * whole inflated root for adding to a parent. Label, icon and badge are hidden with GONE when they
 * have no content, so the remaining parts take up the freed space.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.RSS.StructInfoRss;

public class ItemFavoriteWeb {
	private Activity activity =null;
	private View viewItem = null;
	private ImageView iv_icon = null;
	private RelativeLayout rl_iv_icon = null;
	private TextView tv_libelle = null;
	private LinearLayout ll_btn =null;
	private ImageView iv_lock = null;
	private TextView tv_unseen = null;
	private RelativeLayout rl_unseen = null;
	
	public ItemFavoriteWeb(Activity _activity)
	{
		activity = _activity;
		// The layout is inflated without a parent, so the caller must attach getItemView to a
		// container before it is shown.
		viewItem = View.inflate(activity, R.layout.layout_item_favorite_web, null);
		iv_icon  = (ImageView) viewItem.findViewById(R.id.iv_icon); 
		rl_iv_icon  = (RelativeLayout) viewItem.findViewById(R.id.rl_iv_icon); 
		iv_lock = (ImageView)viewItem.findViewById(R.id.iv_lock);
		tv_libelle = (TextView) viewItem.findViewById(R.id.tv_libelle);
		// The label is kept out of accessibility because ll_btn reads out the description built in
		// setLibelle.
		tv_libelle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ll_btn = (LinearLayout)viewItem.findViewById(R.id.ll_btn_base);
		
		tv_unseen = (TextView)viewItem.findViewById(R.id.tv_info_unseen);
		rl_unseen = (RelativeLayout)viewItem.findViewById(R.id.rl_info_unseen);
	}

	public View getItemView()
	{
		return viewItem;
	}
	
	public void setLibelle(String libelle) {
		setLibelle(libelle, libelle, true);
	}
	public void setLibelle(String libelle, boolean textOnTop) {
		setLibelle(libelle, libelle, textOnTop);
	}
	public void setLibelle(String libelle, String libelleDesc) {
		setLibelle(libelle, libelleDesc, true);
	}
	/**
	 * The one-argument overloads pass libelle as its own description and default textOnTop to
	 * true.
	 */
	public void setLibelle(String libelle, String libelleDesc, boolean textOnTop) {
		if(libelle!=null && libelle.length()>0)
		{
			tv_libelle.setVisibility(View.VISIBLE);
			tv_libelle.setText(libelle);
			tv_libelle.setGravity(textOnTop?Gravity.START:Gravity.CENTER);
			// This call sets the gravity the label keeps: centered when textOnTop is true,
			// otherwise start-aligned and vertically centered.
			tv_libelle.setGravity(textOnTop?Gravity.CENTER:Gravity.START|Gravity.CENTER_VERTICAL);
			
			// The description is set from libelleDesc in both branches, so the item stays
			// announced even when the label text is empty or null.
			ll_btn.setContentDescription(String.format(activity.getString(R.string.prefixe_accessibility_elmt), libelleDesc));
			// Left and right get padding_application; top and bottom get
			// padding_application_bottom, with the same value for either textOnTop.
			ll_btn.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.padding_application), 
						textOnTop ? 
								activity.getResources().getDimensionPixelSize(R.dimen.padding_application_bottom)
								: activity.getResources().getDimensionPixelSize(R.dimen.padding_application_bottom),
					activity.getResources().getDimensionPixelSize(R.dimen.padding_application), 
					activity.getResources().getDimensionPixelSize(R.dimen.padding_application_bottom));
		}
		else
		{
			tv_libelle.setVisibility(View.GONE);
			ll_btn.setContentDescription(String.format(activity.getString(R.string.prefixe_accessibility_elmt), libelleDesc));
			// With no label, textOnTop gives padding_btn_icon_miniature on all four sides;
			// otherwise it gives padding_application horizontally and padding_application_top
			// vertically.
			ll_btn.setPadding(
					textOnTop?
							activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature)
							: activity.getResources().getDimensionPixelSize(R.dimen.padding_application), 
						textOnTop ? 
								activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature)
								: activity.getResources().getDimensionPixelSize(R.dimen.padding_application_top),
					textOnTop?
							activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature)
							: activity.getResources().getDimensionPixelSize(R.dimen.padding_application), 
					textOnTop ? 
							activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature)
							: activity.getResources().getDimensionPixelSize(R.dimen.padding_application_top));
		}
	}
	public void setTag(int key, StructFavoriWeb sw)
	{
		// Tags are stored on ll_btn rather than the root, so code holding the
		// getItemViewBackground view can read them back with getTag.
		ll_btn.setTag(key,sw);
	}
	public void setTag(int key, StructInfoRss sir)
	{
		ll_btn.setTag(key,sir);
	}
	public Object getTag(int key)
	{
		return ll_btn.getTag(key);
	}
	public void setIcon(Drawable drawIcon)
	{
		if(drawIcon!=null)
		{
			rl_iv_icon.setVisibility(View.VISIBLE);
			iv_icon.setImageDrawable(drawIcon);
		}
		else
		{
			// A null drawable hides the icon's whole container, not just the image.
			rl_iv_icon.setVisibility(View.GONE);
		}
	}
	
	public void setLocked(StructFavoriWeb.TLockUrl _tLockUrl, boolean isLeft)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)iv_lock.getLayoutParams();
		// The lock goes to the side opposite isLeft: true swaps ALIGN_PARENT_LEFT for
		// ALIGN_PARENT_RIGHT, false does the reverse.
		layoutParams.removeRule(isLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(isLeft ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
		
		// Margins change only for a locked state: marge_wifi_bat on every side when isLeft,
		// otherwise zero on every side.
		if(_tLockUrl!=StructFavoriWeb.TLockUrl.tluUnlock)
			layoutParams.setMargins(isLeft ? activity.getResources().getDimensionPixelSize(R.dimen.marge_wifi_bat) : 0, 
					isLeft ? activity.getResources().getDimensionPixelSize(R.dimen.marge_wifi_bat) : 0, 
					isLeft ? activity.getResources().getDimensionPixelSize(R.dimen.marge_wifi_bat) : 0, 
					isLeft ? activity.getResources().getDimensionPixelSize(R.dimen.marge_wifi_bat) : 0 );
		
		iv_lock.setVisibility(_tLockUrl==StructFavoriWeb.TLockUrl.tluUnlock?View.GONE:View.VISIBLE);
	}
	
	public void setBackground(Drawable _backGround)
	{
		ll_btn.setBackground(_backGround);
	}
	
	public void setMarginsText(int left, int top, int right, int bottom)
	{
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tv_libelle.getLayoutParams();
		layoutParams.setMargins(left, top, right, bottom);
		tv_libelle.setLayoutParams(layoutParams);
	}
	public void setPaddingText(int left, int top, int right, int bottom)
	{
		// Padding is relative, so left and right act as start and end in right-to-left layouts.
		tv_libelle.setPaddingRelative(left, top, right, bottom);
		// A nonzero top centers the text and keeps font padding; a top of 0 pins it to the top,
		// horizontally centered, with font padding removed.
		tv_libelle.setGravity(top!=0?Gravity.CENTER:Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		tv_libelle.setIncludeFontPadding(top==0?false:true);
	}
	
	public View getItemViewBackground()
	{
		return ll_btn;
	}
	
	public void setVisible(boolean isVisible)
	{
		// INVISIBLE rather than GONE keeps the item's space in the parent layout, so neighbouring
		// items do not shift.
		viewItem.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
	}
	
	public void setInfoUnseen(int _infoUnseen, boolean isLeft)
	{
		// findViewById returns null when the layout has no view with that id, and in that case the
		// call does nothing.
		if(rl_unseen!=null)
		{
			if(_infoUnseen>0)
			{
				rl_unseen.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rl_unseen.getLayoutParams();
				layoutParams.removeRule(isLeft ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
				// Unlike setLocked, the badge goes to the same side as isLeft. For example, a
				// count of 3 with isLeft true shows "3" aligned to the parent's left.
				layoutParams.addRule(isLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
				
				tv_unseen.setText(String.valueOf(_infoUnseen));
			}
			else
			{
				rl_unseen.setVisibility(View.GONE);
			}
		}
	}

	public void setTextColor(int _color)
	{
		tv_libelle.setTextColor(_color);
	}
	
	public void setTextColor(ColorStateList _color)
	{
		tv_libelle.setTextColor(_color);
	}
}
