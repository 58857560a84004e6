/*
 * Parses ad-blocking filter list text into host sets and element-hiding selector indexes, then
 * answers host-blocking queries and builds a per-document hiding stylesheet. Repeated parse calls
 * add to shared collections that blocked and css only read, so all lists should be parsed before
 * querying. Both host lookups walk from the full host through each parent suffix by cutting off
 * the leading label.
 */
package app.cyvano;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdFilter {

    /**
     * Group 1 marks an allow rule, group 2 is the domain and group 3 the option text;
     * "||ads.example.com^$script" gives domain "ads.example.com" and options "script".
     */
    private static final Pattern NET = Pattern.compile("^(@@)?\\|\\|([a-z0-9.-]+\\.[a-z0-9-]+)\\^(?:\\$(.*))?$");
    /**
     * A network rule is kept only if every option is in this set, and its options are then
     * ignored, so the domain is blocked for all request kinds.
     */
    private static final Set<String> NET_OPTIONS = new HashSet<>(Arrays.asList("third-party", "3p", "script", "image",
            "subdocument", "xmlhttprequest", "media", "popup", "important", "all", "object", "stylesheet", "other", "ping",
            "font", "websocket", "frame", "xhr"));
    /**
     * Selectors using any of these operators are dropped by usable, because css emits each
     * selector as a plain CSS rule.
     */
    private static final Pattern PROCEDURAL = Pattern.compile(
            ":(has-text|upward|xpath|remove|style|matches-css|min-text-length|watch-attr|others|matches-path|matches-attr"
                    + "|matches-media|-abp-|contains)");
    // Leading class or id of a selector, used as its index key; selectors without one land in 'always'.
    private static final Pattern KEY = Pattern.compile("^([.#])([\\w-]+)(?=$|[\\s.#\\[:>+~])");

    /**
     * Blocked domains, matched against the host and its parent suffixes.
     */
    private final Set<String> block = new HashSet<>();
    private final Set<String> allow = new HashSet<>();
    private final Map<String, List<String>> site = new HashMap<>();
    /**
     * Per-domain selectors to remove from that domain's stylesheet, including from generic rules.
     */
    private final Map<String, Set<String>> siteExceptions = new HashMap<>();
    /**
     * Generic selectors indexed by ".class" or "#id", emitted only when the page reports that
     * class or id.
     */
    private final Map<String, List<String>> keyed = new HashMap<>();
    private final List<String> always = new ArrayList<>();
    private final Set<String> genericExceptions = new HashSet<>();

    /** @param extraDomains additional hosts to block. */
    AdFilter(Collection<String> extraDomains) {
        // Entries are used as given, so they must be lowercase to match the lowercased host in
        // listed.
        block.addAll(extraDomains);
    }

    /** Folds one list's text in; call repeatedly for each source. */
    void parse(Reader in) throws IOException {
        BufferedReader rd = new BufferedReader(in);
        String line;
        while ((line = rd.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("!") || line.startsWith("[")) {
                continue;
            }
            int hide = line.indexOf("##");
            // Any line containing "#@#" is treated as an exception, even if it also contains "##".
            int except = line.indexOf("#@#");
            if (except >= 0) {
                exception(line.substring(0, except), line.substring(except + 3));
            } else if (hide >= 0) {
                hiding(line.substring(0, hide), line.substring(hide + 2));
            } else if (line.startsWith("||") || line.startsWith("@@||")) {
                // Lowercased so NET's lowercase character classes can match.
                network(line.toLowerCase(Locale.ROOT));
            }
        }
    }

    private void network(String line) {
        Matcher m = NET.matcher(line);
        if (!m.matches()) {
            return;
        }
        if (m.group(3) != null) {
            // For "$script,domain=x.com", "domain=x.com" is not in NET_OPTIONS, so the whole rule
            // is dropped.
            for (String o : m.group(3).split(",")) {
                if (!NET_OPTIONS.contains(o)) {
                    return; // rule carries a modifier this filter does not handle
                }
            }
        }
        (m.group(1) != null ? allow : block).add(m.group(2));
    }

    private static boolean usable(String sel) {
        return !sel.isEmpty() && !sel.startsWith("+js") && !sel.startsWith("^") && !sel.startsWith("%")
                && !PROCEDURAL.matcher(sel).find();
    }

    private void hiding(String domains, String sel) {
        if (!usable(sel)) {
            return;
        }
        if (domains.isEmpty()) {
            // Comma lists are never keyed, since ".a,.b" can match without class a; "#banner .ad"
            // is keyed under "#banner", ".ad,.sponsor" goes to always.
            Matcher k = sel.contains(",") ? null : KEY.matcher(sel);
            if (k != null && k.find()) {
                keyed.computeIfAbsent(k.group(1) + k.group(2), x -> new ArrayList<>(1)).add(sel);
            } else {
                always.add(sel);
            }
            return;
        }
        for (String d : domains.split(",")) {
            // Negated "~" domains and wildcard domains are skipped, so such rules apply nowhere.
            if (!d.startsWith("~") && !d.contains("*")) {
                site.computeIfAbsent(d.trim().toLowerCase(Locale.ROOT), x -> new ArrayList<>(2)).add(sel);
            }
        }
    }

    private void exception(String domains, String sel) {
        if (domains.isEmpty()) {
            genericExceptions.add(sel);
            return;
        }
        for (String d : domains.split(",")) {
            if (!d.startsWith("~")) {
                siteExceptions.computeIfAbsent(d.trim().toLowerCase(Locale.ROOT), x -> new HashSet<>()).add(sel);
            }
        }
    }

    /** True when the host or one of its parent domains is on the block list and none is on the allow list. */
    boolean blocked(String host) {
        // Allow wins at any level: with block "example.com" and allow "cdn.example.com", host
        // "cdn.example.com" is not blocked, "ads.example.com" is.
        return listed(block, host) && !listed(allow, host);
    }

    private static boolean listed(Set<String> set, String host) {
        // "a.b.com" checks "a.b.com", then "b.com", then "com", and returns false once no dot
        // remains.
        for (String h = host.toLowerCase(Locale.ROOT);;) {
            if (set.contains(h)) {
                return true;
            }
            int i = h.indexOf('.');
            if (i < 0) {
                return false;
            }
            h = h.substring(i + 1);
        }
    }

    /**
     * Stylesheet for one document: when first is set, site rules for the host and every parent domain plus
     * generic rules; classes and ids seen on the page pull in their keyed rules. Exceptions are removed.
     */
    String css(String host, boolean first, Collection<String> classes, Collection<String> ids) {
        // Copied so exceptions for this host don't leak into genericExceptions.
        Set<String> skip = new HashSet<>(genericExceptions);
        // Insertion order keeps site rules before generic ones and drops duplicates.
        Set<String> out = new LinkedHashSet<>();
        for (String h = host.toLowerCase(Locale.ROOT);;) {
            Set<String> e = siteExceptions.get(h);
            if (e != null) {
                skip.addAll(e);
            }
            // When first is false, only keyed rules for the given classes and ids are returned,
            // though exceptions are still applied.
            if (first) {
                List<String> s = site.get(h);
                if (s != null) {
                    out.addAll(s);
                }
            }
            int i = h.indexOf('.');
            if (i < 0) {
                break;
            }
            h = h.substring(i + 1);
        }
        if (first) {
            out.addAll(always);
        }
        for (String c : classes) {
            List<String> s = keyed.get("." + c);
            if (s != null) {
                out.addAll(s);
            }
        }
        for (String id : ids) {
            List<String> s = keyed.get("#" + id);
            if (s != null) {
                out.addAll(s);
            }
        }
        // Exceptions match by exact selector text only.
        out.removeAll(skip);
        StringBuilder b = new StringBuilder();
        for (String s : out) {
            // Every surviving selector hides its matches with an important rule, one per line.
            b.append(s).append("{display:none!important}\n");
        }
        return b.toString();
    }

    String counts() {
        return block.size() + " domains, " + site.size() + " sites, " + keyed.size() + " keyed, " + always.size()
                + " always";
    }
}
