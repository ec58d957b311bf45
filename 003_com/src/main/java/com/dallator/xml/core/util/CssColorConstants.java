package com.dallator.xml.core.util;

import java.awt.Color;

/**
 * The named CSS colors of {@link CssColorConverter}: names and values at the same index, in the order
 * of their keyword codes (9 to 160, CSSPropertyConstants), which the converter indexes by code - 9;
 * the values are those of com.dallator.xml.core.color.ColorConstants. fallbackColor is written for a
 * value that resolves to no color.
 */
public interface CssColorConstants {

    Color fallbackColor = Color.BLACK;

    Color[] namedColors = {
        new Color(0xF0F8FF), new Color(0xFAEBD7), Color.CYAN, new Color(0x7FFFD4), new Color(0xF0FFFF),
        new Color(0xF5F5DC), new Color(0xFFE4C4), Color.BLACK, new Color(0xFFEBCD), Color.BLUE,
        new Color(0x8A2BE2), new Color(0xA52A2A), new Color(0xDEB887), new Color(0x5F9EA0),
        new Color(0x7FFF00), new Color(0xD2691E), new Color(0xFF7F50), new Color(0x6495ED),
        new Color(0xFFF8DC), new Color(0xDC143C), new Color(0x00FFFF), new Color(0x00008B),
        new Color(0x008B8B), new Color(0xB8860B), new Color(0xA9A9A9), new Color(0x006400),
        new Color(0xA9A9A9), new Color(0xBDB76B), new Color(0x8B008B), new Color(0x556B2F),
        new Color(0xFF8C00), new Color(0x9932CC), new Color(0x8B0000), new Color(0xE9967A),
        new Color(0x8FBC8F), new Color(0x483D8B), new Color(0x2F4F4F), new Color(0x2F4F4F),
        new Color(0x00CED1), new Color(0x9400D3), new Color(0xFF1493), new Color(0x00BFFF),
        new Color(0x696969), new Color(0x696969), new Color(0x1E90FF), new Color(0xB22222),
        new Color(0xFFFAF0), new Color(0x228B22), Color.MAGENTA, new Color(0xDCDCDC), new Color(0xF8F8FF),
        new Color(0xFFD700), new Color(0xDAA520), Color.GRAY, new Color(0x008000), new Color(0xADFF2F),
        Color.GRAY, new Color(0xF0FFF0), new Color(0xFF69B4), new Color(0xCD5C5C), new Color(0x4B0082),
        new Color(0xFFFFF0), new Color(0xF0E68C), new Color(0xE6E6FA), new Color(0xFFF0F5),
        new Color(0x7CFC00), new Color(0xFFFACD), new Color(0xADD8E6), new Color(0xF08080),
        new Color(0xE0FFFF), new Color(0xFAFAD2), new Color(0xD3D3D3), new Color(0x90EE90),
        new Color(0xD3D3D3), new Color(0xFFB6C1), new Color(0xFFA07A), new Color(0x20B2AA),
        new Color(0x87CEFA), new Color(0x778899), new Color(0x778899), new Color(0xB0C4DE),
        new Color(0xFFFFE0), Color.GREEN, new Color(0x32CD32), new Color(0xFAF0E6), new Color(0xFF00FF),
        new Color(0x800000), new Color(0x66CDAA), new Color(0x0000CD), new Color(0xBA55D3),
        new Color(0x9370DB), new Color(0x3CB371), new Color(0x7B68EE), new Color(0x00FA9A),
        new Color(0x48D1CC), new Color(0xC71585), new Color(0x191970), new Color(0xF5FFFA),
        new Color(0xFFE4E1), new Color(0xFFE4B5), new Color(0xFFDEAD), new Color(0x000080),
        new Color(0xFDF5E6), new Color(0x808000), new Color(0x6B8E23), new Color(0xFFA500),
        new Color(0xFF4500), new Color(0xDA70D6), new Color(0xEEE8AA), new Color(0x98FB98),
        new Color(0xAFEEEE), new Color(0xDB7093), new Color(0xFFEFD5), new Color(0xFFDAB9),
        new Color(0xCD853F), new Color(0xFFC0CB), new Color(0xDDA0DD), new Color(0xB0E0E6),
        new Color(0x800080), new Color(0x663399), Color.RED, new Color(0xBC8F8F), new Color(0x4169E1),
        new Color(0x8B4513), new Color(0xFA8072), new Color(0xF4A460), new Color(0x2E8B57),
        new Color(0xFFF5EE), new Color(0xA0522D), Color.LIGHT_GRAY, new Color(0x87CEEB), new Color(0x6A5ACD),
        new Color(0x708090), new Color(0x708090), new Color(0xFFFAFA), new Color(0x00FF7F),
        new Color(0x4682B4), new Color(0xD2B48C), new Color(0x008080), new Color(0xD8BFD8),
        new Color(0xFF6347), new Color(0x40E0D0), new Color(0xEE82EE), new Color(0xF5DEB3), Color.WHITE,
        new Color(0xF5F5F5), Color.YELLOW, new Color(0x9ACD32), new Color(0xFFFF0B), new Color(0x23FF06),
        new Color(0xFB0007), new Color(0x00000000, true)
    };

    String[] namedColorNames = {
        "aliceblue", "antiquewhite", "aqua", "aquamarine", "azure", "beige", "bisque", "black",
        "blanchedalmond", "blue", "blueviolet", "brown", "burlywood", "cadetblue", "chartreuse", "chocolate",
        "coral", "cornflowerblue", "cornsilk", "crimson", "cyan", "darkblue", "darkcyan", "darkgoldenrod",
        "darkgray", "darkgreen", "darkgrey", "darkkhaki", "darkmagenta", "darkolivegreen", "darkorange",
        "darkorchid", "darkred", "darksalmon", "darkseagreen", "darkslateblue", "darkslategray",
        "darkslategrey", "darkturquoise", "darkviolet", "deeppink", "deepskyblue", "dimgray", "dimgrey",
        "dodgerblue", "firebrick", "floralwhite", "forestgreen", "fuchsia", "gainsboro", "ghostwhite",
        "gold", "goldenrod", "gray", "green", "greenyellow", "grey", "honeydew", "hotpink", "indianred",
        "indigo", "ivory", "khaki", "lavender", "lavenderblush", "lawngreen", "lemonchiffon", "lightblue",
        "lightcoral", "lightcyan", "lightgoldenrodyellow", "lightgray", "lightgreen", "lightgrey",
        "lightpink", "lightsalmon", "lightseagreen", "lightskyblue", "lightslategray", "lightslategrey",
        "lightsteelblue", "lightyellow", "lime", "limegreen", "linen", "magenta", "maroon",
        "mediumaquamarine", "mediumblue", "mediumorchid", "mediumpurple", "mediumseagreen",
        "mediumslateblue", "mediumspringgreen", "mediumturquoise", "mediumvioletred", "midnightblue",
        "mintcream", "mistyrose", "moccasin", "navajowhite", "navy", "oldlace", "olive", "olivedrab",
        "orange", "orangered", "orchid", "palegoldenrod", "palegreen", "paleturquoise", "palevioletred",
        "papayawhip", "peachpuff", "peru", "pink", "plum", "powderblue", "purple", "rebeccapurple", "red",
        "rosybrown", "royalblue", "saddlebrown", "salmon", "sandybrown", "seagreen", "seashell", "sienna",
        "silver", "skyblue", "slateblue", "slategray", "slategrey", "snow", "springgreen", "steelblue",
        "tan", "teal", "thistle", "tomato", "turquoise", "violet", "wheat", "white", "whitesmoke", "yellow",
        "yellowgreen", "-ro-comment-highlight", "-ro-comment-underline", "-ro-comment-strikeout",
        "transparent"
    };
}
