/*
 * Unit tests for AdFilter, built through a helper that parses rule lines and adds one constructor
 * domain. The tests check which hosts blocked() reports and the exact CSS that css() returns for a
 * host and its class and id names.
 */
package app.cyvano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class AdFilterTest {

    private static final List<String> NONE = Collections.emptyList();

    private static AdFilter filter(String... lines) throws IOException {
        // The constructor domain is blocked with its subdomains, as sub.extra.test shows, without
        // any rule naming it.
        AdFilter f = new AdFilter(Collections.singleton("extra.test"));
        f.parse(new StringReader(String.join("\n", lines)));
        return f;
    }

    @Test
    public void networkRules() throws IOException {
        // Covers a comment, a rule with options, a $domain= rule, an @@ exception and a single-bar
        // URL rule.
        AdFilter f = filter("! comment", "||Ads.Example.com^$script,third-party", "||track.example.org^$domain=x.com",
                "||example.net^", "@@||cdn.example.net^", "|http://bad.test/");
        // Rule hosts are matched without regard to case.
        assertTrue(f.blocked("ads.example.com"));
        // A rule covers its host and subdomains but not the parent domain.
        assertFalse(f.blocked("example.com"));
        assertFalse(f.blocked("track.example.org"));
        assertTrue(f.blocked("ads.example.net"));
        // The @@ exception also covers subdomains of cdn.example.net.
        assertFalse(f.blocked("img.cdn.example.net"));
        assertTrue(f.blocked("sub.extra.test"));
        // A |-anchored URL rule does not block the host.
        assertFalse(f.blocked("bad.test"));
    }

    @Test
    public void hidingRules() throws IOException {
        AdFilter f = filter("example.com,~other.com##.promo", "##.ad-banner", "###top-ad", "##.box .ad", "##.a,.b",
                "##div[id^=\"ads\"]", "example.com#@#.ad-banner", "##.gone", "#@#.gone", "##.x:has-text(Ad)", "##+js(noop)");
        String page = f.css("www.example.com", true, Arrays.asList("box", "ad-banner", "plain"), Arrays.asList("top-ad"));
        // .ad-banner is cut by the example.com exception and .gone by the global #@#; +js never
        // appears.
        assertEquals(".promo{display:none!important}\n.a,.b{display:none!important}\n"
                + "div[id^=\"ads\"]{display:none!important}\n.box .ad{display:none!important}\n"
                + "#top-ad{display:none!important}\n", page);
        // The example.com exception does not reach other hosts, so .ad-banner is hidden on
        // other.org.
        assertTrue(f.css("other.org", true, Arrays.asList("ad-banner"), NONE).contains(".ad-banner{"));
        // ~other.com removes the example.com-scoped .promo rule for that host.
        assertFalse(f.css("other.com", true, NONE, NONE).contains(".promo"));
        // With false, only the class-matched .box .ad remains, and the :has-text rule is not
        // emitted even though x is present.
        assertEquals(".box .ad{display:none!important}\n",
                f.css("www.example.com", false, Arrays.asList("box", "x"), NONE));
    }
}
