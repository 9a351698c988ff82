/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the web links of the
 * deployment config ("direct" links go on the side menu one by one).
 */
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;
import java.util.List;

public class LinkBean {
    private String type;
    private boolean enabled;
    private List<Link> links = new ArrayList<>();

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Link> getLinks() {
        return links;
    }

    public int getLinkSize() {
        return links == null ? 0 : links.size();
    }

    public static class Link {
        private String name;
        private String url;
        /** Where the link opens: "ext" (browser), "main" or "csw" (in the app). */
        private String target;
        private String ref;
        private boolean enabled;
        /** Whether the user values put into the URL are URL-encoded. */
        private boolean encode;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTarget() {
            return target;
        }

        public String getRef() {
            return ref;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isEncode() {
            return encode;
        }
    }
}
