package webservices;

/** Part of the web-services stand-in (WebServices): TODO. */
final class LicenceServices {

    private LicenceServices() {
    }

    static void register(WebServices services) {
    }
}
