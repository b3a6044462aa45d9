package com.bratator.FacilotabS.util;

import android.annotation.SuppressLint;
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

/** 
 *  Permet de formater les informations des items pour les listes de favoris web ou d'apps
 *
 */
@SuppressLint("InflateParams")
public class ItemFavorite
{
	/**
	 * la vue qui autour de tout l'item
	 */
	private View viewItem = null;
	/**
	 * la vue qui représente l'icône de l'item
	 */
	private ImageView iv_icon = null;
	/**
	 * la vue qui représente la texte de l'item
	 */
	private TextView tv_libelle = null;
	/**
	 * la vue du bouton de l'item
	 */
	private LinearLayout ll_btn = null;
	/**
	 * la vue qui représente l'icône de verouillage
	 */
	private ImageView iv_lock = null;
	/**
	 * la vue qui représente l'icône sélection
	 */
	private ImageView iv_selected = null;
	/**
	 * la vue qui indique le nombre d'informations non vues
	 */
	private TextView tv_unseen = null;
	/**
	 * la vue qui englobe l'indicateur du nombre d'informations non vues
	 */
	private RelativeLayout rl_unseen = null;
	
	private Activity activity;
	
	/**
	 * Constructeur de la vue
	 * @param _activity, une activité pour récupère le context et les resources
	 * @param idLayoutItem, l'identifiant du layout de l'item
	 */
	public ItemFavorite(Activity _activity, int idLayoutItem)
	{
		activity = _activity;
		// Inflated with no parent, so a container must add viewItem before it is shown.
		viewItem = View.inflate(_activity, idLayoutItem, null);
		
		iv_icon = (ImageView)viewItem.findViewById(R.id.iv_icon);
		tv_libelle = (TextView)viewItem.findViewById(R.id.tv_libelle);
		// The label is hidden from accessibility. The button carries the spoken description, so
		// the item is announced only once.
		tv_libelle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		tv_unseen = (TextView)viewItem.findViewById(R.id.tv_info_unseen);
		rl_unseen = (RelativeLayout)viewItem.findViewById(R.id.rl_info_unseen);
		ll_btn = (LinearLayout)viewItem.findViewById(R.id.ll_btn_base);
		ll_btn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		ll_btn.setFocusable(true);
		ll_btn.setFocusableInTouchMode(true);
		iv_lock = (ImageView)viewItem.findViewById(R.id.iv_lock);
		iv_selected = (ImageView)viewItem.findViewById(R.id.iv_selected);
		
		// A new item starts with the badge hidden and not selected.
		setInfoUnseen(0);
		setSelected(false);
	}
	
	public ItemFavorite(Activity _activity)
	{
		// Uses the default favourite-item layout.
		this(_activity, R.layout.layout_item_favorite);
	}
	
	/**
	 * obtenir la vue de cet Item
	 * @return une référence vers la vue qui permet d'afficher cet Item
	 */
	public View getItemView()
	{
		return(viewItem);
	}
	
	/**
	 * Accéder à l'icône de l'item
	 * @return une référence vers la vue de l'icône
	 */
	public ImageView getImageViewIcon()
	{
		return(iv_icon);
	}
	
	/**
	 * Accéder au bouton de l'item
	 * @return une référence vers le bouton de l'item
	 */
	public View getItemViewBackground()
	{
		return(ll_btn);
	}
	
	/**
	 * spécifie la couleur du TextView du libélé utilisent les methodes de la classe TextView
	 * @param color couleur RGB directement
	 */
	public void setTextColor(int color) 
	{
		tv_libelle.setTextColor(color);
	}

	/**
	 * spécifie la couleur du TextView du libélé utilisent les methodes de la classe TextView
	 * @param color couleur ColorStateList
	 */
	public void setTextColor(ColorStateList color) 
	{
		tv_libelle.setTextColor(color);
	}

	/**
	 * spécifie le libellé du bouton
	 * @param libelle : le label de la vue
	 */
	public void setLibelle(String libelle) 
	{
		// The displayed text is also the spoken text.
		setLibelle(libelle, libelle, true);
	}
	
	/**
	 * spécifie le libellé du bouton et indique si le texte est sur une seule ligne
	 * @param libelle le label de la vue
	 * @param isTextOneLine true si le texte est sur une seule ligne
	 */
	public void setLibelle(final String libelle, boolean isTextOneLine) 
	{
		setLibelle(libelle, libelle, isTextOneLine);
	}
	
	/**
	 * spécifie le libellé du bouton
	 * @param label le texte affiché
	 * @param partSpeak le texte lu par l'accessibilité
	 */
	public void setLibelle(final String label, final String partSpeak) 
	{
		setLibelle(label, partSpeak, true);
	}
	
	/**
	 * Permet de modifier le nombre de lignes affichées sur le TextView
	 * @param nbr_lines : le nombre de lignes a afficher
	 */
	public void setNbLines(int nbr_lines)
	{
		// Setting the minimum and maximum to the same value makes the label always take exactly
		// nbr_lines lines.
		tv_libelle.setMaxLines(nbr_lines);
		tv_libelle.setMinLines(nbr_lines);
	}
	
	/**
	 * spécifie le libellé du bouton
	 * @param label le texte affiché
	 * @param partSpeak le texte lu par l'accessibilité
	 */
	public void setLibelle(String label, String partSpeak, boolean isTexteOnOneLine) 
	{
		if(label != null && label.length() > 0)
		{
			tv_libelle.setVisibility(View.VISIBLE);			
			tv_libelle.setText(label);
			tv_libelle.setGravity(isTexteOnOneLine ? Gravity.START : Gravity.CENTER);
			// This second setGravity is the one that takes effect. One-line text is centred;
			// multi-line text is start-aligned and vertically centred.
			tv_libelle.setGravity(!isTexteOnOneLine ? Gravity.START|Gravity.CENTER_VERTICAL : Gravity.CENTER);
			
			ll_btn.setContentDescription(String.format(activity.getString(R.string.prefixe_accessibility_elmt), partSpeak));
			ll_btn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.padding_application), 
					isTexteOnOneLine ? activity.getResources().getDimensionPixelSize(R.dimen.padding_application_bottom) : activity.getResources().getDimensionPixelSize(R.dimen.padding_application_bottom), 
					activity.getResources().getDimensionPixelSize(R.dimen.padding_application),
					activity.getResources().getDimensionPixelSize(R.dimen.padding_application_bottom));
		}
		else
		{
			// With an empty or null label the text is removed from the layout. The button is still
			// described using partSpeak.
			tv_libelle.setVisibility(View.GONE);
			
			
			ll_btn.setContentDescription(String.format(activity.getString(R.string.prefixe_accessibility_elmt), partSpeak));
			// Without a label, the one-line mode uses the same miniature padding on all four
			// sides.
			ll_btn.setPadding(
					isTexteOnOneLine ? activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature) : activity.getResources().getDimensionPixelSize(R.dimen.padding_application), 
					isTexteOnOneLine ? activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature) : activity.getResources().getDimensionPixelSize(R.dimen.padding_application_top), 
					isTexteOnOneLine ? activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature) : activity.getResources().getDimensionPixelSize(R.dimen.padding_application),
					isTexteOnOneLine ? activity.getResources().getDimensionPixelSize(R.dimen.padding_btn_icon_miniature) : activity.getResources().getDimensionPixelSize(R.dimen.padding_application_top));
		}
	}
	
	/**
	 * Permet de mettre le fond du bouton
	 * @param backGround un Drawable pour le fond du bouton
	 */
	public void setBackground(Drawable backGround)
	{
		ll_btn.setBackground(backGround);
	}
	
	/**
	 * Permet de paramètré la méthode de redimension de l'icône
	 * @param scaleType
	 */
	public void setScaleTypeIcon(ImageView.ScaleType scaleType)
	{
		iv_icon.setScaleType(scaleType);
	}
	
	/**
	 * permet de stocké des données dans la ressource du bouton
	 * @param key : l'identifiant pour le stockage dans le bouton
	 * @param object
	 */
	public void setTag(int key, Object object)
	{
		ll_btn.setTag(key, object);
	}
	
	public Object getTag(int key)
	{
		return(ll_btn.getTag(key));
	}
	
	/**
	 * Permet de changé l'icône
	 * @param d : une icône Drawable, si null l'icône est cachée
	 */
	public void setIcon(Drawable d)
	{
		if(d == null)
		{
			iv_icon.setVisibility(View.GONE);
		}
		else
		{
			iv_icon.setVisibility(View.VISIBLE);
			
			iv_icon.setImageDrawable(d);
			
			iv_icon.setDrawingCacheEnabled(true);
		}
	}
	
	/**
	 * Permet de changer la transparence de l'icône
	 * @param value : la valeur entre 0 et 1 où 0 est complètement transparant et 1 la visibilité totale
	 */
	public void setAlphaIcon(float value)
	{
		iv_icon.setAlpha(value);
	}
	
	/**
	 * Permet de définir les marges du TEXT
	 * @param leftMargin_px
	 * @param topMargin_px
	 * @param rightMargin_px
	 * @param bottomMargin_px
	 */
	public void setMarginsText(int leftMargin_px, int topMargin_px, int rightMargin_px, int bottomMargin_px)
	{
		// The cast requires tv_libelle's parent to be a LinearLayout; any other parent throws
		// ClassCastException.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)tv_libelle.getLayoutParams();
		param.setMargins(leftMargin_px, topMargin_px, rightMargin_px, bottomMargin_px);
		tv_libelle.setLayoutParams(param);
	}
	
	/**
	 * Permet de définir les marges de l'icône
	 * @param leftMargin_px
	 * @param topMargin_px
	 * @param rightMargin_px
	 * @param bottomMargin_px
	 */
	public void setMarginsIcon(int leftMargin_px, int topMargin_px, int rightMargin_px, int bottomMargin_px)
	{
		// The cast requires a RelativeLayout parent; the same applies to the unseen badge and the
		// button below.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)iv_icon.getLayoutParams();
		param.setMargins(leftMargin_px, topMargin_px, rightMargin_px, bottomMargin_px);
		iv_icon.setLayoutParams(param);
	}
	
	/**
	 * Permet de définir les marges des notification qui concernent l'item
	 * @param leftMargin_px
	 * @param topMargin_px
	 * @param rightMargin_px
	 * @param bottomMargin_px
	 */
	public void setMarginsUnseen(int leftMargin_px, int topMargin_px, int rightMargin_px, int bottomMargin_px)
	{
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)rl_unseen.getLayoutParams();
		param.setMargins(leftMargin_px, topMargin_px, rightMargin_px, bottomMargin_px);
		rl_unseen.setLayoutParams(param);
	}
	
	/**
	 * Permet de définir les marges du bouton de l'item
	 * @param leftMargin_px
	 * @param topMargin_px
	 * @param rightMargin_px
	 * @param bottomMargin_px
	 */
	public void setMarginsItem(int leftMargin_px, int topMargin_px, int rightMargin_px, int bottomMargin_px)
	{
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)ll_btn.getLayoutParams();
		param.setMargins(leftMargin_px, topMargin_px, rightMargin_px, bottomMargin_px);
		ll_btn.setLayoutParams(param);
	}
	
	/**
	 * Permet de modifier les marges haute et basse du bouton de l'item
	 * @param top
	 * @param bottom
	 */
	public void setTopBottomMarginItem(int top, int bottom)
	{
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)ll_btn.getLayoutParams();
		// Keeps the current left and right margins and changes only the top and bottom.
		setMarginsItem(param.leftMargin, top, param.rightMargin, bottom);
	}
	
	/**
	 * Affiche l'icône de verrouillage correspondant au statut
	 * @param lockStatus : l'status du lock d'une URL
	 */
	public void setLocked(StructFavoriWeb.TLockUrl lockStatus)
	{
		// Only tluUnlock hides the lock icon. tluSoonLock shows the chrono icon, and every other
		// status shows the padlock.
		iv_lock.setVisibility(lockStatus == StructFavoriWeb.TLockUrl.tluUnlock ? View.GONE : View.VISIBLE);
		
		iv_lock.setImageResource(lockStatus == StructFavoriWeb.TLockUrl.tluSoonLock ? R.drawable.ic_chrono : R.drawable.ic_cadenas);
	}
	
	/**
	 * permet de paramètré la vue qui indique le nombre d'informations non vues
	 * si nbr_info_unseen est inférieur ou égal à 0 la vue est cachée
	 * @param nbr_info_unseen 0 si la vue doit être cachée sinon un entier supérieur a 0
	 */
	public void setInfoUnseen(int nbr_info_unseen)
	{
		// Layouts without the badge are accepted; the count is then ignored.
		if(rl_unseen != null)
		{
			if(nbr_info_unseen > 0)
			{
				rl_unseen.setVisibility(View.VISIBLE);
				// Formats the number with the configuration locale, so the digits follow the
				// device language.
				tv_unseen.setText(String.format(activity.getResources().getConfiguration().locale, "%d", nbr_info_unseen));
			}
			else
			{
				rl_unseen.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * permet d'indiquer si l'item est sélectionné
	 * @param selected true si l'item est sélectionné sinon false
	 */
	public void setSelected(boolean selected)
	{
		// When the layout has no selection icon, selection is shown through the selected state of
		// the icon, label and button instead.
		if(iv_selected != null)
		{
			iv_selected.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
		else
		{
			iv_icon.setSelected(selected);
			tv_libelle.setSelected(selected);
			ll_btn.setSelected(selected);
		}
	}
	
	/**
	 * Permet de faire disparaître l'item
	 * @param visible
	 */
	public void setVisible(boolean visible)
	{
		// INVISIBLE keeps the item's space in the list, so hiding it does not shift the
		// neighbouring items.
		viewItem.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
}
