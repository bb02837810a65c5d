package com.evtazo.android;

import java.net.URI;

/** Route rules for trusted site URLs; other URLs are left untouched. */
public final class PremiumRoutes {
    public static final String HOME = "https://voiceapp.example/welcome";

    private PremiumRoutes() {}

    /** Maps the together and feed entry paths onto their mobile routes; untrusted or malformed URLs go HOME. */
    public static String canonical(String url) {
        if (!OriginPolicy.trusted(url)) return HOME;
        try {
            URI u = new URI(url);
            String path = u.getRawPath();
            String fragment = u.getRawFragment();
            if (("/together".equals(path) || "/together/".equals(path)) && u.getRawQuery() == null)
                return u.getScheme()+"://"+u.getRawAuthority()+"/meydan"+(fragment!=null?"#"+fragment:"");
            // Only an absent, empty or "feed" fragment maps here; any other fragment returns the
            // URL unchanged.
            if (("".equals(path)||"/".equals(path)||"/gundem".equals(path)||"/gundem/".equals(path)||"/world".equals(path)||"/world/".equals(path))
                &&u.getRawQuery()==null&&(fragment==null||fragment.isEmpty()||"feed".equals(fragment)))
                return u.getScheme()+"://"+u.getRawAuthority()+"/mobile#feed";
        } catch (Exception e) { return HOME; }
        return url;
    }

    /** True for trusted pages on one of the export paths, ignoring trailing slashes. */
    public static boolean exportPage(String url) {
        if (!OriginPolicy.trusted(url)) return false;
        try {
            // Strips all trailing slashes, so "/messages//" matches, while "/" becomes "" and
            // never matches.
            String p = new URI(url).getPath().replaceAll("/+$", "");
            return p.equals("/story-create") || p.equals("/social-web") || p.equals("/messages") || p.equals("/create");
        } catch (Exception e) { return false; }
    }

    /** True for a blob URL whose inner URL is trusted, on the page's host and has a non-root path. */
    public static boolean ownBlob(String pageUrl, String blobUrl) {
        if (!OriginPolicy.trusted(pageUrl) || blobUrl == null || !blobUrl.startsWith("blob:")) return false;
        try {
            URI page = new URI(pageUrl);
            // Drops the five-character "blob:" prefix so the inner URL is parsed and checked like
            // a page URL.
            URI blob = new URI(blobUrl.substring(5));
            // Rejects raw paths "" and "/"; a null page host throws and yields false.
            return OriginPolicy.trusted(blob.toString()) && page.getHost().equalsIgnoreCase(blob.getHost()) && blob.getRawPath() != null && blob.getRawPath().length() > 1;
        } catch (Exception e) { return false; }
    }
}
