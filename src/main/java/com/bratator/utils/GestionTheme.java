/*
 * Restores the saved display theme: getThemeSave reads theme.txt through ManageDisk and
 * FileHelper, parses its text as an integer and maps it with TTheme.getThemeFromInt. TTheme gives
 * each theme a numeric code in three blocks, 0–18, 50–68 and 100–118, plus ttNull at -1. The dmla
 * block repeats the base order shifted by 50, and the dfa block repeats it shifted by 100. The
 * predicate methods classify a theme purely by these codes, so renumbering a constant changes what
 * they report and what a saved file maps back to.
 */
package com.bratator.utils;

import android.content.Context;

import com.bratator.utils.Storage.ManageDisk;

import java.io.File;

public class GestionTheme
{
    public final static String FOLDER_INFOS = "facilotab/";
    public final static String FILE_THEME = "theme.txt";

    /**
     * The file content must be the theme code alone, because Integer.valueOf accepts "51" but
     * rejects surrounding spaces or a trailing newline. A missing file, non-numeric content or any
     * other exception leaves ttNormal and logs the error. An unknown number also ends as ttNormal
     * through getThemeFromInt.
     */
    public static TTheme getThemeSave(Context context)
    {
        File file = ManageDisk.getFile(context, FILE_THEME, null, ManageDisk.TFolder.tfDefault);
        TTheme result = TTheme.ttNormal;
        try
        {
            if (file.exists())
            {
                result = TTheme.getThemeFromInt(Integer.valueOf(FileHelper.getDatasFile(file, context)));
            }
        } catch (Exception e) {
            GestionLog.logError("error GestionTheme.getThemeSave : " + e.getMessage());
        }
        return result;
    }
    public enum TTheme
    {
        /**
         * Base themes use codes 0 to 18. ttNull at -1 is never produced by getThemeFromInt.
         */
        ttNull(-1),
        ttNormal(0),
        ttHighContrast(1),
        ttADMR(2),
        ttBlackWhite(3),
        ttBlueYellow(4),
        ttBlackYellow(5),
        ttPurpleWhite(6),
        ttBlackGreen(7),
        ttBlueWhite(8),
        ttWhiteBlack(9),
        ttYellowBlue(10),
        ttYellowBlack(11),
        ttWhitePurple(12),
        ttGreenBlack(13),
        ttWhiteBlue(14),
        ttDark(15),
        ttDarkSemi(16),
        ttSeniorial(17),
        ttAlphacare(18),

        /**
         * The dmla variants take each base theme's code plus 50, in the same order, e.g.
         * ttBlackWhite 3 pairs with tt_BlackWhite_dmla 53.
         */
        tt_Normal_dmla(50),
        tt_HighContrast_dmla(51),
        tt_ADMR_dmla(52),
        tt_BlackWhite_dmla(53),
        tt_BlueYellow_dmla(54),
        tt_BlackYellow_dmla(55),
        tt_PurpleWhite_dmla(56),
        tt_BlackGreen_dmla(57),
        tt_BlueWhite_dmla(58),
        tt_WhiteBlack_dmla(59),
        tt_YellowBlue_dmla(60),
        tt_YellowBlack_dmla(61),
        tt_WhitePurple_dmla(62),
        tt_GreenBlack_dmla(63),
        tt_WhiteBlue_dmla(64),
        tt_Dark_dmla(65),
        tt_DarkSemi_dmla(66),
        tt_Seniorial_dmla(67),
        tt_Alphacare_dmla(68),

        /**
         * The dfa variants take the base code plus 100, so ttAlphacare 18 pairs with
         * tt_Alphacare_dfa 118.
         */
        tt_Normal_dfa(100),
        tt_HighContrast_dfa(101),
        tt_ADMR_dfa(102),
        tt_BlackWhite_dfa(103),
        tt_BlueYellow_dfa(104),
        tt_BlackYellow_dfa(105),
        tt_PurpleWhite_dfa(106),
        tt_BlackGreen_dfa(107),
        tt_BlueWhite_dfa(108),
        tt_WhiteBlack_dfa(109),
        tt_YellowBlue_dfa(110),
        tt_YellowBlack_dfa(111),
        tt_WhitePurple_dfa(112),
        tt_GreenBlack_dfa(113),
        tt_WhiteBlue_dfa(114),
        tt_Dark_dfa(115),
        tt_DarkSemi_dfa(116),
        tt_Seniorial_dfa(117),
        tt_Alphacare_dfa(118);
        /**
         * Numeric code read from the theme file and compared by the predicates. toInt exposes it,
         * and getThemeFromInt maps it back for every constant except ttNull.
         */
        private int value;
        private TTheme(int value)
        {
            this.value = value;
        }
        public int toInt()
        {
            return value;
        }
        /**
         * True for codes 50 through 66 inclusive, that is tt_Normal_dmla to tt_DarkSemi_dmla. Base
         * and dfa themes give false.
         */
        public boolean isFontDMLA()
        {
            return ((value >= 50) && (value <= 66));
        }
        /**
         * These are the ADMR, Seniorial and Alphacare themes and their dmla and dfa variants.
         */
        public boolean isThemeCusto()
        {
            // The nine codes are the base codes 2, 17 and 18, plus the same codes shifted by 50
            // and by 100.
            return ((value == 2) || (value == 17) || (value == 52) || (value == 67) || (value == 102) || (value == 117) ||  (value == 18) || (value == 68) || (value == 118));
        }
        /**
         * False only for codes 0, 2, 15 and 16 (Normal, ADMR, Dark, DarkSemi) and their dmla
         * counterparts 50, 52, 65 and 66. Every other code gives true, including ttNull and all
         * dfa codes.
         */
        public boolean isModeContraste()
        {
            return ((value != 0) && (value != 50) && (value != 2) && (value != 52) && (value != 15) && (value != 16) && (value != 65) && (value != 66));
        }
        /**
         * True for the twelve two-color themes, codes 3 to 14 (ttBlackWhite to ttWhiteBlue), and
         * for their dmla codes 53 to 64. The dfa codes 103 to 114 give false.
         */
        public boolean isModeTwoColors()
        {
            return ((value >= 3) && (value <= 14)) || ((value >= 53) && (value <= 64));
        }
        /**
         * Maps a stored code back to its constant with one explicit case per code, so a new
         * constant also needs a case here. There is no default branch: any unlisted value, such as
         * -1, 19 or 200, keeps the initial ttNormal.
         */
        public static TTheme getThemeFromInt(int value)
        {
            TTheme result = TTheme.ttNormal;
            switch (value)
            {
                case 0:
                    result = ttNormal;
                    break;
                case 1:
                    result = ttHighContrast;
                    break;
                case 2:
                    result = ttADMR;
                    break;
                case 3:
                    result = ttBlackWhite;
                    break;
                case 4:
                    result = ttBlueYellow;
                    break;
                case 5:
                    result = ttBlackYellow;
                    break;
                case 6:
                    result = ttPurpleWhite;
                    break;
                case 7:
                    result = ttBlackGreen;
                    break;
                case 8:
                    result = ttBlueWhite;
                    break;
                case 9:
                    result = ttWhiteBlack;
                    break;
                case 10:
                    result = ttYellowBlue;
                    break;
                case 11:
                    result = ttYellowBlack;
                    break;
                case 12:
                    result = ttWhitePurple;
                    break;
                case 13:
                    result = ttGreenBlack;
                    break;
                case 14:
                    result = ttWhiteBlue;
                    break;
                case 15:
                    result = ttDark;
                    break;
                case 16:
                    result = ttDarkSemi;
                    break;
                case 17:
                    result = ttSeniorial;
                    break;
                case 18:
                    result = ttAlphacare;
                    break;
                //fonts dmla
                case 50:
                    result = tt_Normal_dmla;
                    break;
                case 51:
                    result = tt_HighContrast_dmla;
                    break;
                case 52:
                    result = tt_ADMR_dmla;
                    break;
                case 53:
                    result = tt_BlackWhite_dmla;
                    break;
                case 54:
                    result = tt_BlueYellow_dmla;
                    break;
                case 55:
                    result = tt_BlackYellow_dmla;
                    break;
                case 56:
                    result = tt_PurpleWhite_dmla;
                    break;
                case 57:
                    result = tt_BlackGreen_dmla;
                    break;
                case 58:
                    result = tt_BlueWhite_dmla;
                    break;
                case 59:
                    result = tt_WhiteBlack_dmla;
                    break;
                case 60:
                    result = tt_YellowBlue_dmla;
                    break;
                case 61:
                    result = tt_YellowBlack_dmla;
                    break;
                case 62:
                    result = tt_WhitePurple_dmla;
                    break;
                case 63:
                    result = tt_GreenBlack_dmla;
                    break;
                case 64:
                    result = tt_WhiteBlue_dmla;
                    break;
                case 65:
                    result = tt_Dark_dmla;
                    break;
                case 66:
                    result = tt_DarkSemi_dmla;
                    break;
                case 67:
                    result = tt_Seniorial_dmla;
                    break;
                case 68:
                    result = tt_Alphacare_dmla;
                    break;
                //fonts DFA
                case 100:
                    result = tt_Normal_dfa;
                    break;
                case 101:
                    result = tt_HighContrast_dfa;
                    break;
                case 102:
                    result = tt_ADMR_dfa;
                    break;
                case 103:
                    result = tt_BlackWhite_dfa;
                    break;
                case 104:
                    result = tt_BlueYellow_dfa;
                    break;
                case 105:
                    result = tt_BlackYellow_dfa;
                    break;
                case 106:
                    result = tt_PurpleWhite_dfa;
                    break;
                case 107:
                    result = tt_BlackGreen_dfa;
                    break;
                case 108:
                    result = tt_BlueWhite_dfa;
                    break;
                case 109:
                    result = tt_WhiteBlack_dfa;
                    break;
                case 110:
                    result = tt_YellowBlue_dfa;
                    break;
                case 111:
                    result = tt_YellowBlack_dfa;
                    break;
                case 112:
                    result = tt_WhitePurple_dfa;
                    break;
                case 113:
                    result = tt_GreenBlack_dfa;
                    break;
                case 114:
                    result = tt_WhiteBlue_dfa;
                    break;
                case 115:
                    result = tt_Dark_dfa;
                    break;
                case 116:
                    result = tt_DarkSemi_dfa;
                    break;
                case 117:
                    result = tt_Seniorial_dfa;
                    break;
                case 118:
                    result = tt_Alphacare_dfa;
                    break;
            }
            return result;
        }
    }
}
