package webservices;

/** Part of the web-services stand-in (WebServices): TODO. */
final class WeatherServices {

    private WeatherServices() {
    }

    static void register(WebServices services) {
    }
}
