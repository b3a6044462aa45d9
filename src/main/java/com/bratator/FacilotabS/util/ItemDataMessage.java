/*
 * Binds one StructItemDataMessage to three caller-supplied views: a container, an image and a text
 * view. setData picks between two layouts, a full-width media thumbnail or a small square type
 * icon. It then tints the icon from the partner's interface colours, shows or hides the text, and
 * stores the struct as a tag on the container. getSIDM reads that tag back, so it returns null
 * until a setData call has got that far.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.GestionLog;

public class ItemDataMessage
{
	private RelativeLayout ll_data;
	private TextView tv_data;
	private ImageView iv_data;
	
	private Context ctx;
	
	public ItemDataMessage(Context _ctx, ImageView _iv_data, TextView _tv_data, RelativeLayout _ll_data)
	{
		iv_data = _iv_data;
		tv_data = _tv_data;
		ll_data = _ll_data;
		
		ctx = _ctx;
	}

	/**
	 * Permet de formater le contenu de la donné
	 */
	public boolean setData(StructItemDataMessage sidm, int index, ManagerInterface mi)
	{
		boolean isDataSet = true;
		
		// Any exception in the steps below is logged and turns the result into false rather than
		// propagating. Examples are a layout-params cast that does not match the view's parent, or
		// a null partner.
		try
		{
			Drawable d = sidm.getDrawable();
			
			// These casts require iv_data to sit in a RelativeLayout and ll_data in a
			// LinearLayout.
			RelativeLayout.LayoutParams iv_param = (RelativeLayout.LayoutParams)iv_data.getLayoutParams();
			LinearLayout.LayoutParams ll_param = (LinearLayout.LayoutParams)ll_data.getLayoutParams();
			
			// Media-only case: the message is an image or a video, there is no text, and a
			// drawable exists to show.
			if(sidm.getDataMessage() != null && (sidm.getDataMessage().isImage() || sidm.getDataMessage().isVideo()) && sidm.getText() == null && d != null)
			{
				ll_param.setMargins(ll_param.leftMargin, ll_param.topMargin, ctx.getResources().getDimensionPixelSize(R.dimen.marge_item_message), ll_param.bottomMargin);
				
				// The item index is formatted into the photo or video description string, so
				// screen readers can tell thumbnails apart.
				ll_data.setContentDescription(sidm.getDataMessage().isImage() ? String.format(ctx.getString(R.string.txt_description_photo), index) : String.format(ctx.getString(R.string.txt_description_video), index));

				iv_param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				iv_param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				
				ll_param.setMargins(ManagerInterface.getDimensionFromId(R.dimen.margin_left_miniature,ctx),
						ManagerInterface.getDimensionFromId(R.dimen.margin_top_and_bottom_miniature,ctx),
						ManagerInterface.getDimensionFromId(R.dimen.margin_right_miniature,ctx),
						ManagerInterface.getDimensionFromId(R.dimen.margin_top_and_bottom_miniature,ctx));
				
				iv_data.setVisibility(View.VISIBLE);
			}
			else
			{
				// Every other case shows a square icon sized by icon_type_of_message, with zero
				// horizontal margins and no content description.
				iv_param.width = ctx.getResources().getDimensionPixelSize(R.dimen.icon_type_of_message);
				iv_param.height = ctx.getResources().getDimensionPixelSize(R.dimen.icon_type_of_message);
				
				ll_param.setMargins(0, ll_param.topMargin, 0, ll_param.bottomMargin);
				
				ll_data.setContentDescription(null);
			}
			
			ll_data.setVisibility(View.VISIBLE);

			iv_data.setImageDrawable(d);
			iv_data.setMaxHeight(ctx.getResources().getDimensionPixelSize(R.dimen.max_size_item_message));
			iv_data.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// getDrawable(true) supplies the text background, as distinct from the image drawable
			// d.
			tv_data.setBackground(sidm.getDrawable(true));
			
			StructPartner sp = mi.getFacilotab().getPartner();
			
			// Images and videos keep their own colours; only type icons are tinted, and only when
			// the partner defines tpiColorBandeauTextBase.
			if(sidm.getDataMessage() != null && (sidm.getDataMessage().isImage() || sidm.getDataMessage().isVideo()))
			{
				iv_data.setColorFilter(null);
			}
			else if(sp.getListParamsInterface() != null && sp.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeauTextBase))
			{
				iv_data.setColorFilter(sp.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
			}
			else
			{
				iv_data.setColorFilter(null);
			}
			
			if(sidm.getText() != null)
			{
				// Plain text with no attached data or URL is centred. The icon is made INVISIBLE
				// rather than GONE, so it still takes up its space.
				if(sidm.getDataMessage() == null && sidm.getUrl() == null)
				{
					tv_data.setGravity(Gravity.CENTER);
					iv_data.setVisibility(View.INVISIBLE);
					
				}
				else
				{
					iv_data.setPadding(ManagerInterface.getDimensionFromId(R.dimen.margin_top_and_bottom_miniature, ctx), ManagerInterface.getDimensionFromId(R.dimen.padding_miniature_message_txt, ctx), ManagerInterface.getDimensionFromId(R.dimen.padding_miniature_message_txt, ctx), ManagerInterface.getDimensionFromId(R.dimen.padding_miniature_message_txt, ctx));
					// With text plus data, the icon appears only when a drawable exists.
					iv_data.setVisibility(d != null ? View.VISIBLE : View.INVISIBLE);
					tv_data.setGravity(Gravity.CENTER_VERTICAL);
				}
				
				tv_data.setVisibility(View.VISIBLE);
				tv_data.setText(sidm.getText());
			}
			else
			{
				tv_data.setVisibility(View.INVISIBLE);
				iv_data.setPadding(0, 0, 0, 0);
			}
			
			// The tag is written last, so it is set only when no earlier step threw. Otherwise the
			// previous tag stays in place.
			ll_data.setTag(R.string.TAG_SIDM, sidm);
						
		}
		catch (Exception e)
		{
			isDataSet = false;
			GestionLog.logError("error ItemDataMessage.setData : "+e.getMessage());
		}
		
		return(isDataSet);
	}
	
	/**
	 * Récupère une structure de type StructItemDataMessage qui est dans la vue
	 * @return une StructItemDataMessage ou null si aucune trouvée
	 */
	public StructItemDataMessage getSIDM()
	{
		StructItemDataMessage sp = null;
		
		Object o = ll_data.getTag(R.string.TAG_SIDM);
		
		// Returns null when no tag is stored or the tag is of another type.
		if(o != null && o instanceof StructItemDataMessage)
		{
			sp = (StructItemDataMessage)(o);
		}
		
		return(sp);
	}
	
	/**
	 * Permet de rendre visible la vue de cet item
	 * @param visibility : la visibilité View.VISIBLE/View.INVISIBLE/View.GONE
	 */
	public void setVisibleItem(int visibility)
	{
		ll_data.setVisibility(visibility);
	}
	
	public View getView()
	{
		return(ll_data);
	}
}
