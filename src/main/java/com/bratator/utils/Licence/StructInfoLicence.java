/*
 * Holds one licence: an activation kind, activation and expiry times, owner name and email, and
 * two transfer flags. Licences are stored as a pipe-separated text line that getDatasForSave
 * writes and the String constructor reads back through parseDatas, so both must keep the same
 * field order. The TActivation enum maps stored numeric ids to activation kinds and groups them
 * into families such as subscription, pro, games and printer. is_activated and getNbDayExpiration
 * combine these kinds with the expiry time to tell whether, and for how long, a licence is valid.
 */
package com.bratator.utils.Licence;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class StructInfoLicence {

	/**
	 * Each constant carries the numeric id written to storage, and getActivation is the reverse
	 * lookup, so a new constant also needs a case there.
	 */
	public enum TActivation
	{
		taNull(0),

		taDefimo(1),
		taReflexo(2),
		taFamiliduo(3),

		taGomoku(4),
		taImagier(5),
		taMotsCoupes(6),
		taSolitaire(7),
		taPoemeTrou(8),
		taProverbeCoupe(9),

		taGQRegion(10),
		taGQDepart(11),
		taGQGastro(12),
		taGQHist(13),

		taStandard(50),
		taPro(53),
		taDemo(52),
		taAboStandard(51),
		taAboPro(54),

		taPrinter(70),
		taUnknown(-1),

		taCompV6(71),
		taCompV6Pro(72);

		private TActivation(final int v){ idAppDef = v; }
		public int ToInt(){ return idAppDef; }
		/**
		 * Demo (52) counts as a subscription alongside 51 and 54.
		 */
		public boolean isAbo()
		{
			return (idAppDef == 51 || idAppDef == 54 || idAppDef == 52);
		}
		public boolean isDemo()
		{
			return idAppDef == 52;
		}
		public boolean isPro()
		{
			return idAppDef == 53 || idAppDef == 54;
		}
		/**
		 * Ids 1 to 13 inclusive.
		 */
		public boolean isGames()
		{
			return (idAppDef > 0 && idAppDef < 14);
		}
		public boolean isActivePrinter()
		{
			return (idAppDef == 70 || idAppDef == 53 || idAppDef == 54);
		}

		public boolean isActivationTab()
		{
			return (idAppDef == 50 || idAppDef == 51 || idAppDef == 52 || idAppDef == 53 || idAppDef == 54);
		}

		/**
		 * Any subscription also unlocks this, and through isAbo that includes demo.
		 */
		public boolean isActiveCompV6()
		{
			return (idAppDef == 71 || idAppDef == 72 || isAbo() );
		}

		/**
		 * Unlisted ids, including 0, give taUnknown rather than taNull, so a licence saved as
		 * taNull reloads as taUnknown.
		 */
		public static TActivation getActivation(int idApp)
		{
			TActivation retour = taUnknown;

			switch (idApp)
			{
				case 1: retour = taDefimo; break;
				case 2: retour = taReflexo; break;
				case 3: retour = taFamiliduo; break;

				case 4: retour = taGomoku; break;
				case 5: retour = taImagier; break;
				case 6: retour = taMotsCoupes; break;
				case 7: retour = taSolitaire; break;
				case 8: retour = taPoemeTrou; break;
				case 9: retour = taProverbeCoupe; break;

				case 10: retour = taGQRegion; break;
				case 11: retour = taGQDepart; break;
				case 12: retour = taGQGastro; break;
				case 13: retour = taGQHist; break;

				case 50: retour = taStandard; break;
				case 51: retour = taAboStandard; break;
				case 52: retour = taDemo; break;
				case 53: retour = taPro; break;
				case 54: retour = taAboPro; break;

				case 70: retour = taPrinter; break;

				case 71: retour = taCompV6; break;
				case 72: retour = taCompV6Pro; break;

			}
			return retour;
		}

		/**
		 * Always returns a one-element list holding the pro or the standard variant.
		 */
		public static List<TActivation> getListComp(boolean isPro)
		{
			List<TActivation> retour = new ArrayList<>();
			retour.add(isPro ? taCompV6Pro : taCompV6);
			return retour;
		}

		private int idAppDef;
	}

	private final String SEP_DATA = "|";

	private TActivation tActivation;
	/**
	 * Compared against GestionDate.getTimeToday(). -1 means unset, and for the expiry time it
	 * means the licence never expires.
	 */
	private long date_activation;
	private long date_expiration;

	private String name;
	private String email;

	private boolean can_transfert;
	private boolean is_transfered;

	public StructInfoLicence()
	{
		this.tActivation = TActivation.taNull;
		this.date_activation = -1;
		this.date_expiration = -1;

		this.name = "";
		this.email = "";

		this.can_transfert = false;
		this.is_transfered = false;
	}

	/**
	 * Starts from the same defaults as the empty constructor, so any field that is missing from
	 * datas or fails to parse keeps its default.
	 */
	public StructInfoLicence(String datas)
	{
		this.tActivation = TActivation.taNull;
		this.date_activation = -1;
		this.date_expiration = -1;

		this.name = "";
		this.email = "";

		this.can_transfert = false;
		this.is_transfered = false;

		parseDatas(datas);
	}

	@Override
	public String toString()
	{
		return "[" + tActivation + ";" + date_activation + ";" + date_expiration + ";" + name + ";" + email + ";" + can_transfert + ";" + is_transfered + "]";
	}

	/**
	 * Copies only the activation kind and the two times; name, email and the transfer flags stay
	 * as they were.
	 */
	public void copy(StructInfoLicence newObj)
	{
		this.tActivation = newObj.tActivation;
		this.date_activation = newObj.date_activation;
		this.date_expiration = newObj.date_expiration;
	}
	

	/////////////////////////////////////////////
	// Getter / Setter

	public TActivation gettActivation()
	{
		return this.tActivation;
	}
	public void settActivation(TActivation tActivation)
	{
		this.tActivation = tActivation;
	}

	//////////////////////
	public long getDate_activation()
	{
		return this.date_activation;
	} 
	public void setDate_activation(long temps)
	{
		this.date_activation = temps;
	}

	//////////////////////
	public long getDate_expiration()
	{
		return this.date_expiration;
	}
	public void setDate_expiration(long temps)
	{
		this.date_expiration = temps;
	}
	
	//////////////////////
	public String getName()
	{
		return this.name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	//////////////////////
	public String getEmail()
	{
		return this.email;
	}
	public void setEmail(String email)
	{
		this.email = (email == null ? "" : email);
	}

	//////////////////////
	public boolean isCan_transfert()
	{
		return this.can_transfert;
	}
	public void setCan_transfert(boolean can_transfert)
	{
		this.can_transfert = can_transfert;
	}

	//////////////////////
	public boolean is_transfered()
	{
		return this.is_transfered;
	}
	
	//////////////////////
	public boolean is_activated()
	{
		// type d'activation valide (ni imprimante, ni nul, ni inconnu) et pas expiré
		return ((tActivation != TActivation.taPrinter && tActivation != TActivation.taNull && tActivation != TActivation.taUnknown) &&
				(date_expiration == -1 || date_expiration >= GestionDate.getTimeToday()));
	}

	/**
	 * Counts the days left including today: the millisecond gap is truncated to whole days and 1
	 * is added. For example, 36 hours left gives 1 + 1 = 2, and an expiry equal to now gives 1. A
	 * result of -1 means there is no expiry or the licence has already expired.
	 */
	public int getNbDayExpiration()
	{
		int retour = -1;
		if(date_expiration != -1 && date_expiration >= GestionDate.getTimeToday())
		{
			long diff = (date_expiration - GestionDate.getTimeToday());
			retour = (int) (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1);
		}
		return retour;
	}

	public void setIs_transfered(boolean is_transfered)
	{
		this.is_transfered = is_transfered;
	}

	/////////////////////////////////////////////
	// Fonctions

	public String getDatasForSave()
	{
		// Field order is activation id, activation time, expiry time, name, email, then the two
		// flags written as 1 or 0.
		return 	"" + tActivation.ToInt() + SEP_DATA + date_activation + SEP_DATA + date_expiration + SEP_DATA +
				name + SEP_DATA + email + SEP_DATA + (can_transfert ? "1" : "0") + SEP_DATA + (is_transfered ? "1" : "0");
	}

	private void parseDatas(String datas)
	{
		if(datas != null)
		{
			try
			{
				// Pattern.quote is needed because | is regex alternation, and a raw split would
				// cut between every character.
				final String[] tabValeurs = datas.split(Pattern.quote(SEP_DATA));

				// Fewer than three fields leaves every default in place; name, email and the flags
				// are optional, so shorter lines still load.
				if(tabValeurs.length >= 3)
				{
					// A non-numeric field throws NumberFormatException, which is caught below, and
					// fields assigned before it keep their parsed values.
					this.tActivation = TActivation.getActivation(Integer.valueOf(tabValeurs[0]));

					this.date_activation = Long.valueOf(tabValeurs[1]);
					this.date_expiration = Long.valueOf(tabValeurs[2]);

					if(tabValeurs.length > 3)
						this.name = tabValeurs[3];

					if(tabValeurs.length > 4)
						this.email = tabValeurs[4];

					if(tabValeurs.length > 5)
						this.can_transfert = tabValeurs[5].equals("1");

					if(tabValeurs.length > 6)
						this.is_transfered = tabValeurs[6].equals("1");

				}
			}
			catch (Exception ex)
			{
				// erreur
				GestionLog.logError("StructInfoLicence.parseDatas : " + ex.getMessage());
			}
		}
	}
	
	public final static int LAST_VERSION_UPGRADE = 6;
}
