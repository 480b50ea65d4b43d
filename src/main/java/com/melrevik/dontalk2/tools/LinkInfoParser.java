package com.melrevik.dontalk2.tools;

import android.os.AsyncTask;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.melrevik.dontalk2.domains.LinkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkInfoParser extends AsyncTask<String, Void, LinkInfo> {
    private static final int DEFAULT_TIMEOUT_MILLIS = 5000;
    private static final String DEFAULT_INCODING_UTF8 = "utf-8";
    private static final int MAX_REDIRECTS = 20;
    /**
     * Static, so it is shared by every parser; it is applied only as the connect timeout.
     */
    private static int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    /**
     * Empty unless the three-argument constructor is used.
     */
    private String mUserAgent = "";
    private String mURL;
    /**
     * Charset passed to Jsoup.parse; replaced when the page declares an accepted charset that
     * differs, which triggers one re-read.
     */
    private String encoding = DEFAULT_INCODING_UTF8;
    private ArrayList<IOnLinkInfoParserCallback> mListCallback;
    /**
     * Cleared once the first connection is opened, so fullURLString keeps that first
     * scheme-prefixed address rather than any later target.
     */
    private boolean isFristParsing = true;
    private String fullURLString = null;
    /**
     * Counts Location redirects across the whole task; once it reaches MAX_REDIRECTS, further
     * Location headers are ignored and the current response is read.
     */
    private int redirectCount = 0;
    /**
     * Called before the list callbacks in onPostExecute.
     */
    IOnLinkInfoParserCallback mCallback;

    public LinkInfoParser(String url) {
        mURL = url;
    }

    public LinkInfoParser(String url, IOnLinkInfoParserCallback callback) {
        mURL = url;
        mCallback = callback;
    }

    public LinkInfoParser(String url, String userAgent,
                          IOnLinkInfoParserCallback callback) {
        mURL = url;
        this.mUserAgent = userAgent;
        this.mCallback = callback;
    }

    /**
     * Callbacks are kept in insertion order; adding the same one twice makes it be called twice.
     */
    public void addIOnLinkInfoCallback(IOnLinkInfoParserCallback callback) {
        if (mListCallback == null) {
            mListCallback = new ArrayList<IOnLinkInfoParserCallback>();
        }
        mListCallback.add(callback);
    }

    @Override
    protected LinkInfo doInBackground(String... arg0) {

        // Only the first argument is read; start passes mURL here.
        String url = arg0[0];

        if (url == null || url.isEmpty()) {
            return null;
        }
        if (!checkURLValid(url)) {
            return null;
        }

        Document page = _readSource(url, true);
        if (isCancelled()) {
            return null;
        }

        LinkInfo linkInfo = new LinkInfo();
        if (page == null) {
            return null;
        }

        // Uses the address passed to the task, not the final address left in mURL.
        page.setBaseUri(url);
        linkInfo.setLink(mURL);
        linkInfo.setTitle(getTitle(page));
        linkInfo.setDescription(getDescription(page));
        linkInfo.setImage(_getImage(page));
        // Prefers the first address opened over mURL, which may have moved on to a redirect or
        // og:url target.
        if (fullURLString != null && !fullURLString.isEmpty()) {
            linkInfo.setFullUrl(fullURLString);
        } else {
            linkInfo.setFullUrl(mURL);
        }
        // A malformed mURL leaves the domain unset, but the rest of the LinkInfo is still
        // returned.
        try {
            URL anURL = new URL(mURL);
            String host = anURL.getHost();
            linkInfo.setDomain(host);
        } catch (Exception e) {

        }
        return linkInfo;
    }

    /**
     * Runs on the main thread; a null result is delivered too, so callbacks must handle it.
     */
    protected void onPostExecute(LinkInfo result) {
        super.onPostExecute(result);

        if (mCallback != null) {
            mCallback.onResult(result);
        }

        if (mListCallback != null) {
            for (IOnLinkInfoParserCallback callback : mListCallback) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Uses the thread-pool executor when Utils.hasHoneycomb() is true, so several parsers can run
     * in parallel. Returns this for chaining; an AsyncTask can be executed only once.
     */
    public LinkInfoParser start() {
        if (Utils.hasHoneycomb()) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mURL);
        } else {
            execute(mURL);
        }
        return this;
    }

    /**
     * Callbacks are not notified when the task is cancelled, since onPostExecute does not run
     * then.
     */
    protected void onCancelled(LinkInfo result) {
        super.onCancelled(result);
    }

    /**
     * Accepts the string if Android's WEB_URL pattern matches all of it, or failing that, if it
     * has an http or https scheme and java.net.URL can parse it. The pattern allows a missing
     * scheme, which _readSource then adds.
     */
    private boolean checkURLValid(String url) {

        if (url == null || url.isEmpty()) {
            return false;
        }

        boolean result;
        result = Patterns.WEB_URL.matcher(url).matches();
        if (!result) {

            if (URLUtil.isNetworkUrl(url)) {
                try {
                    new URL(url);
                    result = true;
                } catch (MalformedURLException e) {

                }
            }
        }
        return result;
    }

    /**
     * Tries meta content for og:image, itemprop image and name image in that order, then the first
     * img with both src and width, then the first img with src. Each hit is made absolute by
     * getValidPath; an empty string means nothing was found.
     */
    private String _getImage(Document page) {

        Elements tags = page.getElementsByAttributeValue("property",
                "og:image");
        // Elements.hasAttr is true if any match has the attribute, and attr returns the value from
        // the first match that has it.
        if (tags.hasAttr("content")) {
            String url = tags.attr("content");
            if (isNotEmpty(url)) {
                return getValidPath(url);
            }
        }

        tags = page.getElementsByAttributeValue("itemprop", "image");
        if (tags.hasAttr("content")) {
            String url = tags.attr("content");
            if (isNotEmpty(url)) {

                if (!url.startsWith(mURL)) {
                    return getValidPath(url);
                } else {
                    return getValidPath(url);
                }
            }
        }

        tags = page.getElementsByAttributeValue("name", "image");

        if (tags != null && tags.hasAttr("content")) {
            String url = tags.attr("content");
            if (isNotEmpty(url)) {
                return getValidPath(url);
            }
        }

        tags = page.getElementsByTag("img");
        for (Element tag : tags) {
            // Images without a width attribute are skipped here and are reached only by the
            // first-image fallback below.
            if (tag.hasAttr("src") && tag.hasAttr("width")) {
                String url = getValidPath(tag.attr("src"));
                if (isNotEmpty(url)) {
                    return getValidPath(url);
                }
            }
        }

        // Falls back to the first img in the page when it has a src, even without a width.
        if (page.getElementsByTag("img") != null) {
            if (!page.getElementsByTag("img").isEmpty()) {
                if (page.getElementsByTag("img").get(0) != null) {
                    if (page.getElementsByTag("img").get(0).hasAttr("src")) {
                        String url = getValidPath(page.getElementsByTag("img")
                                .get(0).attr("src"));
                        if (isNotEmpty(url)) {
                            return getValidPath(url);
                        }
                    }
                }
            }
        }

        return "";
    }

    private String getValidPath(String url) {
        if (url == null) {
            return url;
        }

        try {
            url = url.replaceAll(" ", "");
            if (url.startsWith("http://") || url.startsWith("https://")) {

                return url;
            }
            URI base = new URI(mURL);
            URI absolute = base.resolve(url);

            return absolute.toString();
        } catch (URISyntaxException e) {

            return url;
        }
    }

    /**
     * Returns null if the task is cancelled. Otherwise it returns the first non-blank value of
     * og:title, meta name title and the title element, or an empty string.
     */
    private String getTitle(Document doc) {
        if (isCancelled()) {
            return null;
        }
        String title = "";

        Elements tags = doc.getElementsByAttributeValue("property", "og:title");
        if (tags.hasAttr("content")) {
            title = tags.attr("content");
            if (isNotEmpty(title)) {
                return title;
            }
        }

        tags = doc.getElementsByAttributeValue("name", "title");
        if (tags.hasAttr("content")) {
            title = tags.attr("content");
            if (isNotEmpty(title)) {
                return title;
            }
        }

        title = doc.title();
        if (isNotEmpty(title)) {
            return title;
        }
        return "";
    }

    /**
     * Same order as getTitle: og:description, then meta name description, or an empty string; null
     * if cancelled.
     */
    private String getDescription(Document doc) {
        if (isCancelled()) {
            return null;
        }
        Elements tags = doc.getElementsByAttributeValue("property",
                "og:description");
        if (tags.hasAttr("content")) {
            String description = tags.attr("content");
            if (isNotEmpty(description)) {
                return description;
            }
        }

        tags = doc.getElementsByAttributeValue("name", "description");
        if (tags.hasAttr("content")) {
            String description = tags.attr("content");
            if (isNotEmpty(description)) {
                return description;
            }
        }

        return "";
    }


    /**
     * isFirstTime false limits the call to a plain fetch and parse: an empty page returns null,
     * and no charset re-read happens.
     */
    private Document _readSource(String address, boolean isFirstTime) {
        if (isCancelled()) {
            return null;
        }

        URLConnection conn;

        if (address.startsWith("http://") || address.startsWith("https://")) {
            try {
                URL url = new URL(address);
                conn = url.openConnection();
                mURL = address;

            } catch (Exception e1) {
                return null;
            }
        } else {
            try {
                String httpAddress = "http://" + address;
                URL url = new URL(httpAddress);
                conn = url.openConnection();
                mURL = httpAddress;

            } catch (Exception e2) {
                try {

                    String httpsAddress = "https://" + address;
                    URL url = new URL(httpsAddress);
                    conn = url.openConnection();
                    mURL = httpsAddress;

                } catch (Exception e3) {
                    return null;
                }
            }
        }

        if (isFristParsing) {
            fullURLString = mURL;
            isFristParsing = false;
        }

        if (conn == null) {
            return null;
        }
        // Only the connect timeout is set; reads keep the connection's default.
        conn.setConnectTimeout(timeoutMillis);

        // Removes the words Android, Mobile and Linux from the configured agent; with the default
        // empty agent, an empty header is sent.
        String userAgent = mUserAgent.replace("Android", "");
        userAgent = userAgent.replace("Mobile", "");
        userAgent = userAgent.replace("Linux", "");

        conn.setRequestProperty("User-Agent", userAgent);
        // Sends only the device language code, for example en.
        String lang = Locale.getDefault().getLanguage();
        conn.setRequestProperty("Accept-Language", lang);

        try {
            // A failed connect is ignored; getInputStream below then decides whether the read
            // fails.
            conn.connect();

            String sLocation = conn.getHeaderField("Location");
            // A Location header restarts the read at that address with the same isFirstTime; if
            // that read returns null, the current response is read instead.
            if (sLocation != null && redirectCount < MAX_REDIRECTS) {
                redirectCount++;
                mURL = sLocation;
                Document retryDoc = _readSource(mURL, isFirstTime);
                if (retryDoc != null) {
                    return retryDoc;
                }
            }
        } catch (IOException e1) {

        }

        InputStream stream;
        try {
            stream = conn.getInputStream();
        } catch (IOException e) {

            return null;
        }

        Document doc = null;
        try {
            // Parses with the current encoding, and mURL as the base URI.
            doc = Jsoup.parse(stream, encoding, mURL);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }

        if (doc == null || doc.head() == null || doc.body() == null) {
            if (!isFirstTime) {
                return null;
            }

            if (mURL.startsWith("http://") && !mURL.startsWith("http://www.")) {
                mURL = mURL.replace("http://", "http://www.");
                Document retryDoc = _readSource(mURL, true);
                if (retryDoc != null) {
                    return retryDoc;
                }

            } else if (mURL.startsWith("http://www.")) {
                mURL = mURL.replace("http://www.", "https://");
                Document retryDoc = _readSource(mURL, false);
                if (retryDoc != null) {
                    return retryDoc;
                }
            }
            return doc;
        }

        // The page counts as non-empty if its head or body has any attribute or child node;
        // otherwise the same retries as above run.
        if ((doc.head().attributes().size() > 0)
                || (doc.body().attributes().size() > 0)
                || (doc.head().childNodeSize() > 0)
                || (doc.body().childNodeSize() > 0)) {

        } else {
            if (!isFirstTime) {
                return null;
            }

            if (mURL.startsWith("http://") && !mURL.startsWith("http://www.")) {
                mURL = mURL.replace("http://", "http://www.");
                Document retryDoc = _readSource(mURL, true);
                if (retryDoc != null) {
                    return retryDoc;
                }

            } else if (mURL.startsWith("http://www.")) {
                mURL = mURL.replace("http://www.", "https://");
                Document retryDoc = _readSource(mURL, false);
                if (retryDoc != null) {
                    return retryDoc;
                }
            }
            return doc;
        }

        // Non-top-level reads stop here, so the charset re-read happens at most once per top-level
        // read.
        if (!isFirstTime) {
            return doc;
        }

        // Only utf-8 and EUC charsets declared by the page are taken over.
        String charsetEncoding = "";
        // Only the first element whose content contains charset= is checked, because the loop
        // always breaks after it. The pattern allows at most one hyphen in the name, so
        // "text/html; charset=utf-8" yields utf-8.
        Elements metas = doc.getElementsByAttribute("content");
        for (Element meta : metas) {
            String attribute = meta.attributes().get("content").toString();
            if (!attribute.contains("charset=")) {
                continue;
            }
            Pattern p = Pattern.compile("charset=\"?[a-zA-Z0-9]+\\-?[a-zA-Z0-9]*\"?");
            Matcher m = p.matcher(attribute);

            if (m.find(0)) {
                String subString = attribute.substring(m.start(), m.end());
                String detected = subString.replace("charset=", "");
                detected = detected.replace("\"", "");
                if (detected != null && !detected.isEmpty()) {
                    int indexWebCharsetDetec = 0;
                    if (detected.equals("utf-8")
                            || detected.equals("UTF-8")
                            || detected.contains("EUC")
                            || detected.contains("euc")) {
                        indexWebCharsetDetec = 1;

                    }

                    // Any other charset leaves charsetEncoding empty, so the page keeps the
                    // current encoding.
                    if (indexWebCharsetDetec == 0) {
                        if (!isFirstTime) {
                            return null;
                        }
                    } else {
                        charsetEncoding = detected;
                    }
                }
            }
            break;
        }

        if (charsetEncoding.isEmpty()) {

            // Falls back to the first element with a charset attribute, such as a meta charset
            // tag, matching against its HTML text.
            Elements metasCharset = doc.getElementsByAttribute("charset");
            for (Element metaCharset : metasCharset) {
                String attribute = metaCharset.toString();
                if (!attribute.contains("charset")) {
                    continue;
                }
                Pattern pC = Pattern.compile("charset=\"?[a-zA-Z0-9]+\\-?[a-zA-Z0-9]*\"?");
                Matcher mC = pC.matcher(attribute);

                if (mC.find(0)) {
                    String subString = attribute.substring(mC.start(), mC.end());
                    String detected = subString.replace("charset=", "");
                    detected = detected.replace("\"", "");
                    if (detected != null && !detected.isEmpty()) {
                        int indexWebCharsetDetec = 0;
                        if (detected.equals("utf-8")
                                || detected.equals("UTF-8")
                                || detected.contains("EUC")
                                || detected.contains("euc")) {
                            indexWebCharsetDetec = 1;

                        }

                        if (indexWebCharsetDetec == 0) {
                            if (!isFirstTime) {
                                return null;
                            }
                        } else {
                            charsetEncoding = detected;
                        }
                    }
                }
                break;

            }
        }

        // Takes the first og:url that is non-blank and differs from address once spaces are
        // removed, and makes it absolute.
        String ogUrl = "";
        Elements ogTags = doc.getElementsByAttributeValue("property", "og:url");
        for (Element ogUrlTag : ogTags) {

            ogUrl = ogUrlTag.attr("content");
            ogUrl = ogUrl.replace(" ", "");
            if (!isNotEmpty(ogUrl)) {
                ogUrl = "";
                continue;
            }
            if (address.equals(ogUrl)) {
                ogUrl = "";
                continue;
            }

            ogUrl = getValidPath(ogUrl);
            break;
        }

        // Nothing to change: there is no og:url and the declared charset equals the current
        // encoding.
        if (ogUrl.isEmpty() && encoding.equals(charsetEncoding)) {
            return doc;
        }

        // A found og:url replaces mURL even when no re-read follows, so the LinkInfo link and
        // domain come from it.
        if (!ogUrl.isEmpty()) {
            mURL = ogUrl;
        }

        // A re-read happens only when an accepted charset differs from the current encoding, and
        // the check is case-sensitive. For example, a page declaring UTF-8 that was read as utf-8
        // is re-read. An og:url alone never causes a re-read.
        if (!charsetEncoding.isEmpty()) {
            if (!encoding.equals(charsetEncoding)) {
                encoding = charsetEncoding;
            } else {
                return doc;
            }
        } else {
            return doc;
        }

        if (!encoding.isEmpty()) {
            // Re-reads from mURL, which may now be the og:url, with isFirstTime false; if that
            // fails, the first parse is kept.
            Document retryDoc = _readSource(mURL, false);
            if (retryDoc != null) {
                return retryDoc;
            }
        }
        return doc;

    }

    /**
     * Receives the LinkInfo, or null when the URL is empty or invalid or the page could not be
     * read.
     */
    public static interface IOnLinkInfoParserCallback {
        void onResult(LinkInfo info);
    }

    /**
     * Blank strings made only of whitespace count as empty.
     */
    private boolean isNotEmpty(String string) {
        return string != null && string.trim().length() != 0;
    }

}
