package webservices;

/** Part of the web-services stand-in (WebServices): TODO. */
final class AccountServices {

    private AccountServices() {
    }

    static void register(WebServices services) {
    }
}
