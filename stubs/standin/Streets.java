// Stand-in: the small street list (Mexico City) behind the server stand-in's and the device geocoder's answers.
package standin;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds a fixed list of twelve Mexico City addresses and answers lookups over it: nearest sorts a
 * copy by haversine distance from a point and keeps the first max, while search keeps, in list
 * order, up to max entries that lie inside the given box and whose accent-folded, lowercased
 * address contains every query word.
 */
public final class Streets {
    public static final class Street {
        public final String street, number, locality, adminArea, country, countryCode, postalCode;
        public final double lat, lng;

        Street(String street, String number, String locality, String postalCode, double lat, double lng) {
            this.street = street;
            this.number = number;
            this.locality = locality;
            this.adminArea = "Ciudad de México";
            this.country = "México";
            this.countryCode = "MX";
            this.postalCode = postalCode;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static final List<Street> ALL = Collections.unmodifiableList(Arrays.asList(
            new Street("Paseo de la Reforma", "222", "Cuauhtémoc", "06600", 19.4284, -99.1625),
            new Street("Calle Reforma", "15", "Coyoacán", "04000", 19.3500, -99.1620),
            new Street("Avenida Juárez", "70", "Cuauhtémoc", "06050", 19.4354, -99.1436),
            new Street("Avenida Insurgentes Sur", "300", "Cuauhtémoc", "06700", 19.4180, -99.1660),
            new Street("Calle Madero", "4", "Cuauhtémoc", "06000", 19.4336, -99.1390),
            new Street("Calle República de Brasil", "12", "Cuauhtémoc", "06010", 19.4375, -99.1335),
            new Street("Avenida 20 de Noviembre", "8", "Cuauhtémoc", "06060", 19.4300, -99.1338),
            new Street("Calle Regina", "25", "Cuauhtémoc", "06090", 19.4280, -99.1340),
            new Street("Calle Moneda", "10", "Cuauhtémoc", "06060", 19.4338, -99.1300),
            new Street("Calzada de Tlalpan", "500", "Benito Juárez", "03400", 19.4000, -99.1380),
            new Street("Avenida Álvaro Obregón", "120", "Cuauhtémoc", "06700", 19.4170, -99.1600),
            new Street("Calle Donceles", "30", "Cuauhtémoc", "06020", 19.4365, -99.1365)));

    private Streets() {
    }

    public static List<Street> nearest(final double lat, final double lng, int max) {
        List<Street> list = new ArrayList<>(ALL);
        list.sort(Comparator.comparingDouble(s -> distanceKm(lat, lng, s.lat, s.lng)));
        return list.subList(0, Math.max(0, Math.min(max, list.size())));
    }

    public static List<Street> search(String text, int max) {
        return search(text, max, -90, -180, 90, 180);
    }

    public static List<Street> search(String text, int max, double lowerLeftLat, double lowerLeftLng,
                                      double upperRightLat, double upperRightLng) {
        String[] words = fold(text).split("\\s+");
        List<Street> found = new ArrayList<>();
        for (Street s : ALL) {
            if (found.size() >= max) break;
            if (matches(s, words) && s.lat >= lowerLeftLat && s.lat <= upperRightLat
                    && s.lng >= lowerLeftLng && s.lng <= upperRightLng) {
                found.add(s);
            }
        }
        return found;
    }

    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Every word of the query is found in the street's address (a name with a city or country added matches too). */
    private static boolean matches(Street s, String[] words) {
        String address = fold(s.street + " " + s.number + " " + s.locality + " " + s.adminArea + " "
                + s.country + " " + s.countryCode + " " + s.postalCode);
        for (String w : words) {
            if (!address.contains(w)) return false;
        }
        return true;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
    }
}
