/*
 * Holds one contact of an account on top of the fields of StructFicheContact, adding ids,
 * selection, flags, a preferred send channel and lists of call and action choices. equals matches
 * on any shared non-empty email, phone or IdSkype, a non-zero id or an external id, and the list
 * lookups in ParserXMLContact rely on that. Call entries for two call apps are read from device
 * contacts through ManageContactsResolver and kept in listCallAction. loadListActions builds from
 * these, plus mail, phone and IdSkype, the actions offered for the contact. loadDataAdditional
 * runs the device lookups on a new thread.
 */
package com.bratator.FacilotabS.util.Contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructFicheContact;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class StructContact extends StructFicheContact implements Comparable<StructContact>{

	/**
	 * Channel codes with fixed ints; fromInt maps any unknown value, e.g. 9, to tsNull.
	 */
	public enum typeSender{
		tsNull(0), tsMail(1), tsPhone(2), tsSkype(3), tsAppsCall(4), tsPhoneCall(5);

		int value;

		private typeSender(int value){
			this.value=value;
		}

		int toInt(){
			return value;
		}

		static typeSender fromInt(int value){
			switch(value){
				case 5: return tsPhoneCall;
				case 4: return tsAppsCall;
				case 3: return tsSkype;
				case 2: return tsPhone;
				case 1: return tsMail;
				case 0: default: return tsNull;
			}
		}
	};

	/**
	 * MIME types of the video and voice call rows those apps add to device contacts; the load
	 * methods ignore rows of any other type.
	 */
	public static final String MIMETYPE_DUO_VIDEO_CALL = "vnd.android.cursor.item/com.google.android.apps.tachyon.phone";
	public static final String MIMETYPE_DUO_VOICE_CALL = "vnd.android.cursor.item/com.google.android.apps.tachyon.phone.audio";
	public static final String MIMETYPE_WHATSAPP_VIDEO_CALL = "vnd.android.cursor.item/vnd.com.whatsapp.video.call";
	public static final String MIMETYPE_WHATSAPP_VOICE_CALL = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";

	private long idAccount = 0;
	private long idContact = 0;


	private boolean isSelected = false;
	private boolean isPersonClose = false;
	private boolean isHelping = false;
	
	/**
	 * Preferred channel, recomputed by setEmail and raised by setPhone and setIdSkype.
	 */
	private typeSender typeSenderContact = typeSender.tsNull;

	/**
	 * Device raw contact id as a decimal string, or null when none could be found or created.
	 */
	private String idContactExt = null;

	/**
	 * Cache of call entries filled by loadInfoCall; listActionSelected holds the chosen actions.
	 */
	private List<StructContactCall> listCallAction = new ArrayList<StructContactCall>();
	private List<StructContactAction> listActionSelected = new ArrayList<StructContactAction>();

	final Context ctx;

	public StructContact(Context c) {
		ctx = c;
	}

	public StructContact(StructContact contact){
		super(contact);

		ctx = contact.ctx;

		copy(contact);
	}

	/**
	 * Both lists are copied into new ArrayLists, so adding to or clearing one contact's list does
	 * not touch the other's, though the elements are shared; superclass fields are copied last.
	 */
	public void copy(StructContact contact){
		idContact = contact.getIdContact();
		idAccount = contact.getIdAccount();
		isSelected = contact.isSelected();
		isPersonClose = contact.isPersonClose();
		isHelping = contact.isHelping();
		idContactExt = contact.idContactExt;

		typeSenderContact = contact.typeSenderContact;

		listCallAction = new ArrayList<StructContactCall>(contact.listCallAction);
		listActionSelected = new ArrayList<StructContactAction>(contact.listActionSelected);

		super.copy(contact);
	}

	/**
	 * Recomputes the channel from scratch in the order mail, phone (only on a 3G tablet), IdSkype,
	 * none; e.g. empty email, phone set on a non-3G tablet and IdSkype set gives tsSkype. Email,
	 * phone and IdSkype must be non-null here.
	 */
	@Override
	public void setEmail(String email) {
		super.setEmail(email);
		if(email.length()>0){
			typeSenderContact = typeSender.tsMail;
		}else if(getPhone().length()>0 && ManagerPackageInfo.isTablet3G(ctx)){
			typeSenderContact = typeSender.tsPhone;
		}else if(getIdSkype().length()>0){
			typeSenderContact = typeSender.tsSkype;
		}else{
			typeSenderContact = typeSender.tsNull;
		}
	}

	/**
	 * Only raises the channel to tsPhone when there is no email; clearing the phone does not lower
	 * it until setEmail runs.
	 */
	@Override
	public void setPhone(String phone) {
		super.setPhone(phone);
		if(getEmail().length()==0 && getPhone().length()>0 && ManagerPackageInfo.isTablet3G(ctx)){
			typeSenderContact = typeSender.tsPhone;
		}
	}

	/**
	 * Only sets tsSkype when both email and phone are empty.
	 */
	@Override
	public void setIdSkype(String idSkype) {
		super.setIdSkype(idSkype);
		if(getEmail().length()==0 && getPhone().length()==0 && getIdSkype().length()>0){
			typeSenderContact = typeSender.tsSkype;
		}
	}

	public typeSender getTypeSenderContact() {
		return typeSenderContact;
	}

	public void setTypeSenderContact(typeSender typeSenderContact) {
		this.typeSenderContact = typeSenderContact;
	}

	public long getIdAccount() {
		return idAccount;
	}

	public void setIdAccount(long idAccount) {
		this.idAccount = idAccount;
	}

	/**
	 * isPersonClose and isHelping return false whenever isMailSupport() is true, whatever was
	 * stored.
	 */
	public boolean isPersonClose() {
		return (isPersonClose && !isMailSupport());
	}

	public void setPersonClose(boolean isPersonClose) {
		this.isPersonClose = isPersonClose;
	}

	public boolean isHelping() {
		return (isHelping && !isMailSupport());
	}

	public void setHelping(boolean isHelping) {
		this.isHelping = isHelping;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public long getIdContact() {
		return idContact;
	}

	public void setIdContact(long idContact) {
		this.idContact = idContact;
	}

	public String getIdContactExt() {
		return idContactExt;
	}

	public void setIdContactExt(String idContactExt) {
		this.idContactExt = idContactExt;
	}

	/**
	 * The first shared key decides; e.g. two contacts with different ids but the same phone are
	 * equal. Empty strings, id 0 and a null external id never match, so two blank contacts are not
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {

		if (o == null)
			return false;
		
		if (!StructContact.class.isAssignableFrom(o.getClass()))
			return false;
		
		StructContact contact = ((StructContact) o);
		
		if(!getEmail().equals("") && getEmail().equals(contact.getEmail())){
			return true;
		}else if(!getPhone().equals("") && getPhone().equals(contact.getPhone())){
			return true;
		}else if(!getIdSkype().equals("") && getIdSkype().equals(contact.getIdSkype())){
			return true;
		}else if(getIdContact() == contact.getIdContact() && getIdContact()!=0){
			return true;
		}else if(getIdContactExt()!=null && getIdContactExt().equals(contact.getIdContactExt())){
			return true;
		}

		return false;
	}

	/**
	 * Selected contacts sort first; within the same state, by display name ignoring case, reduced
	 * to -1, 0 or 1.
	 */
	@Override
	public int compareTo(StructContact another) {

		if(isSelected() == another.isSelected) {
			int sorting = getDisplayName().compareToIgnoreCase(another.getDisplayName());
			if (sorting > 0) {
				return 1;
			} else if (sorting < 0) {
				return -1;
			}

			return 0;

		}else if(isSelected()){
			return -1;
		}

		return 1;
	}

	public List<StructContactCall> getListCallAction() {
		return  getListCallAction(true);
	}

	/**
	 * Loads only when init is set and the cache is empty; returns a copy so callers cannot change
	 * the cache.
	 */
	public List<StructContactCall> getListCallAction(boolean init) {

		if(init && listCallAction.size()==0){
			loadInfoCall(null);
		}

		return new ArrayList<StructContactCall>(listCallAction);
	}

	public void setListActionSelected (List<StructContactAction> listActionSelected) {
		this.listActionSelected = new ArrayList<StructContactAction>(listActionSelected);
	}

	public List<StructContactAction> getListActionSelected () {
		return getListActionSelected(false);
	}

	/**
	 * With init, the selection is rebuilt as every action currently available and each is marked
	 * isReferenceDefault; the stored list itself is returned, not a copy.
	 */
	public List<StructContactAction> getListActionSelected (boolean init){

		if(listActionSelected == null)
			listActionSelected = new ArrayList<StructContactAction>();

		if(init) {
			listActionSelected.clear();
			loadListActions(listActionSelected,false);
			for (StructContactAction sca : listActionSelected)
				sca.isReferenceDefault=true;
		}

		return listActionSelected;
	}

	/**
	 * Appends to list; with init, a candidate is kept only if already in listActionSelected, so
	 * the saved selection is checked against what is available now. Returns true if anything was
	 * appended.
	 */
	public boolean loadListActions(List<StructContactAction> list,boolean init){

		int sizeListOLD = list.size();

		if(getEmail().length()>0){
			StructContactAction sca = new StructContactAction(ctx,getEmail(),typeSender.tsMail);
			sca.setId_text(R.string.txt_btn_write_a_message);

			if(!init || getListActionSelected().contains(sca)){
				list.add(sca);
			}

		}else if(getPhone().length()>0){
			GestionConnectivity.simInsered(ctx);
		}

		if(getPhone().length()>0 && GestionConnectivity.simInsered(ctx)){
			StructContactAction sca = new StructContactAction(ctx,getPhone(),typeSender.tsPhoneCall);
			sca.setId_text(R.string.txt_btn_call_phone_tel);

			if(!init || getListActionSelected().contains(sca)) {
				list.add(sca);
			}
		}

		// May trigger loadInfoCall, and so device contact queries, when the cache is empty.
		List<StructContactCall> listContactCall = getListCallAction();

		if(listContactCall.size()>0){
			for(StructContactCall sta : listContactCall){
				if(!init|| getListActionSelected().contains(sta)) {
					list.add(new StructContactAction(sta));
				}
			}
		}

		if(getIdSkype().length()>0){
			StructContactCall sta = new StructContactCall(ctx);
			// Data id -1 with the IdSkype value in the MIME field; startCall returns false for any
			// id of zero or less.
			sta.setId_data_contact(-1);
			sta.setMime_type(getIdSkype());
			sta.setPackage_name("com.skype.raider");
			sta.setId_text(R.string.btn_action_call_video);

			if(!init || getListActionSelected().contains(sta))
				list.add(new StructContactAction(sta,typeSender.tsSkype));
		}

		if(list.size()>sizeListOLD){
			return true;
		}else
			return false;
	}

	/**
	 * Counts only cached entries and does not trigger a load.
	 */
	public boolean asMultipleCall(){
		return listCallAction.size()>1;
	}

	public void loadDataAdditional(final StructAccountMail accountMailAssociated) {
		loadDataAdditional(accountMailAssociated, false);
	}

	public void loadDataAdditional(final StructAccountMail accountMailAssociated, boolean wait) {

		Thread tAddData = new ThreadDataAdditional(accountMailAssociated);
		tAddData.start();
	}

	private class ThreadDataAdditional extends Thread {

		private final StructAccountMail account;

		public ThreadDataAdditional(StructAccountMail account){
			this.account=account;
		}

		@Override
		public void run(){
			try {
				loadInfoContactDevice(account);
				loadInfoCall(null);
			} catch (Exception e) {
				GestionLog.logError("StructContact.ThreadDataAdditional.run : " + e.getMessage());
			}
			this.interrupt();
		}
	}

	public boolean canTakeCall(StructContactCall eventCallContact){
		return canTakeCall(eventCallContact,false);
	}

	/**
	 * With init, a miss triggers loadInfoCall and its answer is used.
	 */
	public boolean canTakeCall(StructContactCall eventCallContact, boolean init){

		boolean isOk = listCallAction.contains(eventCallContact);

		if(init && !isOk)
			isOk = loadInfoCall(eventCallContact);

		return isOk;
	}

	public boolean startCall(StructContactCall scc){

		boolean isOK = false;
		try {

			if(scc.getId_data_contact()>0){

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + scc.getId_data_contact()), scc.getMime_type());
				intent.setPackage(scc.getPackage_name());
				ctx.startActivity(intent);
				isOK=true;
			}
		} catch (Exception e) {
			GestionLog.logError("StructContacts.startCall : "+e.getMessage());
		}

		return isOK;
	}

	/**
	 * Fills the cache for both apps, then reports whether the given entry is now in it.
	 */
	public boolean loadInfoCall(StructContactCall eventCallContact) {
		loadInfoWhatsApp();

		loadInfoGoogleDuo();

		return listCallAction.contains(eventCallContact);

	}

	/**
	 * Probes built from the phone and MIME type; the resolver is queried only when the phone is
	 * non-empty, the two probes are not both cached and the package is installed. Rows of the two
	 * known types are added once each with their label; returns true if either kind is cached.
	 * canTakeCall runs without init here, so it never calls back into loadInfoCall.
	 */
	public boolean loadInfoWhatsApp() {

		StructContactCall scc = new StructContactCall(ctx,getPhone());
		scc.setMime_type(MIMETYPE_WHATSAPP_VIDEO_CALL);
		scc.setPackage_name("com.whatsapp");
		StructContactCall scv = new StructContactCall(ctx,getPhone());
		scv.setMime_type(MIMETYPE_WHATSAPP_VOICE_CALL);
		scv.setPackage_name("com.whatsapp");

		if (getPhone() != null && !getPhone().isEmpty() && !(canTakeCall(scc) && canTakeCall(scv)) && ManagerPackageInfo.isPackageInstalled(ctx, "com.whatsapp")) {

			List<StructContactCall> listCall = ManageContactsResolver.getListActionCallApp(ctx, getPhone(), "com.whatsapp");

			for (StructContactCall entry : listCall) {
				if (!listCallAction.contains(entry)) {
					if (entry.getMime_type().equals(MIMETYPE_WHATSAPP_VIDEO_CALL)) {
						entry.setId_text(R.string.btn_action_call_video);
						listCallAction.add(entry);
					} else if (entry.getMime_type().equals(MIMETYPE_WHATSAPP_VOICE_CALL)) {
						entry.setId_text(R.string.btn_action_call_voice);
						listCallAction.add(entry);
					}
				}
			}
		}
		return canTakeCall(scc) || canTakeCall(scv);
	}

	/**
	 * Same procedure as loadInfoWhatsApp, using this method's package and MIME types.
	 */
	public boolean loadInfoGoogleDuo() {

		StructContactCall scc = new StructContactCall(ctx,getPhone());
		scc.setMime_type(MIMETYPE_DUO_VIDEO_CALL);
		scc.setPackage_name("com.google.android.apps.tachyon");
		StructContactCall scv = new StructContactCall(ctx,getPhone());
		scv.setMime_type(MIMETYPE_DUO_VOICE_CALL);
		scv.setPackage_name("com.google.android.apps.tachyon");

		if (getPhone() != null && !getPhone().isEmpty() && !(canTakeCall(scc) && canTakeCall(scv)) && ManagerPackageInfo.isPackageInstalled(ctx, "com.google.android.apps.tachyon")) {

			List<StructContactCall> listCall = ManageContactsResolver.getListActionCallApp(ctx, getPhone(), "com.google.android.apps.tachyon");

			for (StructContactCall entry : listCall) {
				if (!listCallAction.contains(entry)) {
					if (entry.getMime_type().equals(MIMETYPE_DUO_VIDEO_CALL)) {
						entry.setId_text(R.string.btn_action_call_video);
						listCallAction.add(entry);
					} else if (entry.getMime_type().equals(MIMETYPE_DUO_VOICE_CALL)) {
						entry.setId_text(R.string.btn_action_call_voice);
						listCallAction.add(entry);
					}
				}
			}
		}
		return canTakeCall(scc) || canTakeCall(scv);
	}

	/**
	 * Looks up the existing raw contact first; if none (id 0 or less), one is added or updated for
	 * the associated mail account. A positive id is stored as a string; otherwise the external id
	 * becomes null.
	 */
	private void loadInfoContactDevice(StructAccountMail accountMailAssociated){

		long idContactExt = ManageContactsResolver.getIdRawContactDevice(ctx, this);

		if(idContactExt<=0)
			idContactExt = ManageContactsResolver.addOrUpdateContactDevice(ctx, this,accountMailAssociated);

		if(idContactExt>0)
			setIdContactExt("" + idContactExt);
		else
			setIdContactExt(null);

	}



}
