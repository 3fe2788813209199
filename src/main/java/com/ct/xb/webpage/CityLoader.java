/*
 * Keeps an in-memory city list that loadCities rebuilds from a text asset and that getCities and
 * findCity read; before loadCities runs, both see an empty list.
 */
package com.ct.xb.webpage;

import android.content.Context;

import com.ct.xb.citychoice.City;
import com.ct.xb.common.util.AssetReader;
import com.ct.xb.common.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The city list from the asset cities.txt: one city a line, "provinceCode,provinceName,cityCode,cityName".
 */
public class CityLoader {
    private List<City> cities = new ArrayList<City>();

    public void loadCities(Context context) {
        // Cleared first, so a reload replaces the list instead of adding to it, and a failed read
        // leaves it empty.
        cities.clear();
        try {
            String text = new AssetReader().readAsset(context, "cities.txt");
            for (String line : text.split("\n")) {
                // trim also drops a trailing carriage return, so CRLF files parse. Lines without
                // exactly four fields, such as blank lines or names containing a comma, are
                // skipped.
                String[] fields = line.trim().split(",");
                if (fields.length == 4) {
                    cities.add(new City(fields[0], fields[1], fields[2], fields[3]));
                }
            }
        } catch (IOException e) {
            Logger.log("cities.txt: " + e);
        }
    }

    public List<City> getCities() {
        // The live list is returned, so callers see later reloads.
        return cities;
    }

    /** The city with this code, or null. */
    public City findCity(String cityId) {
        for (City city : cities) {
            // When codes repeat, the first city in file order wins.
            if (city.getCityCode().equals(cityId)) {
                return city;
            }
        }
        return null;
    }
}
