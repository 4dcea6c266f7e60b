/*
 * Holds a geocoding answer as Gson fills it. The answer has a status text and a list of results,
 * and each result holds address components with a long name, a short name and type tags. Field
 * names match the JSON keys, so renaming a field changes what Gson reads.
 */
package com.zenvobex.backend.converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a geocoding answer: {"status": "OK", "results": [{"address_components":
 * [{"long_name", "short_name", "types": [...]}]}]}.
 */
public class GeoLocationResult {
    private String status;
    /**
     * Starts empty, so a missing key leaves an empty list rather than null.
     */
    private List<GeoLocationResultEntry> results = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public List<GeoLocationResultEntry> getResults() {
        return results;
    }

    public static class GeoLocationResultEntry {
        private List<AddressComponent> address_components = new ArrayList<>();

        public List<AddressComponent> getAddress_components() {
            return address_components;
        }
    }

    public static class AddressComponent {
        private String long_name;
        private String short_name;
        private List<String> types = new ArrayList<>();

        public String getLong_name() {
            return long_name;
        }

        public String getShort_name() {
            return short_name;
        }

        public List<String> getTypes() {
            return types;
        }
    }
}
