/*
 * Shows and edits the current account's notification settings. Two independent checkboxes cover
 * the resume-of-apps and system notification flags, and three checkboxes act as a single choice of
 * ringtone mode. prepareInteraction gets the view from miParamsNotification, but every setting is
 * read and written through miParams's current account. prepareActionView copies the stored flags
 * and mode into the boxes. The two flag listeners write a flag back only when it differs. A shared
 * touch listener checks the touched mode box, unchecks the other two, stores the matching mode,
 * and calls prepareFileInfos when the mode actually changed.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;

public class ViewParamsNotificationGeneral implements InterfaceViews
{
    private View viewParamsConfigs = null;
    private CheckBox cb_notification_resume_apps = null;
    private CheckBox cb_notification_resume_system = null;
    private CheckBox cb_only_facilotab = null;
    private CheckBox cb_only_important_apps = null;
    private CheckBox cb_all_apps = null;
    private boolean interactionLoaded = false;
    /**
     * miParams gives the account whose settings are edited; miParamsNotification is used only to
     * obtain the view.
     */
    private ManagerInterface miParams;
    private ManagerInterface miParamsNotification;

    public ViewParamsNotificationGeneral(ManagerInterface miParams, ManagerInterface miParamsNotification)
    {
        this.miParams = miParams;
        this.miParamsNotification = miParamsNotification;
    }

    @Override
    public boolean hasInteractionLoaded()
    {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction()
    {
        try
        {
            viewParamsConfigs = miParamsNotification.getView(ManagerInterface.TShowView.tsvParamsNotificationsGeneral);

            cb_notification_resume_apps = viewParamsConfigs.findViewById(R.id.cb_notification_resume_apps);
            cb_notification_resume_system = viewParamsConfigs.findViewById(R.id.cb_notification_resume_system);
            cb_only_facilotab = viewParamsConfigs.findViewById(R.id.cb_only_facilotab);
            cb_only_important_apps = viewParamsConfigs.findViewById(R.id.cb_only_important_apps);
            cb_all_apps = viewParamsConfigs.findViewById(R.id.cb_all_apps);

            // CompoundButton.setChecked notifies these listeners too, including when
            // prepareActionView fills the boxes, so each listener compares with the stored value
            // before writing.
            cb_notification_resume_apps.setOnCheckedChangeListener(new ChangeResumeApps());
            cb_notification_resume_system.setOnCheckedChangeListener(new ChangeResumeSystem());

            // One instance serves all three mode boxes and tells them apart by the touched view's
            // id.
            TouchCheckBoxModePlayRingtone touchCheckBoxModePlayRingtone = new TouchCheckBoxModePlayRingtone();
            cb_only_facilotab.setOnTouchListener(touchCheckBoxModePlayRingtone);
            cb_only_important_apps.setOnTouchListener(touchCheckBoxModePlayRingtone);
            cb_all_apps.setOnTouchListener(touchCheckBoxModePlayRingtone);

            // Set only after every lookup and listener assignment succeeds;
            // onChangeInterfaceParams relies on it through hasInteractionLoaded.
            interactionLoaded = true;
            onChangeInterfaceParams();
        }
        catch(Exception e)
        {
            GestionLog.logError("Error ViewParamsNotificationGeneral.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView()
    {
        boolean result = false;
        try
        {
            StructParamsGlobal spg = miParams.getAccountCurrent().getParams();

            cb_notification_resume_apps.setChecked(spg.getParamsPerso().isShowResumeNotification());
            cb_notification_resume_system.setChecked(spg.getParamsPerso().isShowSystemNotification());

            // Mapping used here and in the touch listener: tmafNone goes to cb_only_facilotab,
            // tmafAddSupp to cb_only_important_apps, and tmafAll to cb_all_apps; any other mode
            // leaves all three unchecked.
            cb_only_facilotab.setChecked(spg.getParamsPerso().gettPlayRingtone() == StructParamsGlobal.TModeActionFavorisWeb.tmafNone);
            cb_only_important_apps.setChecked(spg.getParamsPerso().gettPlayRingtone() == StructParamsGlobal.TModeActionFavorisWeb.tmafAddSupp);
            cb_all_apps.setChecked(spg.getParamsPerso().gettPlayRingtone() == StructParamsGlobal.TModeActionFavorisWeb.tmafAll);

            // Stays false if any call above throws, for example when prepareInteraction did not
            // set the boxes.
            result = true;
        }
        catch(Exception e)
        {
            GestionLog.logError("Error ViewParamsNotificationGeneral.prepareActionView : " + e.getMessage());
        }

        return result;
    }

    @Override
    public void onChangeLanguage()
    {
        // Reapplies each label from its string resource so the texts follow a language switch; the
        // three tv_mode_ringtone TextViews are looked up on each call instead of being kept in
        // fields.
        try
        {
            cb_notification_resume_system.setText(R.string.cb_resume_systeme);
            cb_notification_resume_apps.setText(R.string.cb_resume_apps);
            cb_all_apps.setText(R.string.cb_ringtone_all_apps);
            cb_only_facilotab.setText(R.string.cb_ringtone_only_facilotab);
            cb_only_important_apps.setText(R.string.cb_ringtone_only_apps_important);
            TextView tv = viewParamsConfigs.findViewById(R.id.tv_mode_ringtone);
            tv.setText(R.string.txt_play_ringtone);
            tv = viewParamsConfigs.findViewById(R.id.tv_mode_ringtone2);
            tv.setText(R.string.lbl_open_app);
            tv = viewParamsConfigs.findViewById(R.id.tv_mode_ringtone3);
            tv.setText(R.string.lbl_open_settings);
        }
        catch(Exception e)
        {
            GestionLog.logError("ViewParamsNotificationGeneral.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams()
    {
        if (hasInteractionLoaded())
        {
            // faire les changements ici...
        }
    }

    @Override
    public boolean setDataView(DatasView... lparams) {
        return true;
    }

    @Override
    public void hideView()
    {

    }

    /**
     * Writes the resume-of-apps flag to the current account as soon as its box toggles.
     */
    private class ChangeResumeApps implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            try
            {
                // An equal value means the change came from prepareActionView showing the stored
                // flag, so nothing is written again.
                if (isChecked != miParams.getAccountCurrent().getParams().getParamsPerso().isShowResumeNotification())
                    miParams.getAccountCurrent().getParams().getParamsPerso().setShowResumeNotification(isChecked);
            }
            catch(Exception e)
            {
                GestionLog.logError("Error ViewParamsNotificationGeneral.ChangeResumeApps.onCheckedChanged : " + e.getMessage());
            }
        }
    }

    private class ChangeResumeSystem implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            try
            {
                // Same guard as ChangeResumeApps, applied to the system notification flag.
                if (isChecked != miParams.getAccountCurrent().getParams().getParamsPerso().isShowSystemNotification())
                    miParams.getAccountCurrent().getParams().getParamsPerso().setShowSystemNotification(isChecked);
            }
            catch(Exception e)
            {
                GestionLog.logError("Error ViewParamsNotificationGeneral.ChangeResumeSystem.onCheckedChanged : " + e.getMessage());
            }
        }
    }

    /**
     * Makes the three ringtone boxes behave as one single choice, with each box tied to one
     * TModeActionFavorisWeb value.
     */
    private class TouchCheckBoxModePlayRingtone implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Acting on ACTION_DOWN sets the state; the CheckBox's own click handling never runs
            // because this listener consumes the touch events.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    // Read before the switch so the check after it can tell whether this touch
                    // changed the mode.
                    StructParamsGlobal.TModeActionFavorisWeb oldPlayRingtone = miParams.getAccountCurrent().getParams().getParamsPerso().gettPlayRingtone();

                    // Each case unchecks the other two boxes before checking the touched one, so
                    // only the touched box ends up checked, even when it was already on.
                    switch (v.getId()) {
                        case R.id.cb_all_apps:
                            cb_only_important_apps.setChecked(false);
                            cb_only_facilotab.setChecked(false);
                            cb_all_apps.setChecked(true);
                            miParams.getAccountCurrent().getParams().getParamsPerso().settPlayRingtone(StructParamsGlobal.TModeActionFavorisWeb.tmafAll);
                            break;
                        case R.id.cb_only_facilotab:
                            cb_only_important_apps.setChecked(false);
                            cb_all_apps.setChecked(false);
                            cb_only_facilotab.setChecked(true);
                            miParams.getAccountCurrent().getParams().getParamsPerso().settPlayRingtone(StructParamsGlobal.TModeActionFavorisWeb.tmafNone);
                            break;
                        case R.id.cb_only_important_apps:
                            cb_only_facilotab.setChecked(false);
                            cb_all_apps.setChecked(false);
                            cb_only_important_apps.setChecked(true);
                            miParams.getAccountCurrent().getParams().getParamsPerso().settPlayRingtone(StructParamsGlobal.TModeActionFavorisWeb.tmafAddSupp);
                            break;
                    }

                    // prepareFileInfos runs only on a real mode change; touching the box that is
                    // already selected stores the same mode and skips it.
                    if (oldPlayRingtone != miParams.getAccountCurrent().getParams().getParamsPerso().gettPlayRingtone())
                        miParams.getAccountCurrent().prepareFileInfos();
                }
                catch(Exception e)
                {
                    // A failed update is only logged; the touch is still consumed below.
                    GestionLog.logError("ViewParamsNotificationGeneral.TouchCheckBoxModePlayRingtone.onTouch: " + e.getMessage());
                }
            }
            // Returning true consumes the touch so the CheckBox's default click handling does not
            // toggle the box again.
            return true;
        }
    }
}
