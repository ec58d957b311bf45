/*
 * Holds shared constants for paged output: page class strings, a default page name, and width and
 * height lengths for named paper sizes, all built once during class initialization through
 * ValueFactoryImpl.plainFactory. The private fields create one ComputedValue per distinct length.
 * The public VALUE_* fields then pair those lengths into widths and heights, reusing an instance
 * whenever two sizes share a length. SIZE_A4 combines two of them into a list. The class is
 * abstract and declares only static members, so callers read its fields and never instantiate it.
 */
package com.dallator.css.dom;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.CssUnit;

public abstract class CssPageConstants {

  /**
   * These eight strings are compile-time constants, so the compiler copies them into every class
   * that references them; after changing one, those classes must be recompiled to see the new
   * text.
   */
  public static final String FIRST_PAGE_CLASS = "first";
  public static final String BLANK_PAGE_CLASS = "blank";
  public static final String LEFT_PAGE_CLASS = "left";
  public static final String RIGHT_PAGE_CLASS = "right";
  public static final String RECTO_PAGE_CLASS = "recto";
  public static final String VERSO_PAGE_CLASS = "verso";
  /**
   * The last two names carry a -ro- prefix but are otherwise ordinary string constants like the
   * six above.
   */
  public static final String RO_NTH_CLASS = "-ro-nth";
  public static final String RO_LAST_CLASS = "-ro-last";
  
  /**
   * This is not a compile-time constant: it is read from CssProperty.PAGE while this class
   * initializes. It is therefore not inlined into callers, and it requires CssProperty to
   * initialize first.
   */
  public static final String DEFAULT_PAGE_NAME = CssProperty.PAGE.getInitialValue();

  /**
   * Each distinct length is created once here, in ascending order within each unit: millimetres
   * first, from 26 up to 1280, then inches. These factory calls run during static initialization,
   * so a failure in any of them surfaces as ExceptionInInitializerError on first use of the class.
   */
  static private final ComputedValue PAGE_A10_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(26.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C10_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(28.0F, CssUnit.MM);
  /**
   * Only the smallest member of each series, A10, B10, C10, RA8 and SRA8, gets a dedicated width
   * length. Every larger member takes its width from the previous member's height.
   */
  static private final ComputedValue PAGE_B10_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(31.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A10_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(37.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C10_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(40.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B10_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(44.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A9_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(52.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA8_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(53.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA8_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(56.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C9_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(57.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B9_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(62.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A8_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(74.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA8_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(76.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA8_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(80.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C8_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(81.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B8_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(88.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A7_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(105.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA7_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(107.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA7_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(112.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C7_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(114.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B7_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(125.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A6_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(148.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA6_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(152.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA6_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(160.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C6_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(162.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B6_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(176.0F, CssUnit.MM);
  /**
   * A5 height of 210 mm doubles as the A4 width in the public section, so it is one of the two
   * lengths behind SIZE_A4.
   */
  static private final ComputedValue PAGE_A5_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(210.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA5_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(215.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA5_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(225.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C5_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(229.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B5_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(250.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A4_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(297.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA4_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(305.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA4_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(320.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C4_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(324.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B4_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(353.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A3_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(420.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA3_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(430.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA3_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(450.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C3_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(458.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B3_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(500.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A2_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(594.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA2_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(610.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA2_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(640.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C2_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(648.0F, CssUnit.MM);
  static private final ComputedValue PAGE_B2_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(707.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A1_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(841.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA1_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(860.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA1_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(900.0F, CssUnit.MM);
  static private final ComputedValue PAGE_C1_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(917.0F, CssUnit.MM);
  /**
   * B1 height of 1000 mm is the largest B length; no B0 height is created, so the public B and C
   * fields stop at size 1, while A, RA and SRA reach size 0.
   */
  static private final ComputedValue PAGE_B1_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(1000.0F, CssUnit.MM);
  static private final ComputedValue PAGE_A0_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(1189.0F, CssUnit.MM);
  static private final ComputedValue PAGE_RA0_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(1220.0F, CssUnit.MM);
  static private final ComputedValue PAGE_SRA0_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(1280.0F, CssUnit.MM);
  /**
   * Inch sizes keep CssUnit.IN with their inch numbers, and no conversion to millimetres happens
   * here. The fractional values 5.5F, 7.25F and 8.5F are exact in binary float, as are the whole
   * numbers.
   */
  static private final ComputedValue PAGE_INVOICE_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(5.5F, CssUnit.IN);
  static private final ComputedValue PAGE_EXECUTIVE_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(7.25F, CssUnit.IN);
  static private final ComputedValue PAGE_LETTER_SIZE_WIDTH_VALUE = ValueFactoryImpl.plainFactory.createDimension(8.5F, CssUnit.IN);
  static private final ComputedValue PAGE_EXECUTIVE_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(10.5F, CssUnit.IN);
  static private final ComputedValue PAGE_LETTER_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(11.0F, CssUnit.IN);
  static private final ComputedValue PAGE_LEGAL_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(14.0F, CssUnit.IN);
  static private final ComputedValue PAGE_LEDGER_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(17.0F, CssUnit.IN);
  static private final ComputedValue PAGE_BROADSHEET_SIZE_HEIGHT_VALUE = ValueFactoryImpl.plainFactory.createDimension(22.0F, CssUnit.IN);
  
  /**
   * From size 9 on, each width field points at the instance holding the previous size's height.
   * VALUE_A9_WIDTH and VALUE_A10_HEIGHT are the same 37 mm object, so an identity comparison
   * between such a pair is true and both names always see one object.
   */
  public static final ComputedValue VALUE_A10_WIDTH = PAGE_A10_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_A10_HEIGHT =  PAGE_A10_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A9_WIDTH =  PAGE_A10_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A9_HEIGHT =  PAGE_A9_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A8_WIDTH =  PAGE_A9_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A8_HEIGHT =  PAGE_A8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A7_WIDTH =  PAGE_A8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A7_HEIGHT =  PAGE_A7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A6_WIDTH =  PAGE_A7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A6_HEIGHT =  PAGE_A6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A5_WIDTH =  PAGE_A6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A5_HEIGHT =  PAGE_A5_SIZE_HEIGHT_VALUE;
  /**
   * Traced for A4: the width takes PAGE_A5_SIZE_HEIGHT_VALUE (210 mm) and the height takes
   * PAGE_A4_SIZE_HEIGHT_VALUE (297 mm), giving the 210 by 297 pair that SIZE_A4 wraps.
   */
  public static final ComputedValue VALUE_A4_WIDTH =  PAGE_A5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A4_HEIGHT =  PAGE_A4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A3_WIDTH =  PAGE_A4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A3_HEIGHT =  PAGE_A3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A2_WIDTH =  PAGE_A3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A2_HEIGHT =  PAGE_A2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A1_WIDTH =  PAGE_A2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A1_HEIGHT =  PAGE_A1_SIZE_HEIGHT_VALUE;
  /**
   * A0 width is the A1 height of 841 mm, and A0 height of 1189 mm is the largest A length; no
   * field reads a larger A value.
   */
  public static final ComputedValue VALUE_A0_WIDTH =  PAGE_A1_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_A0_HEIGHT =  PAGE_A0_SIZE_HEIGHT_VALUE;
  /**
   * The B series repeats the chain from B10, at 31 by 44 mm, up to B1, at 707 by 1000 mm; B9 width
   * reuses the 44 mm B10 height instance.
   */
  public static final ComputedValue VALUE_B10_WIDTH =  PAGE_B10_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_B10_HEIGHT =  PAGE_B10_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B9_WIDTH =  PAGE_B10_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B9_HEIGHT =  PAGE_B9_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B8_WIDTH =  PAGE_B9_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B8_HEIGHT =  PAGE_B8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B7_WIDTH =  PAGE_B8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B7_HEIGHT =  PAGE_B7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B6_WIDTH =  PAGE_B7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B6_HEIGHT =  PAGE_B6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B5_WIDTH =  PAGE_B6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B5_HEIGHT =  PAGE_B5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B4_WIDTH =  PAGE_B5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B4_HEIGHT =  PAGE_B4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B3_WIDTH =  PAGE_B4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B3_HEIGHT =  PAGE_B3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B2_WIDTH =  PAGE_B3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B2_HEIGHT =  PAGE_B2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B1_WIDTH =  PAGE_B2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_B1_HEIGHT =  PAGE_B1_SIZE_HEIGHT_VALUE;
  /**
   * The C series runs from C10, at 28 by 40 mm, to C1, at 648 by 917 mm, with each width again
   * taken from the previous height.
   */
  public static final ComputedValue VALUE_C10_WIDTH =  PAGE_C10_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_C10_HEIGHT =  PAGE_C10_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C9_WIDTH =  PAGE_C10_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C9_HEIGHT =  PAGE_C9_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C8_WIDTH =  PAGE_C9_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C8_HEIGHT =  PAGE_C8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C7_WIDTH =  PAGE_C8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C7_HEIGHT =  PAGE_C7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C6_WIDTH =  PAGE_C7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C6_HEIGHT =  PAGE_C6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C5_WIDTH =  PAGE_C6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C5_HEIGHT =  PAGE_C5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C4_WIDTH =  PAGE_C5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C4_HEIGHT =  PAGE_C4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C3_WIDTH =  PAGE_C4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C3_HEIGHT =  PAGE_C3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C2_WIDTH =  PAGE_C3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C2_HEIGHT =  PAGE_C2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C1_WIDTH =  PAGE_C2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_C1_HEIGHT =  PAGE_C1_SIZE_HEIGHT_VALUE;
  /**
   * RA and SRA start at size 8 rather than 10, with their own widths of 53 and 56 mm, and run to
   * size 0: RA0 resolves to 860 by 1220 mm and SRA0 to 900 by 1280 mm.
   */
  public static final ComputedValue VALUE_RA8_WIDTH =  PAGE_RA8_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_RA8_HEIGHT =  PAGE_RA8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA7_WIDTH =  PAGE_RA8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA7_HEIGHT =  PAGE_RA7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA6_WIDTH =  PAGE_RA7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA6_HEIGHT =  PAGE_RA6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA5_WIDTH =  PAGE_RA6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA5_HEIGHT =  PAGE_RA5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA4_WIDTH =  PAGE_RA5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA4_HEIGHT =  PAGE_RA4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA3_WIDTH =  PAGE_RA4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA3_HEIGHT =  PAGE_RA3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA2_WIDTH =  PAGE_RA3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA2_HEIGHT =  PAGE_RA2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA1_WIDTH =  PAGE_RA2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA1_HEIGHT =  PAGE_RA1_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA0_WIDTH =  PAGE_RA1_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_RA0_HEIGHT =  PAGE_RA0_SIZE_HEIGHT_VALUE;
  /**
   * Traced for SRA4: the width is the SRA5 height of 225 mm and the height is 320 mm.
   */
  public static final ComputedValue VALUE_SRA8_WIDTH =  PAGE_SRA8_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_SRA8_HEIGHT =  PAGE_SRA8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA7_WIDTH =  PAGE_SRA8_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA7_HEIGHT =  PAGE_SRA7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA6_WIDTH =  PAGE_SRA7_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA6_HEIGHT =  PAGE_SRA6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA5_WIDTH =  PAGE_SRA6_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA5_HEIGHT =  PAGE_SRA5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA4_WIDTH =  PAGE_SRA5_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA4_HEIGHT =  PAGE_SRA4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA3_WIDTH =  PAGE_SRA4_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA3_HEIGHT =  PAGE_SRA3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA2_WIDTH =  PAGE_SRA3_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA2_HEIGHT =  PAGE_SRA2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA1_WIDTH =  PAGE_SRA2_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA1_HEIGHT =  PAGE_SRA1_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA0_WIDTH =  PAGE_SRA1_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_SRA0_HEIGHT =  PAGE_SRA0_SIZE_HEIGHT_VALUE;
  /**
   * The inch sizes share lengths across different names. Legal reuses Letter's 8.5 in width with
   * its own 14 in height. Ledger's width is Letter's 11 in height, paired with 17 in. Broadsheet's
   * width is that same 17 in instance, paired with 22 in.
   */
  public static final ComputedValue VALUE_LETTER_WIDTH =  PAGE_LETTER_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_LETTER_HEIGHT =  PAGE_LETTER_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_LEGAL_WIDTH =  PAGE_LETTER_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_LEGAL_HEIGHT =  PAGE_LEGAL_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_LEDGER_WIDTH =  PAGE_LETTER_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_LEDGER_HEIGHT =  PAGE_LEDGER_SIZE_HEIGHT_VALUE;
  /**
   * Invoice is 5.5 by 8.5 in, so its height is the same object as VALUE_LETTER_WIDTH and
   * VALUE_LEGAL_WIDTH.
   */
  public static final ComputedValue VALUE_INVOICE_WIDTH =  PAGE_INVOICE_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_INVOICE_HEIGHT =  PAGE_LETTER_SIZE_WIDTH_VALUE;
  /**
   * Executive, at 7.25 by 10.5 in, is the only inch size whose two lengths are each read by
   * exactly one public field.
   */
  public static final ComputedValue VALUE_EXECUTIVE_WIDTH =  PAGE_EXECUTIVE_SIZE_WIDTH_VALUE;
  public static final ComputedValue VALUE_EXECUTIVE_HEIGHT =  PAGE_EXECUTIVE_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_BROADSHEET_WIDTH =  PAGE_LEDGER_SIZE_HEIGHT_VALUE;
  public static final ComputedValue VALUE_BROADSHEET_HEIGHT =  PAGE_BROADSHEET_SIZE_HEIGHT_VALUE;

  /**
   * Passes VALUE_A4_WIDTH and then VALUE_A4_HEIGHT, 210 mm and then 297 mm, to createValueList. It
   * must stay below those fields, because a static initializer that names a later static field by
   * simple name is an illegal forward reference. The same rule keeps every private length above
   * the public fields that read it.
   */
  public static final ComputedValue SIZE_A4 =  ValueFactoryImpl.plainFactory.createValueList(VALUE_A4_WIDTH, VALUE_A4_HEIGHT);

}
