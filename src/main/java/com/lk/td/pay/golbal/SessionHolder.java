/*
 * Keeps three session strings in static fields that every instance shares, so the lazily created
 * instance from getInstance and any other instance read and write the same values.
 */
package com.lk.td.pay.golbal;

public class SessionHolder {

    private static SessionHolder instance;
    private static String province;
    private static String address;
    private static String city;

    public static SessionHolder getInstance() {
        if (SessionHolder.instance == null) {
            SessionHolder.instance = new SessionHolder();
        }
        return SessionHolder.instance;
    }

    /**
     * Sets all three values back to null; the shared instance itself stays in place.
     */
    public static void clear() {
        province = null;
        city = null;
        address = null;
    }

    /**
     * Stores the value in the province field, so getProvince then returns whatever was set here.
     */
    public void setSessionKey(String province) {
        SessionHolder.province = province;
    }

    public String getSessionKey() {
        return province;
    }

    /**
     * Stores the value in the address field, which only getSessionToken returns.
     */
    public void setSessionToken(String address) {
        SessionHolder.address = address;
    }

    public String getSessionToken() {
        return address;
    }

    /**
     * Stores the value in the city field, which both getSessionExtra and getCity read back.
     */
    public void setSessionExtra(String city) {
        SessionHolder.city = city;
    }

    public String getSessionExtra() {
        return city;
    }

    /**
     * LocationHelper keeps the province as the session key and the city as the session extra.
     */
    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

}
