package webservices;

/** Part of the web-services stand-in (WebServices): TODO. */
final class GamesPartnerServices {

    private GamesPartnerServices() {
    }

    static void register(WebServices services) {
    }
}
