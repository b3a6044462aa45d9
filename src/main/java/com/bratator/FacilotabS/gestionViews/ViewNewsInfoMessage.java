/*
 * Shows one item of an RSS feed at a time in a side panel: its title and date, HTML description,
 * an author and source line, and an image taken from cache or downloaded. prepareInteraction must
 * run first; it binds the widgets and listeners and sets interactionLoaded. setDataView then
 * stores the feed and the item index, and prepareActionView draws them through
 * prepareInterfaceInfoMsg. Two buttons move the shared index up or down and redraw, one hands the
 * item text to a ViewListenMessage, and one opens the item's link. Image downloads run on a worker
 * thread and post their result back through a Handler, which first checks that the same item is
 * still shown.
 */
package com.bratator.FacilotabS.gestionViews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.LoadSmoothLargeText;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.RSS.StructInfoItemRss;
import com.bratator.utils.RSS.StructInfoRss;

import java.io.File;

/**
 * Rectangle infos à droite - Partie infos messages
 */
public class ViewNewsInfoMessage implements InterfaceViews {

    /**
     * Type gestion des données en entrée pour cette vue
     */
    public enum TDataView {
        /**
         * Expects datas[0] to be a StructInfoRss (the feed) and an optional datas[1] Integer
         * giving the item index within it.
         */
        tdvNewsCurrent,         // News infos
    }

    // Clés de clic des boutons message suivant / précédent
    private final String KEY_NEXT_MSG = "keynext";
    /**
     * These two keys are passed to mi.canClick / mi.setCanClick so that each navigation button is
     * locked on its own key; KEY_NEXT_MSG belongs to BtnTouchNextMessage, which moves to the lower
     * index.
     */
    private final String KEY_PREVIOUS_MSG = "keyprevious";

    // Références
    private ManagerInterface mi = null;

    // Layouts
    private View viewNewsMessage = null;
    private LinearLayout ll_welcome = null;
    private LinearLayout ll_btn_up = null;
    private LinearLayout ll_btn_down = null;
    private LinearLayout ll_pj = null;
    private LinearLayout ll_info_right = null;
    private LinearLayout ll_global_info = null;
    private LinearLayout ll_global_info_rss = null;
    /**
     * When listening starts, this layout is detached from its parent and re-added inside
     * ll_message_infos_rss.
     */
    private LinearLayout ll_listen_msg = null;
    private LinearLayout ll_loading = null;
    /**
     * Its measured height limits how many lines tv_msg_rss may show, and it hosts ll_listen_msg
     * while the item is read aloud.
     */
    private LinearLayout ll_message_infos_rss;
    private LinearLayout ll_infos_messages;

    // Obnjets graphiques
    private Button btn_watch_messages = null;
    private Button btn_reply_message = null;
    private Button btn_share_message = null;
    private Button btn_listen_message = null;
    private Button btn_previous_message = null;
    private Button btn_next_message = null;
    private Button b_rss = null;

    private ImageButton ib_delete = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private ImageButton ib_up2 = null;
    private ImageButton ib_down2 = null;

    private ImageView iv_contact = null;
    private ImageView btn_print = null;
    private ImageView iv_rss = null;

    private TextView tv_message = null;
    private TextView tv_subject_message = null;
    private TextView tv_addresser = null;
    private TextView tv_date = null;
    private TextView tv_loading;
    private TextView tv_title_rss = null;
    private TextView tv_msg_rss = null;
    private TextView tv_source_rss = null;

    private ScrollView sv_message = null;
    private LoadSmoothLargeText ltv = null;

    // Vues
    private ViewListenMessage viewListenMessage;

    // Message courant
    private StructInfoRss rssCurrent = null;
    /**
     * Shared by the render method, both navigation listeners, the listen and read-link listeners,
     * and the image thread's check. prepareInterfaceInfoMsg resets it to 0 when it is not below
     * the item count.
     */
    private int indexMsgCurrent = 0;

    // Handler du thread UI (rafraîchissement de l'image téléchargée)
    private Handler handler = new Handler();

    // Indique si cette vue a bien été chargée
    private boolean interactionLoaded = false;

    /**
     * Constructeur
     * @param _mi (ManagerInterface) Référence sur le Manager Interface
     */
    public ViewNewsInfoMessage(ManagerInterface _mi) {
        // Field initialisers run before this body, so the no-argument Handler is bound to the
        // looper of the thread that builds this object; build it on the UI thread so that posted
        // image refreshes touch widgets there.
        this.mi = _mi;
    }

    /**
     * Indique si l'interaction de cette vue à été charger
     * @return (boolean) ok / error
     */
    @Override
    public boolean hasInteractionLoaded() {
        // True only once prepareInteraction has bound every widget without throwing.
        return interactionLoaded;
    }

    /**
     * Préparation de l'interaction de cette vue
     * @return (boolean) ok / error
     */
    @Override
    public boolean prepareInteraction() {
        // A failed lookup or cast anywhere below is caught and logged, and interactionLoaded stays
        // false, so the return value tells the caller whether the view can be used at all.
        try {
            // Récup vue complète du dialog
            viewNewsMessage = mi.getView(ManagerInterface.TShowView.tsvNewsInfosMessage);

            // Layouts
            ll_welcome = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_welcome);
            ll_welcome.setOnTouchListener(new BtnTouchAccueil());
            // The accessibility label is built by inserting the home label into a shared prefix
            // format string.
            ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
            ll_btn_up = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_up);
            ll_btn_down = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_down);
            ll_pj = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_info_connection);
            ll_info_right = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_info_right);
            ll_global_info = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_global_infos);
            ll_global_info_rss = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_global_infos_rss);
            ll_listen_msg = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_listen_msg);
            ll_loading = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_loading);
            ll_message_infos_rss = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_message_infos_rss);
            ll_infos_messages = (LinearLayout) viewNewsMessage.findViewById(R.id.ll_infos_messages);

            // Boutons
            btn_watch_messages = (Button) viewNewsMessage.findViewById(R.id.btn_watch_messages);
            btn_watch_messages.setOnTouchListener(new BtnTouchBackNews());
            btn_reply_message = (Button) viewNewsMessage.findViewById(R.id.btn_reply_message);
            // Reply is hidden here and again on every prepareActionView, so it is never shown by
            // this class.
            btn_reply_message.setVisibility(View.GONE);
            btn_share_message = (Button) viewNewsMessage.findViewById(R.id.btn_share_message);
            btn_share_message.setOnTouchListener(new BtnTouchShareMessage());
            btn_listen_message = (Button) viewNewsMessage.findViewById(R.id.btn_listen_message);
            btn_listen_message.setOnTouchListener(new BtnTouchListenMessage());
            btn_previous_message = (Button) viewNewsMessage.findViewById(R.id.btn_previous_message);
            btn_previous_message.setOnTouchListener(new BtnTouchPreviousMessage());
            btn_next_message = (Button) viewNewsMessage.findViewById(R.id.btn_next_message);
            btn_next_message.setOnTouchListener(new BtnTouchNextMessage());
            b_rss = (Button) viewNewsMessage.findViewById(R.id.b_rss);
            b_rss.setOnTouchListener(new BtnReadRss());

            // TextView
            tv_message = (TextView) viewNewsMessage.findViewById(R.id.tv_content_of_message);
            tv_subject_message = (TextView) viewNewsMessage.findViewById(R.id.tv_subject);
            tv_addresser = (TextView) viewNewsMessage.findViewById(R.id.tv_adresser_of_message);
            tv_date = (TextView) viewNewsMessage.findViewById(R.id.tv_date_of_message);
            tv_loading = (TextView) viewNewsMessage.findViewById(R.id.tv_loading);
            tv_title_rss = (TextView) viewNewsMessage.findViewById(R.id.tv_title_rss);
            tv_msg_rss = (TextView) viewNewsMessage.findViewById(R.id.tv_msg_rss);
            tv_source_rss = (TextView) viewNewsMessage.findViewById(R.id.tv_source_rss);

            // Images
            iv_contact = (ImageView) viewNewsMessage.findViewById(R.id.iv_contact);
            btn_print = (ImageView) viewNewsMessage.findViewById(R.id.iv_print);
            iv_rss = (ImageView) viewNewsMessage.findViewById(R.id.iv_rss);
            // The image listener consumes ACTION_DOWN so that a touch on the picture does not
            // reach the enclosing layout.
            iv_rss.setOnTouchListener(new BtnTouchImageRss());

            // ImageButton
            btn_print.setVisibility(View.GONE);
            ib_delete = (ImageButton) viewNewsMessage.findViewById(R.id.ib_delete);
            ib_delete.setVisibility(View.GONE); // Suppression d'un message non géré !

            // ScrollView
            sv_message = (ScrollView) viewNewsMessage.findViewById(R.id.sv_message);
            // The message body is shown in tv_msg_rss inside the RSS layout, not in this scroll
            // view.
            sv_message.setVisibility(View.GONE);

            // Vues liées
            viewListenMessage = new ViewListenMessage(mi, ManagerInterface.TShowView.tsvNewsInfosMessage);
            // The linked listen view is prepared once here; afterwards it is only hidden or
            // refreshed through hideView and prepareActionView.
            viewListenMessage.prepareInteraction();

            // Layout OK
            interactionLoaded = true;

            // Paramétrage layout (ne dépend pas du compte connecté !)
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("ViewNewsInfoMessage.prepareInteraction : " + e.getMessage());
        }
        // Returns the flag, not a local result: an exception before the flag was set gives false,
        // and one thrown by onChangeInterfaceParams is caught inside that call.
        return hasInteractionLoaded();
    }

    /**
     * Préparer la vue en fonction de la news et du message courants
     * @return (boolean) ok / error
     */
    @Override
    public boolean prepareActionView() {
        // Stays false unless every step below completes.
        boolean ok = false;
        try {
            // Masquer la vue pour écoute du message
            viewListenMessage.hideView();
            // Puts the panel back in reading mode, undoing what BtnTouchListenMessage switched on.
            ll_listen_msg.setVisibility(View.GONE);
            tv_message.setVisibility(View.VISIBLE);
            tv_msg_rss.setVisibility(View.VISIBLE);
            b_rss.setVisibility(View.VISIBLE);
            // The source line stays hidden until prepareInterfaceInfoMsg finds a non-empty author
            // or feed title.
            tv_source_rss.setVisibility(View.GONE);

            // Lors du chargement, masquer le layout de patientage
            ll_loading.setVisibility(View.GONE);

            // Paramètres utilisateur / patient
            StructParamsGlobal params = mi.getAccountCurrent().getParams();

            // Boutons selon droits
            btn_share_message.setVisibility(View.GONE);
            // Share and reply stay hidden whatever the account rights are.
            btn_reply_message.setVisibility(View.GONE);
            // The listen button is shown for any account level other than 1.
            btn_listen_message.setVisibility(params.getParamsPerso().getLevel() != 1 ? View.VISIBLE : View.GONE);

            // Préparation infos message
            prepareInterfaceInfoMsg(rssCurrent, indexMsgCurrent);

            // Succès !
            ok = true;
        } catch (Exception e) {
            // This is also reached when setDataView has not stored a feed yet: rssCurrent is null,
            // the render throws, and false is returned.
            GestionLog.logError("ViewNewsInfoMessage.prepareActionView : " + e.getMessage());
        }
        return ok;
    }

    /**
     * Charger de nouvelles données - News courante, message en cours ...
     * @param _datas (DatasView...) données affichables de cette vue {news courante, index du message} ...
     * @return (boolean) ok / error
     */
    @Override
    public boolean setDataView(DatasView... _datas) {
        // Starts true, so a null or empty argument returns true without changing anything; each
        // entry resets it to false and must set it back to true.
        boolean ok = true;
        if (_datas != null && _datas.length > 0) {
            try {
                for (DatasView dv : _datas) {
                    ok = false;
                    // An entry whose type belongs to neither enum leaves ok false and ends the
                    // loop.
                    if (dv.getTypeDatas() instanceof TDataView) {
                        // Infos vue
                        switch ((TDataView) dv.getTypeDatas()) {
                            case tdvNewsCurrent:
                                // Sélection de la news visible !
                                Object datas[] = dv.getDatas();
                                if (datas != null && datas.length > 0) {
                                    // Message courant
                                    if (datas[0] instanceof StructInfoRss) {
                                        rssCurrent = (StructInfoRss) datas[0];
                                        ok = true;
                                    }

                                    // Index du message
                                    if (datas.length > 1 && datas[1] instanceof Integer) {
                                        // Stored unchecked; the range is enforced later in
                                        // prepareInterfaceInfoMsg (for example, index 5 on a
                                        // three-item feed is shown as item 0). Storing data does
                                        // not redraw; the caller must then call prepareActionView.
                                        indexMsgCurrent = (int) datas[1];
                                    }
                                } else {
                                    ok = false;
                                }
                                break;
                            default:
                                ok = false;
                                break;
                        }
                    } else if (dv.getTypeDatas() instanceof ViewCheckMessage.TDataCheckMessage) {
                        // Infos de la vue Pop-up vérification message
                        switch ((ViewCheckMessage.TDataCheckMessage) dv.getTypeDatas()) {

                            // A reload request is accepted but changes no state.
                            case tdcmMessageNeedReload:
                                // Rechargement du message (non géré...)
                                ok = true;
                                break;
                        }
                    }

                    // 1ère donnée non prise en compte
                    if (!ok) break;
                }
            } catch (Exception e) {
                GestionLog.logError("ViewNewsInfoMessage.setDataView : " + e.getMessage());
            }
        }
        // Returns the result of the last entry processed. For {valid feed, unknown type, valid
        // feed} the loop stops at the second entry and returns false, the third is never read, and
        // rssCurrent already holds the first feed.
        return ok;
    }

    /**
     * Sortie de cette vue, nettoyage de données spécifiques ...
     */
    @Override
    public void hideView() {
        // Masquer la vue liée !
        viewListenMessage.hideView();
    }

    /**
     * Events en cours lors d'un changement de langue dans l'application
     */
    @Override
    public void onChangeLanguage() {
        // Reloads every label from resources. Before prepareInteraction the widgets are null, so
        // the resulting exception is only logged.
        try {
            // Libellés des boutons
            ((TextView) ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);

            btn_watch_messages.setText(R.string.btn_watch_all_news);
            btn_listen_message.setText(R.string.btn_listen_message);
            btn_previous_message.setText(R.string.btn_previous_message);
            btn_next_message.setText(R.string.btn_next_message);
            b_rss.setText(R.string.btn_read_rss);

            // Vues liées
            viewListenMessage.onChangeLanguage();
        } catch (Exception e) {
            GestionLog.logError("ViewNewsInfoMessage.onChangeLanguage : " + e.getMessage());
        }
    }

    /**
     * Events en cours des évolutions des paramètres globaux ou utilisateur connecté.
     */
    @Override
    public void onChangeInterfaceParams() {
        // prepareInteraction calls this just after setting the flag. External calls that arrive
        // earlier are ignored, because the widgets would still be null.
        if (!hasInteractionLoaded()) return;    // Interaction pas encore chargée !

        // Mise à jour de l'interface
        prepareInterfaceStyle();
    }

    /**
     * Modifier le style du layout en fonction des paramètres partenaires
     */
    private void prepareInterfaceStyle() {
        try {
            // Paramètres partenaire
            StructPartner partner = mi.getFacilotab().getPartner();
            // Only the colour keys the partner defines are applied; other backgrounds keep the
            // colours from the layout.
            if (partner != null && partner.getListParamsInterface() != null) {
                // Changement des couleurs Rectangle du haut (Appelable en bas)
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
                    // Requires ll_top's background to be a LayerDrawable whose background_menu
                    // layer is a GradientDrawable; any other drawable type fails the cast and is
                    // only logged.
                    GradientDrawable background = (GradientDrawable) ((LayerDrawable) ((LinearLayout) viewNewsMessage.findViewById(R.id.ll_top)).getBackground()).findDrawableByLayerId(R.id.background_menu);
                    background.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
                }

                // Changement des couleurs Rectangle Bandeau
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeau)) {
                    // Same requirement for the background_bandeau layer of ll_info_right's
                    // background.
                    GradientDrawable background = (GradientDrawable) ((LayerDrawable) ((LinearLayout) viewNewsMessage.findViewById(R.id.ll_info_right)).getBackground()).findDrawableByLayerId(R.id.background_bandeau);
                    background.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeau));
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ViewNewsInfoMessage.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    /**
     * Affichage des infos du message
     * @param _rss (StructInfoRss) News en cours
     * @param _indexMsg (int) Message de la news en cours
     * @return (boolean) ok / error
     */
    private boolean prepareInterfaceInfoMsg(StructInfoRss _rss, int _indexMsg) {
        // Masquer la vue pour écoute du message
        viewListenMessage.hideView();
        // The reset is repeated here because the navigation buttons call this method directly, not
        // through prepareActionView.
        ll_listen_msg.setVisibility(View.GONE);
        tv_message.setVisibility(View.VISIBLE);
        tv_msg_rss.setVisibility(View.VISIBLE);
        tv_source_rss.setVisibility(View.GONE);
        b_rss.setVisibility(View.VISIBLE);
        btn_listen_message.setVisibility(mi.getAccountCurrent().getParams().getParamsPerso().getLevel() != 1 ? View.VISIBLE : View.GONE);

        // Afficher les infos du message
        ll_global_info.setVisibility(View.GONE);
        // Switches from the generic message layout to the RSS layout.
        ll_global_info_rss.setVisibility(View.VISIBLE);

        // Paramètres utilisateur / patient
        StructParamsGlobal params = mi.getAccountCurrent().getParams();

        // Index du messssage à afficher
        indexMsgCurrent = _rss.getListItems().size() > _indexMsg ? _indexMsg : 0;

        // Modification du message à droite !
        btn_previous_message.setVisibility(indexMsgCurrent + 1 < _rss.getListItems().size() ? View.VISIBLE : View.INVISIBLE);
        btn_next_message.setVisibility(indexMsgCurrent - 1 >= 0 ? View.VISIBLE : View.INVISIBLE);

        // Affichage infos message selon son type le famille et le type de message
        if (_rss.getListItems().size() > 0) {
            // Libellés + Messages
            tv_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
            // All text views use the size returned by mi.getSizeText, in dip, so a size change
            // takes effect on the next render.
            tv_addresser.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
            tv_date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
            tv_loading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
            tv_subject_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
            tv_msg_rss.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());

            // Titre RSS, date publication + message RSS
            StructInfoItemRss itemMsg = _rss.getListItems().get(indexMsgCurrent);
            // A title longer than 80 characters is replaced by getTitle(80) plus "...". The result
            // is inserted, with the date label and the date formatted in the tablet's locale, into
            // a format string read from a theme attribute, then parsed as HTML.
            tv_title_rss.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_subject_rss), itemMsg.getTitle().length() > 80 ? itemMsg.getTitle(80) + "..." : itemMsg.getTitle(), mi.getStringFromId(R.string.txt_date_news), itemMsg.getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet(), mi.getContextInterface()))));
            // The description is stored as HTML and rendered as styled text.
            tv_msg_rss.setText(Html.fromHtml(itemMsg.getDescription()));

            // auteur de la news (Si donnée valide !)
            String sender = _rss.getTitle();
            // Builds "author - feed title" when both exist, only one of them when the other is
            // missing, and nothing when both are missing or empty. For example, author "A" with
            // feed "F" gives "A - F", and no author gives "F".
            String author = itemMsg.getAuthor();
            if (author == null) author = "";
            if (sender != null) author = author.length() > 0 ? author + " - " + sender: sender;
            // When the combined text is empty, the source line keeps the GONE state set at the top
            // of this method.
            if (author.length() > 0) {
                tv_source_rss.setVisibility(View.VISIBLE);
                tv_source_rss.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_sender_receiver_of_message), mi.getStringFromId(R.string.sended_by), author)));
            }

            // Rafraichissement du Layout et modification du nombre de lignes effectués AVANT qu'il ne soit appliqué
            tv_msg_rss.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawMsgRss());

            // Image du RSS (si possible !)
            String pathImage = itemMsg.getPathImage(_rss.getPathBaseImages(mi.getActivityMain()));
            // The image path comes from the item and the feed's base image folder; a null path
            // means no cached file and no download.
            File fImage = pathImage != null ? new File(pathImage) : null;
            if (fImage != null && fImage.exists()) {
                // Image en cache !
                iv_rss.setVisibility(View.VISIBLE);
                // A cached file is decoded through GestionImage.getBitmapValid with 1000 by 1000
                // as its size arguments.
                iv_rss.setImageBitmap(GestionImage.getBitmapValid(fImage.getPath(), 1000, 1000));
            } else {
                // Hidden so that the previous item's picture does not stay on screen while this
                // item has none.
                iv_rss.setVisibility(View.GONE);
                // A download starts only when a target path and a source URL both exist. Each
                // render starts its own thread, so moving back and forth can start several
                // downloads for the same item.
                if (fImage != null && itemMsg.getUrlImg() != null) {
                    // Téléchargement de l'image si elle existe !
                    new ThreadImage(itemMsg, _rss).start();
                }
            }
        }

        // Always true; any exception thrown above goes to the caller's catch.
        return true;
    }

    /**
     * Listener sur le bouton d'accueil
     */
    private class BtnTouchAccueil implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts on ACTION_DOWN only and consumes it; other actions return false so they are not
            // consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Afficher accueil
                    mi.showView(ManagerInterface.TShowView.tsvAccueil);
                } catch (Exception e) {
                    GestionLog.logError("ViewNewsInfoMessage.BtnTouchAccueil.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Listener sur le bouton de retour à la liste des news
     */
    private class BtnTouchBackNews implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Liste des tuiles principales
                    mi.setCanClick(true);
                    // Clicks are re-enabled before going back, and backView receives false.
                    mi.backView(false);
                } catch (Exception e) {
                    GestionLog.logError("ViewNewsInfoMessage.BtnTouchWatchMessages.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Listener sur le bouton qui permet de partager un message
     */
    private class BtnTouchShareMessage implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes the press without doing anything; prepareActionView keeps this button
            // hidden.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            return false;
        }
    }

    /**
     * Listener sur le bouton qui permet d'écouter un message
     */
    private class BtnTouchListenMessage implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Listener non utile si une action est sur l'interface
                    mi.setCanClick(true);

                    // Message courant
                    btn_listen_message.setVisibility(View.INVISIBLE);
                    // Switches to listening mode by hiding the reading widgets; prepareActionView
                    // and prepareInterfaceInfoMsg switch back.
                    ll_listen_msg.setVisibility(View.VISIBLE);
                    tv_message.setVisibility(View.GONE);
                    tv_msg_rss.setVisibility(View.GONE);
                    b_rss.setVisibility(View.GONE);

                    // The text to read is the title, a newline, and the description string as
                    // stored, without the HTML conversion used for display. A null rssCurrent
                    // throws here and is only logged.
                    StructInfoItemRss itemMsg = rssCurrent.getListItems().get(indexMsgCurrent);
                    String txt = itemMsg.getTitle() + "\n" + itemMsg.getDescription();

                    // Passage en sous layout de la vue principale
                    ((ViewGroup) ll_listen_msg.getParent()).removeView(ll_listen_msg);
                    // The layout is first removed from whatever parent it has, because a view with
                    // a parent cannot be added elsewhere. On a second press it is already inside
                    // ll_message_infos_rss, so it is removed and added back there.
                    ll_message_infos_rss.addView(ll_listen_msg);

                    // Paramêtres du message à passer à sa vue d'écoute ...
                    viewListenMessage.setDataView(new DatasView(ViewListenMessage.TDataListenMessage.tdlmTextRead, txt));
                    // The text must be set before prepareActionView, which presents whatever data
                    // the listen view holds.
                    viewListenMessage.prepareActionView();
                } catch (Exception e) {
                    GestionLog.logError("ViewNewsInfoMessage.BtnTouchListenMessage.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Listener sur le bouton qui permet d'afficher le message suivant
     */
    private class BtnTouchPreviousMessage implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Listener utile si une action est sur l'interface
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(KEY_PREVIOUS_MSG)) {
                // Runs only if KEY_PREVIOUS_MSG is currently clickable and locks it before
                // working; this listener never clears the lock itself. It moves to index + 1,
                // further down the feed's list.
                mi.setCanClick(false, KEY_PREVIOUS_MSG);
                try {
                    // Présence encore d'un message ?
                    if (rssCurrent.getListItems().size() > indexMsgCurrent + 1) {
                        // Index à afficher + Info
                        prepareInterfaceInfoMsg(rssCurrent, indexMsgCurrent + 1);
                    } else {
                        // Plus de message suivant
                        btn_previous_message.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    GestionLog.logError("ViewNewsInfoMessage.BtnTouchPreviousMessage.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Listener sur le bouton qui permet d'afficher le message précédent
     */
    private class BtnTouchNextMessage implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Listener utile si une action est sur l'interface
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(KEY_NEXT_MSG)) {
                // Same locking scheme on KEY_NEXT_MSG. It moves to index - 1; at index 0 it only
                // hides the button.
                mi.setCanClick(false, KEY_NEXT_MSG);
                try {
                    // Présence encore d'un message ?
                    if (indexMsgCurrent - 1 >=0) {
                        // Index à afficher + Info
                        prepareInterfaceInfoMsg(rssCurrent, indexMsgCurrent-1);
                    }
                    else {
                        // Plus de message suivant
                        btn_next_message.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    GestionLog.logError("ViewNewsInfoMessage.BtnTouchNextMessage.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Listener quand l'utilisateur veut lire un RSS
     */
    private class BtnReadRss implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Uses the keyless mi.canClick(), unlike the navigation buttons. It opens the
                // current item's link with the account's chosen web package; an exception, such as
                // a null feed, is logged and the touch is not consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
                    // Lancement de l'url ...
                    ManagerPackageInfo.launchUrl(rssCurrent.getListItems().get(indexMsgCurrent).getLink(), false, true, mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(), mi.getContextInterface(), mi.getManagerAnalytics());
                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("ViewNewsInfoMessage.BtnReadRss.onTouch: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Permet de stopper la propagation de l'event vers un layout parent
     */
    private class BtnTouchImageRss implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming ACTION_DOWN is enough to keep the gesture from reaching the parent layout.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            return false;
        }
    }

    /**
     * Evite qu'un message soit coupé ...m, on s'assure aussi que le listener est qu'une seule fois attaché
     */
    private class OnPreDrawMsgRss implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            try {
                // S'assurer qu'il n'y aura pas de bouclage infini !
                tv_msg_rss.getViewTreeObserver().removeOnPreDrawListener(this);

                // Nombre de lignes spécifiées dans le layout et avant modif
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv_msg_rss.getLayoutParams();
                // Max lines = (container height − text padding − text margins) / line height,
                // using integer division so that only whole lines fit. For example, (500 − 10 − 10
                // − 20 − 20) / 40 = 11 lines. The cast requires tv_msg_rss to sit in a
                // LinearLayout.
                int nbLignesMax = (ll_message_infos_rss.getHeight() - tv_msg_rss.getPaddingTop() - tv_msg_rss.getPaddingBottom() - layoutParams.topMargin - layoutParams.bottomMargin) / tv_msg_rss.getLineHeight();
                tv_msg_rss.setMaxLines(nbLignesMax);
            } catch (Exception e) {
                GestionLog.logError("ViewNewsInfoMessage.OnPreDrawMsgRss.onPreDraw : " + e.getMessage());
            }

            // Returning false cancels this draw pass, so the next frame is drawn with the new line
            // limit instead of briefly showing cut text.
            return false;
        }
    }

    /**
     * Thread permettant le chargement d'une image si elle est présente
     */
    private class ThreadImage extends Thread {
        /**
         * Captures the item and feed as they were when the thread started, so that the result can
         * later be compared with whatever is on screen.
         */
        private final StructInfoItemRss itemMsg;
        private final StructInfoRss sRss;

        public ThreadImage(StructInfoItemRss _itemMsg, StructInfoRss _sRss) {
            this.itemMsg = _itemMsg;
            this.sRss = _sRss;
        }

        @Override
        public void run() {
            try {
                File fImg = null;
                String pathImage = itemMsg.getPathImage(sRss.getPathBaseImages(mi.getActivityMain()));
                if (pathImage != null) fImg = new File(pathImage);

                // Vérification & téléchargement éventuel de l'image
                if (fImg != null && !fImg.exists() && itemMsg.getUrlImg() != null) {
                    // Downloads only if the file is still absent, since another thread started for
                    // the same item may already have written it.
                    GestionWS.performDownloadDirect(mi.getActivityMain(), itemMsg.getUrlImg(), true, null, 0l, fImg.getPath());
                }

                // Rafraichissement de l'image avec valeur valide !
                refreshImage(fImg);
            } catch (Exception e) {
                GestionLog.logError("ViewNewsInfoMessage.ThreadImage.run: " + e.getMessage());
            }

            interrupt();
        }

        private void refreshImage(final File _fImg) {
            // Posts only when the file exists; a failed download leaves the image hidden as
            // prepareInterfaceInfoMsg set it.
            if (_fImg != null && _fImg.exists())
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread and reads the current feed and index at that
                    // moment; the bound check guards against a feed that has since changed or
                    // shrunk.
                    if (rssCurrent != null && indexMsgCurrent < rssCurrent.getListItems().size()) {
                        StructInfoItemRss itemCurrent = rssCurrent.getListItems().get(indexMsgCurrent);
                        // Compares item ids so that a late download for an item the user has moved
                        // away from does not replace the picture of the item now shown.
                        if (itemCurrent != null && itemMsg.getIdRss().equals(itemCurrent.getIdRss())) {
                            // Image du RSS
                            iv_rss.setVisibility(View.VISIBLE);
                            iv_rss.setImageBitmap(GestionImage.getBitmapValid(_fImg.getPath(), 1000, 1000));
                        }
                    }
                }
            });
        }
    }
}
