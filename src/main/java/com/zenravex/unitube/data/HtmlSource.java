package com.zenravex.unitube.data;

/**
 * The page shown in the web view: its URL, the HTML the page script sends back, and the canonical
 * URL found in that HTML.
 */
public class HtmlSource {

    /**
     * All three stay null until set, so readers must handle null.
     */
    private String url;
    private String html;
    private String findUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getFindUrl() {
        return findUrl;
    }

    public void setFindUrl(String findUrl) {
        this.findUrl = findUrl;
    }
}
