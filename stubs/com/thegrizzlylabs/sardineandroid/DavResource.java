// Stand-in for the Sardine Android WebDAV client: a small replacement written for this project.
// One resource of a PROPFIND multistatus answer, known by its href.
package com.thegrizzlylabs.sardineandroid;

public class DavResource {
    private final String href;

    public DavResource(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
