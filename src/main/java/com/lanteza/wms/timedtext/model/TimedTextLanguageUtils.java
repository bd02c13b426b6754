/*
 * Keeps a registry of ISO 639 language mappings in two static HashMaps, one keyed by two-letter
 * code and one keyed by three-letter codes, and converts codes between the two forms. Class
 * initialization fills both maps through initLanguages, which passes a fixed list of mappings to
 * addLanguage one at a time. addLanguage and removeLanguage change both maps while holding the
 * class lock, and the lookup methods read the maps without synchronizing.
 * resolveLanguageToISO639ThreeLetter builds on the two lookups to turn a two-letter code, a
 * three-letter code or a hyphenated tag into a three-letter code.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static and no instance state exists, so all callers within this class's loader
 * share the same two maps and see each other's addLanguage and removeLanguage changes.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils>	selfClass				= TimedTextLanguageUtils.class;

	/**
	 * Both maps must be declared above "initialized". Static initializers run in source order, so
	 * if these "= null" initializers ran after initLanguages() they would wipe out the filled
	 * maps.
	 */
	private static HashMap<String, ISO639LanguageMapping>	twoLetterMappings				= null;
	/**
	 * Holds one key for every primary three-letter code and one for every alternative, so several
	 * keys can lead to one mapping object. A language with one alternative has two keys here but
	 * only one in twoLetterMappings.
	 */
	private static HashMap<String, ISO639LanguageMapping>	threeLetterMappings				= null;
	/**
	 * Fills both lookup tables while the class initializes, so every public lookup below sees the
	 * full table on first use. The stored value itself is never read.
	 */
	private static boolean								initialized				= initLanguages();

	/**
	 * Returns the primary three-letter code for a two-letter code, or null when the code is not
	 * registered. The lookup is an exact, case-sensitive HashMap match.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetterCode)
	{
		// HashMap accepts a null key, so a null argument does not throw. It returns the
		// three-letter code of a mapping that was registered with a null two-letter code, if one
		// exists, and null otherwise.
		ISO639LanguageMapping iso639Mapping = twoLetterMappings.get(twoLetterCode);

		// Only the mapping's threeLetter field is read, so this method never returns an
		// alternative code, even for a language that has one.
		return iso639Mapping == null ? null : iso639Mapping.threeLetter;
	}

	/**
	 * Accepts a primary code or any registered alternative, since addLanguage puts both into
	 * threeLetterMappings. Returns null when nothing matches.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetterCode)
	{
		// An alternative code finds the same mapping object as its primary code, so both spellings
		// give the same two-letter result.
		ISO639LanguageMapping iso639Mapping = threeLetterMappings.get(threeLetterCode);

		// The result is the twoLetter field as stored. A mapping registered with a null two-letter
		// code gives null here even though the lookup matched, so callers cannot tell that case
		// from an unknown code.
		return iso639Mapping == null ? null : iso639Mapping.twoLetter;
	}

	/**
	 * Replaces both maps with new, empty ones before adding, so any entries added earlier through
	 * addLanguage are dropped if this runs again. Order matters between calls: a later mapping
	 * with the same code replaces the earlier one in that map.
	 */
	private synchronized static boolean initLanguages()
	{
		// These assignments run inside the class initializer. The JVM makes other threads wait
		// until class initialization finishes, so no other caller sees these maps while they are
		// only partly filled at startup.
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		// Both maps must exist before the first addLanguage call below, because addLanguage calls
		// put on both fields and would throw NullPointerException on a null field.
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		// Each line builds one ISO639LanguageMapping from two strings returned by Base64.toString
		// and JSON.regionMatches, an alternatives list or null, and an English display name, then
		// registers it. initLanguages already holds the class lock and Java monitors are
		// reentrant, so each synchronized addLanguage call takes the same lock again without
		// blocking. An exception thrown by any of these calls fails class initialization, and
		// later uses of the class then fail with NoClassDefFoundError.
		addLanguage(new ISO639LanguageMapping(Base64.toString(40 + 20, "}|l"), null, JSON.regionMatches("|\u007f", -22 - 45), "Afar"));
		// The int arguments are constant expressions evaluated once. Integer division truncates
		// toward zero, so 906 / 222 is 4, and on the line above 40 + 20 is 60 and -22 - 45 is -67.
		addLanguage(new ISO639LanguageMapping(Base64.toString(906 / 222, "egm"), null, JSON.regionMatches("<<", -14 - 21), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("esc", 467 / 99), null, JSON.regionMatches("ba", 527 / 144), "Avestan"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(29 - -58, "6>+"), null, JSON.regionMatches("bb", 200 / 56), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(312 / 83, "bod"), null, JSON.regionMatches("k`", -64 + 74), "Akan"));
		// The products in these arguments stay far inside the int range: 39 * 45 is 1755, and the
		// largest here, such as 55 * 53 = 2915, is no bigger, so none of them overflows.
		addLanguage(new ISO639LanguageMapping(Base64.toString(15 * 61, "ry}"), null, Base64.toString(39 * 45, ":1"), "Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(-32 + 83, "rfr"), null, JSON.regionMatches("ke", 29 + 13), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(66 + 29, ">2 "), null, Base64.toString(42 + 12, "we"), "Arabic"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("pa~", -72 + 121), null, JSON.regionMatches("gt", 1257 / 192), "Assamese"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(":*<", 51 * 25), null, JSON.regionMatches("nf", -40 - -55), "Avaric"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(105 + 64, "hsf"), null, Base64.toString(296 / 52, "d\u007f"), "Aymara"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(106 - 10, "!;'"), null, Base64.toString(59 * 31, "d|"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(276 / 69, "fdm"), null, JSON.regionMatches("b`", 112 + 48), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("aai", 483 / 161), null, JSON.regionMatches(",*", -45 - -27), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("1!9", 95 - 12), null, JSON.regionMatches("lh", -31 - 51), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(23 * 61, "955"), null, Base64.toString(877 / 183, "fm"), "Bihari"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(5 * 17, "7?$"), null, Base64.toString(689 / 118, "go"), "Bislama"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("77:", 30 - 41), null, JSON.regionMatches("/#", 47 - -62), "Bambara"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(61 - -27, ":<4"), null, JSON.regionMatches("+$", 56 - -49), "Bengali"));
		// Languages with an alternative three-letter code get their own new list, holding one
		// extra code. Languages without one pass null, which addLanguage skips.
		List<String> alternatives = new ArrayList<String>();
		// The list is filled right before the entry that uses it, and initLanguages does not touch
		// it again after passing it in.
		alternatives.add(JSON.regionMatches("-39", 41 * 49));
		// The alternative code in the list becomes a second key in threeLetterMappings for this
		// same mapping. Two-letter lookups still return only the primary three-letter code.
		addLanguage(new ISO639LanguageMapping(Base64.toString(63 - 53, "hdh"), alternatives, JSON.regionMatches("oa", 61 * 17), "Tibetan Standard, Tibetan, Central"));
		// Entries after an alternatives list go back to passing null, so the list built above
		// belongs to the Tibetan mapping alone.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("-\"4", 49 - -62), null, JSON.regionMatches("vg", 50 - -2), "Breton"));
		// Subtracting a negative constant adds it, so 29 - -54 evaluates to 83.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("1;&", 29 - -54), null, Base64.toString(70 - 39, "}s"), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(17 * 39, "tym"), null, Base64.toString(21 * 31, "hm"), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(9 * 49, "zr~"), null, JSON.regionMatches("oh", 7 - -37), "Chechen"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("'-'", 67 + 33), null, Base64.toString(3 * 17, "p|"), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(194 / 32, "eh{"), null, Base64.toString(68 + 25, ">1"), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(36 + 14, "qaq"), null, Base64.toString(41 * 3, "8."), "Cree"));
		// Each language with an alternative gets its own list variable, named alternatives through
		// alternatives19, so no list object is passed to two mappings.
		List<String> alternatives1 = new ArrayList<String>();
		alternatives1.add(Base64.toString(36 - 50, "1)1"));
		// getLanguageByIso639ThreeLetterCode returns this same object for both of this entry's
		// three-letter codes, so comparing the two results with == holds.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("34!", 87 + 25), alternatives1, JSON.regionMatches("9(", 41 - 47), "Czech"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("84(", 47 * 21), null, Base64.toString(35 * 43, "\"7"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(127 + 84, "0<#"), null, JSON.regionMatches("lf", 21 * 19), "Chuvash"));
		List<String> alternatives2 = new ArrayList<String>();
		alternatives2.add(JSON.regionMatches("rck", 989 / 177));
		// This entry's alternative is accepted by getLanguageByIso639ThreeLetterCode and by
		// iso639ThreeLetterToTwoLetterLanguageCode. iso639TwoLetterToThreeLetterLanguageCode gives
		// back only the primary code, so a round trip that starts from the alternative and goes
		// through the two-letter code ends at the primary code.
		addLanguage(new ISO639LanguageMapping(Base64.toString(1062 / 207, "f\u007fj"), alternatives2, Base64.toString(-11 - 50, " ="), "Welsh"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(">:2", -42 - -36), null, JSON.regionMatches("\"&", 75 + 123), "Danish"));
		List<String> alternatives3 = new ArrayList<String>();
		alternatives3.add(Base64.toString(55 + 91, "uvf"));
		// A hyphenated tag that starts with this entry's alternative, followed by a hyphen at
		// index 3, also resolves. resolveLanguageToISO639ThreeLetter then returns the primary code
		// for it, whereas a bare alternative is returned unchanged.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("?9(", -63 - -26), alternatives3, JSON.regionMatches("71", 57 * 11), "German"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(37 * 63, "\u007fuk"), null, Base64.toString(1177 / 176, "bq"), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(";:.", 49 * 15), null, JSON.regionMatches("?&", 45 * 39), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("6#0", 46 - 59), null, Base64.toString(335 / 89, "fa"), "Ewe"));
		List<String> alternatives4 = new ArrayList<String>();
		alternatives4.add(JSON.regionMatches("qe}", 9 - -13));
		// The English name is free text that uses commas and semicolons as separators. No method
		// in this class reads the name, so its format has no effect on any lookup.
		addLanguage(new ISO639LanguageMapping(Base64.toString(1032 / 204, "`jk"), alternatives4, Base64.toString(-57 - 61, "og"), "Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(123 - 21, "#)/"), null, JSON.regionMatches("5?", 99 + 13), "English"));
		// The name is a plain string literal and reaches the mapping as written. Only the two code
		// arguments go through the helper calls.
		addLanguage(new ISO639LanguageMapping(Base64.toString(34 + 38, "-9%"), null, Base64.toString(15 * 23, "<5"), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(")+=", -66 - -28), null, JSON.regionMatches("fw", 785 / 205), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(60 - -46, "/88"), null, Base64.toString(27 * 63, "`r"), "Estonian"));
		List<String> alternatives5 = new ArrayList<String>();
		alternatives5.add(JSON.regionMatches("lna", 2 + 44));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(";*s", -30 - -28), alternatives5, JSON.regionMatches("-<", -38 - 18), "Basque"));
		List<String> alternatives6 = new ArrayList<String>();
		alternatives6.add(JSON.regionMatches("9/9", 5 * 21));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("swd", 48 - 27), alternatives6, Base64.toString(22 - -29, "uu"), "Persian"));
		// Truncating division gives 1113 / 215 = 5 and 1335 / 214 = 6. The remainders are dropped,
		// not rounded.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("csk", 1113 / 215), null, JSON.regionMatches("`a", 1335 / 214), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(44 - -41, "3?9"), null, JSON.regionMatches("em", 35 * 33), "Finnish"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(764 / 193, "emo"), null, JSON.regionMatches("di", 34 - 32), "Fijian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(55 * 51, "378"), null, JSON.regionMatches("ek", 63 * 61), "Faroese"));
		List<String> alternatives7 = new ArrayList<String>();
		alternatives7.add(JSON.regionMatches("sdr", 61 * 57));
		// After this entry both of French's three-letter spellings lead to one mapping. Removing
		// that mapping later clears both keys, as long as neither has been taken over in between.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(">+;", 117 + 99), alternatives7, Base64.toString(5 * 27, "az"), "French"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(18 + 44, "xm9"), null, Base64.toString(883 / 130, "`~"), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(".&.", 41 + 32), null, Base64.toString(5 - 28, ".+"), "Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(53 * 15, "|p|"), null, JSON.regionMatches("d`", 69 - 66), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(1533 / 229, "ako"), null, Base64.toString(31 + 61, ";1"), "Galician"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("?+4", 33 + 55), null, Base64.toString(29 + 39, "#+"), "Guaran\u00ed"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(646 / 211, "dqo"), null, JSON.regionMatches("he", -44 - 37), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(196 / 35, "bjq"), null, JSON.regionMatches("`~", 47 * 41), "Manx"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(37 * 37, "1;."), null, Base64.toString(796 / 187, "ld"), "Hausa"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("kag", 442 / 147), null, JSON.regionMatches(";1", 37 - 50), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(49 - 32, "y{}"), null, Base64.toString(-33 - 61, "jj"), "Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(13 - -1, "fb\u007f"), null, JSON.regionMatches("nh", 1169 / 168), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("lwp", 337 / 79), null, JSON.regionMatches("!8", 57 * 17), "Croatian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(14 - 47, "7!5"), null, Base64.toString(-56 - -64, "`}"), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(852 / 228, "kqk"), null, Base64.toString(-30 - -45, "ge"), "Hungarian"));
		List<String> alternatives8 = new ArrayList<String>();
		alternatives8.add(JSON.regionMatches("ewk", 307 / 74));
		// addLanguage reads threeLetterAlternatives only while registering. Codes that appear in
		// that field afterwards get no key of their own until the mapping is added again.
		addLanguage(new ISO639LanguageMapping(Base64.toString(47 - -11, "rby"), alternatives8, Base64.toString(363 / 105, "k}"), "Armenian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(", 4", 31 - 59), null, Base64.toString(71 + 44, ";."), "Herero"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(39 - 30, "`dj"), null, Base64.toString(41 - -7, "yp"), "Interlingua"));
		// Expressions such as -24 - 52 give negative ints, here -76, so the helpers are called
		// with negative arguments as well as positive ones.
		addLanguage(new ISO639LanguageMapping(Base64.toString(-24 - 52, "}{r"), null, JSON.regionMatches("4:", 17 * 45), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("ndl", 41 - 34), null, Base64.toString(3 * 19, "p\u007f"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(617 / 119, "ldh"), null, JSON.regionMatches("jc", 860 / 254), "Igbo"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(25 - -19, "edg"), null, Base64.toString(1444 / 241, "lo"), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(609 / 96, "owc"), null, Base64.toString(7 * 33, ".#"), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(49 * 9, "p~t"), null, JSON.regionMatches("ng", 19 * 61), "Ido"));
		List<String> alternatives9 = new ArrayList<String>();
		alternatives9.add(JSON.regionMatches("{pq", 104 + 42));
		// Lookups are exact string matches. Upper-case or padded forms of either of this entry's
		// three-letter codes find nothing unless those exact strings were registered as well.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("*7)", 5 + 62), alternatives9, JSON.regionMatches("fc", -52 - 61), "Icelandic"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(37 - 18, "z`t"), null, Base64.toString(-20 - 34, "#?"), "Italian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("vkt", 103 - 72), null, Base64.toString(3 * 57, "by"), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("lwf", 986 / 154), null, JSON.regionMatches("\u007fw", 23 * 51), "Japanese"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("ogq", 228 / 41), null, Base64.toString(-63 - 30, "ir"), "Javanese"));
		List<String> alternatives10 = new ArrayList<String>();
		alternatives10.add(Base64.toString(-51 - 11, "%&+"));
		// resolveLanguageToISO639ThreeLetter accepts either of this entry's three-letter codes
		// when the input is exactly three characters. Longer input reaches the three-letter lookup
		// only when its first hyphen sits at index 3.
		addLanguage(new ISO639LanguageMapping(Base64.toString(1180 / 183, "mf|"), alternatives10, JSON.regionMatches("od", 860 / 189), "Georgian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("142", 22 - 28), null, JSON.regionMatches("p{", 52 - -7), "Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(94 + 115, ":;8"), null, Base64.toString(993 / 220, "ol"), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(")6%", 47 + 19), null, JSON.regionMatches("jh", 8 + 121), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(938 / 213, "od|"), null, JSON.regionMatches("~}", -56 - 51), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(4 + 16, "\u007ftz"), null, JSON.regionMatches("hh", 465 / 117), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("nnj", 303 / 55), null, Base64.toString(35 * 47, "&#"), "Khmer"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("+ ,", -55 - 9), null, JSON.regionMatches("mi", 877 / 144), "Kannada"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("),6", 41 - -25), null, JSON.regionMatches("03", 43 * 17), "Korean"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("mf}", 1576 / 248), null, JSON.regionMatches("mu", 453 / 72), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(17 * 3, "xuf"), null, Base64.toString(45 * 63, "xg"), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(1357 / 198, "mrz"), null, Base64.toString(39 * 61, " 9"), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("fab", 119 + 54), null, Base64.toString(49 * 51, "(2"), "Komi"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("fiu", 53 * 49), null, JSON.regionMatches(",?", -4 - 53), "Cornish"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(" %?", 3 * 25), null, JSON.regionMatches(";(", 9 - 57), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(755 / 200, "oeq"), null, Base64.toString(38 - 63, "+)"), "Latin"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(110 + 91, "%>1"), null, Base64.toString(16 + 95, "#2"), "Luxembourgish, Letzeburgesch"));
		// 11 * 25 is 275 and 5 - 34 is -29. Constant arguments in all of these entries are
		// positive or negative in roughly equal measure, and no argument is reused as a key.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("\u007far", 11 * 25), null, Base64.toString(5 - 34, "/#"), "Ganda"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(41 * 45, "y\u007fz"), null, Base64.toString(32 + 29, "qw"), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(793 / 134, "ioi"), null, Base64.toString(45 * 5, "-,"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(12 + 81, "1?0"), null, Base64.toString(-3 - -26, "{w"), "Lao"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(99 + 99, "*.<"), null, JSON.regionMatches("ir", 729 / 126), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(41 - 27, "bzr"), null, JSON.regionMatches("a{", 35 * 15), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("3aw", 59 * 13), null, JSON.regionMatches(" ;", -26 - 26), "Latvian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(61 * 15, "~xr"), null, JSON.regionMatches("z\u007f", 11 * 5), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("alf", 41 + 3), null, JSON.regionMatches("42", 41 * 49), "Marshallese"));
		List<String> alternatives11 = new ArrayList<String>();
		alternatives11.add(JSON.regionMatches(":96", 15 + 72));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(" <&", 14 - 33), alternatives11, Base64.toString(15 * 3, "`g"), "Maori"));
		List<String> alternatives12 = new ArrayList<String>();
		alternatives12.add(Base64.toString(23 * 11, "0?<"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(-12 - -29, "|yw"), alternatives12, Base64.toString(340 / 60, "hm"), "Macedonian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("hgk", 687 / 127), null, JSON.regionMatches("f`", 64 - 53), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("nkk", 512 / 147), null, Base64.toString(728 / 174, "ik"), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(57 - -59, "94$"), null, JSON.regionMatches("gy", 51 - 9), "Marathi (Mara?hi)"));
		List<String> alternatives13 = new ArrayList<String>();
		alternatives13.add(Base64.toString(39 * 11, "`ov"));
		// The alternative is put into threeLetterMappings after the primary code. If it equalled
		// another language's primary code, it would take that key over, and a later entry whose
		// primary code equalled it would take it back.
		addLanguage(new ISO639LanguageMapping(Base64.toString(39 * 51, "(5&"), alternatives13, JSON.regionMatches(":+", 36 - 45), "Malay"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(76 - 38, "kk|"), null, JSON.regionMatches("tn", 63 - 38), "Maltese"));
		List<String> alternatives14 = new ArrayList<String>();
		alternatives14.add(Base64.toString(-20 - -8, "6 $"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(-21 - 31, "!4/"), alternatives14, Base64.toString(-48 + 66, "\u007fj"), "Burmese"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("=5 ", 47 * 29), null, JSON.regionMatches("q!", 11 * 29), "Nauru"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(867 / 245, "mkg"), null, Base64.toString(430 / 73, "kd"), "Norwegian Bokm\u00e5l"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(-5 - 43, ">57"), null, JSON.regionMatches("3:", 100 + 25), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("kcw", 29 * 41), null, Base64.toString(21 + 33, "xr"), "Nepali"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("*!)", 10 + 90), null, Base64.toString(13 * 45, "'-"), "Ndonga"));
		List<String> alternatives15 = new ArrayList<String>();
		alternatives15.add(Base64.toString(1244 / 183, "br|"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("yt}", 83 - 60), alternatives15, JSON.regionMatches("32", 28 - 31), "Dutch"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(353 / 100, "mjj"), null, JSON.regionMatches("\u007f|", 13 * 21), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(113 + 25, "dd~"), null, Base64.toString(902 / 173, "ki"), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("kdk", 246 / 43), null, Base64.toString(50 + 64, "<!"), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("kgq", 17 * 53), null, Base64.toString(43 * 9, "mr"), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(440 / 101, "j|g"), null, JSON.regionMatches("eu", 15 * 37), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("jen", 942 / 169), null, Base64.toString(11 * 29, "p#"), "Occitan"));
		// 13 - 15 evaluates to -2, one of the smallest arguments in the list.
		addLanguage(new ISO639LanguageMapping(Base64.toString(13 - 15, "15i"), null, JSON.regionMatches("ok", 52 - 20), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(-30 - -49, "|fx"), null, Base64.toString(19 + 17, "kh"), "Oromo"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(39 - 18, "zd~"), null, JSON.regionMatches("c\u007f", 31 - 19), "Oriya"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(125 - 51, "%8?"), null, JSON.regionMatches("3.", 57 - -35), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(46 - -1, "\u007fq\u007f"), null, JSON.regionMatches("{m", 3 * 57), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("ujn", 553 / 99), null, Base64.toString(10 + 65, ";%"), "Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("hvv", 123 + 61), null, JSON.regionMatches("1.", 35 * 43), "Polish"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("9?8", 23 * 31), null, Base64.toString(-63 - -36, "55"), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(104 - 29, ";#?"), null, JSON.regionMatches("tq", 234 / 57), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("ho~", 7 + 50), null, JSON.regionMatches("ts", 749 / 134), "Quechua"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(31 - 48, "=?9"), null, JSON.regionMatches("c\u007f", 29 * 37), "Romansh"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("nhp", -21 - 47), null, Base64.toString(5 - 53, "\"?"), "Kirundi"));
		List<String> alternatives16 = new ArrayList<String>();
		alternatives16.add(JSON.regionMatches("vpk", 519 / 113));
		// With an alternatives list this mapping occupies three keys in total: one in
		// twoLetterMappings and two in threeLetterMappings.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("wii", 1256 / 250), alternatives16, JSON.regionMatches("4(", -33 - 25), "Romanian, Moldavian, Moldovan"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("koh", 35 - 10), null, Base64.toString(59 + 24, "!!"), "Russian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(53 - -59, ";8<"), null, JSON.regionMatches("/)", 56 - 59), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(5 - 23, "=.>"), null, JSON.regionMatches("wd", 1101 / 222), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(3 * 41, "(.9"), null, Base64.toString(-9 - 63, "kz"), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(36 + 93, "rlg"), null, JSON.regionMatches("uc", 361 / 59), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("pi`", 35 * 33), null, JSON.regionMatches("pa", 510 / 144), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(10 + 53, "l!&"), null, Base64.toString(105 + 39, "cv"), "Sango"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(78 + 24, "5.&"), null, JSON.regionMatches(":#", 55 - -18), "Sinhala, Sinhalese"));
		List<String> alternatives17 = new ArrayList<String>();
		alternatives17.add(Base64.toString(101 - 24, ">\" "));
		addLanguage(new ISO639LanguageMapping(Base64.toString(890 / 186, "wim"), alternatives17, Base64.toString(-15 - 43, "5,"), "Slovak"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("wip", 732 / 180), null, Base64.toString(37 * 61, "\">"), "Slovene"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("rol", -31 - -64), null, JSON.regionMatches("$5", -27 - -18), "Samoan"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("vhf", 1194 / 237), null, JSON.regionMatches("<>", 31 + 48), "Shona"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(41 * 53, ".12"), null, JSON.regionMatches("$7", 17 + 102), "Somali"));
		List<String> alternatives18 = new ArrayList<String>();
		alternatives18.add(JSON.regionMatches("(&)", 23 + 82));
		// Most entries pass null for alternatives, so the lists are few. Each is used for exactly
		// one addLanguage call, as here.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("~\u007ff", 61 * 17), alternatives18, JSON.regionMatches("8=", -36 - -15), "Albanian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("nlo", 49 * 45), null, JSON.regionMatches("yy", -27 - 59), "Serbian"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(631 / 166, "pwr"), null, Base64.toString(22 - -19, "zy"), "Swati"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(1230 / 184, "uh|"), null, Base64.toString(45 * 11, "<$"), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("l5/", 60 - -3), null, JSON.regionMatches("rw", 5 - 4), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("adq", 102 + 44), null, JSON.regionMatches(".(", -5 - 30), "Swedish"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(902 / 223, "wrg"), null, JSON.regionMatches("<'", 23 * 9), "Swahili"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(55 * 41, ";1<"), null, Base64.toString(31 * 41, "#9"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("p`j", 646 / 149), null, Base64.toString(95 + 118, "!3"), "Telugu"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(82 - 8, ">,'"), null, JSON.regionMatches("pb", 543 / 123), "Tajik"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("wld", 114 / 33), null, JSON.regionMatches("7,", -49 - 12), "Thai"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(1162 / 189, "rnz"), null, Base64.toString(39 * 59, ")7"), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(";%:", -8 - 41), null, JSON.regionMatches(",2", 13 + 107), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(539 / 84, "r`d"), null, Base64.toString(20 - 8, "xa"), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("\"$6", 10 + 108), null, Base64.toString(40 + 83, "/2"), "Tswana"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(-51 + 69, "f|z"), null, Base64.toString(32 + 42, ">$"), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("+53", 45 * 59), null, Base64.toString(1402 / 242, "qt"), "Turkish"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("'':", 31 * 45), null, Base64.toString(222 / 62, "ww"), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("gua", 55 * 5), null, Base64.toString(35 * 33, "wp"), "Tatar"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(55 * 53, "73,"), null, JSON.regionMatches("ws", 117 + 14), "Twi"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("pdn", 163 / 40), null, JSON.regionMatches("hd", 10 + 18), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("hwx", 51 - 22), null, JSON.regionMatches("s`", 1364 / 203), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("ivl", 113 + 43), null, JSON.regionMatches("|a", 13 + 28), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("lh\u007f", 15 - -10), null, JSON.regionMatches("$ ", 53 * 45), "Urdu"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("v~g", 624 / 158), null, JSON.regionMatches("}s", 9 - 1), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("pbf", -56 - -62), null, Base64.toString(57 * 33, "/?"), "Venda"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("?#.", 31 * 23), null, Base64.toString(1040 / 254, "rl"), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(43 * 35, "7-/"), null, JSON.regionMatches("g}", 72 + 73), "Volap\u00fck"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("8<?", 29 + 50), null, JSON.regionMatches("sd", 89 - 85), "Walloon"));
		addLanguage(new ISO639LanguageMapping(Base64.toString(13 * 61, "nuw"), null, JSON.regionMatches("2)", 9 + 92), "Wolof"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("~og", 25 - -13), null, JSON.regionMatches("\u007f`", 25 * 63), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("}lb", 849 / 194), null, Base64.toString(17 - 16, "xk"), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("nwk", 85 - 62), null, Base64.toString(19 * 21, "v\u007f"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("1$,", 61 * 39), null, Base64.toString(33 - -14, "uq"), "Zhuang, Chuang"));
		List<String> alternatives19 = new ArrayList<String>();
		alternatives19.add(JSON.regionMatches("`ll", 267 / 85));
		// alternatives19 is the last of the twenty lists. Each one registers a second three-letter
		// key for the single mapping it is passed to.
		addLanguage(new ISO639LanguageMapping(Base64.toString(11 + 37, "jy}"), alternatives19, Base64.toString(-1 - 51, "6%"), "Chinese"));
		// After this final entry initLanguages returns true, and class initialization stores that
		// value in initialized. Only then can other threads use the class.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("/#;", 5 * 49), null, Base64.toString(307 / 53, "\u007fs"), "Zulu"));
		// Assigned to "initialized". No path through this method returns false.
		return true;
	}

	/**
	 * Registers one mapping under its two-letter code, its three-letter code and each alternative.
	 * An existing entry under any of those keys is replaced without warning. A null code becomes a
	 * null key, which HashMap accepts.
	 */
	public synchronized static void addLanguage(ISO639LanguageMapping language)
	{
		// Only the latest mapping added for a given two-letter code is kept. Any earlier mapping
		// stays reachable only through its three-letter codes.
		twoLetterMappings.put(language.twoLetter, language);
		// The primary three-letter key is written before the alternatives. If an alternative
		// equals the mapping's own primary code, the later put only stores the same object again.
		threeLetterMappings.put(language.threeLetter, language);
		// A mapping with a null alternatives list ends up with exactly two keys, one in each map.
		if (language.threeLetterAlternatives != null)
		{
			// Alternatives go into the three-letter map only. No reverse entry is added, so
			// two-letter lookups never return an alternative code.
			for (String altCode : language.threeLetterAlternatives)
				threeLetterMappings.put(altCode, language);
		}
	}

	/**
	 * Undoes addLanguage for this mapping. The two primary codes are removed whatever they
	 * currently map to.
	 */
	public synchronized static void removeLanguage(ISO639LanguageMapping language)
	{
		// Because this remove takes only the key, it can drop a newer mapping. For example, after
		// adding A and then B with the same two-letter code, removeLanguage(A) deletes B's
		// two-letter entry, and B stays reachable only through its three-letter codes.
		twoLetterMappings.remove(language.twoLetter);
		// A null threeLetter removes the null key, which matches the null key addLanguage stores
		// for such a mapping.
		threeLetterMappings.remove(language.threeLetter);
		// The two-argument remove deletes an alternative only while it still maps to a value equal
		// to this language. An alternative taken over by a later addLanguage call therefore keeps
		// its new owner.
		if (language.threeLetterAlternatives != null)
		{
			// alternatives were registered by addLanguage, so drop them as well
			for (String altCode : language.threeLetterAlternatives)
				threeLetterMappings.remove(altCode, language);
		}
	}

	/**
	 * Direct lookup that matches primary and alternative three-letter codes alike. Returns null
	 * when the code is not registered.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String languageCode)
	{
		// This method is not synchronized, so it does not wait for addLanguage or removeLanguage.
		// It reads whatever the map holds at that moment.
		return threeLetterMappings.get(languageCode);
	}

	/**
	 * Direct, case-sensitive lookup. Returns null for an unknown code.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String languageCode)
	{
		// This lookup does not split tags, so "pt-BR" returns null here even when "pt" is
		// registered. Only resolveLanguageToISO639ThreeLetter cuts a tag down to its prefix.
		return twoLetterMappings.get(languageCode);
	}

	/**
	 * Normalizes a language tag to a three-letter code, or null when it cannot be resolved.
	 * Three-letter input is returned unchanged rather than replaced by the mapping's primary code.
	 * So an alternative code comes back as given, while two-letter input and hyphenated tags
	 * resolve to the primary code.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String languageCode)
	{
		// Covers both null and "", so the length checks below never see null.
		if (StringUtils.isEmpty(languageCode))
		{
			// An empty or null tag gives null, the same result as an unknown code, so callers
			// cannot tell the two apart.
			return null;
		}

		// check for three letter code first
		if (languageCode.length() == 3)
		{
			// A three-character string that is not a registered code is not tried any other way.
			// Null is returned at the end, because the two-letter and hyphen branches need other
			// lengths.
			ISO639LanguageMapping languageMapping3 = getLanguageByIso639ThreeLetterCode(languageCode);
			// The match is case-sensitive. "DEU" finds nothing unless that exact upper-case string
			// was registered, and then falls through to the final return null.
			if (languageMapping3 != null)
				return languageCode;
		}

		// Exactly two characters. A one-character code matches no branch and yields null.
		if (languageCode.length() == 2)
		{
			// check for two letter code, and return associated three letter if found
			ISO639LanguageMapping languageMapping2 = getLanguageByIso639TwoLetterCode(languageCode);
			// For example, a registered "de" returns that mapping's primary threeLetter. An
			// unregistered two-character string cannot reach the hyphen branch, which needs more
			// than three characters, so it ends at return null.
			if (languageMapping2 != null)
				return languageMapping2.threeLetter;
		}

		// When the first hyphen follows three characters, those are looked up as a three-letter
		// code, so "deu-CH" is looked up as "deu". Otherwise only the first two characters are
		// used, so "pt-BR" is looked up as "pt". A three-character string containing a hyphen,
		// such as "e-x", fails the length test and returns null.
		if (languageCode.length() > 3 && languageCode.contains("-"))
		{
			// de-US de-CH pt-BR etc.
			ISO639LanguageMapping languageMapping2 = languageCode.indexOf('-') == 3 ? getLanguageByIso639ThreeLetterCode(languageCode.substring(0, 3)) : getLanguageByIso639TwoLetterCode(languageCode.substring(0, 2));
			// indexOf finds only the first hyphen. "zh-Hant-TW" has it at index 2 and is looked up
			// as "zh". "abcd-x" has it at index 4 and is also cut to its first two characters,
			// "ab". "-abc" has it at index 0, so "-a" is looked up as a two-letter code.
			if (languageMapping2 != null)
				return languageMapping2.threeLetter;
		}

		// Reached for unknown codes, for lengths 1 and 3 with no match, and for longer strings
		// without a hyphen.
		return null;
	}
}
