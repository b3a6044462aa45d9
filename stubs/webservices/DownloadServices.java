package webservices;

/** Part of the web-services stand-in (WebServices): TODO. */
final class DownloadServices {

    private DownloadServices() {
    }

    static void register(WebServices services) {
    }
}
