/*
 * Pairs a locale with whether the app supports it and orders entries for display. Supported
 * entries come before unsupported ones, French comes first inside each group, and the rest are
 * ordered by each language's name in that language, using a collator for the default locale.
 * Equality compares only locale strings and ignores the flag.
 */
package com.bratator.utils.language;

import java.text.Collator;
import java.util.Locale;

public class StructLanguage implements Comparable<StructLanguage> {
    private Collator collator = Collator.getInstance();
    private Locale locale = null;
    private boolean isManagedFacilotab = false;

    public StructLanguage(Locale locale, boolean isManagedFacilotab){
        this.locale = locale;
        this.isManagedFacilotab = isManagedFacilotab;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;

        // Any StructLanguage subclass is accepted as well.
        if(!StructLanguage.class.isAssignableFrom(obj.getClass())){
            return false;
        }

        StructLanguage other = (StructLanguage) obj;
        if( locale.toString().equals(other.locale.toString())) {
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(StructLanguage other) {
        if((isManagedFacilotab && other.isManagedFacilotab) || (!isManagedFacilotab && !other.isManagedFacilotab)){
            // French ranks first within its group; when both sides are French they are compared
            // by name like the others.
            if(locale.getLanguage().equals("fr") && !other.locale.getLanguage().equals("fr")){
                return -1;
            }else if(other.locale.getLanguage().equals("fr") && !locale.getLanguage().equals("fr")){
                return 1;
            }else {
                // Names are native, so German ("Deutsch") sorts before English ("English"). Two
                // regions of the same language compare as 0, because only the language name is
                // compared.
                return collator.compare(locale.getDisplayLanguage(locale), other.locale.getDisplayLanguage(other.locale));
            }
        }else if(isManagedFacilotab){
            return -1;
        }

        return 1;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isManagedFacilotab() {
        return isManagedFacilotab;
    }
}
