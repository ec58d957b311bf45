/*
 * Maps names of types, their methods and enum constants to Feature values, and answers lookups
 * that start from Class objects and member names. Every name is a static String assembled at class
 * initialization from bytes, and the static block then files those names into one TypeRegistry of
 * TypeEntry maps. Each lookup first passes a Class through resolveRegisteredType, which maps it to
 * the loaded root type or to the nearest registered superclass, and then queries the registry by
 * that class name. verify walks the root class and its nested classes by reflection into TypeInfo
 * records and throws IllegalStateException listing registered names that reflection did not find.
 * The registry is filled only during class initialization, and every later call only reads it.
 */
package com.dallator.pdfreactor.feature;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Java runs the static field initializers from top to bottom and then the static block, so the
 * first call to any method here builds every name string and the whole registry before it returns.
 */
public class FeatureRegistry {

	/**
	 * The root type name is used three ways: as the first registry key, as the class name handed
	 * to Class.forName in the static block and in verify, and as the leading part of namePrefix.
	 */
	private static final String rootTypeName = new Object() {
		// Scratch slot for the current constant; each assignment replaces the previous value
		// before the next byte is taken, so only the constant written just above a shift affects
		// that byte.
		int value;

		@Override
		public String toString() {
			// The array length fixes how many bytes the string is built from, and every index from
			// 0 to 39 is assigned below, so no byte keeps its default zero.
			byte[] bytes = new byte[40];
			value = -1774716542;
			// The unsigned shift moves the wanted bits down and the byte cast keeps only the low
			// eight, so each constant contributes exactly one byte whatever its sign; changing
			// either the constant or the shift count changes the resulting name and breaks every
			// lookup that uses it.
			bytes[0] = (byte) (value >>> 20);
			value = -1816482082;
			bytes[1] = (byte) (value >>> 1);
			value = 1486585664;
			bytes[2] = (byte) (value >>> 14);
			value = -1512745572;
			bytes[3] = (byte) (value >>> 21);
			value = -432588494;
			bytes[4] = (byte) (value >>> 7);
			value = -822945416;
			bytes[5] = (byte) (value >>> 6);
			value = -1128124296;
			bytes[6] = (byte) (value >>> 17);
			value = 1362736090;
			bytes[7] = (byte) (value >>> 10);
			value = 746294138;
			bytes[8] = (byte) (value >>> 3);
			value = -484797045;
			bytes[9] = (byte) (value >>> 2);
			value = 211397223;
			bytes[10] = (byte) (value >>> 10);
			value = 1634019921;
			bytes[11] = (byte) (value >>> 16);
			value = 1381642664;
			bytes[12] = (byte) (value >>> 7);
			value = 988320784;
			bytes[13] = (byte) (value >>> 17);
			value = -1117991947;
			bytes[14] = (byte) (value >>> 14);
			value = -1925444683;
			bytes[15] = (byte) (value >>> 6);
			value = -1178432674;
			bytes[16] = (byte) (value >>> 18);
			value = 1283580835;
			bytes[17] = (byte) (value >>> 21);
			value = 1672767213;
			bytes[18] = (byte) (value >>> 8);
			value = 708400959;
			bytes[19] = (byte) (value >>> 15);
			value = 72960835;
			bytes[20] = (byte) (value >>> 14);
			value = -839444366;
			bytes[21] = (byte) (value >>> 6);
			value = 1228011136;
			bytes[22] = (byte) (value >>> 15);
			value = -1563517011;
			bytes[23] = (byte) (value >>> 13);
			value = -902310424;
			bytes[24] = (byte) (value >>> 15);
			value = 362228333;
			bytes[25] = (byte) (value >>> 12);
			value = -749335678;
			bytes[26] = (byte) (value >>> 6);
			value = 1544622335;
			bytes[27] = (byte) (value >>> 6);
			value = -994459773;
			bytes[28] = (byte) (value >>> 10);
			value = 141454790;
			bytes[29] = (byte) (value >>> 16);
			value = -1643402036;
			bytes[30] = (byte) (value >>> 5);
			value = -1026423940;
			bytes[31] = (byte) (value >>> 17);
			value = -2073620241;
			bytes[32] = (byte) (value >>> 16);
			value = 1289939702;
			bytes[33] = (byte) (value >>> 9);
			value = 1118837648;
			bytes[34] = (byte) (value >>> 3);
			value = 1687269611;
			bytes[35] = (byte) (value >>> 7);
			value = -774684629;
			bytes[36] = (byte) (value >>> 18);
			value = -629037450;
			bytes[37] = (byte) (value >>> 10);
			value = 2127423304;
			bytes[38] = (byte) (value >>> 13);
			value = -449296662;
			bytes[39] = (byte) (value >>> 4);
			// String(byte[], Charset) replaces malformed UTF-8 input with the replacement
			// character rather than throwing, and a multi-byte sequence yields fewer chars than
			// bytes, so the string length can be below the array length.
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * namePrefix must be declared after rootTypeName: static fields are initialized in textual
	 * order, and a simple-name forward reference in an initializer does not compile. The single
	 * extra byte is appended to the root name, and the three type names and three enum names below
	 * that start with namePrefix depend on it.
	 */
	private static final String namePrefix = rootTypeName + new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[1];
			value = -1840776830;
			bytes[0] = (byte) (value >>> 20);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Key of the type that the static block registers with the two exceedingContentMethodName
	 * entries under Feature.EXCEEDING_CONTENT; like the other namePrefix-based names, it shares
	 * the root name as its leading part.
	 */
	private static final String exceedingContentTypeName = namePrefix + new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[15];
			value = -1808270974;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482082;
			bytes[1] = (byte) (value >>> 1);
			value = 1486602048;
			bytes[2] = (byte) (value >>> 14);
			value = -1365944932;
			bytes[3] = (byte) (value >>> 21);
			value = -432590158;
			bytes[4] = (byte) (value >>> 7);
			value = -822944840;
			bytes[5] = (byte) (value >>> 6);
			value = -1125633928;
			bytes[6] = (byte) (value >>> 17);
			value = 1362706394;
			bytes[7] = (byte) (value >>> 10);
			value = 746294034;
			bytes[8] = (byte) (value >>> 3);
			value = -484796977;
			bytes[9] = (byte) (value >>> 2);
			value = 211392103;
			bytes[10] = (byte) (value >>> 10);
			value = 1634871889;
			bytes[11] = (byte) (value >>> 16);
			value = 1381645096;
			bytes[12] = (byte) (value >>> 7);
			value = 986354704;
			bytes[13] = (byte) (value >>> 17);
			value = -1118008331;
			bytes[14] = (byte) (value >>> 14);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Key of the type that holds the six mergingTypeMethodName entries, all under Feature.MERGING;
	 * it is a separate registry key from the root type, so its method names are looked up only
	 * when a Class resolves to this exact name.
	 */
	private static final String mergingTypeName = namePrefix + new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[13];
			value = -1797785214;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486667584;
			bytes[2] = (byte) (value >>> 14);
			value = -1393207908;
			bytes[3] = (byte) (value >>> 21);
			value = -432590158;
			bytes[4] = (byte) (value >>> 7);
			value = -822946568;
			bytes[5] = (byte) (value >>> 6);
			value = -1127600008;
			bytes[6] = (byte) (value >>> 17);
			value = 1362744282;
			bytes[7] = (byte) (value >>> 10);
			value = 746294178;
			bytes[8] = (byte) (value >>> 3);
			value = -484797017;
			bytes[9] = (byte) (value >>> 2);
			value = 211401319;
			bytes[10] = (byte) (value >>> 10);
			value = 1634150993;
			bytes[11] = (byte) (value >>> 16);
			value = 1381644712;
			bytes[12] = (byte) (value >>> 7);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Registered on the root type under Feature.ATTACHMENTS. Its first six constants are the same
	 * as those of commentsMethodName and overprintMethodName, so the three names share their first
	 * six bytes and differ after that.
	 */
	private static final String attachmentsMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[17];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432590286;
			bytes[4] = (byte) (value >>> 7);
			value = -822945480;
			bytes[5] = (byte) (value >>> 6);
			value = -1132318600;
			bytes[6] = (byte) (value >>> 17);
			value = 1362744282;
			bytes[7] = (byte) (value >>> 10);
			value = 746294178;
			bytes[8] = (byte) (value >>> 3);
			value = -484797049;
			bytes[9] = (byte) (value >>> 2);
			value = 211390055;
			bytes[10] = (byte) (value >>> 10);
			value = 1634216529;
			bytes[11] = (byte) (value >>> 16);
			value = 1381643944;
			bytes[12] = (byte) (value >>> 7);
			value = 986354704;
			bytes[13] = (byte) (value >>> 17);
			value = -1118073867;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440203;
			bytes[15] = (byte) (value >>> 6);
			value = -1177646242;
			bytes[16] = (byte) (value >>> 18);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Registered on the root type under Feature.COMMENTS; hasMember and getMethodFeatures match it
	 * only by exact string equality against the name a caller passes.
	 */
	private static final String commentsMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[14];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432590286;
			bytes[4] = (byte) (value >>> 7);
			value = -822945480;
			bytes[5] = (byte) (value >>> 6);
			value = -1132056456;
			bytes[6] = (byte) (value >>> 17);
			value = 1362739162;
			bytes[7] = (byte) (value >>> 10);
			value = 746294122;
			bytes[8] = (byte) (value >>> 3);
			value = -484797001;
			bytes[9] = (byte) (value >>> 2);
			value = 211392103;
			bytes[10] = (byte) (value >>> 10);
			value = 1634609745;
			bytes[11] = (byte) (value >>> 16);
			value = 1381644840;
			bytes[12] = (byte) (value >>> 7);
			value = 988189712;
			bytes[13] = (byte) (value >>> 17);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Registered on the root type under Feature.OVERPRINT. Because the methods map is keyed by
	 * name, registering the same string twice would leave only the later Feature array.
	 */
	private static final String overprintMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[15];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432590286;
			bytes[4] = (byte) (value >>> 7);
			value = -822945480;
			bytes[5] = (byte) (value >>> 6);
			value = -1130483592;
			bytes[6] = (byte) (value >>> 17);
			value = 1362746330;
			bytes[7] = (byte) (value >>> 10);
			value = 746294058;
			bytes[8] = (byte) (value >>> 3);
			value = -484796981;
			bytes[9] = (byte) (value >>> 2);
			value = 211403367;
			bytes[10] = (byte) (value >>> 10);
			value = 1634871889;
			bytes[11] = (byte) (value >>> 16);
			value = 1381643432;
			bytes[12] = (byte) (value >>> 7);
			value = 987534352;
			bytes[13] = (byte) (value >>> 17);
			value = -1117975563;
			bytes[14] = (byte) (value >>> 14);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * First of twelve root-type method names registered under Feature.ENCRYPTION_AND_RESTRICTIONS;
	 * getMethodFeatures returns a one-element array for each of them.
	 */
	private static final String encryptionMethodName1 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[19];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293770;
			bytes[8] = (byte) (value >>> 3);
			value = -484796997;
			bytes[9] = (byte) (value >>> 2);
			value = 211401319;
			bytes[10] = (byte) (value >>> 10);
			value = 1634675281;
			bytes[11] = (byte) (value >>> 16);
			value = 1381644840;
			bytes[12] = (byte) (value >>> 7);
			value = 985830416;
			bytes[13] = (byte) (value >>> 17);
			value = -1117975563;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440907;
			bytes[15] = (byte) (value >>> 6);
			value = -1178694818;
			bytes[16] = (byte) (value >>> 18);
			value = 1304552355;
			bytes[17] = (byte) (value >>> 21);
			value = 1672770541;
			bytes[18] = (byte) (value >>> 8);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS; its first eight constants
	 * match encryptionMethodName1, so the two names agree in their first eight bytes.
	 */
	private static final String encryptionMethodName2 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[16];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293770;
			bytes[8] = (byte) (value >>> 3);
			value = -484796977;
			bytes[9] = (byte) (value >>> 2);
			value = 211406439;
			bytes[10] = (byte) (value >>> 10);
			value = 1634019921;
			bytes[11] = (byte) (value >>> 16);
			value = 1381643944;
			bytes[12] = (byte) (value >>> 7);
			value = 985961488;
			bytes[13] = (byte) (value >>> 17);
			value = -1118106635;
			bytes[14] = (byte) (value >>> 14);
			value = -1925439883;
			bytes[15] = (byte) (value >>> 6);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS, built from twelve bytes.
	 */
	private static final String encryptionMethodName3 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[12];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293786;
			bytes[8] = (byte) (value >>> 3);
			value = -484796993;
			bytes[9] = (byte) (value >>> 2);
			value = 211403367;
			bytes[10] = (byte) (value >>> 10);
			value = 1635330641;
			bytes[11] = (byte) (value >>> 16);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS, built from twenty-four
	 * bytes.
	 */
	private static final String encryptionMethodName4 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[24];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293794;
			bytes[8] = (byte) (value >>> 3);
			value = -484797033;
			bytes[9] = (byte) (value >>> 2);
			value = 211394151;
			bytes[10] = (byte) (value >>> 10);
			value = 1634871889;
			bytes[11] = (byte) (value >>> 16);
			value = 1381642408;
			bytes[12] = (byte) (value >>> 7);
			value = 986223632;
			bytes[13] = (byte) (value >>> 17);
			value = -1118221323;
			bytes[14] = (byte) (value >>> 14);
			value = -1925441227;
			bytes[15] = (byte) (value >>> 6);
			value = -1186821282;
			bytes[16] = (byte) (value >>> 18);
			value = 1312940963;
			bytes[17] = (byte) (value >>> 21);
			value = 1672767981;
			bytes[18] = (byte) (value >>> 8);
			value = 708269887;
			bytes[19] = (byte) (value >>> 15);
			value = 73206595;
			bytes[20] = (byte) (value >>> 14);
			value = -839443854;
			bytes[21] = (byte) (value >>> 6);
			value = 1228371584;
			bytes[22] = (byte) (value >>> 15);
			value = -1563623507;
			bytes[23] = (byte) (value >>> 13);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS, built from fourteen bytes.
	 */
	private static final String encryptionMethodName5 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[14];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293810;
			bytes[8] = (byte) (value >>> 3);
			value = -484797017;
			bytes[9] = (byte) (value >>> 2);
			value = 211399271;
			bytes[10] = (byte) (value >>> 10);
			value = 1634478673;
			bytes[11] = (byte) (value >>> 16);
			value = 1381639336;
			bytes[12] = (byte) (value >>> 7);
			value = 987534352;
			bytes[13] = (byte) (value >>> 17);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS, built from twenty-two
	 * bytes.
	 */
	private static final String encryptionMethodName6 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[22];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293866;
			bytes[8] = (byte) (value >>> 3);
			value = -484796993;
			bytes[9] = (byte) (value >>> 2);
			value = 211391079;
			bytes[10] = (byte) (value >>> 10);
			value = 1634282065;
			bytes[11] = (byte) (value >>> 16);
			value = 1381643048;
			bytes[12] = (byte) (value >>> 7);
			value = 988976144;
			bytes[13] = (byte) (value >>> 17);
			value = -1118778379;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440523;
			bytes[15] = (byte) (value >>> 6);
			value = -1178956962;
			bytes[16] = (byte) (value >>> 18);
			value = 1317135267;
			bytes[17] = (byte) (value >>> 21);
			value = 1672766957;
			bytes[18] = (byte) (value >>> 8);
			value = 708269887;
			bytes[19] = (byte) (value >>> 15);
			value = 73206595;
			bytes[20] = (byte) (value >>> 14);
			value = -839443214;
			bytes[21] = (byte) (value >>> 6);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS, built from sixteen bytes.
	 */
	private static final String encryptionMethodName7 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[16];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293890;
			bytes[8] = (byte) (value >>> 3);
			value = -484796981;
			bytes[9] = (byte) (value >>> 2);
			value = 211396199;
			bytes[10] = (byte) (value >>> 10);
			value = 1634609745;
			bytes[11] = (byte) (value >>> 16);
			value = 1381644840;
			bytes[12] = (byte) (value >>> 7);
			value = 986878992;
			bytes[13] = (byte) (value >>> 17);
			value = -1118073867;
			bytes[14] = (byte) (value >>> 14);
			value = -1925441035;
			bytes[15] = (byte) (value >>> 6);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS, built from twenty-one
	 * bytes.
	 */
	private static final String encryptionMethodName8 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[21];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1472899684;
			bytes[3] = (byte) (value >>> 21);
			value = -432589262;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362747354;
			bytes[7] = (byte) (value >>> 10);
			value = 746293914;
			bytes[8] = (byte) (value >>> 3);
			value = -484797041;
			bytes[9] = (byte) (value >>> 2);
			value = 211405415;
			bytes[10] = (byte) (value >>> 10);
			value = 1634019921;
			bytes[11] = (byte) (value >>> 16);
			value = 1381642920;
			bytes[12] = (byte) (value >>> 7);
			value = 987534352;
			bytes[13] = (byte) (value >>> 17);
			value = -1118532619;
			bytes[14] = (byte) (value >>> 14);
			value = -1925441163;
			bytes[15] = (byte) (value >>> 6);
			value = -1182364834;
			bytes[16] = (byte) (value >>> 18);
			value = 1283580835;
			bytes[17] = (byte) (value >>> 21);
			value = 1672766957;
			bytes[18] = (byte) (value >>> 8);
			value = 708400959;
			bytes[19] = (byte) (value >>> 15);
			value = 73190211;
			bytes[20] = (byte) (value >>> 14);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * One of two root-type method names registered under Feature.N_UP; nUpMethodName2 is the
	 * other, so a caller checking for N_UP must expect either name.
	 */
	private static final String nUpMethodName1 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[14];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1470802532;
			bytes[3] = (byte) (value >>> 21);
			value = -432588878;
			bytes[4] = (byte) (value >>> 7);
			value = -822944776;
			bytes[5] = (byte) (value >>> 6);
			value = -1126813576;
			bytes[6] = (byte) (value >>> 17);
			value = 1362736090;
			bytes[7] = (byte) (value >>> 10);
			value = 746294058;
			bytes[8] = (byte) (value >>> 3);
			value = -484796973;
			bytes[9] = (byte) (value >>> 2);
			value = 211367527;
			bytes[10] = (byte) (value >>> 10);
			value = 1634675281;
			bytes[11] = (byte) (value >>> 16);
			value = 1381642792;
			bytes[12] = (byte) (value >>> 7);
			value = 986354704;
			bytes[13] = (byte) (value >>> 17);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.CMYK. The same feature is also attached to
	 * cmykConstantName on a separate enum type, so CMYK can be reported through getMethodFeatures
	 * or getConstantFeatures. Its last eight constants equal those of encryptionMethodName10, so
	 * both names end in the same eight bytes.
	 */
	private static final String cmykMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[21];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1468705380;
			bytes[3] = (byte) (value >>> 21);
			value = -432588878;
			bytes[4] = (byte) (value >>> 7);
			value = -822944968;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362742234;
			bytes[7] = (byte) (value >>> 10);
			value = 746293914;
			bytes[8] = (byte) (value >>> 3);
			value = -484796989;
			bytes[9] = (byte) (value >>> 2);
			value = 211388007;
			bytes[10] = (byte) (value >>> 10);
			value = 1633888849;
			bytes[11] = (byte) (value >>> 16);
			value = 1381642920;
			bytes[12] = (byte) (value >>> 7);
			value = 983995408;
			bytes[13] = (byte) (value >>> 17);
			value = -1118221323;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440203;
			bytes[15] = (byte) (value >>> 6);
			value = -1177384098;
			bytes[16] = (byte) (value >>> 18);
			value = 1294066595;
			bytes[17] = (byte) (value >>> 21);
			value = 1672769261;
			bytes[18] = (byte) (value >>> 8);
			value = 708040511;
			bytes[19] = (byte) (value >>> 15);
			value = 73190211;
			bytes[20] = (byte) (value >>> 14);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.CUSTOM_METADATA, built from twenty-seven
	 * bytes.
	 */
	private static final String customMetadataMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[27];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1468705380;
			bytes[3] = (byte) (value >>> 21);
			value = -432588110;
			bytes[4] = (byte) (value >>> 7);
			value = -822944520;
			bytes[5] = (byte) (value >>> 6);
			value = -1125633928;
			bytes[6] = (byte) (value >>> 17);
			value = 1362739162;
			bytes[7] = (byte) (value >>> 10);
			value = 746294122;
			bytes[8] = (byte) (value >>> 3);
			value = -484797165;
			bytes[9] = (byte) (value >>> 2);
			value = 211402343;
			bytes[10] = (byte) (value >>> 10);
			value = 1633888849;
			bytes[11] = (byte) (value >>> 16);
			value = 1381644968;
			bytes[12] = (byte) (value >>> 7);
			value = 987403280;
			bytes[13] = (byte) (value >>> 17);
			value = -1118221323;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440587;
			bytes[15] = (byte) (value >>> 6);
			value = -1177384098;
			bytes[16] = (byte) (value >>> 18);
			value = 1241637795;
			bytes[17] = (byte) (value >>> 21);
			value = 1672770285;
			bytes[18] = (byte) (value >>> 8);
			value = 708302655;
			bytes[19] = (byte) (value >>> 15);
			value = 73141059;
			bytes[20] = (byte) (value >>> 14);
			value = -839444110;
			bytes[21] = (byte) (value >>> 6);
			value = 1228502656;
			bytes[22] = (byte) (value >>> 15);
			value = -1563517011;
			bytes[23] = (byte) (value >>> 13);
			value = -902507032;
			bytes[24] = (byte) (value >>> 15);
			value = 362175085;
			bytes[25] = (byte) (value >>> 12);
			value = -749331262;
			bytes[26] = (byte) (value >>> 6);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.URL_FILTERING, built from twenty-six bytes.
	 */
	private static final String urlFilteringMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[26];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1468705380;
			bytes[3] = (byte) (value >>> 21);
			value = -432588110;
			bytes[4] = (byte) (value >>> 7);
			value = -822944520;
			bytes[5] = (byte) (value >>> 6);
			value = -1125633928;
			bytes[6] = (byte) (value >>> 17);
			value = 1362739162;
			bytes[7] = (byte) (value >>> 10);
			value = 746294122;
			bytes[8] = (byte) (value >>> 3);
			value = -484797097;
			bytes[9] = (byte) (value >>> 2);
			value = 211405415;
			bytes[10] = (byte) (value >>> 10);
			value = 1634478673;
			bytes[11] = (byte) (value >>> 16);
			value = 1381640616;
			bytes[12] = (byte) (value >>> 7);
			value = 988320784;
			bytes[13] = (byte) (value >>> 17);
			value = -1118008331;
			bytes[14] = (byte) (value >>> 14);
			value = -1925441163;
			bytes[15] = (byte) (value >>> 6);
			value = -1182364834;
			bytes[16] = (byte) (value >>> 18);
			value = 1302455203;
			bytes[17] = (byte) (value >>> 21);
			value = 1672759533;
			bytes[18] = (byte) (value >>> 8);
			value = 707843903;
			bytes[19] = (byte) (value >>> 15);
			value = 73108291;
			bytes[20] = (byte) (value >>> 14);
			value = -839444174;
			bytes[21] = (byte) (value >>> 6);
			value = 1228306048;
			bytes[22] = (byte) (value >>> 15);
			value = -1563639891;
			bytes[23] = (byte) (value >>> 13);
			value = -902212120;
			bytes[24] = (byte) (value >>> 15);
			value = 362232429;
			bytes[25] = (byte) (value >>> 12);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS. Its thirteen constants and
	 * shifts are exactly the first thirteen of encryptionMethodName10, so this name is a prefix of
	 * that one; the registry still keeps them apart because lookups compare whole strings.
	 */
	private static final String encryptionMethodName9 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[13];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1464511076;
			bytes[3] = (byte) (value >>> 21);
			value = -432589006;
			bytes[4] = (byte) (value >>> 7);
			value = -822945544;
			bytes[5] = (byte) (value >>> 6);
			value = -1125896072;
			bytes[6] = (byte) (value >>> 17);
			value = 1362749402;
			bytes[7] = (byte) (value >>> 10);
			value = 746294146;
			bytes[8] = (byte) (value >>> 3);
			value = -484796973;
			bytes[9] = (byte) (value >>> 2);
			value = 211396199;
			bytes[10] = (byte) (value >>> 10);
			value = 1634675281;
			bytes[11] = (byte) (value >>> 16);
			value = 1381644072;
			bytes[12] = (byte) (value >>> 7);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS that extends
	 * encryptionMethodName9 by eight more bytes.
	 */
	private static final String encryptionMethodName10 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[21];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1464511076;
			bytes[3] = (byte) (value >>> 21);
			value = -432589006;
			bytes[4] = (byte) (value >>> 7);
			value = -822945544;
			bytes[5] = (byte) (value >>> 6);
			value = -1125896072;
			bytes[6] = (byte) (value >>> 17);
			value = 1362749402;
			bytes[7] = (byte) (value >>> 10);
			value = 746294146;
			bytes[8] = (byte) (value >>> 3);
			value = -484796973;
			bytes[9] = (byte) (value >>> 2);
			value = 211396199;
			bytes[10] = (byte) (value >>> 10);
			value = 1634675281;
			bytes[11] = (byte) (value >>> 16);
			value = 1381644072;
			bytes[12] = (byte) (value >>> 7);
			value = 983995408;
			bytes[13] = (byte) (value >>> 17);
			value = -1118221323;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440203;
			bytes[15] = (byte) (value >>> 6);
			value = -1177384098;
			bytes[16] = (byte) (value >>> 18);
			value = 1294066595;
			bytes[17] = (byte) (value >>> 21);
			value = 1672769261;
			bytes[18] = (byte) (value >>> 8);
			value = 708040511;
			bytes[19] = (byte) (value >>> 15);
			value = 73190211;
			bytes[20] = (byte) (value >>> 14);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.CUSTOM_ERROR_POLICIES, built from sixteen
	 * bytes.
	 */
	private static final String customErrorPoliciesMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[16];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1464511076;
			bytes[3] = (byte) (value >>> 21);
			value = -432588494;
			bytes[4] = (byte) (value >>> 7);
			value = -822944584;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362742234;
			bytes[7] = (byte) (value >>> 10);
			value = 746293890;
			bytes[8] = (byte) (value >>> 3);
			value = -484796993;
			bytes[9] = (byte) (value >>> 2);
			value = 211399271;
			bytes[10] = (byte) (value >>> 10);
			value = 1634282065;
			bytes[11] = (byte) (value >>> 16);
			value = 1381642664;
			bytes[12] = (byte) (value >>> 7);
			value = 986878992;
			bytes[13] = (byte) (value >>> 17);
			value = -1118221323;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440267;
			bytes[15] = (byte) (value >>> 6);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * First of two root-type method names under Feature.PRINT_COLOR_MANAGEMENT;
	 * printColorManagementMethodName2 is built with the second shift sequence further down.
	 */
	private static final String printColorManagementMethodName1 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[14];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1456122468;
			bytes[3] = (byte) (value >>> 21);
			value = -432589902;
			bytes[4] = (byte) (value >>> 7);
			value = -822944840;
			bytes[5] = (byte) (value >>> 6);
			value = -1126289288;
			bytes[6] = (byte) (value >>> 17);
			value = 1362742234;
			bytes[7] = (byte) (value >>> 10);
			value = 746294058;
			bytes[8] = (byte) (value >>> 3);
			value = -484797177;
			bytes[9] = (byte) (value >>> 2);
			value = 211399271;
			bytes[10] = (byte) (value >>> 10);
			value = 1634740817;
			bytes[11] = (byte) (value >>> 16);
			value = 1381643304;
			bytes[12] = (byte) (value >>> 7);
			value = 985830416;
			bytes[13] = (byte) (value >>> 17);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.INSPECTABLE, built from twenty-two bytes.
	 */
	private static final String inspectableMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[22];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1456122468;
			bytes[3] = (byte) (value >>> 21);
			value = -432589006;
			bytes[4] = (byte) (value >>> 7);
			value = -822944520;
			bytes[5] = (byte) (value >>> 6);
			value = -1126158216;
			bytes[6] = (byte) (value >>> 17);
			value = 1362728922;
			bytes[7] = (byte) (value >>> 10);
			value = 746294042;
			bytes[8] = (byte) (value >>> 3);
			value = -484796973;
			bytes[9] = (byte) (value >>> 2);
			value = 211388007;
			bytes[10] = (byte) (value >>> 10);
			value = 1633823313;
			bytes[11] = (byte) (value >>> 16);
			value = 1381643816;
			bytes[12] = (byte) (value >>> 7);
			value = 986354704;
			bytes[13] = (byte) (value >>> 17);
			value = -1118516235;
			bytes[14] = (byte) (value >>> 14);
			value = -1925441163;
			bytes[15] = (byte) (value >>> 6);
			value = -1177384098;
			bytes[16] = (byte) (value >>> 18);
			value = 1317135267;
			bytes[17] = (byte) (value >>> 21);
			value = 1672767981;
			bytes[18] = (byte) (value >>> 8);
			value = 708269887;
			bytes[19] = (byte) (value >>> 15);
			value = 72993603;
			bytes[20] = (byte) (value >>> 14);
			value = -839443214;
			bytes[21] = (byte) (value >>> 6);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * First of four root-type method names under Feature.MERGING; these sit on the root entry,
	 * separate from the six MERGING names registered on mergingTypeName.
	 */
	private static final String mergingMethodName1 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[17];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1447733860;
			bytes[3] = (byte) (value >>> 21);
			value = -432590158;
			bytes[4] = (byte) (value >>> 7);
			value = -822944584;
			bytes[5] = (byte) (value >>> 6);
			value = -1127337864;
			bytes[6] = (byte) (value >>> 17);
			value = 1362728922;
			bytes[7] = (byte) (value >>> 10);
			value = 746293794;
			bytes[8] = (byte) (value >>> 3);
			value = -484796993;
			bytes[9] = (byte) (value >>> 2);
			value = 211390055;
			bytes[10] = (byte) (value >>> 10);
			value = 1635068497;
			bytes[11] = (byte) (value >>> 16);
			value = 1381643944;
			bytes[12] = (byte) (value >>> 7);
			value = 986354704;
			bytes[13] = (byte) (value >>> 17);
			value = -1118073867;
			bytes[14] = (byte) (value >>> 14);
			value = -1925440203;
			bytes[15] = (byte) (value >>> 6);
			value = -1177646242;
			bytes[16] = (byte) (value >>> 18);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.MERGING; its first eight constants match
	 * mergingMethodName1, so the two names share their first eight bytes.
	 */
	private static final String mergingMethodName2 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[12];
			value = -1757939326;
			bytes[0] = (byte) (value >>> 20);
			value = -1816482102;
			bytes[1] = (byte) (value >>> 1);
			value = 1486700352;
			bytes[2] = (byte) (value >>> 14);
			value = -1447733860;
			bytes[3] = (byte) (value >>> 21);
			value = -432590158;
			bytes[4] = (byte) (value >>> 7);
			value = -822944584;
			bytes[5] = (byte) (value >>> 6);
			value = -1127337864;
			bytes[6] = (byte) (value >>> 17);
			value = 1362728922;
			bytes[7] = (byte) (value >>> 10);
			value = 746293866;
			bytes[8] = (byte) (value >>> 3);
			value = -484796993;
			bytes[9] = (byte) (value >>> 2);
			value = 211391079;
			bytes[10] = (byte) (value >>> 10);
			value = 1634019921;
			bytes[11] = (byte) (value >>> 16);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.MERGING. From here on the names use a second set of
	 * constants with a different shift sequence; any pairing works as long as each constant and
	 * shift together give the intended byte.
	 */
	private static final String mergingMethodName3 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[16];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459510;
			bytes[3] = (byte) (value >>> 2);
			value = 1180529866;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129573;
			bytes[5] = (byte) (value >>> 1);
			value = 1355794959;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646943;
			bytes[7] = (byte) (value >>> 8);
			value = 350540251;
			bytes[8] = (byte) (value >>> 22);
			value = -1299611707;
			bytes[9] = (byte) (value >>> 23);
			value = 488797145;
			bytes[10] = (byte) (value >>> 22);
			value = -1737182154;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952868;
			bytes[12] = (byte) (value >>> 2);
			value = -1234268651;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442103;
			bytes[14] = (byte) (value >>> 4);
			value = 1939172891;
			bytes[15] = (byte) (value >>> 24);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Second root-type method name under Feature.PRINT_COLOR_MANAGEMENT, built with the second
	 * shift sequence.
	 */
	private static final String printColorManagementMethodName2 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[15];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459518;
			bytes[3] = (byte) (value >>> 2);
			value = 1197307082;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129577;
			bytes[5] = (byte) (value >>> 1);
			value = 1356974607;
			bytes[6] = (byte) (value >>> 17);
			value = 1169651039;
			bytes[7] = (byte) (value >>> 8);
			value = 488952283;
			bytes[8] = (byte) (value >>> 22);
			value = -1534492731;
			bytes[9] = (byte) (value >>> 23);
			value = 463631321;
			bytes[10] = (byte) (value >>> 22);
			value = -1737182154;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952852;
			bytes[12] = (byte) (value >>> 2);
			value = -1234268651;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442311;
			bytes[14] = (byte) (value >>> 4);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.MERGING. Its constants are identical to those of
	 * mergingTypeMethodName6, so the same string is registered on both the root type and the
	 * merging type; each TypeEntry has its own methods map, so the two registrations do not
	 * collide.
	 */
	private static final String mergingMethodName4 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[16];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459518;
			bytes[3] = (byte) (value >>> 2);
			value = 1198355658;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129547;
			bytes[5] = (byte) (value >>> 1);
			value = 1357236751;
			bytes[6] = (byte) (value >>> 17);
			value = 1169648735;
			bytes[7] = (byte) (value >>> 8);
			value = 409260507;
			bytes[8] = (byte) (value >>> 22);
			value = -1131839547;
			bytes[9] = (byte) (value >>> 23);
			value = 346190809;
			bytes[10] = (byte) (value >>> 22);
			value = -1738165194;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952896;
			bytes[12] = (byte) (value >>> 2);
			value = -1234858475;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442007;
			bytes[14] = (byte) (value >>> 4);
			value = 1955950107;
			bytes[15] = (byte) (value >>> 24);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS, built with the second shift
	 * sequence.
	 */
	private static final String encryptionMethodName11 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[16];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459518;
			bytes[3] = (byte) (value >>> 2);
			value = 1199404234;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129565;
			bytes[5] = (byte) (value >>> 1);
			value = 1355532815;
			bytes[6] = (byte) (value >>> 17);
			value = 1169650271;
			bytes[7] = (byte) (value >>> 8);
			value = 337957339;
			bytes[8] = (byte) (value >>> 22);
			value = -1333166139;
			bytes[9] = (byte) (value >>> 23);
			value = 484602841;
			bytes[10] = (byte) (value >>> 22);
			value = -1737247690;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952924;
			bytes[12] = (byte) (value >>> 2);
			value = -1234203115;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442279;
			bytes[14] = (byte) (value >>> 4);
			value = 1687514651;
			bytes[15] = (byte) (value >>> 24);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.PAGE_ORDER, built from twelve bytes.
	 */
	private static final String pageOrderMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[12];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459522;
			bytes[3] = (byte) (value >>> 2);
			value = 1176335562;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129551;
			bytes[5] = (byte) (value >>> 1);
			value = 1355532815;
			bytes[6] = (byte) (value >>> 17);
			value = 1169641311;
			bytes[7] = (byte) (value >>> 8);
			value = 480563675;
			bytes[8] = (byte) (value >>> 22);
			value = -1308000315;
			bytes[9] = (byte) (value >>> 23);
			value = 425882585;
			bytes[10] = (byte) (value >>> 22);
			value = -1737313226;
			bytes[11] = (byte) (value >>> 16);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Second root-type method name under Feature.N_UP, built from twenty-six bytes.
	 */
	private static final String nUpMethodName2 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[26];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459522;
			bytes[3] = (byte) (value >>> 2);
			value = 1176335562;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129551;
			bytes[5] = (byte) (value >>> 1);
			value = 1355532815;
			bytes[6] = (byte) (value >>> 17);
			value = 1169650527;
			bytes[7] = (byte) (value >>> 8);
			value = 337957339;
			bytes[8] = (byte) (value >>> 22);
			value = -1299611707;
			bytes[9] = (byte) (value >>> 23);
			value = 480408537;
			bytes[10] = (byte) (value >>> 22);
			value = -1739344842;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952864;
			bytes[12] = (byte) (value >>> 2);
			value = -1234858475;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442071;
			bytes[14] = (byte) (value >>> 4);
			value = 1955950107;
			bytes[15] = (byte) (value >>> 24);
			value = 1185761813;
			bytes[16] = (byte) (value >>> 5);
			value = -772219446;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770197;
			bytes[18] = (byte) (value >>> 7);
			value = -2026345198;
			bytes[19] = (byte) (value >>> 15);
			value = -1198107247;
			bytes[20] = (byte) (value >>> 12);
			value = 241124838;
			bytes[21] = (byte) (value >>> 21);
			value = -1957782064;
			bytes[22] = (byte) (value >>> 13);
			value = 1518138577;
			bytes[23] = (byte) (value >>> 22);
			value = -1217383792;
			bytes[24] = (byte) (value >>> 7);
			value = 1664327541;
			bytes[25] = (byte) (value >>> 11);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.PDF_SCRIPT, built from eighteen bytes.
	 */
	private static final String pdfScriptMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[18];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459522;
			bytes[3] = (byte) (value >>> 2);
			value = 1179481290;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129549;
			bytes[5] = (byte) (value >>> 1);
			value = 1353173519;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646431;
			bytes[7] = (byte) (value >>> 8);
			value = 480563675;
			bytes[8] = (byte) (value >>> 22);
			value = -1266057275;
			bytes[9] = (byte) (value >>> 23);
			value = 472019929;
			bytes[10] = (byte) (value >>> 22);
			value = -1737182154;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952708;
			bytes[12] = (byte) (value >>> 2);
			value = -1234989547;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442311;
			bytes[14] = (byte) (value >>> 4);
			value = 1771400731;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762805;
			bytes[16] = (byte) (value >>> 5);
			value = -772219462;
			bytes[17] = (byte) (value >>> 2);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.PROCESSING_PREFERENCES, built from
	 * twenty-four bytes.
	 */
	private static final String processingPreferencesMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[24];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459522;
			bytes[3] = (byte) (value >>> 2);
			value = 1194161354;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129567;
			bytes[5] = (byte) (value >>> 1);
			value = 1355270671;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646943;
			bytes[7] = (byte) (value >>> 8);
			value = 484757979;
			bytes[8] = (byte) (value >>> 22);
			value = -1182171195;
			bytes[9] = (byte) (value >>> 23);
			value = 442659801;
			bytes[10] = (byte) (value >>> 22);
			value = -1737575370;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952860;
			bytes[12] = (byte) (value >>> 2);
			value = -1236234731;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442279;
			bytes[14] = (byte) (value >>> 4);
			value = 1704291867;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762517;
			bytes[16] = (byte) (value >>> 5);
			value = -772219498;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770581;
			bytes[18] = (byte) (value >>> 7);
			value = -2026705646;
			bytes[19] = (byte) (value >>> 15);
			value = -1198070383;
			bytes[20] = (byte) (value >>> 12);
			value = 209667558;
			bytes[21] = (byte) (value >>> 21);
			value = -1957904944;
			bytes[22] = (byte) (value >>> 13);
			value = 1560081617;
			bytes[23] = (byte) (value >>> 22);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.QUIRKS_MODE, built from seventeen bytes.
	 */
	private static final String quirksModeMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[17];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459526;
			bytes[3] = (byte) (value >>> 2);
			value = 1197307082;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129555;
			bytes[5] = (byte) (value >>> 1);
			value = 1357236751;
			bytes[6] = (byte) (value >>> 17);
			value = 1169648479;
			bytes[7] = (byte) (value >>> 8);
			value = 484757979;
			bytes[8] = (byte) (value >>> 22);
			value = -1450606651;
			bytes[9] = (byte) (value >>> 23);
			value = 425882585;
			bytes[10] = (byte) (value >>> 22);
			value = -1737182154;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952912;
			bytes[12] = (byte) (value >>> 2);
			value = -1234596331;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442215;
			bytes[14] = (byte) (value >>> 4);
			value = 1737846299;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762933;
			bytes[16] = (byte) (value >>> 5);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.SEGMENTATION, built from twenty-three bytes.
	 */
	private static final String segmentationMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[23];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459534;
			bytes[3] = (byte) (value >>> 2);
			value = 1180529866;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129551;
			bytes[5] = (byte) (value >>> 1);
			value = 1356581391;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646943;
			bytes[7] = (byte) (value >>> 8);
			value = 463786459;
			bytes[8] = (byte) (value >>> 22);
			value = -1173782587;
			bytes[9] = (byte) (value >>> 23);
			value = 409105369;
			bytes[10] = (byte) (value >>> 22);
			value = -1737182154;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952868;
			bytes[12] = (byte) (value >>> 2);
			value = -1234203115;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442215;
			bytes[14] = (byte) (value >>> 4);
			value = 1402301979;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762485;
			bytes[16] = (byte) (value >>> 5);
			value = -772219438;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770837;
			bytes[18] = (byte) (value >>> 7);
			value = -2026574574;
			bytes[19] = (byte) (value >>> 15);
			value = -1198070383;
			bytes[20] = (byte) (value >>> 12);
			value = 218056166;
			bytes[21] = (byte) (value >>> 21);
			value = -1957790256;
			bytes[22] = (byte) (value >>> 13);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.SIGNING, built from ten bytes.
	 */
	private static final String signingMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[10];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459534;
			bytes[3] = (byte) (value >>> 2);
			value = 1184724170;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129551;
			bytes[5] = (byte) (value >>> 1);
			value = 1356712463;
			bytes[6] = (byte) (value >>> 17);
			value = 1169641567;
			bytes[7] = (byte) (value >>> 8);
			value = 287625691;
			bytes[8] = (byte) (value >>> 22);
			value = -1559658555;
			bytes[9] = (byte) (value >>> 23);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.URL_REWRITING, built from twenty-one bytes.
	 */
	private static final String urlRewritingMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[21];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459542;
			bytes[3] = (byte) (value >>> 2);
			value = 1194161354;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129561;
			bytes[5] = (byte) (value >>> 1);
			value = 1353042447;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646943;
			bytes[7] = (byte) (value >>> 8);
			value = 501535195;
			bytes[8] = (byte) (value >>> 22);
			value = -1190559803;
			bytes[9] = (byte) (value >>> 23);
			value = 442659801;
			bytes[10] = (byte) (value >>> 22);
			value = -1737182154;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952852;
			bytes[12] = (byte) (value >>> 2);
			value = -1236038123;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442071;
			bytes[14] = (byte) (value >>> 4);
			value = 1955950107;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762965;
			bytes[16] = (byte) (value >>> 5);
			value = -772219482;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770069;
			bytes[18] = (byte) (value >>> 7);
			value = -2026640110;
			bytes[19] = (byte) (value >>> 15);
			value = -1198049903;
			bytes[20] = (byte) (value >>> 12);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Twelfth and last root-type method name under Feature.ENCRYPTION_AND_RESTRICTIONS.
	 */
	private static final String encryptionMethodName12 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[15];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459542;
			bytes[3] = (byte) (value >>> 2);
			value = 1195209930;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129547;
			bytes[5] = (byte) (value >>> 1);
			value = 1357236751;
			bytes[6] = (byte) (value >>> 17);
			value = 1169641567;
			bytes[7] = (byte) (value >>> 8);
			value = 409260507;
			bytes[8] = (byte) (value >>> 22);
			value = -1182171195;
			bytes[9] = (byte) (value >>> 23);
			value = 484602841;
			bytes[10] = (byte) (value >>> 22);
			value = -1736985546;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952892;
			bytes[12] = (byte) (value >>> 2);
			value = -1234006507;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442055;
			bytes[14] = (byte) (value >>> 4);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.VALIDATION, built from twenty-two bytes.
	 */
	private static final String validationMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[22];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459546;
			bytes[3] = (byte) (value >>> 2);
			value = 1176335562;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129561;
			bytes[5] = (byte) (value >>> 1);
			value = 1356057103;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646687;
			bytes[7] = (byte) (value >>> 8);
			value = 409260507;
			bytes[8] = (byte) (value >>> 22);
			value = -1173782587;
			bytes[9] = (byte) (value >>> 23);
			value = 425882585;
			bytes[10] = (byte) (value >>> 22);
			value = -1740393418;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952892;
			bytes[12] = (byte) (value >>> 2);
			value = -1234268651;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442087;
			bytes[14] = (byte) (value >>> 4);
			value = 1872064027;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762901;
			bytes[16] = (byte) (value >>> 5);
			value = -772219466;
			bytes[17] = (byte) (value >>> 2);
			value = 1532768405;
			bytes[18] = (byte) (value >>> 7);
			value = -2026410734;
			bytes[19] = (byte) (value >>> 15);
			value = -1198115439;
			bytes[20] = (byte) (value >>> 12);
			value = 213861862;
			bytes[21] = (byte) (value >>> 21);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.VIEWER_PREFERENCES, built from twenty bytes.
	 */
	private static final String viewerPreferencesMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[20];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459546;
			bytes[3] = (byte) (value >>> 2);
			value = 1184724170;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129547;
			bytes[5] = (byte) (value >>> 1);
			value = 1357892111;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646943;
			bytes[7] = (byte) (value >>> 8);
			value = 480563675;
			bytes[8] = (byte) (value >>> 22);
			value = -1475772475;
			bytes[9] = (byte) (value >>> 23);
			value = 480408537;
			bytes[10] = (byte) (value >>> 22);
			value = -1738165194;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952856;
			bytes[12] = (byte) (value >>> 2);
			value = -1234858475;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442279;
			bytes[14] = (byte) (value >>> 4);
			value = 1704291867;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762773;
			bytes[16] = (byte) (value >>> 5);
			value = -772219506;
			bytes[17] = (byte) (value >>> 2);
			value = 1532768917;
			bytes[18] = (byte) (value >>> 7);
			value = -2026246894;
			bytes[19] = (byte) (value >>> 15);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.CUSTOM_XMP, built from six bytes.
	 */
	private static final String customXmpMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[6];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1188918474;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129569;
			bytes[5] = (byte) (value >>> 1);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Root-type method name registered under Feature.XSLT_STYLESHEETS; it is the last addMethod in
	 * the root type's chain.
	 */
	private static final String xsltStylesheetsMethodName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[18];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1195209930;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129561;
			bytes[5] = (byte) (value >>> 1);
			value = 1357498895;
			bytes[6] = (byte) (value >>> 17);
			value = 1169642335;
			bytes[7] = (byte) (value >>> 8);
			value = 488952283;
			bytes[8] = (byte) (value >>> 22);
			value = -1131839547;
			bytes[9] = (byte) (value >>> 23);
			value = 455242713;
			bytes[10] = (byte) (value >>> 22);
			value = -1738165194;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952780;
			bytes[12] = (byte) (value >>> 2);
			value = -1234661867;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442071;
			bytes[14] = (byte) (value >>> 4);
			value = 1704291867;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762965;
			bytes[16] = (byte) (value >>> 5);
			value = -772219442;
			bytes[17] = (byte) (value >>> 2);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * First of two method names on exceedingContentTypeName under Feature.EXCEEDING_CONTENT; the
	 * registry finds it only when a Class resolves to that type's name, not the root's.
	 */
	private static final String exceedingContentMethodName1 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[26];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459478;
			bytes[3] = (byte) (value >>> 2);
			value = 1200452810;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129543;
			bytes[5] = (byte) (value >>> 1);
			value = 1355532815;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646943;
			bytes[7] = (byte) (value >>> 8);
			value = 421843419;
			bytes[8] = (byte) (value >>> 22);
			value = -1266057275;
			bytes[9] = (byte) (value >>> 23);
			value = 463631321;
			bytes[10] = (byte) (value >>> 22);
			value = -1738034122;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952716;
			bytes[12] = (byte) (value >>> 2);
			value = -1234203115;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442215;
			bytes[14] = (byte) (value >>> 4);
			value = 1955950107;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762485;
			bytes[16] = (byte) (value >>> 5);
			value = -772219462;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770837;
			bytes[18] = (byte) (value >>> 7);
			value = -2027885294;
			bytes[19] = (byte) (value >>> 15);
			value = -1198099055;
			bytes[20] = (byte) (value >>> 12);
			value = 205473254;
			bytes[21] = (byte) (value >>> 21);
			value = -1957872176;
			bytes[22] = (byte) (value >>> 13);
			value = 1539110097;
			bytes[23] = (byte) (value >>> 22);
			value = -1217382000;
			bytes[24] = (byte) (value >>> 7);
			value = 1664329589;
			bytes[25] = (byte) (value >>> 11);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Second method name on exceedingContentTypeName. It shares every constant with
	 * exceedingContentMethodName1 except at indexes 20 and 22 to 25, so the two names have the
	 * same length and differ only in those bytes.
	 */
	private static final String exceedingContentMethodName2 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[26];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459478;
			bytes[3] = (byte) (value >>> 2);
			value = 1200452810;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129543;
			bytes[5] = (byte) (value >>> 1);
			value = 1355532815;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646943;
			bytes[7] = (byte) (value >>> 8);
			value = 421843419;
			bytes[8] = (byte) (value >>> 22);
			value = -1266057275;
			bytes[9] = (byte) (value >>> 23);
			value = 463631321;
			bytes[10] = (byte) (value >>> 22);
			value = -1738034122;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952716;
			bytes[12] = (byte) (value >>> 2);
			value = -1234203115;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442215;
			bytes[14] = (byte) (value >>> 4);
			value = 1955950107;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762485;
			bytes[16] = (byte) (value >>> 5);
			value = -772219462;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770837;
			bytes[18] = (byte) (value >>> 7);
			value = -2027885294;
			bytes[19] = (byte) (value >>> 15);
			value = -1198070383;
			bytes[20] = (byte) (value >>> 12);
			value = 205473254;
			bytes[21] = (byte) (value >>> 21);
			value = -1957847600;
			bytes[22] = (byte) (value >>> 13);
			value = 1585247441;
			bytes[23] = (byte) (value >>> 22);
			value = -1217381104;
			bytes[24] = (byte) (value >>> 7);
			value = 1664298869;
			bytes[25] = (byte) (value >>> 11);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * First of six method names on mergingTypeName, all under Feature.MERGING, built from
	 * twenty-eight bytes.
	 */
	private static final String mergingTypeMethodName1 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[28];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459474;
			bytes[3] = (byte) (value >>> 2);
			value = 1184724170;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129575;
			bytes[5] = (byte) (value >>> 1);
			value = 1355008527;
			bytes[6] = (byte) (value >>> 17);
			value = 1169646175;
			bytes[7] = (byte) (value >>> 8);
			value = 455397851;
			bytes[8] = (byte) (value >>> 22);
			value = -1299611707;
			bytes[9] = (byte) (value >>> 23);
			value = 333607897;
			bytes[10] = (byte) (value >>> 22);
			value = -1737051082;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952852;
			bytes[12] = (byte) (value >>> 2);
			value = -1234006507;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442183;
			bytes[14] = (byte) (value >>> 4);
			value = 1637183003;
			bytes[15] = (byte) (value >>> 24);
			value = 1185763125;
			bytes[16] = (byte) (value >>> 5);
			value = -772219642;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770069;
			bytes[18] = (byte) (value >>> 7);
			value = -2026410734;
			bytes[19] = (byte) (value >>> 15);
			value = -1198066287;
			bytes[20] = (byte) (value >>> 12);
			value = 245319142;
			bytes[21] = (byte) (value >>> 21);
			value = -1957937712;
			bytes[22] = (byte) (value >>> 13);
			value = 1564275921;
			bytes[23] = (byte) (value >>> 22);
			value = -1217383280;
			bytes[24] = (byte) (value >>> 7);
			value = 1664319349;
			bytes[25] = (byte) (value >>> 11);
			value = -1219297896;
			bytes[26] = (byte) (value >>> 23);
			value = 20565315;
			bytes[27] = (byte) (value >>> 15);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Method name on mergingTypeName under Feature.MERGING, built from twelve bytes.
	 */
	private static final String mergingTypeMethodName2 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[12];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459474;
			bytes[3] = (byte) (value >>> 2);
			value = 1191015626;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129543;
			bytes[5] = (byte) (value >>> 1);
			value = 1357629967;
			bytes[6] = (byte) (value >>> 17);
			value = 1169648991;
			bytes[7] = (byte) (value >>> 8);
			value = 426037723;
			bytes[8] = (byte) (value >>> 22);
			value = -1224114235;
			bytes[9] = (byte) (value >>> 23);
			value = 488797145;
			bytes[10] = (byte) (value >>> 22);
			value = -1737247690;
			bytes[11] = (byte) (value >>> 16);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Method name on mergingTypeName under Feature.MERGING, built from seven bytes.
	 */
	private static final String mergingTypeMethodName3 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[7];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459510;
			bytes[3] = (byte) (value >>> 2);
			value = 1191015626;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129545;
			bytes[5] = (byte) (value >>> 1);
			value = 1355532815;
			bytes[6] = (byte) (value >>> 17);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Method name on mergingTypeName under Feature.MERGING; its first ten constants match
	 * mergingMethodName4 and the other names built from that sequence, so they share their first
	 * ten bytes.
	 */
	private static final String mergingTypeMethodName4 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[25];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459518;
			bytes[3] = (byte) (value >>> 2);
			value = 1198355658;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129547;
			bytes[5] = (byte) (value >>> 1);
			value = 1357236751;
			bytes[6] = (byte) (value >>> 17);
			value = 1169648735;
			bytes[7] = (byte) (value >>> 8);
			value = 409260507;
			bytes[8] = (byte) (value >>> 22);
			value = -1131839547;
			bytes[9] = (byte) (value >>> 23);
			value = 283276249;
			bytes[10] = (byte) (value >>> 22);
			value = -1737509834;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952888;
			bytes[12] = (byte) (value >>> 2);
			value = -1233875435;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442071;
			bytes[14] = (byte) (value >>> 4);
			value = 1855286811;
			bytes[15] = (byte) (value >>> 24);
			value = 1185762965;
			bytes[16] = (byte) (value >>> 5);
			value = -772219630;
			bytes[17] = (byte) (value >>> 2);
			value = 1532770197;
			bytes[18] = (byte) (value >>> 7);
			value = -2026771182;
			bytes[19] = (byte) (value >>> 15);
			value = -1198041711;
			bytes[20] = (byte) (value >>> 12);
			value = 230639078;
			bytes[21] = (byte) (value >>> 21);
			value = -1957904944;
			bytes[22] = (byte) (value >>> 13);
			value = 1539110097;
			bytes[23] = (byte) (value >>> 22);
			value = -1217381872;
			bytes[24] = (byte) (value >>> 7);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Method name on mergingTypeName under Feature.MERGING, built from thirteen bytes.
	 */
	private static final String mergingTypeMethodName5 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[13];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459518;
			bytes[3] = (byte) (value >>> 2);
			value = 1198355658;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129547;
			bytes[5] = (byte) (value >>> 1);
			value = 1357236751;
			bytes[6] = (byte) (value >>> 17);
			value = 1169648735;
			bytes[7] = (byte) (value >>> 8);
			value = 409260507;
			bytes[8] = (byte) (value >>> 22);
			value = -1131839547;
			bytes[9] = (byte) (value >>> 23);
			value = 295859161;
			bytes[10] = (byte) (value >>> 22);
			value = -1737903050;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952912;
			bytes[12] = (byte) (value >>> 2);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Method name on mergingTypeName under Feature.MERGING; it is built from the same constants as
	 * mergingMethodName4 on the root type.
	 */
	private static final String mergingTypeMethodName6 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[16];
			value = -1650321610;
			bytes[0] = (byte) (value >>> 4);
			value = -1088214435;
			bytes[1] = (byte) (value >>> 11);
			value = -360250926;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459518;
			bytes[3] = (byte) (value >>> 2);
			value = 1198355658;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129547;
			bytes[5] = (byte) (value >>> 1);
			value = 1357236751;
			bytes[6] = (byte) (value >>> 17);
			value = 1169648735;
			bytes[7] = (byte) (value >>> 8);
			value = 409260507;
			bytes[8] = (byte) (value >>> 22);
			value = -1131839547;
			bytes[9] = (byte) (value >>> 23);
			value = 346190809;
			bytes[10] = (byte) (value >>> 22);
			value = -1738165194;
			bytes[11] = (byte) (value >>> 16);
			value = 2014952896;
			bytes[12] = (byte) (value >>> 2);
			value = -1234858475;
			bytes[13] = (byte) (value >>> 16);
			value = 1326442007;
			bytes[14] = (byte) (value >>> 4);
			value = 1955950107;
			bytes[15] = (byte) (value >>> 24);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Enum type name whose single registered constant is cmykConstantName under Feature.CMYK;
	 * isRegisteredEnum and getConstantFeatures look it up by Class.getName without resolving
	 * superclasses.
	 */
	private static final String cmykEnumName = namePrefix + new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[10];
			value = -1650322378;
			bytes[0] = (byte) (value >>> 4);
			value = -1088193955;
			bytes[1] = (byte) (value >>> 11);
			value = -360250958;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459646;
			bytes[3] = (byte) (value >>> 2);
			value = 1194161354;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129511;
			bytes[5] = (byte) (value >>> 1);
			value = 1356974607;
			bytes[6] = (byte) (value >>> 17);
			value = 1169645919;
			bytes[7] = (byte) (value >>> 8);
			value = 417649115;
			bytes[8] = (byte) (value >>> 22);
			value = -1299611707;
			bytes[9] = (byte) (value >>> 23);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Enum type name that the static block registers with all six conformanceConstantName values
	 * under Feature.PDF_X_CONFORMANCE.
	 */
	private static final String conformanceEnumName = namePrefix + new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[11];
			value = -1650322378;
			bytes[0] = (byte) (value >>> 4);
			value = -1088193955;
			bytes[1] = (byte) (value >>> 11);
			value = -360250950;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459610;
			bytes[3] = (byte) (value >>> 2);
			value = 1191015626;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129573;
			bytes[5] = (byte) (value >>> 1);
			value = 1356581391;
			bytes[6] = (byte) (value >>> 17);
			value = 1169645919;
			bytes[7] = (byte) (value >>> 8);
			value = 463786459;
			bytes[8] = (byte) (value >>> 22);
			value = -1316388923;
			bytes[9] = (byte) (value >>> 23);
			value = 425882585;
			bytes[10] = (byte) (value >>> 22);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Enum type name whose single registered constant is xmlInputConstantName under
	 * Feature.XML_INPUT.
	 */
	private static final String xmlInputEnumName = namePrefix + new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[7];
			value = -1650322362;
			bytes[0] = (byte) (value >>> 4);
			value = -1088193955;
			bytes[1] = (byte) (value >>> 11);
			value = -360250994;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459666;
			bytes[3] = (byte) (value >>> 2);
			value = 1201501386;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129569;
			bytes[5] = (byte) (value >>> 1);
			value = 1355532815;
			bytes[6] = (byte) (value >>> 17);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Constant name registered on cmykEnumName; verify compares it with the enum's constants as
	 * produced by their toString.
	 */
	private static final String cmykConstantName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[4];
			value = -1650322378;
			bytes[0] = (byte) (value >>> 4);
			value = -1088263587;
			bytes[1] = (byte) (value >>> 11);
			value = -360251034;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459502;
			bytes[3] = (byte) (value >>> 2);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * First conformance constant name; it shares all constants but the last with
	 * conformanceConstantName2, so the two names have equal length and differ only in their final
	 * byte.
	 */
	private static final String conformanceConstantName1 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[11];
			value = -1650322170;
			bytes[0] = (byte) (value >>> 4);
			value = -1088282019;
			bytes[1] = (byte) (value >>> 11);
			value = -360251110;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1126003914;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129475;
			bytes[5] = (byte) (value >>> 1);
			value = 1354746383;
			bytes[6] = (byte) (value >>> 17);
			value = 1169633887;
			bytes[7] = (byte) (value >>> 8);
			value = 203739611;
			bytes[8] = (byte) (value >>> 22);
			value = -1744207931;
			bytes[9] = (byte) (value >>> 23);
			value = 207778777;
			bytes[10] = (byte) (value >>> 22);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Conformance constant name that differs from conformanceConstantName1 only in its final byte.
	 */
	private static final String conformanceConstantName2 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[11];
			value = -1650322170;
			bytes[0] = (byte) (value >>> 4);
			value = -1088282019;
			bytes[1] = (byte) (value >>> 11);
			value = -360251110;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1126003914;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129475;
			bytes[5] = (byte) (value >>> 1);
			value = 1354746383;
			bytes[6] = (byte) (value >>> 17);
			value = 1169633887;
			bytes[7] = (byte) (value >>> 8);
			value = 203739611;
			bytes[8] = (byte) (value >>> 22);
			value = -1744207931;
			bytes[9] = (byte) (value >>> 23);
			value = 216167385;
			bytes[10] = (byte) (value >>> 22);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Conformance constant name that differs from conformanceConstantName4 only in its final byte.
	 */
	private static final String conformanceConstantName3 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[10];
			value = -1650322170;
			bytes[0] = (byte) (value >>> 4);
			value = -1088282019;
			bytes[1] = (byte) (value >>> 11);
			value = -360251110;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1128101066;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129535;
			bytes[5] = (byte) (value >>> 1);
			value = 1348848143;
			bytes[6] = (byte) (value >>> 17);
			value = 1169633375;
			bytes[7] = (byte) (value >>> 8);
			value = 203739611;
			bytes[8] = (byte) (value >>> 22);
			value = -1727430715;
			bytes[9] = (byte) (value >>> 23);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Conformance constant name that differs from conformanceConstantName3 only in its final byte.
	 */
	private static final String conformanceConstantName4 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[10];
			value = -1650322170;
			bytes[0] = (byte) (value >>> 4);
			value = -1088282019;
			bytes[1] = (byte) (value >>> 11);
			value = -360251110;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1128101066;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129535;
			bytes[5] = (byte) (value >>> 1);
			value = 1348848143;
			bytes[6] = (byte) (value >>> 17);
			value = 1169633375;
			bytes[7] = (byte) (value >>> 8);
			value = 203739611;
			bytes[8] = (byte) (value >>> 22);
			value = -1719042107;
			bytes[9] = (byte) (value >>> 23);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Conformance constant name whose five bytes are the first five of conformanceConstantName6,
	 * making it a prefix of that name; lookups still compare whole strings, so the two stay
	 * separate keys.
	 */
	private static final String conformanceConstantName5 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[5];
			value = -1650322170;
			bytes[0] = (byte) (value >>> 4);
			value = -1088282019;
			bytes[1] = (byte) (value >>> 11);
			value = -360251110;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1129149642;
			bytes[4] = (byte) (value >>> 20);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Conformance constant name that extends conformanceConstantName5 by one byte.
	 */
	private static final String conformanceConstantName6 = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[6];
			value = -1650322170;
			bytes[0] = (byte) (value >>> 4);
			value = -1088282019;
			bytes[1] = (byte) (value >>> 11);
			value = -360251110;
			bytes[2] = (byte) (value >>> 2);
			value = 2113459554;
			bytes[3] = (byte) (value >>> 2);
			value = 1129149642;
			bytes[4] = (byte) (value >>> 20);
			value = 2067129505;
			bytes[5] = (byte) (value >>> 1);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Constant name registered on xmlInputEnumName, built from three bytes.
	 */
	private static final String xmlInputConstantName = new Object() {
		int value;

		@Override
		public String toString() {
			byte[] bytes = new byte[3];
			value = -1650322042;
			bytes[0] = (byte) (value >>> 4);
			value = -1088263587;
			bytes[1] = (byte) (value >>> 11);
			value = -360251086;
			bytes[2] = (byte) (value >>> 2);
			return new String(bytes, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
	}.toString();

	/**
	 * Set once at the end of the static block; it stays null when the root class cannot be loaded,
	 * and that null switches resolveRegisteredType from the subtype check to the superclass walk.
	 */
	private static final Class<?> rootType;

	/**
	 * Declared above the static block, so the registry already exists when the block fills it.
	 */
	private static final TypeRegistry registry = new TypeRegistry();

	static {
		// addType returns null for a name already present, so each chain here relies on the six
		// type keys being distinct; a duplicate would make the first addMethod or addConstant call
		// throw NullPointerException. Every type entry gets an empty Feature array as its own
		// features, so only members carry features.
		registry.addType(rootTypeName).addMethod(attachmentsMethodName, Feature.ATTACHMENTS)
				.addMethod(commentsMethodName, Feature.COMMENTS).addMethod(overprintMethodName, Feature.OVERPRINT)
				.addMethod(encryptionMethodName1, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName2, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName3, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName4, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName5, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName6, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName7, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName8, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(nUpMethodName1, Feature.N_UP).addMethod(cmykMethodName, Feature.CMYK)
				.addMethod(customMetadataMethodName, Feature.CUSTOM_METADATA)
				.addMethod(urlFilteringMethodName, Feature.URL_FILTERING)
				.addMethod(encryptionMethodName9, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(encryptionMethodName10, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(customErrorPoliciesMethodName, Feature.CUSTOM_ERROR_POLICIES)
				.addMethod(printColorManagementMethodName1, Feature.PRINT_COLOR_MANAGEMENT)
				.addMethod(inspectableMethodName, Feature.INSPECTABLE)
				.addMethod(mergingMethodName1, Feature.MERGING).addMethod(mergingMethodName2, Feature.MERGING)
				.addMethod(mergingMethodName3, Feature.MERGING)
				.addMethod(printColorManagementMethodName2, Feature.PRINT_COLOR_MANAGEMENT)
				.addMethod(mergingMethodName4, Feature.MERGING)
				.addMethod(encryptionMethodName11, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(pageOrderMethodName, Feature.PAGE_ORDER).addMethod(nUpMethodName2, Feature.N_UP)
				.addMethod(pdfScriptMethodName, Feature.PDF_SCRIPT)
				.addMethod(processingPreferencesMethodName, Feature.PROCESSING_PREFERENCES)
				.addMethod(quirksModeMethodName, Feature.QUIRKS_MODE)
				.addMethod(segmentationMethodName, Feature.SEGMENTATION)
				.addMethod(signingMethodName, Feature.SIGNING)
				.addMethod(urlRewritingMethodName, Feature.URL_REWRITING)
				.addMethod(encryptionMethodName12, Feature.ENCRYPTION_AND_RESTRICTIONS)
				.addMethod(validationMethodName, Feature.VALIDATION)
				.addMethod(viewerPreferencesMethodName, Feature.VIEWER_PREFERENCES)
				.addMethod(customXmpMethodName, Feature.CUSTOM_XMP)
				.addMethod(xsltStylesheetsMethodName, Feature.XSLT_STYLESHEETS);
		// Members of this type are found only for a Class whose resolved name equals
		// mergingTypeName; when the root type is loaded, resolution returns a class outside the
		// root hierarchy unchanged, so the exact class must be passed.
		registry.addType(mergingTypeName).addMethod(mergingTypeMethodName1, Feature.MERGING)
				.addMethod(mergingTypeMethodName2, Feature.MERGING).addMethod(mergingTypeMethodName3, Feature.MERGING)
				.addMethod(mergingTypeMethodName4, Feature.MERGING).addMethod(mergingTypeMethodName5, Feature.MERGING)
				.addMethod(mergingTypeMethodName6, Feature.MERGING);
		// Two methods, both under Feature.EXCEEDING_CONTENT, on the type named by
		// exceedingContentTypeName.
		registry.addType(exceedingContentTypeName).addMethod(exceedingContentMethodName1, Feature.EXCEEDING_CONTENT)
				.addMethod(exceedingContentMethodName2, Feature.EXCEEDING_CONTENT);
		// Constants go into the constants map, so getConstantFeatures finds them, while hasMember
		// also accepts them because containsMember checks both maps.
		registry.addType(cmykEnumName).addConstant(cmykConstantName, Feature.CMYK);
		// The registration order differs from the field numbering, but the constants map is a
		// HashMap, so order has no effect on lookups.
		registry.addType(conformanceEnumName).addConstant(conformanceConstantName3, Feature.PDF_X_CONFORMANCE)
				.addConstant(conformanceConstantName6, Feature.PDF_X_CONFORMANCE)
				.addConstant(conformanceConstantName1, Feature.PDF_X_CONFORMANCE)
				.addConstant(conformanceConstantName5, Feature.PDF_X_CONFORMANCE)
				.addConstant(conformanceConstantName4, Feature.PDF_X_CONFORMANCE)
				.addConstant(conformanceConstantName2, Feature.PDF_X_CONFORMANCE);
		// Last registration; the registry holds six type keys after this line.
		registry.addType(xmlInputEnumName).addConstant(xmlInputConstantName, Feature.XML_INPUT);
		// A temporary is needed because a static final field cannot be definitely assigned both in
		// a try block and after its catch; rootType is assigned exactly once below.
		Class<?> loadedType = null;
		try {
			// Class.forName loads and initializes the named class with this class's loader; a
			// missing class leaves loadedType null rather than failing class initialization.
			loadedType = Class.forName(rootTypeName);
		} catch (ClassNotFoundException e) {
			// the root type may be absent; types are then resolved through their superclasses
		}
		// From here on rootType never changes, so every later call to resolveRegisteredType takes
		// the same branch for the life of the class.
		rootType = loadedType;
	}

	/**
	 * Returns the type's own Feature array, which is always empty for a registered type because
	 * addType creates every entry with no features, or null when the resolved name is not
	 * registered. A null type resolves to a null name, and HashMap.containsKey(null) is false, so
	 * the result is null.
	 */
	public static Feature[] getTypeFeatures(Class<?> type) {
		// Resolution runs first, so a subtype of the loaded root type is looked up under the root
		// type's name.
		String name = getRegisteredTypeName(type);
		if (registry.contains(name)) {
			return registry.getTypeFeatures(name);
		}
		return null;
	}

	/**
	 * Returns the Feature array stored for the method on the resolved type, or null.
	 * containsMember also accepts constant names, but the lookup reads only the methods map, so a
	 * name registered only as a constant still yields null.
	 */
	public static Feature[] getMethodFeatures(Class<?> type, String methodName) {
		String name = getRegisteredTypeName(type);
		if (registry.containsMember(name, methodName)) {
			return registry.getMethodFeatures(name, methodName);
		}
		return null;
	}

	/**
	 * Uses the enum's own name with no resolution, because enum constants are registered on the
	 * enum type itself; enumType must not be null since getName is called on it directly. A
	 * registered method name here passes containsMember but returns null from the constants map.
	 */
	public static Feature[] getConstantFeatures(Class<?> enumType, String constantName) {
		String name = enumType.getName();
		if (registry.containsMember(name, constantName)) {
			return registry.getConstantFeatures(name, constantName);
		}
		return null;
	}

	/**
	 * Primitives, arrays and enums are rejected before resolution; enums are checked by
	 * isRegisteredEnum instead. With the root type loaded, any subtype of it reports true because
	 * it resolves to the registered root name.
	 */
	public static boolean isRegisteredType(Class<?> type) {
		if (type != null && !type.isPrimitive() && !type.isArray() && !type.isEnum()) {
			return registry.contains(getRegisteredTypeName(type));
		}
		return false;
	}

	/**
	 * Matches the name against both the methods and the constants of the resolved type, so it
	 * cannot tell a method from a constant. A null type returns false without touching the
	 * registry.
	 */
	public static boolean hasMember(Class<?> type, String memberName) {
		if (type != null) {
			return registry.containsMember(getRegisteredTypeName(type), memberName);
		}
		return false;
	}

	/**
	 * Non-enum types return false even if their name is registered, which keeps this check
	 * disjoint from isRegisteredType.
	 */
	public static boolean isRegisteredEnum(Class<?> type) {
		if (type != null && type.isEnum()) {
			return registry.contains(type.getName());
		}
		return false;
	}

	/**
	 * Returns the root type if it is loaded and assignable from the given type,
	 * otherwise the nearest registered superclass or the type itself.
	 */
	public static Class<?> resolveRegisteredType(Class<?> type) {
		// With the root type loaded there is no superclass walk, so a subclass of a non-root
		// registered type is returned unchanged and will not match that type's key.
		if (type != null) {
			if (rootType != null) {
				// isAssignableFrom also holds for interfaces the type implements, so a class
				// implementing the root type resolves to it as well.
				if (rootType.isAssignableFrom(type)) {
					return rootType;
				}
				return type;
			}
			// Declared outside the loop so its final value is still in scope after the loop ends.
			Class<?> current;
			// The empty loop body is deliberate: the header climbs getSuperclass until a
			// registered name is found or the chain ends above Object. For C extends B extends A
			// with only A registered, current goes C, B, A and stops at A; interfaces are never
			// visited.
			for (current = type; current != null && !registry.contains(current.getName()); current = current.getSuperclass()) {
			}
			// current is null only when no class in the chain was registered, in which case the
			// original type falls through to the final return.
			if (current != null) {
				return current;
			}
		}
		return type;
	}

	/**
	 * Returns null only for a null input, because resolveRegisteredType returns a non-null class
	 * for any non-null type.
	 */
	private static String getRegisteredTypeName(Class<?> type) {
		Class<?> resolved = resolveRegisteredType(type);
		return resolved != null ? resolved.getName() : null;
	}

	/**
	 * Checks that every registered type, method and enum constant still exists.
	 */
	public static void verify() throws IllegalStateException {
		// Throws ClassNotFoundException wrapped in IllegalStateException when the root class is
		// absent, unlike the static block, which tolerates that case.
		try {
			// The array holds just the root class; every other type verify accepts must be
			// reachable from it through getDeclaredClasses.
			Class<?>[] rootTypes = {Class.forName(rootTypeName)};
			Set<TypeInfo> types = new HashSet<>();
			StringBuilder report = new StringBuilder();
			for (Class<?> type : rootTypes) {
				// Collects the root class and, recursively, every class declared inside it, with
				// their property setters or enum constants.
				collectTypes(types, type);
			}
			// Only names in the registry that reflection did not find are reported; members
			// present in code but absent from the registry produce no message.
			reportSuperfluous(types, report);
			// An empty report means every registered type, method and constant was found, and
			// verify returns normally.
			if (report.length() > 0) {
				throw new IllegalStateException(report.toString());
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Appends one section per kind of missing name to report and leaves it empty when everything
	 * matched.
	 */
	private static void reportSuperfluous(Set<TypeInfo> types, StringBuilder report) {
		// Converts the reflected types to their binary names, the same form Class.forName and
		// Class.getName use, so they compare directly with registry keys.
		Set<String> typeNames = types.stream().map(type -> type.getName()).collect(Collectors.toSet());
		// Any registered type that is neither the root class nor nested inside it counts as
		// superfluous here, even if it exists elsewhere on the class path.
		Set<String> superfluousTypes = difference(registry.getTypeNames(), typeNames);
		if (!superfluousTypes.isEmpty()) {
			report.append("Superfluous types:\n").append(superfluousTypes).append("\n");
		}
		for (TypeInfo type : types) {
			if (registry.contains(type.getName())) {
				// Enums are compared by constant names and then skip the method check through
				// continue, because collectTypes filled only their constants set.
				if (type.isEnum()) {
					// getConstantNames returns null for an entry with no constants, which
					// difference turns into an empty set.
					Set<String> superfluousConstants = difference(registry.getConstantNames(type.getName()), type.getConstants());
					if (!superfluousConstants.isEmpty()) {
						report.append("Superfluous constants in enum " + type.getName() + ":\n").append(superfluousConstants).append("\n");
					}
					continue;
				}
				// Registered method names are compared with the setter names collectProperties
				// found, so a registered method that exists but is not a setter with a matching
				// getter is reported as superfluous.
				Set<String> superfluousMethods = difference(registry.getMethodNames(type.getName()), type.getMethods());
				if (!superfluousMethods.isEmpty()) {
					report.append("Superfluous methods in type " + type.getName() + ":\n").append(superfluousMethods).append("\n");
				}
			}
		}
	}

	/**
	 * Returns the names not present in existing; for names {a, b, c} and existing {b} the result
	 * is {a, c}. A null names set yields an immutable empty set.
	 */
	private static Set<String> difference(Set<String> names, Set<String> existing) {
		if (names == null) {
			return Collections.emptySet();
		}
		// The copy matters: names can be a live keySet view from the registry, and removeIf on
		// that view would delete the entries from the registry itself.
		Set<String> result = new HashSet<>(names);
		result.removeIf(name -> existing.contains(name));
		return result;
	}

	/**
	 * Adds a TypeInfo for the type, fills it with enum constants or property setters, then
	 * recurses into every class declared inside the type.
	 */
	private static void collectTypes(Set<TypeInfo> types, Class<?> type) {
		TypeInfo info = new TypeInfo(type);
		// TypeInfo does not override equals or hashCode, so the set compares by identity; each
		// class is visited once because declared classes form a tree under the root.
		types.add(info);
		if (type.isEnum()) {
			collectEnumConstants(info.getConstants(), type);
		} else {
			collectProperties(info.getMethods(), type);
		}
		// getDeclaredClasses includes non-public nested classes but not anonymous or local ones,
		// so those are never checked against the registry.
		Class<?>[] declaredClasses = type.getDeclaredClasses();
		for (Class<?> nested : declaredClasses) {
			collectTypes(types, nested);
		}
	}

	/**
	 * Only called for enum types, so getEnumConstants returns an array rather than null.
	 */
	private static void collectEnumConstants(Set<String> names, Class<?> enumType) {
		Object[] enumConstants = enumType.getEnumConstants();
		for (Object constant : enumConstants) {
			// Uses toString, which equals the constant's declared name unless the enum overrides
			// toString; registered constant names must match whatever toString returns.
			names.add(constant.toString());
		}
	}

	/**
	 * Collects the names of all public setters that have a matching getter.
	 */
	private static void collectProperties(Set<String> names, Class<?> type) {
		// Only public methods, inherited ones included, are considered, so a registered non-public
		// setter is reported as superfluous.
		Method[] methods = type.getMethods();
		// A setter here is any one-argument method whose name starts with "set", with no check on
		// return type.
		Method[] setters = Arrays.stream(methods)
				.filter(method -> method.getParameterCount() == 1 && method.getName().startsWith("set"))
				.toArray(Method[]::new);
		// Collectors.toMap throws IllegalStateException on a duplicate key, which getMethods can
		// produce when a covariant override leaves a bridge method with the same name and no
		// parameters.
		Map<String, Method> getters = Arrays.stream(methods)
				.filter(method -> method.getParameterCount() == 0 && method.getName().startsWith("get"))
				.collect(Collectors.toMap(Method::getName, Function.identity()));
		for (Method setter : setters) {
			// Removes the first three characters, so for a setter named setTitle the property is
			// Title and the matching getter must be getTitle; getters starting with "is" never
			// match.
			String property = setter.getName().substring(3);
			if (getters.get("get" + property) != null) {
				// The setter's full name is stored, because registry method names are compared
				// with setter names.
				names.add(setter.getName());
			}
		}
	}

	/**
	 * Maps type names to their TypeEntry; it is written only by the static block and read by every
	 * lookup and by verify.
	 */
	private static class TypeRegistry {

		private final Map<String, TypeEntry> types = new HashMap<>();

		/**
		 * Creates an entry with an empty feature array for a new name; for an existing name it
		 * returns null and leaves the old entry untouched.
		 */
		private TypeEntry addType(String name) {
			if (!types.containsKey(name)) {
				TypeEntry entry = new TypeEntry(new Feature[0]);
				types.put(name, entry);
				return entry;
			}
			return null;
		}

		private boolean contains(String name) {
			return types.containsKey(name);
		}

		/**
		 * Accepts a name found in either the methods or the constants map; an unregistered type,
		 * including a null name, gives false.
		 */
		private boolean containsMember(String name, String memberName) {
			if (contains(name)) {
				TypeEntry entry = types.get(name);
				return entry.hasMethod(memberName) || entry.hasConstant(memberName);
			}
			return false;
		}

		/**
		 * Returns the entry's own features, always an empty array for entries created by addType.
		 */
		private Feature[] getTypeFeatures(String name) {
			if (contains(name)) {
				return types.get(name).getFeatures();
			}
			return null;
		}

		private Feature[] getMethodFeatures(String name, String methodName) {
			if (contains(name)) {
				return types.get(name).getMethodFeatures(methodName);
			}
			return null;
		}

		private Feature[] getConstantFeatures(String name, String constantName) {
			if (contains(name)) {
				return types.get(name).getConstantFeatures(constantName);
			}
			return null;
		}

		/**
		 * Returns the live key set of the map, not a copy; callers must not change it, which is
		 * why difference copies before removing.
		 */
		private Set<String> getTypeNames() {
			return types.keySet();
		}

		/**
		 * Returns null for an unknown type or for an entry with no methods, such as the enum
		 * entries, so callers treat both the same way.
		 */
		private Set<String> getMethodNames(String name) {
			if (contains(name)) {
				Map<String, Feature[]> methods = types.get(name).methods;
				if (methods != null && !methods.isEmpty()) {
					return methods.keySet();
				}
			}
			return null;
		}

		/**
		 * Returns null for an unknown type or an entry with no constants, which covers every
		 * non-enum entry in this registry.
		 */
		private Set<String> getConstantNames(String name) {
			if (contains(name)) {
				Map<String, Feature[]> constants = types.get(name).constants;
				if (constants != null && !constants.isEmpty()) {
					return constants.keySet();
				}
			}
			return null;
		}
	}

	/**
	 * Holds one reflected class together with the method or constant names found for it;
	 * collectTypes fills the sets through the getters, and reportSuperfluous reads them.
	 */
	private static class TypeInfo {

		private final Class<?> type;

		/**
		 * Filled only for non-enum types, with the setters collectProperties accepted.
		 */
		private final Set<String> methods;

		/**
		 * Filled only for enum types, with the constants' toString values.
		 */
		private final Set<String> constants;

		private TypeInfo(Class<?> type) {
			this.type = type;
			methods = new HashSet<>();
			constants = new HashSet<>();
		}

		/**
		 * Returns the mutable set itself so collectProperties can add to it in place.
		 */
		private Set<String> getMethods() {
			return methods;
		}

		private Set<String> getConstants() {
			return constants;
		}

		/**
		 * Class.getName gives binary names, for example Outer$Inner for a nested class, matching
		 * the form of the registry keys.
		 */
		private String getName() {
			return type.getName();
		}

		private boolean isEnum() {
			return type.isEnum();
		}

		@Override
		public String toString() {
			return type.toString();
		}
	}

	/**
	 * Per-type record: the features of the type itself plus two name-to-Feature maps, one for
	 * methods and one for constants.
	 */
	private static class TypeEntry {

		private final Map<String, Feature[]> methods = new HashMap<>();

		private final Map<String, Feature[]> constants = new HashMap<>();

		/**
		 * Fixed at construction; addType always passes an empty array.
		 */
		private final Feature[] features;

		/**
		 * The varargs array is stored as given, so the entry shares it with the caller.
		 */
		private TypeEntry(Feature... features) {
			this.features = features;
		}

		/**
		 * A later call with the same name replaces the earlier Feature array; returning this lets
		 * the static block chain registrations.
		 */
		private TypeEntry addMethod(String name, Feature... methodFeatures) {
			methods.put(name, methodFeatures);
			return this;
		}

		/**
		 * Same rules as addMethod but for enum constants, also returning this for chaining.
		 */
		private TypeEntry addConstant(String name, Feature... constantFeatures) {
			constants.put(name, constantFeatures);
			return this;
		}

		/**
		 * methods is final and initialized at construction, so the null check always passes and
		 * the result is plain map membership.
		 */
		private boolean hasMethod(String name) {
			if (methods != null) {
				return methods.containsKey(name);
			}
			return false;
		}

		private boolean hasConstant(String name) {
			if (constants != null) {
				return constants.containsKey(name);
			}
			return false;
		}

		private Feature[] getFeatures() {
			return features;
		}

		/**
		 * Returns null for a name that is not a registered method.
		 */
		private Feature[] getMethodFeatures(String name) {
			return methods.get(name);
		}

		/**
		 * Returns null for a name that is not a registered constant.
		 */
		private Feature[] getConstantFeatures(String name) {
			return constants.get(name);
		}
	}
}
