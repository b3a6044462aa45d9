/*
 * Fills a list view with purchasable in-app products, one row per product. Each row shows the
 * product's title, its description, and either its price with a buy button or a purchased label.
 * Rows are bound in getView from the shared items list. A tap on the buy button hands the product
 * details to the billing control, reached through the ManagerInterface, together with the value
 * that setSkuCurrent returns for that product id.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.Licence.InAppBilling.InfoProduct;
import com.bratator.utils.Licence.InAppBilling.OnPurchaseListener;

import java.util.LinkedHashMap;
import java.util.List;

public class CustomArrayAdapterInApp extends ArrayAdapter<InfoProduct> {
    static class ViewHolder {
        TextView tvTitle;
        TextView tvDescription;
        TextView tvPrice;
        Button btnBuy;
    }

    /**
     * Same list passed to the ArrayAdapter superclass; getCount and getItem read it directly
     * rather than through the superclass.
     */
    private final List<InfoProduct> items;
    private final ManagerInterface mi;
    private final Context ctx;
    private final OnPurchaseListener onPurchaseListener;
    private LinkedHashMap<Integer, ViewHolder> shuffle=null;

    public CustomArrayAdapterInApp(Context context, int resource, List<InfoProduct> items, ManagerInterface mi, OnPurchaseListener onPurchaseListener) {
        super(context, resource, items);
        ctx=context;
        this.mi=mi;
        this.items=items;
        this.onPurchaseListener=onPurchaseListener;
        if (shuffle==null){
            shuffle= new LinkedHashMap<>();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public InfoProduct getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position doubles as the id, so ids follow position and are not stable if the
        // list is reordered.
        return index;
    }

    /**
     * Captures the product of one row, so the click buys that product even after the row view is
     * reused for another.
     */
    private class OnClickPurchase implements Button.OnClickListener{
        private final InfoProduct infoProduct;

        public OnClickPurchase(InfoProduct infoProduct) {
            this.infoProduct=infoProduct;
        }

        @Override
        public void onClick(View v) {
            // Java evaluates the arguments first, so the product id is recorded on the purchase
            // listener before purchasePack is called.
            mi.getControlInAppBilling().purchasePack(infoProduct.getProductDetails(),onPurchaseListener.setSkuCurrent(infoProduct.getProductDetails().getProductId()));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        // A recycled row is reused as it is; only a missing row is inflated from
        // item_listview_inapp.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_listview_inapp, null);
        }

        InfoProduct item = getItem(position);
        if (item != null) {

            // A fresh holder is built on each call and never stored on the view, so the four
            // lookups run on every bind.
            holder=new ViewHolder();
            holder.btnBuy=(Button)v.findViewById(R.id.btn_buy);
            holder.tvDescription=(TextView)v.findViewById(R.id.tv_item_description);
            holder.tvPrice=(TextView)v.findViewById(R.id.tv_item_price);
            holder.tvTitle=(TextView)v.findViewById(R.id.tv_item_title);

            if (holder.btnBuy != null) {
                // Purchased products hide the buy button; otherwise a new listener bound to this
                // row's item replaces any listener left by a recycled row.
                if (item.isPurchased()){
                    holder.btnBuy.setVisibility(View.GONE);
                } else{
                    holder.btnBuy.setOnClickListener(new OnClickPurchase(item));
                    holder.btnBuy.setVisibility(View.VISIBLE);
                }
            }

            if (holder.tvPrice != null) {
                if (item.isPurchased()){
                    holder.tvPrice.setText(ctx.getString(R.string.txt_info_purchased));
                } else {
                    holder.tvPrice.setText(item.getPrice());
                }
            }

            if (holder.tvTitle != null) {
                String title=item.getProductDetails().getTitle();
                // Drops everything from the first parenthesis on, e.g. "Extra pack (My App)"
                // becomes "Extra pack".
                if (title.contains("(")){
                    title=title.substring(0,title.indexOf("(")).trim();
                }
                holder.tvTitle.setText(title);
            }

            if (holder.tvDescription != null) {
                holder.tvDescription.setText(item.getProductDetails().getDescription());
            }
        }

        return v;
    }
}
