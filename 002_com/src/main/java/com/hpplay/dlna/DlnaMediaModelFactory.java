package com.hpplay.dlna;

/**
 * Reads the DIDL-Lite metadata of SetAVTransportURI. Controllers send it escaped once or more
 * (&amp;lt;DIDL-Lite...), so it is unescaped until it no longer changes; then dc:title,
 * upnp:class (lower case) and the res URL are taken from the first item. Missing parts stay
 * empty, so a model is always returned.
 */
public class DlnaMediaModelFactory {
    public static DlnaMediaModel createFromMetaData(String metaData) {
        DlnaMediaModel model = new DlnaMediaModel();
        if (metaData == null) {
            return model;
        }
        String xml = DlnaUtils.unescapeXml(metaData);
        while (!xml.equals(metaData)) {
            metaData = xml;
            xml = DlnaUtils.unescapeXml(metaData);
        }
        model.setTitle(tagText(xml, "dc:title"));
        model.setObjectClass(tagText(xml, "upnp:class").toLowerCase());
        model.setUrl(tagText(xml, "res"));
        return model;
    }

    /** The text of the first element with this name (attributes allowed), or "". */
    private static String tagText(String xml, String name) {
        int from = 0;
        while (true) {
            int start = xml.indexOf("<" + name, from);
            if (start < 0) {
                return "";
            }
            int after = start + name.length() + 1;
            if (after < xml.length() && (xml.charAt(after) == '>' || Character.isWhitespace(xml.charAt(after)))) {
                int open = xml.indexOf('>', after);
                int end = xml.indexOf("</" + name + ">", after);
                if (open < 0 || end < 0 || xml.charAt(open - 1) == '/' || end < open) {
                    return "";
                }
                return xml.substring(open + 1, end).trim();
            }
            from = after;
        }
    }
}
