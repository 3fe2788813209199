/*
 * An immutable value for one city: the four strings are set once by the constructor and only read
 * through getters. CityChoiceActivity shows the province and city names and returns the city code.
 */
package com.ct.xb.citychoice;

/**
 * A city of the city list (asset cities.txt), with its province; codes are the 6-digit
 * administrative codes.
 */
public class City {
    private String provinceCode;
    private String provinceName;
    private String cityCode;
    private String cityName;

    public City(String provinceCode, String provinceName, String cityCode, String cityName) {
        this.provinceCode = provinceCode;
        this.provinceName = provinceName;
        this.cityCode = cityCode;
        this.cityName = cityName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCityName() {
        return cityName;
    }
}
