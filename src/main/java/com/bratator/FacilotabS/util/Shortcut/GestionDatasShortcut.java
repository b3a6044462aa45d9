/*
 * Keeps the in-memory list of home-screen shortcuts for one account in step with its database
 * table, and can push each change to the remote copy through GestionShortcutSync. Each add, delete
 * and update writes through ShortcutBdd first, then patches listShortcut and the icon file in the
 * account folder, and only then synchronises; synchronisation is skipped for demo and temporary
 * accounts. loadListShortcuts rebuilds the list from the database and adds or removes the
 * assistance shortcut according to the partner configuration. The move methods swap ordre values
 * between list neighbours and save both shortcuts.
 */
package com.bratator.FacilotabS.util.Shortcut;

import android.content.Context;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionXmlPartner;
import com.bratator.FacilotabS.util.Shortcut.GestionShortcutSync.OnInfoSynchronisation;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GestionDatasShortcut {

    private ShortcutBdd shortcutBdd;
    private Context ctx;
    private StructAccount account;
    /**
     * Set to false while loadListShortcuts rebuilds the list and to true once it finishes;
     * renameFacilotabShortcutBase forces a load when it is false.
     */
    private boolean isLoaded = false;
    /**
     * Sorted by ordre after loading, and addShortcut derives a new ordre from the last element, so
     * the list order and the stored ordre values must stay aligned.
     */
    private List<StructShortcut> listShortcut = null;
    private List<StructApplication> listAppsExist = null;
    private GestionFavoriWeb gestionFavoriWeb = null;
    private OnPrepareDataObj opdo = null;
    private GestionShortcutSync gestionShortcutSync = null;

    public interface OnPrepareDataObj{
        public void OnTerminateLoadDataObj(boolean isLoad);
    }

    public GestionDatasShortcut(List<StructApplication> listAppsExist, Context ctx, StructAccount account) {
        this.listShortcut = new ArrayList<>();
        this.ctx = ctx;
        this.setListAppsExist(listAppsExist);
        this.account = account;
        this.shortcutBdd = new ShortcutBdd(ctx, this.account);
        this.gestionShortcutSync = new GestionShortcutSync(this.account, ctx);
    }

    public void setListAppsExist(List<StructApplication> listAppsExist) {
        this.listAppsExist = listAppsExist;
    }

    public void setIsLoaded(boolean isCharge){
        this.isLoaded = isCharge;
    }

    public boolean isLoaded(){
        return this.isLoaded;
    }

    public void setOnPrepareDataObj(OnPrepareDataObj opdo){
        this.opdo = opdo;
    }

    /**
     * Linear search over the installed applications by package name; returns the first match, or
     * null when no package matches.
     */
    private StructApplication getAppExist(String dataPackage){
        for (StructApplication structApplication : this.listAppsExist) {
            if(structApplication.getPackageName().equals(dataPackage))
                return structApplication;
        }
        return null;
    }

    /**
     * Permet d'ajouter un raccourci.
     * @param structShortcut : le raccourcit à ajouter.
     * @param isSynchronise : si il faut synchroniser le raccourcit.
     * @param ois : pour la synchronisation (avancement de la synchronisation).
     * @return <code>true</code> pour dire que le raccourci est ajouté. <code>false</code> sinon
     */
    public boolean addShortcut(StructShortcut structShortcut, boolean isSynchronise, OnInfoSynchronisation ois){
        boolean result = false;
        if (structShortcut != null) {
            // A new shortcut (id 0) whose ordre is still Integer.MAX_VALUE gets the ordre after
            // the last list element, e.g. a last ordre of 7 gives 8, or 1 when the list is empty.
            if(structShortcut.getIdShortcut() == 0 && structShortcut.getOrdre() == Integer.MAX_VALUE){
                if(this.listShortcut.size() > 0)
                    structShortcut.setOrdre(this.listShortcut.get(this.listShortcut.size() - 1).getOrdre() + 1);
                else
                    structShortcut.setOrdre(1);
            }
            // The icon file and the list are touched only after the database insert succeeds, so a
            // failed insert leaves memory unchanged.
            if (shortcutBdd.addShortcut(structShortcut)) {
                saveIcon(structShortcut);
                this.listShortcut.add(structShortcut);
                result = true;
            }
            // A failed synchronisation turns the result false even though the local insert has
            // already been kept.
            if(result && isSynchronise && !this.account.isMailDemo() && !this.account.isMailTemp())
                result = this.gestionShortcutSync.addShortcut(structShortcut, ois);
        }

        return result;
    }

    /**
     * Permet de sauvegarder l'icone du raccourci dans le dossier du compte.
     * @param structShortcut : le raccourci dont l'icone est sauvegardée.
     */
    private void saveIcon(StructShortcut structShortcut) {
        // Default Facilotab shortcuts get no icon file; the others write their drawable to a path
        // derived from the account folder.
        if (!structShortcut.getTypeShortcut().isDefaultFacilotab()) {
            if (structShortcut.getIcon(null, null) != null) {
                String iconePath = structShortcut.getIconPath(this.account.getPathFolder());
                GestionImage.saveDrawbleToFile(structShortcut.getIcon(null, null), iconePath);
            }
        }
    }

    /**
     * Permet de supprimer un raccourci.
     * @param structShortcut : le raccourcit à supprimer.
     * @param isSynchronise : si il faut synchroniser la suppression du raccourcit.
     * @param ois : pour la synchronisation (avancement de la synchronisation).
     * @return <code>true</code> si le raccourcit est supprimé, <code>false</code> sinon.
     */
    public boolean deleteShortcut(StructShortcut structShortcut, boolean isSynchronise, OnInfoSynchronisation ois) {
        boolean result = false;
        StructShortcut structShortcutDeleted = null;
        if (structShortcut != null) {
            // Deletion by id is tried first; if it fails, the stored row is found by type, data
            // and parent id and deleted by its database id instead.
            result = this.shortcutBdd.deleteShortcut(structShortcut.getIdShortcut());

            if(!result){
                StructShortcut structShortcutTmp = new StructShortcut();
                if(this.shortcutBdd.getShortcut(structShortcutTmp, structShortcut.getTypeShortcut().toInt(), structShortcut.getData(), structShortcut.getIdParent())){
                    // Assignment, not comparison: result records the outcome of the second delete.
                    if(result = this.shortcutBdd.deleteShortcut(structShortcutTmp.getIdShortcut()))
                        structShortcutDeleted = structShortcutTmp;
                }
            }
            else
                structShortcutDeleted = structShortcut;

            if (result) {
                // The list removal and the icon path both use the given shortcut, not the row
                // found in the database.
                this.listShortcut.remove(structShortcut);
                File file = new File(structShortcut.getIconPath(this.account.getPathFolder()));
                if (file.exists())
                    file.delete();
            }
            // The remote removal receives the row actually deleted, which can carry a different id
            // from the argument.
            if(result && isSynchronise && !this.account.isMailDemo() && !this.account.isMailTemp())
                result = this.gestionShortcutSync.removeShortcut(structShortcutDeleted, ois);
        }

        return result;
    }

    /**
     * Permet de modifier un raccourci.
     * @param structShortcut : le raccourcit à modifier.
     * @param isSynchronise : si il faut synchroniser la modification du raccourcit.
     * @param ois : pour la synchronisation (avancement de la synchronisation).
     * @return <code>true</code> si le raccourcit est modifié, <code>false</code> sinon.
     */
    public boolean updateShortcut(StructShortcut structShortcut, boolean isSynchronise, OnInfoSynchronisation ois){
        boolean result = false;
        if (structShortcut != null) {
            // When the update by the shortcut's own id fails, the stored row is found by type,
            // data and parent id, the argument's fields are copied onto it with copy(..., false),
            // and that row is saved; on success the local variable then points to the database
            // copy.
            result = this.shortcutBdd.updateShortcut(structShortcut);

            if(!result){
                StructShortcut structShortcutIdBdd = new StructShortcut();
                if(this.shortcutBdd.getShortcut(structShortcutIdBdd, structShortcut.getTypeShortcut().toInt(), structShortcut.getData(), structShortcut.getIdParent())) {
                    structShortcutIdBdd.copy(structShortcut, false);
                    if (result = this.shortcutBdd.updateShortcut(structShortcutIdBdd))
                        structShortcut = structShortcutIdBdd;
                }
            }

            if (result) {
                saveIcon(structShortcut);
                // Copies the saved values into the equal list entry, so any holder of that entry
                // sees the change without its object being replaced.
                this.listShortcut.get(this.listShortcut.indexOf(structShortcut)).copy(structShortcut);
                if(isSynchronise && !this.account.isMailDemo() && !this.account.isMailTemp())
                    result = this.gestionShortcutSync.updateShortcut(structShortcut, ois);
            }
        }

        return result;
    }

    /**
     * Permet de mettre à jour l'id d'un raccourci, ainsi que l'id parent des raccourcis qui y font référence.
     * @param idOld : l'ancien id.
     * @param idNew : le nouvel id.
     * @return <code>true</code> si la mise à jour en base a réussi, <code>false</code> sinon.
     */
    public boolean updateIdAppBdd(long idOld, long idNew){
        boolean result = false;
        // Memory changes only after the database rename succeeds; the shortcut with the old id
        // takes the new id and its children are repointed, e.g. idOld 5 and idNew 42 turn a
        // child's idParent from 5 into 42.
        if(this.shortcutBdd.majIdShortcut(idOld, idNew)) {
            for (StructShortcut shortcut : this.listShortcut) {
                if(shortcut.getIdShortcut() == idOld)
                    shortcut.setIdShortcut(idNew);
                else if(shortcut.getIdParent() == idOld)
                    shortcut.setIdParent(idNew);
            }
            result = true;
        }
        return result;
    }

    /**
     * Reads the partner description through GestionXmlPartner; an exception or a failed read gives
     * null, which loadListShortcuts treats as having no partner settings.
     */
    public StructPartner getPartner(){
        StructPartner structPartner = null;
        try {
            GestionXmlPartner gestionXmlPartner = new GestionXmlPartner(this.ctx);
            StructPartner structPartnerTmp = new StructPartner();
            if(gestionXmlPartner.getPartner(structPartnerTmp, null))
                structPartner = structPartnerTmp;
        }
        catch (Exception e){

        }

        return structPartner;
    }

    /**
     * Permet de charger les informations de la liste de tous les raccourcis
     * en base de données ou non en fonction que si la liste en mémoire est vide.
     * @param forceReload : si il faut recharger les données même si elles sont déjà en mémoire
     * @param opdo : non utilisé.
     * @param testApplication : si le raccourci d'assistance doit être ajouté selon le partenaire ; sinon il est retiré.
     * @return <code>true</code> si la liste des raccourcis est chargée, <code>false</code> sinon.
     */
    public boolean loadListShortcuts(boolean forceReload, OnPrepareDataObj opdo, boolean testApplication) {

        // Reloads only when forced or when the list is empty, so an empty table is read again on
        // every call.
        if(forceReload || this.listShortcut.size() == 0) {
            this.isLoaded = false;
            this.listShortcut.clear();

            List<StructShortcut> listShortcutTmp = new ArrayList<>();
            this.shortcutBdd.initListShortcut(listShortcutTmp);

            // Serves both as the template for equals lookups of the assistance entry and as the
            // shortcut inserted when that entry is missing.
            StructShortcut structShortcutAssistance = new StructShortcut();
            structShortcutAssistance.setTypeShortcut(StructShortcut.TShortcut.tsAssistance);
            // One past the ordre of the last row as the database returns it, before sorting, or 0
            // when there are no rows.
            int ordreImg = listShortcutTmp.isEmpty() ? 0 : listShortcutTmp.get(listShortcutTmp.size() - 1).getOrdre() + 1;

            structShortcutAssistance.setOrdre(ordreImg);
            structShortcutAssistance.setDateEdit(GestionDate.getTimeToday());
            structShortcutAssistance.setLibelle(ctx.getString(R.string.assistance));

            // listShortcutTmp and listShortcut hold the same objects after this copy, so index 11
            // used below refers to the twelfth shortcut in sorted order.
            Collections.sort(listShortcutTmp);
            this.listShortcut.clear();
            this.listShortcut.addAll(listShortcutTmp);

            if(testApplication){
                StructPartner structPartner = getPartner();
                boolean isAssistance = true;

                // Assistance is shown by default; a partner teiBtnHelp entry overrides that, with
                // a first value of "1" meaning shown and any other non-null value meaning hidden.
                if(structPartner != null && structPartner.getListEditInterface() != null && structPartner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiBtnHelp)) {
                    String[] tab = structPartner.getListEditInterface().get(StructPartner.TEditInterface.teiBtnHelp);
                    if(tab != null) {
                        String val = tab[0];
                        if(val != null) {
                            isAssistance = val.equals("1");
                        }
                    }
                }

                if(isAssistance){
                    if(this.listShortcut.indexOf(structShortcutAssistance) == -1) {
                        boolean needSort = false;
                        // With twelve or more shortcuts, assistance takes the twelfth one's ordre
                        // and every shortcut from index 11 on shifts by one, each saved and
                        // synchronised, e.g. ordres 1..14 place assistance at 12 and move the last
                        // three to 13..15.
                        if(listShortcutTmp.size() >= 12){
                            needSort = true;
                            structShortcutAssistance.setOrdre(listShortcutTmp.get(11).getOrdre());
                            for (int i = 11; i < listShortcutTmp.size(); i++) {
                                StructShortcut structShortcut = listShortcutTmp.get(i);
                                structShortcut.setOrdre(structShortcut.getOrdre() + 1);
                                this.updateShortcut(structShortcut, true, null);
                            }
                        }
                        // addShortcut keeps the ordre set above because it is not
                        // Integer.MAX_VALUE, but appends to the end of listShortcut, hence the
                        // resort when assistance was slotted in before other shortcuts.
                        this.addShortcut(structShortcutAssistance, true, null);
                        if(needSort)
                            Collections.sort(this.listShortcut);
                    }
                }
            }else if(this.listShortcut.indexOf(structShortcutAssistance) != -1)
                deleteShortcut(structShortcutAssistance, true, null);

            // Marked loaded even when adding or deleting the assistance shortcut failed.
            this.isLoaded = true;
        }

        return this.isLoaded;
    }

    /**
     * Loads the account's web favourites when they are not loaded yet or flagged for reload:
     * reload() when flagged, otherwise loadListWebs(); loaded and not flagged counts as success.
     */
    private boolean prepareFavWebDatas(){
        boolean result = false;

        this.gestionFavoriWeb = this.account.getGestionFavoriWeb();
        if(!this.gestionFavoriWeb.isLoaded(true, null) || this.gestionFavoriWeb.needReload())
        {
            if(this.gestionFavoriWeb.needReload())
                result = this.gestionFavoriWeb.reload();
            else
                result = this.gestionFavoriWeb.loadListWebs();
        }else
            result = true;

        return result;
    }

    public boolean moveToRight(StructShortcut structShortcut, OnInfoSynchronisation ois) {
        boolean result = false;
        try {
            // A shortcut that is not in the list gives -1, but remove then returns false, so
            // nothing moves and false is returned.
            int posCurrent = this.listShortcut.indexOf(structShortcut);
            if (posCurrent < this.listShortcut.size() - 1 && this.listShortcut.remove(structShortcut)) {
                // The last element is not moved and the method returns false.
                this.listShortcut.add(posCurrent + 1, structShortcut);

                // After the shortcut is reinserted one slot to the right, its former right
                // neighbour sits at posCurrent.
                StructShortcut structShortcutRight = this.listShortcut.get(posCurrent);

                // Swapping ordre values keeps the stored order matching the list order, e.g.
                // ordres 4 and 5 become 5 and 4.
                int ordreTmp = structShortcutRight.getOrdre();

                structShortcutRight.setOrdre(structShortcut.getOrdre());
                structShortcut.setOrdre(ordreTmp);

                // The neighbour is saved only when the moved shortcut was saved; each update also
                // synchronises with the remote copy.
                if (result = this.updateShortcut(structShortcut, true, ois))
                    result = this.updateShortcut(structShortcutRight, true, ois);
            }
        }
        catch (Exception e){
            GestionLog.logError("GestionDatasShortcut.moveToRight : " + e.getMessage());
        }
        return result;
    }

    public boolean moveToLeft(StructShortcut structShortcut, OnInfoSynchronisation ois) {
        boolean result = false;
        try{
            int posCurrent = this.listShortcut.indexOf(structShortcut);
            // Mirrors moveToRight: the former left neighbour ends up at posCurrent, the two ordre
            // values are swapped, and an absent shortcut (-1) fails the first test.
            if(posCurrent > 0 && this.listShortcut.remove(structShortcut)) {
                // The first element is not moved and the method returns false.
                this.listShortcut.add(posCurrent - 1, structShortcut);

                StructShortcut structShortcutLeft = this.listShortcut.get(posCurrent);

                int ordreTmp = structShortcutLeft.getOrdre();

                structShortcutLeft.setOrdre(structShortcut.getOrdre());
                structShortcut.setOrdre(ordreTmp);

                if(result = this.updateShortcut(structShortcut, true, ois))
                    result = this.updateShortcut(structShortcutLeft, true, ois);
            }
        }
        catch (Exception e){
            GestionLog.logError("GestionDatasShortcut.moveToRight : " + e.getMessage());
        }
        return result;
    }

    public void synchroniser(GestionShortcutSync.TSynchro typeSynchro, OnInfoSynchronisation ois, boolean isManuel){
        this.gestionShortcutSync.synchroniser(typeSynchro, ois, isManuel);
    }

    public List<StructShortcut> getListShortcut() {
        return this.listShortcut;
    }

    /**
     * Compares enum identity in a linear scan; false when no shortcut of that type exists.
     */
    public boolean existShortcutType(StructShortcut.TShortcut typeShortcut){
        if(this.listShortcut != null){
            for (StructShortcut structShortcut : this.listShortcut){
                if(structShortcut.getTypeShortcut() == typeShortcut)
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Renomme les raccourcis Facilotab par défaut dans la langue donnée.
     */
    public void renameFacilotabShortcutBase(boolean testApplication, String language){
        // The forced load can also add or remove the assistance shortcut, depending on
        // testApplication.
        if(!isLoaded()) {
            this.loadListShortcuts(true, null, testApplication);
        }

        if (this.listShortcut.size() > 0) {
            // ctx is replaced by a context in the requested language, so later getString calls on
            // this object also return text in that language.
            this.ctx = LanguageManager.setLocale(this.ctx, language);
            for (StructShortcut structShortcut : this.listShortcut) {
                if(structShortcut.getTypeShortcut().isDefaultFacilotab()) {
                    // setLibelle's return value decides the save; only shortcuts whose label call
                    // returns true are updated and synchronised, and types outside the switch keep
                    // their label.
                    boolean doUpdate = false;
                    switch (structShortcut.getTypeShortcut()) {
                        case tsWebF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.internet));
                            break;
                        }
                        case tsMessageF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.message));
                            break;
                        }
                        case tsContactsF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.txt_btn_home_contact));
                            break;
                        }
                        case tsAgendaF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.btn_accueil_agenda));
                            break;
                        }
                        case tsAppsF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.application));
                            break;
                        }
                        case tsInformationF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.txt_btn_home_information));
                            break;
                        }
                        case tsBrowserFolderF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.documents));
                            break;
                        }
                        case tsGaleryF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.galery));
                            break;
                        }
                        case tsGamesF: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.jeux));
                            break;
                        }
                        case tsAssistance: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.assistance));
                            break;
                        }
                        case tsEphemeris: {
                            doUpdate = structShortcut.setLibelle(ctx.getString(R.string.btn_accueil_ephemeris));
                            break;
                        }
                    }

                    if (doUpdate)
                        this.updateShortcut(structShortcut, true, null);
                }
            }
        }
    }
}
