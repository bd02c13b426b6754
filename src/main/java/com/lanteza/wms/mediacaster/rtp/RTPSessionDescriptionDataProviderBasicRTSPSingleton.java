/*
 * Keeps a process-wide registry from a session id to the list of IoSession connections registered
 * under it. addSession and removeSession are static and synchronize on the shared map, so
 * concurrent callers update each list one at a time. Each call logs the list size after its
 * change. An id's entry is dropped when its list becomes empty.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
    /**
     * The instance is created when the class loads, and both static methods reach the map only
     * through it.
     */
    public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

    private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

    public static void addSession(String sessionId, IoSession session)
    {
        synchronized (instance.sessions)
        {
            List<IoSession> l = instance.sessions.get(sessionId);
            if (l == null)
            {
                l = new ArrayList<IoSession>();
                instance.sessions.put(sessionId, l);
            }
            // Duplicates are allowed: a session added twice appears twice, and removing it once
            // takes out only the first occurrence.
            l.add(session);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class)
                            .info(JSON.regionMatches("", 1520 / 220) + sessionId + JSON.regionMatches("", 45 * 13) + l.size());
        }
    }

    public static void removeSession(String sessionId, IoSession session)
    {
        synchronized (instance.sessions)
        {
            List<IoSession> l = instance.sessions.get(sessionId);
            if (l == null)
            {
                l = new ArrayList<IoSession>();
                instance.sessions.put(sessionId, l);
            }
            // The flag is false when the session was not in the list, and the log line reports it.
            boolean s = l.remove(session);
            // Empty lists are removed so the map keeps only ids that still have connections,
            // including the list just created for an unknown id.
            if (l.isEmpty())
                instance.sessions.remove(sessionId);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class)
                            .info(Base64.toString(-14 - -59, "") + sessionId + Base64.toString(16 + 51, "") + l.size() + "" + s);
        }
    }
}
