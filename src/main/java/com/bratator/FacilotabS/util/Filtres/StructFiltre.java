/*
 * Holds the settings of a media filter: active and favourites flags, a file type, a date range
 * type with start and end values, and a list of app entries. save and load pass the object itself
 * to its own ParserXMLFiltres, which writes or reads every field. The nested enums carry the
 * integer codes used in the file, and their converters fall back to the first constant for an
 * unknown code.
 */
package com.bratator.FacilotabS.util.Filtres;

import java.util.ArrayList;
import java.util.List;

public class StructFiltre {
    ParserXMLFiltres PXMLF = new ParserXMLFiltres();
    public enum TypeFile {
        PHOTO(1),
        VIDEO(2),
        ALL(3);

        private final int value;

        TypeFile(int opt) {
            value = opt;
        }

        public int toInt() { return value; }

        /**
         * Unknown codes, including -1 from an unreadable value, give PHOTO.
         */
        public static TypeFile getTypeFileFromInt(int i){
            TypeFile ret = PHOTO;
            switch (i) {
                case 1: ret = PHOTO; break;
                case 2: ret = VIDEO; break;
                case 3: ret = ALL; break;
            }
            return ret;
        }
    }

    public enum TypeDate {
        WEEK(1),
        MONTH(2),
        ALL(3);

        private final int value;

        TypeDate(int opt) {
            value = opt;
        }

        public int toInt() { return value; }

        /**
         * Unknown codes give WEEK, although a new filter starts with ALL.
         */
        public static TypeDate getTypeDateFromInt(int i){
            TypeDate ret = WEEK;
            switch (i) {
                case 1: ret = WEEK; break;
                case 2: ret = MONTH; break;
                case 3: ret = ALL; break;
            }
            return ret;
        }
    }

    boolean actif = false;
    boolean favoris = false;
    TypeFile mtypeFile = TypeFile.PHOTO;
    boolean filtreTypeApp = false;
    /**
     * load appends to this list rather than replacing it.
     */
    List<TypeApp> listTypeApp = new ArrayList<TypeApp>();


    TypeDate mtypeDate = TypeDate.ALL;
    /**
     * Boxed Longs filled through long setters; a new filter starts at 0 for both.
     */
    Long dateStart = 0l;
    Long dateEnd = 0l;

    private boolean refresh = true;


    public boolean isActif() {
        return actif;
    }

    public void setActif(boolean actif) {
        this.actif = actif;
    }

    public boolean isFavoris() {
        return favoris;
    }

    public void setFavoris(boolean favoris) {
        this.favoris = favoris;
    }

    public TypeFile getMtypeFile() {
        return mtypeFile;
    }

    public void setMtypeFile(TypeFile mtypeFile) {
        this.mtypeFile = mtypeFile;
    }

    public boolean isFiltreTypeApp() {
        return filtreTypeApp;
    }

    public void setFiltreTypeApp(boolean filtreTypeApp) {
        this.filtreTypeApp = filtreTypeApp;
    }

    public List<TypeApp> getListTypeApp() {
        return listTypeApp;
    }

    /**
     * Merges by package name instead of replacing the list: entries whose package is absent from
     * the new list are dropped, matching entries keep their own state, and only new packages are
     * added. Example: current [a, b] with new [b, c] leaves [b (old entry), c].
     */
    public void setListTypeApp(List<TypeApp> listTypeApp) {
        for (int i = 0; i<this.listTypeApp.size(); i++) {
            if (compareTypeApp(listTypeApp, this.listTypeApp.get(i).getPackageName())) {
                this.listTypeApp.remove(this.listTypeApp.get(i));
                // Removing shifts later entries down, so the index steps back to check the entry
                // now at i.
                i--;
            }
        }

        for (int i = 0; i<listTypeApp.size(); i++) {
            if (compareTypeApp(this.listTypeApp, listTypeApp.get(i).getPackageName())) {
                this.listTypeApp.add(listTypeApp.get(i));
            }
        }
    }

    /**
     * compare a package name with liste
     * @param list
     * @param package_name
     * @return true si le package name nest pas dans la list false si dispo
     */
    private boolean compareTypeApp(List<TypeApp> list, String package_name) {
        // Returns true when no entry carries this package name, false on the first match.
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).getPackageName().equals(package_name))
                return false;
        }
        return true;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public TypeDate getMTypeDate() {
        return mtypeDate;
    }

    public void setMtypeDate(TypeDate mtypeDate) {
        this.mtypeDate = mtypeDate;
    }

    public Long getDateStart() {
        return dateStart;
    }

    public void setDateStart(long dateStart) {
        this.dateStart = dateStart;
    }

    public Long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    public boolean save(String path) {
        return PXMLF.saveFiltre(this, path);
    }

    public boolean load(String path) {
        return PXMLF.loadFiltre(this, path);
    }
}
