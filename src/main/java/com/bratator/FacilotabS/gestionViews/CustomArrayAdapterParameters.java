/*
 * Drives a paged list of settings entries. listData holds every entry, listShow keeps only those
 * flagged canShow, and indexStart, an index into listData, marks the first entry of the current
 * page. InitItem sets the visible flag on up to maxItems listShow entries from indexStart, and
 * getView hides any other row, so paging means moving indexStart and re-running InitItem.
 * setItemSelected must supply the selection list before rows are drawn or touched, since both read
 * it. A touch replaces the selection and, after a delay, a runnable opens the settings screen
 * numbered by the entry's position in listData.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructItem;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParameters extends InterfaceCustomArrayAdapter<StructItem<String>>
{

    private Context ctx;
    private List<StructItem<String>> listData;
    private List<StructItem<String>> listShow;
    /**
     * Delay in milliseconds between a touch and the screen change; the highlight is redrawn at
     * once, while the screen opens only after this delay.
     */
    private final int TIME_LOAD_SCREEN = 300;
    /**
     * mi supplies row text sizes, colours and drawables; miParams receives screen changes and
     * click-permission flags.
     */
    private ManagerInterface mi;
    private ManagerInterface miParams;
    private TypeSelection typeSelection;
    /**
     * Stays null until setItemSelected stores the caller's list; its first element is the entry
     * that gets the text highlight.
     */
    private List<StructItem<String>> listSelected;
    private String selectionData = "";
    /**
     * Indexes listData, not listShow, so paging converts between the two lists with indexOf.
     */
    private int indexStart = 0;
    private int maxItems = 6;
    /**
     * Refreshed only inside getPageCurrent.
     */
    private int pageMax = 0;
    private int pageCurrent = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so
     * delayed screen changes run there.
     */
    private Handler handler = new Handler();
    /**
     * Kept so a newer touch can cancel a screen change that is still pending.
     */
    private RShowMenuSelected rShowMenuSelectedPrevious = null;
    private final String FLAG_CAN_CLIC_ITEM_PARAMS = "FLAG_CAN_CLIC_ITEM_PARAMS";

    public CustomArrayAdapterParameters(Context ctx, int resource, List<StructItem<String>> objects, ManagerInterface mi, ManagerInterface miParams)
    {
        super(ctx, resource, objects, mi);
        this.ctx = ctx;
        this.listData = objects;
        listShow = new ArrayList<StructItem<String>>();
        prepareListShow();
        this.mi = mi;
        this.miParams = miParams;

        // Replaces the default of 6; it is a divisor in getPageCurrent, so the resource must be
        // above zero.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_PARAMS);

    }

    @Override
    public StructItem<String> getItem(int position)
    {
        return listData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        if (v == null)
        {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_parameter, null);
        }

        // position indexes listData directly and is also the number printed before the label.
        StructItem<String> p = getItem(position);

        if (p != null)
        {
            ViewHolder holder = new ViewHolder();
            holder.tv_parameter = (TextView) v.findViewById(R.id.tv_parameter);
            holder.ll_parameter = (LinearLayout) v.findViewById(R.id.ll_parameter);

            if (p.visible)
            {
                v.setVisibility(View.VISIBLE);
                holder.ll_parameter.setVisibility(View.VISIBLE);

                // Grey background for any entry contained in listSelected, judged by equals, apart
                // from the text highlight below.
                if (listSelected.indexOf(p) != -1)
                    holder.ll_parameter.setBackgroundColor(ctx.getResources().getColor(R.color.grey_light));
                else
                    holder.ll_parameter.setBackgroundColor(ctx.getResources().getColor(R.color.white));
                if (holder.tv_parameter != null)
                {
                    final int REDUCT = 2;
                    // Example: sizeText 20 and coef 1 give min(18, 28) = 18 dip.
                    holder.tv_parameter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText() - REDUCT, mi.getSizeTextCoef() * 28));
                    holder.tv_parameter.setText(mi.getFormatString("%d", position) + ". " + p.item);
                    holder.tv_parameter.setContentDescription(position + " " + p.item);

                    // The text highlight compares only strings with the first selected entry, so
                    // two entries with the same text would both be highlighted.
                    if (listSelected.size() > 0)
                        if (listSelected.get(0).item.equals(p.item))
                        {
                            holder.tv_parameter.setTextColor(mi.getColorFromAttrId(R.attr.color_text_option_white_selected));
                            holder.tv_parameter.setBackground(mi.getDrawableFromId(R.drawable.background_options_white_selected));
                        } else
                        {
                            holder.tv_parameter.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
                            holder.tv_parameter.setBackground(mi.getDrawableFromId(R.drawable.background_options_white));
                        }
                    else
                    {
                        holder.tv_parameter.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
                        holder.tv_parameter.setBackground(mi.getDrawableFromId(R.drawable.background_options_white));
                    }
                }

                // A new listener on each bind captures this row's position, replacing the one left
                // on a recycled view.
                v.setOnTouchListener(new OnTouchItemParameter(position));
            } else
            {
                holder.ll_parameter.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Clears every visible flag, then walks listData from indexStart and marks entries present in
     * listShow until maxItems are marked; canShow-false entries are skipped without counting.
     * Example: maxItems 6, indexStart 2, listData[4] not shown: indexes 2, 3, 5, 6, 7 and 8 become
     * visible.
     */
    public void InitItem()
    {
        for (StructItem<String> p : listData)
        {
            p.visible = false;
        }
        int i = 0;
        for (int index = indexStart; index < listData.size(); index++)
        {
            if (listShow.indexOf(listData.get(index)) != -1)
            {
                listData.get(index).visible = true;
                i++;
            }
            if (i >= maxItems)
                break;

        }

    }


    /**
     * Finds the page start within listShow and jumps maxItems shown entries ahead, mapping back to
     * a listData index. Example: maxItems 6, start at listShow index 6, listShow size 14: 12 < 14,
     * so the page starts at listShow[12]; from 12 nothing moves. Needs indexStart below
     * listData.size().
     */
    @Override
    public void loadNext()
    {
        StructItem<String> o = listData.get(indexStart);
        int idx = listShow.indexOf(o);
        if (idx + maxItems < listShow.size())
        {
            indexStart = listData.indexOf(listShow.get(idx + maxItems));
            InitItem();
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple()
    {

    }

    /**
     * Moves back maxItems shown entries only when at least that many precede the page start in
     * listShow.
     */
    @Override
    public void loadPrevious()
    {
        StructItem<String> o = listData.get(indexStart);
        int idx = listShow.indexOf(o);
        if (idx >= maxItems)
        {
            indexStart = listData.indexOf(listShow.get(idx - maxItems));
            InitItem();
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple()
    {

    }

    /**
     * Keeps the caller's list itself, which later touches edit in place, rebuilds listShow, then
     * moves to the page holding a selected entry; if none is found, indexStart stays 0.
     */
    @Override
    public void setItemSelected(List<StructItem<String>> listSelection)
    {
        this.listSelected = listSelection;
        indexStart = 0;
        prepareListShow();
        prepareIndexStartSelected(0, 0);
        InitItem();
        notifyDataSetChanged();
    }

    /**
     * Scans one block of maxItems listShow entries per call, recursing block by block. Example:
     * maxItems 6, selected entry at listShow index 8: block 0 (0 to 5) misses, block 1 (6 to 11)
     * finds it, so indexStart becomes the listData index of listShow[6]. The parameter shadows the
     * field.
     */
    private void prepareIndexStartSelected(int indexStart, int page)
    {
        if (indexStart < listShow.size())
            for (int i = indexStart; i < indexStart + maxItems; i++)
            {
                if (listShow.size() > i)
                    if (listSelected.indexOf(listShow.get(i)) != -1)
                    {
                        this.indexStart = listData.indexOf(listShow.get(page * maxItems));
                        return;
                    }
            }
        // The maxItems > 0 test stops endless recursion on a zero page size; recursion ends when
        // no further block exists.
        if (maxItems > 0 && indexStart + maxItems < listShow.size())
            prepareIndexStartSelected(indexStart + maxItems, page + 1);
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelection)
    {
        this.typeSelection = typeSelection;
    }

    @Override
    public List<StructItem<String>> getItemSelected()
    {
        return listSelected;
    }

    /**
     * Replaces the contents in place, recomputes listShow and returns to the first page; the
     * selection is left unchanged.
     */
    @Override
    public void loadList(List<StructItem<String>> newList)
    {
        listData.clear();
        listData.addAll(newList);
        prepareListShow();
        GoToFirst();
    }

    private void prepareListShow()
    {
        listShow.clear();
        for (StructItem<String> item : listData)
            if (item.canShow)
                listShow.add(item);
    }

    @Override
    public void GoToFirst()
    {
        indexStart = 0;
        InitItem();
        notifyDataSetChanged();
    }

    /**
     * Same test as loadNext; the size check makes an empty list report false.
     */
    @Override
    public boolean ExistNext()
    {
        boolean ret = false;
        if (listData.size() > indexStart)
        {
            StructItem<String> o = listData.get(indexStart);

            ret = listShow.indexOf(o) + maxItems < listShow.size();
        }
        return ret;
    }

    @Override
    public boolean ExistPrevious()
    {
        boolean ret = false;
        if (listData.size() > indexStart)
        {
            StructItem<String> o = listData.get(indexStart);

            ret = listShow.indexOf(o) >= maxItems;
        }

        return ret;
    }

    /**
     * Returns the value computed by the last getPageCurrent call, so it is 0 before that call.
     */
    @Override
    public int getPageMax()
    {
        return pageMax;
    }

    /**
     * Counts pages over all of listData, not listShow. Example: 13 entries, maxItems 6: 13 / 6 =
     * 2, remainder 1 gives 3 pages; an empty list gives 1; indexStart 6 gives page 2.
     */
    @Override
    public int getPageCurrent()
    {
        pageMax = listData.size() / maxItems;
        if (listData.size() % maxItems != 0 || listData.size() == 0)
            pageMax++;
        pageCurrent = (indexStart / maxItems) + 1;
        return pageCurrent;
    }

    /**
     * Re-runs setItemSelected so the page holding the selection is recomputed for the new size;
     * needs listSelected already set.
     */
    public void setMaxItems(int newMaxItems)
    {
        if (maxItems != newMaxItems)
        {
            maxItems = newMaxItems;
            setItemSelected(listSelected);
        }
    }

    private class ViewHolder
    {
        TextView tv_parameter;
        LinearLayout ll_parameter;
    }

    /**
     * Runs after the touch delay: calls setCanClick(true) on miParams, then opens the screen
     * mapped to the entry's listData index, cases 0 to 24 each naming one TShowView; any other
     * index opens nothing but still refreshes the list. Exceptions are logged.
     */
    private class RShowMenuSelected implements Runnable
    {
        int position;

        public RShowMenuSelected(int position)
        {
            this.position = position;
        }

        @Override
        public void run()
        {
            try
            {
                StructItem<String> item = getItem(position);
                miParams.setCanClick(true);
                // indexOf returns the first equal entry, so with distinct entries idx equals
                // position.
                int idx = listData.indexOf(item);
                switch (idx)
                {
                    case 0:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsComptes);
                        break;

                    case 1:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsLicence);
                        break;

                    case 2:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsConnexion);
                        break;

                    case 3:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel);
                        break;

                    case 4:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsEmail);
                        break;

                    case 5:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsContacts);
                        break;

                    case 6:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsAffichage, new InterfaceViews.DatasView(ViewParamsAffichage.TOngletShow.tosBase, false));
                        break;

                    case 7:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsTextKeyboard);
                        break;

                    case 8:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsLanguage);
                        break;

                    case 9:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsShortcut);
                        break;

                    case 10:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsPhotoVideo);
                        break;

                    case 11:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsDiaporama);
                        break;

                    case 12:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsJeux);
                        break;

                    case 13:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsApplications);
                        break;
                    case 14:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsNotifications);
                        break;
                    case 15:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsNews);
                        break;
                    case 16:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsVeille);
                        break;

                    case 17:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsSynchronisation);
                        break;
                    case 18:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsWeb);
                        break;

                    case 19:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsNiveau);
                        break;
                    case 20:
                        miParams.showView(ManagerInterface.TShowView.tsvParamPartnerCode);
                        break;
                    case 21:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsPrinters);
                        break;
                    case 22:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsSysteme);
                        break;
                    case 23:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsUpdate);
                        break;
                    case 24:
                        miParams.showView(ManagerInterface.TShowView.tsvParamsModeDemo);
                        break;
                }
                notifyDataSetChanged();
            } catch (Exception ex)
            {
                GestionLog.logError("Error CustomArrayAdapterParameters.RShowMenuSelected.run: " + ex.getMessage());
            }
        }
    }

    /**
     * Acts only on ACTION_DOWN and only when the account level is above 1 or the click flag allows
     * it. It then clears the flag and, if the touched entry differs from the first selected one,
     * swaps the selection, redraws and schedules the screen change. Touching the selected entry
     * consumes the event without scheduling; refused or other events return false.
     */
    private class OnTouchItemParameter implements View.OnTouchListener
    {
        int position;

        public OnTouchItemParameter(int position)
        {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            try
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    if (miParams.getAccountCurrent().getParams().getParamsPerso().getLevel() > 1 || miParams.canClick(FLAG_CAN_CLIC_ITEM_PARAMS))
                    {
                        miParams.setCanClick(false, FLAG_CAN_CLIC_ITEM_PARAMS);
                        StructItem<String> item = getItem(position);
                        // Object identity, not equals; an empty listSelected throws here, and the
                        // catch logs it and returns false.
                        boolean selectionChanged = listSelected.get(0) != item;
                        if (selectionChanged)
                        {
                            // Cancelling the pending runnable means rapid touches open only the
                            // last chosen screen.
                            if (rShowMenuSelectedPrevious != null)
                                handler.removeCallbacks(rShowMenuSelectedPrevious);

                            listSelected.clear();

                            listSelected.add(item);
                            notifyDataSetChanged();

                            rShowMenuSelectedPrevious = new RShowMenuSelected(position);
                            handler.postDelayed(rShowMenuSelectedPrevious, TIME_LOAD_SCREEN);
                        }

                        return true;
                    }
            } catch (Exception ex)
            {
                GestionLog.logError("Error CustomArrayAdapterParameters.OnTouchItemParameter: " + ex.getMessage());
            }
            return false;
        }
    }
}
