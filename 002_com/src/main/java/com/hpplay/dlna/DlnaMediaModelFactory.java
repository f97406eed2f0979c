/*
 * Builds a DlnaMediaModel from metadata text using plain string searches instead of an XML parser.
 * createFromMetaData strips escaping with DlnaUtils.unescapeXml until a pass changes nothing, then
 * tagText returns the trimmed text of the first whole upnp:class element.
 */
package com.hpplay.dlna;

/**
 * Reads the DIDL-Lite metadata of SetAVTransportURI. Controllers send it escaped once or more
 * (&amp;lt;DIDL-Lite...), so it is unescaped until it no longer changes; then upnp:class
 * (lower case) is taken from the first item. A missing class stays empty, so a model is always
 * returned. The URL is the caller's to set, from the action's own argument.
 */
public class DlnaMediaModelFactory {
    public static DlnaMediaModel createFromMetaData(String metaData) {
        DlnaMediaModel model = new DlnaMediaModel();
        String xml = DlnaUtils.unescapeXml(metaData);
        // Each pass removes one level of escaping: "&amp;lt;" becomes "&lt;", then "<", and the
        // third pass changes nothing, which ends the loop. A null metaData throws inside
        // unescapeXml.
        while (!xml.equals(metaData)) {
            metaData = xml;
            xml = DlnaUtils.unescapeXml(metaData);
        }
        model.setObjectClass(tagText(xml, "upnp:class").toLowerCase());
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
            // after points just past "<name". For "<upnp:class>" at index 0 it is 11, the '>'.
            // Requiring '>' or whitespace there keeps a longer name such as "<upnp:classX" from
            // matching; such hits resume the search from this point.
            int after = start + name.length() + 1;
            if (after < xml.length() && (xml.charAt(after) == '>' || Character.isWhitespace(xml.charAt(after)))) {
                int open = xml.indexOf('>', after);
                int end = xml.indexOf("</" + name + ">", after);
                // A self-closing element, a missing '>' or closing tag, or a closing tag before
                // the opening tag ends all give "" instead of a partial slice.
                if (open < 0 || end < 0 || xml.charAt(open - 1) == '/' || end < open) {
                    return "";
                }
                return xml.substring(open + 1, end).trim();
            }
            from = after;
        }
    }
}
