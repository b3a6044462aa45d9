package com.bratator.FacilotabS.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;

import com.bratator.utils.GestionLog;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact record added on top of the postal address fields. String fields start as empty
 * strings, not null.
 */
public class StructFicheContact extends StructAddressPostal {

	public enum TSexe {
		tsNone(0),
		tsH(1),
		tsF(2);

		private int typeValue;

		private TSexe(int value) {
			typeValue = value;
		}

		public int toInt() {
			return typeValue;
		}

		/**
		 * Any value outside 0 to 2 falls back to tsNone.
		 */
		public static TSexe getSexe(int value)  {
			TSexe result = tsNone;
			switch (value)
			{
				case 0:
					result = tsNone;
					break;
				case 1:
					result = tsH;
					break;
				case 2:
					result = tsF;
					break;
				default:
					break;
			}

			return result;
		}
	}

	private String lastName;

	private String firstName;

	private String email;

	private String pictureName;

	/**
	 * A list of support addresses checked by setEmail. The match is exact and case-sensitive.
	 */
	private static final List<String> listEmailSupports = new ArrayList<String>()
	{{
		add("support@vendor.example");
	}};

	private String phone;

	private String phoneNorm;

	private StructBirthday birthday;

	private String idSkype;

	private boolean isMailSupport = false;

	private TSexe sexe;
	
	/**
	 * Constructeur ne doit être utilisé que par les méthodes internes de cette classe.
	 */
	protected StructFicheContact() {
		super();
		lastName = "";
		firstName = "";
		email = "";
		pictureName = "";
		phone = "";
		phoneNorm = "";
		idSkype = "";
		sexe = TSexe.tsNone;
		birthday = new StructBirthday();
	}

	/**
	 * birthday is shared by reference with the source contact through copy, so changing one
	 * contact's birthday changes the other's.
	 */
	public StructFicheContact(StructFicheContact _other)	{
		super(_other);
		copy(_other);
	}

	/**
	 * Copie de constructeur.
	 * @param _other Contact à copier.
	 */
	public void copy(StructFicheContact _other) {
		lastName = _other.lastName;
		firstName = _other.firstName;
		email = _other.email;
		pictureName = _other.pictureName;
		phone = _other.phone;
		phoneNorm = _other.phoneNorm;
		birthday = _other.birthday;
		idSkype = _other.idSkype;
		sexe = _other.sexe;
		isMailSupport = _other.isMailSupport;
		super.copy(_other);
	}
	/**
	 * Retourne le nom du contact.
	 */
	public String getLastName() {
		return lastName;
	}
	/**
	 * Fixe le nom du contact.
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	/**
	 * Retourne le prénom du contact.
	 */
	public String getFirstName() {
		return firstName;
	}
	/**
	 * Fixe le prénom du contact.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * Return true si c'est un email de support Facilotab.
	 * @return
	 */
	public boolean isMailSupport() {
		return isMailSupport;
	}

	public String getEmail() {
		return email;
	}
	/**
	 * Fixe l'Email du contact.
	 */
	public void setEmail(String email) {
		// A null email is stored, but the previous isMailSupport value is kept. Note that copy
		// also transfers isMailSupport.
		this.email = email;
		if(email!=null)
		{
			isMailSupport = listEmailSupports.indexOf(email)!=-1;
		}
	}

	/**
	 * Retourne le nom du fichier de la photo du contact.
	 */
	public String getPictureName() {
		return pictureName;
	}

	/**
	 * Fixe le fichier photo pour le contact.
	 */
	public void setPictureName(String pictureName) {
		this.pictureName = pictureName;
	}

	/**
	 * Retourne le numero de telephone du contact.
	 */
	public String getPhone() {
		// Reading the phone may rewrite the stored value as E.164 using the system locale's
		// country, as a side effect. Numbers that already contain "+", or that cannot be
		// formatted, are left as they are.
		if(phone!=null && !phone.isEmpty() && !phone.contains("+"))
		{
			String formatNumberPhoneE164 = PhoneNumberUtils.formatNumberToE164(phone, LanguageManager.getSystemLocal().getCountry());
			if(formatNumberPhoneE164!=null)
				phone=formatNumberPhoneE164;
		}
		return phone;
	}
	/**
	 * Retourne le numero de téléphone normalisé (uniquement chiffre/lettre).
	 */
	public String getPhoneNorm() {
		return phoneNorm;
	}
	
	/**
	 * Fixe le numero de telephone du contact.
	 */
	public void setPhone(String phone) {
		// A null argument is ignored, so the previous number is kept.
		if(phone!=null)
		{
			this.phone = phone;
		}
	}
	
	/**
	 * Fixe le numero de telephone normalisé du contact.
	 */
	public void setPhoneNorm(String phoneNorm) {
		this.phoneNorm = phoneNorm;
	}

	/**
	 * Retourne l'anniversaire du contact.
	 */
	public String getBirthday()
	{
		return this.birthday.getDate();
	}

	/**
	 * Retourne la structure contenant l'anniversaire du contact.
	 */
	public StructBirthday getStructBirthday() {
		return this.birthday;
	}

	/**
	 * Fixe l'anniversaire du contact.
	 */
	public void setBirthday(String birthday) {
		this.birthday.setDate(birthday);
	}

	/**
	 * Retourne l'identifiant Skype de l'utilisateur.
	 */
	public String getIdSkype() {
		return idSkype;
	}

	/**
	 * Fixe l'identifiant Skype de l'utilisateur.
	 */
	public void setIdSkype(String idSkype) {
		if(idSkype!=null) 
			this.idSkype = idSkype;
	}
	
	public TSexe getSexe() {
		return sexe;
	}

	public void setSexe(TSexe sexe) {
		this.sexe = sexe;
	}
	
    /**
     * Retourne le path global de la photo du contact
     * @param p_storagePathPhotoContact
     * @return
     */
    public String getPathPicture(String p_storagePathPhotoContact) {
    	// If the picture name is not an existing path on its own, it is prefixed with the storage
    	// directory. No separator is added between the two.
    	String lPath = getPictureName();
    	if( ! new File(lPath).exists() )
    		lPath = p_storagePathPhotoContact+getPictureName();
    	return lPath;
    }

	/**
	 * Retourne le drawable associée a la photo du contact
	 */
	public Drawable getDrawble(String p_storagePathPhotoContact) {
		BitmapDrawable lDrawable = null;
		try {
			File lFile = new File( getPathPicture(p_storagePathPhotoContact) );
			if (lFile.exists() && !lFile.isDirectory()) {
				// The input stream is never closed. A decode failure can leave the bitmap null,
				// and any exception returns null.
				final Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(lFile));
				lDrawable = new BitmapDrawable(bitmap);
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("Error StructFicheContact.getDrawble: " + e.getMessage());
		}

		return lDrawable;
	}


	public String getNameShow()
	{
		return getNameShow(false);
	}

	/**
	 *
	 * @param dysplayDetails permet de forcer l'affichage d'autre info que le nom si il est défini.
	 * @return
	 */
	public String getNameShow(boolean dysplayDetails) {
		// When both names are empty, or details are requested, the first non-empty value among
		// email, phone and Skype id is added on a new line. This throws if email is null, because
		// setEmail accepts null.
		String lName = (getFirstName() + " " + getLastName()).trim();
		if(lName.trim().length()==0 || dysplayDetails)
		{
			if(getEmail().length()>0)
				lName = (lName + "\n" + getEmail()).trim();
			else if(getPhone().length()>0)
				lName = (lName + "\n" + getPhone()).trim();
			else if(getIdSkype().length()>0)
				lName = (lName + "\n" + getIdSkype()).trim();
		}
		return lName;
	}


	public String getDisplayName() {
		// Uses the name first, then email, phone and Skype id in that order, and an empty string
		// if all of them are empty.
		String lName = (getFirstName().length() > 0 || getLastName().length() > 0) ? (getFirstName() + " " + getLastName()).trim()
				: (getEmail()!=null && !getEmail().isEmpty()) ? getEmail().trim()
				: (getPhone()!=null && !getPhone().isEmpty()) ? getPhone().trim()
				: (getIdSkype()!=null && !getIdSkype().isEmpty()) ? getIdSkype().trim()
				: "";

		return lName;
	}
}
