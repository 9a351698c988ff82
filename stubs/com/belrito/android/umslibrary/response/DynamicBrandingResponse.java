/*
 * Stand-in for the maker's messaging-server (UMS) library: the branding the server sends, as its
 * JSON reply is read by Gson (colours by resource name, texts by name and language, the logo URL
 * prefix, the XSI endpoint).
 */
package com.belrito.android.umslibrary.response;

import java.util.ArrayList;
import java.util.List;

public class DynamicBrandingResponse {
    private Branding branding;
    private String xsiEndpointUrl;
    private String xsiActionsPath;

    public Branding getBranding() {
        return branding;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public static class Branding {
        private List<Color> colors = new ArrayList<>();
        private List<Text> text = new ArrayList<>();
        private Image images;
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors;
        }

        public List<Text> getText() {
            return text;
        }

        public Image getImages() {
            return images;
        }

        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return usernameAndPasswordPasteEditActionEnabled != null
                    ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    public static class Color {
        private String name;
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    public static class Text {
        private String name;
        private String language;
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    public static class Image {
        private String src;

        public String getSrc() {
            return src;
        }
    }
}
