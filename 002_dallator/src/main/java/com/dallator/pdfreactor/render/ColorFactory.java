/*
 * Resolves CSS colors for PDF output, checks them against a document color space and an optional
 * ban on partial transparency, and keeps a shared table of CMYK constants. Every CMYK, gray and
 * spot color built here, through the static intern methods or the create hooks inherited from
 * CssColorResolver, goes through one static WeakCanonicalSet, and callers get back whatever
 * instance that set returns. resolveCssColor lets the superclass parse the value, then throws a
 * PDFreactorPDFConformanceException if the color breaks the enforced color space or the
 * transparency ban. recordConformanceError adds an element path for the box to such exceptions and
 * hands the result to the box's view root. Other errors go to the superclass. In CMYK mode the
 * superclass is given COLOR_PALETTE in place of its own palette.
 */
package com.dallator.pdfreactor.render;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.lowagie.text.pdf.GrayColor;
import com.dallator.lowagie.text.pdf.PdfSpotColor;
import com.dallator.lowagie.text.pdf.SpotColor;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.util.WeakCanonicalSet;
import com.dallator.util.awt.color.ColorConverter;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.util.CssColorResolver;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;
import java.awt.color.ColorSpace;

import org.w3c.dom.Node;

/**
 * The color space type, the enforcement flag, the COLOR_SPACE_* constants and the create hooks
 * come from CssColorResolver. This subclass adds the transparency flag, interning, the CMYK
 * palette and the located conformance errors.
 */
public class ColorFactory extends CssColorResolver {

	/**
	 * One set for the whole class holds CMYK, gray and spot colors together, so the raw type is
	 * kept. It must stay declared above the constants: static fields initialize in textual order,
	 * and each constant below calls internCmykColor, which reads this field.
	 */
	private static final WeakCanonicalSet canonicalColors = new WeakCanonicalSet<Object>();

	/**
	 * Each constant name spells its four components in percent, in C, M, Y, K order. Each
	 * component is passed as a fraction where 1 means 100 percent, so CMYK_100_0_0_0 is
	 * internCmykColor(1, 0, 0, 0).
	 */
	public static final CMYKColor CMYK_100_0_0_0 = ColorFactory.internCmykColor(1, 0, 0, 0);
	public static final CMYKColor CMYK_0_0_0_100 = ColorFactory.internCmykColor(0, 0, 0, 1);
	public static final CMYKColor CMYK_100_100_0_0 = ColorFactory.internCmykColor(1, 1, 0, 0);
	public static final CMYKColor CMYK_0_100_0_0 = ColorFactory.internCmykColor(0, 1, 0, 0);

	public static final CMYKColor CMYK_0_0_0_50 = ColorFactory.internCmykColor(0, 0, 0, .5f);
	/**
	 * Holds the same reference as CMYK_0_0_0_50 rather than a second interned color, so both
	 * palette slots that use these names hold one object.
	 */
	public static final CMYKColor CMYK_0_0_0_50_COPY = CMYK_0_0_0_50;
	public static final CMYKColor CMYK_100_0_100_50 = ColorFactory.internCmykColor(1, 0, 1, .5f);
	public static final CMYKColor CMYK_100_0_100_0 = ColorFactory.internCmykColor(1, 0, 1, 0);
	public static final CMYKColor CMYK_0_100_100_50 = ColorFactory.internCmykColor(0, 1, 1, .5f);
	public static final CMYKColor CMYK_100_100_0_50 = ColorFactory.internCmykColor(1, 1, 0, .5f);
	public static final CMYKColor CMYK_0_0_100_50 = ColorFactory.internCmykColor(0, 0, 1, .5f);
	public static final CMYKColor CMYK_0_35_100_0 = ColorFactory.internCmykColor(0, .35f, 1, 0);
	public static final CMYKColor CMYK_0_100_0_50 = ColorFactory.internCmykColor(0, 1, 0, .5f);
	public static final CMYKColor CMYK_0_100_100_0 = ColorFactory.internCmykColor(0, 1, 1, 0);
	public static final CMYKColor CMYK_0_0_0_25 = ColorFactory.internCmykColor(0, 0, 0, .25f);
	public static final CMYKColor CMYK_100_0_0_50 = ColorFactory.internCmykColor(1, 0, 0, .5f);
	public static final CMYKColor CMYK_0_0_0_0 = ColorFactory.internCmykColor(0, 0, 0, 0);
	public static final CMYKColor CMYK_0_0_100_0 = ColorFactory.internCmykColor(0, 0, 1, 0);
	/**
	 * A null constant, used only as the final entry of COLOR_PALETTE.
	 */
	public static final CMYKColor NO_COLOR = null;
	/**
	 * Names with _ALT below are built by a second internCmykColor call with the same four values
	 * as the constant without the suffix. Whether they end up the same object depends on what the
	 * set's intern returns.
	 */
	public static final CMYKColor CMYK_6_3_0_0 = ColorFactory.internCmykColor(0.06f, 0.03f, 0, 0);
	public static final CMYKColor CMYK_0_6_14_2 = ColorFactory.internCmykColor(0, 0.06f, 0.14f, 0.02f);
	public static final CMYKColor CMYK_50_0_17_0 = ColorFactory.internCmykColor(0.5f, 0.0f, 0.17f, 0.0f);
	public static final CMYKColor CMYK_6_0_0_0 = ColorFactory.internCmykColor(0.06f, 0.0f, 0, 0);
	public static final CMYKColor CMYK_0_0_10_4 = ColorFactory.internCmykColor(0, 0, 0.1f, 0.04f);
	public static final CMYKColor CMYK_0_11_23_0 = ColorFactory.internCmykColor(0, 0.11f, 0.23f, 0);
	public static final CMYKColor CMYK_0_8_20_0 = ColorFactory.internCmykColor(0, 0.08f, 0.2f, 0);
	public static final CMYKColor CMYK_39_81_0_11 = ColorFactory.internCmykColor(0.39f, 0.81f, 0, 0.11f);
	public static final CMYKColor CMYK_0_75_75_35 = ColorFactory.internCmykColor(0, .75f, .75f, .35f);
	public static final CMYKColor CMYK_0_17_39_13 = ColorFactory.internCmykColor(0, 0.17f, 0.39f, 0.13f);
	public static final CMYKColor CMYK_41_1_0_37 = ColorFactory.internCmykColor(0.41f, 0.01f, 0, 0.37f);
	public static final CMYKColor CMYK_50_0_100_0 = ColorFactory.internCmykColor(0.5f, 0.0f, 1, 0);
	public static final CMYKColor CMYK_0_50_86_18 = ColorFactory.internCmykColor(0, 0.5f, 0.86f, 0.18f);
	public static final CMYKColor CMYK_0_50_69_0 = ColorFactory.internCmykColor(0, .5f, .69f, 0);
	public static final CMYKColor CMYK_58_37_0_7 = ColorFactory.internCmykColor(.58f, .37f, 0, .07f);
	public static final CMYKColor CMYK_0_3_14_0 = ColorFactory.internCmykColor(0, 0.03f, 0.14f, 0);
	public static final CMYKColor CMYK_0_91_73_14 = ColorFactory.internCmykColor(0, .91f, .73f, .14f);
	public static final CMYKColor CMYK_100_0_0_0_ALT = ColorFactory.internCmykColor(1, 0, 0, 0);
	public static final CMYKColor CMYK_100_100_0_45 = ColorFactory.internCmykColor(1, 1, 0, .45f);
	public static final CMYKColor CMYK_100_0_0_45 = ColorFactory.internCmykColor(1, 0, 0, .45f);
	public static final CMYKColor CMYK_0_27_94_28 = ColorFactory.internCmykColor(0, .27f, .94f, .28f);
	public static final CMYKColor CMYK_0_0_0_34 = ColorFactory.internCmykColor(0, 0, 0, .34f);
	public static final CMYKColor CMYK_100_0_100_61 = ColorFactory.internCmykColor(1, 0, 1, .61f);
	public static final CMYKColor CMYK_0_0_0_34_ALT = ColorFactory.internCmykColor(0, 0, 0, .34f);
	public static final CMYKColor CMYK_0_3_43_26 = ColorFactory.internCmykColor(0, .03f, .43f, .26f);
	public static final CMYKColor CMYK_0_100_0_45 = ColorFactory.internCmykColor(0, 1, 0, .45f);
	public static final CMYKColor CMYK_21_0_56_58 = ColorFactory.internCmykColor(.21f, 0, .56f, .58f);
	public static final CMYKColor CMYK_0_45_100_0 = ColorFactory.internCmykColor(0, .45f, 1, 0);
	public static final CMYKColor CMYK_25_75_0_20 = ColorFactory.internCmykColor(.25f, .75f, 0, .2f);
	public static final CMYKColor CMYK_0_100_100_45 = ColorFactory.internCmykColor(0, 1, 1, .45f);
	public static final CMYKColor CMYK_0_36_48_9 = ColorFactory.internCmykColor(0, .36f, .48f, .09f);
	public static final CMYKColor CMYK_24_0_24_26 = ColorFactory.internCmykColor(.24f, 0, .24f, .26f);
	public static final CMYKColor CMYK_48_56_0_45 = ColorFactory.internCmykColor(.48f, .56f, 0, .45f);
	public static final CMYKColor CMYK_41_0_0_69 = ColorFactory.internCmykColor(.41f, 0, 0, .69f);
	public static final CMYKColor CMYK_41_0_0_69_ALT = ColorFactory.internCmykColor(.41f, 0, 0, .69f);
	public static final CMYKColor CMYK_100_1_0_18 = ColorFactory.internCmykColor(1, 0.01f, 0, .18f);
	public static final CMYKColor CMYK_30_100_0_17 = ColorFactory.internCmykColor(0.3f, 1, 0, 0.17f);
	public static final CMYKColor CMYK_0_92_42_0 = ColorFactory.internCmykColor(0, 0.92f, 0.42f, 0);
	public static final CMYKColor CMYK_100_25_0_0 = ColorFactory.internCmykColor(1, 0.25f, 0, 0);
	public static final CMYKColor CMYK_0_0_0_59 = ColorFactory.internCmykColor(0, 0, 0, .59f);
	public static final CMYKColor CMYK_0_0_0_59_ALT = ColorFactory.internCmykColor(0, 0, 0, 0.59f);
	public static final CMYKColor CMYK_88_44_0_0 = ColorFactory.internCmykColor(0.88f, 0.44f, 0, 0);
	public static final CMYKColor CMYK_0_81_81_30 = ColorFactory.internCmykColor(0, 0.81f, 0.81f, 0.3f);
	public static final CMYKColor CMYK_0_2_6_0 = ColorFactory.internCmykColor(0, 0.02f, 0.06f, 0);
	public static final CMYKColor CMYK_76_0_76_45 = ColorFactory.internCmykColor(0.76f, 0, 0.76f, 0.45f);
	public static final CMYKColor CMYK_0_0_0_14 = ColorFactory.internCmykColor(0, 0, 0, 0.14f);
	public static final CMYKColor CMYK_3_3_0_0 = ColorFactory.internCmykColor(0.03f, 0.03f, 0, 0);
	public static final CMYKColor CMYK_0_16_100_0 = ColorFactory.internCmykColor(0, .16f, 1, 0);
	public static final CMYKColor CMYK_0_24_85_15 = ColorFactory.internCmykColor(0, 0.24f, 0.85f, 0.15f);
	public static final CMYKColor CMYK_32_0_82_0 = ColorFactory.internCmykColor(.32f, 0, .82f, 0);
	public static final CMYKColor CMYK_6_0_6_0 = ColorFactory.internCmykColor(0.06f, .00f, 0.06f, 0);
	public static final CMYKColor CMYK_0_59_29_0 = ColorFactory.internCmykColor(0, 0.59f, 0.29f, 0);
	public static final CMYKColor CMYK_0_55_55_20 = ColorFactory.internCmykColor(0, .55f, .55f, .2f);
	public static final CMYKColor CMYK_42_100_0_49 = ColorFactory.internCmykColor(0.42f, 1, 0, 0.49f);
	public static final CMYKColor CMYK_0_0_6_0 = ColorFactory.internCmykColor(0, 0, 0.06f, 0);
	public static final CMYKColor CMYK_0_4_42_6 = ColorFactory.internCmykColor(0, 0.04f, 0.42f, 0.06f);
	public static final CMYKColor CMYK_8_8_0_2 = ColorFactory.internCmykColor(0.08f, 0.08f, 0, 0.02f);
	public static final CMYKColor CMYK_0_6_4_0 = ColorFactory.internCmykColor(0, .06f, .04f, 0);
	public static final CMYKColor CMYK_51_0_100_1 = ColorFactory.internCmykColor(.51f, 0, 1f, 0.01f);
	public static final CMYKColor CMYK_0_2_20_0 = ColorFactory.internCmykColor(0, .02f, .2f, 0);
	public static final CMYKColor CMYK_25_6_0_10 = ColorFactory.internCmykColor(0.25f, 0.06f, 0, 0.1f);
	public static final CMYKColor CMYK_0_47_47_6 = ColorFactory.internCmykColor(0, .47f, .47f, .06f);
	public static final CMYKColor CMYK_12_0_0_0 = ColorFactory.internCmykColor(.12f, 0, 0, 0);
	public static final CMYKColor CMYK_0_0_16_2 = ColorFactory.internCmykColor(0, 0, .16f, .02f);
	public static final CMYKColor CMYK_0_0_0_17 = ColorFactory.internCmykColor(0, 0, 0, .17f);
	public static final CMYKColor CMYK_39_0_39_7 = ColorFactory.internCmykColor(.39f, 0, .39f, .07f);
	public static final CMYKColor CMYK_0_0_0_17_ALT = ColorFactory.internCmykColor(0, 0, 0, .17f);
	public static final CMYKColor CMYK_0_29_24_0 = ColorFactory.internCmykColor(0, .29f, .24f, 0);
	public static final CMYKColor CMYK_0_37_52_0 = ColorFactory.internCmykColor(0, .37f, .52f, 0);
	public static final CMYKColor CMYK_82_0_4_30 = ColorFactory.internCmykColor(.82f, 0, .04f, 0.3f);
	public static final CMYKColor CMYK_46_18_0_2 = ColorFactory.internCmykColor(.46f, .18f, 0, .02f);
	public static final CMYKColor CMYK_22_11_0_40 = ColorFactory.internCmykColor(.22f, .11f, 0, .4f);
	public static final CMYKColor CMYK_22_11_0_40_ALT = ColorFactory.internCmykColor(.22f, .11f, 0, .4f);
	public static final CMYKColor CMYK_21_12_0_13 = ColorFactory.internCmykColor(.21f, .12f, 0, .13f);
	public static final CMYKColor CMYK_0_0_12_0 = ColorFactory.internCmykColor(0, 0, .12f, 0);
	public static final CMYKColor CMYK_76_0_76_20 = ColorFactory.internCmykColor(.76f, 0, .76f, .2f);
	public static final CMYKColor CMYK_0_4_8_2 = ColorFactory.internCmykColor(0, .04f, .08f, .02f);
	public static final CMYKColor CMYK_0_100_0_0_ALT = ColorFactory.internCmykColor(0, 1, 0, 0);
	public static final CMYKColor CMYK_50_0_17_20 = ColorFactory.internCmykColor(.5f, 0, .17f, .2f);
	public static final CMYKColor CMYK_100_100_0_20 = ColorFactory.internCmykColor(1, 1, 0, .2f);
	public static final CMYKColor CMYK_12_60_0_17 = ColorFactory.internCmykColor(.12f, .6f, 0, .17f);
	public static final CMYKColor CMYK_33_49_0_14 = ColorFactory.internCmykColor(.33f, .49f, 0, .14f);
	public static final CMYKColor CMYK_66_0_37_30 = ColorFactory.internCmykColor(.66f, 0, .37f, .3f);
	public static final CMYKColor CMYK_48_56_0_7 = ColorFactory.internCmykColor(.48f, .56f, 0, .07f);
	public static final CMYKColor CMYK_100_0_38_2 = ColorFactory.internCmykColor(1, 0, .38f, .02f);
	public static final CMYKColor CMYK_66_0_2_18 = ColorFactory.internCmykColor(.66f, 0, .02f, .18f);
	public static final CMYKColor CMYK_0_89_33_22 = ColorFactory.internCmykColor(0, .89f, .33f, .22f);
	public static final CMYKColor CMYK_78_78_0_56 = ColorFactory.internCmykColor(.78f, .78f, 0, .56f);
	public static final CMYKColor CMYK_4_0_2_0 = ColorFactory.internCmykColor(0.04f, 0, 0.02f, 0);
	public static final CMYKColor CMYK_0_11_12_0 = ColorFactory.internCmykColor(0, 0.11f, .12f, 0);
	public static final CMYKColor CMYK_0_11_29_0 = ColorFactory.internCmykColor(0, .11f, .29f, 0);
	public static final CMYKColor CMYK_0_13_32_0 = ColorFactory.internCmykColor(0, 0.13f, 0.32f, 0);
	public static final CMYKColor CMYK_0_3_9_1 = ColorFactory.internCmykColor(0, .03f, .09f, .01f);
	public static final CMYKColor CMYK_25_0_75_44 = ColorFactory.internCmykColor(0.25f, 0, .75f, 0.44f);
	public static final CMYKColor CMYK_0_73_100_0 = ColorFactory.internCmykColor(0, .73f, 1, 0);
	public static final CMYKColor CMYK_0_49_2_15 = ColorFactory.internCmykColor(0, .49f, .02f, 0.15f);
	public static final CMYKColor CMYK_0_3_29_7 = ColorFactory.internCmykColor(0, .03f, .29f, .07f);
	public static final CMYKColor CMYK_39_0_39_2 = ColorFactory.internCmykColor(.39f, 0, .39f, .02f);
	public static final CMYKColor CMYK_26_0_0_7 = ColorFactory.internCmykColor(.26f, 0, 0, .07f);
	public static final CMYKColor CMYK_0_49_33_14 = ColorFactory.internCmykColor(0, .49f, .33f, .14f);
	public static final CMYKColor CMYK_0_6_16_0 = ColorFactory.internCmykColor(0, .06f, .16f, 0);
	public static final CMYKColor CMYK_0_15_27_0 = ColorFactory.internCmykColor(0, .15f, .27f, .0f);
	public static final CMYKColor CMYK_0_35_69_20 = ColorFactory.internCmykColor(0, .35f, .69f, .2f);
	public static final CMYKColor CMYK_0_25_20_0 = ColorFactory.internCmykColor(0, .25f, .2f, 0);
	public static final CMYKColor CMYK_0_28_0_13 = ColorFactory.internCmykColor(0, .28f, 0, .13f);
	public static final CMYKColor CMYK_23_3_0_10 = ColorFactory.internCmykColor(.23f, .03f, 0, .10f);
	public static final CMYKColor CMYK_0_24_24_26 = ColorFactory.internCmykColor(0, .24f, .24f, .26f);
	public static final CMYKColor CMYK_71_53_0_12 = ColorFactory.internCmykColor(.71f, .53f, 0, .12f);
	public static final CMYKColor CMYK_0_50_86_45 = ColorFactory.internCmykColor(0, .5f, .86f, .45f);
	public static final CMYKColor CMYK_0_49_54_2 = ColorFactory.internCmykColor(0, .49f, .54f, .02f);
	public static final CMYKColor CMYK_0_33_61_4 = ColorFactory.internCmykColor(0, .33f, .61f, .04f);
	public static final CMYKColor CMYK_67_0_37_45 = ColorFactory.internCmykColor(.67f, 0, .37f, .45f);
	public static final CMYKColor CMYK_0_4_7_0 = ColorFactory.internCmykColor(0, .04f, .07f, 0);
	public static final CMYKColor CMYK_0_49_72_37 = ColorFactory.internCmykColor(0, .49f, .72f, .37f);
	public static final CMYKColor CMYK_43_12_0_8 = ColorFactory.internCmykColor(.43f, .12f, 0, .08f);
	public static final CMYKColor CMYK_48_56_0_20 = ColorFactory.internCmykColor(.48f, .56f, 0, .2f);
	public static final CMYKColor CMYK_22_11_0_44 = ColorFactory.internCmykColor(.22f, .11f, 0, .44f);
	public static final CMYKColor CMYK_22_11_0_44_ALT = ColorFactory.internCmykColor(.22f, .11f, 0, .44f);
	public static final CMYKColor CMYK_0_2_2_0 = ColorFactory.internCmykColor(0, .02f, .02f, 0);
	public static final CMYKColor CMYK_100_0_50_0 = ColorFactory.internCmykColor(1, 0, .5f, 0);
	public static final CMYKColor CMYK_61_28_0_29 = ColorFactory.internCmykColor(.61f, .28f, 0, .29f);
	public static final CMYKColor CMYK_0_14_33_18 = ColorFactory.internCmykColor(0, .14f, .33f, .18f);
	public static final CMYKColor CMYK_0_12_0_15 = ColorFactory.internCmykColor(0, .12f, 0, .15f);
	public static final CMYKColor CMYK_0_61_72_0 = ColorFactory.internCmykColor(0, .61f, .72f, 0);
	public static final CMYKColor CMYK_71_0_7_12 = ColorFactory.internCmykColor(.71f, 0, .07f, .12f);
	public static final CMYKColor CMYK_0_45_0_7 = ColorFactory.internCmykColor(0, .45f, 0, .07f);
	public static final CMYKColor CMYK_0_9_27_4 = ColorFactory.internCmykColor(0, .09f, .27f, .04f);
	public static final CMYKColor CMYK_0_0_0_4 = ColorFactory.internCmykColor(0, 0, 0, .04f);
	public static final CMYKColor CMYK_25_0_76_20 = ColorFactory.internCmykColor(.25f, 0, .76f, .2f);
	public static final CMYKColor CMYK_0_0_96_0 = ColorFactory.internCmykColor(0, 0, .96f, 0);
	public static final CMYKColor CMYK_87_0_98_0 = ColorFactory.internCmykColor(.87f, 0, .98f, 0);
	/**
	 * The trailing _1_6 stands for the black value 0.016, which is 1.6 percent and so cannot be
	 * written as a whole-number suffix.
	 */
	public static final CMYKColor CMYK_0_100_97_1_6 = ColorFactory.internCmykColor(0, 1, .97f, 0.016f);
	
	/**
	 * Returned by getColorPalette whenever the color space type is COLOR_SPACE_CMYK. It refers
	 * only to constants declared above, so all its entries already exist when it is built. It ends
	 * with the null NO_COLOR entry, so code reading it must allow a null slot.
	 */
	public static final CMYKColor[] COLOR_PALETTE = new CMYKColor[] {
		CMYK_6_3_0_0,
		CMYK_0_6_14_2,
		CMYK_100_0_0_0,
		CMYK_50_0_17_0,
		CMYK_6_0_0_0,
		CMYK_0_0_10_4,
		CMYK_0_11_23_0,
		CMYK_0_0_0_100,
		CMYK_0_8_20_0,
		CMYK_100_100_0_0,
		CMYK_39_81_0_11,
		CMYK_0_75_75_35,
		CMYK_0_17_39_13,
		CMYK_41_1_0_37,
		CMYK_50_0_100_0,
		CMYK_0_50_86_18,
		CMYK_0_50_69_0,
		CMYK_58_37_0_7,
		CMYK_0_3_14_0,
		CMYK_0_91_73_14,
		CMYK_100_0_0_0_ALT,
		CMYK_100_100_0_45,
		CMYK_100_0_0_45,
		CMYK_0_27_94_28,
		CMYK_0_0_0_34,
		CMYK_100_0_100_61,
		CMYK_0_0_0_34_ALT,
		CMYK_0_3_43_26,
		CMYK_0_100_0_45,
		CMYK_21_0_56_58,
		CMYK_0_45_100_0,
		CMYK_25_75_0_20,
		CMYK_0_100_100_45,
		CMYK_0_36_48_9,
		CMYK_24_0_24_26,
		CMYK_48_56_0_45,
		CMYK_41_0_0_69,
		CMYK_41_0_0_69_ALT,
		CMYK_100_1_0_18,
		CMYK_30_100_0_17,
		CMYK_0_92_42_0,
		CMYK_100_25_0_0,
		CMYK_0_0_0_59,
		CMYK_0_0_0_59_ALT,
		CMYK_88_44_0_0,
		CMYK_0_81_81_30,
		CMYK_0_2_6_0,
		CMYK_76_0_76_45,
		CMYK_0_100_0_0,
		CMYK_0_0_0_14,
		CMYK_3_3_0_0,
		CMYK_0_16_100_0,
		CMYK_0_24_85_15,
		CMYK_0_0_0_50,
		CMYK_100_0_100_50,
		CMYK_32_0_82_0,
		CMYK_0_0_0_50_COPY,
		CMYK_6_0_6_0,
		CMYK_0_59_29_0,
		CMYK_0_55_55_20,
		CMYK_42_100_0_49,
		CMYK_0_0_6_0,
		CMYK_0_4_42_6,
		CMYK_8_8_0_2,
		CMYK_0_6_4_0,
		CMYK_51_0_100_1,
		CMYK_0_2_20_0,
		CMYK_25_6_0_10,
		CMYK_0_47_47_6,
		CMYK_12_0_0_0,
		CMYK_0_0_16_2,
		CMYK_0_0_0_17,
		CMYK_39_0_39_7,
		CMYK_0_0_0_17_ALT,
		CMYK_0_29_24_0,
		CMYK_0_37_52_0,
		CMYK_82_0_4_30,
		CMYK_46_18_0_2,
		CMYK_22_11_0_40,
		CMYK_22_11_0_40_ALT,
		CMYK_21_12_0_13,
		CMYK_0_0_12_0,
		CMYK_100_0_100_0,
		CMYK_76_0_76_20,
		CMYK_0_4_8_2,
		CMYK_0_100_0_0_ALT,
		CMYK_0_100_100_50,
		CMYK_50_0_17_20,
		CMYK_100_100_0_20,
		CMYK_12_60_0_17,
		CMYK_33_49_0_14,
		CMYK_66_0_37_30,
		CMYK_48_56_0_7,
		CMYK_100_0_38_2,
		CMYK_66_0_2_18,
		CMYK_0_89_33_22,
		CMYK_78_78_0_56,
		CMYK_4_0_2_0,
		CMYK_0_11_12_0,
		CMYK_0_11_29_0,
		CMYK_0_13_32_0,
		CMYK_100_100_0_50,
		CMYK_0_3_9_1,
		CMYK_0_0_100_50,
		CMYK_25_0_75_44,
		CMYK_0_35_100_0,
		CMYK_0_73_100_0,
		CMYK_0_49_2_15,
		CMYK_0_3_29_7,
		CMYK_39_0_39_2,
		CMYK_26_0_0_7,
		CMYK_0_49_33_14,
		CMYK_0_6_16_0,
		CMYK_0_15_27_0,
		CMYK_0_35_69_20,
		CMYK_0_25_20_0,
		CMYK_0_28_0_13,
		CMYK_23_3_0_10,
		CMYK_0_100_0_50,
		CMYK_0_100_100_0,
		CMYK_0_24_24_26,
		CMYK_71_53_0_12,
		CMYK_0_50_86_45,
		CMYK_0_49_54_2,
		CMYK_0_33_61_4,
		CMYK_67_0_37_45,
		CMYK_0_4_7_0,
		CMYK_0_49_72_37,
		CMYK_0_0_0_25,
		CMYK_43_12_0_8,
		CMYK_48_56_0_20,
		CMYK_22_11_0_44,
		CMYK_22_11_0_44_ALT,
		CMYK_0_2_2_0,
		CMYK_100_0_50_0,
		CMYK_61_28_0_29,
		CMYK_0_14_33_18,
		CMYK_100_0_0_50,
		CMYK_0_12_0_15,
		CMYK_0_61_72_0,
		CMYK_71_0_7_12,
		CMYK_0_45_0_7,
		CMYK_0_9_27_4,
		CMYK_0_0_0_0,
		CMYK_0_0_0_4,
		CMYK_0_0_100_0,
		CMYK_25_0_76_20,
		CMYK_0_0_96_0,
		CMYK_87_0_98_0,
		CMYK_0_100_97_1_6,
		
		NO_COLOR
	};

	/**
	 * When true, resolveCssColor rejects colors whose alpha is strictly between 0 and 255. The
	 * no-argument constructor leaves it false.
	 */
	private boolean transparencyForbidden = false;
	
  /**
   * Relies on the superclass defaults for the color space type and enforcement, and leaves
   * transparency allowed.
   */
  public ColorFactory() {
  }
  
  /**
   * The first two values go unchanged to CssColorResolver, which keeps them and serves them
   * through getColorSpaceType and isColorSpaceEnforced.
   */
  public ColorFactory(int colorSpaceType, boolean enforceColorSpace, boolean transparencyForbidden) {
    super(colorSpaceType, enforceColorSpace);
    this.transparencyForbidden = transparencyForbidden;
  }

	/**
	 * Turns any AWT color into an interned CMYKColor. Null stays null, and a color that is already
	 * a CMYKColor is returned as is, without interning. Other colors are converted by the type of
	 * their color space, as traced below.
	 */
	static CMYKColor toCmyk(Color color) {
		if (color == null) {
			return null;
		} else if (color instanceof CMYKColor) {
			return (CMYKColor) color;
		} else {
			// The color space's type picks how components are read. Only CMYK and CMY spaces are
			// read through their own components; every other type goes through the sRGB values of
			// the Color.
			ColorSpace colorSpace = color.getColorSpace();

			float[] cmyk;
			switch (colorSpace.getType()) {
			// A CMYK space already gives the four fractions in C, M, Y, K order, so they are used
			// without conversion.
			case ColorSpace.TYPE_CMYK:
				assert colorSpace.getNumComponents() == 4;
				cmyk = color.getColorComponents(null);
				break;

			// The array of length 4 is filled with the three CMY components, and its fourth slot
			// stays 0. ColorConverter.toCmyk then derives the four CMYK values from that array.
			case ColorSpace.TYPE_CMY:
				assert colorSpace.getNumComponents() == 3;
				cmyk = ColorConverter.toCmyk(color.getColorComponents(new float[4]));
				break;

			// Gray and RGB colors are converted from their 0 to 255 channels scaled to fractions.
			// For example, red 255, green 128 and blue 0 become 1, about 0.502 and 0 before
			// ColorConverter.toCmyk runs.
			default: // includes gray color space.
				cmyk = ColorConverter.toCmyk(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
			}

			// Any result with full black (black of 1 or more) returns the shared CMYK_0_0_0_100
			// constant whatever the other three values are. For example, converted values (0.2,
			// 0.1, 0, 1) still yield plain 100 percent black.
			if (cmyk[3] >= 1) {
				return CMYK_0_0_0_100;
			} else {
				return internCmykColor(cmyk[0], cmyk[1], cmyk[2], cmyk[3]);
			}
		}
	}

	/**
	 * Builds a new CMYKColor from fractions and returns what canonicalColors.intern gives back,
	 * cast to CMYKColor. The constants above and toCmyk all obtain their colors here.
	 */
	public static CMYKColor internCmykColor(float cyan, float magenta, float yellow, float black) {
		CMYKColor cmykColor = new CMYKColor(cyan, magenta, yellow, black);
		return (CMYKColor) canonicalColors.intern(cmykColor);
	}

	/**
	 * Routes the superclass's CMYK color creation through the shared set, so resolved CSS CMYK
	 * colors come from the same set as the constants.
	 */
	@Override
	protected Color createCmykColor(float cyan, float magenta, float yellow, float black) {
		return internCmykColor(cyan, magenta, yellow, black);
	}

	/**
	 * Builds a GrayColor from the single gray fraction and returns the set's result for it, cast
	 * to GrayColor.
	 */
	public static GrayColor internGrayColor(float gray) {
		GrayColor grayColor = new GrayColor(gray);
		return (GrayColor) canonicalColors.intern(grayColor);
	}

	/**
	 * Routes the superclass's gray color creation through internGrayColor.
	 */
	@Override
	protected Color createGrayColor(float gray) {
		return internGrayColor(gray);
	}

	/**
	 * The name and the alternative color together form the PdfSpotColor, and the tint is applied
	 * by the SpotColor that wraps it. The set's result is cast back to SpotColor.
	 */
	@SuppressWarnings("unchecked")
	public static SpotColor internSpotColor(String name, float tint, Color alternative) {
		SpotColor spotColor = new SpotColor(new PdfSpotColor(name, alternative), tint);
		return (SpotColor) canonicalColors.intern(spotColor);
	}

	/**
	 * Routes the superclass's spot color creation through internSpotColor.
	 */
	@Override
	protected Color createSpotColor(String name, float tint, Color alternative) {
		return internSpotColor(name, tint, alternative);
	}

	/**
	 * Only the CMYK color space type swaps in the table above; for any other type the superclass
	 * palette is used.
	 */
	@Override
	protected Color[] getColorPalette() {
		if (getColorSpaceType() == COLOR_SPACE_CMYK) {
			return COLOR_PALETTE;
		} else {
			return super.getColorPalette();
		}
	}

	/**
	 * Adds the conformance checks on top of the superclass's resolution. Both checks run only on a
	 * color that is not null.
	 */
	@Override
	public Color resolveCssColor(CSSValueImpl value, BoxView currentlyLayoutedBox) throws DallaTorException {
		Color color = super.resolveCssColor(value, currentlyLayoutedBox);
		// A value the superclass resolves to null is passed through, and neither check runs.
		if (color == null) return null;
		
		// The check fails when the color's kind and the document's kind differ. For example, in an
		// RGB document a CMYKColor gives true != false and throws; in a CMYK document a GrayColor
		// gives false != true and also throws.
		if (isColorSpaceEnforced() && (color instanceof CMYKColor != (getColorSpaceType() == COLOR_SPACE_CMYK))) {
			// The label stays empty for any color space type other than CMYK or RGB, and the
			// message then has no label.
			String expectedCS = "";
			if (getColorSpaceType() == COLOR_SPACE_CMYK) expectedCS = "(CMYK)";
			if (getColorSpaceType() == COLOR_SPACE_RGB) expectedCS = "(RGB)";
			throw new PDFreactorPDFConformanceException("Found CSS color not matching the documents color space " + expectedCS + ": " + value.getCssText());
		}

		if (getTransparencyForbidden()) {
			// Both extremes pass: alpha 255 is opaque and alpha 0 is fully transparent. For
			// example, alpha 128 throws, while 0 does not.
			if (color.getAlpha() < 255 && color.getAlpha() > 0) {
				throw new PDFreactorPDFConformanceException("Found CSS color containing transparency: " + value.getCssText());
			}
		}
		
		return color;
	}

	/**
	 * Read by resolveCssColor on each call, so the flag set by the constructor applies to every
	 * color this instance resolves.
	 */
	public boolean getTransparencyForbidden() {
		return transparencyForbidden;
	}

	/**
	 * Only PDFreactorPDFConformanceException errors for a known box get a location here; a null
	 * box or any other exception type goes to the superclass unchanged.
	 */
	@Override
	public void recordConformanceError(BoxView box, DallaTorException conformanceError) {
		if (box == null || !(conformanceError instanceof PDFreactorPDFConformanceException)) {
			super.recordConformanceError(box, conformanceError);
			return;
		}
		
		// The location is built from the DOM node behind the box, and stays empty when the box has
		// no node.
		Node n = box.getNode();
		Node parent = null;
		String location;
		if (n == null) {
			location = "";
		} else {
			// Climbs from a text or other non-element node to its nearest element ancestor, so the
			// path starts at an element.
			while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
				n = n.getParentNode();
			}
			// The path reads from the innermost element outward, each step separated by '<'. For
			// example, text in the second p of a body whose only parent is html gives " at
			// p(2)<body<html".
			StringBuffer locationBuffer = new StringBuffer(" at ");
			// Stops at the document node, or at null if the chain ends without one.
			while (n != null && n.getNodeType() != Node.DOCUMENT_NODE) {
				String nodeName = n.getNodeName();
				locationBuffer.append(nodeName);
				// The position counts this element and every element sibling before it, 1-based.
				// Text and comment siblings are skipped, so the first element child keeps posix 1.
				int posix = 1;
				Node np = n.getPreviousSibling();
				while (np != null) {
					if (np.getNodeType() == Node.ELEMENT_NODE) {
						posix++;
					}
					np = np.getPreviousSibling();
				}
				// The position is written only when above 1, so a first element child appears as
				// its bare name.
				if (posix > 1) {
					locationBuffer.append('(').append(posix).append(')');
				}
				// No '<' is added after the element whose parent is the document node, so the path
				// ends with the root element's name.
				parent = n.getParentNode();
				if (parent.getNodeType() != Node.DOCUMENT_NODE) {
					locationBuffer.append('<');
				}
				n = parent;
			}
			location = locationBuffer.toString();
		}

		// A new exception replaces the one passed in, so that its message can carry the location,
		// joined to the original message by a space.
		PDFreactorPDFConformanceException ex = new PDFreactorPDFConformanceException(conformanceError.getMessage() + " " + location);
		// Copying the original stack trace keeps it pointing at the place where the conformance
		// problem was first thrown, not at this method.
		ex.setStackTrace(conformanceError.getStackTrace());
		// The located exception goes to the view root of the box through setTerminatingException,
		// instead of being thrown from here.
		box.getViewRoot().setTerminatingException(ex);
	}

}
