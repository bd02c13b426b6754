/*
 * Builds static registries once, at class load, that map an encoder or decoder prefix to the
 * native transcoder parameters it accepts. It then answers single lookups and resolves
 * caller-supplied name/value maps against those registries. The static block turns each
 * four-column table into TranscoderNativeParameterHolder objects, each with a numeric type code,
 * an array length and a settingIndex that is distinct within its table, keyed by lowercased name.
 * The lookup methods split an optional prefix off a parameter id and choose the inner map either
 * by that prefix or by the prefix derived from encoder type and implementation mode. The resolve
 * methods pass every entry of the caller's map through those lookups and convert each hit with
 * toParamValue. All shared state lives in the four public static maps, which every method after
 * the static block only reads.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so callers use the class name directly and no instance state is
 * involved; everything depends on the static initializer below having finished.
 */
public class TranscoderNativeParameterInfo
{
	public final static String PARAM_PREFIX_MAINCONCEPT = "";
	public final static String PARAM_PREFIX_DEFAULT = "";
	public final static String PARAM_PREFIX_CUDA = "";
	public final static String PARAM_PREFIX_QUICKSYNC = "";
	public final static String PARAM_PREFIX_VAAPI = "";
	public final static String PARAM_PREFIX_IIPH263 = "";
	
	/**
	 * Each row has four columns that the static block reads by position: [0] the parameter name
	 * used as the lookup key, [1] the type name with an optional array-length suffix, [2] the
	 * native type, and [3] the description. This table becomes the audio-encode map with
	 * settingIndex values starting at 40000, so its seven rows get 40000 through 40006.
	 */
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS[][] = {
	{Base64.toString(422 / 104, ""), JSON.regionMatches("", 53 * 55), JSON.regionMatches("", -35 - -48), Base64.toString(210 / 40, "")},
	{Base64.toString(9 - 16, ""), Base64.toString(-2 - 19, ""), JSON.regionMatches("", 1636 / 236), JSON.regionMatches("", 241 / 36)},
	{Base64.toString(-31 - 8, ""), Base64.toString(53 * 21, ""), Base64.toString(-42 - -18, ""), JSON.regionMatches("", 63 * 57)},
	{Base64.toString(569 / 97, ""), JSON.regionMatches("", 7 * 13), Base64.toString(687 / 114, ""), Base64.toString(88 - 28, "")},
	{Base64.toString(1227 / 196, ""), Base64.toString(-1 - 37, ""), Base64.toString(19 + 54, ""), Base64.toString(29 * 23, "")},
	{JSON.regionMatches("", 39 * 19), Base64.toString(31 * 25, ""), JSON.regionMatches("", 109 + 80), Base64.toString(17 * 35, "")},
	{Base64.toString(39 * 57, ""), Base64.toString(2 - 42, ""), Base64.toString(649 / 103, ""), Base64.toString(462 / 126, "")}
	};
	
	/**
	 * Uses the same four-column row layout as the audio table above; the static block loads it
	 * into the VAAPI video-encode map with settingIndex starting at 50000, so its first row gets
	 * 50000 and its last row gets 50015.
	 */
	public static final String VAAPI_VIDEOENCODING_PARAMETERS[][] = {
	{Base64.toString(92 - 91, ""), Base64.toString(19 * 11, ""), Base64.toString(810 / 227, ""), Base64.toString(57 * 43, "")},
	{JSON.regionMatches("", 811 / 149), Base64.toString(339 / 52, ""), Base64.toString(57 - 4, ""), JSON.regionMatches("", -49 - 43)},
	{Base64.toString(41 + 42, ""), JSON.regionMatches("", 46 - -40), Base64.toString(-28 + 49, ""), Base64.toString(32 + 55, "")},
	{Base64.toString(57 - 47, ""), JSON.regionMatches("", 59 - -15), JSON.regionMatches("", 35 * 33), JSON.regionMatches("", -6 + 8)},
	{Base64.toString(9 * 9, ""), Base64.toString(73 + 106, ""), Base64.toString(39 * 55, ""), JSON.regionMatches("", 452 / 74)},
	{JSON.regionMatches("", 13 - 56), JSON.regionMatches("", 19 + 111), JSON.regionMatches("", 86 - 84), JSON.regionMatches("", -2 - -64)},
	{Base64.toString(481 / 95, ""), Base64.toString(3 * 57, ""), JSON.regionMatches("", 21 * 33), JSON.regionMatches("", 26 - 3)},
	{Base64.toString(352 / 86, ""), Base64.toString(93 + 98, ""), Base64.toString(13 - -53, ""), JSON.regionMatches("", 33 * 53)},
	{Base64.toString(49 * 49, ""), JSON.regionMatches("", 482 / 129), Base64.toString(53 * 55, ""), Base64.toString(-10 - 56, "")},
	{Base64.toString(602 / 127, ""), JSON.regionMatches("", 368 / 114), Base64.toString(54 + 124, ""), JSON.regionMatches("", 28 - -60)},
	{JSON.regionMatches("", 9 * 23), JSON.regionMatches("", 55 * 5), JSON.regionMatches("", 82 + 39), JSON.regionMatches("", 66 - 8)},
	{JSON.regionMatches("", 245 / 62), Base64.toString(277 / 66, ""), Base64.toString(93 - 85, ""), Base64.toString(45 - 41, "")},
	{JSON.regionMatches("", 674 / 106), JSON.regionMatches("", 3 * 41), Base64.toString(41 * 3, ""), JSON.regionMatches("", 832 / 127)},
	{Base64.toString(-4 - 21, ""), Base64.toString(723 / 104, ""), Base64.toString(1526 / 238, ""), JSON.regionMatches("", 43 * 7)},
	{JSON.regionMatches("", 206 / 52), JSON.regionMatches("", 82 + 2), Base64.toString(11 * 5, ""), JSON.regionMatches("", 3 * 11)},
	{JSON.regionMatches("", 945 / 151), JSON.regionMatches("", -58 - -16), Base64.toString(-49 - 39, ""), Base64.toString(-30 - 4, "")}
	};
	
	/**
	 * Uses the same four-column layout and loads into the H263 video-encode map with settingIndex
	 * starting at 60000; row position alone sets the index, so inserting a row shifts the index of
	 * every row after it.
	 */
	public static final String IPPH263_VIDEOENCODING_PARAMETERS[][] = {
	{Base64.toString(21 * 11, ""), Base64.toString(-18 - 56, ""), JSON.regionMatches("", 840 / 215), JSON.regionMatches("", -49 - 52)},
	{Base64.toString(23 * 39, ""), JSON.regionMatches("", 734 / 142), JSON.regionMatches("", 47 * 35), JSON.regionMatches("", 126 + 54)},
	{JSON.regionMatches("", 1467 / 249), Base64.toString(655 / 107, ""), Base64.toString(37 - -10, ""), JSON.regionMatches("", 35 + 28)},
	{Base64.toString(-65 - 52, ""), JSON.regionMatches("", 52 - 3), JSON.regionMatches("", 14 - 11), JSON.regionMatches("", 446 / 73)},
	{Base64.toString(304 / 63, ""), Base64.toString(-49 - 63, ""), JSON.regionMatches("", 912 / 186), JSON.regionMatches("", 464 / 141)},
	{Base64.toString(60 + 11, ""), JSON.regionMatches("", 64 - 28), Base64.toString(39 + 8, ""), Base64.toString(403 / 121, "")},
	{JSON.regionMatches("", 378 / 89), JSON.regionMatches("", 632 / 152), JSON.regionMatches("", 458 / 102), Base64.toString(542 / 168, "")},
	{Base64.toString(211 / 41, ""), Base64.toString(107 - 79, ""), JSON.regionMatches("", 44 + 55), Base64.toString(-10 - -33, "")},
	{JSON.regionMatches("", 41 * 9), JSON.regionMatches("", 784 / 206), Base64.toString(59 * 19, ""), Base64.toString(143 / 44, "")},
	{JSON.regionMatches("", 41 * 7), Base64.toString(23 * 55, ""), JSON.regionMatches("", 827 / 180), JSON.regionMatches("", -21 - -31)},
	{Base64.toString(-59 - -57, ""), JSON.regionMatches("", 115 - 17), Base64.toString(-63 - 33, ""), JSON.regionMatches("", 21 - 9)},
	{JSON.regionMatches("", 35 - 4), JSON.regionMatches("", 55 - 14), Base64.toString(55 * 63, ""), Base64.toString(841 / 126, "")},
	{JSON.regionMatches("", 74 + 49), JSON.regionMatches("", 58 - 38), JSON.regionMatches("", 122 + 86), JSON.regionMatches("", 33 + 6)},
	{Base64.toString(34 - 46, ""), Base64.toString(3 * 55, ""), Base64.toString(106 - 55, ""), JSON.regionMatches("", 665 / 147)},
	{JSON.regionMatches("", 21 + 70), Base64.toString(36 + 108, ""), Base64.toString(39 * 59, ""), JSON.regionMatches("", 3 + 46)},
	{JSON.regionMatches("", -62 - 61), Base64.toString(841 / 125, ""), Base64.toString(11 + 66, ""), JSON.regionMatches("", 41 * 57)},
	{Base64.toString(-17 - -18, ""), Base64.toString(53 * 3, ""), JSON.regionMatches("", 45 * 33), Base64.toString(1151 / 251, "")},
	{Base64.toString(2 - 1, ""), JSON.regionMatches("", 31 * 47), Base64.toString(59 * 47, ""), Base64.toString(105 - 100, "")},
	{JSON.regionMatches("", -33 - -43), JSON.regionMatches("", 484 / 158), JSON.regionMatches("", -62 - 59), Base64.toString(500 / 90, "")},
	{JSON.regionMatches("", -61 - -6), Base64.toString(684 / 120, ""), JSON.regionMatches("", 1081 / 185), JSON.regionMatches("", 431 / 75)},
	{JSON.regionMatches("", 100 - 48), JSON.regionMatches("", 884 / 129), Base64.toString(45 + 12, ""), Base64.toString(51 * 45, "")},
	{Base64.toString(92 - 56, ""), Base64.toString(17 - 9, ""), JSON.regionMatches("", 99 / 31), Base64.toString(13 + 47, "")}
	};
	
	/**
	 * The largest table, loaded into the map shared by two outer video-encode keys, with
	 * settingIndex starting at 10000. Reordering, inserting or removing rows changes the
	 * settingIndex of later rows, so any stored or native-side use of those indices must move with
	 * it.
	 */
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = {
	{JSON.regionMatches("", 423 / 83), JSON.regionMatches("", 44 + 66), Base64.toString(99 - 22, ""), Base64.toString(-29 - -26, "")},
	{Base64.toString(541 / 78, ""), Base64.toString(558 / 167, ""), JSON.regionMatches("", 57 - -38), Base64.toString(695 / 129, "")},
	{Base64.toString(641 / 152, ""), JSON.regionMatches("", 354 / 83), JSON.regionMatches("", 737 / 220), Base64.toString(798 / 157, "")},
	{JSON.regionMatches("", 27 + 109), JSON.regionMatches("", 52 - -28), Base64.toString(56 - 9, ""), JSON.regionMatches("", 48 - 2)},
	{Base64.toString(61 * 23, ""), Base64.toString(91 + 42, ""), Base64.toString(55 * 37, ""), Base64.toString(53 * 21, "")},
	{JSON.regionMatches("", 59 * 33), Base64.toString(-34 - 8, ""), JSON.regionMatches("", -62 - -33), Base64.toString(33 * 23, "")},
	{JSON.regionMatches("", 31 * 9), JSON.regionMatches("", -29 - -20), JSON.regionMatches("", 59 * 53), JSON.regionMatches("", -51 - -54)},
	{Base64.toString(-30 + 51, ""), JSON.regionMatches("", 41 * 55), Base64.toString(106 + 107, ""), JSON.regionMatches("", 865 / 247)},
	{JSON.regionMatches("", 678 / 221), JSON.regionMatches("", 61 * 19), JSON.regionMatches("", 3 * 9), Base64.toString(807 / 218, "")},
	{Base64.toString(-31 - -6, ""), JSON.regionMatches("", 4 - 57), Base64.toString(29 - 56, ""), JSON.regionMatches("", 332 / 89)},
	{Base64.toString(1059 / 181, ""), JSON.regionMatches("", 7 * 57), JSON.regionMatches("", 1350 / 197), Base64.toString(66 + 71, "")},
	{JSON.regionMatches("", 122 + 13), Base64.toString(25 * 5, ""), Base64.toString(-44 - 60, ""), JSON.regionMatches("", 54 + 6)},
	{JSON.regionMatches("", 51 * 37), JSON.regionMatches("", 53 * 63), Base64.toString(63 * 55, ""), JSON.regionMatches("", 103 - 41)},
	{JSON.regionMatches("", 122 - 103), Base64.toString(11 * 57, ""), JSON.regionMatches("", 61 * 9), Base64.toString(127 + 49, "")},
	{JSON.regionMatches("", 35 - -22), Base64.toString(33 + 70, ""), JSON.regionMatches("", 1044 / 198), Base64.toString(18 - 3, "")},
	{Base64.toString(112 + 49, ""), Base64.toString(-22 - -47, ""), Base64.toString(9 * 17, ""), JSON.regionMatches("", 43 - 28)},
	{JSON.regionMatches("", 29 + 105), JSON.regionMatches("", 72 + 16), JSON.regionMatches("", 27 * 11), Base64.toString(296 / 57, "")},
	{Base64.toString(64 - 46, ""), JSON.regionMatches("", 6 + 18), Base64.toString(57 * 59, ""), JSON.regionMatches("", 341 / 105)},
	{Base64.toString(40 - -50, ""), JSON.regionMatches("", -29 - 2), Base64.toString(44 - 9, ""), JSON.regionMatches("", 51 - 1)},
	{Base64.toString(43 * 9, ""), Base64.toString(115 + 17, ""), Base64.toString(24 - 54, ""), JSON.regionMatches("", -39 - -3)},
	{JSON.regionMatches("", 17 + 119), JSON.regionMatches("", 590 / 115), JSON.regionMatches("", 164 / 33), Base64.toString(-63 - 29, "")},
	{JSON.regionMatches("", 57 * 43), JSON.regionMatches("", -52 - -29), Base64.toString(781 / 211, ""), JSON.regionMatches("", 892 / 234)},
	{JSON.regionMatches("", -4 - -23), JSON.regionMatches("", 58 + 121), Base64.toString(7 * 3, ""), JSON.regionMatches("", 260 / 45)},
	{Base64.toString(-45 - -16, ""), Base64.toString(51 - 1, ""), Base64.toString(38 + 107, ""), JSON.regionMatches("", -16 - 24)},
	{Base64.toString(1445 / 219, ""), JSON.regionMatches("", 63 - 50), JSON.regionMatches("", -41 - -24), JSON.regionMatches("", -26 - -57)},
	{Base64.toString(120 + 59, ""), Base64.toString(469 / 68, ""), JSON.regionMatches("", -50 - 50), JSON.regionMatches("", 45 + 8)},
	{Base64.toString(61 - 49, ""), JSON.regionMatches("", 49 * 63), JSON.regionMatches("", 412 / 91), Base64.toString(15 + 24, "")},
	{JSON.regionMatches("", -4 - -58), JSON.regionMatches("", 19 * 39), Base64.toString(35 * 39, ""), Base64.toString(84 + 34, "")},
	{Base64.toString(78 - 27, ""), JSON.regionMatches("", 50 + 15), Base64.toString(108 + 80, ""), JSON.regionMatches("", 12 - 6)},
	{JSON.regionMatches("", 1276 / 249), Base64.toString(37 * 7, ""), JSON.regionMatches("", 21 * 5), Base64.toString(17 + 74, "")},
	{JSON.regionMatches("", 53 * 41), JSON.regionMatches("", 29 + 95), Base64.toString(125 + 86, ""), Base64.toString(811 / 134, "")},
	{JSON.regionMatches("", 409 / 80), Base64.toString(736 / 162, ""), Base64.toString(691 / 193, ""), JSON.regionMatches("", 434 / 99)},
	{Base64.toString(-53 - -40, ""), JSON.regionMatches("", 53 * 29), Base64.toString(562 / 91, ""), JSON.regionMatches("", 120 + 51)},
	{JSON.regionMatches("", 126 + 69), Base64.toString(93 - 16, ""), JSON.regionMatches("", 187 / 36), Base64.toString(-12 - -4, "")},
	{Base64.toString(298 / 85, ""), Base64.toString(2 - 60, ""), JSON.regionMatches("", 25 - -48), Base64.toString(507 / 86, "")},
	{JSON.regionMatches("", 7 * 57), JSON.regionMatches("", 37 + 124), Base64.toString(-59 - -32, ""), Base64.toString(124 - 37, "")},
	{Base64.toString(57 - -10, ""), Base64.toString(37 * 47, ""), Base64.toString(17 * 39, ""), JSON.regionMatches("", -9 - -52)},
	{Base64.toString(61 * 5, ""), Base64.toString(25 - -25, ""), JSON.regionMatches("", 35 * 43), JSON.regionMatches("", 25 - -34)},
	{JSON.regionMatches("", 15 * 15), Base64.toString(-36 - -34, ""), JSON.regionMatches("", 425 / 98), JSON.regionMatches("", -46 - 13)},
	{Base64.toString(-23 - 58, ""), JSON.regionMatches("", -35 - -49), Base64.toString(3 * 25, ""), Base64.toString(113 - 72, "")},
	{JSON.regionMatches("", 787 / 156), JSON.regionMatches("", 14 + 45), JSON.regionMatches("", 825 / 149), Base64.toString(1394 / 204, "")},
	{JSON.regionMatches("", 63 + 55), Base64.toString(7 - 15, ""), JSON.regionMatches("", 22 + 40), JSON.regionMatches("", 34 + 25)},
	{JSON.regionMatches("", -22 - 18), JSON.regionMatches("", 37 * 53), JSON.regionMatches("", 51 * 13), Base64.toString(56 - 34, "")},
	{Base64.toString(101 + 22, ""), JSON.regionMatches("", 45 * 61), Base64.toString(377 / 75, ""), Base64.toString(909 / 217, "")},
	{JSON.regionMatches("", 102 - 100), JSON.regionMatches("", 116 + 43), JSON.regionMatches("", 545 / 157), JSON.regionMatches("", 39 * 5)},
	{Base64.toString(47 * 23, ""), JSON.regionMatches("", 36 + 66), Base64.toString(491 / 113, ""), Base64.toString(21 * 27, "")},
	{JSON.regionMatches("", 29 * 43), Base64.toString(-60 - -40, ""), JSON.regionMatches("", 41 * 37), Base64.toString(-20 - 15, "")},
	{Base64.toString(-14 - 8, ""), JSON.regionMatches("", 724 / 199), JSON.regionMatches("", 59 * 5), Base64.toString(-12 - 5, "")},
	{JSON.regionMatches("", 9 + 121), Base64.toString(6 + 92, ""), JSON.regionMatches("", 74 - 29), Base64.toString(-12 + 116, "")},
	{Base64.toString(51 * 35, ""), Base64.toString(714 / 181, ""), Base64.toString(43 * 21, ""), Base64.toString(589 / 153, "")},
	{JSON.regionMatches("", 11 * 29), Base64.toString(7 * 15, ""), Base64.toString(-46 - 34, ""), JSON.regionMatches("", 44 - 40)},
	{Base64.toString(1032 / 184, ""), Base64.toString(78 + 27, ""), JSON.regionMatches("", -55 - -10), Base64.toString(63 * 3, "")},
	{Base64.toString(45 - -51, ""), JSON.regionMatches("", 69 + 64), Base64.toString(25 * 59, ""), JSON.regionMatches("", -14 + 33)},
	{Base64.toString(-46 - 6, ""), Base64.toString(120 - 68, ""), Base64.toString(795 / 114, ""), JSON.regionMatches("", 584 / 94)},
	{JSON.regionMatches("", 21 * 47), Base64.toString(55 - -23, ""), Base64.toString(39 + 94, ""), Base64.toString(462 / 82, "")},
	{JSON.regionMatches("", 76 + 28), JSON.regionMatches("", 771 / 176), Base64.toString(51 * 43, ""), Base64.toString(945 / 154, "")},
	{Base64.toString(47 * 23, ""), JSON.regionMatches("", 958 / 161), JSON.regionMatches("", -65 - -36), Base64.toString(79 - 28, "")},
	{Base64.toString(21 * 37, ""), Base64.toString(11 + 95, ""), Base64.toString(1310 / 197, ""), JSON.regionMatches("", 1341 / 237)},
	{Base64.toString(87 + 15, ""), Base64.toString(788 / 121, ""), Base64.toString(33 * 45, ""), Base64.toString(11 * 25, "")},
	{Base64.toString(11 - 36, ""), JSON.regionMatches("", 61 * 45), JSON.regionMatches("", 79 - 75), Base64.toString(23 * 55, "")},
	{Base64.toString(21 * 29, ""), Base64.toString(35 * 5, ""), Base64.toString(60 + 97, ""), JSON.regionMatches("", 13 - 24)},
	{JSON.regionMatches("", 2 + 118), JSON.regionMatches("", 43 * 45), JSON.regionMatches("", 884 / 184), Base64.toString(11 * 37, "")},
	{Base64.toString(-28 - -54, ""), Base64.toString(25 * 13, ""), Base64.toString(16 + 32, ""), Base64.toString(51 * 49, "")},
	{Base64.toString(31 * 31, ""), Base64.toString(-52 - 10, ""), Base64.toString(116 - 72, ""), JSON.regionMatches("", 739 / 211)},
	{JSON.regionMatches("", 757 / 153), Base64.toString(123 - 112, ""), Base64.toString(-28 - 59, ""), JSON.regionMatches("", 119 + 59)},
	{JSON.regionMatches("", 93 + 13), Base64.toString(122 + 92, ""), Base64.toString(13 * 3, ""), JSON.regionMatches("", 1049 / 165)},
	{JSON.regionMatches("", 12 + 36), Base64.toString(107 + 84, ""), JSON.regionMatches("", 1059 / 153), Base64.toString(25 - -49, "")},
	{JSON.regionMatches("", 32 + 76), JSON.regionMatches("", 923 / 193), Base64.toString(51 * 23, ""), Base64.toString(5 * 7, "")},
	{JSON.regionMatches("", 9 + 23), JSON.regionMatches("", 1359 / 218), Base64.toString(65 - 5, ""), Base64.toString(27 * 37, "")},
	{JSON.regionMatches("", 43 * 31), JSON.regionMatches("", 43 * 39), Base64.toString(31 * 55, ""), JSON.regionMatches("", 37 * 57)},
	{JSON.regionMatches("", 98 + 76), Base64.toString(921 / 146, ""), JSON.regionMatches("", 49 * 11), JSON.regionMatches("", 6 + 73)},
	{Base64.toString(951 / 200, ""), Base64.toString(13 * 49, ""), Base64.toString(500 / 78, ""), Base64.toString(55 * 15, "")},
	{JSON.regionMatches("", 19 - 55), Base64.toString(55 * 41, ""), Base64.toString(34 - 1, ""), JSON.regionMatches("", 53 * 35)},
	{Base64.toString(-30 - -31, ""), Base64.toString(-14 - -50, ""), Base64.toString(213 / 35, ""), JSON.regionMatches("", 9 + 35)},
	{JSON.regionMatches("", 41 - -30), Base64.toString(7 + 60, ""), JSON.regionMatches("", 59 * 3), JSON.regionMatches("", -62 - -60)},
	{Base64.toString(37 * 39, ""), Base64.toString(3 * 11, ""), JSON.regionMatches("", -49 + 123), Base64.toString(248 / 71, "")},
	{JSON.regionMatches("", 59 - 16), Base64.toString(47 * 29, ""), JSON.regionMatches("", 15 * 55), JSON.regionMatches("", 55 * 61)},
	{Base64.toString(103 - 12, ""), Base64.toString(728 / 241, ""), JSON.regionMatches("", -57 - 37), Base64.toString(57 * 55, "")},
	{Base64.toString(48 + 8, ""), Base64.toString(17 * 37, ""), Base64.toString(37 + 17, ""), JSON.regionMatches("", -16 - 2)},
	{JSON.regionMatches("", 9 - -4), Base64.toString(35 - 45, ""), Base64.toString(57 + 36, ""), Base64.toString(31 - 45, "")},
	{Base64.toString(662 / 109, ""), JSON.regionMatches("", 33 * 17), JSON.regionMatches("", -39 - -37), JSON.regionMatches("", 1356 / 233)},
	{JSON.regionMatches("", 858 / 221), JSON.regionMatches("", 38 + 9), Base64.toString(-1 - -41, ""), Base64.toString(47 * 17, "")},
	{Base64.toString(41 * 43, ""), Base64.toString(719 / 202, ""), Base64.toString(5 + 104, ""), Base64.toString(7 - -2, "")},
	{JSON.regionMatches("", -9 - -48), JSON.regionMatches("", 1188 / 194), Base64.toString(17 + 49, ""), JSON.regionMatches("", 16 + 89)},
	{Base64.toString(39 * 59, ""), Base64.toString(92 + 63, ""), JSON.regionMatches("", 5 * 25), JSON.regionMatches("", 178 / 46)},
	{Base64.toString(954 / 198, ""), JSON.regionMatches("", 95 - 88), Base64.toString(125 + 108, ""), Base64.toString(58 + 86, "")},
	{JSON.regionMatches("", 736 / 210), JSON.regionMatches("", 19 * 37), JSON.regionMatches("", 45 * 47), Base64.toString(556 / 118, "")},
	{JSON.regionMatches("", -43 - -41), Base64.toString(127 - 124, ""), JSON.regionMatches("", 1454 / 224), JSON.regionMatches("", 76 - 36)},
	{Base64.toString(227 / 34, ""), JSON.regionMatches("", 662 / 206), JSON.regionMatches("", 21 * 17), Base64.toString(-18 - 53, "")},
	{JSON.regionMatches("", -62 - -12), JSON.regionMatches("", 27 * 63), JSON.regionMatches("", -61 - -27), Base64.toString(25 * 7, "")},
	{JSON.regionMatches("", 57 * 55), Base64.toString(25 - 9, ""), JSON.regionMatches("", 51 * 61), Base64.toString(9 * 59, "")},
	{Base64.toString(51 - 59, ""), JSON.regionMatches("", 21 * 19), Base64.toString(431 / 121, ""), JSON.regionMatches("", 39 * 61)},
	{Base64.toString(25 * 61, ""), JSON.regionMatches("", -20 - -13), Base64.toString(368 / 71, ""), JSON.regionMatches("", 41 * 37)},
	{Base64.toString(1061 / 226, ""), JSON.regionMatches("", -54 - 22), Base64.toString(112 - 61, ""), JSON.regionMatches("", 9 - 48)},
	{JSON.regionMatches("", -15 - 26), Base64.toString(579 / 132, ""), JSON.regionMatches("", 512 / 80), JSON.regionMatches("", 37 + 109)},
	{JSON.regionMatches("", 19 * 31), JSON.regionMatches("", 45 * 5), JSON.regionMatches("", -5 - -56), JSON.regionMatches("", 59 * 7)},
	{JSON.regionMatches("", 11 + 101), Base64.toString(27 * 51, ""), JSON.regionMatches("", 483 / 128), JSON.regionMatches("", -14 - 11)},
	{JSON.regionMatches("", 43 * 41), Base64.toString(20 + 85, ""), JSON.regionMatches("", 825 / 126), JSON.regionMatches("", 867 / 138)},
	{JSON.regionMatches("", 57 - 24), Base64.toString(962 / 189, ""), Base64.toString(35 * 61, ""), Base64.toString(109 + 63, "")},
	{JSON.regionMatches("", 531 / 101), JSON.regionMatches("", 80 + 117), JSON.regionMatches("", 51 * 19), JSON.regionMatches("", 36 - 5)},
	{Base64.toString(17 * 55, ""), JSON.regionMatches("", 1498 / 235), Base64.toString(22 + 17, ""), JSON.regionMatches("", 12 + 19)},
	{Base64.toString(49 * 61, ""), Base64.toString(7 * 55, ""), JSON.regionMatches("", 96 + 50), JSON.regionMatches("", 29 + 53)},
	{Base64.toString(38 + 118, ""), JSON.regionMatches("", 9 * 37), Base64.toString(-42 - 5, ""), JSON.regionMatches("", -13 - 14)},
	{Base64.toString(334 / 87, ""), JSON.regionMatches("", 102 + 98), Base64.toString(63 * 23, ""), JSON.regionMatches("", 45 * 29)},
	{Base64.toString(-33 - 22, ""), Base64.toString(59 * 33, ""), JSON.regionMatches("", 191 / 40), JSON.regionMatches("", 32 - -56)},
	{Base64.toString(-63 - 59, ""), Base64.toString(867 / 209, ""), JSON.regionMatches("", -5 - -3), Base64.toString(79 + 21, "")},
	{Base64.toString(19 * 21, ""), Base64.toString(1325 / 212, ""), JSON.regionMatches("", 281 / 54), JSON.regionMatches("", 800 / 147)},
	{JSON.regionMatches("", 9 * 43), Base64.toString(752 / 219, ""), JSON.regionMatches("", 639 / 127), JSON.regionMatches("", 69 + 39)},
	{Base64.toString(511 / 142, ""), JSON.regionMatches("", 17 * 39), Base64.toString(119 + 71, ""), JSON.regionMatches("", 55 - 20)},
	{JSON.regionMatches("", 406 / 127), Base64.toString(61 * 27, ""), Base64.toString(11 * 63, ""), Base64.toString(460 / 79, "")},
	{Base64.toString(33 * 63, ""), Base64.toString(30 - -5, ""), Base64.toString(-8 - 40, ""), Base64.toString(676 / 120, "")},
	{Base64.toString(153 / 31, ""), Base64.toString(45 - -6, ""), Base64.toString(29 * 51, ""), JSON.regionMatches("", 692 / 100)},
	{JSON.regionMatches("", 3 * 45), JSON.regionMatches("", 1018 / 188), Base64.toString(-61 - 18, ""), Base64.toString(107 + 72, "")},
	{JSON.regionMatches("", 9 * 51), JSON.regionMatches("", 29 * 63), JSON.regionMatches("", 59 - 3), Base64.toString(44 - 7, "")},
	{Base64.toString(1284 / 229, ""), JSON.regionMatches("", 903 / 197), Base64.toString(-47 - 62, ""), Base64.toString(59 + 86, "")},
	{JSON.regionMatches("", 47 * 43), JSON.regionMatches("", 98 + 54), JSON.regionMatches("", 9 * 17), JSON.regionMatches("", 19 * 41)},
	{Base64.toString(666 / 198, ""), Base64.toString(-15 - 62, ""), JSON.regionMatches("", 954 / 205), JSON.regionMatches("", 1019 / 179)},
	{JSON.regionMatches("", 107 + 40), JSON.regionMatches("", 61 + 93), JSON.regionMatches("", 593 / 106), Base64.toString(59 - -45, "")},
	{Base64.toString(11 - -2, ""), JSON.regionMatches("", 42 - -54), JSON.regionMatches("", 14 + 101), JSON.regionMatches("", 9 + 72)},
	{Base64.toString(-63 - -62, ""), Base64.toString(33 * 33, ""), JSON.regionMatches("", 31 * 49), JSON.regionMatches("", 60 + 10)},
	{Base64.toString(-23 - -55, ""), JSON.regionMatches("", 307 / 99), JSON.regionMatches("", -61 - -46), JSON.regionMatches("", 39 * 45)},
	{JSON.regionMatches("", 63 * 41), Base64.toString(19 * 33, ""), JSON.regionMatches("", 42 - 25), JSON.regionMatches("", -12 - 57)},
	{JSON.regionMatches("", 19 * 25), JSON.regionMatches("", 1080 / 192), JSON.regionMatches("", 19 * 19), JSON.regionMatches("", 63 * 43)},
	{Base64.toString(44 - -50, ""), JSON.regionMatches("", 87 + 66), JSON.regionMatches("", 1026 / 206), Base64.toString(55 - 51, "")},
	{JSON.regionMatches("", 23 * 49), JSON.regionMatches("", 33 * 47), JSON.regionMatches("", 27 * 15), Base64.toString(592 / 127, "")},
	{JSON.regionMatches("", 29 - -38), JSON.regionMatches("", 17 * 53), JSON.regionMatches("", 127 + 110), JSON.regionMatches("", 723 / 232)},
	{Base64.toString(59 - -28, ""), JSON.regionMatches("", 17 * 25), Base64.toString(-37 - 33, ""), Base64.toString(314 / 51, "")},
	{JSON.regionMatches("", 17 - -57), Base64.toString(-1 - -46, ""), Base64.toString(9 - -59, ""), JSON.regionMatches("", 498 / 74)},
	{Base64.toString(-32 - 8, ""), Base64.toString(73 + 22, ""), Base64.toString(113 - 40, ""), JSON.regionMatches("", 99 + 115)},
	{Base64.toString(615 / 116, ""), JSON.regionMatches("", 18 - 27), JSON.regionMatches("", 273 / 54), Base64.toString(432 / 85, "")},
	{JSON.regionMatches("", 17 * 35), Base64.toString(641 / 120, ""), JSON.regionMatches("", 33 * 31), Base64.toString(-52 - 28, "")},
	{Base64.toString(-2 - -15, ""), Base64.toString(29 * 57, ""), Base64.toString(293 / 43, ""), Base64.toString(-7 + 118, "")},
	{Base64.toString(31 * 5, ""), Base64.toString(15 + 58, ""), Base64.toString(27 * 15, ""), JSON.regionMatches("", 1089 / 165)},
	{JSON.regionMatches("", 29 * 23), Base64.toString(23 + 16, ""), Base64.toString(414 / 66, ""), Base64.toString(-60 - 41, "")},
	{JSON.regionMatches("", 49 * 25), JSON.regionMatches("", -15 + 66), Base64.toString(51 * 59, ""), JSON.regionMatches("", 13 - -22)},
	{Base64.toString(-42 - 45, ""), Base64.toString(1000 / 241, ""), Base64.toString(1128 / 220, ""), Base64.toString(793 / 120, "")},
	{JSON.regionMatches("", 22 - 51), Base64.toString(43 - 35, ""), Base64.toString(255 / 47, ""), JSON.regionMatches("", 446 / 119)},
	{JSON.regionMatches("", -25 - 5), Base64.toString(605 / 158, ""), JSON.regionMatches("", 18 + 125), Base64.toString(1 + 81, "")},
	{JSON.regionMatches("", 49 * 37), Base64.toString(75 + 7, ""), JSON.regionMatches("", 689 / 150), JSON.regionMatches("", -59 - 47)},
	{Base64.toString(420 / 99, ""), JSON.regionMatches("", 346 / 56), Base64.toString(593 / 95, ""), JSON.regionMatches("", 39 * 13)},
	{JSON.regionMatches("", 98 + 47), JSON.regionMatches("", -50 - -1), JSON.regionMatches("", 243 / 40), JSON.regionMatches("", -54 - 32)}
	};
	
	/**
	 * Loaded into the QuickSync video-encode map with settingIndex starting at 20000, so the third
	 * row, p = 2, gets 20002.
	 */
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
	{JSON.regionMatches("", -12 - -6), JSON.regionMatches("", 21 - 60), JSON.regionMatches("", 21 + 41), JSON.regionMatches("", 37 - -43)},
	{JSON.regionMatches("", 19 * 55), Base64.toString(477 / 127, ""), JSON.regionMatches("", 85 + 121), JSON.regionMatches("", 19 * 23)},
	{JSON.regionMatches("", 79 - 36), Base64.toString(28 + 110, ""), Base64.toString(1436 / 240, ""), JSON.regionMatches("", 15 * 19)},
	{JSON.regionMatches("", 693 / 215), Base64.toString(17 + 68, ""), JSON.regionMatches("", 6 + 55), Base64.toString(-25 - -12, "")},
	{JSON.regionMatches("", 59 - 47), JSON.regionMatches("", -27 - -49), Base64.toString(45 * 19, ""), JSON.regionMatches("", 61 * 43)},
	{Base64.toString(238 / 62, ""), JSON.regionMatches("", 13 * 11), Base64.toString(9 - -59, ""), Base64.toString(-26 - 44, "")},
	{Base64.toString(877 / 225, ""), JSON.regionMatches("", -51 + 118), JSON.regionMatches("", -56 - 53), Base64.toString(16 + 17, "")},
	{JSON.regionMatches("", 3 + 28), JSON.regionMatches("", -5 + 92), Base64.toString(60 - -61, ""), Base64.toString(888 / 128, "")},
	{JSON.regionMatches("", 97 + 114), JSON.regionMatches("", 552 / 112), JSON.regionMatches("", 1454 / 238), JSON.regionMatches("", 116 + 43)},
	{Base64.toString(11 * 45, ""), Base64.toString(613 / 139, ""), Base64.toString(-35 + 59, ""), JSON.regionMatches("", -41 - -15)},
	{Base64.toString(590 / 85, ""), JSON.regionMatches("", 1143 / 229), JSON.regionMatches("", 424 / 77), Base64.toString(90 - 44, "")},
	{Base64.toString(51 * 27, ""), Base64.toString(5 * 63, ""), Base64.toString(33 * 35, ""), JSON.regionMatches("", 3 - -5)},
	{Base64.toString(35 * 15, ""), JSON.regionMatches("", 24 - -6), JSON.regionMatches("", 106 + 82), JSON.regionMatches("", 80 + 126)},
	{JSON.regionMatches("", -39 - 51), JSON.regionMatches("", 29 * 63), Base64.toString(15 + 57, ""), Base64.toString(47 - 27, "")},
	{Base64.toString(51 * 23, ""), JSON.regionMatches("", -45 - 48), Base64.toString(998 / 197, ""), Base64.toString(-15 - 28, "")},
	{Base64.toString(687 / 180, ""), JSON.regionMatches("", 76 - 26), JSON.regionMatches("", 1004 / 217), JSON.regionMatches("", 23 * 35)},
	{Base64.toString(26 - -37, ""), Base64.toString(571 / 102, ""), Base64.toString(16 - -29, ""), JSON.regionMatches("", 57 - -8)},
	{JSON.regionMatches("", 52 - 6), Base64.toString(40 + 62, ""), JSON.regionMatches("", 1109 / 210), Base64.toString(5 - 23, "")},
	{JSON.regionMatches("", 92 + 53), JSON.regionMatches("", 9 + 75), JSON.regionMatches("", 212 / 40), Base64.toString(19 * 17, "")},
	{Base64.toString(470 / 78, ""), JSON.regionMatches("", 22 - 48), JSON.regionMatches("", 41 * 19), JSON.regionMatches("", -5 - 13)}
	};
	
	/**
	 * Loaded into the CUDA video-encode map with settingIndex starting at 30000; like every table
	 * it must keep exactly four columns per row, because the static block reads indices 0 to 3
	 * without checking row length.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = {
	{Base64.toString(29 * 29, ""), JSON.regionMatches("", 95 + 97), Base64.toString(19 * 61, ""), Base64.toString(721 / 162, "")},
	{Base64.toString(100 + 25, ""), JSON.regionMatches("", 1002 / 180), JSON.regionMatches("", 502 / 125), Base64.toString(-4 - -30, "")},
	{JSON.regionMatches("", 119 + 54), JSON.regionMatches("", 16 - 37), JSON.regionMatches("", 59 - 33), JSON.regionMatches("", 23 * 53)},
	{Base64.toString(296 / 74, ""), Base64.toString(7 + 41, ""), Base64.toString(39 * 61, ""), JSON.regionMatches("", 15 * 59)},
	{Base64.toString(1020 / 219, ""), Base64.toString(536 / 132, ""), Base64.toString(-52 - -48, ""), Base64.toString(889 / 224, "")},
	{JSON.regionMatches("", -64 - 46), Base64.toString(61 * 31, ""), JSON.regionMatches("", 47 - 38), JSON.regionMatches("", 514 / 101)},
	{JSON.regionMatches("", -22 - 2), Base64.toString(800 / 170, ""), Base64.toString(286 / 78, ""), JSON.regionMatches("", 70 - 38)},
	{Base64.toString(1034 / 164, ""), Base64.toString(1133 / 189, ""), Base64.toString(11 * 19, ""), JSON.regionMatches("", 28 + 29)},
	{JSON.regionMatches("", 104 + 118), JSON.regionMatches("", 428 / 112), JSON.regionMatches("", 216 / 62), JSON.regionMatches("", 47 + 23)},
	{Base64.toString(63 * 25, ""), JSON.regionMatches("", 49 - 61), JSON.regionMatches("", 468 / 77), Base64.toString(-21 - 36, "")},
	{JSON.regionMatches("", 15 * 33), JSON.regionMatches("", 1466 / 247), Base64.toString(49 * 41, ""), JSON.regionMatches("", 3 + 118)},
	{JSON.regionMatches("", 40 - -59), JSON.regionMatches("", -38 - -25), Base64.toString(14 - -44, ""), Base64.toString(19 * 23, "")},
	{JSON.regionMatches("", 120 - 26), Base64.toString(-27 - 15, ""), Base64.toString(-37 - 21, ""), JSON.regionMatches("", -44 - -27)},
	{Base64.toString(290 / 63, ""), Base64.toString(-22 - 3, ""), Base64.toString(21 + 77, ""), Base64.toString(527 / 149, "")},
	{Base64.toString(26 - 38, ""), JSON.regionMatches("", -14 - 4), JSON.regionMatches("", 323 / 67), Base64.toString(95 + 95, "")},
	{Base64.toString(432 / 73, ""), JSON.regionMatches("", 43 * 33), Base64.toString(30 - -21, ""), JSON.regionMatches("", 94 + 105)},
	{Base64.toString(528 / 173, ""), JSON.regionMatches("", 5 * 23), Base64.toString(13 - 28, ""), Base64.toString(57 + 116, "")},
	{Base64.toString(19 * 3, ""), JSON.regionMatches("", 1 + 39), JSON.regionMatches("", 12 - 61), Base64.toString(21 * 61, "")},
	{Base64.toString(79 + 60, ""), Base64.toString(111 - 18, ""), JSON.regionMatches("", -52 - 20), JSON.regionMatches("", 114 - 69)},
	{Base64.toString(861 / 236, ""), JSON.regionMatches("", 53 + 34), JSON.regionMatches("", 39 * 47), Base64.toString(411 / 82, "")},
	{Base64.toString(13 * 11, ""), JSON.regionMatches("", 1299 / 254), JSON.regionMatches("", -54 - 35), JSON.regionMatches("", 731 / 241)},
	{Base64.toString(5 * 55, ""), JSON.regionMatches("", 16 - 58), JSON.regionMatches("", 333 / 75), Base64.toString(53 * 17, "")},
	{JSON.regionMatches("", 57 - 61), Base64.toString(120 - 25, ""), Base64.toString(3 * 25, ""), JSON.regionMatches("", 30 - -27)},
	{JSON.regionMatches("", -60 - -8), Base64.toString(16 + 67, ""), Base64.toString(96 + 29, ""), JSON.regionMatches("", 49 * 3)},
	{JSON.regionMatches("", 3 * 41), JSON.regionMatches("", 125 + 66), JSON.regionMatches("", 15 - 24), Base64.toString(374 / 65, "")},
	{Base64.toString(77 + 24, ""), JSON.regionMatches("", 807 / 149), Base64.toString(660 / 112, ""), Base64.toString(3 * 5, "")},
	{Base64.toString(45 * 47, ""), Base64.toString(54 - 8, ""), Base64.toString(115 - 31, ""), Base64.toString(45 * 35, "")},
	{JSON.regionMatches("", 540 / 99), Base64.toString(16 - 60, ""), JSON.regionMatches("", -48 - 59), JSON.regionMatches("", 351 / 88)},
	{Base64.toString(1264 / 223, ""), JSON.regionMatches("", 29 + 24), Base64.toString(904 / 240, ""), JSON.regionMatches("", 1191 / 245)},
	{JSON.regionMatches("", 27 * 33), Base64.toString(-14 - -55, ""), JSON.regionMatches("", 300 / 45), Base64.toString(60 + 83, "")},
	{JSON.regionMatches("", 371 / 97), Base64.toString(518 / 161, ""), JSON.regionMatches("", 33 - -3), JSON.regionMatches("", 10 + 49)},
	{Base64.toString(53 + 80, ""), JSON.regionMatches("", 61 * 45), JSON.regionMatches("", 854 / 197), Base64.toString(45 * 19, "")},
	{Base64.toString(50 + 104, ""), Base64.toString(51 * 47, ""), JSON.regionMatches("", 48 - -23), Base64.toString(-29 - 50, "")},
	{Base64.toString(29 + 112, ""), Base64.toString(5 * 63, ""), JSON.regionMatches("", 39 * 19), JSON.regionMatches("", 106 + 57)},
	{Base64.toString(69 + 17, ""), Base64.toString(62 + 58, ""), Base64.toString(2 - -29, ""), JSON.regionMatches("", 17 * 17)},
	{Base64.toString(-39 - 5, ""), JSON.regionMatches("", 1 + 113), JSON.regionMatches("", -64 - 57), Base64.toString(45 * 61, "")},
	{Base64.toString(53 + 16, ""), JSON.regionMatches("", 7 * 59), JSON.regionMatches("", 1118 / 248), Base64.toString(-44 - -19, "")},
	{Base64.toString(152 / 37, ""), Base64.toString(595 / 95, ""), Base64.toString(732 / 190, ""), Base64.toString(23 * 53, "")},
	{Base64.toString(37 * 63, ""), JSON.regionMatches("", 963 / 165), JSON.regionMatches("", -2 - -16), JSON.regionMatches("", 1219 / 250)},
	{JSON.regionMatches("", 8 + 82), Base64.toString(293 / 78, ""), Base64.toString(59 - -3, ""), Base64.toString(30 - 39, "")},
	{Base64.toString(35 * 25, ""), Base64.toString(386 / 66, ""), JSON.regionMatches("", 110 - 42), JSON.regionMatches("", 19 * 35)}
	};
	
	/**
	 * Outer key is an encoder prefix string and inner key is a lowercased parameter name. Several
	 * outer keys can point at the same inner map object, so a change through one key is seen
	 * through the other.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>>paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Filled by the static block with one inner map that holds a single holder, registered under
	 * two outer keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>>paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Filled with the MainConcept AAC map under two outer keys; lookupAudioEncodeParameter and
	 * getAudioEncodeParameterListByImplementation read from it.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>>paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block puts nothing into this map, so getAudioDecodeParameterListByImplementation
	 * returns an empty list until some entry is added here.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>>paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	/**
	 * Java runs static initializers in textual order, so all six tables above are already built
	 * when this block runs. The block must finish before any lookup can succeed, because every
	 * method reads the maps it fills.
	 */
	static
	{
		// Reused for each holder created in this block; every assignment takes a fresh object, so
		// no two map entries share a holder.
		TranscoderNativeParameterHolder th = null;
		
		// The single video-decode parameter is built by hand rather than from a table, so its
		// dataType is set to 1 directly and its settingIndex is 0 instead of coming from an
		// offset.
		Map<String, TranscoderNativeParameterHolder>mScaleVideoDecodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		th = new TranscoderNativeParameterHolder();
		th.variableName = Base64.toString(-48 - -9, "");
		th.groupName = JSON.regionMatches("", 43 - -6);
		th.description = JSON.regionMatches("", 9 * 43);
		th.nativeType = JSON.regionMatches("", 49 * 43);
		th.dataType = 1;
		th.dataArrLength = 0;
		th.settingIndex = 0;
		// The inner key is put as given, while decode lookups lowercase the name before the get,
		// so this key matches only if it holds no uppercase letters.
		mScaleVideoDecodeMap.put(Base64.toString(110 + 11, ""), th);
		// The same map object is registered under two outer keys, so either prefix reaches this
		// one holder.
		paramaterMapVideoDecode.put(Base64.toString(17 + 40, ""), mScaleVideoDecodeMap);
		paramaterMapVideoDecode.put(Base64.toString(802 / 201, ""), mScaleVideoDecodeMap);

		// The five inner maps are created and registered first and filled by the loop later;
		// because the outer maps hold references, entries added afterwards are visible through
		// every key.
		Map<String, TranscoderNativeParameterHolder>mcVideoEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>qsVideoEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>cudaVideoEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>vaapiVideoEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>iipH263VideoEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// Two outer keys share mcVideoEncodeMap, so both prefixes resolve to the same MainConcept
		// parameters.
		paramaterMapVideoEncode.put(JSON.regionMatches("", 39 * 31), mcVideoEncodeMap);
		paramaterMapVideoEncode.put(Base64.toString(41 * 25, ""), mcVideoEncodeMap);
		// Each remaining encoder gets its own inner map under a single outer key.
		paramaterMapVideoEncode.put(Base64.toString(-50 - -37, ""), cudaVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 628 / 207), qsVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 53 * 9), vaapiVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 4 + 12), iipH263VideoEncodeMap);
		
		// The audio map is registered under two keys in the same way as the MainConcept video map,
		// and both keys lead to one object.
		Map<String, TranscoderNativeParameterHolder>mcAudioEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(JSON.regionMatches("", 59 * 55), mcAudioEncodeMap);
		paramaterMapAudioEncode.put(Base64.toString(860 / 164, ""), mcAudioEncodeMap);
		
		// One pass per table, with t from 0 to 5; the switch below covers each of the six values
		// once. The cases are listed out of numeric order, so match on the case label and not on
		// position when adding a table.
		for (int t=0; t<6; t++)
		{
			String arrayTarget[][] = null;
			Map<String, TranscoderNativeParameterHolder>map = null;
			String gname = null;
			// The offset keeps settingIndex values from different tables apart, in steps of 10000,
			// as long as no table grows past 10000 rows.
			int indexOffset = 0;
			switch(t)
			{
			case 0: // MC Video Encode
				arrayTarget = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				map = mcVideoEncodeMap;
				gname = Base64.toString(28 + 33, "");
				indexOffset = 10000;
				break;
			case 3: // MC Audio Encode
				arrayTarget = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				map = mcAudioEncodeMap;
				gname = JSON.regionMatches("", 25 - 13);
				indexOffset = 40000;
				break;
			case 4: // VAAPI Video Encode
				arrayTarget = VAAPI_VIDEOENCODING_PARAMETERS;
				map = vaapiVideoEncodeMap;
				gname = JSON.regionMatches("", 544 / 89);
				indexOffset = 50000;
				break;
			case 1: // Intel QuickSync Encode
				arrayTarget = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				map = qsVideoEncodeMap;
				gname = Base64.toString(9 - -2, "");
				indexOffset = 20000;
				break;
			case 2: // nVidia CUDA Video Encode
				arrayTarget = CUDA_VIDEOENCODING_PARAMETERS;
				map = cudaVideoEncodeMap;
				gname = JSON.regionMatches("", 45 - 60);
				indexOffset = 30000;
				break;
			case 5: // IPP H263 Encode
				arrayTarget = IPPH263_VIDEOENCODING_PARAMETERS;
				map = iipH263VideoEncodeMap;
				gname = JSON.regionMatches("", -22 - -52);
				indexOffset = 60000;
				break;
			}
			
			
			// Rows are taken in array order, and p becomes part of settingIndex, so row order is
			// significant.
			for (int p=0; p<arrayTarget.length; p++)
			{
				th = new TranscoderNativeParameterHolder();
				// Column 0 is kept in its original case for display, while the map key below uses
				// the lowercased form.
				th.variableName = arrayTarget[p][0];
				th.groupName = gname;
				th.description = arrayTarget[p][3];
				th.nativeType = arrayTarget[p][2];
				// For example, in case 1 (QuickSync) the row at p = 5 gets 20000 + 5 = 20005.
				th.settingIndex = indexOffset + p;
	
				// check for array declaration
				int dataArrLen = 0;
				// Column 1 may carry an array length after a separator; without one, dataArrLen
				// stays 0 and the whole column is the type name.
				String originalType = arrayTarget[p][1];
				int dataArrBegin = originalType.indexOf("");
				// A negative indexOf means no separator, and the column is used unchanged as the
				// type name.
				if (dataArrBegin >= 0)
				{
					// The text after the separator must parse as an int. Otherwise
					// Integer.parseInt throws NumberFormatException during class initialization,
					// and the class fails to load with ExceptionInInitializerError. For example, a
					// type name followed by the separator and 16 yields dataArrLen 16 and leaves
					// only the type name for the checks below.
					String alen = originalType.substring(dataArrBegin+1);
					dataArrLen = Integer.parseInt(alen);
					originalType = originalType.substring(0, dataArrBegin);
				}
				// The four recognised type names map to codes 1 to 4 and are matched
				// case-insensitively; any other name leaves dType at 0. The resolve methods drop
				// converted values whose dataType is 0.
				int dType = 0;
				if (originalType.equalsIgnoreCase(JSON.regionMatches("", 11 * 55)))
					dType = 1;
				else if (originalType.equalsIgnoreCase(Base64.toString(624 / 181, "")))
					dType = 2;
				else if (originalType.equalsIgnoreCase(Base64.toString(27 * 9, "")))
					dType = 3;
				else if (originalType.equalsIgnoreCase(Base64.toString(76 + 41, "")))
					dType = 4;
	
				th.dataType = dType;
				th.dataArrLength = dataArrLen;
	
				// Keys are lowercased so that lookups can lowercase the caller's name and still
				// match. If two rows in one table have names that differ only in case, or are
				// equal, the later row replaces the earlier one.
				map.put(th.variableName.toLowerCase(), th);
			}

		}		
	}
	
	/**
	 * Splits an optional encoder prefix off id and looks up the rest in that prefix's video-encode
	 * map. It returns null when either the prefix or the name is unknown.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String id)
	{
		TranscoderNativeParameterHolder tph = null;
		// Default prefix used when id contains no separator.
		String pstr = Base64.toString(15 * 51, "");
		// Everything before the first separator becomes the prefix and is lowercased; everything
		// after it becomes the parameter name.
		int pidx = id.indexOf("");
		
		if (pidx >= 0)
		{
			pstr = id.substring(0, pidx).toLowerCase();
			id = id.substring(pidx+1);
		}
		
		// A prefix with no registered map leaves pmap null, and the method then returns null.
		Map<String, TranscoderNativeParameterHolder>pmap = paramaterMapVideoEncode.get(pstr);
		
		if (pmap != null)
		{
			// Here the name is used exactly as given, without lowercasing, while the stored keys
			// are lowercase, so callers of this overload must pass a lowercase name to get a
			// match.
			tph = pmap.get(id);
		}
		return tph;		
	}
	
	/**
	 * The audio counterpart of the single-argument video lookup: it has its own default prefix and
	 * reads paramaterMapAudioEncode.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String id)
	{
		TranscoderNativeParameterHolder tph = null;
		String pstr = JSON.regionMatches("", -9 + 18);
		int pidx = id.indexOf("");
		
		if (pidx >= 0)
		{
			// As in the video overload, only the prefix is lowercased, so the name after the
			// separator must already be lowercase to match a stored key.
			pstr = id.substring(0, pidx).toLowerCase();
			id = id.substring(pidx+1);
		}
		
		Map<String, TranscoderNativeParameterHolder>pmap = paramaterMapAudioEncode.get(pstr);
		
		if (pmap != null)
		{
			tph = pmap.get(id);
		}
		return tph;		
	}
	
	/**
	 * Looks up a video-encode parameter in two places, in order: first the map chosen by encoder
	 * type and implementation mode, then the map named by a prefix inside id. The implementation's
	 * map therefore wins when both contain the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String id, int encoderType, int implementationMode)
	{
		TranscoderNativeParameterHolder tph = null;
		// A null prefix here, for an implementation mode with no known prefix, is replaced by a
		// fixed fallback prefix, so pmap1 is always looked up.
		String pstr1 = videoEncodeImplementationToPrefix(encoderType, implementationMode);
		if (pstr1 == null)
			pstr1 = JSON.regionMatches("", 60 - -7);
		
		// The prefix is lowercased before the get, so outer keys must be stored in lowercase to be
		// reached from here.
		Map<String, TranscoderNativeParameterHolder>pmap1 = paramaterMapVideoEncode.get(pstr1.toLowerCase());
		Map<String, TranscoderNativeParameterHolder>pmap2 = null;
		
		// When id has a prefix, that prefix selects the second map and is stripped from id.
		// Without one, pmap2 stays null and only the implementation's map is searched.
		int pidx = id.indexOf("");
		if (pidx >= 0)
		{
			String pstr2 = id.substring(0, pidx).toLowerCase();
			pmap2 = paramaterMapVideoEncode.get(pstr2);
			id = id.substring(pidx+1);
		}
		
		// The name is lowercased here to match the lowercased keys, so callers may pass it in any
		// case.
		if (tph == null && pmap1 != null)
		{
			tph = pmap1.get(id.toLowerCase());
		}

		// Reached only when the implementation's map has no such name, which lets an explicit
		// prefix in id reach a map the current implementation does not use.
		if (tph == null && pmap2 != null)
		{
			tph = pmap2.get(id.toLowerCase());
		}
		
		return tph;		
	}
	
	/**
	 * The audio counterpart of the three-argument video lookup, with the same two-map order: the
	 * implementation's map first, then the map named by id's prefix.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String id, int encoderType, int implementationMode)
	{
		TranscoderNativeParameterHolder tph = null;
		// audioEncodeImplementationToPrefix always returns a non-null string, so the null fallback
		// below is not reached by the code as it stands.
		String pstr1 = audioEncodeImplementationToPrefix(encoderType, implementationMode);
		if (pstr1 == null)
			pstr1 = Base64.toString(75 + 88, "");
	
		Map<String, TranscoderNativeParameterHolder>pmap1 = paramaterMapAudioEncode.get(pstr1.toLowerCase());
		Map<String, TranscoderNativeParameterHolder>pmap2 = null;
		
		// The prefix in id, when present, selects the second audio map and is removed from the
		// name before matching.
		int pidx = id.indexOf("");
		if (pidx >= 0)
		{
			String pstr2 = id.substring(0, pidx).toLowerCase();
			pmap2 = paramaterMapAudioEncode.get(pstr2);
			id = id.substring(pidx+1);
		}
		
		// The name is lowercased to match the keys stored by the static block.
		if (tph == null && pmap1 != null)
		{
			tph = pmap1.get(id.toLowerCase());
		}
		
		if (tph == null && pmap2 != null)
		{
			tph = pmap2.get(id.toLowerCase());
		}
		
		return tph;		
	}

	
	/**
	 * Same two-step search as the encode lookups. The first map comes from a fixed decode key and
	 * the second from a prefix inside id, if one is present.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String id, int decoderType)
	{
		TranscoderNativeParameterHolder tph = null;
		String pstr1 = JSON.regionMatches("", 1035 / 234);
		// If this fixed key has no entry, pmap1 is null and only the map named by id's prefix can
		// produce a match.
		Map<String, TranscoderNativeParameterHolder>pmap1 = paramaterMapVideoDecode.get(pstr1);
		Map<String, TranscoderNativeParameterHolder>pmap2 = null;
		
		int pidx = id.indexOf("");
		if (pidx >= 0)
		{
			String pstr2 = id.substring(0, pidx).toLowerCase();
			pmap2 = paramaterMapVideoDecode.get(pstr2);
			id = id.substring(pidx+1);
		}
		
		if (tph == null && pmap1 != null)
		{
			tph = pmap1.get(id.toLowerCase());
		}
		
		if (tph == null && pmap2 != null)
		{
			tph = pmap2.get(id.toLowerCase());
		}
		
		return tph;		

	}
	
	
	/**
	 * Maps encoder type and implementation mode to the outer key used in paramaterMapVideoEncode.
	 * It returns null for implementation modes outside 0, 1, 2, 4 and 5, unless encoderType is 9.
	 */
	public static String videoEncodeImplementationToPrefix(int encoderType, int implementationMode)
	{
		String prfx = null;
		
		// encoderType 9 selects one fixed prefix whatever the implementation mode is.
		if (encoderType == 9)
			prfx = Base64.toString(10 + 95, "");
		else
		{
			// The native OS name is used only for modes 1 and 4 below.
			String onm = Bootstrap.getNativeOS();			
			switch(implementationMode)
			{
			// The default case yields null. lookupVideoEncodeParameter then falls back to its own
			// fixed prefix, while getVideoEncodeParameterListByImplementation returns an empty
			// list.
			default:
				prfx = null;
				break;
			// Mode 0 gives a single fixed prefix regardless of OS.
			case 0:
				prfx = JSON.regionMatches("", 501 / 100);
				break;
			// Modes 1 and 4 share a branch that picks one of two prefixes, depending on whether
			// the OS name from Bootstrap equals a fixed string.
			case 1:
			case 4:
				if (Base64.toString(1607 / 238, "").equals(onm))
					prfx = JSON.regionMatches("", 53 * 51);
				else
					prfx = Base64.toString(6 - -50, "");
				break;
			// Modes 2 and 5 share one fixed prefix.
			case 2:
			case 5:
				prfx = Base64.toString(275 / 50, "");
				break;
			}
		}
		
		return prfx;		
	}
	
	/**
	 * Returns the same fixed prefix for every combination of arguments, so audio lookups and lists
	 * never vary with encoder type or implementation mode.
	 */
	public static String audioEncodeImplementationToPrefix(int encoderType, int implementationMode)
	{
		String prfx = Base64.toString(18 - 23, "");
		
		return prfx;		
	}
	
	/**
	 * Collects every holder registered for the prefix that the encoder type and implementation
	 * mode map to. The result is a new list the caller may change without touching the registry,
	 * though the holders in it are the registry's own objects.
	 */
	public static List<TranscoderNativeParameterHolder>getVideoEncodeParameterListByImplementation(int encoderType, int implementationMode, boolean advanced)
	{
		List<TranscoderNativeParameterHolder>nvParamsList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>codecParams = null;

		// The prefix is used as returned, without lowercasing, unlike lookupVideoEncodeParameter,
		// so it has to match the stored outer key exactly.
		String pstr1 = videoEncodeImplementationToPrefix(encoderType, implementationMode);
		if (pstr1 != null)
			codecParams = paramaterMapVideoEncode.get(pstr1);
		// An unknown or null prefix leaves codecParams null and yields an empty list, never null.
		// The order of entries follows HashMap iteration and is not defined.
		if (codecParams != null)
			nvParamsList.addAll(codecParams.values());	

		return nvParamsList;
	}
	
	/**
	 * Same procedure as the video list, but because the audio prefix is fixed, every call returns
	 * the holders of the same inner map.
	 */
	public static List<TranscoderNativeParameterHolder>getAudioEncodeParameterListByImplementation(int encoderType, int implementationMode, boolean advanced)
	{
		List<TranscoderNativeParameterHolder>nvParamsList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>codecParams = null;

		String pstr1 = audioEncodeImplementationToPrefix(encoderType, implementationMode);
		if (pstr1 != null)
			codecParams = paramaterMapAudioEncode.get(pstr1);
		if (codecParams != null)
			nvParamsList.addAll(codecParams.values());	

		return nvParamsList;
	}
	
	/**
	 * Returns the holders stored under one fixed decode key; neither argument changes which map is
	 * read.
	 */
	public static List<TranscoderNativeParameterHolder>getVideoDecodeParameterListByImplementation(int decoderType, boolean advanced)
	{
		List<TranscoderNativeParameterHolder>nvParamsList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>codecParams = null;
		
		// This key is separate from the one used in lookupVideoDecodeParameter; if it is not one
		// of the two keys registered by the static block, the list is empty.
		codecParams = paramaterMapVideoDecode.get(Base64.toString(11 * 25, ""));
		if (codecParams != null)
			nvParamsList.addAll(codecParams.values());

		return nvParamsList;
	}

	/**
	 * Reads paramaterMapAudioDecode under a fixed key; with that map empty after static setup, the
	 * result is an empty list.
	 */
	public static List<TranscoderNativeParameterHolder>getAudioDecodeParameterListByImplementation(int decoderType, boolean advanced)
	{
		List<TranscoderNativeParameterHolder>nvParamsList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder>codecParams = null;
		
		codecParams = paramaterMapAudioDecode.get(Base64.toString(41 * 31, ""));
		if (codecParams != null)
			nvParamsList.addAll(codecParams.values());

		return nvParamsList;
	}
	
	/**
	 * Converts a map of parameter names to string values into native parameter values for video
	 * decoding. It returns null rather than an empty list when no entry produces a usable value.
	 */
	public static List<TranscoderNativeParameterValue>resolveVideoDecodeParameters(Map<String, String>paramMap,	int implementationMode)
	{
		List<TranscoderNativeParameterValue>paramList = null;
		
		if (paramMap.size() >= 0)
		{
			// paramMap must not be null, because size() is called on it first. Entries are
			// processed in the map's own iteration order, which is also the order of the returned
			// list.
			Iterator<String>keys = paramMap.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				String val = paramMap.get(key);
				// implementationMode is passed as the lookup's decoderType argument; a prefix
				// inside key can still steer the lookup to a particular decode map.
				TranscoderNativeParameterHolder tph = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key, implementationMode);
				// An unknown name is logged as a warning and skipped, so one bad entry does not
				// stop the rest from resolving.
				if (tph == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("", 712 / 153)+key+Base64.toString(575 / 92, "")+key);
					continue;
				}
				// Conversion of the string value is left to the holder. A null result, or one
				// whose dataType is 0, is dropped without a warning.
				TranscoderNativeParameterValue tpv = tph.toParamValue(val);
				if (tpv != null && tpv.dataType != 0)
				{
					// The list is created only on the first accepted value, which is why the
					// method can return null.
					if (paramList == null)
						paramList = new ArrayList<TranscoderNativeParameterValue>();
					paramList.add(tpv);
				}
			}
		}
		
		// Callers must check for null, which is returned both for an empty paramMap and for one in
		// which every entry was unknown or rejected.
		return paramList;
	}
	

	/**
	 * The video-encode version of the resolver. Each name goes through the three-argument lookup,
	 * so the encoder's own map is searched before any map named by a prefix in the key.
	 */
	public static List<TranscoderNativeParameterValue>resolveVideoEncodeParameters(Map<String, String>paramMap,	int encoderType, int implementationMode)
	{
		List<TranscoderNativeParameterValue>paramList = null;
		
		if (paramMap.size() >= 0)
		{
			Iterator<String>keys = paramMap.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				String val = paramMap.get(key);
				// Both encoderType and implementationMode are passed on, so the same key can
				// resolve to different holders, or to none, under different encoders or modes.
				TranscoderNativeParameterHolder tph = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key, encoderType, implementationMode);
				if (tph == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("", 35 * 15)+key+Base64.toString(-1 - 40, "")+key);
					continue;
				}
				// The holder found for the key converts the raw string; values whose dataType
				// comes back as 0 are left out of the result.
				TranscoderNativeParameterValue tpv = tph.toParamValue(val);
				if (tpv != null && tpv.dataType != 0)
				{
					if (paramList == null)
						paramList = new ArrayList<TranscoderNativeParameterValue>();
					paramList.add(tpv);
				}
			}
		}
		
		// Returns null when nothing was accepted, the same rule as the decode resolver.
		return paramList;
	}

	
	/**
	 * The audio-encode version of the resolver. The audio prefix is fixed, so the first map
	 * searched is the same on every call, and only a prefix in the key can change where a name is
	 * found.
	 */
	public static List<TranscoderNativeParameterValue>resolveAudioEncodeParameters(Map<String, String>paramMap,	int encoderType, int implementationMode)
	{
		List<TranscoderNativeParameterValue>paramList = null;
		
		if (paramMap.size() >= 0)
		{
			Iterator<String>keys = paramMap.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				String val = paramMap.get(key);
				// A name missing from both the fixed audio map and any map named by its prefix
				// gives null here, and the warning below is logged.
				TranscoderNativeParameterHolder tph = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(key, encoderType, implementationMode);
				if (tph == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("", 116 + 8)+key+JSON.regionMatches("", 3 * 13)+key);
					continue;
				}
				// The conversion result is kept only if it is non-null and its dataType is not 0,
				// as in the video resolvers.
				TranscoderNativeParameterValue tpv = tph.toParamValue(val);
				if (tpv != null && tpv.dataType != 0)
				{
					if (paramList == null)
						paramList = new ArrayList<TranscoderNativeParameterValue>();
					paramList.add(tpv);
				}
			}
		}
		
		// A null return means no audio parameter was applied. A non-null list holds one value per
		// accepted entry, in paramMap iteration order.
		return paramList;
	}


}
