package com.zenvobex.android.genericpassenger.activity;

/**
 * One CountryCodes entry: flag tile offset, display name, ISO code and dialing code. The country
 * list shows toString, the name.
 */
public class Country {
    private final int flagIndex;
    private final String name;
    private final String shortName;
    private final int area;

    public Country(int flagIndex, String name, String shortName, int area) {
        this.flagIndex = flagIndex;
        this.name = name;
        this.shortName = shortName;
        this.area = area;
    }

    public String getShortName() {
        return shortName;
    }

    public int getArea() {
        return area;
    }

    @Override
    public String toString() {
        return name;
    }
}
