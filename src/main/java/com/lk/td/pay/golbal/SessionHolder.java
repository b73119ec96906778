package com.lk.td.pay.golbal;

/**
 * All session values are static fields. Every instance, and the static clear(), read and write the
 * same three values.
 */
public class SessionHolder {

    private static SessionHolder instance;
    private static String sessionKey;
    private static String sessionToken;
    private static String sessionExtra;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SessionHolder getInstance() {
        if (SessionHolder.instance == null) {
            SessionHolder.instance = new SessionHolder();
        }
        return SessionHolder.instance;
    }

    /**
     * Resets all three values to null in one call. The instance itself is kept.
     */
    public static void clear() {
        sessionKey = null;
        sessionExtra = null;
        sessionToken = null;
    }

    public void setSessionKey(String paramString) {
        sessionKey = paramString;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionToken(String paramString) {
        sessionToken = paramString;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionExtra(String paramString) {
        sessionExtra = paramString;
    }

    public String getSessionExtra() {
        return sessionExtra;
    }

    /**
     * LocationHelper keeps the province as the session key and the city as the session extra.
     */
    public String getProvince() {
        return sessionKey;
    }

    public String getCity() {
        return sessionExtra;
    }

}
