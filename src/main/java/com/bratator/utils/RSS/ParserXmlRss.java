/*
 * Reads an RSS or Atom XML stream into a StructInfoRss and its StructInfoItemRss entries in one
 * forward pass of an XmlPullParser. readerXML first moves the buffered stream to the first '<' and
 * picks a character encoding. It then walks start, end and text events: a first switch turns tag
 * names into integer codes, and a second switch acts on those codes. A siteInfo flag sends values
 * either to the feed-level structure or to the item being built, while isContentFlag and
 * isAuthorFlag carry a start tag's meaning over to the text events after it. retrieveContentMedia,
 * getValideDate and getTextFromHtml are helpers that this loop calls for images, dates and HTML
 * descriptions.
 */
package com.bratator.utils.RSS;

import android.util.Xml;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import org.xmlpull.v1.XmlPullParser;

public class ParserXmlRss {

    // codes des balises lues
    private static final int ITEM_I = 0; // => new StructInfoItemRss
    /**
     * ITEM_I is the RSS item tag and ITEM_E the Atom entry tag, and both are handled alike. These
     * codes are private and read only by the two switches in readerXML, so they just need to stay
     * distinct.
     */
    private static final int ITEM_E = 1; // => new StructInfoItemRss
    private static final int PUB_DATE_MODIFIED = 2; // => set dateMaj Item
    private static final int PUB_DATE_CREATED = 3; // => set dateMaj Item
    /**
     * Outside an item, PUBDATE, LASTBUILDDATE, PUBLISHED and UPDATED set the feed date; inside one
     * they set the item date. MODIFIED and CREATED are used only inside items.
     */
    private static final int PUB_DATE_PUBDATE = 4; // => set last dateMaj
    private static final int PUB_DATE_LASTBUILDDATE = 5; // => set last
    // dateMaj
    private static final int PUB_DATE_PUBLISHED = 6; // => set dateMaj Item
    private static final int PUB_DATE_UPDATED = 7; // => set dateMaj Item
    private static final int TITLE = 8; // => set title
    private static final int ID_ID = 9; // => set Idrss
    private static final int ID_IDENTIFIER = 10; // => set Idrss
    private static final int ID_GUID = 11; // => set Idrss
    private static final int LINK = 12; // => set link
    private static final int DESCRIPTION_DESC = 13; // => set description
    private static final int DESCRIPTION_CONTENT = 14; // => set description
    private static final int AUTHOR_CREATOR = 15; // => set author
    private static final int AUTHOR_NAME = 16; // => set author
    private static final int AUTHOR_AUTHOR = 17; // => set author
    private static final int MEDIA_THUMBNAIL = 18; // => set media item
    private static final int MEDIA_ENCLOSURE = 19; // => set media item

    /**
     * The first switch compares only parser.getName(). The dc and media prefixes are tested
     * afterwards with getPrefix, so the name content reaches the same case whether or not it
     * carries the media prefix.
     */
    private static final String ITEM_1 = "item";
    private static final String ITEM_2 = "entry";
    private static final String PUB_DATE_1 = "pubDate";
    private static final String PUB_DATE_2 = "lastBuildDate";
    private static final String PUB_DATE_3 = "published";
    private static final String PUB_DATE_4 = "updated";
    private static final String PUB_DATE_5 = "modified";
    private static final String PUB_DATE_6 = "created";
    private static final String TITLE_1 = "title";
    private static final String DESCRIPTION_1 = "description";
    private static final String DESCRIPTION_2 = "content";
    private static final String LINK_1 = "link";
    private static final String ID_1 = "id";
    private static final String ID_2 = "identifier";
    private static final String ID_3 = "guid";
    private static final String AUTHOR_1 = "creator";
    private static final String AUTHOR_2 = "name";
    private static final String AUTHOR_3 = "author";
    /**
     * MEDIA_1 is compared with a tag prefix, not with a tag name; MEDIA_3 is never compared at
     * all.
     */
    private static final String MEDIA_1 = "media";
    private static final String MEDIA_2 = "enclosure";
    private static final String MEDIA_3 = "thumbnail";

    // les attributs des balises
    private static final String ATT_TYPE_1 = "type";
    /**
     * Wherever an address is read from attributes, url, href and uri are tried in that order.
     */
    private static final String ATT_URL_1 = "url";
    private static final String ATT_URL_2 = "href";
    private static final String ATT_URL_3 = "uri";
    private static final String ATT_PERMALINK = "isPermaLink";

    // format utilisé pour la lecture du flux xml
    private static final String FORMAT_ENCODE = "UTF-8";

    /**
     * lecture des données d'un flux xml utilise Xml.newPullParser()
     *
     * @param inputStream:  flux des données
     * @param infosNewsRss: structure d'information où peuvent être stocker les données Xml
     * @return : renvoie true si la lecture et stockage dans infosNewsRss s'est bien passé
     */
    public static boolean readerXML(InputStream inputStream, StructInfoRss infosNewsRss) {

        // Stays false unless the event loop reaches the end of the document; any exception on the
        // way leaves it false.
        boolean flagReturn = false;

        if (inputStream == null)
            return false;

        try {

            // The BufferedInputStream supplies mark and reset, which both the header skip and the
            // encoding sniff below need in order to push bytes back.
            BufferedInputStream buffer = new BufferedInputStream(inputStream);

            // se positionner sur la balise qui contient les données XMl
            // ignore les données avant de commencer la lecture - entete
            buffer.mark(1);
            // Every byte before the first '<' is dropped, such as a byte-order mark or leading
            // whitespace. The mark(1) before each read lets reset() step back one byte, so the
            // parser still gets the '<' itself. An empty stream ends the loop at -1.
            int read = buffer.read();
            while (read != -1 && (char) read != '<') {
                buffer.mark(1);
                read = buffer.read();
            }
            buffer.reset();

            // definition du format de l'encodage du flux Xml
            // priorite 1 infoRss, priorite 2 flux, priorité 3 UTF_8
            String formatEncodage = infosNewsRss.getEncoding();
            // Encoding priority: a value already set on infosNewsRss wins, then the XML
            // declaration, then UTF-8.
            if (formatEncodage == null) {
                // default encoding UTF-8
                formatEncodage = FORMAT_ENCODE;
                // get encoding from xml file
                buffer.mark(1);
                // read entire header xxxx
                char c = (char) buffer.read();

                // Collects the first tag up to its '>' or 300 characters, casting each byte
                // straight to char. At end of stream read() returns -1, which never matches '>',
                // so the length cap is what stops the loop.
                StringBuilder sb = new StringBuilder();
                sb.append(String.valueOf(c));
                // critere de fin '>' ou taille de tag anormale < 300
                // caractere
                while (c != '>' && sb.length() < 300) {
                    c = (char) buffer.read();
                    sb.append(String.valueOf(c));
                }
                buffer.reset();

                // For <?xml version="1.0" encoding="ISO-8859-1"?>, posEncod points at encoding="
                // and posEndEncod at "?>. The substring from posEncod + 10 therefore yields
                // ISO-8859-1. If either marker is missing, UTF-8 stays.
                int posEncod = sb.indexOf("encoding=\"");
                int posEndEncod = sb.indexOf("\"?>");

                // si la balise est trouvee => formatEncodage est specifie
                if (posEncod > 0 && posEndEncod > posEncod) {
                    // 'encoding="'.length() = 10
                    formatEncodage = sb.substring(posEncod + 10, posEndEncod);

                }

            }

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(buffer, formatEncodage);

            int eventType = parser.getEventType();
            boolean isContentFlag = false;
            boolean isAuthorFlag = false;
            // info general sur le site
            boolean siteInfo = true;
            // variable flag balise media
            boolean flagMediaThumb = false;
            // currentItem is null outside an item. It is created on an item or entry start tag,
            // then added or dropped at the matching end tag.
            StructInfoItemRss currentItem = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // debut d'une balise
                if (eventType == XmlPullParser.START_TAG) {
                    // Turning the name into a code first lets several tag names share one handling
                    // case in the next switch.
                    int cReaderTag = -1;

                    // choix de la balise en cours
                    switch (parser.getName()) {
                        case ITEM_1:
                            cReaderTag = ITEM_I;
                            break;
                        // Atom
                        case ITEM_2:
                            cReaderTag = ITEM_E;
                            break;
                        case PUB_DATE_1:
                            cReaderTag = PUB_DATE_PUBDATE;
                            break;
                        case PUB_DATE_2:
                            cReaderTag = PUB_DATE_LASTBUILDDATE;
                            break;
                        case PUB_DATE_3:
                            cReaderTag = PUB_DATE_PUBLISHED;
                            break;
                        case PUB_DATE_4:
                            cReaderTag = PUB_DATE_UPDATED;
                            break;
                        case PUB_DATE_5:
                            cReaderTag = PUB_DATE_MODIFIED;
                            break;
                        case TITLE_1:
                            cReaderTag = TITLE;
                            break;
                        case ID_1:
                            cReaderTag = ID_ID;
                            break;
                        case ID_2:
                            cReaderTag = ID_IDENTIFIER;
                            break;
                        case ID_3:
                            cReaderTag = ID_GUID;
                            break;
                        case LINK_1:
                            cReaderTag = LINK;
                            break;
                        case DESCRIPTION_1:
                            cReaderTag = DESCRIPTION_DESC;
                            break;
                        case DESCRIPTION_2:
                            cReaderTag = DESCRIPTION_CONTENT;
                            break;
                        case AUTHOR_1:
                            cReaderTag = AUTHOR_CREATOR;
                            break;
                        case AUTHOR_2:
                            cReaderTag = AUTHOR_NAME;
                            break;
                        case AUTHOR_3:
                            cReaderTag = AUTHOR_AUTHOR;
                            break;
                        case PUB_DATE_6:
                            cReaderTag = PUB_DATE_CREATED;
                            break;
                        case MEDIA_3:
                            cReaderTag = MEDIA_THUMBNAIL;
                            break;
                        case MEDIA_2:
                            cReaderTag = MEDIA_ENCLOSURE;
                            break;
                        default:
                            cReaderTag = -1;
                            break;
                    }

                    switch (cReaderTag) {
                        case ITEM_I:
                        case ITEM_E:
                            // definition d'une nouvelle info
                            currentItem = new StructInfoItemRss(infosNewsRss);
                            // From here until the item's end tag, dates, titles, links,
                            // descriptions and authors go to currentItem instead of infosNewsRss.
                            siteInfo = false;
                            break;
                        case PUB_DATE_PUBDATE:
                        case PUB_DATE_LASTBUILDDATE:
                        case PUB_DATE_PUBLISHED:
                        case PUB_DATE_UPDATED:
                            // For an item, setPubDate keeps only the latest non-null date. An
                            // entry with published at 10:00 and updated at 12:00 therefore ends
                            // with 12:00 whatever the tag order. A string that no format accepts
                            // gives null and is ignored.
                            if (siteInfo)
                                infosNewsRss
                                        .setDatePub(getValideDate(parser.nextText()));
                            else
                                currentItem
                                        .setPubDate(getValideDate(parser.nextText()));
                            break;
                        // ces balises ne sont prises en compte que pour un item,
                        // si son pubdate n'est pas encore rempli et si le
                        // prefixe est dc
                        case PUB_DATE_MODIFIED:
                        case PUB_DATE_CREATED:
                            // A modified or created tag counts only with the dc prefix, and only
                            // as a fallback while the item has no date yet.
                            if (!siteInfo && currentItem.getPubDate() == null
                                    && parser.getPrefix() != null
                                    && parser.getPrefix().equals("dc"))
                                currentItem
                                        .setPubDate(getValideDate(parser.nextText()));
                            break;

                        case TITLE:
                            // il n'y a qu'un titre à rechercher dans les
                            // données
                            if (siteInfo) {
                                // Only the first title seen outside items is kept for the feed, so
                                // a later feed-level title does not replace it. An item's title is
                                // overwritten by each later title tag in that item.
                                String xx = infosNewsRss.getTitle();
                                if (xx == null) {
                                    xx = parser.nextText();
                                    infosNewsRss.setTitle(xx);
                                }
                            } else
                                currentItem.setTitle(parser.nextText());
                            break;
                        case ID_ID:
                        case ID_IDENTIFIER:
                        case ID_GUID:
                            if (!siteInfo) {
                                // idRss stores the md5 of the id text, not the raw id. Id tags
                                // outside items are ignored.
                                String id = parser.nextText();
                                if (id != null) {
                                    currentItem
                                            .setIdRss(GestionString.md5(id));
                                    // l'id n'est retenu comme url que si
                                    // isPermaLink vaut true
                                    String idLink = parser.getAttributeValue(
                                            null, ATT_PERMALINK);
                                    if (currentItem.getLink() == null
                                            && idLink != null
                                            && idLink.equals("true"))
                                        currentItem.setLink(id);
                                }
                            }
                            break;
                        case LINK:
                            // The address comes from the url, href or uri attribute, and only when
                            // all three are absent from the element text. This covers both an RSS
                            // link holding text and an Atom link carrying href. Each later link
                            // tag in the same scope replaces the earlier value, so the last one
                            // wins.
                            if (siteInfo) {
                                infosNewsRss.setUrlSite(parser
                                        .getAttributeValue(null, ATT_URL_1));
                                if (infosNewsRss.getUrlSite() == null)
                                    infosNewsRss.setUrlSite(parser
                                            .getAttributeValue(null, ATT_URL_2));
                                if (infosNewsRss.getUrlSite() == null)
                                    infosNewsRss.setUrlSite(parser
                                            .getAttributeValue(null, ATT_URL_3));
                                if (infosNewsRss.getUrlSite() == null)
                                    infosNewsRss.setUrlSite(parser.nextText());
                            } else {
                                currentItem.setLink(parser.getAttributeValue(
                                        null, ATT_URL_1));
                                if (currentItem.getLink() == null)
                                    currentItem.setLink(parser
                                            .getAttributeValue(null, ATT_URL_2));
                                if (currentItem.getLink() == null)
                                    currentItem.setLink(parser
                                            .getAttributeValue(null, ATT_URL_3));
                                if (currentItem.getLink() == null)
                                    currentItem.setLink(parser.nextText());
                            }
                            break;
                        case DESCRIPTION_DESC:
                        case DESCRIPTION_CONTENT:
                            // An unprefixed description or content tag marks the text that follows
                            // as the description. A media-prefixed one carries an image address in
                            // its attributes and goes to retrieveContentMedia; any other prefix is
                            // ignored.
                            if (parser.getPrefix() == null)
                                isContentFlag = true;
                            else {
                                if (parser.getPrefix().equals(MEDIA_1)) {
                                    retrieveContentMedia(parser, currentItem,
                                            siteInfo, flagMediaThumb);
                                }
                            }
                            break;
                        case AUTHOR_CREATOR:
                        case AUTHOR_NAME:
                        case AUTHOR_AUTHOR:
                            // The author is taken from the text events that follow. This works
                            // both for creator text and for an Atom author block whose name child
                            // holds the text.
                            isAuthorFlag = true;
                            break;
                        case MEDIA_THUMBNAIL:
                            // quand c'est dans une autre balise, media:thumbnail ; on considere
                            // que cette image est plus qualitative avant de prendre une autre
                            flagMediaThumb = !siteInfo;
                            if (siteInfo)
                                break;
                            // not break here
                        case MEDIA_ENCLOSURE:
                            retrieveContentMedia(parser, currentItem, siteInfo,
                                    flagMediaThumb);
                            break;
                        default:
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    switch (parser.getName()) {
                        case ITEM_1:
                        case ITEM_2:
                            // mise a jour de la liste des items - seul
                            // les items sont compter; vérification de la date
                            // pour bloquer les news vide
                            if (currentItem != null && currentItem.getPubDate() != null)
                                infosNewsRss.addItem(currentItem);
                            currentItem = null;
                            siteInfo = true;
                            flagMediaThumb = false;
                            break;
                        case DESCRIPTION_1:
                        case DESCRIPTION_2:
                            isContentFlag = false;
                            break;
                        case AUTHOR_1:
                        case AUTHOR_2:
                        case AUTHOR_3:
                            isAuthorFlag = false;
                            isContentFlag = false;
                            break;
                        default:
                            break;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Only the first non-blank text inside an author tag is kept, trimmed.
                    // Whitespace between nested tags, as between author and name, fails the trim
                    // check and is skipped.
                    if (isAuthorFlag && !siteInfo && currentItem.getAuthor() == null) {
                        String info = parser.getText();
                        if (info != null && !info.trim().isEmpty())
                            currentItem.setAuthor(info.trim());
                    } else if (isContentFlag) {
                        // Each text event while isContentFlag is set overwrites the description,
                        // so when content arrives in several text events the last one remains.
                        String contentCoded = parser.getText();

                        if (parser.getAttributeValue(null, ATT_TYPE_1) != null && parser.getAttributeValue(null, ATT_TYPE_1).contains("html")) {
                            contentCoded = getTextFromHtml(parser.getText());
                        }
                        if (siteInfo)
                            infosNewsRss.setDescription(contentCoded);
                        else
                            currentItem.setDescription(contentCoded);
                    }
                }
                eventType = parser.next();
            }
            flagReturn = true;
            buffer.close();
        } catch (Exception e) {
            // Anything already stored in infosNewsRss before the error, including items added so
            // far, stays there, but false is returned.
            GestionLog.logError("ParserXmlRss.readerXML : " + e.getMessage());
            e.printStackTrace();
        }

        return flagReturn;
    }


    /**
     * Sets the item's image from the current tag's url, href or uri attribute, in that order, and
     * does nothing at feed level. Inside an item it writes only when no image is set yet or a
     * thumbnail has been seen, so the first enclosure wins unless a thumbnail shows up. The value
     * is trimmed, and setUrlImg then keeps only the part from the last http or https prefix found
     * after the start.
     */
    private static void retrieveContentMedia(XmlPullParser parser,
                                             StructInfoItemRss currentItem, boolean siteInfo, boolean flagMediaThumb) {
        String urlImg;
        // construction du champ media
        if (!siteInfo) {
            // le cas où media existe déjà et media:thumbnail a
            // été décelé
            if (currentItem.getUrlImg() == null || flagMediaThumb) {
                urlImg = parser.getAttributeValue(null, ATT_URL_1);
                if (urlImg == null)
                    urlImg = parser.getAttributeValue(null, ATT_URL_2);
                if (urlImg == null)
                    urlImg = parser.getAttributeValue(null, ATT_URL_3);
                if (urlImg != null) {
                    urlImg = urlImg.trim();
                    currentItem.setUrlImg(urlImg);
                }
            }
        }
    }

    /**
     * valide la date selon les formats reconnus par GestionRegex, d'abord
     * en locale US puis sans locale, sinon retourner un null
     *
     * @param stringtoDate date à tester
     * @return date au formats précedents, sinon null
     */
    private static Date getValideDate(String stringtoDate) {

        // gestion spécifique de BST dans les date
        if (stringtoDate != null && stringtoDate.indexOf("BST") > 0)
            stringtoDate = stringtoDate.replace("BST", "+0100");

        // BST was replaced by +0100 above only when it occurs after position 0. Both attempts ask
        // GestionRegex for a format matching the string. The first parses with Locale.US and the
        // second with a null locale; null from both means the date is rejected.
        Date date = GestionDate.getDate(stringtoDate,
                GestionRegex.getDateFormatValide(stringtoDate), Locale.US);
        if (date == null)
            date = GestionDate.getDate(stringtoDate,
                    GestionRegex.getDateFormatValide(stringtoDate), null);

        return date;
    }

    /**
     * extrait le text d'une balise html
     * @param codeHtml : code html
     * @return return le texte extrait du code html
     */
    private static String getTextFromHtml(String codeHtml){
        // Jericho's Renderer turns the whole source segment into plain text. If rendering
        // overflows the stack, the StackOverflowError is caught and the raw HTML is returned
        // unchanged.
        String contentCoded;
        try {
            Source htmlSource = new Source(codeHtml);
            Segment htmlSegment = new Segment(htmlSource, 0, htmlSource.length());
            Renderer htmlRenderer = new Renderer(htmlSegment);
            contentCoded = htmlRenderer.toString();
        } catch (StackOverflowError so) {
            contentCoded = codeHtml;
            GestionLog.logError("error ParserXmlRss.getTextFromHtml : " + so.getMessage());
        }
        return contentCoded;
    }
}
