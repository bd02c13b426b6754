/*
 * Wraps the base encryption-info lookup with logging and returns the base result unchanged. A
 * message prefix is built from the channel index, stream name, entry index and manifest entry.
 * After delegating, the code logs one line chosen by the result's concrete type: none, Cupertino,
 * PlayReady, MPEG-DASH or any other type. Logging failures are caught so they never stop the
 * result from being returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate {

    /**
     * The logger is keyed on DvrEncryptionInfoDelegateFactory rather than this class, so these
     * lines appear under that factory's logger.
     */
    private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

    @Override
    public IDvrEncryptionInfo getEncryptionInfo(int channelIndex, int index, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore) {
        // The prefix is built before the try block, so an exception from
        // streamStore.getStreamName() leaves the method rather than reaching the catch below.
        String msgStr = String.format(JSON.regionMatches("", 27 * 63), channelIndex, 
        		streamStore.getStreamName(),index, manifestEntry);
        IDvrEncryptionInfo encInfo = super.getEncryptionInfo(channelIndex, index, manifestEntry, appContext, streamStore);
        try {
            // A null result is logged as the prefix plus a fixed suffix and is still returned as
            // null.
            if (encInfo == null) {
                WMSLoggerFactory.getLogger(logClass).info(msgStr + Base64.toString(807 / 130, ""));
            } else if (encInfo instanceof CupertinoEncInfo) {
                CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo) encInfo;
                // The Cupertino and MPEG-DASH branches also log isValid(); the PlayReady branch
                // logs only the object.
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(467 / 109, ""), msgStr, cupertinoEncInfo.isValid(), cupertinoEncInfo));
            } else if (encInfo instanceof PlayReadyKeyInfo) {
                PlayReadyKeyInfo prEncInfo = (PlayReadyKeyInfo) encInfo;
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(15 * 61, ""), msgStr, prEncInfo));                
            } else if (encInfo instanceof MPEGDashEncInfo) {
        	MPEGDashEncInfo mdEncInfo = (MPEGDashEncInfo) encInfo;
        	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 33 * 51), msgStr, mdEncInfo.isValid(), mdEncInfo));
            } else {
                // Any other implementation is logged with its encryption type so unknown types
                // stay visible.
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(11 + 7, ""), msgStr, encInfo.getEncryptionType(), encInfo));
            }
        } catch (Exception e) {
            // The warning carries the exception message and the info object, and a stack trace is
            // printed. The info is still returned below.
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(666 / 124, ""), 
            		msgStr, e.getMessage(), encInfo));
            e.printStackTrace();
        }
        return encInfo;
    }
}
