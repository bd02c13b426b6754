/*
 * Holds the string keys and integer codes that logging code uses to label an entry: field
 * identifiers, categories, event names, status codes and protocol labels. Each scalar member is a
 * public static final field with a literal initializer, so the compiler inlines its value into
 * every class that reads it. After you change one here, recompile every class that uses it, or
 * that class keeps the old value. The three arrays at the end work differently: they are not
 * compile-time constants, and their elements come from calls into Base64 and JSON that run once,
 * when the class is initialized.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Only static members are declared, so nothing here depends on creating an instance.
 */
public class WMSLoggerIDs
{
	// field IDs to use for logger settings
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";

	/**
	 * This second group continues the field keys above it and follows the same pattern of
	 * lowercase words joined by hyphens.
	 */
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";
	
	// categories
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";	
	public static final String CAT_smoothstreaming = "smoothstreaming";
    public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
    public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	// events
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	
	/**
	 * Its value carries a "CTRL-" prefix and uppercase letters, unlike every event value listed
	 * above it.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	// status codes
	// connection events
	public static final int STAT_connect_pending_wating = 100;
	public static final int STAT_connect_successful = 200;
	/**
	 * This shares 302 with STAT_connect_redirect, so a logged 302 on its own does not say which of
	 * the two applies.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	/**
	 * 409 also appears as STAT_publish_in_use. Within connect events it means only this resource
	 * case.
	 */
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	// play events
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;

	// publish events
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	// stop events
	public static final int STAT_stop_successful = 200;
	/**
	 * Apart from 200, this is the only stop code. A stop ended by the client is logged as 408.
	 */
	public static final int STAT_stop_client_disconnect = 408;

	// general events
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	// protocols
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";
	
	/**
	 * Each HTTP label is a scheme followed by a variant in parentheses, such as "http (smooth)".
	 * The group at 164 repeats the pattern with "https".
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
    public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";

	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	/**
	 * The variant text here is "dvr", while CAT_dvrchunk uses "dvrchunk", so the two cannot be
	 * matched by comparing their texts directly.
	 */
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
	
	/**
	 * Built in order from 37 calls to Base64.toString(int, String) or JSON.regionMatches(String,
	 * int), and Java evaluates array initializers left to right. The int arguments are constant
	 * expressions folded with Java integer arithmetic, so 473 / 81 passes 5 and -33 - -5 passes
	 * -28. If any call throws, class initialization fails with ExceptionInInitializerError, and
	 * later uses of the class fail with NoClassDefFoundError. Reading the inlined constants above
	 * does not trigger initialization, but reading this array does.
	 */
	public static final String[] FD_ALL = new String[] {
			Base64.toString(127 - 34, ""),
			Base64.toString(41 * 29, ""),
			JSON.regionMatches("", 51 * 19),
			Base64.toString(473 / 81, ""),
			Base64.toString(19 * 17, "7>"),
			Base64.toString(-33 - -5, ""),
			JSON.regionMatches("", -48 - -62),
			Base64.toString(25 * 21, ""),
			Base64.toString(53 * 7, ""),
			Base64.toString(74 + 118, ""),
			Base64.toString(109 - 71, ""),
			JSON.regionMatches("", 474 / 98),
			Base64.toString(25 * 53, ""),
			Base64.toString(179 / 40, ""),
			JSON.regionMatches("", -20 - 9),
			JSON.regionMatches("", 1448 / 243),
			Base64.toString(53 * 19, ""),
			JSON.regionMatches("", 431 / 117),
			Base64.toString(35 * 29, ""),
			JSON.regionMatches("", 57 * 5),
			Base64.toString(-64 - -61, ""),
			JSON.regionMatches("", 474 / 113),
			Base64.toString(12 - 13, ""),
			JSON.regionMatches("", 41 * 31),
			Base64.toString(41 + 56, ""),
			JSON.regionMatches("", 119 + 63),
			Base64.toString(97 + 46, ""),
			Base64.toString(31 + 111, ""),
			JSON.regionMatches("", 36 + 43),
			Base64.toString(40 - 10, ""),
			Base64.toString(55 * 45, ""),
			Base64.toString(797 / 229, ""),
			Base64.toString(126 + 5, ""),
			JSON.regionMatches("", 15 + 42),
			JSON.regionMatches("", 9 - 20),
			Base64.toString(38 - 37, ""),
			Base64.toString(592 / 169, ""),
	};
	
	/**
	 * Built the same way as FD_ALL, with 12 calls evaluated in order. Integer division truncates,
	 * so 1544 / 223 passes 6 and 547 / 135 passes 4. The element order is fixed by this
	 * initializer alone.
	 */
	public static final String[] CAT_ALL = new String[] {
			JSON.regionMatches("", 87 + 71),
			Base64.toString(61 - 23, "pogz~"),
			Base64.toString(-43 - 38, ""),
			JSON.regionMatches("", 47 * 63),
			Base64.toString(547 / 135, ""),
			Base64.toString(33 * 55, ""),
			Base64.toString(1544 / 223, ""),
			JSON.regionMatches("", 29 - -64),
			Base64.toString(40 + 2, ""),
			Base64.toString(27 * 39, ""),
			Base64.toString(25 * 23, ""),
			Base64.toString(3 + 92, ""),
    };	

	/**
	 * Built the same way, with 34 calls. For example, 728 / 142 passes 5 and -45 - -48 passes 3.
	 * The trailing comma after the last element is legal Java and adds no element.
	 */
	public static final String[] EVT_ALL = new String[] {
			JSON.regionMatches("", 728 / 142),
			Base64.toString(57 * 57, ""),
			JSON.regionMatches("", -45 - -48),
			JSON.regionMatches("", 23 + 82),
			Base64.toString(111 - 82, ""),
			JSON.regionMatches("", 61 * 43),
			JSON.regionMatches("", 478 / 100),
			JSON.regionMatches("=/:#4", 37 * 9),
			Base64.toString(592 / 137, ""),
			Base64.toString(354 / 80, ""),
			Base64.toString(19 * 5, ",4.2"),
			Base64.toString(202 / 57, ""),
			Base64.toString(47 * 23, ""),
			JSON.regionMatches("", 98 + 52),
			Base64.toString(31 - 28, ""),
			JSON.regionMatches("", 15 * 39),
			JSON.regionMatches("", 107 + 114),
			JSON.regionMatches("", -63 - -58),
			Base64.toString(17 * 49, ""),
			JSON.regionMatches("", 21 * 13),
			JSON.regionMatches("", 310 / 65),
			Base64.toString(535 / 79, ""),
			Base64.toString(-40 - 43, ""),
			JSON.regionMatches("", -35 - -49),
			JSON.regionMatches("", 45 + 57),
			JSON.regionMatches("", 846 / 128),
			JSON.regionMatches("", 112 + 119),
			Base64.toString(51 * 15, ""),
			JSON.regionMatches("", 27 * 13),
			Base64.toString(794 / 219, ""),
			Base64.toString(70 - 12, ""),
			JSON.regionMatches("", 41 * 19),
			Base64.toString(47 * 39, ""),
			JSON.regionMatches("", 21 * 45),
	};
}
