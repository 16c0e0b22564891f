/*
 * Checks the static NavigationPolicy predicates, each taking a URL string and returning a boolean
 * with no shared state between calls.
 */
package com.valmerex.customer;

import static com.valmerex.customer.NavigationPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The URL rules that keep the WebView on the store and decide what is handed off. */
public class NavigationPolicyTest {
    @Test public void storeTakesOnlyPlainHttpsOnTheTwoHosts() {
        assertTrue(isStore("https://www.cornergrill.example/menu"));
        // Host matching ignores case, and the explicit default port 443 passes; user info, any
        // other port and other subdomains are rejected.
        assertTrue(isStore("https://CornerGrill.example:443/"));
        assertFalse(isStore("http://www.cornergrill.example/"));
        assertFalse(isStore("https://user@www.cornergrill.example/"));
        assertFalse(isStore("https://www.cornergrill.example:8443/"));
        assertFalse(isStore("https://shop.cornergrill.example/"));
    }

    @Test public void externalHttpsLeavesTheStoreUnderTheSameRules() {
        assertTrue(externalHttps("https://example.org:443/a"));
        // A store host is never external, even over https.
        assertFalse(externalHttps("https://cornergrill.example/"));
        assertFalse(externalHttps("http://example.org/"));
        assertFalse(externalHttps("https://user@example.org/"));
        assertFalse(externalHttps("https://example.org:8443/"));
        // Non-http schemes fail the https requirement.
        assertFalse(externalHttps("mailto:shop@example.org"));
    }

    @Test public void whatsappMatchesThreeExactHosts() {
        assertTrue(whatsapp("https://wa.me/6281234567890"));
        assertTrue(whatsapp("https://api.whatsapp.com/send?phone=62812"));
        assertTrue(whatsapp("https://www.whatsapp.com/"));
        // Only exact host matches count; another subdomain of the same domain does not.
        assertFalse(whatsapp("https://web.whatsapp.com/"));
    }

    @Test public void nullAndUnparsableAreRefused() {
        // A null URL and one that cannot be parsed because of a space must both return false from
        // every predicate rather than throw.
        for (String bad : new String[] {null, "https://exa mple.org/"}) {
            assertFalse(isStore(bad));
            assertFalse(externalHttps(bad));
            assertFalse(whatsapp(bad));
        }
    }
}
