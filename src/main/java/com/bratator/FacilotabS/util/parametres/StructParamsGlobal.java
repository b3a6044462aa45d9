/*
 * Holds the per-account and global settings in memory and writes them through ParserXMLParams to
 * files whose paths come from ManageDisk. The outer object owns the inner StructParamsPerso and
 * StructParametresDiapo values, the control password, the multi-account flag and the screen
 * rotation. loadFromFile reads the account XML and then the global XML; if either read fails, it
 * falls back to separator-delimited text files, grows their entry list to 57 entries and rewrites
 * everything as XML. Nearly every setter on the inner classes stores the value and calls
 * saveToFile with the current accountLoad, so changes reach disk at once. The currentLoading flag
 * stays set for the whole load, which turns every save path into a no-op that reports success.
 */
package com.bratator.FacilotabS.util.parametres;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;

import androidx.core.content.res.ResourcesCompat;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.ParserJSONContact;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Contact.StructContactAction;
import com.bratator.FacilotabS.util.Contact.StructContactCall;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.ThreadSecurity;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Ringtone.ManagerRingtone;
import com.bratator.utils.Ringtone.StructRingtone;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StructParamsGlobal {

    /**
     * Marker stored as the control password when none is set. passwordControleHomeExist treats it,
     * like an empty string, as having no password.
     */
    public static final String NO_PASSWORD = "[NoPassword]";
    public static final String KEY_CONFIG_MODE_DEMO = "config_mode_demo";

    public static final int KEY_MODE_DEMO_FORMATION = 0;
    public static final int KEY_MODE_DEMO_MAGASIN = 1;

    /**
     * Integer codes matched by TKeyboardPrefs.getKeyboardPrefs. They equal the values given to
     * tkpAzerty, tkpQwerty and tkpArabic, so toInt and getKeyboardPrefs round-trip.
     */
    private final static int INT_AZERTY = 0;
    private final static int INT_QWERTY = 1;
    private final static int INT_ARABIC = 2;

    /**
     * Name of the flag file whose existence alone turns multi-account mode on in loadMultiAccount;
     * its content is never read.
     */
    public static final String FILE_MULTI = "multiAccount.txt";

    /**
     * Level used by the constructors that take no level, and by the no-argument StructParamsPerso
     * constructor.
     */
    private final int LVL_DEFAULT = 2;
    /**
     * Position of the level entry in the params.txt list. It is read before the list is grown, so
     * the values inserted for missing entries come from defaults built for the stored level.
     */
    private final int INDEX_LVL = 30;
    /**
     * Entry count of the full params.txt layout. readListDatasFile reads indices 0 to 56 and is
     * only called when the list has exactly this size.
     */
    private final int SIZE_PARAMS_DEFAULT = 57;
    /**
     * Separator between entries in the text files. It always goes through Pattern.quote, because
     * its square brackets are regex metacharacters.
     */
    private final String SEPARATOR_PARAMS = "[SepParams]";

    /**
     * Text file names read only by the fallback path of loadFromFile; rotation.txt is still
     * written by saveInfoRotation as well.
     */
    private final String FILE_PARAMS = "params.txt";
    private final String FILE_PARAMS_GLOBALS = "paramsGlobals.txt";
    private final String FILE_ROTATION = "rotation.txt";

    /**
     * Starting rotation: inverted landscape when either ManagerPackageInfo check used here returns
     * true, otherwise landscape. rotationF starts from this value.
     */
    public static final TRotationF DEFAULT_ROTATION = ManagerPackageInfo.isXenon() || ManagerPackageInfo.isPlatinum() ? TRotationF.trfInvertedLandscape : TRotationF.trfLandscape;

    private final Context ctx;
    /**
     * Reads and writes the XML form of these settings. After a successful XML load, its isNeedSave
     * flag decides whether loadFromFile rewrites the files.
     */
    private ParserXMLParams parserXMLParams;
    private StructParamsPerso paramsPerso;
    private StructParametresDiapo paramsDiapo;

    private boolean multiAccount = false;
    /**
     * Control password kept at the global level, not per account. It is NO_PASSWORD until loaded
     * or set.
     */
    private String passwordControlHome = NO_PASSWORD;
    private TRotationF rotationF = DEFAULT_ROTATION;
    /**
     * Account whose files were last loaded or successfully saved. Every inner setter saves against
     * it, and null means the account-less path built from an empty mail.
     */
    private StructAccountMail accountLoad = null;
    /**
     * True only while loadFromFile runs. During that time every save method skips writing and
     * returns true, and the keyboard file writers return false.
     */
    private boolean currentLoading = false;
    /**
     * Optional listener told when the default contact actions are rebuilt. In the branch where it
     * is called, no save happens.
     */
    private OnEventParams onEventParams = null;


    public interface OnEventParams{
        void OnLoadDefaultActionsCtc(StructParamsPerso paramsPerso);
    }
    /**
     * The three constructors differ only in the starting level and the listener. ctx is assigned
     * before the inner objects are built, because StructParamsPerso reads resources and the ring
     * volume through it.
     */
    public StructParamsGlobal(Context ctx){
        super();
        this.ctx = ctx;
        parserXMLParams = new ParserXMLParams();
        paramsPerso = new StructParamsPerso(LVL_DEFAULT);
        paramsDiapo = new StructParametresDiapo();
    }
    public StructParamsGlobal(Context ctx, int level){
        super();
        this.ctx = ctx;
        parserXMLParams = new ParserXMLParams();
        paramsPerso = new StructParamsPerso(level);
        paramsDiapo = new StructParametresDiapo();
    }
    public StructParamsGlobal(Context ctx,OnEventParams onEventParams){
        super();
        this.ctx = ctx;
        this.onEventParams = onEventParams;
        parserXMLParams = new ParserXMLParams();
        paramsPerso = new StructParamsPerso(LVL_DEFAULT);
        paramsDiapo = new StructParametresDiapo();
    }
    /**
     * Picks the theme variant for the current font. DMLA and DFA map the colour theme to their own
     * variant; any other font returns the colour theme unchanged. For example, font tpDFA with
     * theme ttDark gives tt_Dark_dfa.
     */
    public GestionTheme.TTheme getThemeGlobal(GestionTheme.TTheme styleDefault) {
        GestionTheme.TTheme style;
        switch (getParamsPerso().getPolice()){
            case tpDMLA:
               style = getThemePoliceDMLA();
                break;
            case tpDFA:
                style = getThemePoliceDFA();
            break;
            default:
                style = getThemePoliceDefault();
            break;
        }
        return style;
    }

    private GestionTheme.TTheme getThemePoliceDefault() {
        return paramsPerso.gettThemeApp();
    }

    /**
     * Maps each listed colour theme to its DMLA variant. Any theme not listed, including ttNormal,
     * falls to tt_Normal_dmla.
     */
    private GestionTheme.TTheme getThemePoliceDMLA() {
        GestionTheme.TTheme style;
        switch (paramsPerso.gettThemeApp()){
            case ttHighContrast:
                style = GestionTheme.TTheme.tt_HighContrast_dmla;
                break;
            case ttADMR:
                style = GestionTheme.TTheme.tt_ADMR_dmla;
                break;
            case ttBlackWhite:
                style = GestionTheme.TTheme.tt_BlackWhite_dmla;
                break;
            case ttBlueYellow:
                style = GestionTheme.TTheme.tt_BlueYellow_dmla;
                break;
            case ttBlackYellow:
                style = GestionTheme.TTheme.tt_BlackYellow_dmla;
                break;
            case ttPurpleWhite:
                style = GestionTheme.TTheme.tt_PurpleWhite_dmla;
                break;
            case ttBlackGreen:
                style = GestionTheme.TTheme.tt_BlackGreen_dmla;
                break;
            case ttBlueWhite:
                style = GestionTheme.TTheme.tt_BlueWhite_dmla;
                break;
            case ttWhiteBlack:
                style = GestionTheme.TTheme.tt_WhiteBlack_dmla;
                break;
            case ttYellowBlue:
                style = GestionTheme.TTheme.tt_YellowBlue_dmla;
                break;
            case ttYellowBlack:
                style = GestionTheme.TTheme.tt_YellowBlack_dmla;
                break;
            case ttWhitePurple:
                style = GestionTheme.TTheme.tt_WhitePurple_dmla;
                break;
            case ttGreenBlack:
                style = GestionTheme.TTheme.tt_GreenBlack_dmla;
                break;
            case ttWhiteBlue:
                style = GestionTheme.TTheme.tt_WhiteBlue_dmla;
                break;
            case ttDark:
                style = GestionTheme.TTheme.tt_Dark_dmla;
                break;
            case ttDarkSemi:
                style = GestionTheme.TTheme.tt_DarkSemi_dmla;
                break;
            default:
                style = GestionTheme.TTheme.tt_Normal_dmla;
                break;
        }
        return style;
    }

    /**
     * Same mapping as getThemePoliceDMLA, but to the DFA variants; a theme added to one switch
     * needs the matching case in the other.
     */
    private GestionTheme.TTheme getThemePoliceDFA() {
        GestionTheme.TTheme style;
        switch (paramsPerso.gettThemeApp()){
            case ttHighContrast:
                style = GestionTheme.TTheme.tt_HighContrast_dfa;
                break;
            case ttADMR:
                style = GestionTheme.TTheme.tt_ADMR_dfa;
                break;
            case ttBlackWhite:
                style = GestionTheme.TTheme.tt_BlackWhite_dfa;
                break;
            case ttBlueYellow:
                style = GestionTheme.TTheme.tt_BlueYellow_dfa;
                break;
            case ttBlackYellow:
                style = GestionTheme.TTheme.tt_BlackYellow_dfa;
                break;
            case ttPurpleWhite:
                style = GestionTheme.TTheme.tt_PurpleWhite_dfa;
                break;
            case ttBlackGreen:
                style = GestionTheme.TTheme.tt_BlackGreen_dfa;
                break;
            case ttBlueWhite:
                style = GestionTheme.TTheme.tt_BlueWhite_dfa;
                break;
            case ttWhiteBlack:
                style = GestionTheme.TTheme.tt_WhiteBlack_dfa;
                break;
            case ttYellowBlue:
                style = GestionTheme.TTheme.tt_YellowBlue_dfa;
                break;
            case ttYellowBlack:
                style = GestionTheme.TTheme.tt_YellowBlack_dfa;
                break;
            case ttWhitePurple:
                style = GestionTheme.TTheme.tt_WhitePurple_dfa;
                break;
            case ttGreenBlack:
                style = GestionTheme.TTheme.tt_GreenBlack_dfa;
                break;
            case ttWhiteBlue:
                style = GestionTheme.TTheme.tt_WhiteBlue_dfa;
                break;
            case ttDark:
                style = GestionTheme.TTheme.tt_Dark_dfa;
                break;
            case ttDarkSemi:
                style = GestionTheme.TTheme.tt_DarkSemi_dfa;
                break;
            default:
                style = GestionTheme.TTheme.tt_Normal_dfa;
                break;
        }
        return style;
    }

    public TRotationF getRotationF() {
        return rotationF;
    }

    /**
     * Writes only when the value changes. The save writes rotation.txt and the global XML; during
     * a load it only updates the field.
     */
    public void setRotationF(TRotationF rotationF) {
        if (this.rotationF != rotationF){
            this.rotationF = rotationF;
            saveInfoRotation();
        }
    }

    /**
     * Carries the user-chosen settings over from the object built for the previous level.
     * StructParamsPerso.copyForChangeLvl keeps this object's level-derived values. The control
     * password and accountLoad are not copied, and nothing is saved here.
     */
    public void copyForChangeLvlGlobal(StructParamsGlobal paramsOld){
        paramsPerso.copyForChangeLvl(paramsOld.paramsPerso);
        paramsDiapo.copy(paramsOld.paramsDiapo);
        multiAccount = paramsOld.multiAccount;
        rotationF = paramsOld.rotationF;
    }
    @Override
    public String toString() {
        return "StructParamsGlobal{" +
                "paramsPerso=" + paramsPerso.toString() +
                ", paramsDiapo=" + paramsDiapo.toString() +
                ", multiAccount=" + multiAccount +
                ", rotationF=" + rotationF +
                '}';
    }
    public String getPasswordControlHome() {
        return passwordControlHome;
    }

    /**
     * Ignores null or empty input and returns false. Otherwise it stores the value and returns the
     * global save result, which is true without any write while a load runs.
     */
    public boolean setPasswordControlHome(String passwordControlHome) {
        boolean save = false;
        if (passwordControlHome != null && passwordControlHome.length() > 0) {
            this.passwordControlHome = passwordControlHome;
            save = saveParamsGlobals();
        }
        return  save;
    }

    public StructParamsPerso getParamsPerso() {
        return paramsPerso;
    }

    /**
     * Replaces the object without saving; a change made this way only reaches disk on a later
     * save.
     */
    public void setParamsPerso(StructParamsPerso paramsPerso) {
        this.paramsPerso = paramsPerso;
    }

    public boolean isMultiAccount() {
        return multiAccount;
    }

    /**
     * Writes the global XML only when the flag actually changes.
     */
    public void setMultiAccount(boolean multiAccount) {
        if (this.multiAccount != multiAccount) {
            this.multiAccount = multiAccount;
            saveMultiAccount();
        }
    }


    public StructParametresDiapo getParamsDiapo() {
        return paramsDiapo;
    }

    /**
     * Like setParamsPerso, replaces the object without saving.
     */
    public void setParamsDiapo(StructParametresDiapo paramsDiapo) {
        this.paramsDiapo = paramsDiapo;
    }

    /**
     * Returns true at once, without writing, while currentLoading is set. Otherwise it writes the
     * account XML at the path built from the account's normalised mail, or from an empty mail when
     * accountLoad is null. When the mail is non-empty it also writes the global XML at the
     * account-less path, and the result is true only if both writes succeed. Exceptions are
     * logged, not thrown.
     */
    public boolean saveToFile(StructAccountMail accountLoad){
        boolean saved = currentLoading;
        if (!saved) {
            try {
                String mail = "";
                if (accountLoad != null){
                    mail = accountLoad.getMailNorm();
                }
                String pathFileXML = ManageDisk.getPathFile(ctx,null,mail, ManageDisk.TFolder.tfDefault);
                saved = parserXMLParams.saveParamsAccount(this,pathFileXML);
                if (!mail.isEmpty()) {
                    //save globals
                    String pathFileXMLGlobals = ManageDisk.getPathFile(ctx,null,null, ManageDisk.TFolder.tfDefault);
                    saved = saved && parserXMLParams.saveParamsGlobals(this, pathFileXMLGlobals);
                }
                if (saved){
                    // Only a successful save adopts the account, so later setter saves target the
                    // same files.
                    this.accountLoad = accountLoad;
                }
            } catch (Exception ex) {
                GestionLog.logError("error StructParamsGlobal.saveToFile : " + ex.getMessage());
            }
        }
        return saved;
    }

    /**
     * Writes the global XML at the account-less path. Like every save here, it is skipped and
     * reports true during a load, and an exception is logged and gives false.
     */
    private boolean saveMultiAccount(){
        boolean saved = currentLoading;
        if (!saved) {
            try {
                String pathFile = ManageDisk.getPathFile(ctx, null,null, ManageDisk.TFolder.tfDefault);
                saved = parserXMLParams.saveParamsGlobals(this, pathFile);
            } catch (Exception ex) {
                GestionLog.logError("error StructParamsGlobal.saveMultiAccount : " + ex.getMessage());
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Same write as saveMultiAccount. It is called by setPasswordControlHome, and by
     * loadParamsGlobals when paramsGlobals.txt is missing; during a load, that second call writes
     * nothing.
     */
    private boolean saveParamsGlobals(){
        boolean saved = currentLoading;
        if (!saved) {
            try {
                String pathFile = ManageDisk.getPathFile(ctx, null,null, ManageDisk.TFolder.tfDefault);
                saved = parserXMLParams.saveParamsGlobals(this, pathFile);
            } catch (Exception ex) {
                GestionLog.logError("error StructParamsGlobal.saveParamsGlobals : " + ex.getMessage());
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Writes the rotation code to rotation.txt, so trfInvertedLandscape gives "3", and then writes
     * the global XML. The returned value reflects only the XML save.
     */
    private boolean saveInfoRotation() {
        boolean saved = currentLoading;
        if (!saved){
            try {
                String pathFile = ManageDisk.getPathFile(ctx, FILE_ROTATION, null, ManageDisk.TFolder.tfDefault);
                // rotation.txt is kept up to date so loadRotation can read it back on the text
                // fallback path.
                FileHelper.setDataFile(pathFile, String.valueOf(rotationF.toInt()), ctx);
                String pathFileXMLGlobals = ManageDisk.getPathFile(ctx,null,null, ManageDisk.TFolder.tfDefault);
                saved = parserXMLParams.saveParamsGlobals(this, pathFileXMLGlobals);
            } catch (Exception ex) {
                GestionLog.logError("error StructParamsGlobal.saveInfoRotation : " + ex.getMessage());
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Returns whether the settings were loaded. currentLoading stays set for the whole body, so
     * setters and save helpers reached along the way do not write. If the account XML or the
     * global XML fails, the text files are read instead and the result comes from
     * loadDatasGlobals. currentLoading is cleared in every branch before returning, also after an
     * exception.
     */
    public boolean loadFromFile(StructAccountMail accountLoad) {
        boolean load = true;
        currentLoading = true;
        try
        {
            // accountLoad is set before reading, so paths and saves made later in this load refer
            // to the same account.
            this.accountLoad = accountLoad;
            String mail = "";
            if (accountLoad != null){
                mail = accountLoad.getMailNorm();
            }
            String pathFileXML = ManageDisk.getPathFile(ctx,null,mail, ManageDisk.TFolder.tfDefault);
            // The parser receives this object and the path built from the account's normalised
            // mail, or from an empty mail without an account.
            load =  parserXMLParams.loadParamsAccount(this,pathFileXML);
            String pathGlobalXML = ManageDisk.getPathFile(ctx,null, null, ManageDisk.TFolder.tfDefault);
            // The global XML is read only when the account XML loaded, because && short-circuits.
            load = load && parserXMLParams.loadParamsGlobals(this, pathGlobalXML);

            if (!load) {
                String mailFolder = "";
                // The normalised mail followed by "/" names the account's sub-folder; without an
                // account, or with an empty mail, it stays empty.
                if (this.accountLoad != null && this.accountLoad.getMailNorm() != null && this.accountLoad.getMailNorm().length() > 0) {
                    mailFolder = this.accountLoad.getMailNorm() + "/";
                }
                //load from txt
                String pathFileActions = ManageDisk.getPathFile(ctx, FILE_PARAMS, mailFolder, ManageDisk.TFolder.tfDefault);
                String pathActionsDefault = ManageDisk.getPathFile(ctx, FILE_PARAMS, null, ManageDisk.TFolder.tfDefault);
                File fileDefault = new File(pathActionsDefault);
                File file = new File(pathFileActions);
                // When a params.txt exists at the default location but not in the account's
                // folder, it is moved there. The parent folder is created first so the rename has
                // a target.
                if (fileDefault.exists() && !file.exists()) {
                    file.getParentFile().mkdirs();
                    fileDefault.renameTo(file);
                }
                if (file.exists()) {
                    // The whole file is read as one string and split on the quoted separator,
                    // giving one entry per setting in the fixed order used by readListDatasFile.
                    String dataFile = FileHelper.getDatasFile(file, ctx);
                    // Wrapped in a new ArrayList because Arrays.asList has a fixed size and
                    // checkNeedUpdateParamsFile inserts entries.
                    List<String> listInfos = new ArrayList<>(Arrays.asList(dataFile.split(Pattern.quote(SEPARATOR_PARAMS))));
                    if (listInfos.size() > INDEX_LVL) {
                        // Replaces paramsPerso with one built for the stored level, before the
                        // list is grown, so the defaults inserted for missing entries match that
                        // level.
                        paramsPerso = new StructParamsPerso(Integer.valueOf(listInfos.get(INDEX_LVL)));
                    }
                    checkNeedUpdateParamsFile(listInfos);
                    // Only a list of exactly 57 entries is read field by field. Longer lists, or
                    // shorter ones that could not be grown, keep the defaults, apart from the level
                    // applied above.
                    if (listInfos.size() == SIZE_PARAMS_DEFAULT) {
                        readListDatasFile(listInfos);
                    }
                } else if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // The multi-account flag, control password and rotation come from their own text
                // files, and this result replaces the load result.
                load = loadDatasGlobals();
                // Normalises the notification times, which may have come from the text file,
                // before they are saved.
                checkValideValueTimes();
                // Loading is ended before this save so that it really writes; the next load then
                // takes the XML path.
                currentLoading = false;
                saveToFile(this.accountLoad);
            }else if (parserXMLParams.isNeedSave()){
                currentLoading = false;
                saveToFile(this.accountLoad);
            }
        }catch (Exception ex){
            GestionLog.logError("error StructParamsGlobal.loadFromFile : " + ex.getMessage());
            load = false;
        }
        currentLoading = false;
        return load;
    }

    /**
     * Returns true when either time was rewritten. Both checks always run, because neither call is
     * inside a short-circuit.
     */
    private boolean checkValideValueTimes(){
        boolean needUpdate = false;
        if (checkValueTimeStartNotif()){
            needUpdate = true;
        }
        if (checkValueTimeStopNotif()){
            needUpdate = true;
        }
        return needUpdate;
    }
    /**
     * Rebuilds timeStartNotif as hour, colon, minute, using "08" for an hour that fails
     * GestionString.tryStrToInt and "00" for such a minute. For example, "xx:30" becomes "08:30"
     * and "09:yy" becomes "09:00". A value with no colon throws at the minute lookup; that is
     * logged and the value is kept. Returns true only when the stored string changed.
     */
    private boolean checkValueTimeStartNotif() {
        boolean changed = false;
        String[] tmpEtapeTabStart = paramsPerso.timeStartNotif.split(Pattern.quote(":"));
        try
        {
            String newTime;
            if (GestionString.tryStrToInt(tmpEtapeTabStart[0])) {
                newTime = tmpEtapeTabStart[0];
            }else {
                newTime = "08";
            }

            if (GestionString.tryStrToInt(tmpEtapeTabStart[1])) {
                newTime = newTime + ":" + tmpEtapeTabStart[1];
            }else {
                newTime = newTime + ":00";
            }

            if (!paramsPerso.timeStartNotif.equals(newTime)) {
                paramsPerso.timeStartNotif = newTime;
                changed = true;
            }
        } catch (Exception ex) {
            GestionLog.logError("error StructParamsGlobal.checkValueTimeStartNotif : " + ex.getMessage());
        }
        return changed;
    }
    /**
     * Same rules as checkValueTimeStartNotif, with "20" as the fallback hour, so "ab:cd" becomes
     * "20:00".
     */
    private boolean checkValueTimeStopNotif() {
        boolean changed = false;
        String[] tmpEtapeTabStop = paramsPerso.timeStopNotif.split(Pattern.quote(":"));
        try
        {
            String newTime;
            if (GestionString.tryStrToInt(tmpEtapeTabStop[0])) {
                newTime = tmpEtapeTabStop[0];
            }else {
                newTime = "20";
            }
            if (GestionString.tryStrToInt(tmpEtapeTabStop[1])) {
                newTime = newTime + ":" + tmpEtapeTabStop[1];
            } else {
                newTime = newTime + ":00";
            }
            if (!paramsPerso.timeStopNotif.equals(newTime)) {
                paramsPerso.timeStopNotif = newTime;
                changed = true;
            }
        } catch (Exception ex) {
            GestionLog.logError("error StructParamsGlobal.checkValueTimeStopNotif : " + ex.getMessage());
        }
        return changed;
    }
    /**
     * Assigns entries 0 to 56, in a fixed order, to the personal and slideshow fields. A flag is
     * true only for the exact text "1". Numbers go through Integer.valueOf or Long.valueOf, whose
     * NumberFormatException reaches the catch in loadFromFile. This order and the insert positions
     * in checkNeedUpdateParamsFile must match index by index.
     */
    private void readListDatasFile(List<String> listInfos) {

        int index = 0;
        paramsPerso.firstName = listInfos.get(index++);
        paramsPerso.lastName = listInfos.get(index++);
        paramsPerso.dateB = listInfos.get(index++);
        paramsPerso.password = listInfos.get(index++);

        paramsPerso.timeStartNotif = listInfos.get(index++);
        paramsPerso.timeStopNotif = listInfos.get(index++);
        // Index 6, textSize, is also read by checkNeedUpdateParamsFile to choose the value
        // inserted for the last entry.
        paramsPerso.textSize = Integer.valueOf(listInfos.get(index++));
        paramsPerso.nbItemMail = Integer.valueOf(listInfos.get(index++));
        paramsPerso.typeFondEcran = Integer.valueOf(listInfos.get(index++));
        paramsPerso.timeInactivity = Integer.valueOf(listInfos.get(index++));
        paramsPerso.showMailAccueil = listInfos.get(index++).equals("1");
        paramsPerso.permitAddDest = listInfos.get(index++).equals("1");
        paramsPerso.showNavigBar = listInfos.get(index++).equals("1");
        paramsPerso.sendMsgRead = listInfos.get(index++).equals("1");
        paramsPerso.showOnlyContact = listInfos.get(index++).equals("1");
        paramsPerso.showLinkUrl = listInfos.get(index++).equals("1");
        paramsPerso.showBtnApp = listInfos.get(index++).equals("1");
        paramsPerso.showHourWaiting = listInfos.get(index++).equals("1");
        // Enum codes go through the lenient getters, so an unknown code becomes that getter's
        // fallback rather than an error.
        paramsPerso.keyboardPrefs = TKeyboardPrefs.getKeyboardPrefs(Integer.valueOf(listInfos.get(index++)));

        paramsPerso.showSubjectMail = listInfos.get(index++).equals("1");
        paramsPerso.activeTimeHW = TActiveWaiting.getActiveWaiting(Integer.valueOf(listInfos.get(index++)));
        paramsDiapo.isShortTimeSelect = listInfos.get(index++).equals("1");
        paramsDiapo.shortTime = Integer.valueOf(listInfos.get(index++));
        paramsDiapo.longTime = Integer.valueOf(listInfos.get(index++));
        paramsDiapo.nbPictureShow = Integer.valueOf(listInfos.get(index++));
        paramsDiapo.timeBegin = listInfos.get(index++);
        paramsPerso.activeWeatherLocal = listInfos.get(index++).equals("1");
        paramsPerso.weatherPlace = listInfos.get(index++);
        paramsPerso.weatherCodeCountry = listInfos.get(index++);
        paramsPerso.keyboardComplexe = TKeyboardComplexe.getKeyboardComplexe(Integer.valueOf(listInfos.get(index++)));

        // Index 30 is the same entry already applied through INDEX_LVL before the list was grown.
        paramsPerso.level = Integer.valueOf(listInfos.get(index++));
        paramsPerso.showMsgOverView = listInfos.get(index++).equals("1");
        paramsPerso.sendBatteryLow = listInfos.get(index++).equals("1");
        paramsPerso.zoomInternet = Integer.valueOf(listInfos.get(index++));
        paramsPerso.showOnlyFav = listInfos.get(index++).equals("1");
        paramsPerso.packageWeb = listInfos.get(index++);
        paramsPerso.showOnlyPicture = listInfos.get(index++).equals("1");
        // This flag only fills the isHighContrast field; isHighContrast() reads the theme instead.
        paramsPerso.isHighContrast = listInfos.get(index++).equals("1");
        paramsPerso.activeScrollBar = listInfos.get(index++).equals("1");
        paramsPerso.activeHomeAccess = listInfos.get(index++).equals("1");
        paramsPerso.activeReadHelp = listInfos.get(index++).equals("1");
        paramsPerso.showPowerOff = listInfos.get(index++).equals("1");
        paramsPerso.showEphemeris = listInfos.get(index++).equals("1");
        paramsDiapo.showDiapoWaiting = listInfos.get(index++).equals("1");
        paramsPerso.permitEditWeb = listInfos.get(index++).equals("1");

        paramsPerso.addPreviousMsg = listInfos.get(index++).equals("1");
        paramsPerso.hideFastScrollbar = listInfos.get(index++).equals("1");
        paramsPerso.ringtone = listInfos.get(index++);
        paramsPerso.durationRingtone = Long.valueOf(listInfos.get(index++));
        paramsPerso.rightVertScrollbar = listInfos.get(index++).equals("1");
        paramsPerso.volumeRingtone = Integer.valueOf(listInfos.get(index++));
        paramsPerso.autoSynchro = listInfos.get(index++).equals("1");
        paramsPerso.showPrint = listInfos.get(index++).equals("1");
        paramsPerso.needBlockTouch = listInfos.get(index++).equals("1");
        paramsPerso.blockMoveInternet = listInfos.get(index++).equals("1");
        paramsPerso.previousActiveTimeHW = TActiveWaiting.getActiveWaiting(Integer.valueOf(listInfos.get(index++)));
        // The last read has no increment; index is 56 here.
        paramsPerso.nbIconFavWeb = Integer.valueOf(listInfos.get(index));
    }

    /**
     * Grows a shorter list one entry per pass until it has 57 entries. Each pass reads the current
     * size and inserts the one entry that layout lacks, taken from the current defaults. Sizes 19
     * to 25 lack entries in the middle, so those cases insert at positions 14 to 20; from size 26
     * on, the entry is appended. For example, 19 entries receive index 14, then 15, and so on up
     * to 56. A size below 19 hits the default case and stops with the list still short.
     */
    private boolean checkNeedUpdateParamsFile(List<String> listInfos) {
        boolean update = false;
        try
        {
            while (listInfos.size() < SIZE_PARAMS_DEFAULT) {
                switch (listInfos.size())
                {
                    case 19:
                        // At size 19, position 14 (showOnlyContact) is missing. After the insert
                        // the size is 20, and the next pass fills position 15.
                        update = updateParams(listInfos, 14, (paramsPerso.showOnlyContact ? "1" : "0"));
                        break;
                    case 20:
                        update = updateParams(listInfos, 15, (paramsPerso.showLinkUrl ? "1" : "0"));
                        break;
                    case 21:
                        update = updateParams(listInfos, 16, (paramsPerso.showBtnApp ? "1" : "0"));
                        break;
                    case 22:
                        update = updateParams(listInfos, 17, (paramsPerso.showHourWaiting ? "1" : "0"));
                        break;
                    case 23:
                        update = updateParams(listInfos, 18, String.valueOf(paramsPerso.keyboardPrefs.toInt()));
                        break;
                    case 24:
                        update = updateParams(listInfos, 19, (paramsPerso.showSubjectMail ? "1" : "0"));
                        break;
                    case 25:
                        update = updateParams(listInfos, 20, String.valueOf(paramsPerso.activeTimeHW.toInt()));
                        break;
                    case 26:
                        // From here on, the missing entry is the last one, so the index equals the
                        // current size and add appends.
                        update = updateParams(listInfos, 26, (paramsPerso.activeWeatherLocal ? "1" : "0"));
                        break;
                    case 27:
                        update = updateParams(listInfos, 27, paramsPerso.weatherPlace);
                        break;
                    case 28:
                        update = updateParams(listInfos, 28, paramsPerso.weatherCodeCountry);
                        break;
                    case 29:
                        update = updateParams(listInfos, 29, String.valueOf(paramsPerso.keyboardComplexe.toInt()));
                        break;
                    case 30:
                        update = updateParams(listInfos, 30, String.valueOf(paramsPerso.level));
                        break;
                    case 31:
                        update = updateParams(listInfos, 31, (paramsPerso.showMsgOverView ? "1" : "0"));
                        break;
                    case 32:
                        update = updateParams(listInfos, 32, (paramsPerso.sendBatteryLow ? "1" : "0"));
                        break;
                    case 33:
                        update = updateParams(listInfos, 33, String.valueOf(paramsPerso.zoomInternet));
                        break;
                    case 34:
                        update = updateParams(listInfos, 34, (paramsPerso.showOnlyFav ? "1" : "0"));
                        break;
                    case 35:
                        update = updateParams(listInfos, 35, paramsPerso.packageWeb);
                        break;
                    case 36:
                        update = updateParams(listInfos, 36, (paramsPerso.showOnlyPicture ? "1" : "0"));
                        break;
                    case 37:
                        update = updateParams(listInfos, 37, (paramsPerso.isHighContrast ? "1" : "0"));
                        break;
                    case 38:
                        // activeScrollBar is filled with "1" whatever the level, not with the
                        // level-derived default.
                        update = updateParams(listInfos, 38, "1");
                        break;
                    case 39:
                        update = updateParams(listInfos, 39, (paramsPerso.activeHomeAccess ? "1" : "0"));
                        break;
                    case 40:
                        update = updateParams(listInfos, 40, (paramsPerso.activeReadHelp ? "1" : "0"));
                        break;
                    case 41:
                        update = updateParams(listInfos, 41, (paramsPerso.showPowerOff ? "1" : "0"));
                        break;
                    case 42:
                        update = updateParams(listInfos, 42, (paramsPerso.showEphemeris ? "1" : "0"));
                        break;
                    case 43:
                        update = updateParams(listInfos, 43, (paramsDiapo.showDiapoWaiting ? "1" : "0"));
                        break;
                    case 44:
                        update = updateParams(listInfos, 44, (paramsPerso.permitEditWeb ? "1" : "0"));
                        break;
                    case 45:
                        update = updateParams(listInfos, 45, (paramsPerso.addPreviousMsg ? "1" : "0"));
                        break;
                    case 46:
                        update = updateParams(listInfos, 46, (paramsPerso.hideFastScrollbar ? "1" : "0"));
                        break;
                    case 47:
                        update = updateParams(listInfos, 47, paramsPerso.ringtone);
                        break;
                    case 48:
                        update = updateParams(listInfos, 48, String.valueOf(paramsPerso.durationRingtone));
                        break;
                    case 49:
                        update = updateParams(listInfos, 49, (paramsPerso.rightVertScrollbar ? "1" : "0"));
                        break;
                    case 50:
                        update = updateParams(listInfos, 50, String.valueOf(paramsPerso.volumeRingtone));
                        break;
                    case 51:
                        update = updateParams(listInfos, 51, (paramsPerso.autoSynchro ? "1" : "0"));
                        break;
                    case 52:
                        update = updateParams(listInfos, 52, (paramsPerso.showPrint ? "1" : "0"));
                        break;
                    case 53:
                        update = updateParams(listInfos, 53, (paramsPerso.needBlockTouch ? "1" : "0"));
                        break;
                    case 54:
                        // blockMoveInternet is filled with "0", and the next case fills
                        // previousActiveTimeHW with tawOff's code.
                        update = updateParams(listInfos, 54, "0");
                        break;
                    case 55:
                        update = updateParams(listInfos, 55, String.valueOf(TActiveWaiting.tawOff.toInt()));
                        break;

                    case 56:
                        // The value for nbIconFavWeb depends on the stored text size: below 50
                        // gives 8 icons, and 50 or more gives 6. For example, a textSize of "34"
                        // inserts "8". A non-numeric size throws and is logged, which leaves the
                        // list at 56 entries.
                        int textSize = Integer.valueOf(listInfos.get(6));
                        int nbIcon = 8;
                        if (textSize >= 50) {
                            nbIcon = 6;
                        }
                        update = updateParams(listInfos, 56, String.valueOf(nbIcon));
                        break;
                    default:
                        update = false;
                        break;
                }
                // Stops at the first size with no case, so the while cannot loop forever.
                if (!update){
                    break;
                }else{
                    update = true;
                }
            }
        }catch (Exception ex){
            GestionLog.logError("error StructParamsGlobal.checkNeedUpdateParamsFile : " + ex.getMessage());
        }
        return update;
    }
    /**
     * Inserts at the index and shifts later entries right; an index equal to the size appends.
     * Always returns true.
     */
    private boolean updateParams(List<String> listInfos,int index,String value) {
        listInfos.add(index, value);
        return true;
    }

    /**
     * Global loader for the text fallback. It sets the multi-account flag from file presence, then
     * loads the control password, then the rotation. The result is true only if both the password
     * and the rotation loads succeed.
     */
    @Deprecated
    private boolean loadDatasGlobals() {
        multiAccount = loadMultiAccount();
        boolean load = loadParamsGlobals();
        // loadRotation sits before && so it runs even when loadParamsGlobals failed.
        load = loadRotation() && load;
        return load;
    }

    /**
     * Takes the first entry of paramsGlobals.txt as the control password. A missing file triggers
     * saveParamsGlobals, which writes nothing during a load. Only an exception gives false.
     */
    @Deprecated
    private boolean loadParamsGlobals(){
        boolean load = false;
        try {
            File file = ManageDisk.getFile(ctx,FILE_PARAMS_GLOBALS,null, ManageDisk.TFolder.tfDefault);
            if (file.exists()) {
                String dataFile = FileHelper.getDatasFile(file,ctx);
                List<String> listInfos = new ArrayList<>(Arrays.asList(dataFile.split(Pattern.quote(SEPARATOR_PARAMS))));
                // An empty file still splits into one empty entry, so the password becomes "",
                // which passwordControleHomeExist reports as no password.
                if (listInfos.size() > 0){
                    passwordControlHome = listInfos.get(0);
                }
            } else {
                saveParamsGlobals();
            }
            load = true;
        } catch (Exception ex) {
            GestionLog.logError("error StructParamsGlobal.loadParamsGlobals : " + ex.getMessage());
        }
        return load;
    }

    @Deprecated
    private boolean loadMultiAccount(){
        boolean load = false;
        try {
            String pathParam = ManageDisk.getPathFile(ctx, FILE_MULTI,null, ManageDisk.TFolder.tfDefault);
            File file = new File(pathParam);
            if (file.exists()) {
                load = true;
            }
        } catch (Exception ex) {
            GestionLog.logError("error StructParamsGlobal.loadMultiAccount : " + ex.getMessage());
        }
        return load;
    }

    /**
     * Reads rotation.txt as an integer code, and an unknown code falls back to landscape through
     * getRotation. Non-numeric content throws, is logged and returns false with rotationF
     * unchanged. A missing file calls saveInfoRotation, which writes nothing during a load.
     */
    private boolean loadRotation() {
        boolean load = false;
        try {
            String pathParam = ManageDisk.getPathFile(ctx, FILE_ROTATION,null, ManageDisk.TFolder.tfDefault);
            File file = new File(pathParam);
            if (file.exists()){
                String data = FileHelper.getDatasFile(file,ctx);
                rotationF = TRotationF.getRotation(Integer.valueOf(data));
            }else{
                saveInfoRotation();
            }
            load = true;
        }
        catch (Exception ex){
            GestionLog.logError("error StructParamsGlobal.loadRotation : " + ex.getMessage());
        }
        return load;
    }
    /**
     * True only for a non-empty value other than NO_PASSWORD.
     */
    public boolean passwordControleHomeExist(){
        return (!passwordControlHome.equals(NO_PASSWORD) && passwordControlHome.length() > 0);
    }
    public boolean passwordExist(){
        return paramsPerso.passwordExist();
    }

    /**
     * Keyboard layout with its stored integer code; getKeyboardPrefs maps any unknown code to
     * tkpAzerty.
     */
    public enum TKeyboardPrefs {
        tkpAzerty(0), tkpQwerty(1), tkpArabic(2);

        private int typeValue;

        TKeyboardPrefs(int typeValue) {
            this.typeValue = typeValue;
        }

        public int toInt()
        {
            return typeValue;
        }

        public static TKeyboardPrefs getKeyboardPrefs(int typeValue) {
            TKeyboardPrefs tKeyboardPrefs;
            switch (typeValue) {
                case INT_AZERTY:
                    tKeyboardPrefs = TKeyboardPrefs.tkpAzerty;
                    break;
                case INT_QWERTY:
                    tKeyboardPrefs = TKeyboardPrefs.tkpQwerty;
                    break;
                case INT_ARABIC:
                    tKeyboardPrefs = TKeyboardPrefs.tkpArabic;
                    break;
                default:
                    tKeyboardPrefs = TKeyboardPrefs.tkpAzerty;
                    break;
            }
            return tKeyboardPrefs;
        }
    }

    /**
     * Stored codes 0 to 3, with unknown codes mapped to tawOff. tawOff is also the field default
     * in StructParamsPerso and the value inserted when growing the text list.
     */
    public enum TActiveWaiting {
        tawOn(0), tawOnOff(1), tawOff(2), tawDesactiver(3);

        private int typeValue;

        TActiveWaiting(int typeValue) {
            this.typeValue = typeValue;
        }

        public int toInt()
        {
            return typeValue;
        }

        public static TActiveWaiting getActiveWaiting(int typeValue) {
            TActiveWaiting tActiveWaiting;
            switch (typeValue) {
                case 0:
                    tActiveWaiting = TActiveWaiting.tawOn;
                    break;
                case 1:
                    tActiveWaiting = TActiveWaiting.tawOnOff;
                    break;
                case 2:
                    tActiveWaiting = TActiveWaiting.tawOff;
                    break;
                case 3:
                    tActiveWaiting = TActiveWaiting.tawDesactiver;
                    break;
                default:
                    tActiveWaiting = TActiveWaiting.tawOff;
                    break;
            }
            return tActiveWaiting;
        }
    }

    /**
     * Codes 0 and 1; any other code maps to tkcNormal.
     */
    public enum TKeyboardComplexe {
        tkcNormal(0), tkcSimple(1);

        private int typeValue;

        TKeyboardComplexe(int typeValue) {
            this.typeValue = typeValue;
        }

        public int toInt()
        {
            return typeValue;
        }

        public static TKeyboardComplexe getKeyboardComplexe(int typeValue) {
            TKeyboardComplexe tKeyboardComplexe;
            switch (typeValue) {
                case 0:
                    tKeyboardComplexe = TKeyboardComplexe.tkcNormal;
                    break;
                case 1:
                    tKeyboardComplexe = TKeyboardComplexe.tkcSimple;
                    break;
                default:
                    tKeyboardComplexe = TKeyboardComplexe.tkcNormal;
                    break;
            }
            return tKeyboardComplexe;
        }
    }

    /**
     * Codes 0 to 2, with tmafNone for unknown codes. The same enum is also the type of
     * tPlayRingtone.
     */
    public enum TModeActionFavorisWeb {
        tmafNone(0), tmafAddSupp(1), tmafAll(2);

        private int typeValue;

        TModeActionFavorisWeb(int typeValue) {
            this.typeValue = typeValue;
        }

        public int toInt()
        {
            return typeValue;
        }

        public static TModeActionFavorisWeb getModeActionFavorisWeb(int typeValue) {
            TModeActionFavorisWeb tModeActionFavorisWeb;
            switch (typeValue) {
                case 0:
                    tModeActionFavorisWeb = TModeActionFavorisWeb.tmafNone;
                    break;
                case 1:
                    tModeActionFavorisWeb = TModeActionFavorisWeb.tmafAddSupp;
                    break;
                case 2:
                    tModeActionFavorisWeb = TModeActionFavorisWeb.tmafAll;
                    break;
                default:
                    tModeActionFavorisWeb = TModeActionFavorisWeb.tmafNone;
                    break;
            }
            return tModeActionFavorisWeb;
        }
    }

    /**
     * Codes 0 to 3. An unknown code maps to trfLandscape, not to DEFAULT_ROTATION.
     */
    public enum TRotationF {
        trfPortrait(0), trfLandscape(1), trfInvertedPortrait(2), trfInvertedLandscape(3);

        private int typeValue;

        TRotationF(int typeValue) {
            this.typeValue = typeValue;
        }

        public int toInt()
        {
            return typeValue;
        }

        public static TRotationF getRotation(int typeValue) {
            TRotationF tRotationF;
            switch (typeValue) {
                case 0:
                    tRotationF = TRotationF.trfPortrait;
                    break;
                case 1:
                    tRotationF = TRotationF.trfLandscape;
                    break;
                case 2:
                    tRotationF = TRotationF.trfInvertedPortrait;
                    break;
                case 3:
                    tRotationF = TRotationF.trfInvertedLandscape;
                    break;
                default:
                    tRotationF = TRotationF.trfLandscape;
                    break;
            }
            return tRotationF;
        }
    }

    /**
     * Slideshow settings, declared as an inner class so its setters save through the outer
     * saveToFile with the current accountLoad. Some setters save on every call; others save only
     * when the value changes.
     */
    public class StructParametresDiapo {
        private boolean isShortTimeSelect = true;
        private int shortTime = 5;
        private int longTime = 30;
        private int nbPictureShow = 30;
        private String timeBegin = "10:00";
        private boolean showDiapoWaiting = false;

        @Override
        public String toString() {
            return "StructParametresDiapo{" +
                    "isShortTimeSelect=" + isShortTimeSelect +
                    ", shortTime=" + shortTime +
                    ", longTime=" + longTime +
                    ", nbPictureShow=" + nbPictureShow +
                    ", timeBegin='" + timeBegin + '\'' +
                    ", showDiapoWaiting=" + showDiapoWaiting +
                    '}';
        }

        /**
         * Copies field by field, without saving.
         */
        public void copy(StructParametresDiapo paramsDiapo) {
            this.isShortTimeSelect = paramsDiapo.isShortTimeSelect;
            this.shortTime = paramsDiapo.shortTime;
            this.longTime = paramsDiapo.longTime;
            this.nbPictureShow = paramsDiapo.nbPictureShow;
            this.timeBegin = paramsDiapo.timeBegin;
            this.showDiapoWaiting = paramsDiapo.showDiapoWaiting;
        }
        public boolean isShortTimeSelect() {
            return isShortTimeSelect;
        }

        /**
         * Saves only on a change, like setNbPictureShow and setShowDiapoWaiting.
         */
        public void setShortTimeSelect(boolean isShortTimeSelect) {
            if (this.isShortTimeSelect != isShortTimeSelect) {
                this.isShortTimeSelect = isShortTimeSelect;
                saveToFile(accountLoad);
            }
        }

        public int getShortTime() {
            return shortTime;
        }

        /**
         * Saves even when the value is unchanged, like setLongTime and setTimeBegin.
         */
        public void setShortTime(int shortTime) {
            this.shortTime = shortTime;
            saveToFile(accountLoad);
        }

        public int getLongTime() {
            return longTime;
        }

        public void setLongTime(int longTime) {
            this.longTime = longTime;
            saveToFile(accountLoad);
        }

        public int getNbPictureShow() {
            return nbPictureShow;
        }

        public void setNbPictureShow(int nbPictureShow) {
            if (this.nbPictureShow != nbPictureShow) {
                this.nbPictureShow = nbPictureShow;
                saveToFile(accountLoad);
            }
        }

        public String getTimeBegin() {
            return timeBegin;
        }

        public void setTimeBegin(String timeBegin) {
            this.timeBegin = timeBegin;
            saveToFile(accountLoad);
        }

        public boolean isShowDiapoWaiting() {
            return showDiapoWaiting;
        }

        public void setShowDiapoWaiting(boolean showDiapoWaiting) {
            if (this.showDiapoWaiting != showDiapoWaiting) {
                this.showDiapoWaiting = showDiapoWaiting;
                saveToFile(accountLoad);
            }
        }
    }
    /**
     * Font choice stored as codes 0 to 2, with tpDefault for unknown codes. For tpDefault,
     * getTypeface returns null and getThemeGlobal keeps the colour theme.
     */
    public enum TPolice{
        tpDefault(0),tpDMLA(1),tpDFA(2);

        private int value;
        TPolice(int value) {
            this.value = value;
        }

        public int toInt()
        {
            return value;
        }
        public static TPolice getPoliceFromInt(int value) {
            TPolice police;
            switch (value) {
                case 0:
                    police = tpDefault;
                    break;
                case 1:
                    police = tpDMLA;
                    break;
                case 2:
                    police = tpDFA;
                    break;
                default:
                    police = tpDefault;
                    break;
            }
            return police;
        }
    }

    /**
     * Personal settings, declared as an inner class because its constructors read ctx and its
     * setters save through the outer saveToFile with accountLoad. While a load runs, those saves
     * are skipped.
     */
    public class StructParamsPerso {
        public static final String FOLDER_KEYBOARD = "keyboard/";
        public static final String NAME_FILE_KEYBOARD_ABC = "actionAbc.txt";
        public static final String NAME_FILE_KEYBOARD_PREFS = "keyboard.txt";
        /**
         * Same marker text as the outer NO_PASSWORD; isValidPassword compares against this one.
         */
        public final static String NO_PASSWORD = "[NoPassword]";

        private final int TEXT_SIZE_DEFAULT = 34;
        private final int ZOOM_INTERNET_DEFAULT = 100;

        private String firstName = "";
        private String lastName ="";
        private String dateB ="";
        private String password = NO_PASSWORD;
        private String timeStartNotif = "08:00";
        private String timeStopNotif = "20:00";
        private int textSize = TEXT_SIZE_DEFAULT;
        private int nbItemMail = 10;
        private int typeFondEcran = 1;

        private int timeInactivity = 5;
        /**
         * The declared level of 3 is always overwritten by setParamsFromLvl in both constructors.
         */
        private int level = 3;

        private boolean showMailAccueil = true;
        private boolean permitAddDest = true;
        private boolean showNavigBar = false;
        private boolean sendMsgRead = false;
        private boolean showOnlyContact = false;
        private boolean showLinkUrl = true;
        private boolean showBtnApp = true;

        private boolean showHourWaiting = true;
        /**
         * activeTimeHW is also overwritten by setParamsFromLvl, based on system settings access.
         */
        private TActiveWaiting activeTimeHW = TActiveWaiting.tawOff;
        private TActiveWaiting previousActiveTimeHW = TActiveWaiting.tawOff;
        private boolean showMsgOverView = true;
        private TKeyboardPrefs keyboardPrefs = TKeyboardPrefs.tkpAzerty;
        /**
         * Has no initialiser. setParamsFromLvl, called by both constructors, always assigns it
         * before setKeyboardPreFile can read it.
         */
        private TKeyboardComplexe keyboardComplexe;
        private boolean showSubjectMail = false;
        private boolean activeWeatherLocal = true;
        private boolean sendBatteryLow = false;

        private String weatherPlace = "";
        private String weatherCodeCountry = "fr";
        private int zoomInternet = ZOOM_INTERNET_DEFAULT;
        private boolean showOnlyFav = false;
        private String packageWeb = "com.bratator.facilotabweb";
        private boolean showOnlyPicture = false;
        private boolean isHighContrast = false;
        private boolean activeScrollBar = true;
        private boolean activeHomeAccess = false;
        private boolean showPowerOff = false;
        private boolean activeReadHelp = false;
        private boolean showEphemeris = true;
        private boolean permitEditWeb = false;
        private boolean addPreviousMsg = false;
        private boolean hideFastScrollbar = true;
        private boolean rightVertScrollbar = true;

        private String ringtone = "";
        private long durationRingtone = 2000;
        /**
         * The -1 here is replaced in both constructors by half the maximum ring volume.
         */
        private int volumeRingtone = -1;
        private boolean autoSynchro = true;
        private boolean showPrint = true;
        private boolean needBlockTouch = false;
        private boolean blockMoveInternet = false;
        private int nbIconFavWeb = 8;
        private TModeActionFavorisWeb modeActionFavorisWeb = TModeActionFavorisWeb.tmafAddSupp;
        private GestionTheme.TTheme tThemeApp = GestionTheme.TTheme.ttNormal;
        private TPolice tPolice = TPolice.tpDefault;
        private boolean showConfirmationPicture = true;
        private boolean activeSystemWallpaper = false;
        private boolean showFirstUnseen = false;
        private boolean showResumeNotification = false;

        private boolean showSystemNotification = false;
        /**
         * Package names in insertion order, each held once through
         * addPackageNameNotificationImportant. They are serialised with a "|" after each name.
         */
        private List<String> listPackagesImportant = new ArrayList<>();
        /**
         * Uses the TModeActionFavorisWeb codes for when the ringtone plays.
         */
        private TModeActionFavorisWeb tPlayRingtone = TModeActionFavorisWeb.tmafNone;

        private List<StructContactAction> listCtcActionDefault = new ArrayList<>();


        private boolean accessWriteMessage = true;
        private boolean accessRecordMessage = true;
        private boolean accessTranslateWebPage = false;

        /**
         * Sets device-dependent defaults. The keyboard layout comes from the type_keyboard integer
         * resource, and the ring volume is half the maximum ring-stream volume by integer
         * division, so a maximum of 7 gives 3. Then it applies the level-derived flags for
         * LVL_DEFAULT.
         */
        public StructParamsPerso(){
            super();
            //datas default
            keyboardPrefs = TKeyboardPrefs.getKeyboardPrefs(ctx.getResources().getInteger(R.integer.type_keyboard));
            volumeRingtone = ManagerSystem.getMaxVolume(ctx, AudioManager.STREAM_RING)/2;
            setParamsFromLvl(LVL_DEFAULT);
        }
        /**
         * Same as the no-argument constructor, but the level-derived flags use the given level.
         */
        public StructParamsPerso(int level){
            super();
            //datas default
            keyboardPrefs = TKeyboardPrefs.getKeyboardPrefs(ctx.getResources().getInteger(R.integer.type_keyboard));
            volumeRingtone = ManagerSystem.getMaxVolume(ctx, AudioManager.STREAM_RING)/2;
            setParamsFromLvl(level);
        }

        @Override
        public String toString() {
            return "StructParamsPerso{" +
                    "firstName='" + firstName +
                    ", lastName='" + lastName +
                    ", dateB='" + dateB +
                    ", password='" + password +
                    ", timeStartNotif='" + timeStartNotif +
                    ", timeStopNotif='" + timeStopNotif +
                    ", textSize=" + textSize +
                    ", nbItemMail=" + nbItemMail +
                    ", typeFondEcran=" + typeFondEcran +
                    ", timeInactivity=" + timeInactivity +
                    ", level=" + level +
                    ", showMailAccueil=" + showMailAccueil +
                    ", permitAddDest=" + permitAddDest +
                    ", showNavigBar=" + showNavigBar +
                    ", sendMsgRead=" + sendMsgRead +
                    ", showOnlyContact=" + showOnlyContact +
                    ", showLinkUrl=" + showLinkUrl +
                    ", showBtnApp=" + showBtnApp +
                    ", showHourWaiting=" + showHourWaiting +
                    ", activeTimeHW=" + activeTimeHW +
                    ", previousActiveTimeHW=" + previousActiveTimeHW +
                    ", showMsgOverView=" + showMsgOverView +
                    ", keyboardPrefs=" + keyboardPrefs +
                    ", keyboardComplexe=" + keyboardComplexe +
                    ", showSubjectMail=" + showSubjectMail +
                    ", activeWeatherLocal=" + activeWeatherLocal +
                    ", sendBatteryLow=" + sendBatteryLow +
                    ", weatherPlace='" + weatherPlace +
                    ", weatherCodeCountry='" + weatherCodeCountry +
                    ", zoomInternet='" + zoomInternet +
                    ", showOnlyFav=" + showOnlyFav +
                    ", packageWeb=" + packageWeb +
                    ", showOnlyPicture=" + showOnlyPicture +
                    ", isHighContrast=" + isHighContrast +
                    ", activeScrollBar=" + activeScrollBar +
                    ", activeHomeAccess=" + activeHomeAccess +
                    ", showPowerOff=" + showPowerOff +
                    ", activeReadHelp=" + activeReadHelp +
                    ", showEphemeris=" + showEphemeris +
                    ", permitEditWeb=" + permitEditWeb +
                    ", addPreviousMsg="+addPreviousMsg+
                    ", hideFastScrollbar=" + hideFastScrollbar +
                    ", rightVertScrollbar=" + rightVertScrollbar +
                    ", ringtone=" + ringtone +
                    ", durationRingtone=" + durationRingtone +
                    ", volumeRingtone=" + volumeRingtone +
                    ", autoSynchro=" + autoSynchro +
                    ", showPrint=" + showPrint +
                    ", needBlockTouch=" + needBlockTouch +
                    ", blockMoveInternet=" + blockMoveInternet +
                    ", nbIconFavWeb=" + nbIconFavWeb +
                    ", modeActionFavorisWeb=" + modeActionFavorisWeb +
                    ", tThemeApp=" + tThemeApp +
                    ", tPolice=" + tPolice +
                    ", showConfirmationPicture=" + showConfirmationPicture +
                    ", activeSystemWallpaper=" + activeSystemWallpaper +
                    ", showFirstUnseen=" + showFirstUnseen +
                    ", showResumeNotification=" + showResumeNotification +
                    ", showSystemNotification=" + showSystemNotification +
                    ", PackageNameNotificationImportante=" + getPackageNameNotificationImportant() +
                    ", tPlayRingtone =" + tPlayRingtone +
                    ", listCtcActionDefault = " + ParserJSONContact.getDataJSONContactActions(listCtcActionDefault) +
                    ", accessWriteMessage = " + accessWriteMessage +
                    ", accessRecordMessage = " + accessRecordMessage +
                    ", accessTranslateWebPage = " + accessTranslateWebPage +
                    '}';
        }

        /**
         * Sets the flags tied to a level, without saving. For lvl 2: permitAddDest,
         * showMsgOverView, activeScrollBar, activeHomeAccess, showPowerOff, showPrint and
         * blockMoveInternet are true; the other flags set here are false; the keyboard is
         * tkcNormal; and the mode is tmafAddSupp. activeTimeHW starts at tawOn only when
         * StructFacilotab.isSettingsSystemAccess returns true. Values outside 1 to 3 are not
         * rejected; they just follow the same comparisons.
         */
        private void setParamsFromLvl(int lvl) {

            activeTimeHW = StructFacilotab.isSettingsSystemAccess(ctx) ? TActiveWaiting.tawOn : TActiveWaiting.tawOff;
            previousActiveTimeHW = TActiveWaiting.tawOff;

            permitAddDest = lvl   > 1;
            keyboardComplexe = lvl   == 1 ? TKeyboardComplexe.tkcSimple : TKeyboardComplexe.tkcNormal;
            level = lvl  ;
            showMsgOverView = true;
            sendBatteryLow = lvl == 1;
            showSubjectMail = lvl == 3;
            activeScrollBar = lvl < 3;
            activeHomeAccess = lvl < 3;
            activeReadHelp = lvl == 3;
            showPowerOff = lvl > 1;
            permitEditWeb = lvl == 3;
            addPreviousMsg = lvl == 3;
            hideFastScrollbar = lvl == 1;
            showPrint = lvl > 1;
            blockMoveInternet = lvl < 3;
            modeActionFavorisWeb = lvl == 3 ? TModeActionFavorisWeb.tmafAll : lvl == 2 ? TModeActionFavorisWeb.tmafAddSupp : TModeActionFavorisWeb.tmafNone;
            showResumeNotification = lvl == 3 ? true : false;

        }

        /**
         * Copies the user-chosen fields from the previous level's instance. Fields set by
         * setParamsFromLvl are not copied, and neither are showHourWaiting, showOnlyFav or
         * packageWeb, so these keep this instance's values. Both lists are copied into new
         * ArrayLists, so adding or removing on one side does not affect the other, though the
         * elements are shared.
         */
        public void copyForChangeLvl(StructParamsPerso paramsPreviousLvl) {

            this.firstName = paramsPreviousLvl.firstName;
            this.lastName = paramsPreviousLvl.lastName;
            this.dateB = paramsPreviousLvl.dateB;
            this.password = paramsPreviousLvl.password;
            this.timeStartNotif = paramsPreviousLvl.timeStartNotif;
            this.timeStopNotif = paramsPreviousLvl.timeStopNotif;
            this.textSize  = paramsPreviousLvl.textSize ;
            this.nbItemMail = paramsPreviousLvl.nbItemMail;
            this.timeInactivity = paramsPreviousLvl.timeInactivity;
            this.showMailAccueil = paramsPreviousLvl.showMailAccueil;
            this.showNavigBar = paramsPreviousLvl.showNavigBar;
            this.sendMsgRead = paramsPreviousLvl.sendMsgRead;
            this.showOnlyContact = paramsPreviousLvl.showOnlyContact;
            this.showLinkUrl = paramsPreviousLvl.showLinkUrl;
            this.showBtnApp = paramsPreviousLvl.showBtnApp;
            this.activeWeatherLocal = paramsPreviousLvl.activeWeatherLocal;
            this.weatherPlace = paramsPreviousLvl.weatherPlace;
            this.weatherCodeCountry = paramsPreviousLvl.weatherCodeCountry;
            this.keyboardPrefs = paramsPreviousLvl.keyboardPrefs;
            this.typeFondEcran = paramsPreviousLvl.typeFondEcran;
            this.zoomInternet = paramsPreviousLvl.zoomInternet;
            this.showOnlyPicture = paramsPreviousLvl.showOnlyPicture;
            this.isHighContrast = paramsPreviousLvl.isHighContrast;
            this.showEphemeris = paramsPreviousLvl.showEphemeris;
            this.rightVertScrollbar = paramsPreviousLvl.rightVertScrollbar;

            this.durationRingtone = paramsPreviousLvl.durationRingtone;
            this.ringtone = paramsPreviousLvl.ringtone;
            this.volumeRingtone = paramsPreviousLvl.volumeRingtone;
            this.autoSynchro = paramsPreviousLvl.autoSynchro;
            this.needBlockTouch = paramsPreviousLvl.needBlockTouch;
            this.nbIconFavWeb = paramsPreviousLvl.nbIconFavWeb;
            this.tThemeApp = paramsPreviousLvl.tThemeApp;
            this.tPolice = paramsPreviousLvl.tPolice;
            this.showConfirmationPicture = paramsPreviousLvl.showConfirmationPicture;
            this.activeSystemWallpaper = paramsPreviousLvl.activeSystemWallpaper;
            this.showFirstUnseen = paramsPreviousLvl.showFirstUnseen;
            this.showSystemNotification = paramsPreviousLvl.showSystemNotification;
            this.listPackagesImportant = new ArrayList<>(paramsPreviousLvl.listPackagesImportant);
            this.tPlayRingtone = paramsPreviousLvl.tPlayRingtone;
            this.listCtcActionDefault = new ArrayList<>(paramsPreviousLvl.listCtcActionDefault);
            this.accessWriteMessage = paramsPreviousLvl.accessWriteMessage;
            this.accessRecordMessage = paramsPreviousLvl.accessRecordMessage;
            this.accessTranslateWebPage = paramsPreviousLvl.accessTranslateWebPage;
        }

        /**
         * A password exists when it is non-empty and differs from NO_PASSWORD.
         */
        public boolean passwordExist(){
            return isValidPassword(password);
        }
        private boolean isValidPassword(String password){
            return (!password.equals(NO_PASSWORD) && password.length() > 0);
        }
        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
            saveToFile(accountLoad);
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
            saveToFile(accountLoad);
        }

        public String getDateB() {
            return dateB;
        }

        public void setDateB(String dateB) {
            this.dateB = dateB;
            saveToFile(accountLoad);
        }

        public String getPassword() {
            return password;
        }

        /**
         * On a change from no valid password to a valid one, the per-account value keyed by
         * ThreadSecurity.getFlagSecure is set to 4, unless one is already stored (-1 is the
         * default returned when absent). The password is then stored and saved in every case,
         * including when it is cleared.
         */
        public void setPassword(String password) {
            if (isValidPassword(password) && !isValidPassword(this.password)){
                long flagSecu = SharedInfosPrefs.getDataLong(ThreadSecurity.getFlagSecure(accountLoad), ctx, -1);
                if (flagSecu == -1){
                    SharedInfosPrefs.setDataLong(ThreadSecurity.getFlagSecure(accountLoad), 4L, ctx);
                }
            }
            this.password = password;
            saveToFile(accountLoad);
        }

        public String getTimeStartNotif() {
            return timeStartNotif;
        }

        /**
         * Saves only when the text differs from the current value.
         */
        public void setTimeStartNotif(String timeStartNotif) {
            if (!this.timeStartNotif.equals(timeStartNotif)) {
                this.timeStartNotif = timeStartNotif;
                saveToFile(accountLoad);
            }
        }

        public String getTimeStopNotif() {
            return timeStopNotif;
        }

        public void setTimeStopNotif(String timeStopNotif) {
            if (!this.timeStopNotif.equals(timeStopNotif)) {
                this.timeStopNotif = timeStopNotif;
                saveToFile(accountLoad);
            }
        }

        public int getTextSize() {
            return textSize;
        }

        /**
         * Saves on every call, even when the value is unchanged.
         */
        public void setTextSize(int textSize) {
            this.textSize = textSize;
            saveToFile(accountLoad);
        }

        public int getNbItemMail() {
            return nbItemMail;
        }

        public void setNbItemMail(int nbItemMail) {
            this.nbItemMail = nbItemMail;
            saveToFile(accountLoad);
        }

        public int getTypeFondEcran() {
            return typeFondEcran;
        }

        /**
         * Compares first and saves only on a change, the pattern most setters below follow to
         * avoid a disk write per repeated call.
         */
        public void setTypeFondEcran(int typeFondEcran) {
            if (this.typeFondEcran != typeFondEcran) {
                this.typeFondEcran = typeFondEcran;
                saveToFile(accountLoad);
            }
        }

        public int getTimeInactivity() {
            return timeInactivity;
        }

        public void setTimeInactivity(int timeInactivity) {
            if (this.timeInactivity != timeInactivity) {
                this.timeInactivity = timeInactivity;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowMailAccueil() {
            return showMailAccueil;
        }

        public void setShowMailAccueil(boolean showMailAccueil) {
            if (this.showMailAccueil != showMailAccueil) {
                this.showMailAccueil = showMailAccueil;
                saveToFile(accountLoad);
            }
        }

        public boolean isPermitAddDest() {
            return permitAddDest;
        }

        public void setPermitAddDest(boolean permitAddDest) {
            if (this.permitAddDest != permitAddDest) {
                this.permitAddDest = permitAddDest;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowNavigBar() {
            return showNavigBar;
        }

        public void setShowNavigBar(boolean showNavigBar) {
            // Always saves, as do setSendMsgRead, setShowOnlyContact, setShowBtnApp,
            // setShowSublectMail, setWeatherPlace, setLevel, setWeatherCodeCountry, setShowOnlyFav
            // and setPackageWeb.
            this.showNavigBar = showNavigBar;
            saveToFile(accountLoad);
        }

        public boolean isSendMsgRead() {
            return sendMsgRead;
        }

        public void setSendMsgRead(boolean sendMsgRead) {
            this.sendMsgRead = sendMsgRead;
            saveToFile(accountLoad);
        }

        public boolean isShowOnlyContact() {
            return showOnlyContact;
        }

        public void setShowOnlyContact(boolean showOnlyContact) {
            this.showOnlyContact = showOnlyContact;
            saveToFile(accountLoad);
        }

        public boolean isShowLinkUrl() {
            return showLinkUrl;
        }

        public void setShowLinkUrl(boolean showLinkUrl) {
            if (this.showLinkUrl != showLinkUrl) {
                this.showLinkUrl = showLinkUrl;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowBtnApp() {
            return showBtnApp;
        }

        public void setShowBtnApp(boolean showBtnApp) {
            this.showBtnApp = showBtnApp;
            saveToFile(accountLoad);
        }

        public boolean isShowHourWaiting() {
            return showHourWaiting;
        }

        public void setShowHourWaiting(boolean showHourWaiting) {
            if (this.showHourWaiting != showHourWaiting) {
                this.showHourWaiting = showHourWaiting;
                saveToFile(accountLoad);
            }
        }

        public TActiveWaiting getActiveTimeHW() {
            return activeTimeHW;
        }

        public void setActiveTimeHW(TActiveWaiting activeTimeHW) {
            if (this.activeTimeHW != activeTimeHW) {
                this.activeTimeHW = activeTimeHW;
                saveToFile(accountLoad);
            }
        }

        public TActiveWaiting getPreviousActiveTimeHW() {
            return previousActiveTimeHW;
        }

        /**
         * Kept apart from activeTimeHW; setParamsFromLvl resets it to tawOff, and copyForChangeLvl
         * does not carry it over.
         */
        public void setPreviousActiveTimeHW(TActiveWaiting previousActiveTimeHW) {
            if (this.previousActiveTimeHW != previousActiveTimeHW) {
                this.previousActiveTimeHW = previousActiveTimeHW;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowMsgOverView() {
            return showMsgOverView;
        }

        public void setShowMsgOverView(boolean showMsgOverView) {
            if (this.showMsgOverView != showMsgOverView) {
                this.showMsgOverView = showMsgOverView;
                saveToFile(accountLoad);
            }
        }

        public boolean isSendBatteryLow() {
            return sendBatteryLow;
        }

        public void setSendBatteryLow(boolean sendBatteryLow) {
            if (this.sendBatteryLow != sendBatteryLow) {
                this.sendBatteryLow = sendBatteryLow;
                saveToFile(accountLoad);
            }
        }

        public TKeyboardPrefs getKeyboardPrefs() {
            return keyboardPrefs;
        }

        /**
         * A change writes both the settings XML and keyboard.txt. keyboard.txt holds the layout
         * code and the complexity code joined by ";", so tkpQwerty with tkcNormal gives "1;0".
         */
        public void setKeyboardPrefs(TKeyboardPrefs keyboardPrefs) {
            if (this.keyboardPrefs != keyboardPrefs) {
                this.keyboardPrefs = keyboardPrefs;
                saveToFile(accountLoad);
                setKeyboardPreFile();
            }
        }
        /**
         * Skipped while loading and returns false. Otherwise it writes keyboard.txt at the path
         * built with no account folder and returns true. Errors are logged and give false.
         */
        public boolean setKeyboardPreFile(){
            boolean saved = false;
            try {
                if (!currentLoading) {
                    String infoKeyboard = String.valueOf(keyboardPrefs.toInt()) + ";" + String.valueOf(keyboardComplexe.toInt());
                    String pathFile = ManageDisk.getPathFile(ctx, StructParamsPerso.NAME_FILE_KEYBOARD_PREFS, null, ManageDisk.TFolder.tfDefault);
                    FileHelper.setDataFile(pathFile, infoKeyboard, ctx);
                    saved = true;
                }
            }catch (Exception ex){
                GestionLog.logError("Error StructParamsPerso.setKeyboardPreFile: "+ex.getMessage());
            }
            return saved;
        }

        /**
         * Creates the keyboard/ folder if needed and writes "1" to actionAbc.txt inside it. It is
         * skipped during a load.
         */
        public boolean setKeyboardAbc(){
            boolean saved = false;
            try {
                if (!currentLoading) {
                    String pathFolder = ManageDisk.getPathFile(ctx, null, StructParamsPerso.FOLDER_KEYBOARD, ManageDisk.TFolder.tfDefault);
                    File folderACtions = new File(pathFolder);
                    if (!folderACtions.exists()) {
                        folderACtions.mkdirs();
                    }
                    FileHelper.setDataFile(pathFolder + StructParamsPerso.NAME_FILE_KEYBOARD_ABC, "1", ctx);
                    saved = true;
                }
            }catch (Exception ex){
                GestionLog.logError("Error StructParamsPerso.setKeyboardAbc: "+ex.getMessage());
            }
            return saved;
        }

        public TKeyboardComplexe getKeyboardComplexe() {
            return keyboardComplexe;
        }

        /**
         * Same double write as setKeyboardPrefs, because keyboard.txt holds both codes.
         */
        public void setKeyboardComplexe(TKeyboardComplexe keyboardComplexe) {
            if (this.keyboardComplexe != keyboardComplexe) {
                this.keyboardComplexe = keyboardComplexe;
                saveToFile(accountLoad);
                setKeyboardPreFile();
            }
        }

        /**
         * Accessors for showSubjectMail; the setter saves on every call.
         */
        public boolean isShowSublectMail() {
            return showSubjectMail;
        }

        public void setShowSublectMail(boolean showSublectMail) {
            this.showSubjectMail = showSublectMail;
            saveToFile(accountLoad);
        }

        public boolean isActiveWeatherLocal() {
            return activeWeatherLocal;
        }

        public void setActiveWeatherLocal(boolean activeWeatherLocal) {
            if (this.activeWeatherLocal != activeWeatherLocal) {
                this.activeWeatherLocal = activeWeatherLocal;
                saveToFile(accountLoad);
            }
        }

        public String getWeatherPlace() {
            return weatherPlace;
        }

        public void setWeatherPlace(String weatherPlace) {
            this.weatherPlace = weatherPlace;
            saveToFile(accountLoad);
        }

        public int getLevel() {
            return level;
        }

        /**
         * Changes only the stored level number; the level-derived flags are not recomputed.
         */
        public void setLevel(int level) {
            this.level = level;
            saveToFile(accountLoad);
        }

        public String getWeatherCodeCountry() {
            return weatherCodeCountry;
        }

        public void setWeatherCodeCountry(String weatherCodeCountry) {
            this.weatherCodeCountry = weatherCodeCountry;
            saveToFile(accountLoad);
        }

        public int getZoomInternet() {
            return zoomInternet;
        }

        public void setZoomInternet(int zoomInternet) {
            if (this.zoomInternet != zoomInternet) {
                this.zoomInternet = zoomInternet;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowOnlyFav() {
            return showOnlyFav;
        }

        public void setShowOnlyFav(boolean showOnlyFav) {
            this.showOnlyFav = showOnlyFav;
            saveToFile(accountLoad);
        }

        public String getPackageWeb() {
            return packageWeb;
        }

        public void setPackageWeb(String packageWeb) {
            this.packageWeb = packageWeb;
            saveToFile(accountLoad);
        }

        public boolean isShowOnlyPictures() {
            return showOnlyPicture;
        }

        public void setShowOnlyPictures(boolean showOnlyPictures) {
            if (this.showOnlyPicture != showOnlyPictures) {
                this.showOnlyPicture = showOnlyPictures;
                saveToFile(accountLoad);
            }
        }

        /**
         * Derived from the theme, not from the isHighContrast field, so it is true only for
         * ttHighContrast.
         */
        public boolean isHighContrast() {
            boolean hContrast = tThemeApp == GestionTheme.TTheme.ttHighContrast? true : false;
            return hContrast;
        }

        /**
         * Sets the field and switches the theme between ttHighContrast and ttNormal. Turning it on
         * replaces whatever theme was set.
         */
        @Deprecated
        public void setHighContrast(boolean highContrast) {
            if (isHighContrast() != highContrast) {
                isHighContrast = highContrast;
                tThemeApp = highContrast ? GestionTheme.TTheme.ttHighContrast : GestionTheme.TTheme.ttNormal;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowEphemeris() {
            return showEphemeris;
        }

        public void setShowEphemeris(boolean showEphemeris) {
            if (this.showEphemeris != showEphemeris) {
                this.showEphemeris = showEphemeris;
                saveToFile(accountLoad);
            }
        }

        public boolean isPermitEditWeb() {
            return permitEditWeb;
        }

        public void setPermitEditWeb(boolean permitEditWeb) {
            if (this.permitEditWeb != permitEditWeb) {
                this.permitEditWeb = permitEditWeb;
                saveToFile(accountLoad);
            }
        }

        public boolean isAddPreviousMsg() {
            return addPreviousMsg;
        }

        public void setAddPreviousMsg(boolean addPreviousMsg) {
            if (this.addPreviousMsg != addPreviousMsg) {
                this.addPreviousMsg = addPreviousMsg;
                saveToFile(accountLoad);
            }
        }

        public boolean isHideFastScrollbar() {
            return hideFastScrollbar;
        }

        public void setHideFastScrollbar(boolean hideFastScrollbar) {
            if (this.hideFastScrollbar != hideFastScrollbar) {
                this.hideFastScrollbar = hideFastScrollbar;
                saveToFile(accountLoad);
            }
        }

        public boolean isAutoSynchro() {
            return autoSynchro;
        }

        public void setAutoSynchro(boolean autoSynchro) {
            if (this.autoSynchro != autoSynchro) {
                this.autoSynchro = autoSynchro;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowPrint() {
            return showPrint;
        }

        public void setShowPrint(boolean showPrint) {
            if (this.showPrint != showPrint) {
                this.showPrint = showPrint;
                saveToFile(accountLoad);
            }
        }

        public boolean isNeedBlockTouch() {
            return needBlockTouch;
        }

        public void setNeedBlockTouch(boolean needBlockTouch) {
            if (this.needBlockTouch != needBlockTouch) {
                this.needBlockTouch = needBlockTouch;
                saveToFile(accountLoad);
            }
        }

        public boolean isBlockMoveInternet() {
            return blockMoveInternet;
        }

        public void setBlockMoveInternet(boolean blockMoveInternet) {
            if (this.blockMoveInternet != blockMoveInternet) {
                this.blockMoveInternet = blockMoveInternet;
                saveToFile(accountLoad);
            }
        }

        public int getNbIconFavWeb() {
            return nbIconFavWeb;
        }

        public void setNbIconFavWeb(int nbIconFavWeb) {
            if (this.nbIconFavWeb != nbIconFavWeb) {
                this.nbIconFavWeb = nbIconFavWeb;
                saveToFile(accountLoad);
            }
        }

        public boolean isRightVertScrollbar() {
            return rightVertScrollbar;
        }

        public void setRightVertScrollbar(boolean rightVertScrollbar) {
            if (this.rightVertScrollbar != rightVertScrollbar) {
                this.rightVertScrollbar = rightVertScrollbar;
                saveToFile(accountLoad);
            }
        }

        /**
         * An empty ringtone string means ManagerRingtone's default; otherwise a StructRingtone is
         * built from the stored value.
         */
        public StructRingtone getDefaultRington(Context ctx){
            return ringtone.length() > 0 ? new StructRingtone(ringtone, ctx) : ManagerRingtone.getDefaultRingtone(ctx);
        }

        public String getRingtone() {
            return ringtone;
        }

        /**
         * The argument is the receiver of equals here, so a null argument throws.
         */
        public void setRingtone(String ringtone) {
            if (!ringtone.equals(this.ringtone)) {
                this.ringtone = ringtone;
                saveToFile(accountLoad);
            }
        }

        public long getDurationRingtone() {
            return durationRingtone;
        }

        public void setDurationRingtone(long duration) {
            if (this.durationRingtone != duration) {
                this.durationRingtone = duration;
                saveToFile(accountLoad);
            }
        }

        public int getVolumeRingtone() {
            return volumeRingtone;
        }

        public void setVolumeRingtone(int volumeRingtone) {
            if (this.volumeRingtone != volumeRingtone) {
                this.volumeRingtone = volumeRingtone;
                saveToFile(accountLoad);
            }
        }

        public boolean isActiveReadHelp() {
            return activeReadHelp;
        }

        public void setActiveReadHelp(boolean activeReadHelp) {
            if (this.activeReadHelp != activeReadHelp) {
                this.activeReadHelp = activeReadHelp;
                saveToFile(accountLoad);
            }
        }

        public boolean isActiveScrollBar() {
            return activeScrollBar;
        }

        public void setActiveScrollBar(boolean activeScrollBar) {
            if (this.activeScrollBar != activeScrollBar) {
                this.activeScrollBar = activeScrollBar;
                saveToFile(accountLoad);
            }
        }

        public boolean isActiveHomeAccess() {
            return activeHomeAccess;
        }

        public void setActiveHomeAccess(boolean activeHomeAccess) {
            if (this.activeHomeAccess != activeHomeAccess) {
                this.activeHomeAccess = activeHomeAccess;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowPowerOff() {
            return showPowerOff;
        }

        public void setShowPowerOff(boolean showPowerOff) {
            if ( this.showPowerOff != showPowerOff) {
                this.showPowerOff = showPowerOff;
                saveToFile(accountLoad);
            }
        }

        public TModeActionFavorisWeb getModeActionFavorisWeb() {
            return modeActionFavorisWeb;
        }

        public void setModeActionFavorisWeb(TModeActionFavorisWeb modeActionFavorisWeb) {
            if (this.modeActionFavorisWeb != modeActionFavorisWeb) {
                this.modeActionFavorisWeb = modeActionFavorisWeb;
                saveToFile(accountLoad);
            }
        }

        public GestionTheme.TTheme gettThemeApp() {
            return tThemeApp;
        }

        /**
         * getThemeGlobal reads this value on its next call.
         */
        public void settThemeApp(GestionTheme.TTheme tThemeApp) {
            if (this.tThemeApp != tThemeApp) {
                this.tThemeApp = tThemeApp;
                saveToFile(accountLoad);
            }
        }

        public TPolice getPolice() {
            return tPolice;
        }
        /**
         * DFA and DMLA load their font resources. tpDefault returns null, meaning no custom font.
         */
        public Typeface getTypeface(Context ctx){
            Typeface police;
            switch (getPolice()){
                case tpDFA:
                    police = ResourcesCompat.getFont(ctx, R.font.accessible_dfa);
                    break;
                case tpDMLA:
                    police = ResourcesCompat.getFont(ctx, R.font.eido);
                    break;
                default:
                    police = null;
                    break;
            }
            return police;
        }

        public void setPolice(TPolice tPolice) {
            if (this.tPolice != tPolice) {
                this.tPolice = tPolice;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowConfirmationPicture() {
            return showConfirmationPicture;
        }

        public void setShowConfirmationPicture(boolean showConfirmationPicture) {
            if (this.showConfirmationPicture != showConfirmationPicture) {
                this.showConfirmationPicture = showConfirmationPicture;
                saveToFile(accountLoad);
            }
        }

        public boolean isActiveSystemWallpaper() {
            return activeSystemWallpaper;
        }

        public void setActiveSystemWallpaper(boolean activeSystemWallpaper) {
            if (this.activeSystemWallpaper != activeSystemWallpaper) {
                this.activeSystemWallpaper = activeSystemWallpaper;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowFirstUnseen() {
            return showFirstUnseen;
        }

        public void setShowFirstUnseen(boolean showFirstUnseen) {
            if (this.showFirstUnseen != showFirstUnseen) {
                this.showFirstUnseen = showFirstUnseen;
                saveToFile(accountLoad);
            }
        }

        public boolean isShowResumeNotification() {
            return showResumeNotification;
        }
        public void setShowResumeNotification(boolean showResumeNotification) {
            if (this.showResumeNotification != showResumeNotification) {
                this.showResumeNotification = showResumeNotification;
                saveToFile(accountLoad);
            }
        }
        public boolean isShowSystemNotification() {
            return showSystemNotification;
        }

        public void setShowSystemNotification(boolean showSystemNotification) {
            if (this.showSystemNotification != showSystemNotification) {
                this.showSystemNotification = showSystemNotification;
                saveToFile(accountLoad);
            }
        }

        public boolean isAccessWriteMessage() {
            return accessWriteMessage;
        }

        public void setAccessWriteMessage(boolean accessWriteMessage) {
            if (this.accessWriteMessage != accessWriteMessage) {
                this.accessWriteMessage = accessWriteMessage;
                saveToFile(accountLoad);
            }
        }

        public boolean isAccessRecordMessage() {
            return accessRecordMessage;
        }

        public void setAccessRecordMessage(boolean accessRecordMessage) {
            if (this.accessRecordMessage != accessRecordMessage) {
                this.accessRecordMessage = accessRecordMessage;
                saveToFile(accountLoad);
            }
        }

        public boolean isAccessTranslateWebPage() {
            return accessTranslateWebPage;
        }

        public void setAccessTranslateWebPage(boolean accessTranslateWebPage) {
            if (this.accessTranslateWebPage != accessTranslateWebPage) {
                this.accessTranslateWebPage = accessTranslateWebPage;
                saveToFile(accountLoad);
            }
        }
        /**
         * Saves only when the name was present and removed.
         */
        public void removePackageNameNotificationImportant(String packageName) {
            if (listPackagesImportant.remove(packageName)) {
                saveToFile(accountLoad);
            }
        }

        /**
         * Names already present are skipped, so each name is held once; it saves only when a name
         * is added.
         */
        public void addPackageNameNotificationImportant(String packageName) {
            if (!listPackagesImportant.contains(packageName)) {
                listPackagesImportant.add(packageName);
                saveToFile(accountLoad);
            }
        }

        /**
         * Returns a copy, so callers cannot change the stored list through it.
         */
        public List<String> getListPackageNameNotificationImportant() {
            return new ArrayList<>(listPackagesImportant);
        }
        /**
         * Joins the names with a "|" after each one, so [a, b] gives "a|b|" and an empty list
         * gives "".
         */
        String getPackageNameNotificationImportant(){
            StringBuilder strPackages = new StringBuilder();
            for (String pack : listPackagesImportant){
                strPackages.append(pack);
                strPackages.append("|");
            }
            return strPackages.toString();
        }
        /**
         * Rebuilds the list from that format without saving. Empty pieces are skipped, so "a|b|"
         * and "a||b" both give [a, b], and "" gives an empty list.
         */
        void setPackageNameNotificationImportant(String strPackages) {
            String[] tInfos =  strPackages.split(Pattern.quote("|"));
            listPackagesImportant.clear();
            if (tInfos.length>0){
                for (String data : tInfos){
                    if (!data.isEmpty()){
                        listPackagesImportant.add(data);
                    }
                }
            }
        }
        /**
         * Holds when the ringtone plays, coded with TModeActionFavorisWeb values.
         */
        public TModeActionFavorisWeb gettPlayRingtone() {
            return tPlayRingtone;
        }

        public void settPlayRingtone(TModeActionFavorisWeb tModeActionFavorisWeb) {
            if (this.tPlayRingtone != tModeActionFavorisWeb) {
                this.tPlayRingtone = tModeActionFavorisWeb;
                saveToFile(accountLoad);
            }
        }
        /**
         * Returns the live list, not a copy; changes made through it are not saved.
         */
        public List<StructContactAction> getListCtcActionDefault() {
            return listCtcActionDefault;
        }

        /**
         * Compares as sets, using containsAll in both directions, so a reorder or a change only in
         * duplicate counts counts as equal and is not saved. Otherwise it stores a copy and saves.
         */
        public void setListCtcActionDefault(List<StructContactAction> listCtcActionDefault) {
            if (!this.listCtcActionDefault.containsAll(listCtcActionDefault) || !listCtcActionDefault.containsAll(this.listCtcActionDefault)) {
                this.listCtcActionDefault = new ArrayList<>(listCtcActionDefault);
                saveToFile(accountLoad);
            }
        }

        /**
         * JSON form of the default actions, built by ParserJSONContact.
         */
        String getDataCtcActionDefault() {
            return ParserJSONContact.getDataJSONContactActions(listCtcActionDefault);
        }

        /**
         * Fills listCtcActionDefault from the given JSON through ParserJSONContact; no save is
         * made here.
         */
        boolean loadDataCtcActionDefault(String dataJSONActions){
            return ParserJSONContact.loadDataJSONContactActions(ctx,listCtcActionDefault,dataJSONActions);
        }
        /**
         * Appends to the given list and never clears it. It always adds a write-message mail
         * action, adds a message action and a call action when a SIM is detected, and adds call
         * actions for each of three app packages found installed. Each action is marked as a
         * reference default. Because the mail action is always added, the result is true whenever
         * the method returns.
         */
        public boolean loadDefaultCtcAction(List<StructContactAction> listActions) {
            boolean loaded = false;
            StructContactAction action;
            action = new StructContactAction(ctx, "", StructContact.typeSender.tsMail);
            action.setId_text(R.string.txt_btn_write_a_message);
            action.setReferenceDefault(true);
            listActions.add(action);

            if (GestionConnectivity.simInsered(ctx)) {
                action = new StructContactAction(ctx, "", StructContact.typeSender.tsPhone);
                action.setId_text(R.string.txt_btn_write_a_message_sim);
                action.setReferenceDefault(true);
                listActions.add(action);

                action = new StructContactAction(ctx, "", StructContact.typeSender.tsPhoneCall);
                action.setId_text(R.string.txt_btn_call_phone_tel);
                action.setReferenceDefault(true);
                listActions.add(action);
            }

            //default action whatsapp
            if (ManagerPackageInfo.isPackageInstalled(ctx,"com.whatsapp")){
                // Two actions, video and voice, each with its own mime type and text resource; the
                // next package block follows the same pattern.
                StructContactCall call = new StructContactCall(ctx);
                call.setMime_type("vnd.android.cursor.item/vnd.com.whatsapp.video.call");
                call.setPackage_name("com.whatsapp");
                call.setId_text(R.string.btn_action_call_video);
                call.setReferenceDefault(true);
                action = new StructContactAction(call, StructContact.typeSender.tsAppsCall);
                listActions.add(action);

                call = new StructContactCall(ctx);
                call.setMime_type("vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
                call.setPackage_name("com.whatsapp");
                call.setId_text(R.string.btn_action_call_voice);
                call.setReferenceDefault(true);
                action = new StructContactAction(call, StructContact.typeSender.tsAppsCall);
                listActions.add(action);
            }
            //default action meet
            if (ManagerPackageInfo.isPackageInstalled(ctx,"com.google.android.apps.tachyon")){
                StructContactCall call = new StructContactCall(ctx);
                call.setMime_type("vnd.android.cursor.item/com.google.android.apps.tachyon.phone");
                call.setPackage_name("com.google.android.apps.tachyon");
                call.setId_text(R.string.btn_action_call_video);
                call.setReferenceDefault(true);
                action = new StructContactAction(call, StructContact.typeSender.tsAppsCall);
                listActions.add(action);

                call = new StructContactCall(ctx);
                call.setMime_type("vnd.android.cursor.item/com.google.android.apps.tachyon.phone.audio");
                call.setPackage_name("com.google.android.apps.tachyon");
                call.setId_text(R.string.btn_action_call_voice);
                call.setReferenceDefault(true);
                action = new StructContactAction(call, StructContact.typeSender.tsAppsCall);
                listActions.add(action);
            }
            //default action skype
            if (ManagerPackageInfo.isPackageInstalled(ctx,"com.skype.raider")){
                StructContactCall call = new StructContactCall(ctx);
                // This call action carries -1 as its data id and sets no mime type, unlike the
                // other app calls.
                call.setId_data_contact(-1L);
                call.setPackage_name("com.skype.raider");
                call.setId_text(R.string.btn_action_call_video);
                call.setReferenceDefault(true);
                action = new StructContactAction(call, StructContact.typeSender.tsSkype);
                listActions.add(action);
            }

            loaded = listActions.size() > 0;
            return loaded;
        }

        /**
         * Package-private shortcut that rebuilds the list and notifies the listener.
         */
        void loadDefaultCtcAction() {
            loadDefaultCtcAction(true);
        }

        /**
         * Rebuilds the stored list from scratch. With a listener and notify true, the listener
         * receives this object and nothing is saved here; otherwise the list is saved.
         */
        public void loadDefaultCtcAction(boolean notify) {
            listCtcActionDefault.clear();
            loadDefaultCtcAction(listCtcActionDefault);
            if (onEventParams != null && notify){
                onEventParams.OnLoadDefaultActionsCtc(this);
            }else{
                saveToFile(accountLoad);
            }
        }
    }

}
