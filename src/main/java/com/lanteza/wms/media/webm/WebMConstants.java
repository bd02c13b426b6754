package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
	
    public static final String DOCTYPE_WEBM = ""; 		
    public static final int DOCTYPE_VERSION = 2;
    public static final int DOCTYPE_READVERSION = 2;

    public static final long MAXEBMLGROUPSIZE  = 0x00FFFFFFFFFFFFFFL;
    public static final long NANOSECONDS = 1000000000L;    
    
    // track types
    public static final int TRACKTYPE_UNKNOWN = 0x00;	
    public static final int TRACKTYPE_VIDEO = 0x01, TRACKTYPE_AUDIO = 0x02, TRACKTYPE_COMPLEX = 0x03, TRACKTYPE_LOGO = 0x10, TRACKTYPE_SUBTITLE = 0x11, TRACKTYPE_BUTTONS = 0x12, TRACKTYPE_CONTROL = 0x20;    
	
    // codec ids
	public static final String CODECID_VIDEO_VP8 = ""; 
	public static final String CODECID_AUDIO_VORBIS = "";	
	
    // track names
	public static final String TRACKNAME_VIDEO = ""; 
	public static final String TRACKNAME_AUDIO = "";
	
    // pixel crop
	public static final int PIXELCROP_BOTTOM = 0, PIXELCROP_TOP = 1, PIXELCROP_LEFT = 2, PIXELCROP_RIGHT = 3, PIXELCROP_TOTAL = 4;
	
	public final static long LENGTH_DESCRIPTOR[] = { 
		};
	
	public final static long VALUE_MASK[] = { 
		};	
	
	public static final long EBML_VERSION = 0x0001; 		
	
	public static final long EBML_ID_HEADER = 			0x1A45DFA3; // EBML element - Required 
	public static final long EBML_ID_EBMLVERSION = 		0x4286;		// Unsigned int - Required
	public static final long EBML_ID_EBMLREADVERSION = 	0x42F7;		// Unsigned int - Required	
	public static final long EBML_ID_EBMLMAXIDLENGTH = 	0x42F2;		// Unsigned int - Required	
	public static final long EBML_ID_EBMLMAXSIZELENGTH =0x42F3;		// Unsigned int - Required	
	public static final long EBML_ID_DOCTYPE = 			0x4282;		// ASCII string - Required	
	public static final long EBML_ID_DOCTYPEVERSION = 	0x4287;		// Unsigned int - Required	
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285;	// Unsigned int - Required	
	public static final long EBML_ID_VOID = 			0xEC;		// Binary - any
	public static final long EBML_ID_CRC32 = 			0xBF;		// Binary - any	
	
		public static final long MATROSKA_ID_SEGMENT = 				0x18538067; // EBML element
		public static final long MATROSKA_ID_INFO = 				0x1549A966;	// EBML element
		public static final long MATROSKA_ID_TRACKS = 				0x1654AE6B;	// EBML element
		public static final long MATROSKA_ID_CUES = 				0x1C53BB6B;	// EBML element
		public static final long MATROSKA_ID_TAGS = 				0x1254C367;	// EBML element
		public static final long MATROSKA_ID_SEEKHEAD = 			0x114D9B74;	// EBML element
		public static final long MATROSKA_ID_ATTACHMENTS = 			0x1941A469;	// EBML element
		public static final long MATROSKA_ID_CLUSTER = 				0x1F43B675;	// EBML element
		public static final long MATROSKA_ID_CHAPTERS =				0x1043A770;	// EBML element

			public static final long MATROSKA_ID_TIMECODESCALE = 	0x002AD7B1;	// Unsigned int - Mandatory
			public static final long MATROSKA_ID_DURATION = 		0x4489;		// Float - Optional
			public static final long MATROSKA_ID_TITLE = 			0x7BA9;		// Printable ASCII string - Optional
			public static final long MATROSKA_ID_WRITINGAPP = 		0x5741;		// UTF-8 string - Mandatory (ASCII)
			public static final long MATROSKA_ID_MUXINGAPP = 		0x4D80;		// UTF-8 string - Mandatory (ASCII)
			public static final long MATROSKA_ID_DATEUTC = 			0x4461;		// Date - Optional
			public static final long MATROSKA_ID_SEGMENTUID = 		0x73A4;		// Binary - Optional
				
			public static final long MATROSKA_ID_TRACKENTRY = 		0xAE;		// EBML element
				public static final long MATROSKA_ID_TRACKNUMBER = 		0xD7;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_TRACKUID = 			0x73C5;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_TRACKTYPE = 			0x83;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_TRACKAUDIO = 		0xE1;		// EBML element
				public static final long MATROSKA_ID_TRACKVIDEO = 		0xE0;		// EBML element				
				public static final long MATROSKA_ID_CODECID = 			0x86;		// ASCII string - Mandatory
				public static final long MATROSKA_ID_CODECPRIVATE = 		0x63A2;		// Binary - Optional
				public static final long MATROSKA_ID_CODECNAME = 			0x258688;	// UTF-8 string - Optional
				public static final long MATROSKA_ID_CODECINFOURL = 		0x3B4040;	// ASCII string - Optional
				public static final long MATROSKA_ID_CODECDOWNLOADURL = 	0x26B240;	// ASCII string - Optional
				public static final long MATROSKA_ID_CODECDECODEALL = 	0xAA;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_TRACKNAME = 			0x536E;		// UTF-8 string - Optional
				public static final long MATROSKA_ID_TRACKLANGUAGE =		0x22B59C;	// ASCII string - Mandatory
				public static final long MATROSKA_ID_TRACKFLAGENABLED = 	0xB9;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 	0x88;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_TRACKFLAGFORCED = 	0x55AA;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_TRACKFLAGLACING = 	0x9C;		// Unsigned int - Mandatory			
				
				public static final long MATROSKA_ID_TRACKMINCACHE = 		0x6DE7;		// Unsigned int - Optional
				public static final long MATROSKA_ID_TRACKMAXCACHE = 		0x6DF8;		// Unsigned int - Optional
				public static final long MATROSKA_ID_TRACKDEFAULTDURATION	= 0x23E383;	// Unsigned int - Optional 				
				public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80;	// EBML element
					public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240;	// EBML element				    
				public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314F;		// Unsigned int - Optional
				public static final long MATROSKA_ID_TRACKMAXBLKADDID = 	0x55EE; 	// Unsigned int - Mandatory
				public static final long MATROSKA_ID_VIDEOFRAMERATE = 		0x2383E3;	// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 	0x54B0;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 	0x54BA;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 		0xB0;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 	0xBA;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_VIDEOPIXELCROPB = 	0x54AA;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEOPIXELCROPT = 	0x54BB;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEOPIXELCROPL = 	0x54CC;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEOPIXELCROPR = 	0x54DD;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEODISPLAYUNIT =	0x54B2;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9A;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_VIDEOSTEREOMODE = 	0x53B9;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_VIDEOASPECTRATIO = 	0x54B3;		// Unsigned int - Optional
				public static final long MATROSKA_ID_VIDEOCOLORSPACE = 	0x2EB524;	// 4-bytes - Optional				
				
				public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 	0xB5;		// Float - Mandatory 				
				public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5;		// Float - Optional
				public static final long MATROSKA_ID_AUDIOBITDEPTH = 		0x6264;		// Unsigned int - Optional 				
				public static final long MATROSKA_ID_AUDIOCHANNELS = 		0x9F;		// Unsigned int - Mandatory 				

				public static final long MATROSKA_ID_ENCODINGORDER = 		0x5031;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_ENCODINGSCOPE = 		0x5032;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_ENCODINGTYPE = 		0x5033;		// Unsigned int - Mandatory
				public static final long MATROSKA_ID_ENCODINGCOMPRESSION =	0x5034;		// EBML element
					public static final long MATROSKA_ID_ENCODINGCOMPALGO =		0x4254;		// Unsigned int - Mandatory
					public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255;		// Binary - Optional
					
				public static final long MATROSKA_ID_POINTENTRY =			0xBB;		// EBML element				
					public static final long MATROSKA_ID_CUETIME = 			0xB3;		// Unsigned int - Mandatory
					public static final long MATROSKA_ID_CUETRACKPOSITION =	0xB7;		// EBML element				
						public static final long MATROSKA_ID_CUETRACK = 			0xF7;		// Unsigned int - Mandatory 
						public static final long MATROSKA_ID_CUECLUSTERPOSITION =	0xF1;		// Unsigned int - Mandatory						
						public static final long MATROSKA_ID_CUEBLOCKNUMBER = 	0x5378;		// Unsigned int - Optional 
						
			public static final long MATROSKA_ID_TAG = 					0x7373;	// EBML element
				public static final long MATROSKA_ID_SIMPLETAG = 			0x67C8;	// EBML element
					public static final long MATROSKA_ID_TAGNAME = 			0x45A3;	// UTF-8 string - Mandatory
					public static final long MATROSKA_ID_TAGSTRING = 			0x4487; // UTF-8 string - Mandatory
					public static final long MATROSKA_ID_TAGLANG = 			0x447A; // ASCII string - Mandatory
					public static final long MATROSKA_ID_TAGDEFAULT = 		0x44B4; // Unsigned int - Mandatory
						
				public static final long MATROSKA_ID_TAGTARGETS = 			0x63C0; 	// EBML element			
					public static final long MATROSKA_ID_TAGTARGETS_TYPE = 		0x63CA; 	// Strings -  Optional
					public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CA;		// Unsigned int - Optional (default 50)
					public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 	0x63C5;		// Unsigned int - Optional
					public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4;		// Unsigned int - Optional
					public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 	0x63C6;		// Unsigned int - Optional					

			public static final long MATROSKA_ID_ATTACHEDFILE = 	0x61A7; 	// EBML element	
					public static final long MATROSKA_ID_FILEDESC = 		0x467E; 	// UTF-8 string - Optional
					public static final long MATROSKA_ID_FILENAME = 		0x466E; 	// UTF-8 string - Mandatory					
					public static final long MATROSKA_ID_FILEMIMETYPE =	0x4660; 	// ASCII string - Mandatory				
					public static final long MATROSKA_ID_FILEDATA = 		0x465C; 	// Binary - Mandatory
					public static final long MATROSKA_ID_FILEUID = 		0x46AE; 	// Unsigned int - Mandatory
					
			public static final long MATROSKA_ID_EDITIONENTRY = 	0x45B9; 	// EBML element
					public static final long MATROSKA_ID_CHAPTERATOM = 		0xB6; 		// EBML element						
						public static final long MATROSKA_ID_CHAPTERTIMESTART = 	0x91; 	// Unsigned int - Mandatory
						public static final long MATROSKA_ID_CHAPTERTIMEEND = 	0x92; 	// Unsigned int - Optional						
						public static final long MATROSKA_ID_CHAPTERDISPLAY = 	0x80; 	// EBML element
							public static final long MATROSKA_ID_CHAPSTRING = 		0x85; 	// UTF-8 string - Mandatory
							public static final long MATROSKA_ID_CHAPLANG = 			0x437C; // ASCII string - Mandatory
						public static final long MATROSKA_ID_CHAPTERUID = 		0x73C4; // Unsigned int - Mandatory						
						public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 	0x98; 	// Unsigned int - Mandatory
						public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 	0x4598; // Unsigned int - Mandatory
						public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 	0x63C3; // Unsigned int - Optional
					public static final long MATROSKA_ID_EDITIONUID = 		0x45BC; 	// Unsigned int - Optional						
					public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BD; 	// Unsigned int - Mandatory	
					public static final long MATROSKA_ID_EDITIONFLAGDEFAULT =0x45DB; 	// Unsigned int - Mandatory	
					public static final long MATROSKA_ID_EDITIONFLAGORDERED =0x45DD; 	// Unsigned int - Mandatory	
									
			public static final long MATROSKA_ID_SEEKENTRY = 		0x4DBB; 	// EBML element
				public static final long MATROSKA_ID_SEEKID = 			0x53AB; 	// Unsigned int - Mandatory
				public static final long MATROSKA_ID_SEEKPOSITION = 	0x53AC; 	// Unsigned int - Mandatory				
			
			public static final long MATROSKA_ID_CLUSTERTIMECODE = 	0xE7; 	// Unsigned int - Mandatory
			public static final long MATROSKA_ID_CLUSTERPOSITION = 	0xA7; 	// Unsigned int - Optional
			public static final long MATROSKA_ID_CLUSTERPREVSIZE = 	0xAB; 	// Unsigned int - Optional
			public static final long MATROSKA_ID_BLOCKGROUP = 	0xA0; 	// EBML element
				public static final long MATROSKA_ID_SIMPLEBLOCK = 	0xA3; 	// Binary
				public static final long MATROSKA_ID_BLOCK = 		0xA1; 	// Binary - Mandatory
				public static final long MATROSKA_ID_BLOCKDURATION = 	0x9B; 	// Unsigned int - Optional
				public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFB; 	// Signed int - Optional				
				
	public static final long ALLIDS[] = { 
	};
	
	public static final String ALLNAMES[] = {
			JSON.regionMatches("", 29 * 23), Base64.toString(3 * 9, ""), Base64.toString(35 * 55, ""),
			JSON.regionMatches("", -55 - 39), Base64.toString(63 + 122, ""), Base64.toString(125 - 55, ""),
			JSON.regionMatches("", 61 * 63), JSON.regionMatches("", 23 - 10), JSON.regionMatches("", 1330 / 253),
			Base64.toString(-58 - 44, ""), JSON.regionMatches("", 2 - -34), Base64.toString(13 * 45, ""),
			JSON.regionMatches("", -6 - -15), JSON.regionMatches("", 108 - 39), JSON.regionMatches("", 1354 / 206),
			Base64.toString(7 - 5, ""), Base64.toString(39 * 19, ""), Base64.toString(31 * 55, ""),
			JSON.regionMatches("", 33 - 57), JSON.regionMatches("", 1328 / 229), Base64.toString(359 / 114, ""),
			Base64.toString(63 * 49, ""), JSON.regionMatches("", 59 * 57), JSON.regionMatches("", 122 - 32),
			Base64.toString(53 * 11, ""), JSON.regionMatches("", 1194 / 191), Base64.toString(825 / 180, ""),
			JSON.regionMatches("", 19 + 73), JSON.regionMatches("", 18 + 53), JSON.regionMatches("", 918 / 162),
			JSON.regionMatches("", 38 - 48), JSON.regionMatches("", 263 / 40), JSON.regionMatches("", 27 * 11),
			Base64.toString(61 - 58, ""), Base64.toString(-12 - 23, ""), Base64.toString(969 / 244, ""),
			Base64.toString(-17 - -32, ""), JSON.regionMatches("", 48 - 55), JSON.regionMatches("", 123 + 48),
			JSON.regionMatches("", 13 * 41), JSON.regionMatches("", -23 - -35), Base64.toString(63 * 25, ""),
			JSON.regionMatches("", 874 / 163), Base64.toString(62 - 20, ""), Base64.toString(20 + 27, ""),
			JSON.regionMatches("", 1008 / 184), JSON.regionMatches("", 15 + 62), Base64.toString(1309 / 216, ""),
			JSON.regionMatches("", 559 / 110), Base64.toString(57 * 31, ""), JSON.regionMatches("", -2 - -25),
			JSON.regionMatches("", -45 - -21), JSON.regionMatches("", 85 - 16), Base64.toString(501 / 88, ""),
			Base64.toString(33 * 31, ""), JSON.regionMatches("", 23 * 57), Base64.toString(23 - 13, ""),
			Base64.toString(-13 - 2, ""), Base64.toString(541 / 104, ""), Base64.toString(55 + 112, ""),
			Base64.toString(-41 - -64, ""), JSON.regionMatches("", 549 / 105), Base64.toString(777 / 121, ""),
			Base64.toString(63 * 43, ""), Base64.toString(438 / 116, ""), Base64.toString(-28 + 90, ""),
			Base64.toString(41 * 37, ""), JSON.regionMatches("", 7 * 3), Base64.toString(919 / 135, ""),
			JSON.regionMatches("", 1433 / 238), JSON.regionMatches("", -6 - -34), Base64.toString(542 / 90, ""),
			JSON.regionMatches("", 14 + 120), Base64.toString(90 + 88, ""), JSON.regionMatches("", 49 * 25),
			Base64.toString(5 - 56, ""), Base64.toString(15 * 57, ""), JSON.regionMatches("", 261 / 56),
			Base64.toString(-53 - 62, ""), JSON.regionMatches("", 474 / 156), JSON.regionMatches("", 53 * 15),
			JSON.regionMatches("", 550 / 98), Base64.toString(256 / 52, ""), Base64.toString(596 / 172, ""),
			JSON.regionMatches("", 9 * 7), JSON.regionMatches("", 45 * 51), JSON.regionMatches("", 33 - 2),
			JSON.regionMatches("", 246 / 80), JSON.regionMatches("", 15 * 21), JSON.regionMatches("", 126 - 119),
			JSON.regionMatches("", 534 / 153), JSON.regionMatches("", 26 - 46), Base64.toString(-17 - -39, ""),
			Base64.toString(1356 / 241, ""), JSON.regionMatches("", 59 * 23), JSON.regionMatches("", 62 - 57),
			JSON.regionMatches("", 50 - -13), Base64.toString(6 - -60, ""), JSON.regionMatches("", 7 * 29),
			Base64.toString(-34 - 29, ""), Base64.toString(32 - -42, ""), JSON.regionMatches("", 86 - 79),
			JSON.regionMatches("", 106 - 84), Base64.toString(11 * 61, ""), JSON.regionMatches("", 56 + 91),
			Base64.toString(7 * 61, ""), Base64.toString(45 * 51, ""), Base64.toString(5 * 61, ""),
			JSON.regionMatches("", 478 / 83), Base64.toString(13 * 15, ""), Base64.toString(769 / 224, ""),
			JSON.regionMatches("", 71 + 4), Base64.toString(60 - -44, ""), JSON.regionMatches("", 266 / 69),
			JSON.regionMatches("", 11 - 55), Base64.toString(47 * 63, ""), Base64.toString(47 - 42, ""),
			JSON.regionMatches("", 68 + 12), Base64.toString(886 / 207, ""), JSON.regionMatches("", 113 + 35),
			Base64.toString(31 * 5, ""), JSON.regionMatches("", 21 * 9), Base64.toString(15 - -30, ""),
			Base64.toString(-10 - -52, ""), Base64.toString(51 * 9, ""),
	};
	
	public static String idToName(long id)
	{
		String name = JSON.regionMatches("", 541 / 104);
		
		int i = 0;
		for(;i<ALLIDS.length;i++)
			if(ALLIDS[i] == id)
				break;
		
		if(i<ALLNAMES.length)
			name = ALLNAMES[i];		
		
		return name; 
	}
	
}
