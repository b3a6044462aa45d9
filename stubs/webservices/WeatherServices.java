/*
 * Serves place lookups from places.txt and daily forecasts from forecast.txt, matched by
 * coordinates.
 */
package webservices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the web-services stand-in (WebServices): the place lookup (ws.geoplace.example, LoadPlaceGoogle) and the
 * weather service (api.openweathermap.org, GestionMeteo), which can't be had here; the weather itself is not
 * rebuilt. The lookup answers, as a geocoding answer (ParserXmlGooglePlace), the places of data/weather/places.txt
 * whose names hold the address sent; the weather answers, as the service's daily forecast in XML (ParserXMLMeteo),
 * the days of data/weather/forecast.txt from today on for the town at the coordinates asked, as many as cnt.
 */
final class WeatherServices {

    /** How far (in degrees) the coordinates asked may be from a town of the forecast file. */
    private static final double NEAR = 0.5;

    private WeatherServices() {
    }

    static void register(WebServices services) {
        services.on("ws.geoplace.example/services/outils/localisation/index.php", request -> {
            String address = request.param("address").trim().toLowerCase(Locale.ROOT);
            StringBuilder results = new StringBuilder();
            for (String[] place : lines(services, "weather/places.txt"))
                if (place[0].toLowerCase(Locale.ROOT).contains(address))
                    results.append("<result><formatted_address>").append(place[0]).append("</formatted_address><geometry><location><lat>")
                            .append(place[1]).append("</lat><lng>").append(place[2]).append("</lng></location></geometry></result>");
            return Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>"
                    + (results.length() > 0 ? "OK" : "ZERO_RESULTS") + "</status>" + results + "</GeocodeResponse>");
        });
        services.on("api.openweathermap.org/data/2.5/forecast/daily", request -> {
            double lat, lon;
            try {
                // The appid key is never checked, unlike OpenWeatherMap, which refuses a request
                // without a valid key.
                lat = Double.parseDouble(request.param("lat"));
                lon = Double.parseDouble(request.param("lon"));
            } catch (NumberFormatException e) {
                return Response.status(400); // as the service answers "wrong latitude"
            }
            // Only towns of forecast.txt within NEAR degrees get a forecast, with 404 otherwise,
            // unlike OpenWeatherMap, which answers for any valid coordinates.
            for (String[] town : lines(services, "weather/forecast.txt"))
                if (Math.abs(Double.parseDouble(town[1]) - lat) <= NEAR && Math.abs(Double.parseDouble(town[2]) - lon) <= NEAR) {
                    StringBuilder days = new StringBuilder();
                    String[] forecast = town[3].split("\\s*,\\s*");
                    // Kelvin and XML are always given here, whatever the units or mode parameters
                    // say, unlike OpenWeatherMap, which answers Celsius for units=metric and JSON
                    // unless mode=xml.
                    for (int i = 0; i < Math.min(forecast.length, Integer.parseInt(request.param("cnt"))); i++) {
                        String[] day = forecast[i].split("/");
                        // the service gives Kelvin unless asked for other units
                        days.append(String.format(Locale.ROOT, "<time day=\"%s\"><symbol number=\"%s\"/><temperature min=\"%.2f\" max=\"%.2f\"/></time>",
                                LocalDate.now().plusDays(i), day[0], Double.parseDouble(day[1]) + 273.15, Double.parseDouble(day[2]) + 273.15));
                    }
                    return Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><weatherdata><location><name>" + town[0]
                            + "</name></location><forecast>" + days + "</forecast></weatherdata>");
                }
            return Response.status(404); // no town of the run there
        });
    }

    /** The lines of a data file that are not comments, split at ";". */
    private static List<String[]> lines(WebServices services, String name) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(services.file(name).toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                lines.add(line.trim().split("\\s*;\\s*"));
        return lines;
    }
}
