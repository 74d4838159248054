/* Stand-in for Android-Bootstrap's FontAwesome map (com.beardedhen.androidbootstrap). The
 * registry serves Android-Bootstrap 2.3.x only, which has no such map (its font.FontAwesome is an
 * icon set read by key). The icon names this app uses, each mapped to its character in the Font
 * Awesome 4.7 icon font (codes taken from the font-awesome.css that Debian's fonts-font-awesome
 * ships). */
package com.beardedhen.androidbootstrap;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a fixed table from icon name to one character of the icon font, filled once when the class
 * loads; getFaMap returns that same map, so a name not in the table gives null.
 */
public class FontAwesome {
    private static final Map<String, String> map = new HashMap<>();

    static {
        map.put("fa-address-card-o", "\uf2bc");
        map.put("fa-bar-chart-o", "\uf080");
        map.put("fa-barcode", "\uf02a");
        map.put("fa-book", "\uf02d");
        map.put("fa-calendar", "\uf073");
        map.put("fa-calendar-minus-o", "\uf272");
        map.put("fa-camera", "\uf030");
        map.put("fa-caret-square-o-left", "\uf191");
        map.put("fa-caret-square-o-right", "\uf152");
        map.put("fa-check", "\uf00c");
        map.put("fa-check-circle-o", "\uf05d");
        map.put("fa-chevron-left", "\uf053");
        map.put("fa-chevron-right", "\uf054");
        map.put("fa-child", "\uf1ae");
        map.put("fa-circle-o", "\uf10c");
        map.put("fa-clock-o", "\uf017");
        map.put("fa-cloud-upload", "\uf0ee");
        map.put("fa-cog", "\uf013");
        map.put("fa-credit-card", "\uf09d");
        map.put("fa-credit-card-alt", "\uf283");
        map.put("fa-envelope", "\uf0e0");
        map.put("fa-envelope-o", "\uf003");
        map.put("fa-eraser", "\uf12d");
        map.put("fa-exchange", "\uf0ec");
        map.put("fa-eye", "\uf06e");
        map.put("fa-file-text-o", "\uf0f6");
        map.put("fa-film", "\uf008");
        map.put("fa-floppy-o", "\uf0c7");
        map.put("fa-folder-o", "\uf114");
        map.put("fa-gift", "\uf06b");
        map.put("fa-group", "\uf0c0");
        map.put("fa-heart", "\uf004");
        map.put("fa-history", "\uf1da");
        map.put("fa-home", "\uf015");
        map.put("fa-info-circle", "\uf05a");
        map.put("fa-lightbulb-o", "\uf0eb");
        map.put("fa-list-ol", "\uf0cb");
        map.put("fa-mars", "\uf222");
        map.put("fa-medkit", "\uf0fa");
        map.put("fa-minus", "\uf068");
        map.put("fa-minus-square-o", "\uf147");
        map.put("fa-mobile", "\uf10b");
        map.put("fa-money", "\uf0d6");
        map.put("fa-paper-plane-o", "\uf1d9");
        map.put("fa-paw", "\uf1b0");
        map.put("fa-pencil-square-o", "\uf044");
        map.put("fa-picture-o", "\uf03e");
        map.put("fa-plus", "\uf067");
        map.put("fa-plus-square-o", "\uf196");
        map.put("fa-print", "\uf02f");
        map.put("fa-question", "\uf128");
        map.put("fa-question-circle", "\uf059");
        map.put("fa-refresh", "\uf021");
        map.put("fa-reorder", "\uf0c9");
        map.put("fa-retweet", "\uf079");
        map.put("fa-scissors", "\uf0c4");
        map.put("fa-search", "\uf002");
        map.put("fa-share-alt", "\uf1e0");
        map.put("fa-shopping-cart", "\uf07a");
        map.put("fa-smile-o", "\uf118");
        map.put("fa-star", "\uf005");
        map.put("fa-star-half-o", "\uf123");
        map.put("fa-ticket", "\uf145");
        map.put("fa-times", "\uf00d");
        map.put("fa-trash-o", "\uf014");
        map.put("fa-undo", "\uf0e2");
        map.put("fa-usd", "\uf155");
        map.put("fa-venus", "\uf221");
    }

    /** Icon name ("fa-star") to the character that draws it in the icon font. */
    public static Map<String, String> getFaMap() {
        return map;
    }
}
