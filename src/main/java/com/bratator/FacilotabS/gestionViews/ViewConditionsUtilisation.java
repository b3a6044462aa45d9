/*
 * Shows the terms-of-use screen: a web view loads the terms page, the user must tick an acceptance
 * checkbox, and the continue button records acceptance together with a terms version fetched from
 * a web service. prepareInteraction looks up and configures the views once, then prepareActionView
 * reloads the page, resets the checkboxes and starts a background thread for the version. The
 * continue button stays hidden until that thread delivers a positive version. Up and down arrows
 * scroll the page through ObjectAnimator steps on scrollY, repeated by an ALScroll listener while
 * an arrow is held. Arrow visibility is refreshed from overscroll callbacks and load completion,
 * and a main-looper handler moves all web view and thread callbacks onto the UI thread.
 */
package com.bratator.FacilotabS.gestionViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.FireBase.ManagerCrashlytics;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.components.CustomWebview;

import java.util.HashMap;

public class ViewConditionsUtilisation implements InterfaceViews {
    /**
     * Data type accepted by setDataView; tdvAddAccount makes the continue button open the account
     * screen in add mode instead of the home screen.
     */
    public enum TDataView {
        tdvAddAccount;
    }

    /**
     * Scroll direction given to each arrow's touch listener.
     */
    private enum TTouchMove {
        ttmUp,
        ttmDown;
    }

    private Context ctx = null;
    /**
     * Set only once every view in prepareInteraction has been found and the web view configured.
     */
    private boolean interactionLoaded = false;

    private boolean isValid = false;

    private Dialog msg = null;
    /**
     * Scroll animation in progress, or the last one started; scrollUp and scrollDown start a new
     * one only when this is null or not running, so steps never overlap.
     */
    private ObjectAnimator lastanim = null;
    /**
     * Fallback listener used when no listener is passed; it is built cancelled, so its end
     * callback neither clears lastanim nor chains another step.
     */
    private ALScroll alScroll = new ALScroll(true);
    private ManagerInterface mi = null;
    private View viewConditions = null;
    private ImageView ib_up = null;
    private ImageView ib_down = null;
    private Button btn_continue = null;
    private CheckBox cb_valid_cgu = null;
    private CheckBox cb_valid_collect_stats = null;
    private TextView tv_loading = null;
    private CustomWebview wv_cgu = null;
    /**
     * Set by setDataView, cleared by hideView; chooses where the continue button leads.
     */
    private boolean isAddAccount = false;
    /**
     * Terms version from the web service; it stays 0 until a positive value arrives.
     */
    private int versionCGU = 0;
    /**
     * Bound to the main looper so web view and worker-thread callbacks change views on the UI
     * thread.
     */
    private Handler handler;

    public ViewConditionsUtilisation(ManagerInterface mi) {
        this.mi = mi;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        // Any exception, such as a missing view, is logged and leaves interactionLoaded false,
        // which is what the caller gets back.
        try {
            //********* Views *************
            viewConditions = mi.getView(ManagerInterface.TShowView.tsvConditionsUtilisation);

            //btn monter
            ib_up = viewConditions.findViewById(R.id.iv_up);
            ib_down = viewConditions.findViewById(R.id.iv_down);

            // Arrows start hidden; updateBtnNavigation shows them once loading ends or the page
            // scrolls.
            ib_up.setVisibility(View.INVISIBLE);
            ib_up.setOnTouchListener(new TouchBtnMove(TTouchMove.ttmUp));
            ib_down.setVisibility(View.INVISIBLE);
            ib_down.setOnTouchListener(new TouchBtnMove(TTouchMove.ttmDown));

            //btn continuer
            btn_continue = viewConditions.findViewById(R.id.btn_continue);
            btn_continue.setOnTouchListener(new BtnTouchContinue());

            cb_valid_cgu = viewConditions.findViewById(R.id.cb_valid_cgu);

            cb_valid_collect_stats = viewConditions.findViewById(R.id.cb_valid_collect_stats);

            tv_loading = viewConditions.findViewById(R.id.tv_loading);

            wv_cgu = viewConditions.findViewById(R.id.wv_cgu);

            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are enabled for this web view only, while setAcceptCookie
            // applies to the whole app.
            cookieManager.setAcceptThirdPartyCookies(wv_cgu, true);
            cookieManager.setAcceptCookie(true);

            WebSettings webSettings = wv_cgu.getSettings();

            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptEnabled(true);
            // Lets http resources load inside an https terms page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setUseWideViewPort(true);

            wv_cgu.setWebChromeClient(new MyWebChromeClient());
            wv_cgu.setWebViewClient(new MyBrowser());
            // Overscroll events report the position and whether it was clamped at a limit, which
            // drives arrow visibility.
            wv_cgu.setOnOverScrolledCallback(new OnScrollLimit());

            // Set before onChangeInterfaceParams because that method does nothing unless
            // hasInteractionLoaded is true.
            interactionLoaded = true;

            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewConditionsUtilisation.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean result = false;

        try {
            // Passing false clears only the in-memory cache before the terms URL is reloaded.
            wv_cgu.clearCache(false);
            wv_cgu.loadUrl(mi.getStringFromId(R.string.url_cgu));

            // Acceptance must be ticked again on every preparation; the stats box starts ticked
            // only when both analytics and Crashlytics are enabled.
            cb_valid_cgu.setChecked(false);

            cb_valid_collect_stats.setChecked(mi.getManagerAnalytics().isEnabledAnalytics() && ManagerCrashlytics.isEnabledCrashlytics(mi.getActivityMain()));

            // A non-null field means a fetch is already running, so no second thread is started;
            // sendInfoVersion clears it on the UI thread.
            if (threadInfoVersionCGU == null) {
                threadInfoVersionCGU = new ThreadInfoVersionCGU();
                btn_continue.setVisibility(View.INVISIBLE);
                threadInfoVersionCGU.start();
            }

            result = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewConditionsUtilisation.prepareActionView : " + e.getMessage());
        }

        return result;
    }

    @Override
    public boolean setDataView(DatasView... dataViews) {
        // Returns true when no data is passed. Each entry must be a known TDataView; the loop
        // stops at the first one that is not and returns false, keeping earlier effects. Example:
        // [tdvAddAccount, other type] sets isAddAccount but returns false.
        boolean result = true;

        if (dataViews != null
                && dataViews.length > 0) {
            try {
                for (DatasView datasView : dataViews) {
                    result = false;

                    if (datasView.getTypeDatas() instanceof TDataView) {
                        switch ((TDataView) datasView.getTypeDatas()) {
                            case tdvAddAccount:
                                isAddAccount = true;
                                result = true;
                                break;
                            default:
                                break;
                        }
                    }

                    if (result == false)
                        break;
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewConditionsUtilisation.setDataView : " + e.getMessage());
            }
        }

        return result;
    }

    @Override
    public void hideView() {
        // Resets add-account mode so a later display without data leads to the home screen.
        isAddAccount = false;
    }

    @Override
    public void onChangeLanguage() {
        try {
            //btn continuer
            btn_continue.setText(R.string.BTN_CONTINUE);
            cb_valid_cgu.setText(R.string.txt_valid_conditions);
            cb_valid_collect_stats.setText(R.string.txt_valid_collect_stats);
            ((TextView) viewConditions.findViewById(R.id.tv_title)).setText(R.string.txt_title_conditions);
            tv_loading.setText(R.string.loading);
        } catch (Exception e) {
            GestionLog.logError("Error ViewConditionsUtilisation.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {
            //A faire les réglages d'icone
        }
    }

    //***************************** Gestion des déplacements ************************************
    private void updateBtnNavigation(int scrollY, boolean clampedY) {
        //màj visibility of btn
        if (clampedY || scrollY == 0) {
            // At scrollY 0 (the top), up is hidden and down is shown only if the content is taller
            // than the view. When clamped elsewhere (the bottom), up is shown and down hidden.
            // Otherwise, while moving, both are shown. Example: scrollY 350 and not clamped shows
            // both.
            if (scrollY == 0) {
                //on est en haut
                ib_up.setVisibility(View.INVISIBLE);
                ib_down.setVisibility(wv_cgu.getContentHeight() > wv_cgu.getHeight() ? View.VISIBLE : View.INVISIBLE);
            } else {
                //on vient terminer de scroller
                ib_up.setVisibility(View.VISIBLE);
                ib_down.setVisibility(View.INVISIBLE);
            }
        } else {
            //en déplacement
            ib_up.setVisibility(View.VISIBLE);
            ib_down.setVisibility(View.VISIBLE);
        }
    }

    private boolean scrollDown(int move, ALScroll al) {
        boolean result = true;

        try {
            if (lastanim == null || !lastanim.isRunning()) {
                if (wv_cgu.getScrollY() < getScrollMaxY()) {
                    // Animates from the current position to min(current + move, max) in 100 ms at
                    // linear speed. Example: scrollY 900, move 40, max 920 targets 920.
                    lastanim = ObjectAnimator.ofInt(wv_cgu, "scrollY", new int[]{wv_cgu.getScrollY(), Math.min(wv_cgu.getScrollY() + move, getScrollMaxY())});

                    lastanim.addListener(al == null ? alScroll : al);
                    lastanim.setInterpolator(new LinearInterpolator());
                    lastanim.setDuration(100).start();

                    // Uses the position from before the animation, so a scroll that starts at the
                    // top still hides the up arrow until an overscroll update arrives.
                    updateBtnNavigation(wv_cgu.getScrollY(), false);
                } else {
                    //on est au maximum
                    result = false;
                    updateBtnNavigation(wv_cgu.getScrollY(), true);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("GestionScrollWebview.scrollDown");
        }

        return result;
    }

    private int getScrollMaxY() {
        // Content height is multiplied by the screen density before the view's measured height is
        // subtracted, with a floor of 0. Example: content 1000, density 2, view 1500 gives 500.
        // Content shorter than the view gives 0, so scrollDown does nothing.
        return Math.max((int) (wv_cgu.getContentHeight() * mi.getActivityMain().getResources().getDisplayMetrics().density) - wv_cgu.getMeasuredHeight(), 0);
    }

    private boolean scrollUp(int move, ALScroll al) {
        boolean result = true;

        try {
            if (lastanim == null || !lastanim.isRunning()) {
                if (wv_cgu.getScrollY() > 0) {
                    // Mirror of scrollDown, targeting max(current - move, 0) so the scroll never
                    // goes above the top.
                    lastanim = ObjectAnimator.ofInt(wv_cgu, "scrollY", new int[]{wv_cgu.getScrollY(), Math.max(wv_cgu.getScrollY() - move, 0)});

                    lastanim.addListener(al == null ? alScroll : al);
                    lastanim.setInterpolator(new LinearInterpolator());
                    lastanim.setDuration(100).start();

                    updateBtnNavigation(wv_cgu.getScrollY(), false);
                } else {
                    //on est au minimum
                    result = false;
                    updateBtnNavigation(wv_cgu.getScrollY(), true);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("GestionScrollWebview.scrollUp");
        }

        return result;
    }

    private void scrollMoveVert(int moveY, ALScroll al) {
        // The sign picks the direction and the magnitude is passed on; a zero move does nothing.
        if (moveY > 0)
            scrollDown(moveY, al);
        else if (moveY < 0)
            scrollUp(-moveY, al);
    }

    /**
     * Repeats scroll steps while an arrow is held. Each time an animation ends and the listener is
     * not cancelled, it clears lastanim and scrolls again by moveY with itself as listener.
     * cancel() on finger release lets the current step finish and stops the chain.
     */
    private class ALScroll implements Animator.AnimatorListener {
        private boolean isCancel = false;
        private int moveY = 0;

        public ALScroll(boolean isCancel) {
            this.isCancel = isCancel;
        }

        public void cancel() {
            this.isCancel = true;
        }

        public void setMoveY(int moveY) {
            this.moveY = moveY;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isCancel) {
                // Clearing lastanim first lets the guard in scrollUp and scrollDown accept the
                // chained step.
                lastanim = null;

                // The chain also stops at a limit, because no animation is started there, so no
                // further end callback follows.
                if (moveY != 0)
                    scrollMoveVert(moveY, this);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Above 80 percent progress the loading label is hidden without waiting for
            // onPageFinished.
            if (newProgress > 80)
                handler.post(hideLoading);

            super.onProgressChanged(view, newProgress);
        }
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            handler.post(showLoading);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            handler.post(hideLoading);

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a disconnected-network error schedules a reload of the terms URL after 5
            // seconds; each further failure of that kind schedules another.
            if (error.getDescription().toString().contains("ERR_INTERNET_DISCONNECTED"))
                handler.postDelayed(reloadPage, 5 * 1000);

            super.onReceivedError(view, request, error);
        }
    }

    private class OnScrollLimit implements CustomWebview.OnOverScrolledCallback {
        @Override
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            // The arrow update is posted to the main thread with the reported position and clamp
            // flag.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateBtnNavigation(scrollY, clampedY);
                }
            });
        }
    }

//******************************************************************************************************
//***************************** Gestion des événements de l'Interface utilisateur ***********************
//******************************************************************************************************
//********************************* TouchListener *******************************************************


    //********************************* BtnTouchContinue ************************************************
    private class BtnTouchContinue implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            // Acts only on ACTION_DOWN when mi.canClick() allows it; the touch counts as consumed
            // only if the handling completes without an exception.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
                try {
                    if (cb_valid_cgu.isChecked()) {
                        // Saves acceptance with versionCGU; the button is shown only after a
                        // positive version has been stored.
                        mi.getFacilotab().setAcceptedCGU(true, versionCGU);

                        mi.getFacilotab().setAcceptedCollectStats(cb_valid_collect_stats.isChecked());
                        if (isAddAccount) {
                            // In add-account mode it opens the account screen in add mode, with
                            // the wifi-check order and true as its data.
                            mi.showView(ManagerInterface.TShowView.tsvComptes, new DatasView(
                                    ViewComptes.TCompteMode.tcmAjouterCompte, new Object[]{ViewComptes.TAddCompteOrder.tacControleWifi, true}));
                        } else {
                            mi.showView(ManagerInterface.TShowView.tsvAccueil);
                        }
                    } else {
                        // If the box is not ticked, a message with a single centre button labelled
                        // continue is shown; the map key is the button position and the value its
                        // label.
                        HashMap<Integer, Integer> binButtons = new HashMap<>();
                        binButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);

                        mi.showMessage(null, mi.getStringFromId(R.string.txt_msg_conditions), binButtons, null, false);
                    }

                    result = true;
                } catch (Exception e) {
                    result = false;
                    GestionLog.logError("ViewConditionsUtilisation.BtnTouchContinue.onTouch: " + e.getMessage());
                }
            }

            return result;
        }
    }

    //********************************* TouchBtnMove ****************************************************
    private class TouchBtnMove implements View.OnTouchListener {
        /**
         * Step size in density-independent units; getStep converts it to pixels, e.g. density 2.5
         * gives 50 pixels per 100 ms step.
         */
        private final int SCROLL_STEP = 20;
        private final int TIME_DELAY = 100;

        private Handler handler = new Handler();
        private TTouchMove typeMove;
        private ALScroll alScrollBtnMove;

        public TouchBtnMove(TTouchMove typeMove) {
            this.typeMove = typeMove;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            // DOWN creates a fresh listener so a previously cancelled chain cannot resume; MOVE
            // requests another step, which is skipped while an animation is still running.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    alScrollBtnMove = new ALScroll(false);
                }

                actionActiveScroll();
                result = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Release cancels the chain; the step already animating still completes.
                alScrollBtnMove.cancel();
                result = true;
            }

            return result;
        }

        private void actionActiveScroll() {
            float scale = mi.getActivityMain().getResources().getDisplayMetrics().density;

            switch (typeMove) {
                case ttmUp:
                    // The stored moveY keeps its sign for scrollMoveVert when chaining, while
                    // scrollUp takes a positive distance.
                    alScrollBtnMove.setMoveY(-getStep());
                    scrollUp(getStep(), alScrollBtnMove);
                    break;
                case ttmDown:
                    alScrollBtnMove.setMoveY(getStep());
                    scrollDown(getStep(), alScrollBtnMove);
                    break;
            }
        }

        private int getStep() {
            return (int) (SCROLL_STEP * mi.getActivityMain().getResources().getDisplayMetrics().density);
        }
    }

    private ThreadInfoVersionCGU threadInfoVersionCGU = null;

    /**
     * Fetches the terms version off the main thread; any exception is logged and reported as
     * version 0.
     */
    private class ThreadInfoVersionCGU extends Thread {

        @Override
        public void run() {
            try {
                sendInfoVersion(GestionWS.getVersionCGUWeb(mi.getActivityMain()));
            } catch (Exception e) {
                GestionLog.logError("ViewConditionsUtilisation.ThreadInfoVersionCGU.run : " + e.getMessage());
                e.printStackTrace();
                sendInfoVersion(0);
            }
            this.interrupt();
        }

        private void sendInfoVersion(final int version) {
            // Posted to the main thread, which clears the field. A positive version is stored and
            // the continue button is shown. Otherwise a new fetch starts at once, so fetching
            // repeats until a positive version arrives.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    threadInfoVersionCGU = null;

                    if (version > 0) {
                        versionCGU = version;
                        btn_continue.setVisibility(View.VISIBLE);
                    } else {
                        threadInfoVersionCGU = new ThreadInfoVersionCGU();
                        threadInfoVersionCGU.start();
                    }
                }
            });
        }
    }

    /**
     * Hides the loading label and refreshes the arrows at the current position, treated as not
     * clamped.
     */
    private Runnable hideLoading = new Runnable() {
        @Override
        public void run() {
            tv_loading.setVisibility(View.GONE);

            updateBtnNavigation(wv_cgu.getScrollY(), false);
        }
    };

    private Runnable showLoading = new Runnable() {
        @Override
        public void run() {
            tv_loading.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reloads the terms URL after a network error without clearing the cache first.
     */
    private Runnable reloadPage = new Runnable() {
        @Override
        public void run() {
            wv_cgu.loadUrl(mi.getStringFromId(R.string.url_cgu));
        }
    };
}
