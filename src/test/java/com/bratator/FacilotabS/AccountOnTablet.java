/*
 * Builds accounts in the app's own database through FacilotabBdd, for tests that skip the screens.
 * create starts a new process first, so no database connection left by an earlier test is reused,
 * then stores a mail account and wraps it in a StructAccount. reopen reads an account back by its
 * id into a blank StructAccountMail. inUse stores a default, valid account and the
 * accepted-conditions preference without starting a new process, so the caller decides when the
 * statics are dropped.
 */
package com.bratator.FacilotabS;

import android.content.Context;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.SharedInfosPrefs;

import org.robolectric.RuntimeEnvironment;


/**
 * A main account on a new tablet, made as the app stores it (FacilotabBdd), for tests that drive the account's data
 * directly.
 */
public class AccountOnTablet {

    /** A new account on a new tablet, in a new process. */
    public static StructAccount create(String email) throws Exception {
        newProcess();
        AppStart.grantPermissionsAsUser();
        Context ctx = RuntimeEnvironment.getApplication();
        FacilotabBdd bdd = new FacilotabBdd(ctx);
        StructAccountMail mail = new StructAccountMail(email, "secret");
        // A false return from addMailAccount fails the test at once, rather than handing back an
        // account that has no row.
        if (!bdd.addMailAccount(mail))
            throw new AssertionError("account not stored");
        return new StructAccount(ctx, bdd, mail);
    }

    /** A tablet in use, as the app starts on it: its main mail account stored, conditions of use accepted. */
    public static StructAccountMail inUse() {
        AppStart.grantPermissionsAsUser();
        Context ctx = RuntimeEnvironment.getApplication();
        StructAccountMail account = new StructAccountMail("marie.dupont@mail.example", "secret");
        account.setIsDefaultMail(true);
        account.setIsValidAccount(true);
        new FacilotabBdd(ctx).addMailAccount(account);
        SharedInfosPrefs.setDataBoolean("KEY_AUTHORIZATION_CGU", true, ctx);
        return account;
    }

    /** The same account as the app reads it back from its database (nothing kept in memory). */
    public static StructAccount reopen(StructAccount account) {
        Context ctx = RuntimeEnvironment.getApplication();
        FacilotabBdd bdd = new FacilotabBdd(ctx);
        // Blank fields that getAccount overwrites from the row whose id matches; a false return
        // means no row has that id.
        StructAccountMail mail = new StructAccountMail("", "");
        if (!bdd.getAccount(mail, account.getIdAccount()))
            throw new AssertionError("account not found");
        return new StructAccount(ctx, bdd, mail);
    }

    /** A new process (NewProcess). */
    public static void newProcess() throws Exception {
        NewProcess.start();
    }
}
