/*
 * Wraps one billable product, tying a product type to its Play Billing store details and to the
 * user's purchase of it. Each constructor resolves the type from a product id and throws
 * InvalidObjectException when ControlInAppBilling.TProductType.getProductType gives null, so a
 * built object always has a non-null type. Later setters only accept details or a purchase whose
 * id resolves to that same type. Queries then read price, period, subscription and purchase state
 * from whichever of the two objects is present, returning neutral defaults when one is absent, and
 * instances sort by the type's priority.
 */
package com.bratator.utils.Licence.InAppBilling;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bratator.utils.Licence.StructInfoLicence;

import java.io.InvalidObjectException;
import java.util.List;

public class InfoProduct implements Comparable<InfoProduct> {

    private ControlInAppBilling.TProductType productType;
    private ProductDetails productDetails;
    private Purchase purchase;

    public InfoProduct(ProductDetails pd) throws InvalidObjectException {
        productType = null;
        productDetails = null;
        purchase = null;
        if((productType = ControlInAppBilling.TProductType.getProductType(pd.getProductId())) == null)
            throw new InvalidObjectException("Invalid ProductDetails : " + pd);

        setProductDetails(pd);
    }

    /**
     * The sku is passed separately because the type is resolved from it rather than from the
     * purchase itself.
     */
    public InfoProduct(Purchase p, String sku) throws InvalidObjectException {
        productType = null;
        productDetails = null;
        purchase = null;
        if((productType = ControlInAppBilling.TProductType.getProductType(sku)) == null)
            throw new InvalidObjectException("Invalid Product : " + p);

        setPurchase(p, sku);
    }

    /**
     * Returns false and keeps the current details when pd's id maps to another type or to none.
     */
    public boolean setProductDetails(ProductDetails pd) {
        boolean retour = false;
        if (productType != null && ControlInAppBilling.TProductType.getProductType(pd.getProductId()) == productType) {
            productDetails = pd;
            retour = true;
        }
        return retour;
    }

    /**
     * A null purchase clears the current one and counts as success; a sku of another type is
     * rejected with false and the previous purchase is kept.
     */
    public boolean setPurchase(Purchase p, String sku) {
        boolean retour = true;
        if (p == null)
            purchase = null;
        else {
            if (productType != null && ControlInAppBilling.TProductType.getProductType(sku) == productType)
                purchase = p;
            else
                retour = false;
        }
        return retour;
    }

    public int getIdPack() {
        if (productType != null)
            return productType.getIdPack();
        else
            return -1;
    }

    public ControlInAppBilling.TProductType getProductType() {
        return productType;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public boolean isPurchased() {
        return (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
    }

    /**
     * Ownership here comes from the stored licences, checked through the product type, not from
     * the store purchase.
     */
    public boolean isPurchased(List<StructInfoLicence> licences) {
        return productType != null && productType.ownedPack(licences);
    }

    public boolean isAbo() {
        return (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.SUBS));
    }

    public boolean isAutoRenewing() {
        return (purchase != null ? purchase.isAutoRenewing() : false);
    }

    public long getPurchaseTime() {
        if (purchase != null)
            return purchase.getPurchaseTime();
        else
            return 0L;
    }

    /**
     * Subscriptions show the first pricing phase of their first offer, and one-time products fall
     * back to their single offer price; an empty string means there are no details or no offer.
     */
    public String getPrice() {
        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptions = productDetails.getSubscriptionOfferDetails();
            if (subscriptions != null && subscriptions.size() > 0)
                return subscriptions.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            else {
                ProductDetails.OneTimePurchaseOfferDetails otpOffer = productDetails.getOneTimePurchaseOfferDetails();
                if (otpOffer != null)
                    return otpOffer.getFormattedPrice();
            }
        }
        return "";
    }

    public String getSubscriptionPeriod() {
        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptions = productDetails.getSubscriptionOfferDetails();
            if (subscriptions != null && subscriptions.size() > 0)
                return subscriptions.get(0).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
        }
        return "";
    }

    /**
     * Orders by ascending priority of the product type.
     */
    @Override
    public int compareTo(InfoProduct infoProduct) {
        if (productType != null && infoProduct.productType != null)
            return Integer.compare(productType.getPriority(),
                    infoProduct.productType.getPriority());
        else
            return 1;
    }
}
