/*
 * Static text helpers: capitalization, email and URL domain extraction, phone number normalization
 * through libphonenumber, numeric-parse checks, MD5 hex digests, simple HTML detection and a span
 * wrapper for ellipsized display. The methods share no mutable state and can be called in any
 * order. getDomaineBase builds on getDomaine, and isSameDomaineBase builds on getDomaineBase, so
 * changing getDomaine's prefix stripping affects both. Several failures are logged through
 * GestionLog and turned into a fallback value instead of being thrown.
 */
package com.bratator.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.webkit.URLUtil;

import com.bratator.utils.components.TrimmedTextView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class GestionString
{
    /**
     * Capitalizes the first character and every character that follows a whitespace character,
     * leaving the rest unchanged, so "le petit chat\nnoir" becomes "Le Petit Chat\nNoir". The
     * value must be non-null and hold at least one character, because array[0] is read without a
     * check.
     */
    public static String upperCaseAllFirst(String value) {
        char[] array = value.toCharArray();
        // Met la première lettre en majuscule
        array[0] = Character.toUpperCase(array[0]);
        // Parcoure les caractères de la chaîne
        for (int i = 1; i < array.length; i++) {
            // Si le caractère précédent était un espace ou un retour à la ligne
            if (Character.isWhitespace(array[i-1])) {
                // Met la lettre en majuscule
                array[i] = Character.toUpperCase(array[i]);
            }
        }
        // Retourne la nouvelle chaîne
        return new String(array);
    }
    /**
     * Only the first character is changed. Null gives null, and a non-null value must hold at
     * least one character.
     */
    public static String upperCaseFirst(String value) {
        if (value != null) {
            // Convertit la chaîne en tableau de caractères
            char[] array = value.toCharArray();
            // Met la première lettre en majuscule
            array[0] = Character.toUpperCase(array[0]);
            // Retourne la nouvelle chaîne
            return new String(array);
        }
        else
        {
            return null;
        }
    }
    public static final String EMAIL_DEST_UNKNOWN = "no_reply@unknown.com";
    public static String normAddressMail(String emailAddress)
    {
        // Transforme "nom@domaine.ext" en "nom_domaine"
        try
        {
            if (emailAddress.contains("@"))
            {
                String[] arrayAddress = emailAddress.split(Pattern.quote("@"));
                String[] arrayAddress2 = arrayAddress[1].split(Pattern.quote("."));
                String result = arrayAddress[0].toLowerCase()+"_"+arrayAddress2[0].toLowerCase();
                return result;
            }
            else
            {
                return "";
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("error normAddressMail : "+e.getMessage());
            return emailAddress;
        }
    }
    /**
     * True only when the whole string parses as a decimal int. Null, padded text such as " 12",
     * and values outside the int range such as "2147483648" give false.
     */
    public static boolean tryStrToInt(String value)
    {
        try
        {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }
    /**
     * Same check for long, so "2147483648" passes here while tryStrToInt rejects it.
     */
    public static boolean tryStrToLong(String value)
    {
        try
        {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }
    public static String getEmailDomain(String emailAddress)
    {
        return emailAddress.substring(emailAddress.indexOf("@") + 1);
    }
    public static String getUrlDomaine(String address)
    {
        try
        {
            URL emailUrl = new URL(address);
            address = emailUrl.getHost();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            GestionLog.logError("error getUrlDomaine MalformedURLException: "+address);
            try
            {
                if (address.contains("://"))
                {
                    address = address.substring(address.indexOf("://") + 3);
                }
                if (address.contains("/"))
                {
                    address = address.substring(0, address.indexOf("/"));
                }

            } catch (Exception ee) {
            }
        }
        if (address.indexOf("m.") == 0)
        {
            address = address.substring(2);
        }
        else if (address.indexOf("www.") == 0)
        {
            address = address.substring(address.indexOf("www.") + 4);
        }
        return address;
    }
    /**
     * A calling code such as "33" selects its libphonenumber region, so a national number written
     * with a leading 0 parses and comes back in E.164 form as "+33" followed by the digits without
     * the 0. phoneCodeCountry must be a decimal integer string, since Integer.parseInt runs
     * outside the try.
     */
    public static String parseContact(String contact, String phoneCodeCountry)
    {
        //on tente de simplifier le numéro de téléphone :
        PhoneNumberUtil libPhone = PhoneNumberUtil.getInstance();
        String countryCode = libPhone.getRegionCodeForCountryCode(Integer.parseInt(phoneCodeCountry));
        boolean isValid = false;
        Phonenumber.PhoneNumber phoneNumber = null;
        // A parse failure or a null pointer leaves isValid false, and so does a number
        // libphonenumber judges invalid. In each of these cases null is returned instead of a
        // formatted number.
        try
        {
            phoneNumber = libPhone.parse(contact, countryCode);
            isValid = libPhone.isValidNumber(phoneNumber);
            libPhone.getNumberType(phoneNumber);
        }
        catch (NumberParseException e)
        {
            GestionLog.logError("error parseContact NumberParseException : "+e.getMessage());
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            GestionLog.logError("error parseContact NullPointerException : "+e.getMessage());
            e.printStackTrace();
        }
        return isValid ? libPhone.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
    }
    /**
     * Turns "\n" and "\r\n" line endings into "<br>" for HTML display, so "a\r\nb" gives "a<br>b".
     * A lone "\r" is kept, and null gives an empty string.
     */
    public static String replaceNewlinesWithBreaks(String value)
    {
        if (value != null)
        {
            return value.replaceAll("(?:\n|\r\n)", "<br>");
        }
        else
        {
            return "";
        }
    }
    public static String getDomaine(String address)
    {
        try
        {
            URL emailUrl = new URL(address);
            address = emailUrl.getHost();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            GestionLog.logError("error getDomaine MalformedURLException: "+address);
            //url sans protocole...
            try
            {
                if (address.contains("://"))
                {
                    address = address.substring(address.indexOf("://") + 3);
                }
                if (address.contains("/"))
                {
                    address = address.substring(0, address.indexOf("/"));
                }

            } catch (Exception ee) {
            }
        }
        if (address.indexOf("m.") == 0)
        {
            address = address.substring(2);
        }
        else if (address.indexOf("www.") == 0)
        {
            address = address.substring(address.indexOf("www.") + 4);
        }
        return address;
    }
    public static boolean isValidStructUrl(String url)
    {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) || URLUtil.isFileUrl(url);
    }
    /**
     * Every character other than ASCII letters, digits, "." and "-" becomes "_", one for one, so
     * "mon fichier(1).pdf" gives "mon_fichier_1_.pdf".
     */
    public static String normalizeFileName(String fileName)
    {
        String regExp = "[^a-zA-Z0-9\\.\\-]";
        return fileName.replaceAll(regExp,"_");
    }
    public static String getDomaineBase(String address)
    {
        String result = getDomaine(address);
        String[] arrayDomaine = result.split(Pattern.quote("."));
        if (arrayDomaine.length > 2)
        {
            result = arrayDomaine[arrayDomaine.length - 2] + "." + arrayDomaine[arrayDomaine.length - 1];
        }
        return result;
    }
    public static boolean isSameDomaineBase(String domaine1, String domaine2)
    {
        boolean result = false;
        try
        {
            result = getDomaineBase(domaine1).equals(getDomaineBase(domaine2));
        }
        catch (Exception e)
        {
            GestionLog.logError("isSameDomaineBase : "+e.getMessage());
        }
        return result;
    }
    public static String getUrlBase(String address)
    {
        try
        {
            URL emailUrl = new URL(address);
            address = emailUrl.getProtocol() +"://";
            address = address +emailUrl.getHost();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            GestionLog.logError("error getUrlBase MalformedURLException: "+address);
        }
        return address;
    }
    /**
     * Hashes the bytes from s.getBytes with MD5 and returns 32 lowercase hex characters, two for
     * each byte of the 16-byte digest. Null is returned only when the runtime has no MD5
     * algorithm.
     */
    public static String md5(String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF turns a negative byte such as -16 into 240 ("f0"). Values
                // below 16 give a single hex digit, so the loop pads them, e.g. 10 becomes "0a".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }
            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Detects markup by plain case-sensitive substring search for "<span ", "<font ", "<br>" or
     * "<html>". Text containing only "<BR>" or "<br/>" does not count, and null gives false.
     */
    public static boolean isTextFormatHtml(String texte)
    {
        boolean result = false;
        if (texte != null)
        {
            result = (texte.contains("<span ") ||
                    texte.contains("<font ") ||
                    texte.contains("<br>") ||
                    texte.contains("<html>"));
        }
        return result;
    }
    /**
     * Wraps the text in a SpannableString with TrimmedTextView.EllipsizeRange.ELLIPSIS_AT_END
     * spanning its full length. SPAN_INCLUSIVE_EXCLUSIVE makes the span grow when text is inserted
     * at its start but not at its end.
     */
    public static CharSequence ellipsizeText(String text)
    {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(TrimmedTextView.EllipsizeRange.ELLIPSIS_AT_END, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
