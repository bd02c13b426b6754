/*
 * Handles stream-control requests from a connected client, such as creating, publishing, playing,
 * seeking, pausing and closing streams, plus a few queries about the client, files and the server.
 * Each handler takes the client, the incoming RequestFunction and its AMF parameter list, and
 * reads its arguments by position, starting at index 3. Streams live in the application instance's
 * MediaStreamMap and are found by client plus a numeric id, usually the request's source id from
 * function.getSrc(). Most handlers that change a found stream do so inside synchronized(stream).
 * Replies go out either through sendResult for plain values or as ResponseFunction status objects
 * added to the client's ResponseFunctions queue; play and play2 parse their arguments and then
 * dispatch by type code to playStream, stopStream or switchStream.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Many handlers cast inClient to Client to reach its last-stream-id, open-stream and play or
 * publish lists. They therefore need the concrete Client type, and any other IClient
 * implementation makes the cast throw ClassCastException.
 */
public class ModuleCore extends ModuleBase
{
    /**
     * Allocates the next stream index for this client, asks the map for a stream under that index
     * with the flag true, records the index as the client's last stream id and replies with it.
     * The result of getStream may still be null, and the id is recorded and returned either way.
     */
    public static void createStream(IClient inClient, RequestFunction function, AMFDataList params)
    {
        IMediaStream stream = null;
        int nextId = 0;

        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();
        nextId = streamMap.getNextStreamIndex(inClient);

        stream = streamMap.getStream(inClient, nextId, true);

        // The info line is written only when a stream came back and the client is still connected;
        // setLastStreamId and sendResult run in every case.
        if (stream != null && inClient.isConnected())
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 1112 / 200), "", 200, Base64.toString(329 / 95, "") + inClient.getStreamType() + JSON.regionMatches("", 1091 / 169) + nextId);
        }

        ((Client)inClient).setLastStreamId(nextId);

        // The reply carries nextId even when no stream was obtained, so the client always learns
        // which index was assigned.
        sendResult(inClient, params, nextId);
    }

    /**
     * Rebuilds the stream at an id the client chooses. The id comes from a number at params index
     * 3; any stream already at that id is closed on the client and removed from the map, and a new
     * one is then requested for the same id. Nothing is sent back.
     */
    public static void initStream(IClient inClient, RequestFunction function, AMFDataList params)
    {
        IMediaStream stream = null;
        int currentId = 0;

        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

        // With fewer than four params, or when index 3 is not a number, currentId stays 0 and the
        // whole method does nothing.
        if (params.size() >= 4)
        {
            AMFData dataId = params.get(3);
            if (dataId.getType() == AMFData.DATA_TYPE_NUMBER)
            {
                // The AMF number arrives as a Double and is truncated by intValue, so 3.9 becomes
                // id 3.
                Double d = (Double)dataId.getValue();
                currentId = d.intValue();
            }
        }

        // Only positive ids are acted on, so 0 and any negative number are ignored.
        if (currentId > 0)
        {
            // closeOpenStream runs before removeStream, so the client closes the old stream while
            // the map still holds it; only after removal is the same id requested again.
            stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                ((Client)inClient).closeOpenStream(stream);
                streamMap.removeStream(inClient, currentId);
            }

            // Only when this second lookup returns a stream is it logged and stored as the
            // client's last stream id; a null result leaves the previous last id unchanged.
            stream = streamMap.getStream(inClient, currentId, true);
            if (stream != null)
            {
                if (inClient.isConnected())
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(33 * 49, ""), "", 200, Base64.toString(686 / 182, "") + inClient.getStreamType() + Base64.toString(511 / 153, "") + currentId);
                }
                ((Client)inClient).setLastStreamId(currentId);
            }
        }
    }

    /**
     * Frees a stream name in the application's map. When a stream with the given name exists and
     * has an owning client, that client closes it; otherwise only the name entry is cleared. The
     * name comes from params index 3, and with fewer than four params nothing happens.
     */
    public static void releaseStream(IClient inClient, RequestFunction function, AMFDataList params)
    {
        JSON.regionMatches("", 63 * 13);
        String streamName = null;
        String transcodeParams = "";
        // mediaReaderHint starts as a fixed default and is replaced below by the second element
        // returned from decodeStreamExtension.
        String mediaReaderHint = JSON.regionMatches("", 218 / 41);

        if (params.size() >= 4)
        {
            streamName = getParamString(params, 3);
            MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

            if (streamName != null)
            {
                // decodeStreamExtension returns a two-element array: element 0 becomes the name
                // and element 1 the reader hint.
                String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
                streamName = parts[0];
                mediaReaderHint = parts[1];

                // hasParams tests for a fixed marker string. Only when that marker is absent and
                // qPos is non-negative is the name split: everything after qPos goes into
                // transcodeParams and everything before it stays as the name.
                boolean hasParams = streamName.indexOf(Base64.toString(26 + 37, "")) >= 0;
                int qPos = streamName.indexOf("");
                if (!hasParams && qPos >= 0)
                {
                    transcodeParams = streamName.substring(qPos + 1);
                    streamName = streamName.substring(0, qPos);
                }
            }

            IMediaStream stream = null;
            boolean close = true;
            // The lookup is by name alone, not by client and id, so a stream opened by a different
            // client is found as well.
            stream = streamMap.getStream(streamName);
            if (stream != null)
            {
                // Only a stream with an owner is closed through that owner; a stream with no
                // client falls through to clearing the name.
                IClient ownerClient = stream.getClient();
                if (ownerClient != null)
                {
                    // A failure while closing is logged with the stream name and e.toString() and
                    // then swallowed. close is still set to false, so the name is not cleared
                    // after a failed close.
                    try
                    {
                        ((Client)ownerClient).closeOpenStream(stream);
                    }
                    catch (Exception e)
                    {
                        getLogger().error(JSON.regionMatches("", -15 - -12) + streamName + JSON.regionMatches("", 66 + 112) + e.toString());
                    }
                    close = false;
                }
            }

            // close stays true when no stream had the name or the stream had no owner, and in both
            // cases only the name entry is cleared.
            if (close)
            {
                // release unpublished stream names
                streamMap.clearStreamName(streamName);
            }
        }
    }

    /**
     * Replies with the value last stored by setLastStreamId, which createStream and initStream
     * set.
     */
    public static void getLastStreamId(IClient inClient, RequestFunction function, AMFDataList params)
    {
        sendResult(inClient, params, ((Client)inClient).getLastStreamId());
    }

    /**
     * Closes and removes the stream whose id arrives as a number at params index 3. As in
     * initStream, a missing, non-number or non-positive id does nothing, and no reply is sent.
     */
    public static void deleteStream(IClient inClient, RequestFunction function, AMFDataList params)
    {
        IMediaStream stream = null;
        int currentId = 0;

        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

        if (params.size() >= 4)
        {
            AMFData dataId = params.get(3);
            if (dataId.getType() == AMFData.DATA_TYPE_NUMBER)
            {
                Double d = (Double)dataId.getValue();
                currentId = d.intValue();
            }
        }

        if (currentId > 0)
        {
            // The closing order matches initStream: the client closes the stream first, then the
            // map drops the id.
            stream = streamMap.getStream(inClient, currentId);
            ((Client)inClient).closeOpenStream(stream);
            streamMap.removeStream(inClient, currentId);
        }
    }

    /**
     * Starts or stops publishing on the stream at the request's source id. A string at index 3
     * gives the name and an optional string at index 4 the publish type. A missing name, or one
     * equal to either of two fixed strings, takes the final else branch, which only closes the
     * stream. With a name present, the client's access decides whether a success or a failure
     * status object is queued.
     */
    public static void publish(IClient inClient, RequestFunction function, AMFDataList params)
    {
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();
        // clientId is placed in every status object this handler builds.
        double clientId = inClient.getClientId();

        String streamParamQueryString = "";
        String streamName = null;
        boolean record = false;

        String mediaReaderHint = JSON.regionMatches("", 222 / 74);

        // The stream to publish on is picked by the source id of the incoming request, not by a
        // value in params.
        int streamId = function.getSrc();

        if (params.size() >= 4)
        {
            AMFData dataStream = params.get(3);
            if (dataStream.getType() == AMFData.DATA_TYPE_STRING)
            {
                streamName = (String)dataStream.getValue();
                if (streamName != null)
                {
                    // The name is trimmed before the two case-insensitive comparisons, so
                    // surrounding spaces neither defeat the match nor end up in the published
                    // name.
                    streamName = streamName.trim();
                    if (streamName.equalsIgnoreCase(JSON.regionMatches("", 354 / 111)) || streamName.equalsIgnoreCase(JSON.regionMatches("", 1458 / 227)))
                        streamName = null;
                }
            }
        }

        IMediaStream stream = null;

        if (streamName != null)
        {
            // Extension decoding and the query split follow the same pattern as in releaseStream,
            // but the split-off part is stored as the stream's query string.
            String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
            streamName = parts[0];
            mediaReaderHint = parts[1];

            boolean hasParams = streamName.indexOf(Base64.toString(405 / 101, "")) >= 0;
            int qPos = streamName.indexOf("");
            if (!hasParams && qPos >= 0)
            {
                streamParamQueryString = streamName.substring(qPos + 1);
                streamName = streamName.substring(0, qPos);
            }

            String pubType = null;
            // stream can be null here; then the name is parsed but no status is queued and nothing
            // else changes.
            stream = streamMap.getStream(inClient, streamId);

            // lAppend starts from the stream's current append flag. The publish type below can
            // only turn it on, never off.
            boolean lAppend = false;

            if (stream == null)
                lAppend = false;
            else
                lAppend = stream.isAppend();

            if (params.size() >= 5)
            {
                AMFData dataId = params.get(4);
                if (dataId.getType() == AMFData.DATA_TYPE_STRING)
                {
                    pubType = (String)dataId.getValue();
                    // The type string is split on a fixed separator and only the first token is
                    // examined. A token equal, ignoring case, to either of two fixed strings sets
                    // record; one equal to a third fixed string sets lAppend. Tokens after the
                    // first are ignored, and a non-string at index 4 leaves both flags as they
                    // were.
                    String pubRecord[] = pubType.split(JSON.regionMatches("", 400 / 104));
                    if (pubRecord.length > 0)
                    {
                        if (pubRecord[0].compareToIgnoreCase(Base64.toString(29 * 47, "")) == 0 || pubRecord[0].compareToIgnoreCase(Base64.toString(39 * 41, "")) == 0)
                        {
                            record = true;
                        }
                        if (pubRecord[0].compareToIgnoreCase(Base64.toString(59 - 27, "")) == 0)
                        {
                            lAppend = true;
                        }
                    }
                }
            }

            if (stream != null)
            {
                // The replies and all state changes for this publish happen under the stream's
                // monitor, so other handlers that lock the same stream cannot interleave with
                // them.
                synchronized(stream)
                {
                    // getAccess returns a flag array. Publishing reads only element 1, while
                    // playStream, stopStream and switchStream read element 0.
                    boolean[] access = stream.getAccess(inClient, streamName);

                    ResponseFunction response = null;
                    // The status object is built through the stream's owning client and its
                    // response object, and setSrc(streamId) ties it to the publishing stream id.
                    response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    response.createDefaultMessage(Base64.toString(1498 / 226, ""), 0);
                    response.setSrc(streamId);

                    // With access granted, a separate raw ResponseFunction holding an empty byte
                    // array and doBreak set is queued on the requesting client before the status
                    // response, which is added after this if/else. The stream's publish-stop log
                    // event flag is also set.
                    if (access[1])
                    {
                        AMFDataObj obj = new AMFDataObj();
                        obj.put(JSON.regionMatches("", 27 - 17), new AMFDataItem(Base64.toString(-33 - -19, "")));
                        obj.put(JSON.regionMatches("", -27 - -21), new AMFDataItem(JSON.regionMatches("", 7 * 25)));
                        obj.put(Base64.toString(1178 / 225, ""), new AMFDataItem(Base64.toString(1280 / 199, "") + streamName + ""));
                        obj.put(JSON.regionMatches("", 49 * 37), new AMFDataItem(clientId));
                        response.addBody(obj);

                        byte[] empty = new byte[0];
                        ResponseFunction respRawFunc = new ResponseFunction(inClient);
                        respRawFunc.addBytes(empty);
                        respRawFunc.doBreak = true;
                        respFunctions.add(respRawFunc);

                        stream.setSendPublishStopLogEvent(true);
                    }
                    else
                    {
                        // Without access, the same kind of status object is built with different
                        // fixed values. The stream itself is left untouched, and the refusal is
                        // logged with code 401 further down.
                        AMFDataObj obj = new AMFDataObj();
                        obj.put(JSON.regionMatches("", 677 / 127), new AMFDataItem(Base64.toString(94 - 1, "")));
                        obj.put(JSON.regionMatches("", 10 - 53), new AMFDataItem(JSON.regionMatches("", 25 * 17)));
                        obj.put(Base64.toString(55 * 31, ""), new AMFDataItem(JSON.regionMatches("", 173 / 54) + streamName + ""));
                        obj.put(Base64.toString(-27 - 52, ""), new AMFDataItem(clientId));
                        response.addBody(obj);
                    }

                    // The status response is queued in both branches; when access was granted it
                    // follows the raw break function added above.
                    respFunctions.add(response);

                    if (access[1])
                    {
                        // The stream's open, record, append, name, hint and query state is all set
                        // before it joins the client's publish list and before any notification,
                        // so code reached from those calls sees the final values.
                        stream.setOpen(true);
                        stream.setRecord(record);
                        stream.setAppend(lAppend);
                        stream.setName(streamName);
                        stream.setExt(mediaReaderHint);
                        stream.setQueryStr(streamParamQueryString);
                        ((Client)inClient).addPublishStreams(stream);

                        if (access[1])
                        {
                            // Exactly one of two things happens per publish. A recording publish
                            // gets a second status object and sets the record-stop log flag; a
                            // non-recording publish instead calls notifyPlayPublish on the map.
                            if (record)
                            {
                                response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                response.createDefaultMessage(Base64.toString(502 / 130, ""), 0);
                                response.setSrc(streamId);

                                AMFDataObj obj = new AMFDataObj();
                                obj.put(JSON.regionMatches("", 638 / 123), new AMFDataItem(JSON.regionMatches("", 19 * 53)));
                                obj.put(Base64.toString(284 / 92, ""), new AMFDataItem(Base64.toString(95 + 71, "")));
                                obj.put(Base64.toString(746 / 198, ""), new AMFDataItem(JSON.regionMatches("", 47 - -54) + streamName + ""));
                                obj.put(Base64.toString(34 - -18, ""), new AMFDataItem(clientId));
                                response.addBody(obj);

                                respFunctions.add(response);
                                stream.setSendRecordStopLogEvent(true);
                            }
                            else
                            {
                                streamMap.notifyPlayPublish(stream);
                            }
                        }

                        // startPublishing runs only after the replies are queued and the map or
                        // record status has been handled. It is followed by one info line, a
                        // second one when recording, and notifyActionPublish with the name and the
                        // record and append flags.
                        stream.startPublishing();

                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(53 * 21, ""), "", 200, streamName);
                        if (record)
                        {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(34 + 115, ""), "", 200, streamName);
                        }
                        stream.notifyActionPublish(streamName, record, lAppend);
                    }
                    else
                    {
                        // A refused publish is logged with code 401 instead of 200 and changes no
                        // stream state.
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 1599 / 229), "", 401, streamName);
                    }
                }
            }
            
        }
        else
        {
            // This branch is reached when no usable name was given. The stream at the request's
            // source id, if one exists, is closed on the client, and no status is sent.
            stream = streamMap.getStream(inClient, streamId);
            if (stream != null)
                ((Client)inClient).closeOpenStream(stream);
        }
    }

    public static void setBandwidthLimit(IClient inClient, RequestFunction function, AMFDataList params)
    {
    }

    /**
     * Handles type codes 12 and 13 for play and play2. With play access, switchName receives every
     * parsed value unchanged. Without it, a failure status object goes through the stream's owner,
     * carrying the stream's own source id, and the refusal is logged with code 401. A null stream
     * does nothing.
     */
    private static void switchStream(IClient inClient, IMediaStream stream, String streamName, String streamParamQueryString, String mediaReaderHint, String streamParams, double startTime, double playLen, int typeCode)
    {
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();

        getAppInstance(inClient);

        if (stream != null)
        {
            synchronized(stream)
            {
                // Element 0 of the access array governs every play-side action, unlike publish,
                // which reads element 1.
                boolean[] access = stream.getAccess(inClient, streamName);
                if (access[0])
                {
                    stream.switchName(streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                }
                else
                {
                    ResponseFunction response = null;
                    response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    response.createDefaultMessage(JSON.regionMatches("", 23 - 4), 0);
                    // The failure status carries stream.getSrc() rather than a request id, because
                    // this helper receives only the stream.
                    response.setSrc(stream.getSrc());

                    AMFDataObj obj = new AMFDataObj();
                    obj.put(JSON.regionMatches("", 899 / 158), new AMFDataItem(JSON.regionMatches("", 7 - 31)));
                    obj.put(Base64.toString(605 / 125, ""), new AMFDataItem(Base64.toString(108 + 78, "")));
                    obj.put(Base64.toString(66 - 59, ""), new AMFDataItem(JSON.regionMatches("", 34 + 46) + streamName + ""));
                    obj.put(Base64.toString(63 + 109, ""), new AMFDataItem(clientId));
                    response.addBody(obj);
                    respFunctions.add(response);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 7 - 27), "", 401, streamName);
                }
            }
        }
    }

    /**
     * Handles type code 10 the same way switchStream handles 12 and 13, except that success calls
     * stopName and the failure object uses its own fixed strings.
     */
    private static void stopStream(IClient inClient, IMediaStream stream, String streamName, String streamParamQueryString, String mediaReaderHint, String streamParams, double startTime, double playLen, int typeCode)
    {
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();
        getAppInstance(inClient);

        if (stream != null)
        {
            synchronized(stream)
            {
                boolean[] access = stream.getAccess(inClient, streamName);
                if (access[0])
                {
                    stream.stopName(streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                }
                else
                {
                    ResponseFunction response = null;
                    response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    response.createDefaultMessage(JSON.regionMatches("", 632 / 176), 0);
                    response.setSrc(stream.getSrc());

                    AMFDataObj obj = new AMFDataObj();
                    obj.put(JSON.regionMatches("", -42 - -29), new AMFDataItem(Base64.toString(27 + 62, "")));
                    obj.put(JSON.regionMatches("", 108 + 72), new AMFDataItem(Base64.toString(32 - 28, "")));
                    obj.put(JSON.regionMatches("", 15 * 53), new AMFDataItem(Base64.toString(110 - 70, "") + streamName + ""));
                    obj.put(Base64.toString(1035 / 215, ""), new AMFDataItem(clientId));

                    response.addBody(obj);
                    respFunctions.add(response);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 346 / 86), "", 401, streamName);
                }
            }
        }
    }

    /**
     * Handles every type code other than 10, 12 and 13. With play access it marks the stream open
     * and playing, sets its name from all parsed values, and then acts by type code. Without
     * access it queues a failure status on the stream's owner and logs code 401.
     */
    private static void playStream(IClient inClient, IMediaStream stream, String streamName, String streamParamQueryString, String mediaReaderHint, String streamParams, double startTime, double playLen, int typeCode)
    {
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();
        IApplicationInstance appInstance = getAppInstance(inClient);

        if (stream != null)
        {
            synchronized(stream)
            {
                boolean[] access = stream.getAccess(inClient, streamName);
                if (access[0])
                {
                    stream.setOpen(true);
                    stream.setPlay(true);

                    stream.setName(streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                    // The name is read back from the stream after setName instead of reusing
                    // streamName, so addPlayStreamByName registers whatever name the stream
                    // stored.
                    String name = stream.getName();
                    IMediaStreamPlay player = stream.getPlayer();
                    // Codes 1 and 3 start playback. The client's fast-play settings move onto the
                    // stream and are cleared on the client, the stream joins the client's play
                    // list, the player (if any) is reset with true, interrupted and started, and
                    // the stream is registered by name. For example, play with a true reset flag
                    // at index 6 yields code 1 and takes this path.
                    if (typeCode == 1 || typeCode == 3)
                    {
                        stream.setFastPlaySettings(inClient.getFastPlaySettings());
                        inClient.clearFastPlaySettings();
                        ((Client)inClient).addPlayStreams(stream);
                        if (player != null)
                        {
                            player.reset(true);
                            player.interruptPlay();
                            player.startPlay();
                        }

                        appInstance.addPlayStreamByName(stream, name);
                    }
                    else if (typeCode == 0 || typeCode == 2)
                    {
                        if (player != null)
                        {
                            player.reset(false);
                        }
                    }
                }
                else
                {
                    ResponseFunction response = null;
                    response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    response.createDefaultMessage(Base64.toString(10 + 84, ""), 0);
                    response.setSrc(stream.getSrc());

                    AMFDataObj obj = new AMFDataObj();
                    obj.put(Base64.toString(126 + 16, ""), new AMFDataItem(Base64.toString(121 + 18, "")));
                    obj.put(Base64.toString(37 - -61, ""), new AMFDataItem(Base64.toString(-5 - -14, "")));
                    obj.put(JSON.regionMatches("", 496 / 83), new AMFDataItem(Base64.toString(-43 + 78, "") + streamName + ""));
                    obj.put(Base64.toString(33 + 104, ""), new AMFDataItem(clientId));
                    response.addBody(obj);
                    respFunctions.add(response);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 117 - 115), "", 401, streamName);
                }
            }
        }
    }
    
    /**
     * Reads play options from an AMF object at params index 3 instead of positional arguments. It
     * resolves the name through the application's play alias, maps a transition string to a type
     * code and dispatches as play does. Anything other than an object at index 3 does nothing, and
     * any exception is logged and printed rather than thrown.
     */
    public static void play2(IClient inClient, RequestFunction function, AMFDataList params)
    {
        try
        {
            if (params.size() > 3)
            {
                if (params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
                {
                    AMFDataObj obj = params.getObject(3);

                    String streamName = Base64.toString(63 * 59, "");
                    String streamParamQueryString = null;
                    String mediaReaderHint = Base64.toString(47 * 23, "");
                    String streamParams = "";
                    // Defaults used when the object lacks a key: playLen -1.0, startTime -2.0 and
                    // typeCode 1, the same values play starts with.
                    double playLen = -1.0;
                    double startTime = -2.0;
                    int typeCode = 1;
                    boolean success = true;

                    int streamId = function.getSrc();

                    IApplicationInstance appInstance = inClient.getAppInstance();
                    // As in publish, the stream is found by the request's source id rather than by
                    // name.
                    IMediaStream stream = appInstance.getStreams().getStream(inClient, streamId);
                    ResponseFunctions respFunctions = inClient.getRespFunctions();
                    double clientId = inClient.getClientId();

                    // When the name key is present, its value is resolved through the play alias.
                    // A null result queues a failure status carrying the original name, logs code
                    // 401 and sets success to false, which skips the dispatch at the end.
                    if (obj.containsKey(JSON.regionMatches("", 833 / 187)))
                    {
                        streamName = obj.getString(Base64.toString(667 / 159, ""));
                        if (streamName != null)
                        {
                            String streamNameAlt = streamName;
                            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
                            if (streamName == null)
                            {
                                ResponseFunction response = null;
                                response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                response.createDefaultMessage(JSON.regionMatches("", -11 - -45), 0);
                                response.setSrc(stream.getSrc());

                                AMFDataObj arg = new AMFDataObj();
                                arg.put(JSON.regionMatches("", 43 * 43), new AMFDataItem(JSON.regionMatches("", -56 - -49)));
                                arg.put(Base64.toString(53 * 21, ""), new AMFDataItem(JSON.regionMatches("", 95 + 20)));
                                arg.put(JSON.regionMatches("", 11 * 63), new AMFDataItem(JSON.regionMatches("", -50 - -64) + streamNameAlt + ""));
                                arg.put(Base64.toString(9 * 37, ""), new AMFDataItem(clientId));
                                response.addBody(arg);
                                respFunctions.add(response);

                                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(45 * 33, ""), "", 401, streamName);
                                success = false;
                            }
                        }

                        if (streamName != null)
                        {
                            // Only a resolved, non-null name is decoded and split; the split-off
                            // part becomes streamParams.
                            String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
                            streamName = parts[0];
                            mediaReaderHint = parts[1];

                            boolean hasParams = streamName.indexOf(JSON.regionMatches("", 54 - 48)) >= 0;
                            int qPos = streamName.indexOf("");
                            if (!hasParams && qPos >= 0)
                            {
                                streamParams = streamName.substring(qPos + 1);
                                streamName = streamName.substring(0, qPos);
                            }
                        }
                    }
                    // The query-string value goes through the same extension decoding, but only
                    // element 0 is kept, so it never changes mediaReaderHint. Text after qPos is
                    // dropped rather than stored anywhere.
                    if (obj.containsKey(JSON.regionMatches("", 957 / 243)))
                    {
                        streamParamQueryString = obj.getString(Base64.toString(25 * 19, ""));
                        if (streamParamQueryString != null)
                        {
                            String[] parts = ModuleUtils.decodeStreamExtension(streamParamQueryString, mediaReaderHint);
                            streamParamQueryString = parts[0];

                            boolean hasParams = streamParamQueryString.indexOf(JSON.regionMatches("", 63 * 17)) >= 0;
                            int qPos = streamParamQueryString.indexOf("");
                            if (!hasParams && qPos >= 0)
                            {
                                streamParamQueryString = streamParamQueryString.substring(0, qPos);
                            }
                        }
                    }
                    // Length and start time are read with getInt, so they arrive as whole numbers
                    // and are then widened into the double fields.
                    if (obj.containsKey(Base64.toString(110 - 52, "")))
                    {
                        playLen = obj.getInt(Base64.toString(-29 - -62, ""));
                    }
                    if (obj.containsKey(Base64.toString(515 / 127, "")))
                    {
                        startTime = obj.getInt(Base64.toString(45 * 61, ""));
                    }
                    if (obj.containsKey(Base64.toString(-63 - 5, "")))
                    {
                        // Five fixed strings, compared ignoring case, map to codes 0, 1, 10, 12
                        // and 13. An unmatched or null value keeps the default code 1.
                        String transitionStr = obj.getString(Base64.toString(39 * 51, ""));
                        if (transitionStr != null)
                        {
                            if (transitionStr.equalsIgnoreCase(Base64.toString(212 / 44, "")))
                                typeCode = 0;
                            else if (transitionStr.equalsIgnoreCase(Base64.toString(36 - -15, "")))
                                typeCode = 1;
                            else if (transitionStr.equalsIgnoreCase(JSON.regionMatches("", 213 / 37)))
                                typeCode = 10;
                            else if (transitionStr.equalsIgnoreCase(JSON.regionMatches("", 45 - 3)))
                                typeCode = 12;
                            else if (transitionStr.equalsIgnoreCase(JSON.regionMatches("", 47 * 11)))
                                typeCode = 13;
                        }
                    }

                    // Codes 12 and 13 go to switchStream and 10 to stopStream; every other code,
                    // including 0 and 1, goes to playStream.
                    if (success == true)
                    {
                        if (typeCode == 12 || typeCode == 13)
                        {
                            switchStream(inClient, stream, streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                        }
                        else if (typeCode == 10)
                        {
                            stopStream(inClient, stream, streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                        }
                        else
                        {
                            playStream(inClient, stream, streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.toString(45 * 29, "") + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Positional form of play. Index 3 must be a string name. Index 4 (start time), index 5 (play
     * length) and index 6 (a reset flag or numeric type code) are optional, and each is used only
     * when it has the expected AMF type. The stream and client values are fetched before the try
     * block, so an exception there propagates to the caller.
     */
    public static void play(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamName = Base64.toString(13 * 39, "");
        String streamParamQueryString = null;
        String mediaReaderHint = Base64.toString(418 / 76, "");
        String streamParams = "";
        double playLen = -1.0;
        double startTime = -2.0;
        int typeCode = 1;
        int streamId = function.getSrc();

        IApplicationInstance appInstance = inClient.getAppInstance();
        IMediaStream stream = appInstance.getStreams().getStream(inClient, streamId);
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();

        try
        {
            if (params.size() > 3)
            {
                AMFData data = params.get(3);
                if (data.getType() == AMFData.DATA_TYPE_STRING)
                {
                    boolean success = true;
                    streamName = (String)data.getValue();
                    if (streamName != null)
                    {
                        String streamNameAlt = streamName;
                        // Alias resolution works as in play2. On failure a status carrying the
                        // original name is queued, code 401 is logged and success is cleared, so
                        // none of the argument parsing below runs.
                        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
                        if (streamName == null)
                        {
                            ResponseFunction response = null;
                            response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                            response.createDefaultMessage(JSON.regionMatches("", 25 * 47), 0);
                            response.setSrc(stream.getSrc());

                            AMFDataObj arg = new AMFDataObj();
                            arg.put(Base64.toString(194 / 31, ""), new AMFDataItem(JSON.regionMatches("", 51 * 27)));
                            arg.put(JSON.regionMatches("", 20 - 18), new AMFDataItem(Base64.toString(691 / 128, "")));
                            arg.put(Base64.toString(54 - -61, ""), new AMFDataItem(JSON.regionMatches("", 561 / 90) + streamNameAlt + ""));
                            arg.put(JSON.regionMatches("", 49 * 31), new AMFDataItem(clientId));
                            response.addBody(arg);
                            respFunctions.add(response);

                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", -40 - 43), "", 401, streamName);
                            success = false;
                        }
                    }

                    if (streamName != null)
                    {
                        // Decoding happens before the success check, but only a non-null name
                        // reaches it.
                        String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
                        streamName = parts[0];
                        mediaReaderHint = parts[1];
                    }


                    // Everything below runs only when the alias resolved; a failed resolution ends
                    // the request after its failure status.
                    if (success)
                    {

                        boolean hasParams = streamName.indexOf(Base64.toString(-35 - -43, "")) >= 0;
                        int qPos = streamName.indexOf("");
                        if (!hasParams && qPos >= 0)
                        {
                            streamParams = streamName.substring(qPos + 1);
                            streamName = streamName.substring(0, qPos);
                        }

                        if (streamName == null)
                            streamName = JSON.regionMatches("", 212 / 31);

                        // Start time and play length keep their defaults of -2.0 and -1.0 unless
                        // the matching position holds a number. A value of another type is ignored
                        // without error.
                        if (params.size() > 4)
                        {
                            data = params.get(4);
                            if (data.getType() == AMFData.DATA_TYPE_NUMBER)
                            {
                                Double d = (Double)data.getValue();
                                startTime = d.doubleValue();
                            }
                        }
                        if (params.size() > 5)
                        {
                            data = params.get(5);
                            if (data.getType() == AMFData.DATA_TYPE_NUMBER)
                            {
                                Double d = (Double)data.getValue();
                                playLen = d.doubleValue();
                            }
                        }
                        // Index 6 may be a boolean, where true gives code 1 and false gives code
                        // 0, or a number truncated to an int. For example, 12.0 selects
                        // switchStream below, 10.0 selects stopStream, and 3.0 takes the full
                        // start path in playStream.
                        if (params.size() > 6)
                        {
                            data = params.get(6);
                            if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
                            {
                                Boolean wasReset = (Boolean)(data.getValue());
                                typeCode = wasReset ? 1 : 0;
                            }
                            else if (data.getType() == AMFData.DATA_TYPE_NUMBER)
                            {
                                Double d = (Double)data.getValue();
                                typeCode = d.intValue();
                            }
                        }
                        if (typeCode == 12 || typeCode == 13)
                        {
                            switchStream(inClient, stream, streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                        }
                        else if (typeCode == 10)
                        {
                            stopStream(inClient, stream, streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                        }
                        else
                        {
                            playStream(inClient, stream, streamName, streamParamQueryString, mediaReaderHint, streamParams, startTime, playLen, typeCode);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.toString(760 / 121, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Closes the stream at the request's source id. It first removes the stream from the client's
     * play list when isPlay is true, or from its publish list otherwise. No reply is sent, and
     * nothing happens when no stream exists at that id.
     */
    public static void closeStream(IClient inClient, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

        IMediaStream stream = null;
        int currentId = function.getSrc();

        stream = streamMap.getStream(inClient, currentId);
        if (stream != null)
        {
            if (stream.isPlay())
                ((Client)inClient).removePlayStreams(stream);
            else
                ((Client)inClient).removePublishStreams(stream);
            ((Client)inClient).closeOpenStream(stream);
        }

    }

    /**
     * Seeks the stream at the request's source id to the number at index 3. The player gets the
     * value truncated to an int, while notifyActionSeek gets the full double: 12.7 becomes 12 for
     * player.seek and stays 12.7 for the notification. A missing or non-number argument seeks to
     * 0.
     */
    public static void seek(IClient inClient, RequestFunction function, AMFDataList params)
    {
    	IMediaStream stream = null;
    	int currentId = function.getSrc();
    	
    	MediaStreamMap streamMap = getAppInstance(inClient).getStreams();
    	
    	int time = 0;
    	double clientTime = 0;
    	if (params.size() >= 4)
    	{
    		AMFData dataTime = params.get(3);
    		if (dataTime.getType() == AMFData.DATA_TYPE_NUMBER)
    		{
    			Double d = (Double)dataTime.getValue();
    			time = d.intValue();
    			clientTime = d.doubleValue();
    		}		    
    	}
    	
    	stream = streamMap.getStream(inClient, currentId);
    	if (stream != null)
    	{
    		synchronized(stream)
    		{
    			// Fast-play settings are moved from the client to the stream and then cleared on
    			// the client, the same hand-off that playStream and pause perform.
    			stream.setFastPlaySettings(inClient.getFastPlaySettings());
    			inClient.clearFastPlaySettings();
    			IMediaStreamPlay player = stream.getPlayer();
    			if (player != null)
    			{
    				player.seek(time);
    			}
    			// The notification is sent even when the stream has no player and nothing was
    			// actually seeked.
    			stream.notifyActionSeek(clientTime);
    		}
    	}	    
    }

    /**
     * Pauses or resumes the stream at the request's source id. pauseVar is 1 for a true boolean at
     * index 3, 0 for false, and -1 when no boolean was given. A number at index 4 is truncated to
     * a long client time, so 1500.8 becomes 1500. Every exception inside is logged and printed.
     */
    public static void pause(IClient inClient, RequestFunction function, AMFDataList params)
    {
        try
        {
            IMediaStream stream = null;
            int currentId = function.getSrc();

            MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

            int pauseVar = -1;
            boolean isPaused = false;
            long clientTime = 0;

            if (params.size() >= 4)
            {
                AMFData dataPaused = params.get(3);
                if (dataPaused.getType() == AMFData.DATA_TYPE_BOOLEAN)
                {
                    pauseVar = (Boolean)dataPaused.getValue() ? 1 : 0;
                }
            }

            if (params.size() >= 5)
            {
                AMFData dataTime = params.get(4);
                if (dataTime.getType() == AMFData.DATA_TYPE_NUMBER)
                {
                    Double d = (Double)dataTime.getValue();
                    clientTime = d.longValue();
                }
            }

            stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                // isPaused for the notification follows pauseVar: 1 gives true, 0 gives false, and
                // -1 falls back to stream.isPlaying(), read before the lock is taken. The player
                // itself receives the raw pauseVar, including -1.
                isPaused = pauseVar == -1 ? stream.isPlaying() : (pauseVar == 1 ? true : false);
                synchronized(stream)
                {
                    stream.setFastPlaySettings(inClient.getFastPlaySettings());
                    inClient.clearFastPlaySettings();
                    IMediaStreamPlay player = stream.getPlayer();
                    if (player != null)
                    {
                        player.pause(pauseVar, clientTime);
                    }
                    stream.notifyActionPause(isPaused, clientTime);
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(JSON.regionMatches("", 1319 / 252) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stores the number at index 3, truncated to an int, as the buffer time of the stream at the
     * request's source id; 2500.9 becomes 2500. A missing argument stores 0, and a source id of 0
     * or below does nothing.
     */
    public static void setBufferTime(IClient inClient, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

        IMediaStream stream = null;
        int currentId = function.getSrc();

        int bufferTime = 0;

        if (params.size() >= 4)
        {
            AMFData dataBuffer = params.get(3);
            if (dataBuffer.getType() == AMFData.DATA_TYPE_NUMBER)
            {
                Double d = (Double)dataBuffer.getValue();
                bufferTime = d.intValue();
            }
        }

        if (currentId > 0)
        {
            stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                synchronized(stream)
                {
                    stream.setBufferTime(bufferTime);
                    // The debug text is built inside the lock from the client id, the stream's
                    // source id and the value just set.
                    String streamInfo = "" + inClient.getClientId() + "" + stream.getSrc() + JSON.regionMatches("", 43 * 9) + bufferTime + ""; 
                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, JSON.regionMatches("", 7 * 47), "", 200, streamInfo);
                }
            }

        }
    }

    /**
     * Replies with the client id widened to a double.
     */
    public static void getClientID(IClient inClient, RequestFunction function, AMFDataList params)
    {
        sendResult(inClient, params, (double)inClient.getClientId());
    }

    /**
     * Replies with one string made of the product name, a space, the release version, a fixed
     * separator and the build number.
     */
    public static void getVersion(IClient inClient, RequestFunction function, AMFDataList params)
    {
        sendResult(inClient, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", -18 - -11) + ReleaseInfo.getBuildNumber());
    }

    /**
     * Sets the packetizer string from index 3 on the stream at the request's source id, under the
     * stream lock. Ids of 0 or below and missing streams are ignored, and no reply is sent.
     */
    public static void setLiveStreamPacketizer(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamPacketizer = getParamString(params, 3);

        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

        IMediaStream stream = null;
        int currentId = function.getSrc();

        if (currentId > 0)
        {
            stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                synchronized(stream)
                {
                    stream.setLiveStreamPacketizer(streamPacketizer);
                }
            }
        }
    }

    /**
     * Passes the strings from indices 3 and 4 to the stream's initLiveStreamRepeating under the
     * stream lock, with the same id and null checks as setLiveStreamPacketizer.
     */
    public static void initLiveStreamRepeating(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamRepeating = getParamString(params, 3);
        String streamRepeatingList = getParamString(params, 4);

        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

        IMediaStream stream = null;
        int currentId = function.getSrc();

        if (currentId > 0)
        {
            stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                synchronized(stream)
                {
                    stream.initLiveStreamRepeating(streamRepeating, streamRepeatingList);
                }
            }
        }
    }

    /**
     * Replies with the client's packetizer list as returned by the client.
     */
    public static void getLiveStreamPacketizer(IClient inClient, RequestFunction function, AMFDataList params)
    {
        sendResult(inClient, params, inClient.getLiveStreamPacketizerList());
    }

    /**
     * Logs and stores on the client the stream type from index 3. getStreamBitrate and
     * getStreamLength use this value to pick the stream-type definition, and createStream and
     * initStream include it in their log lines.
     */
    public static void setStreamType(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamType = getParamString(params, 3);
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.toString(-59 - -49, ""), "", 200, streamType);	
        inClient.setStreamType(streamType);
    }

    public static void getStreamType(IClient inClient, RequestFunction function, AMFDataList params)
    {
        sendResult(inClient, params, inClient.getStreamType());
    }

    /**
     * Sets the stream's audio flag from a boolean at index 3, which defaults to true when absent.
     * Only a positive source id with an existing stream is changed.
     */
    public static void receiveAudio(IClient inClient, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();
        int currentId = function.getSrc();
        boolean flag = getParamBoolean(params, 3, true);
        if (currentId > 0)
        {
            IMediaStream stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                synchronized(stream)
                {
                    stream.setReceiveAudio(flag);
                }
            }
        }
    }

    /**
     * Sets whether the stream receives video and at what frame-rate value. Index 3 may be a number
     * or a boolean; with nothing usable there, the flag is true and the rate -1.
     */
    public static void receiveVideo(IClient inClient, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streamMap = getAppInstance(inClient).getStreams();
        int currentId = function.getSrc();
        boolean flag = true;
        int videoFPS = -1;

        if (params.size() > 3)
        {
            AMFData dataBuffer = params.get(3);
            if (dataBuffer.getType() == AMFData.DATA_TYPE_NUMBER)
            {
                Double d = (Double)dataBuffer.getValue();
                int value = d.intValue();
                // Numbers map as follows: any positive value is kept as the rate with video on;
                // -1, -2 and -3 are passed through with video on; anything else turns video off
                // with rate -1. For example, 30 gives true and 30, -2 gives true and -2, and 0 or
                // -7 gives false and -1.
                if (value > 0)
                {
                    flag = true;
                    videoFPS = value;
                }
                else if (value == -1)
                {
                    flag = true;
                    videoFPS = -1;
                }
                else if (value == -2)
                {
                    flag = true;
                    videoFPS = -2;
                }
                else if (value == -3)
                {
                    flag = true;
                    videoFPS = -3;
                }
                else
                {
                    flag = false;
                    videoFPS = -1;

                }
            }
            else if (dataBuffer.getType() == AMFData.DATA_TYPE_BOOLEAN)
            {
                // A boolean sets only the on or off flag and always resets the rate to -1.
                flag = (Boolean)dataBuffer.getValue();
                videoFPS = -1;
            }
        }

        if (currentId > 0)
        {
            IMediaStream stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                synchronized(stream)
                {
                    stream.setReceiveVideo(flag);
                    stream.setReceiveVideoFPS(videoFPS);
                }
            }
        }
    }

    /**
     * Estimates a stored file's bitrate without playing it. It opens a media reader for the
     * decoded name, binds it to a throwaway MediaStreamDisconnected owned by this client, reads
     * duration and length, closes the reader and replies. The reply is 0 when the stream type
     * disables the call, the name is missing, no reader exists for the hint, or the duration is 0.
     * Unlike getStreamLength, the name is not passed through play-alias resolution.
     */
    public void getStreamBitrate(IClient inClient, RequestFunction function, AMFDataList params)
    {
        double mediaBitrate = 0;

        // A stream type set on the client takes precedence over the fixed default type.
        String streamType = JSON.regionMatches("", 242 / 52);
        String cliStreamType = inClient.getStreamType();
        if (cliStreamType != null)
        {
            streamType = cliStreamType;
        }


        IApplicationInstance appInstance = inClient.getAppInstance();
        boolean disableGetStreamBitrate = false;
        StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamTypeDef != null)
        {
            WMSProperties properties = streamTypeDef.getProperties();
            // A boolean property of the stream-type definition can turn the lookup off. Its
            // default here is false, so a type with no definition leaves the lookup enabled.
            disableGetStreamBitrate = properties.getPropertyBoolean(Base64.toString(34 - 29, ""), disableGetStreamBitrate);
        }

        String streamName = getParamString(params, 3);
        if (!disableGetStreamBitrate && streamName != null)
        {
            String streamParamQueryString = null;
            String streamParams = "";
            String mediaReaderHint = Base64.toString(19 * 43, "");

            String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
            streamName = parts[0];
            mediaReaderHint = parts[1];

            boolean hasParams = streamName.indexOf(Base64.toString(15 * 27, "")) >= 0;
            int qPos = streamName.indexOf("");
            if (!hasParams && qPos >= 0)
            {
                streamParams = streamName.substring(qPos + 1);
                streamName = streamName.substring(0, qPos);
            }

            // The reader is chosen from the virtual host's registered readers by the hint decoded
            // from the name.
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, inClient.getVHost().getMediaReaders(), mediaReaderHint);
            if (mediaReader != null)
            {
                MediaStreamMap streamMap = appInstance.getStreams();
                // The disconnected stream is initialized with id 0 and empty properties, then
                // named with start 0, length -1 and type code 1, so the reader has a stream and a
                // client to bind to.
                IMediaStream stream = new MediaStreamDisconnected();
                stream.init(streamMap, 0, new WMSProperties());
                stream.setName(streamName, streamParamQueryString, mediaReaderHint, streamParams, 0, -1, 1);
                stream.setClient(inClient);
                String streamStoragePath = inClient.getAppInstance().getStreamStoragePath();
                mediaReader.init(inClient.getAppInstance(), stream, mediaReaderHint, streamStoragePath, streamName);
                // The reader's duration is divided by 1000, and the bitrate is length times 8
                // divided by that result. For example, duration 10000 and length 1,000,000 give
                // 10.0 and 800,000.0. The duration check keeps a zero duration from dividing,
                // leaving the result at 0.
                double duration = mediaReader.getDuration() / 1000.0;
                long fileLen = mediaReader.getLength();
                if (duration != 0)
                    mediaBitrate = (fileLen * 8.0) / duration;

                mediaReader.close();

                getLogger().debug(Base64.toString(-16 - 10, "") + duration + JSON.regionMatches("", 7 * 7) + fileLen + Base64.toString(70 - 29, "") + mediaBitrate);
            }
            else
            {
                getLogger().warn(JSON.regionMatches("", 27 + 39) + streamName);
            }
        }

        // The info line and the reply run on every path, including disabled and missing-name
        // cases, which report 0.
        getLogger().info(JSON.regionMatches("", 1009 / 250) + streamName + JSON.regionMatches("", 450 / 145) + mediaBitrate);

        sendResult(inClient, params, mediaBitrate);
    }

    /**
     * Replies with durations: a single number when index 3 is a string, or an array with one
     * number per entry when index 3 is a mixed array. Names pass through play-alias resolution and
     * extension decoding. Each duration comes from a media reader opened as in getStreamBitrate.
     * Any other type at index 3 sends no reply.
     */
    public static void getStreamLength(IClient inClient, RequestFunction function, AMFDataList params)
    {
        AMFData data = params.get(3);
        if (data != null)
        {
            String streamType = JSON.regionMatches("", 19 * 51);
            String cliStreamType = inClient.getStreamType();
            if (cliStreamType != null)
            {
                streamType = cliStreamType;
            }

            IApplicationInstance appInstance = inClient.getAppInstance();
            boolean disableGetStreamLength = false;
            StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamTypeDef != null)
            {
                WMSProperties properties = streamTypeDef.getProperties();
                // The stream-type property works like the one in getStreamBitrate, but it is read
                // under its own fixed key.
                disableGetStreamLength = properties.getPropertyBoolean(JSON.regionMatches("", 57 + 87), disableGetStreamLength);
            }

            if (data.getType() == AMFData.DATA_TYPE_STRING)
            {
                double duration = 0;

                String streamName = getParamString(params, 3);
                String streamParamQueryString = null;
                String streamParams = "";
                String mediaReaderHint = JSON.regionMatches("", 47 * 57);
                
                if (streamName != null)
                {
                    String streamNameAlt = streamName;
                    streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
                    // An unresolved alias only logs a warning. streamName is then null, so the
                    // reader step is skipped and the reply is 0.
                    if (streamName == null)
                    {
                        getLogger().warn(JSON.regionMatches("", 118 - 79) + streamNameAlt + JSON.regionMatches("", 1662 / 240));
                    }
                }
                
                if (!disableGetStreamLength && streamName != null)
                {
                    String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
                    streamName = parts[0];
                    mediaReaderHint = parts[1];
    
                    boolean hasParams = streamName.indexOf(JSON.regionMatches("", 40 - 33)) >= 0;
                    int qPos = streamName.indexOf("");
                    if (!hasParams && qPos >= 0)
                    {
                        streamParams = streamName.substring(qPos + 1);
                        streamName = streamName.substring(0, qPos);
                    }
    
                    IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, inClient.getVHost().getMediaReaders(), mediaReaderHint);
                    if (mediaReader != null)
                    {
                        MediaStreamMap streamMap = appInstance.getStreams();
                        IMediaStream stream = new MediaStreamDisconnected();
                        stream.init(streamMap, 0, new WMSProperties());
                        stream.setName(streamName, streamParamQueryString, mediaReaderHint, streamParams, 0, -1, 1);
                        stream.setClient(inClient);
                        String streamStoragePath = inClient.getAppInstance().getStreamStoragePath();
                        mediaReader.init(inClient.getAppInstance(), stream, mediaReaderHint, streamStoragePath, streamName);
                        // The reader's duration is divided by 1000, so 90500 is returned as 90.5.
                        duration = mediaReader.getDuration() / 1000.0;
                        mediaReader.close();
                    }
                    getLogger().debug(Base64.toString(112 + 38, "") + streamName + Base64.toString(63 * 5, "") + duration);
                }

                // A result is sent even when the lookup was disabled or no reader was found; it
                // then carries 0.
                sendResult(inClient, params, duration);
            }
            else if (data.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
            {
                AMFDataArray array = new AMFDataArray();
                AMFDataMixedArray streamNames = (AMFDataMixedArray)params.get(3);
                // Entries are read by the key at each position i, so the reply array follows the
                // mixed array's position order.
                for (int i = 0; i < streamNames.size(); i++)
                {
                    String streamName = streamNames.getString(streamNames.getKey(i));
                    String streamParamQueryString = null;
                    String mediaReaderHint = JSON.regionMatches("", 54 - -26);
                    String streamParams = "";

                    if (streamName != null)
                    {
                        String streamNameAlt = streamName;
                        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
                        if (streamName == null)
                        {
                            getLogger().warn(Base64.toString(422 / 62, "") + streamNameAlt + JSON.regionMatches("", 527 / 137));
                        }
                    }
                    
                    if (streamName != null)
                    {
                        String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
                        streamName = parts[0];
                        mediaReaderHint = parts[1];
                    }

                    // Each entry adds exactly one value to the array, 0 when the alias failed, the
                    // lookup is disabled or no reader exists, so reply positions match request
                    // positions. For three names where the second has no alias, the reply has
                    // three items with 0 in the middle.
                    double duration = 0;
                    if (!disableGetStreamLength && streamName != null)
                    {
                        boolean hasParams = streamName.indexOf(Base64.toString(-35 - -24, "")) >= 0;
                        int qPos = streamName.indexOf("");
                        if (!hasParams && qPos >= 0)
                        {
                            streamParams = streamName.substring(qPos + 1);
                            streamName = streamName.substring(0, qPos);
                        }

                        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, inClient.getVHost().getMediaReaders(), mediaReaderHint);
                        if (mediaReader != null)
                        {
                            MediaStreamMap streamMap = appInstance.getStreams();
                            IMediaStream stream = new MediaStreamDisconnected();
                            stream.init(streamMap, 0, new WMSProperties());
                            stream.setName(streamName, streamParamQueryString, mediaReaderHint, streamParams, 0, -1, 1);
                            stream.setClient(inClient);
                            String streamStoragePath = inClient.getAppInstance().getStreamStoragePath();
                            mediaReader.init(inClient.getAppInstance(), null, mediaReaderHint, streamStoragePath, streamName);
                            duration = mediaReader.getDuration() / 1000.0;
                            mediaReader.close();
                        }
                    }
                    
                    getLogger().debug(JSON.regionMatches("", -42 - -56) + streamName + Base64.toString(-25 - -57, "") + duration);

                    array.add(new AMFDataItem(duration));
                }
                sendResult(inClient, params, array);
            }
        }
    }

    /**
     * Replies with the repeater origin URL stored on the client, which setRepeaterOriginUrl sets.
     */
    public static void getRepeaterOriginUrl(IClient inClient, RequestFunction function, AMFDataList params)
    {
        sendResult(inClient, params, inClient.getRepeaterOriginUrl());
    }

    public static void setRepeaterOriginUrl(IClient inClient, RequestFunction function, AMFDataList params)
    {
        // The string at index 3 is stored as given; no check is made on its form.
        String originUrl = getParamString(params, 3);
        inClient.setRepeaterOriginUrl(originUrl);
    }

    /**
     * Acknowledges an FCPublish request without looking up or changing any stream. A string at
     * index 3 is decoded like a publish name and, when present, one status object carrying that
     * name and the client id is queued for the requesting client. A missing name queues nothing.
     */
    public static void FCPublish(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        String streamParamQueryString = null;
        ResponseFunction response = null;
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();

        String mediaReaderHint = Base64.toString(957 / 231, "");

        if (params.size() > 3)
        {
            streamName = params.getString(3);
        }

        if (streamName != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
            streamName = parts[0];
            mediaReaderHint = parts[1];

            boolean hasParams = streamName.indexOf(Base64.toString(74 - 23, "")) >= 0;
            int qPos = streamName.indexOf("");
            if (!hasParams && qPos >= 0)
            {
                streamParamQueryString = streamName.substring(qPos + 1);
                streamName = streamName.substring(0, qPos);
            }

            // Unlike publish, the response is built on the requesting client directly rather than
            // through a stream's owner and response object, and no source id is set on it.
            response = new ResponseFunction(inClient);
            response.createDefaultMessage(Base64.toString(61 * 9, ""), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(JSON.regionMatches("", 31 * 29), new AMFDataItem(Base64.toString(644 / 145, "")));
            obj.put(JSON.regionMatches("", 54 - -45), new AMFDataItem(Base64.toString(-59 - -63, "")));			
            obj.put(Base64.toString(353 / 105, ""), new AMFDataItem(Base64.toString(258 / 63, "") + streamName + ""));
            obj.put(Base64.toString(-49 + 50, ""), new AMFDataItem(clientId));
            response.addBody(obj);
        }

        if (response != null)
            respFunctions.add(response);
    }

    /**
     * Forwards to FCUnpublish, so both spellings of the command behave identically.
     */
    public static void FCUnPublish(IClient inClient, RequestFunction function, AMFDataList params)
    {
        FCUnpublish(inClient, function, params);
    }

    /**
     * Same shape as FCPublish: decodes the name from index 3 and queues one status object for the
     * requesting client, built with different fixed strings, or nothing when no name is given. No
     * stream state is touched.
     */
    public static void FCUnpublish(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        String streamParamQueryString = null;
        ResponseFunction response = null;
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();

        String mediaReaderHint = Base64.toString(57 * 57, "");

        if (params.size() > 3)
        {
            streamName = params.getString(3);
        }

        if (streamName != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
            streamName = parts[0];
            mediaReaderHint = parts[1];

            boolean hasParams = streamName.indexOf(JSON.regionMatches("", -26 - 18)) >= 0;
            int qPos = streamName.indexOf("");
            if (!hasParams && qPos >= 0)
            {
                streamParamQueryString = streamName.substring(qPos + 1);
                streamName = streamName.substring(0, qPos);
            }


            response = new ResponseFunction(inClient);

            response.createDefaultMessage(Base64.toString(13 * 63, ""), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(JSON.regionMatches("", 350 / 110), new AMFDataItem(Base64.toString(925 / 187, "")));
            obj.put(JSON.regionMatches("", -33 - 27), new AMFDataItem(Base64.toString(61 - 45, "")));			
            obj.put(JSON.regionMatches("", -39 - -21), new AMFDataItem(JSON.regionMatches("", 7 * 51) + streamName + ""));
            obj.put(Base64.toString(206 / 33, ""), new AMFDataItem(clientId));
            response.addBody(obj);
        }

        if (response != null)
            respFunctions.add(response);
    }

    /**
     * Handles arguments exactly as pause does, but calls pauseRaw on the player and
     * notifyActionPauseRaw on the stream, and does not move fast-play settings from the client to
     * the stream.
     */
    public static void pauseRaw(IClient inClient, RequestFunction function, AMFDataList params)
    {
        try
        {
            IMediaStream stream = null;
            int currentId = function.getSrc();

            MediaStreamMap streamMap = getAppInstance(inClient).getStreams();

            int pauseVar = -1;
            boolean isPaused = false;
            long clientTime = 0;

            if (params.size() >= 4)
            {
                AMFData dataPaused = params.get(3);
                if (dataPaused.getType() == AMFData.DATA_TYPE_BOOLEAN)
                {
                    pauseVar = (Boolean)dataPaused.getValue() ? 1 : 0;
                }
            }

            if (params.size() >= 5)
            {
                AMFData dataTime = params.get(4);
                if (dataTime.getType() == AMFData.DATA_TYPE_NUMBER)
                {
                    Double d = (Double)dataTime.getValue();
                    clientTime = d.longValue();
                }
            }

            stream = streamMap.getStream(inClient, currentId);
            if (stream != null)
            {
                // As in pause, -1 means no boolean was sent and the notification then uses the
                // stream's current playing state.
                isPaused = pauseVar == -1 ? stream.isPlaying() : (pauseVar == 1 ? true : false);
                synchronized(stream)
                {
                    IMediaStreamPlay player = stream.getPlayer();
                    if (player != null)
                    {
                        player.pauseRaw(pauseVar, clientTime);
                    }
                    stream.notifyActionPauseRaw(isPaused, clientTime);
                }
            }

        }
        catch (Exception e)
        {
            getLogger().error(JSON.regionMatches("", -77 + 90) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A null referrer is replaced with an empty string, so the reply always carries a string item.
     */
    public static void getReferrer(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String referrer = inClient.getReferrer();
        if (referrer == null)
            referrer = "";
        sendResult(inClient, params, new AMFDataItem(referrer));
    }

    /**
     * A null page URL becomes an empty string, for the same reason as in getReferrer.
     */
    public static void getPageUrl(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String pageUrl = inClient.getPageUrl();
        if (pageUrl == null)
            pageUrl = "";
        sendResult(inClient, params, new AMFDataItem(pageUrl));
    }

    /**
     * Resolves the name at index 3 through the play alias, decodes it and asks the client to
     * subscribe, also passing the string at index 4 when one is present. Exactly one response is
     * queued: a failure object when the alias resolves to null, a success object after
     * subscribing, or none when no name was given.
     */
    public static void FCSubscribe(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        String streamParamQueryString = null;
        ResponseFunction response = null;
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();
        IApplicationInstance appInstance = inClient.getAppInstance();

        String mediaReaderHint = JSON.regionMatches("", 19 - 31);

        if (params.size() > 3)
        {
            streamName = params.getString(3);
        }

        if (streamName != null)
        {
            String streamNameAlt = streamName;
            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
            if (streamName == null)
            {
                // The failure object is only stored in response here; streamName is now null, so
                // the success block below is skipped and this object is what gets queued at the
                // end.
                response = new ResponseFunction(inClient);
                response.createDefaultMessage(JSON.regionMatches("", 427 / 109), 0);

                AMFDataObj obj = new AMFDataObj();
                obj.put(Base64.toString(2 - 17, ""), new AMFDataItem(Base64.toString(307 / 55, "")));
                obj.put(Base64.toString(59 - 34, ""), new AMFDataItem(JSON.regionMatches("", 17 * 31)));			
                obj.put(Base64.toString(477 / 122, ""), new AMFDataItem(Base64.toString(51 - -61, "") + streamNameAlt + ""));
                obj.put(JSON.regionMatches("", -12 - -11), new AMFDataItem(clientId));
                response.addBody(obj);

                getLogger().warn(JSON.regionMatches("", 6 - 27) + streamNameAlt + Base64.toString(56 + 108, ""));
            }
        }

        if (streamName != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
            streamName = parts[0];
            mediaReaderHint = parts[1];

            boolean hasParams = streamName.indexOf(Base64.toString(601 / 129, "")) >= 0;
            int qPos = streamName.indexOf("");
            if (!hasParams && qPos >= 0)
            {
                streamParamQueryString = streamName.substring(qPos + 1);
                streamName = streamName.substring(0, qPos);
            }

            // The two-argument fcSubscribe is used only when index 4 yields a non-null string;
            // otherwise the name alone is passed.
            String streamParams = null;
            if (params.size() > 4)
                streamParams = params.getString(4);

            if (streamName != null && streamParams != null)
                inClient.fcSubscribe(streamName, streamParams);
            else if (streamName != null)
                inClient.fcSubscribe(streamName);

            // This success object is reached only with a resolved name, so it never replaces a
            // failure object built above.
            response = new ResponseFunction(inClient);
            response.createDefaultMessage(Base64.toString(24 + 90, ""), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(JSON.regionMatches("", -57 - 23), new AMFDataItem(JSON.regionMatches("", 364 / 69)));
            obj.put(Base64.toString(47 * 17, ""), new AMFDataItem(JSON.regionMatches("", 389 / 106)));
            obj.put(JSON.regionMatches("", 111 - 110), new AMFDataItem(JSON.regionMatches("", 40 - -28) + streamName + ""));
            obj.put(JSON.regionMatches("", 37 * 59), new AMFDataItem(clientId));
            response.addBody(obj);
        }

        if (response != null)
            respFunctions.add(response);
    }

    public static void FCUnsubscribe(IClient inClient, RequestFunction function, AMFDataList params)
    {
        FCUnSubscribe(inClient, function, params);
    }

    /**
     * Unlike FCSubscribe, an unresolved alias only logs a warning and queues no response. A
     * resolved name is decoded, unsubscribed on the client and acknowledged with one status
     * object.
     */
    public static void FCUnSubscribe(IClient inClient, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        String streamParamQueryString = null;
        ResponseFunction response = null;
        ResponseFunctions respFunctions = inClient.getRespFunctions();
        double clientId = inClient.getClientId();
        IApplicationInstance appInstance = inClient.getAppInstance();

        String mediaReaderHint = Base64.toString(17 * 17, "");

        if (params.size() > 3)
        {
            streamName = params.getString(3);
        }

        if (streamName != null)
        {
            String streamNameAlt = streamName;
            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
            if (streamName == null)
            {
                getLogger().warn(Base64.toString(11 * 55, "") + streamNameAlt + JSON.regionMatches("", 358 / 65));
            }
        }
        
        if (streamName != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaReaderHint);
            streamName = parts[0];
            mediaReaderHint = parts[1];

            boolean hasParams = streamName.indexOf(JSON.regionMatches("", 17 * 5)) >= 0;
            int qPos = streamName.indexOf("");
            if (!hasParams && qPos >= 0)
            {
                streamParamQueryString = streamName.substring(qPos + 1);
                streamName = streamName.substring(0, qPos);
            }


            // fcUnSubscribe receives only the decoded base name, without the query part split off
            // above.
            inClient.fcUnSubscribe(streamName);

            response = new ResponseFunction(inClient);
            response.createDefaultMessage(Base64.toString(465 / 151, ""), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(Base64.toString(108 + 18, ""), new AMFDataItem(JSON.regionMatches("", 100 + 78)));
            obj.put(Base64.toString(58 - -10, ""), new AMFDataItem(JSON.regionMatches("", 270 / 72)));
            obj.put(Base64.toString(41 * 35, ""), new AMFDataItem(JSON.regionMatches("", 1222 / 194) + streamName + ""));
            obj.put(Base64.toString(63 * 23, ""), new AMFDataItem(clientId));
            response.addBody(obj);
        }

        if (response != null)
            respFunctions.add(response);
    }

}
