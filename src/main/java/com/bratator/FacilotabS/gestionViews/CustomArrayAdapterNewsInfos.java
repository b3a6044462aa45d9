/*
 * Renders RSS news items as list rows and shows only the rows whose position falls in a window
 * that starts at indexStart and spans maxItems; every other row is collapsed. For each visible
 * row, getView fills in the text, the button and the thumbnail. A thumbnail not yet on disk is
 * fetched by a ThreadImage, which posts the result back through the main-thread handler. Paging,
 * page counts and item taps are all passed to the OnEventListNews listener, so the adapter itself
 * holds only the window, the selection and the selection mode.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.RSS.StructInfoItemRss;
import com.bratator.utils.RSS.StructInfoRss;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterNewsInfos extends InterfaceCustomArrayAdapter<StructInfoItemRss> {

	//-----CONSTANTES-----
	private static final int NB_PAGE_MULTI_MOVE = 10;
    //-----VARIABLES GLOBALES-----
    private List<StructInfoItemRss> listData;
    private List<StructInfoItemRss> listSelected;
    /**
     * May be null: setMaxItems and the touch handler check for null, but the paging methods call
     * it without a check, so they require a listener.
     */
    private OnEventListNews onEventList = null;
    private Context ctx;
	private ManagerInterface mi;
    private TypeSelection typeSelection;
	/**
	 * In the shown code only loadList assigns this, resetting it to 0.
	 */
	private int indexStart = 0;
	private int maxItems = 6;
	/**
	 * Bound to the main looper so background ThreadImage instances can touch views.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	//-----GETTERS/SETTERS-----
	public int getMaxItems() {
		return maxItems;
	}

	/**
	 * Zero, negative or unchanged values are ignored. With maxItems at 6, calling with 6 or 0 does
	 * nothing, while calling with 8 stores 8 and reports 8 to the listener.
	 */
	public void setMaxItems(int _maxItems) {
		if (maxItems != _maxItems && _maxItems > 0) {
			maxItems = _maxItems;
			if (onEventList != null)
				onEventList.OnMaxItemsChange(_maxItems);
		}
	}
    //-----CONSTRUCTEURS-----
	public CustomArrayAdapterNewsInfos(Context context, int textViewResourceId, List<StructInfoItemRss> objects, ManagerInterface _mi, OnEventListNews _oel) {
        super(context, textViewResourceId, objects, _mi);
        this.onEventList = _oel;
        ctx = context;
		// Holds the same list object given to the superclass, not a copy, so loadList's clear and
		// addAll change that object.
		listData = objects;
		mi = _mi;
        listSelected = new ArrayList<>();
        // Replaces the field's default of 6 with the resource value.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_MAILBOX);
    }
    //-----METHODES GENERIQUES-----
    @Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater li = LayoutInflater.from(mi.getContextInterface());
			view = li.inflate(R.layout.item_news, null);
		}
		StructInfoItemRss itemNewsInfos = this.getItem(pos);
		// A new holder is built on every call and never stored as a tag, so the views are looked
		// up again each time.
		ViewHolder holder = new ViewHolder();
		holder.ll_mailbox = (LinearLayout) view.findViewById(R.id.ll_mailbox);
		holder.tv_title_message = (TextView) view.findViewById(R.id.tv_theme_of_message);
		holder.tv_from = (TextView) view.findViewById(R.id.tv_adresser);
		holder.iv_type_message = (ImageView) view.findViewById(R.id.iv_reply);
		holder.b_read = (Button) view.findViewById(R.id.btn_read);
		// With indexStart 0 and maxItems 6, positions 0 to 5 are filled and position 6 is set to
		// GONE.
		if (pos >= indexStart && pos < (indexStart + maxItems) && itemNewsInfos != null) {
			// When the feed has unseen items, its dateCreated is moved to one millisecond after
			// the pubDate of its first listed item, and the feed is passed to the current
			// account's update; that list must then be non-empty.
			if (itemNewsInfos.getParent().getUnseen(null) > 0) {
				itemNewsInfos.getParent().setDateCreated(itemNewsInfos.getParent().getListItems().get(0).getPubDate().getTime() + 1);
				mi.getAccountCurrent().updateActiveRssInfo(itemNewsInfos.getParent());
			}
			holder.ll_mailbox.setVisibility(View.VISIBLE);
			if (holder.tv_from != null) {
				// The size is the smaller of the user text size and the resource limit scaled by
				// the text coefficient.
				holder.tv_from.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), mi.getContextInterface().getResources().getInteger(R.integer.TEXT_LIMIT_SIZE_MAILBOX_ITEM_SECOND) * mi.getSizeTextCoef()));
				// The author and feed title are joined: author "A" and title "Feed" give "A -
				// Feed", a null author gives "Feed", and a null title gives "A".
				String _senderName = itemNewsInfos.getParent().getTitle();
				String _senderAddress = itemNewsInfos.getAuthor();
				if (_senderAddress == null) {
					_senderAddress = "";
				}
				if (_senderName != null) {
					if (_senderAddress.length() > 0) {
						_senderAddress += " - ";
					}
					_senderAddress += _senderName;
				}
				Spanned sourceText = Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_sender_date_of_message), mi.getStringFromId(R.string.sended_by), _senderAddress, mi.getStringFromId(R.string.txt_particule_date), itemNewsInfos.getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet(), mi.getContextInterface())));
				holder.tv_from.setText(sourceText);
			}
			if (holder.iv_type_message != null) {
				// The path may be null, in which case no file is checked and no download starts.
				String strImageRss = itemNewsInfos.getPathImage(itemNewsInfos.getParent().getPathBaseImages(mi.getActivityMain()));
				File fImg = null;
				Bitmap b = null;
				if (strImageRss != null){
					fImg = new File(strImageRss);
				}
				if (fImg != null && fImg.exists()){
					holder.iv_type_message.setVisibility(View.VISIBLE);
					b = GestionImage.getBitmapValid(fImg.getPath(), 500, 500);
					holder.iv_type_message.setImageBitmap(b);
				}

				// Tagging the view with its item lets a later asynchronous refresh detect that the
				// view was recycled for another item.
				holder.iv_type_message.setTag(itemNewsInfos);
				// A null bitmap covers both a missing file and a failed decode; in either case the
				// image is hidden.
				if (b == null) {
					holder.iv_type_message.setVisibility(View.GONE);
					// A download is started only when a local target path exists, no file is on
					// disk there yet and the item has a non-empty image URL.
					if (fImg != null && !fImg.exists() && itemNewsInfos.getUrlImg()!=null && itemNewsInfos.getUrlImg().length() > 0) {
						new ThreadImage(itemNewsInfos,holder.iv_type_message).start();
					}

				}
			}
			if (holder.tv_title_message != null) {
				// The title size is capped at 70 scaled by the text coefficient.
				holder.tv_title_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), mi.getSizeTextCoef() * 70.0F));
				holder.tv_title_message.setText(itemNewsInfos.getTitle());
			}
			if (holder.b_read != null) {
				holder.b_read.setText(R.string.btn_read_item_rss);
				// A new listener captures this position on each bind.
				holder.b_read.setOnTouchListener(new OnTouchItemMessage(pos));
			}
		} else {
			// Rows outside the window still exist in the list but take no space.
			holder.ll_mailbox.setVisibility(View.GONE);
		}

       return view;
	}
	/**
	 * Thread de recherche des miniatures
	 * Si images non accessibles => téléchargement
	 */
	private class ThreadImage extends Thread {
		private final StructInfoItemRss itemMsg;
		private final StructInfoRss sRss;
		private final ImageView ivItem;

		public ThreadImage(StructInfoItemRss item,ImageView iv) {
			itemMsg = item;
			sRss = item.getParent();
			ivItem = iv;
		}

		@Override
		public void run() {
			try{
				// The path and existence check are repeated on this thread, so an image fetched in
				// the meantime is not downloaded twice.
				String strImageRss = itemMsg.getPathImage(sRss.getPathBaseImages(mi.getActivityMain()));
				File fImg = null;
				if(strImageRss!=null)
					fImg = new File(strImageRss);
				if (fImg != null && !fImg.exists() && itemMsg.getUrlImg()!=null && itemMsg.getUrlImg().length() > 0) {
					GestionWS.performDownloadDirect(mi.getActivityMain(), itemMsg.getUrlImg(), true,null,0,fImg.getPath());
				}
				// Called whether or not a download ran; refreshImage itself skips a file that is
				// still missing.
				refreshImage(fImg);
			}catch(Exception e){
				GestionLog.logError("CustomArrayAdapterNewsInfos.ThreadImage.run: " + e.getMessage());
			}
			// The thread interrupts itself once its work ends.
			interrupt();
		}

		/**
		 * Mise à jour de l’affichage
		 *
		 * @param _fImg fichier de la miniature
		 */
		private void refreshImage(final File _fImg) {

			// Nothing is posted when the file is absent, for example after a failed download.
			if (_fImg != null && _fImg.exists()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						StructInfoItemRss _sir = (StructInfoItemRss) ivItem.getTag();

						// The view is updated only if it still shows an item with the same id;
						// otherwise it was reused and is left untouched.
						if (_sir != null && itemMsg.getIdRss().equals(_sir.getIdRss())) {
							Bitmap b = GestionImage.getBitmapValid(_fImg.getPath(), 500, 500);

							if (b == null) {
								// If the file exists but cannot be decoded, the whole list is
								// rebound instead.
								notifyDataSetChanged();
							} else {
								ivItem.setVisibility(View.VISIBLE);
								ivItem.setImageBitmap(b);
							}
						}
					}
				});

			}
		}

	}
	//-----METHODES SPECIFIQUES-----
    @Override
    public void setItemSelected(List<StructInfoItemRss> _listSelected){this.setItemSelected(_listSelected, true);}

    /**
     * Entries are copied into the adapter's own list; a null or empty argument simply clears the
     * selection.
     */
    public void setItemSelected(List<StructInfoItemRss> _listSelected, boolean update) {
        this.listSelected.clear();
        if (_listSelected != null && _listSelected.size() > 0) {
            this.listSelected.addAll(_listSelected);
        }
		if (update)
        	this.refreshCurrent();
    }

    @Override
    public void loadNext() {
        onEventList.OnLoadNext(1);
    }

	@Override
	public void loadNextMultiple() {onEventList.OnLoadNext(NB_PAGE_MULTI_MOVE);}

	@Override
	public void loadPrevious() {
        onEventList.OnLoadPrevious(1);
    }

	@Override
	public void loadPreviousMultiple() {onEventList.OnLoadPrevious(NB_PAGE_MULTI_MOVE);}

	public void refreshCurrent() {
        this.notifyDataSetChanged();
    }

    @Override
    public void setTypeSelection(TypeSelection _ts){
        // Only stores the mode; the touch handler forwards taps only in tsUnique mode.
        if (typeSelection != _ts){
            typeSelection = _ts;
            }
        }
    @Override
    public List<StructInfoItemRss> getItemSelected() {
        // Returns the internal list itself, so callers see later changes.
        return this.listSelected;
    }

    @Override
    public void loadList(List<StructInfoItemRss> objects) {
        // The argument must be non-null; the window goes back to the first position.
        this.listData.clear();
        if (objects.size() > 0) {
            this.listData.addAll(objects);
        }
        indexStart = 0;
        notifyDataSetChanged();
    }

	public List<StructInfoItemRss> getListShow() {
		return listData;
	}


	@Override
    public int getPageMax(){
        return onEventList.GetPageMax();
    }
    @Override
    public int getPageCurrent() {return  onEventList.GetPageCurrent();}
    @Override
    public void GoToFirst(){onEventList.GoToFirst(); }
    @Override
    public boolean ExistNext() {return onEventList.GetPageCurrent()==onEventList.GetPageMax() ? false : true; }
    @Override
        public boolean ExistPrevious() {return onEventList.GetPageCurrent()>1 ? true : false;}



    //-----CLASSES-----
    public class ViewHolder{
        /**
         * Any of these may be null if the layout lacks the id; getView checks all but ll_mailbox.
         */
        LinearLayout ll_mailbox;
        TextView tv_title_message;
		TextView tv_from;
		ImageView iv_type_message;
		Button b_read;
    }

    private class OnTouchItemMessage implements View.OnTouchListener {
		int position;

		public OnTouchItemMessage(int _position) {
			this.position = _position;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// The tap fires on press, not release; the press is consumed, while other actions
			// return false.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					StructInfoItemRss itemTouched = getItem(position);

					if (typeSelection == TypeSelection.tsUnique && onEventList != null) {
						onEventList.OnTouchItem(itemTouched);
					}
				} catch (Exception e) {
					GestionLog.logError("CustomArrayAdapterNewsInfos.OnTouchItemMessage.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	public interface OnEventListNews {
		int GetPageMax();
		void OnMaxItemsChange(int _nbItems);
		void OnLoadNext(int _pageInc);
		void OnLoadPrevious(int _pageDec);
		void OnTouchItem(StructInfoItemRss _itemClick);
		int GetPageCurrent();
		void GoToFirst();
	}

}
