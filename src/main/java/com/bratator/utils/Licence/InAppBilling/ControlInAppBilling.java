/*
 * Wraps the billing library client to list the products on sale, track the user's purchases and
 * finish each new purchase once a server has registered it. The constructor builds the client and
 * starts two loads: product details into listProducts and already acknowledged purchases into
 * listProductsKnowledge. Every billing call first checks isReady(); if the client is not ready it
 * either starts a connection whose listener replays the call, or, when a connection is already
 * starting, posts a retry on the main looper after TIME_RETRY. A new unacknowledged purchase goes
 * addPurchase, then startControlServer's worker thread, then acknowledgePurchase, then
 * tryToConsumeIfNeeded, which either consumes it or reports completion. onPurchaseListener belongs
 * to the purchase in progress and is cleared when that purchase ends, while skuAlreadyOwned and a
 * per-token value in SharedInfosPrefs decide whether a purchase is sent back to the server.
 */
package com.bratator.utils.Licence.InAppBilling;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;
import com.google.common.collect.ImmutableList;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance is tied to one activity, which it uses to launch billing flows, read and write
 * SharedInfosPrefs, build resource strings and show toasts.
 */
public class ControlInAppBilling {

    //region ENUM / CLASS
    public enum TOwnerProduct {
        /**
         * Values stored per purchase token in SharedInfosPrefs: the worker thread writes topOwned
         * after a 200 response and topOwnedOther after a 417 or 412 response, and topUnknown is
         * the default when reading, meaning the token has not been registered yet.
         */
        topUnknown(0),
        topOwned(1),
        topOwnedOther(2);

        private final int id;
        TOwnerProduct(int id){
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any id other than 1 or 2, including negative ones, maps to topUnknown.
         */
        public static TOwnerProduct getOwnerProduct(int id){
            TOwnerProduct value = TOwnerProduct.topUnknown;
            switch (id){
                case 1: value = TOwnerProduct.topOwned; break;
                case 2: value = TOwnerProduct.topOwnedOther; break;
            }
            return value;
        }
    }

    /**
     * Filters accepted by getListInfoProduct; tgpAll also keeps the comp-version packs whose pro
     * flag matches the caller's.
     */
    public enum TGroupProduct{
        tgpAll,
        tgpActivation,
        tgpGame,
        tgpFeatures,
        tgpCompVersion
    }

    /**
     * Ties each store product id to a pack number, a flag saying the purchase is consumed after
     * completion, and a priority.
     */
    public enum TProductType{
        /**
         * Only the three entries with needConsume true are consumed by consumePurchase, which
         * clears their purchase from InfoProduct so they can be bought again; all other packs keep
         * their purchase.
         */
        taClassic(100, ID_PACK_CLASS_ILL, false, 1),
        taPro(114, ID_PACK_PRO_ILL, false, 1),
        taDemo(102, ID_PACK_DEMO_2M, false, 1),
        taClassic2M(101, ID_PACK_CLASS_2M, true, 1),
        taClassic6M(103, ID_PACK_CLASS_6M, true, 1),
        taPro6M(113, ID_PACK_PRO_6M, true, 1),
        taPro1M(111, ID_PACK_PRO_1M, true, 1),
        taPrinter(20, ID_PACK_PRINTER, false, 1),
        taAnnecy(1, ID_PACK_ANNECY, false, 2),
        taBiarritz(2, ID_PACK_BIARRITZ, false, 3),
        taDeauville(3, ID_PACK_DEAUVILLE, false, 4),
        taAllGames(4, ID_PACK_ALL_GAMES, false, 99),
        taGeoquizz(6, ID_PACK_GEOQUIZZ, false, 1),
        taClassic1MAbo(105, ID_PACK_CLASS_1M_ABO, false, 1),
        taClassicCompV6(120, ID_PACK_CLASS_COMP_V6, false, 1),
        taProCompV6(121, ID_PACK_PRO_COMP_V6, false, 1),
        taAllGames2(7, ID_PACK_ALL_GAMES_2, false, 98);

        /**
         * The pack number ranges drive every is* predicate below: 100 to 114 for activation, 1 to
         * 7 for games, 20 for the printer and 120 or 121 for comp versions.
         */
        private final int idPack;
        private final String sku;
        private final boolean needConsume;
        private final int priority;

        TProductType(int idPack, String sku, boolean needConsume, int priority){
            this.idPack = idPack;
            this.sku = sku;
            this.needConsume = needConsume;
            this.priority = priority;
        }

        public int getIdPack() {
            return idPack;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * The range covers taClassic, taPro, taDemo, the timed packs and taClassic1MAbo (105); it
         * leaves out 120 and 121, which are reported by isCompVersion instead.
         */
        public boolean isActivation(){
            return idPack >= 100 && idPack <= 114;
        }
        /**
         * Covers every game pack, including taGeoquizz (6) and taAllGames2 (7).
         */
        public boolean isGames(){
            return idPack >= 1 && idPack <= 7;
        }
        public boolean isPrinter(){
            return idPack == 20;
        }
        public boolean isCompVersion(){
            return idPack == 120 || idPack == 121;
        }

        /**
         * Tests the same pack pair as isCompVersion.
         */
        public boolean isCompV6(){
            return idPack == 120 || idPack == 121;
        }
        /**
         * Among the enum values this is true for taPro1M (111), taPro6M (113), taPro (114) and
         * taProCompV6 (121).
         */
        public boolean isProductPro(){
            return (idPack >= 110 && idPack <= 114) || idPack == 121;
        }
        /**
         * Lists the one-off packs; taDemo (102), taClassic1MAbo (105), taAllGames2 (7) and the
         * consumed packs are not in it.
         */
        public boolean isUniquePurchase(){
            return idPack == 20 || idPack == 100 || idPack == 114
                    || idPack == 1 || idPack == 2 || idPack == 3 || idPack == 4 || idPack == 6
                    || idPack == 120 || idPack == 121;
        }
        public boolean isNeedConsume(){return needConsume;}

        /**
         * True only when every sub-pack number given by loadIdPack appears among the activation
         * values of _acLic. For example taAnnecy (1) needs 3, 5 and 6, so licences holding 3, 5, 6
         * and 9 give true, while licences holding only 3 and 5 give false. Packs that loadIdPack
         * does not know always give false, and _acLic is read only for game packs.
         */
        public boolean ownedPack(List<StructInfoLicence> _acLic){
            boolean ret = false;
            List<Integer> listIdPack = new ArrayList<>();
            if(loadIdPack(listIdPack)){
                if(listIdPack.size() > 0) {
                    List<Integer> listOwner = new ArrayList<>();
                    for (StructInfoLicence acLic : _acLic) {
                        listOwner.add(acLic.gettActivation().ToInt());
                    }
                    // containsAll ignores order and duplicates, so a licence listed twice changes
                    // nothing and extra licences never make the result false.
                    ret = listOwner.containsAll(listIdPack);
                }
            }
            return ret;
        }

        /**
         * Appends the sub-pack numbers of this game pack to _id; for any pack number outside 1 to
         * 7 it returns false and leaves _id unchanged, which makes ownedPack return false.
         */
        private boolean loadIdPack(List<Integer> _id){
            boolean ret = true;

            switch(idPack){
                case 1 : {
                    _id.add(3);
                    _id.add(5);
                    _id.add(6);
                    break;
                }
                case 2 : {
                    _id.add(2);
                    _id.add(7);
                    _id.add(8);
                    break;
                }
                case 3 : {
                    _id.add(1);
                    _id.add(4);
                    _id.add(9);
                    break;
                }
                // Pack number 5 shares the nine-entry list of taAllGames (4).
                case 5 :
                case 4 : {
                    _id.add(1);
                    _id.add(2);
                    _id.add(3);
                    _id.add(4);
                    _id.add(5);
                    _id.add(6);
                    _id.add(7);
                    _id.add(8);
                    _id.add(9);
                    break;
                }
                case 6 : {
                    _id.add(10);
                    _id.add(11);
                    _id.add(12);
                    _id.add(13);
                    break;
                }
                case 7 : {
                    _id.add(1);
                    _id.add(2);
                    _id.add(3);
                    _id.add(4);
                    _id.add(5);
                    _id.add(6);
                    _id.add(7);
                    _id.add(8);
                    _id.add(9);
                    _id.add(10);
                    _id.add(11);
                    _id.add(12);
                    _id.add(13);
                    break;
                }
                // Activation, printer and comp-version packs land here.
                default: ret = false; break;
            }

            return ret;
        }

        /**
         * Reverse of the sku field; it returns null for an id that matches no constant, and, as
         * with any Java switch on a String, a null sku throws NullPointerException.
         */
        public static TProductType getProductType(String sku){
            TProductType ret = null;
            switch(sku){
                case ID_PACK_CLASS_ILL : ret = TProductType.taClassic; break;
                case ID_PACK_PRO_ILL : ret = TProductType.taPro; break;
                case ID_PACK_CLASS_2M : ret = TProductType.taClassic2M; break;
                case ID_PACK_DEMO_2M : ret = TProductType.taDemo; break;
                case ID_PACK_CLASS_6M : ret = TProductType.taClassic6M; break;
                case ID_PACK_PRO_6M : ret = TProductType.taPro6M; break;
                case ID_PACK_PRO_1M : ret = TProductType.taPro1M; break;
                case ID_PACK_PRINTER : ret = TProductType.taPrinter; break;
                case ID_PACK_ANNECY : ret = TProductType.taAnnecy; break;
                case ID_PACK_BIARRITZ : ret = TProductType.taBiarritz; break;
                case ID_PACK_DEAUVILLE : ret = TProductType.taDeauville; break;
                case ID_PACK_ALL_GAMES : ret = TProductType.taAllGames; break;
                case ID_PACK_GEOQUIZZ : ret = TProductType.taGeoquizz; break;
                case ID_PACK_CLASS_1M_ABO : ret = TProductType.taClassic1MAbo; break;
                case ID_PACK_CLASS_COMP_V6 : ret = TProductType.taClassicCompV6; break;
                case ID_PACK_PRO_COMP_V6 : ret = TProductType.taProCompV6; break;
                case ID_PACK_ALL_GAMES_2 : ret = TProductType.taAllGames2; break;
            }

            return ret;
        }
    }

    //endregion

    //region Variables
    public static int CODE_BUY_RESULT = 1001;
    /**
     * Product ids used both in the detail queries and as map keys; only ID_PACK_CLASS_ILL and
     * ID_PACK_CLASS_1M_ABO can be used outside this class.
     */
    public static final String ID_PACK_CLASS_ILL = "pack_classic_ill";
    private static final String ID_PACK_PRO_ILL = "pack_pro_ill";
    private static final String ID_PACK_CLASS_2M = "pack_classic_2m";
    private static final String ID_PACK_CLASS_6M = "pack_classic_6m";
    private static final String ID_PACK_PRO_6M = "pack_pro_6m";
    private static final String ID_PACK_PRO_1M = "pack_pro_1m";
    private static final String ID_PACK_DEMO_2M = "pack_demo_2m";
    public static final String ID_PACK_CLASS_1M_ABO = "pack_classic_1m_abo";
    private static final String ID_PACK_CLASS_COMP_V6 = "pack_classic_comp_v6";
    private static final String ID_PACK_PRO_COMP_V6 = "pack_pro_comp_v6";

    private static final String ID_PACK_PRINTER = "pack_printer";
    private static final String ID_PACK_ANNECY = "pack_annecy";
    private static final String ID_PACK_BIARRITZ = "pack_biarritz";
    private static final String ID_PACK_DEAUVILLE = "pack_deauville";
    private static final String ID_PACK_ALL_GAMES = "pack_all_games";
    private static final String ID_PACK_GEOQUIZZ = "pack_geoquizz";
    private static final String ID_PACK_ALL_GAMES_2 = "pack_all_games_2";

    /**
     * Built once in the constructor, so every query, launch, acknowledgement and consume goes
     * through this one client and its connection.
     */
    private final BillingClient billingClient;
    private BaseSplitActivity activity;

    /**
     * Keyed by product id; filled both by product detail responses and by new unacknowledged
     * purchases, so one InfoProduct can hold details, a purchase or both.
     */
    private Map<String, InfoProduct> listProducts = null;
    /**
     * Holds only acknowledged purchases; it is cleared and rebuilt by loadListPurchases, and
     * hasProductActive and getTimePurchaseProduct read it.
     */
    private Map<String, InfoProduct> listProductsKnowledge = null;

    private int apiVersionSupported = 0;
    /**
     * The listener of the purchase in progress; purchasePack sets it only after a successful
     * launch, and error, pending, cancel and completion paths set it back to null.
     */
    private OnPurchaseListener onPurchaseListener = null;
    /**
     * Called when a purchase finishes outside a user flow: for a non-consumed product finished by
     * tryToConsumeIfNeeded, or for a subscription after the server registers it.
     */
    private OnPurchaseListener onControlPurchaseListener = null;
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * Keeps a second startConnection from starting while a setup is pending; OnClientStatConnexion
     * resets it when setup ends with success or error, and a service disconnect leaves it
     * unchanged.
     */
    private boolean isStartedConnection = false;
    /**
     * Milliseconds to wait before a call that found a connection already starting tries again.
     */
    private final int TIME_RETRY = 2000;
    /**
     * At most one server registration runs at a time: startControlServer does nothing while this
     * is set, and the thread sets it back to null when it ends.
     */
    private ThreadControlNewProduct threadControlNewProduct = null;

    /**
     * Set when a launch reports the product as already owned; tryToConsumeIfNeeded then sends that
     * sku to the server even if its token is already marked, and clears this field as it does so.
     */
    private String skuAlreadyOwned = null;

    //endregion

    //region Constructor
    public ControlInAppBilling(BaseSplitActivity _activity){
        // The listener and both maps have to exist before the builder receives the listener and
        // before initializeInAppBilling starts filling the maps.
        purchasesUpdatedListener = new PurchasesUpdated();
        activity = _activity;
        listProducts = new HashMap<>();
        listProductsKnowledge = new HashMap<>();

        // With pending purchases enabled, a pending purchase reaches addPurchase in a state other
        // than PURCHASED and is reported through onPurchasePending.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The new client is not connected yet, so loadListProducts starts the connection and
        // loadListPurchases, finding isStartedConnection already true, posts a retry 2000 ms
        // later.
        initializeInAppBilling();
    }
    //endregion

    //region Public Methods
    public void initializeInAppBilling() {
        // Only the product map is cleared here; listProductsKnowledge is cleared by
        // loadListPurchases, and only once the client is ready.
        listProducts.clear();
        loadListProducts();
        loadListPurchases();
    }

    /**
     * Returns true only when it actually started a setup; false means one is already pending, and
     * callers then post their own retry. The given listener is wrapped so the flag is reset before
     * the listener runs.
     */
    private boolean startConnection(OnClientStatListener _listener){
        boolean ret = false;

        if(!isStartedConnection){
            isStartedConnection = true;
            ret = true;
            // A null _listener, as passed by hasProductActive and getTimePurchaseProduct, only
            // connects the client and replays nothing.
            billingClient.startConnection(new BillingClientState(new OnClientStatConnexion(_listener)));
        }

        return ret;
    }

    /**
     * True once at least one product detail response or new purchase has been stored.
     */
    public boolean existProducts(){
        return listProducts.size() > 0;
    }

    private QueryProductDetailsParams.Product getProductDetailsParams(String _sku, String _typeProduct){
        return  QueryProductDetailsParams.Product.newBuilder()
                .setProductId(_sku)
                .setProductType(_typeProduct)
                .build();
    }

    /**
     * Sends two asynchronous queries, the in-app products and the subscription, whose responses
     * can arrive in either order and both go to addProductDetails. Ids left out of these lists,
     * such as ID_PACK_PRO_ILL or the packs with needConsume true, get into listProducts only
     * through addPurchase.
     */
    private void loadListProducts(){
        if(billingClient.isReady()){
            GestionLog.log("loadListProducts isReady");
            // Every product in this query uses the INAPP type; the subscription is sent in a
            // separate query below.
            final ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    getProductDetailsParams(ID_PACK_CLASS_ILL, BillingClient.ProductType.INAPP),
                    getProductDetailsParams(ID_PACK_CLASS_COMP_V6, BillingClient.ProductType.INAPP),
                    getProductDetailsParams(ID_PACK_PRO_COMP_V6, BillingClient.ProductType.INAPP),

                    getProductDetailsParams(ID_PACK_ALL_GAMES, BillingClient.ProductType.INAPP),
                    getProductDetailsParams(ID_PACK_GEOQUIZZ, BillingClient.ProductType.INAPP),
                    getProductDetailsParams(ID_PACK_ALL_GAMES_2, BillingClient.ProductType.INAPP),
                    getProductDetailsParams(ID_PACK_ANNECY, BillingClient.ProductType.INAPP),
                    getProductDetailsParams(ID_PACK_BIARRITZ, BillingClient.ProductType.INAPP),
                    getProductDetailsParams(ID_PACK_DEAUVILLE, BillingClient.ProductType.INAPP)
            );
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponse());

            // The subscription query holds only ID_PACK_CLASS_1M_ABO, with the SUBS type.
            final ImmutableList<QueryProductDetailsParams.Product> productSubsList = ImmutableList.of(
                    getProductDetailsParams(ID_PACK_CLASS_1M_ABO, BillingClient.ProductType.SUBS));
            QueryProductDetailsParams queryProductSubsDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productSubsList)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductSubsDetailsParams, new ProductDetailsResponse());
        } else {
            // When a setup is already pending this call cannot attach its own listener, so it
            // polls again every TIME_RETRY ms until the client is ready or it manages to start a
            // connection itself.
            if(!startConnection(new OnClientStatQueryProducts())){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadListProducts();
                    }
                }, TIME_RETRY);
            }
        }
    }

    private void loadListPurchases(){
        loadListPurchases(null);
    }

    /**
     * Sends two asynchronous queries, in-app and subscriptions; each acknowledged purchase in the
     * results ends up in listProductsKnowledge through addPurchase, and unacknowledged ones go
     * through the new-purchase path.
     */
    public void loadListPurchases(OnPurchaseListener _onControlPurchaseListener){
        // The control listener is stored before the readiness check, so it is already in place
        // when the results come back and reach the worker thread or tryToConsumeIfNeeded.
        onControlPurchaseListener = _onControlPurchaseListener;
        if(billingClient.isReady()){
            // Cleared once before both queries; addPurchase adds a sku only when it is missing, so
            // if both responses carry the same sku, the first response to arrive is the one kept.
            listProductsKnowledge.clear();
            GestionLog.log("loadListPurchases isReady");
            QueryPurchasesParams queryAppPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(queryAppPurchasesParams, new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // A response that is not OK adds nothing for that product type and is not
                    // retried.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            addPurchase(purchase);
                        }
                    }
                }
            });

            QueryPurchasesParams querySubPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(querySubPurchasesParams, new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            addPurchase(purchase);
                        }
                    }
                }
            });
        } else {
            if(!startConnection(new OnClientStatQueryPurchases())){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadListPurchases();
                    }
                }, TIME_RETRY);
            }
        }
    }

    /**
     * Also reads false while a setup is pending or after the service has disconnected.
     */
    public boolean isReady(){
        return billingClient != null && billingClient.isReady();
    }

    /**
     * An in-app sku counts as active as soon as an acknowledged purchase of it is known, but a
     * subscription counts only while isAutoRenewing is true. If the client is not ready, the
     * method starts a connection with nothing to replay and returns false, so the caller has to
     * ask again later.
     */
    public boolean hasProductActive(String _sku, String _typeProduct){
        boolean ret = false;
        if(isReady()){
            if(listProductsKnowledge.containsKey(_sku)){
                InfoProduct iProduct = listProductsKnowledge.get(_sku);
                // A null value under a present key falls through with false.
                if(iProduct != null)
                    ret = _typeProduct.equals(BillingClient.ProductType.INAPP) || iProduct.isAutoRenewing();
            }
        } else {
            startConnection(null);
        }
        return ret;
    }

    /**
     * Returns the purchase time plus the value of GestionDate.getOffset for that time, or 0 when
     * the client is not ready, the sku has no acknowledged purchase, or its purchase time is 0.
     */
    public long getTimePurchaseProduct(String _sku, String _typeProduct){
        long ret = 0;
        if(isReady()){
            GestionLog.log("getTimePurchaseProduct isReady");
            if(listProductsKnowledge.containsKey(_sku)){
                InfoProduct iProduct = listProductsKnowledge.get(_sku);
                // The purchase time comes from the billing library's Purchase, in milliseconds
                // since the epoch.
                if(iProduct != null && iProduct.getPurchaseTime() != 0)
                    ret = iProduct.getPurchaseTime() + GestionDate.getOffset(iProduct.getPurchaseTime(), null);
            }
        } else {
            startConnection(null);
        }
        return ret;
    }

    public void setOnPurchaseListener(OnPurchaseListener _listener){
        onPurchaseListener = _listener;
    }

    public void setOnControlPurchaseListener(OnPurchaseListener _listener){
        onControlPurchaseListener = _listener;
    }

    public boolean isCurrentPurchase(){
        return onPurchaseListener != null;
    }

    /**
     * Builds the list from listProducts only, so an owned product that never appears in detail or
     * purchase results is missing. The else-if chain adds each product at most once. For example,
     * with tgpAll and _isPro false, taProCompV6 is dropped while taClassicCompV6 and taPrinter are
     * kept.
     */
    public List<InfoProduct> getListInfoProduct(TGroupProduct _groupProduct, boolean _isPro){
        List<InfoProduct> list = new ArrayList<>();

        for(InfoProduct iProduct : listProducts.values()){
            if(_groupProduct == TGroupProduct.tgpActivation && iProduct.getProductType().isActivation())
                list.add(iProduct);
            else if(_groupProduct == TGroupProduct.tgpGame && iProduct.getProductType().isGames())
                list.add(iProduct);
            else if(_groupProduct == TGroupProduct.tgpFeatures && iProduct.getProductType().isPrinter())
                list.add(iProduct);
            else if(_groupProduct == TGroupProduct.tgpCompVersion && iProduct.getProductType().isCompVersion() && _isPro == iProduct.getProductType().isProductPro())
                list.add(iProduct);
            else if(_groupProduct == TGroupProduct.tgpAll
                    && (!iProduct.getProductType().isCompVersion() || _isPro == iProduct.getProductType().isProductPro())) {
                // With tgpCompVersion or tgpAll, a comp-version pack is kept only when its pro
                // flag equals _isPro.
                list.add(iProduct);
            }
        }

        // Only the game list is sorted, using the natural ordering of InfoProduct.
        if(_groupProduct == TGroupProduct.tgpGame)
            Collections.sort(list);

        return list;
    }

    /**
     * Returns a billing response code: DEVELOPER_ERROR when _productDetails is null or an
     * exception is caught before launch, the launch result otherwise, and -1 when the launch is
     * put off until a connection is ready.
     */
    public int purchasePack(ProductDetails _productDetails, OnPurchaseListener _onPurchaseListener){
        GestionLog.log("_productDetails : " + _productDetails);
        int ret = BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        if(billingClient.isReady() && _productDetails != null){
            try {
                String offerToken = null;
                // In-app product details have no subscription offers, so offerToken stays null and
                // no token is set.
                if(_productDetails.getSubscriptionOfferDetails() != null){
                    // Always picks the first subscription offer; an empty offer list throws inside
                    // the try and is only logged.
                    offerToken = _productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                }

                BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(_productDetails);
                if(offerToken != null) builder.setOfferToken(offerToken);

                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(builder.build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                ret = billingResult.getResponseCode();
                if (ret == BillingClient.BillingResponseCode.OK) {
                    // The listener is kept only when the flow opened; the outcome then comes back
                    // through PurchasesUpdated.
                    onPurchaseListener = _onPurchaseListener;
                } else {
                    // A launch refused by the client is reported right away, so the caller
                    // receives the same code both as the return value and through onErrorPurchase.
                    if(_onPurchaseListener != null) _onPurchaseListener.onErrorPurchase(ret);
                    onPurchaseListener = null;
                }
            }catch (Exception e){GestionLog.logError("ControleInAppBilling.purchasePack : " + e.getMessage());}

        } else if(_productDetails != null) {
            // The replayed call runs from the connection listener, so its return value is
            // discarded and the caller learns the result only through the listener.
            if(!startConnection(new OnClientStatPurchasePack(_productDetails, _onPurchaseListener))){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        purchasePack(_productDetails, _onPurchaseListener);
                    }
                }, TIME_RETRY);
            }
            // Distinguishes a deferred launch from a null _productDetails, which keeps
            // DEVELOPER_ERROR.
            ret = -1;
        }

        return ret;
    }
    //endregion

    //region Private Methods
    private void addProductDetails(ProductDetails _productDetails){
        try {
            GestionLog.log("addProductDetails : " + _productDetails.getProductId());
            if(listProducts.containsKey(_productDetails.getProductId())){
                InfoProduct iProduct = listProducts.get(_productDetails.getProductId());
                // A key mapped to null is removed and the call runs again, which then takes the
                // put branch.
                if(iProduct != null) {
                    iProduct.setProductDetails(_productDetails);

                } else {
                    listProducts.remove(_productDetails.getProductId());
                    addProductDetails(_productDetails);
                }
            } else {
                listProducts.put(_productDetails.getProductId(), new InfoProduct(_productDetails));
            }
        } catch (InvalidObjectException e){
            GestionLog.logError("ControlInAppBilling.addProductDetails : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sorts each purchase by state: a purchased but unacknowledged one is recorded and sent to the
     * server, any other unacknowledged one is reported as pending, and an acknowledged one goes to
     * tryToConsumeIfNeeded and into listProductsKnowledge.
     */
    private void addPurchase(Purchase _purchase){
        try{
            GestionLog.log("addPurchase : " + _purchase.getProducts() + " - " + _purchase.isAcknowledged());
            GestionLog.log("purchase.getPurchaseToken() : " + _purchase.getPurchaseToken());
            // Account identifiers are null when none were set for the purchase
            com.android.billingclient.api.AccountIdentifiers accountIdentifiers = _purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                GestionLog.log("getObfuscatedAccountId : " + accountIdentifiers.getObfuscatedAccountId());
                GestionLog.log("getObfuscatedProfileId : " + accountIdentifiers.getObfuscatedProfileId());
            }
            // Purchases from the update listener and from the purchase queries both come through
            // here, so a purchase left unacknowledged on an earlier run is registered again at
            // startup.
            if (_purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !_purchase.isAcknowledged()) {
                for (String sku : _purchase.getProducts()) {
                    if (listProducts.containsKey(sku)) {
                        InfoProduct iProduct = listProducts.get(sku);
                        if (iProduct != null) {
                            iProduct.setPurchase(_purchase, sku);
                        } else {
                            listProducts.remove(sku);
                            addPurchase(_purchase);
                            continue;
                        }
                    } else {
                        listProducts.put(sku, new InfoProduct(_purchase, sku));
                    }
                    // Called once per sku, but after the first call the thread field is set, so
                    // later calls do nothing; the thread itself loops over every product of the
                    // purchase.
                    startControlServer(_purchase);
                }
            } else if (!_purchase.isAcknowledged()) {
                if (onPurchaseListener != null)
                    onPurchaseListener.onPurchasePending(_purchase);
                onPurchaseListener = null;
            } else if (_purchase.isAcknowledged()) {
                tryToConsumeIfNeeded(_purchase, false);
                for (String sku : _purchase.getProducts()) {
                    // An existing entry is never replaced, so the first purchase seen for a sku
                    // wins.
                    if (!listProductsKnowledge.containsKey(sku)) {
                        listProductsKnowledge.put(sku, new InfoProduct(_purchase, sku));
                    }
                }
            }
        } catch (InvalidObjectException e){
            GestionLog.logError("ControlInAppBilling.addPurchase : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Takes the email and language from the current purchase listener, otherwise from the
     * activity's getFacilotab() account; when neither is available, email stays null and language
     * stays "fr_FR".
     */
    private void startControlServer(Purchase _purchase){
        if(threadControlNewProduct == null){
            String email = null;
            String language = "fr_FR";
            if(onPurchaseListener != null){
                email = onPurchaseListener.getEmailUserPurchase();
                language = onPurchaseListener.getLanguageUserPurchase();
            } else if(activity.getFacilotab() != null){
                email = activity.getFacilotab().getEmailPurchase();
                language = activity.getFacilotab().getAccountCurrent().getLang();
            }
            // The purchase passed in is a snapshot, and its isAcknowledged value later picks the
            // branch the thread takes after a 200 response.
            threadControlNewProduct = new ThreadControlNewProduct(_purchase, email, language);
            threadControlNewProduct.start();
        }
    }

    /**
     * Runs the server registration away from the main thread, so every listener and billing call
     * it makes starts on this worker thread.
     */
    private class ThreadControlNewProduct extends Thread {
        private Purchase purchase;
        private String email;
        private String language;

        public ThreadControlNewProduct(Purchase _purchase, String _email, String _language){
            purchase = _purchase;
            email = _email;
            language = _language;
        }

        @Override
        public void run() {
            try {
                // Each product is registered on its own; a failure on one sku clears the listener,
                // but the loop still goes on to the next sku.
                for(String productSku : purchase.getProducts()) {
                    // The last argument is GestionString.md5 of the purchase token joined to the
                    // sku.
                    int responseCode = GestionWS.addSerialGame(email, SystemInfos.getModel(), SystemInfos.getSerial(activity), ManagerPackageInfo.getVersionNamePackage("com.bratator.FacilotabS.market", activity),
                            purchase.getPurchaseToken(), ManagerPackageInfo.isDev(), SystemInfos.getAddressMacFromNetwork(activity), email, language, productSku, GestionString.md5(purchase.getPurchaseToken() + productSku));
                    if (responseCode == 200) {
                        // Storing the owner value before acknowledging matters:
                        // tryToConsumeIfNeeded, run after a successful acknowledgement, then sees
                        // a known token and finishes the purchase instead of sending it to the
                        // server again.
                        SharedInfosPrefs.setDataLong(purchase.getPurchaseToken(), TOwnerProduct.topOwned.getId(), activity, true);
                        // An unacknowledged purchase is acknowledged, which goes on to
                        // tryToConsumeIfNeeded with fromAcknowledge true.
                        if (!purchase.isAcknowledged()) {
                            acknowledgePurchase(purchase);
                        } else {
                            InfoProduct iProduct = null;
                            if (listProducts.containsKey(productSku)) {
                                iProduct = listProducts.get(productSku);
                            }

                            // An already acknowledged purchase reaches this point from
                            // tryToConsumeIfNeeded. A known non-subscription product goes back
                            // there and now finishes because its token is marked, while
                            // subscriptions and products missing from listProducts go only to
                            // onControlPurchaseListener.
                            if(iProduct != null && !iProduct.isAbo())
                                tryToConsumeIfNeeded(purchase, false);
                            else if(onControlPurchaseListener != null)
                                onControlPurchaseListener.onPurchaseComplete(purchase);
                        }
                    } else {
                        // These two codes mark the token topOwnedOther, and tryToConsumeIfNeeded
                        // treats that as known just like topOwned, so this purchase is later
                        // finished without asking the server again.
                        if (responseCode == 417 || responseCode == 412) {
                            SharedInfosPrefs.setDataLong(purchase.getPurchaseToken(), TOwnerProduct.topOwnedOther.getId(), activity, true);
                        }
                        // Any code other than 200, including 417 and 412, is also reported as a
                        // server error.
                        if (onPurchaseListener != null)
                            onPurchaseListener.onErrorServer(responseCode);
                        else
                            GestionLog.log("onErrorServer : " + responseCode);
                        onPurchaseListener = null;
                    }
                    GestionLog.log("responseCode : " + responseCode);
                }
            } catch (Exception e){ GestionLog.logError("ThreadControlNewProduct.run : " + e.getMessage());
            }
            // Reset at the end, after both success and caught exceptions, so the next purchase can
            // start a new registration thread.
            threadControlNewProduct = null;
            interrupt();
        }
    }

    /**
     * Receives the outcome of flows started by purchasePack, as well as purchase updates the
     * client reports outside them.
     */
    private class PurchasesUpdated implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && list != null) {
                // The listener is told that verification has started before each purchase in the
                // list goes through addPurchase.
                if (onPurchaseListener != null)
                    onPurchaseListener.onPurchaseVerification();
                for (Purchase purchase : list) {
                    addPurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancelled flow ends the current purchase: the listener gets the cancel code
                // and is then cleared.
                GestionLog.log("USER_CANCELED");
                if (onPurchaseListener != null)
                    onPurchaseListener.onErrorPurchase(billingResult.getResponseCode());
                onPurchaseListener = null;
            } else {
                GestionLog.log("ERROR_PURCHASE : " + billingResult.getResponseCode() + " - " + list);
                // Code 7 is the library's ITEM_ALREADY_OWNED. Given a current sku, the listener is
                // kept, the sku is stored and purchases are reloaded, so the owned purchase is
                // sent back through the server and completes the flow.
                if(billingResult.getResponseCode() == 7
                        && onPurchaseListener != null && onPurchaseListener.getCurrentPurchaseSku() != null){
                    skuAlreadyOwned = onPurchaseListener.getCurrentPurchaseSku();
                    loadListPurchases();
                } else if (onPurchaseListener != null){
                    // For code 7 without a current sku, and for every other error, the listener
                    // gets the code and the flow ends.
                    onPurchaseListener.onErrorPurchase(billingResult.getResponseCode());
                    onPurchaseListener = null;
                }
            }
        }
    }

    /**
     * Passes the setup result to the wrapped listener; a disconnect is only logged, and the next
     * call that finds isReady false opens a new connection.
     */
    private class BillingClientState implements BillingClientStateListener {
        private final OnClientStatListener onClientStatListener;

        public BillingClientState(OnClientStatListener _onClientStatListener){
            onClientStatListener = _onClientStatListener;
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            GestionLog.log("onBillingSetupFinished : " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                if(onClientStatListener != null)
                    onClientStatListener.OnSetupFinish();
            } else if(onClientStatListener != null) {
                onClientStatListener.OnError();
            }
        }
        /**
         * Nothing is replayed here.
         */
        @Override
        public void onBillingServiceDisconnected() {
            GestionLog.log("ControlInAppBilling.BillingClientState.onBillingServiceDisconnected");
        }
    }

    /**
     * Sits first in every listener chain built by startConnection.
     */
    private class OnClientStatConnexion implements OnClientStatListener{
        private final OnClientStatListener onListener;

        public OnClientStatConnexion(OnClientStatListener _onListener){
            onListener = _onListener;
        }

        @Override
        public void OnSetupFinish() {
            // Resetting the flag before forwarding lets the replayed call start a new connection
            // if it needs one.
            isStartedConnection = false;
            if(onListener != null)
                onListener.OnSetupFinish();
        }

        @Override
        public void OnError() {
            isStartedConnection = false;
            if(onListener != null)
                onListener.OnError();
        }
    }

    /**
     * Runs purchasePack again with the same arguments once setup succeeds.
     */
    private class OnClientStatPurchasePack implements OnClientStatListener{
        private final ProductDetails productDetails;
        /**
         * Inside this class the name onPurchaseListener refers to this field and not to the outer
         * one.
         */
        private final OnPurchaseListener onPurchaseListener;

        public OnClientStatPurchasePack(ProductDetails _productDetails, OnPurchaseListener _onPurchaseListener){
            productDetails = _productDetails;
            onPurchaseListener = _onPurchaseListener;
        }

        @Override
        public void OnSetupFinish() {
            purchasePack(productDetails, onPurchaseListener);
        }

        @Override
        public void OnError() {

        }
    }

    /**
     * Used by both detail queries; a response that is not OK, or a null list, stores nothing and
     * is not retried.
     */
    private class ProductDetailsResponse implements ProductDetailsResponseListener {

        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                    && list != null) {
                for (ProductDetails productDetails : list) {
                    addProductDetails(productDetails);
                }
            }
        }
    }

    /**
     * Runs the product load again after a connection it started itself.
     */
    private class OnClientStatQueryProducts implements OnClientStatListener{
        @Override
        public void OnSetupFinish() {
            loadListProducts();
        }

        @Override
        public void OnError() {

        }
    }

    /**
     * The replay calls the no-argument overload, so it passes a null control listener.
     */
    private class OnClientStatQueryPurchases implements OnClientStatListener{
        @Override
        public void OnSetupFinish() {
            loadListPurchases();
        }

        @Override
        public void OnError() {

        }
    }

    /**
     * Consumes the purchase by its token. After a successful response it clears the stored
     * purchase of consumable skus and reports completion to the current listener, or shows a toast
     * when the call followed an acknowledgement and no listener is set. A response that is not OK
     * is only logged.
     */
    private void consumePurchase(Purchase _purchase, boolean _fromAcknowledge){
        GestionLog.log("consumePurchase : " + _purchase.getProducts());
        if(billingClient.isReady()){
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(_purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    GestionLog.log("onConsumeResponse : " + billingResult.getResponseCode() + " - " + purchaseToken);
                    // Only an OK response updates the state; on any other code the listener is not
                    // called.
                    if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        for(String productSku : _purchase.getProducts()){
                            if (listProducts.containsKey(productSku)) {
                                InfoProduct iProduct = listProducts.get(productSku);
                                GestionLog.log("iProduct = " + iProduct);
                                // Only entries whose type is consumed lose their purchase; the
                                // check keeps other entries unchanged.
                                if (iProduct != null && iProduct.getProductType().isNeedConsume())
                                    iProduct.setPurchase(null, productSku);
                            }
                        }
                        // The listener's return value decides whether it is cleared: a false
                        // return keeps it, so isCurrentPurchase stays true.
                        boolean canFinished = onPurchaseListener != null;
                        if (onPurchaseListener != null) {
                            canFinished = onPurchaseListener.onPurchaseComplete(_purchase);
                        } else if(_fromAcknowledge) {
                            GestionMessage.ShowToast(activity, activity.getString(R.string.msg_purchase_complete), 24);
                        }
                        // Without a listener, canFinished stays false and there is nothing to
                        // clear.
                        if(canFinished) onPurchaseListener = null;
                    }
                }
            };

            // The callback captures _purchase and _fromAcknowledge, so the response is handled
            // with the arguments of this call.
            billingClient.consumeAsync(consumeParams, listener);
        } else {
            if(!startConnection(new OnClientStatConsumePurchase(_purchase, _fromAcknowledge))){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        consumePurchase(_purchase, _fromAcknowledge);
                    }
                }, TIME_RETRY);
            }
        }
    }

    /**
     * Runs consumePurchase again with the same purchase and flag once setup succeeds.
     */
    private class OnClientStatConsumePurchase implements OnClientStatListener{
        private final Purchase purchase;
        private final boolean fromAcknowledge;

        public OnClientStatConsumePurchase(Purchase _purchase, boolean _fromAcknowledge){
            purchase = _purchase;
            fromAcknowledge = _fromAcknowledge;
        }

        @Override
        public void OnSetupFinish() {
            consumePurchase(purchase, fromAcknowledge);
        }

        @Override
        public void OnError() {

        }
    }

    /**
     * Called from the worker thread after the server accepts an unacknowledged purchase; success
     * continues with tryToConsumeIfNeeded and fromAcknowledge true, and failure reports the code
     * and ends the current flow.
     */
    private void acknowledgePurchase(Purchase _purchase) {
        if(billingClient.isReady()){
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(_purchase.getPurchaseToken())
                            .build();
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        GestionLog.log("onAcknowledgePurchaseResponse OK");
                        // With fromAcknowledge true, a subscription passes the first condition
                        // even when auto-renewing, so it finishes instead of looping back to the
                        // server.
                        tryToConsumeIfNeeded(_purchase, true);
                    } else {
                        GestionLog.log("onAcknowledgePurchaseResponse Error");
                        if(onPurchaseListener != null)
                            onPurchaseListener.onErrorPurchase(billingResult.getResponseCode());
                        // Cleared whether or not a listener was there to receive the error.
                        onPurchaseListener = null;
                    }
                }
            };
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        } else {
            if(!startConnection(new OnClientStatAcknowledgePurchase(_purchase))){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        acknowledgePurchase(_purchase);
                    }
                }, TIME_RETRY);
            }
        }
    }

    /**
     * Runs acknowledgePurchase again once setup succeeds.
     */
    private class OnClientStatAcknowledgePurchase implements OnClientStatListener{
        private final Purchase purchase;

        public OnClientStatAcknowledgePurchase(Purchase _purchase){
            purchase = _purchase;
        }

        @Override
        public void OnSetupFinish() {
            acknowledgePurchase(purchase);
        }

        @Override
        public void OnError() {

        }
    }

    /**
     * For each sku, either finishes the purchase (consumes it or reports completion) or sends it
     * to the server. For example, an acknowledged one-off pack found at startup on a device whose
     * token has no stored value goes to the server; after a 200 response the token is marked and
     * this method runs again, this time finishing the purchase.
     */
    private void tryToConsumeIfNeeded(Purchase _purchase, boolean fromAcknowledge){
        GestionLog.log("tryToConsumeIfNeeded 3 : " + _purchase.getProducts());
        // Every sku is judged on its own, but all of them share the same token, and so the same
        // stored owner value.
        for(String productSku : _purchase.getProducts()) {
            InfoProduct iProduct = null;
            if (listProducts.containsKey(productSku)) {
                iProduct = listProducts.get(productSku);
            }
            // Already validated by the server: finish the purchase, otherwise ask the server
            if ((iProduct == null || !iProduct.isAbo() || fromAcknowledge || !_purchase.isAutoRenewing())
                    && (skuAlreadyOwned == null || !skuAlreadyOwned.equals(productSku))
                    && SharedInfosPrefs.getDataLong(_purchase.getPurchaseToken(), activity, TOwnerProduct.topUnknown.getId(), true) != TOwnerProduct.topUnknown.getId()) {
                // A product with no entry in listProducts is reported to onPurchaseListener only,
                // and onControlPurchaseListener is not called.
                if (iProduct != null) {
                    GestionLog.log("iProduct = " + iProduct);
                    // Consumable packs report completion only after the consume succeeds, in
                    // consumePurchase's callback.
                    if (iProduct.getProductType().isNeedConsume()) {
                        consumePurchase(_purchase, fromAcknowledge);
                    } else {
                        // Same rule as in consumePurchase: the listener's return value decides
                        // whether it is cleared, and with no listener a toast is shown only after
                        // an acknowledgement.
                        boolean canFinished = onPurchaseListener != null;
                        if (onPurchaseListener != null) {
                            canFinished = onPurchaseListener.onPurchaseComplete(_purchase);
                        } else if (fromAcknowledge) {
                            GestionMessage.ShowToast(activity, activity.getString(R.string.msg_purchase_complete), 24);
                        }
                        if (canFinished) onPurchaseListener = null;

                        // The control listener is told as well, so a caller of loadListPurchases
                        // hears about every non-consumed pack that finishes here.
                        if (onControlPurchaseListener != null)
                            onControlPurchaseListener.onPurchaseComplete(_purchase);
                    }
                } else {
                    // Same completion handling as above, for a sku that is not in listProducts.
                    boolean canFinished = onPurchaseListener != null;
                    if (onPurchaseListener != null) {
                        canFinished = onPurchaseListener.onPurchaseComplete(_purchase);
                    } else if (fromAcknowledge) {
                        GestionMessage.ShowToast(activity, activity.getString(R.string.msg_purchase_complete), 24);
                    }
                    if (canFinished) onPurchaseListener = null;
                }
            } else {
                // The already-owned marker is used once: it is cleared here, so the next pass for
                // this sku depends only on the stored token value.
                if (skuAlreadyOwned != null && skuAlreadyOwned.equals(productSku))
                    skuAlreadyOwned = null;
                // While a registration thread is running, this call does nothing, and the purchase
                // is then left as it is until the next time it is seen.
                startControlServer(_purchase);
            }
        }
    }
    //endregion

}
