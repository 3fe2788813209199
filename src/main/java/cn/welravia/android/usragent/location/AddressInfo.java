/*
 * Holds a located country, province and city, plus a note on where they came from. A part counts
 * as missing when it is null, zero-length or equal to the UNKNOWN marker. The two checks report
 * whether any or all parts are missing. The getters return the marker in place of a missing part,
 * so callers never get null from them.
 */
package cn.welravia.android.usragent.location;

/**
 * 定位得到的地址
 */
final class AddressInfo {

    private static final String UNKNOWN = "\u672A\u77E5";

    private final String country;
    private final String province;
    private final String city;
    /** 定位来源的说明，仅用于日志 **/
    private final String source;

    AddressInfo(String country, String province, String city, String source) {
        this.country = country;
        this.province = province;
        this.city = city;
        this.source = source;
    }

    private static boolean known(String value) {
        return value != null && value.length() > 0 && !UNKNOWN.equals(value);
    }

    /** 国家、省份、城市缺少任何一项 **/
    boolean isIncomplete() {
        // Example: ("X", "", null) is incomplete but not unknown, while (null, null, null) is
        // both.
        return !known(country) || !known(province) || !known(city);
    }

    /** 国家、省份、城市都没有 **/
    boolean isUnknown() {
        return !known(country) && !known(province) && !known(city);
    }

    String getCountry() {
        return known(country) ? country : UNKNOWN;
    }

    String getProvince() {
        return known(province) ? province : UNKNOWN;
    }

    String getCity() {
        return known(city) ? city : UNKNOWN;
    }

    @Override
    public String toString() {
        return source + ": " + getCountry() + "," + getProvince() + "," + getCity();
    }
}
