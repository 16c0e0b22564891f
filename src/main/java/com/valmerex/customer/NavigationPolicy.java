/*
 * Classifies URL strings for MainActivity's navigation choices; each method parses with URI.create
 * and returns false on any parse error or null input instead of throwing.
 */
package com.valmerex.customer;

import java.net.URI;

public final class NavigationPolicy {
    public static boolean isStore(String value) {
        try {
            URI u = URI.create(value);
            // Requires https, no user info, the default or 443 port, and one of the two store host
            // names, so the store host with user info or port 8443 is rejected.
            return "https".equalsIgnoreCase(u.getScheme()) && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443) && ("www.cornergrill.example".equalsIgnoreCase(u.getHost()) || "cornergrill.example".equalsIgnoreCase(u.getHost()));
        } catch (Exception ignored) { return false; }
    }

    public static boolean externalHttps(String value) {
        try {
            URI u = URI.create(value);
            // Applies the same scheme, port and user-info rules to any other non-null host, so
            // openExternal hands off only https links that leave the store.
            return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443) && !isStore(value);
        } catch (Exception ignored) { return false; }
    }

    public static boolean whatsapp(String value) {
        try {
            String h = URI.create(value).getHost();
            // Builds on externalHttps, then matches one of three WhatsApp host names exactly; any
            // other subdomain does not count.
            return externalHttps(value) && ("wa.me".equalsIgnoreCase(h) || "api.whatsapp.com".equalsIgnoreCase(h) || "www.whatsapp.com".equalsIgnoreCase(h));
        } catch (Exception ignored) { return false; }
    }
}
