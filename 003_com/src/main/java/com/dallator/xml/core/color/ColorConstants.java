/*
 * Holds the named colors as java.awt.Color constants and two lookup tables built from them: one
 * from a CssKeyword to its Color and one from a Color back to its CssKeyword. Each table sits in
 * its own nested holder class. That holder's field is built by one of the two private builder
 * methods only when it is first read, and by then every color constant of the outer class has been
 * assigned. Lookups go keyword-to-color through the EnumMap and color-to-keyword through the
 * HashMap, which matches on red, green, blue and alpha. Colors that share a value therefore
 * collapse to a single keyword on the way back.
 */
package com.dallator.xml.core.color;

import com.dallator.css.CssKeyword;

import java.awt.Color;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Package-private and final with no declared constructor, so it is reached only through its static
 * members from this package. The protected modifier on those members adds no reach beyond the
 * package here, because a final class cannot be subclassed.
 */
final class ColorConstants {

    /**
     * Holder for the keyword-to-color table. Its static field is set when this nested class is
     * initialized, which happens on the first read of colorByName, not when ColorConstants loads.
     * The JVM runs that initialization once under its class-init lock, so every thread sees the
     * finished map.
     */
    protected static final class NameToColorMap {
        /**
         * Built by buildColorByName. Reading this field first initializes ColorConstants if
         * needed, so the builder sees assigned constants. A plain static field of ColorConstants
         * declared above the constants would run the builder during that class's own
         * initialization and store null for every color not yet assigned. get returns null for a
         * keyword with no entry.
         */
        protected static final EnumMap<CssKeyword, Color> colorByName = buildColorByName();
    }

    /**
     * Holder for the color-to-keyword table, built lazily on the first read of nameByColor in the
     * same way as NameToColorMap and independently of it, so using one table never builds the
     * other.
     */
    protected static final class ColorToNameMap {
        /**
         * Keys match by Color.equals, which compares the packed ARGB value, so any Color instance
         * with the same channels and alpha finds its entry, not just the constants below. A color
         * with no entry gives null, e.g. new Color(1, 2, 3).
         */
        protected static final HashMap<Color, CssKeyword> nameByColor = buildNameByColor();
    }

    /**
     * Reuses Color.CYAN, which is red 0, green 255, blue 255, the same value as cyanColor below.
     * The two are equal as map keys, which decides the outcome of buildNameByColor for that value.
     */
    protected static final Color aquaColor = Color.CYAN;
    /**
     * Color.BLACK is red, green and blue 0 with alpha 255; it is not equal to transparentColor,
     * whose alpha is 0.
     */
    protected static final Color blackColor = Color.BLACK;
    protected static final Color blueColor = Color.BLUE;
    /**
     * Color.MAGENTA is red 255, green 0, blue 255, equal to magentaColor below, so fuchsia and
     * magenta share one key in the reverse table.
     */
    protected static final Color fuchsiaColor = Color.MAGENTA;
    protected static final Color grayColor = Color.GRAY;
    /**
     * The same instance as grayColor, so GRAY and GREY map to one object; in the reverse table the
     * later put for GREY replaces the one for GRAY.
     */
    protected static final Color greyColor = ColorConstants.grayColor;
    /**
     * The int constructor reads red from bits 16 to 23, green from 8 to 15 and blue from 0 to 7,
     * and sets alpha to 255, so 0x008000 gives red 0, green 128, blue 0. This is not Color.GREEN,
     * which is used for limeColor on the next line.
     */
    protected static final Color greenColor = new Color(0x008000);
    /**
     * Color.GREEN is red 0, green 255, blue 0. No other constant here has that value, so it maps
     * back to LIME alone.
     */
    protected static final Color limeColor = Color.GREEN;
    protected static final Color maroonColor = new Color(0x800000);
    protected static final Color navyColor = new Color(0x000080);
    protected static final Color oliveColor = new Color(0x808000);
    protected static final Color orangeColor = new Color(0xFFA500);
    protected static final Color purpleColor = new Color(0x800080);
    protected static final Color redColor = Color.RED;
    /**
     * Color.LIGHT_GRAY has 192 in each channel, while lightGrayColor below is built from 0xD3D3D3
     * (211 in each channel), so SILVER and LIGHTGRAY stay distinct in both tables.
     */
    protected static final Color silverColor = Color.LIGHT_GRAY;
    protected static final Color tealColor = new Color(0x008080);
    protected static final Color whiteColor = Color.WHITE;
    protected static final Color yellowColor = Color.YELLOW;

    /**
     * With true, the constructor takes alpha from bits 24 to 31, here 0, so this color is fully
     * transparent. Color.equals compares alpha too, so in the reverse table it does not collide
     * with the opaque blackColor, even though its red, green and blue are also 0.
     */
    protected static final Color transparentColor = new Color(0x00000000, true);

    /**
     * Every constant from here on is built from a 0xRRGGBB int with alpha 255. A color looked up
     * in nameByColor finds one of them only if it has the same three channels and full alpha.
     */
    protected static final Color aliceBlueColor = new Color(0xF0F8FF);
    protected static final Color antiqueWhiteColor = new Color(0xFAEBD7);
    protected static final Color aquamarineColor = new Color(0x7FFFD4);
    protected static final Color azureColor = new Color(0xF0FFFF);
    protected static final Color beigeColor = new Color(0xF5F5DC);
    protected static final Color bisqueColor = new Color(0xFFE4C4);
    protected static final Color blanchedAlmondColor = new Color(0xFFEBCD);
    protected static final Color blueVioletColor = new Color(0x8A2BE2);
    protected static final Color brownColor = new Color(0xA52A2A);
    protected static final Color burlyWoodColor = new Color(0xDEB887);
    protected static final Color cadetBlueColor = new Color(0x5F9EA0);
    protected static final Color chartreuseColor = new Color(0x7FFF00);
    protected static final Color chocolateColor = new Color(0xD2691E);
    protected static final Color coralColor = new Color(0xFF7F50);
    protected static final Color cornflowerBlueColor = new Color(0x6495ED);
    protected static final Color cornsilkColor = new Color(0xFFF8DC);
    protected static final Color crimsonColor = new Color(0xDC143C);
    /**
     * Equal in value to aquaColor (Color.CYAN), though a separate instance. Both tables hold it,
     * but nameByColor keeps only one keyword for the shared value.
     */
    protected static final Color cyanColor = new Color(0x00FFFF);
    protected static final Color darkBlueColor = new Color(0x00008B);
    protected static final Color darkCyanColor = new Color(0x008B8B);
    protected static final Color darkGoldenrodColor = new Color(0xB8860B);
    /**
     * darkGrayColor and darkGreyColor, two lines down, are separate instances with the same value.
     * colorByName gives each keyword its own instance, while nameByColor stores one key for both
     * and keeps the later DARKGREY put. The same holds for dimGray/dimGrey, lightGray/lightGrey
     * and the slate gray/grey pairs.
     */
    protected static final Color darkGrayColor = new Color(0xA9A9A9);
    protected static final Color darkGreenColor = new Color(0x006400);
    protected static final Color darkGreyColor = new Color(0xA9A9A9);
    protected static final Color darkKhakiColor = new Color(0xBDB76B);
    protected static final Color darkMagentaColor = new Color(0x8B008B);
    protected static final Color darkOliveGreenColor = new Color(0x556B2F);
    protected static final Color darkOrangeColor = new Color(0xFF8C00);
    protected static final Color darkOrchidColor = new Color(0x9932CC);
    protected static final Color darkRedColor = new Color(0x8B0000);
    protected static final Color darkSalmonColor = new Color(0xE9967A);
    protected static final Color darkSeaGreenColor = new Color(0x8FBC8F);
    protected static final Color darkSlateBlueColor = new Color(0x483D8B);
    protected static final Color darkSlateGrayColor = new Color(0x2F4F4F);
    protected static final Color darkSlateGreyColor = new Color(0x2F4F4F);
    protected static final Color darkTurquoiseColor = new Color(0x00CED1);
    protected static final Color darkVioletColor = new Color(0x9400D3);
    protected static final Color deepPinkColor = new Color(0xFF1493);
    protected static final Color deepSkyBlueColor = new Color(0x00BFFF);
    protected static final Color dimGrayColor = new Color(0x696969);
    protected static final Color dimGreyColor = new Color(0x696969);
    protected static final Color dodgerBlueColor = new Color(0x1E90FF);
    protected static final Color fireBrickColor = new Color(0xB22222);
    protected static final Color floralWhiteColor = new Color(0xFFFAF0);
    protected static final Color forestGreenColor = new Color(0x228B22);
    protected static final Color gainsboroColor = new Color(0xDCDCDC);
    protected static final Color ghostWhiteColor = new Color(0xF8F8FF);
    protected static final Color goldColor = new Color(0xFFD700);
    protected static final Color goldenrodColor = new Color(0xDAA520);
    protected static final Color greenYellowColor = new Color(0xADFF2F);
    protected static final Color honeydewColor = new Color(0xF0FFF0);
    protected static final Color hotPinkColor = new Color(0xFF69B4);
    protected static final Color indianRedColor = new Color(0xCD5C5C);
    protected static final Color indigoColor = new Color(0x4B0082);
    protected static final Color ivoryColor = new Color(0xFFFFF0);
    protected static final Color khakiColor = new Color(0xF0E68C);
    protected static final Color lavenderColor = new Color(0xE6E6FA);
    protected static final Color lavenderBlushColor = new Color(0xFFF0F5);
    protected static final Color lawnGreenColor = new Color(0x7CFC00);
    protected static final Color lemonChiffonColor = new Color(0xFFFACD);
    protected static final Color lightBlueColor = new Color(0xADD8E6);
    protected static final Color lightCoralColor = new Color(0xF08080);
    protected static final Color lightCyanColor = new Color(0xE0FFFF);
    protected static final Color lightGoldenrodYellowColor = new Color(0xFAFAD2);
    /**
     * Equal in value to lightGreyColor two lines down. LIGHTGREY is put after LIGHTGRAY in
     * buildNameByColor, so this value maps back to LIGHTGREY.
     */
    protected static final Color lightGrayColor = new Color(0xD3D3D3);
    protected static final Color lightGreenColor = new Color(0x90EE90);
    protected static final Color lightGreyColor = new Color(0xD3D3D3);
    protected static final Color lightPinkColor = new Color(0xFFB6C1);
    protected static final Color lightSalmonColor = new Color(0xFFA07A);
    protected static final Color lightSeaGreenColor = new Color(0x20B2AA);
    protected static final Color lightSkyBlueColor = new Color(0x87CEFA);
    protected static final Color lightSlateGrayColor = new Color(0x778899);
    protected static final Color lightSlateGreyColor = new Color(0x778899);
    protected static final Color lightSteelBlueColor = new Color(0xB0C4DE);
    protected static final Color lightYellowColor = new Color(0xFFFFE0);
    protected static final Color limeGreenColor = new Color(0x32CD32);
    protected static final Color linenColor = new Color(0xFAF0E6);
    /**
     * Equal to fuchsiaColor, which is Color.MAGENTA. The MAGENTA put in buildNameByColor comes
     * after FUCHSIA, so that value maps back to MAGENTA.
     */
    protected static final Color magentaColor = new Color(0xFF00FF);
    protected static final Color mediumAquamarineColor = new Color(0x66CDAA);
    protected static final Color mediumBlueColor = new Color(0x0000CD);
    protected static final Color mediumOrchidColor = new Color(0xBA55D3);
    protected static final Color mediumPurpleColor = new Color(0x9370DB);
    protected static final Color mediumSeaGreenColor = new Color(0x3CB371);
    protected static final Color mediumSlateBlueColor = new Color(0x7B68EE);
    protected static final Color mediumSpringGreenColor = new Color(0x00FA9A);
    protected static final Color mediumTurquoiseColor = new Color(0x48D1CC);
    protected static final Color mediumVioletRedColor = new Color(0xC71585);
    protected static final Color midnightBlueColor = new Color(0x191970);
    protected static final Color mintCreamColor = new Color(0xF5FFFA);
    protected static final Color mistyRoseColor = new Color(0xFFE4E1);
    protected static final Color moccasinColor = new Color(0xFFE4B5);
    protected static final Color navajoWhiteColor = new Color(0xFFDEAD);
    protected static final Color oldLaceColor = new Color(0xFDF5E6);
    protected static final Color oliveDrabColor = new Color(0x6B8E23);
    protected static final Color orangeRedColor = new Color(0xFF4500);
    protected static final Color orchidColor = new Color(0xDA70D6);
    protected static final Color paleGoldenrodColor = new Color(0xEEE8AA);
    protected static final Color paleGreenColor = new Color(0x98FB98);
    protected static final Color paleTurquoiseColor = new Color(0xAFEEEE);
    protected static final Color paleVioletRedColor = new Color(0xDB7093);
    protected static final Color papayaWhipColor = new Color(0xFFEFD5);
    protected static final Color peachPuffColor = new Color(0xFFDAB9);
    protected static final Color peruColor = new Color(0xCD853F);
    protected static final Color pinkColor = new Color(0xFFC0CB);
    protected static final Color plumColor = new Color(0xDDA0DD);
    protected static final Color powderBlueColor = new Color(0xB0E0E6);
    protected static final Color rebeccaPurpleColor = new Color(0x663399);
    protected static final Color rosyBrownColor = new Color(0xBC8F8F);
    protected static final Color royalBlueColor = new Color(0x4169E1);
    protected static final Color saddleBrownColor = new Color(0x8B4513);
    protected static final Color salmonColor = new Color(0xFA8072);
    protected static final Color sandyBrownColor = new Color(0xF4A460);
    protected static final Color seaGreenColor = new Color(0x2E8B57);
    protected static final Color seaShellColor = new Color(0xFFF5EE);
    protected static final Color siennaColor = new Color(0xA0522D);
    protected static final Color skyBlueColor = new Color(0x87CEEB);
    protected static final Color slateBlueColor = new Color(0x6A5ACD);
    protected static final Color slateGrayColor = new Color(0x708090);
    protected static final Color slateGreyColor = new Color(0x708090);
    protected static final Color snowColor = new Color(0xFFFAFA);
    protected static final Color springGreenColor = new Color(0x00FF7F);
    protected static final Color steelBlueColor = new Color(0x4682B4);
    protected static final Color tanColor = new Color(0xD2B48C);
    protected static final Color thistleColor = new Color(0xD8BFD8);
    protected static final Color tomatoColor = new Color(0xFF6347);
    protected static final Color turquoiseColor = new Color(0x40E0D0);
    protected static final Color violetColor = new Color(0xEE82EE);
    protected static final Color wheatColor = new Color(0xF5DEB3);
    protected static final Color whiteSmokeColor = new Color(0xF5F5F5);
    protected static final Color yellowGreenColor = new Color(0x9ACD32);

    /**
     * Paired with the RO_COMMENT_* keywords instead of color names. Each differs from the nearest
     * named constant in at least one channel, so the reverse table tells them apart. For example,
     * 0xFFFF0B has blue 11 where yellowColor has 0, so a lookup of this value does not return
     * YELLOW.
     */
    protected static final Color roCommentHighlightColor = new Color(0xFFFF0B);
    protected static final Color roCommentUnderlineColor = new Color(0x23FF06);
    protected static final Color roCommentStrikeoutColor = new Color(0xFB0007);

    /**
     * Builds the reverse table by putting each constant with its keyword. HashMap.put replaces the
     * value for an equal key, so when two constants share a value, the later put decides the
     * keyword kept. Reordering these lines therefore changes results: moving the AQUA put below
     * CYAN would make 0x00FFFF map back to AQUA.
     */
    private static HashMap<Color, CssKeyword> buildNameByColor() {
        // Default capacity; the map resizes as entries are added, a cost paid only during this
        // one-time build.
        final HashMap<Color, CssKeyword> nameByColor = new HashMap<>();
        nameByColor.put(aliceBlueColor, CssKeyword.ALICEBLUE);
        nameByColor.put(antiqueWhiteColor, CssKeyword.ANTIQUEWHITE);
        // Later replaced by the CYAN put, because aquaColor equals cyanColor; after the build,
        // nameByColor.get(aquaColor) returns CYAN.
        nameByColor.put(aquaColor, CssKeyword.AQUA);
        nameByColor.put(aquamarineColor, CssKeyword.AQUAMARINE);
        nameByColor.put(azureColor, CssKeyword.AZURE);
        nameByColor.put(beigeColor, CssKeyword.BEIGE);
        nameByColor.put(bisqueColor, CssKeyword.BISQUE);
        nameByColor.put(blackColor, CssKeyword.BLACK);
        nameByColor.put(blanchedAlmondColor, CssKeyword.BLANCHEDALMOND);
        nameByColor.put(blueColor, CssKeyword.BLUE);
        nameByColor.put(blueVioletColor, CssKeyword.BLUEVIOLET);
        nameByColor.put(brownColor, CssKeyword.BROWN);
        nameByColor.put(burlyWoodColor, CssKeyword.BURLYWOOD);
        nameByColor.put(cadetBlueColor, CssKeyword.CADETBLUE);
        nameByColor.put(chartreuseColor, CssKeyword.CHARTREUSE);
        nameByColor.put(chocolateColor, CssKeyword.CHOCOLATE);
        nameByColor.put(coralColor, CssKeyword.CORAL);
        nameByColor.put(cornflowerBlueColor, CssKeyword.CORNFLOWERBLUE);
        nameByColor.put(cornsilkColor, CssKeyword.CORNSILK);
        nameByColor.put(crimsonColor, CssKeyword.CRIMSON);
        // Same value as aquaColor, so this put replaces the earlier AQUA entry and 0x00FFFF maps
        // back to CYAN.
        nameByColor.put(cyanColor, CssKeyword.CYAN);
        nameByColor.put(darkBlueColor, CssKeyword.DARKBLUE);
        nameByColor.put(darkCyanColor, CssKeyword.DARKCYAN);
        nameByColor.put(darkGoldenrodColor, CssKeyword.DARKGOLDENROD);
        nameByColor.put(darkGrayColor, CssKeyword.DARKGRAY);
        nameByColor.put(darkGreenColor, CssKeyword.DARKGREEN);
        // Replaces DARKGRAY for the shared value. Each later *GREY put in this method does the
        // same for its *GRAY twin, because every GREY spelling is put after its GRAY spelling.
        nameByColor.put(darkGreyColor, CssKeyword.DARKGREY);
        nameByColor.put(darkKhakiColor, CssKeyword.DARKKHAKI);
        nameByColor.put(darkMagentaColor, CssKeyword.DARKMAGENTA);
        nameByColor.put(darkOliveGreenColor, CssKeyword.DARKOLIVEGREEN);
        nameByColor.put(darkOrangeColor, CssKeyword.DARKORANGE);
        nameByColor.put(darkOrchidColor, CssKeyword.DARKORCHID);
        nameByColor.put(darkRedColor, CssKeyword.DARKRED);
        nameByColor.put(darkSalmonColor, CssKeyword.DARKSALMON);
        nameByColor.put(darkSeaGreenColor, CssKeyword.DARKSEAGREEN);
        nameByColor.put(darkSlateBlueColor, CssKeyword.DARKSLATEBLUE);
        nameByColor.put(darkSlateGrayColor, CssKeyword.DARKSLATEGRAY);
        nameByColor.put(darkSlateGreyColor, CssKeyword.DARKSLATEGREY);
        nameByColor.put(darkTurquoiseColor, CssKeyword.DARKTURQUOISE);
        nameByColor.put(darkVioletColor, CssKeyword.DARKVIOLET);
        nameByColor.put(deepPinkColor, CssKeyword.DEEPPINK);
        nameByColor.put(deepSkyBlueColor, CssKeyword.DEEPSKYBLUE);
        nameByColor.put(dimGrayColor, CssKeyword.DIMGRAY);
        nameByColor.put(dimGreyColor, CssKeyword.DIMGREY);
        nameByColor.put(dodgerBlueColor, CssKeyword.DODGERBLUE);
        nameByColor.put(fireBrickColor, CssKeyword.FIREBRICK);
        nameByColor.put(floralWhiteColor, CssKeyword.FLORALWHITE);
        nameByColor.put(forestGreenColor, CssKeyword.FORESTGREEN);
        // Replaced by the MAGENTA put further down, since fuchsiaColor equals magentaColor.
        nameByColor.put(fuchsiaColor, CssKeyword.FUCHSIA);
        nameByColor.put(gainsboroColor, CssKeyword.GAINSBORO);
        nameByColor.put(ghostWhiteColor, CssKeyword.GHOSTWHITE);
        nameByColor.put(goldColor, CssKeyword.GOLD);
        nameByColor.put(goldenrodColor, CssKeyword.GOLDENROD);
        // grayColor and greyColor are one object, so the GREY put three lines down replaces this
        // entry and gray maps back to GREY.
        nameByColor.put(grayColor, CssKeyword.GRAY);
        nameByColor.put(greenColor, CssKeyword.GREEN);
        nameByColor.put(greenYellowColor, CssKeyword.GREENYELLOW);
        // Replaces the GRAY entry for the same key; after this, nameByColor.get(Color.GRAY)
        // returns GREY.
        nameByColor.put(greyColor, CssKeyword.GREY);
        nameByColor.put(honeydewColor, CssKeyword.HONEYDEW);
        nameByColor.put(hotPinkColor, CssKeyword.HOTPINK);
        nameByColor.put(indianRedColor, CssKeyword.INDIANRED);
        nameByColor.put(indigoColor, CssKeyword.INDIGO);
        nameByColor.put(ivoryColor, CssKeyword.IVORY);
        nameByColor.put(khakiColor, CssKeyword.KHAKI);
        nameByColor.put(lavenderColor, CssKeyword.LAVENDER);
        nameByColor.put(lavenderBlushColor, CssKeyword.LAVENDERBLUSH);
        nameByColor.put(lawnGreenColor, CssKeyword.LAWNGREEN);
        nameByColor.put(lemonChiffonColor, CssKeyword.LEMONCHIFFON);
        nameByColor.put(lightBlueColor, CssKeyword.LIGHTBLUE);
        nameByColor.put(lightCoralColor, CssKeyword.LIGHTCORAL);
        nameByColor.put(lightCyanColor, CssKeyword.LIGHTCYAN);
        nameByColor.put(lightGoldenrodYellowColor, CssKeyword.LIGHTGOLDENRODYELLOW);
        nameByColor.put(lightGrayColor, CssKeyword.LIGHTGRAY);
        nameByColor.put(lightGreenColor, CssKeyword.LIGHTGREEN);
        nameByColor.put(lightGreyColor, CssKeyword.LIGHTGREY);
        nameByColor.put(lightPinkColor, CssKeyword.LIGHTPINK);
        nameByColor.put(lightSalmonColor, CssKeyword.LIGHTSALMON);
        nameByColor.put(lightSeaGreenColor, CssKeyword.LIGHTSEAGREEN);
        nameByColor.put(lightSkyBlueColor, CssKeyword.LIGHTSKYBLUE);
        nameByColor.put(lightSlateGrayColor, CssKeyword.LIGHTSLATEGRAY);
        nameByColor.put(lightSlateGreyColor, CssKeyword.LIGHTSLATEGREY);
        nameByColor.put(lightSteelBlueColor, CssKeyword.LIGHTSTEELBLUE);
        nameByColor.put(lightYellowColor, CssKeyword.LIGHTYELLOW);
        nameByColor.put(limeColor, CssKeyword.LIME);
        nameByColor.put(limeGreenColor, CssKeyword.LIMEGREEN);
        nameByColor.put(linenColor, CssKeyword.LINEN);
        // Replaces the FUCHSIA entry, since magentaColor equals Color.MAGENTA in value.
        nameByColor.put(magentaColor, CssKeyword.MAGENTA);
        nameByColor.put(maroonColor, CssKeyword.MAROON);
        nameByColor.put(mediumAquamarineColor, CssKeyword.MEDIUMAQUAMARINE);
        nameByColor.put(mediumBlueColor, CssKeyword.MEDIUMBLUE);
        nameByColor.put(mediumOrchidColor, CssKeyword.MEDIUMORCHID);
        nameByColor.put(mediumPurpleColor, CssKeyword.MEDIUMPURPLE);
        nameByColor.put(mediumSeaGreenColor, CssKeyword.MEDIUMSEAGREEN);
        nameByColor.put(mediumSlateBlueColor, CssKeyword.MEDIUMSLATEBLUE);
        nameByColor.put(mediumSpringGreenColor, CssKeyword.MEDIUMSPRINGGREEN);
        nameByColor.put(mediumTurquoiseColor, CssKeyword.MEDIUMTURQUOISE);
        nameByColor.put(mediumVioletRedColor, CssKeyword.MEDIUMVIOLETRED);
        nameByColor.put(midnightBlueColor, CssKeyword.MIDNIGHTBLUE);
        nameByColor.put(mintCreamColor, CssKeyword.MINTCREAM);
        nameByColor.put(mistyRoseColor, CssKeyword.MISTYROSE);
        nameByColor.put(moccasinColor, CssKeyword.MOCCASIN);
        nameByColor.put(navajoWhiteColor, CssKeyword.NAVAJOWHITE);
        nameByColor.put(navyColor, CssKeyword.NAVY);
        nameByColor.put(oldLaceColor, CssKeyword.OLDLACE);
        nameByColor.put(oliveColor, CssKeyword.OLIVE);
        nameByColor.put(oliveDrabColor, CssKeyword.OLIVEDRAB);
        nameByColor.put(orangeColor, CssKeyword.ORANGE);
        nameByColor.put(orangeRedColor, CssKeyword.ORANGERED);
        nameByColor.put(orchidColor, CssKeyword.ORCHID);
        nameByColor.put(paleGoldenrodColor, CssKeyword.PALEGOLDENROD);
        nameByColor.put(paleGreenColor, CssKeyword.PALEGREEN);
        nameByColor.put(paleTurquoiseColor, CssKeyword.PALETURQUOISE);
        nameByColor.put(paleVioletRedColor, CssKeyword.PALEVIOLETRED);
        nameByColor.put(papayaWhipColor, CssKeyword.PAPAYAWHIP);
        nameByColor.put(peachPuffColor, CssKeyword.PEACHPUFF);
        nameByColor.put(peruColor, CssKeyword.PERU);
        nameByColor.put(pinkColor, CssKeyword.PINK);
        nameByColor.put(plumColor, CssKeyword.PLUM);
        nameByColor.put(powderBlueColor, CssKeyword.POWDERBLUE);
        nameByColor.put(purpleColor, CssKeyword.PURPLE);
        nameByColor.put(rebeccaPurpleColor, CssKeyword.REBECCAPURPLE);
        nameByColor.put(redColor, CssKeyword.RED);
        nameByColor.put(rosyBrownColor, CssKeyword.ROSYBROWN);
        nameByColor.put(royalBlueColor, CssKeyword.ROYALBLUE);
        nameByColor.put(saddleBrownColor, CssKeyword.SADDLEBROWN);
        nameByColor.put(salmonColor, CssKeyword.SALMON);
        nameByColor.put(sandyBrownColor, CssKeyword.SANDYBROWN);
        nameByColor.put(seaGreenColor, CssKeyword.SEAGREEN);
        nameByColor.put(seaShellColor, CssKeyword.SEASHELL);
        nameByColor.put(siennaColor, CssKeyword.SIENNA);
        nameByColor.put(silverColor, CssKeyword.SILVER);
        nameByColor.put(skyBlueColor, CssKeyword.SKYBLUE);
        nameByColor.put(slateBlueColor, CssKeyword.SLATEBLUE);
        nameByColor.put(slateGrayColor, CssKeyword.SLATEGRAY);
        nameByColor.put(slateGreyColor, CssKeyword.SLATEGREY);
        nameByColor.put(snowColor, CssKeyword.SNOW);
        nameByColor.put(springGreenColor, CssKeyword.SPRINGGREEN);
        nameByColor.put(steelBlueColor, CssKeyword.STEELBLUE);
        nameByColor.put(tanColor, CssKeyword.TAN);
        nameByColor.put(tealColor, CssKeyword.TEAL);
        nameByColor.put(thistleColor, CssKeyword.THISTLE);
        nameByColor.put(tomatoColor, CssKeyword.TOMATO);
        nameByColor.put(turquoiseColor, CssKeyword.TURQUOISE);
        nameByColor.put(violetColor, CssKeyword.VIOLET);
        nameByColor.put(wheatColor, CssKeyword.WHEAT);
        nameByColor.put(whiteColor, CssKeyword.WHITE);
        nameByColor.put(whiteSmokeColor, CssKeyword.WHITESMOKE);
        nameByColor.put(yellowColor, CssKeyword.YELLOW);
        nameByColor.put(yellowGreenColor, CssKeyword.YELLOWGREEN);

        // These values collide with no named color, so their position in the put sequence affects
        // no other entry.
        nameByColor.put(roCommentHighlightColor, CssKeyword.RO_COMMENT_HIGHLIGHT);
        nameByColor.put(roCommentUnderlineColor, CssKeyword.RO_COMMENT_UNDERLINE);
        nameByColor.put(roCommentStrikeoutColor, CssKeyword.RO_COMMENT_STRIKEOUT);

        // Put last. Its key is the only one with alpha below 255, so it replaces no earlier entry,
        // and no opaque lookup can reach it.
        nameByColor.put(transparentColor, CssKeyword.TRANSPARENT);
        // Returned as built and held by the ColorToNameMap holder; no code shown changes it
        // afterward.
        return nameByColor;
    }

    /**
     * Builds the forward table. Every put uses a different keyword, so no entry replaces another
     * and the order of puts has no effect on the contents. EnumMap iterates in the enum's
     * declaration order whatever the insertion order.
     */
    private static EnumMap<CssKeyword, Color> buildColorByName() {
        // EnumMap takes the key class to size its array. Any CssKeyword without a put below has no
        // entry, and get returns null for it.
        EnumMap<CssKeyword, Color> colorByName = new EnumMap<>(CssKeyword.class);
        colorByName.put(CssKeyword.ALICEBLUE, aliceBlueColor);
        colorByName.put(CssKeyword.ANTIQUEWHITE, antiqueWhiteColor);
        colorByName.put(CssKeyword.AQUA, aquaColor);
        colorByName.put(CssKeyword.AQUAMARINE, aquamarineColor);
        colorByName.put(CssKeyword.AZURE, azureColor);
        colorByName.put(CssKeyword.BEIGE, beigeColor);
        colorByName.put(CssKeyword.BISQUE, bisqueColor);
        colorByName.put(CssKeyword.BLACK, blackColor);
        colorByName.put(CssKeyword.BLANCHEDALMOND, blanchedAlmondColor);
        colorByName.put(CssKeyword.BLUE, blueColor);
        colorByName.put(CssKeyword.BLUEVIOLET, blueVioletColor);
        colorByName.put(CssKeyword.BROWN, brownColor);
        colorByName.put(CssKeyword.BURLYWOOD, burlyWoodColor);
        colorByName.put(CssKeyword.CADETBLUE, cadetBlueColor);
        colorByName.put(CssKeyword.CHARTREUSE, chartreuseColor);
        colorByName.put(CssKeyword.CHOCOLATE, chocolateColor);
        colorByName.put(CssKeyword.CORAL, coralColor);
        colorByName.put(CssKeyword.CORNFLOWERBLUE, cornflowerBlueColor);
        colorByName.put(CssKeyword.CORNSILK, cornsilkColor);
        colorByName.put(CssKeyword.CRIMSON, crimsonColor);
        colorByName.put(CssKeyword.CYAN, cyanColor);
        colorByName.put(CssKeyword.DARKBLUE, darkBlueColor);
        colorByName.put(CssKeyword.DARKCYAN, darkCyanColor);
        colorByName.put(CssKeyword.DARKGOLDENROD, darkGoldenrodColor);
        colorByName.put(CssKeyword.DARKGRAY, darkGrayColor);
        colorByName.put(CssKeyword.DARKGREEN, darkGreenColor);
        colorByName.put(CssKeyword.DARKGREY, darkGreyColor);
        colorByName.put(CssKeyword.DARKKHAKI, darkKhakiColor);
        colorByName.put(CssKeyword.DARKMAGENTA, darkMagentaColor);
        colorByName.put(CssKeyword.DARKOLIVEGREEN, darkOliveGreenColor);
        colorByName.put(CssKeyword.DARKORANGE, darkOrangeColor);
        colorByName.put(CssKeyword.DARKORCHID, darkOrchidColor);
        colorByName.put(CssKeyword.DARKRED, darkRedColor);
        colorByName.put(CssKeyword.DARKSALMON, darkSalmonColor);
        colorByName.put(CssKeyword.DARKSEAGREEN, darkSeaGreenColor);
        colorByName.put(CssKeyword.DARKSLATEBLUE, darkSlateBlueColor);
        colorByName.put(CssKeyword.DARKSLATEGRAY, darkSlateGrayColor);
        colorByName.put(CssKeyword.DARKSLATEGREY, darkSlateGreyColor);
        colorByName.put(CssKeyword.DARKTURQUOISE, darkTurquoiseColor);
        colorByName.put(CssKeyword.DARKVIOLET, darkVioletColor);
        colorByName.put(CssKeyword.DEEPPINK, deepPinkColor);
        colorByName.put(CssKeyword.DEEPSKYBLUE, deepSkyBlueColor);
        colorByName.put(CssKeyword.DIMGRAY, dimGrayColor);
        colorByName.put(CssKeyword.DIMGREY, dimGreyColor);
        colorByName.put(CssKeyword.DODGERBLUE, dodgerBlueColor);
        colorByName.put(CssKeyword.FIREBRICK, fireBrickColor);
        colorByName.put(CssKeyword.FLORALWHITE, floralWhiteColor);
        colorByName.put(CssKeyword.FORESTGREEN, forestGreenColor);
        // FUCHSIA and MAGENTA get different instances that are equal in value. A caller comparing
        // them with == sees them differ, while equals sees them match.
        colorByName.put(CssKeyword.FUCHSIA, fuchsiaColor);
        colorByName.put(CssKeyword.GAINSBORO, gainsboroColor);
        colorByName.put(CssKeyword.GHOSTWHITE, ghostWhiteColor);
        colorByName.put(CssKeyword.GOLD, goldColor);
        colorByName.put(CssKeyword.GOLDENROD, goldenrodColor);
        // GRAY and GREY both map to the single grayColor instance, so a round trip through the
        // reverse table is not symmetric: GRAY goes to grayColor, which nameByColor turns into
        // GREY. AQUA comes back as CYAN and FUCHSIA as MAGENTA in the same way.
        colorByName.put(CssKeyword.GRAY, grayColor);
        colorByName.put(CssKeyword.GREEN, greenColor);
        colorByName.put(CssKeyword.GREENYELLOW, greenYellowColor);
        colorByName.put(CssKeyword.GREY, greyColor);
        colorByName.put(CssKeyword.HONEYDEW, honeydewColor);
        colorByName.put(CssKeyword.HOTPINK, hotPinkColor);
        colorByName.put(CssKeyword.INDIANRED, indianRedColor);
        colorByName.put(CssKeyword.INDIGO, indigoColor);
        colorByName.put(CssKeyword.IVORY, ivoryColor);
        colorByName.put(CssKeyword.KHAKI, khakiColor);
        colorByName.put(CssKeyword.LAVENDER, lavenderColor);
        colorByName.put(CssKeyword.LAVENDERBLUSH, lavenderBlushColor);
        colorByName.put(CssKeyword.LAWNGREEN, lawnGreenColor);
        colorByName.put(CssKeyword.LEMONCHIFFON, lemonChiffonColor);
        colorByName.put(CssKeyword.LIGHTBLUE, lightBlueColor);
        colorByName.put(CssKeyword.LIGHTCORAL, lightCoralColor);
        colorByName.put(CssKeyword.LIGHTCYAN, lightCyanColor);
        colorByName.put(CssKeyword.LIGHTGOLDENRODYELLOW, lightGoldenrodYellowColor);
        colorByName.put(CssKeyword.LIGHTGRAY, lightGrayColor);
        colorByName.put(CssKeyword.LIGHTGREEN, lightGreenColor);
        colorByName.put(CssKeyword.LIGHTGREY, lightGreyColor);
        colorByName.put(CssKeyword.LIGHTPINK, lightPinkColor);
        colorByName.put(CssKeyword.LIGHTSALMON, lightSalmonColor);
        colorByName.put(CssKeyword.LIGHTSEAGREEN, lightSeaGreenColor);
        colorByName.put(CssKeyword.LIGHTSKYBLUE, lightSkyBlueColor);
        colorByName.put(CssKeyword.LIGHTSLATEGRAY, lightSlateGrayColor);
        colorByName.put(CssKeyword.LIGHTSLATEGREY, lightSlateGreyColor);
        colorByName.put(CssKeyword.LIGHTSTEELBLUE, lightSteelBlueColor);
        colorByName.put(CssKeyword.LIGHTYELLOW, lightYellowColor);
        colorByName.put(CssKeyword.LIME, limeColor);
        colorByName.put(CssKeyword.LIMEGREEN, limeGreenColor);
        colorByName.put(CssKeyword.LINEN, linenColor);
        colorByName.put(CssKeyword.MAGENTA, magentaColor);
        colorByName.put(CssKeyword.MAROON, maroonColor);
        colorByName.put(CssKeyword.MEDIUMAQUAMARINE, mediumAquamarineColor);
        colorByName.put(CssKeyword.MEDIUMBLUE, mediumBlueColor);
        colorByName.put(CssKeyword.MEDIUMORCHID, mediumOrchidColor);
        colorByName.put(CssKeyword.MEDIUMPURPLE, mediumPurpleColor);
        colorByName.put(CssKeyword.MEDIUMSEAGREEN, mediumSeaGreenColor);
        colorByName.put(CssKeyword.MEDIUMSLATEBLUE, mediumSlateBlueColor);
        colorByName.put(CssKeyword.MEDIUMSPRINGGREEN, mediumSpringGreenColor);
        colorByName.put(CssKeyword.MEDIUMTURQUOISE, mediumTurquoiseColor);
        colorByName.put(CssKeyword.MEDIUMVIOLETRED, mediumVioletRedColor);
        colorByName.put(CssKeyword.MIDNIGHTBLUE, midnightBlueColor);
        colorByName.put(CssKeyword.MINTCREAM, mintCreamColor);
        colorByName.put(CssKeyword.MISTYROSE, mistyRoseColor);
        colorByName.put(CssKeyword.MOCCASIN, moccasinColor);
        colorByName.put(CssKeyword.NAVAJOWHITE, navajoWhiteColor);
        colorByName.put(CssKeyword.NAVY, navyColor);
        colorByName.put(CssKeyword.OLDLACE, oldLaceColor);
        colorByName.put(CssKeyword.OLIVE, oliveColor);
        colorByName.put(CssKeyword.OLIVEDRAB, oliveDrabColor);
        colorByName.put(CssKeyword.ORANGE, orangeColor);
        colorByName.put(CssKeyword.ORANGERED, orangeRedColor);
        colorByName.put(CssKeyword.ORCHID, orchidColor);
        colorByName.put(CssKeyword.PALEGOLDENROD, paleGoldenrodColor);
        colorByName.put(CssKeyword.PALEGREEN, paleGreenColor);
        colorByName.put(CssKeyword.PALETURQUOISE, paleTurquoiseColor);
        colorByName.put(CssKeyword.PALEVIOLETRED, paleVioletRedColor);
        colorByName.put(CssKeyword.PAPAYAWHIP, papayaWhipColor);
        colorByName.put(CssKeyword.PEACHPUFF, peachPuffColor);
        colorByName.put(CssKeyword.PERU, peruColor);
        colorByName.put(CssKeyword.PINK, pinkColor);
        colorByName.put(CssKeyword.PLUM, plumColor);
        colorByName.put(CssKeyword.POWDERBLUE, powderBlueColor);
        colorByName.put(CssKeyword.PURPLE, purpleColor);
        colorByName.put(CssKeyword.REBECCAPURPLE, rebeccaPurpleColor);
        colorByName.put(CssKeyword.RED, redColor);
        colorByName.put(CssKeyword.ROSYBROWN, rosyBrownColor);
        colorByName.put(CssKeyword.ROYALBLUE, royalBlueColor);
        colorByName.put(CssKeyword.SADDLEBROWN, saddleBrownColor);
        colorByName.put(CssKeyword.SALMON, salmonColor);
        colorByName.put(CssKeyword.SANDYBROWN, sandyBrownColor);
        colorByName.put(CssKeyword.SEAGREEN, seaGreenColor);
        colorByName.put(CssKeyword.SEASHELL, seaShellColor);
        colorByName.put(CssKeyword.SIENNA, siennaColor);
        colorByName.put(CssKeyword.SILVER, silverColor);
        colorByName.put(CssKeyword.SKYBLUE, skyBlueColor);
        colorByName.put(CssKeyword.SLATEBLUE, slateBlueColor);
        colorByName.put(CssKeyword.SLATEGRAY, slateGrayColor);
        colorByName.put(CssKeyword.SLATEGREY, slateGreyColor);
        colorByName.put(CssKeyword.SNOW, snowColor);
        colorByName.put(CssKeyword.SPRINGGREEN, springGreenColor);
        colorByName.put(CssKeyword.STEELBLUE, steelBlueColor);
        colorByName.put(CssKeyword.TAN, tanColor);
        colorByName.put(CssKeyword.TEAL, tealColor);
        colorByName.put(CssKeyword.THISTLE, thistleColor);
        colorByName.put(CssKeyword.TOMATO, tomatoColor);
        colorByName.put(CssKeyword.TURQUOISE, turquoiseColor);
        colorByName.put(CssKeyword.VIOLET, violetColor);
        colorByName.put(CssKeyword.WHEAT, wheatColor);
        colorByName.put(CssKeyword.WHITE, whiteColor);
        colorByName.put(CssKeyword.WHITESMOKE, whiteSmokeColor);
        colorByName.put(CssKeyword.YELLOW, yellowColor);
        colorByName.put(CssKeyword.YELLOWGREEN, yellowGreenColor);

        // The RO_COMMENT keywords round-trip exactly, since their colors share no value with any
        // other entry.
        colorByName.put(CssKeyword.RO_COMMENT_HIGHLIGHT, roCommentHighlightColor);
        colorByName.put(CssKeyword.RO_COMMENT_UNDERLINE, roCommentUnderlineColor);
        colorByName.put(CssKeyword.RO_COMMENT_STRIKEOUT, roCommentStrikeoutColor);

        // TRANSPARENT round-trips as well: transparentColor is the only value with alpha 0, so
        // nameByColor gives back TRANSPARENT for it.
        colorByName.put(CssKeyword.TRANSPARENT, transparentColor);
        // Built once, when NameToColorMap is initialized, and shared by every reader of
        // NameToColorMap.colorByName.
        return colorByName;
    }

}
