package webservices;

/** Part of the web-services stand-in (WebServices): TODO. */
final class SyncServices {

    private SyncServices() {
    }

    static void register(WebServices services) {
    }
}
