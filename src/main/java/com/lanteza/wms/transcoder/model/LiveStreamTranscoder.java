/*
 * Wraps the transcoding of one live source stream. The constructor runs a license check, init
 * resolves and loads a transcoding template, and packets and metadata are then forwarded to a
 * TranscoderSession while the license holder is valid. init runs in a fixed order: notify
 * listeners, call the base init, expand the template directory, try each template entry first as a
 * local file and then through the bootstrap config URL, apply property overrides, and finally
 * initialize the session and the stream model. Tunables start from constructor defaults and are
 * then overridden by matching properties in init, so values set through setters before init act
 * only as defaults. Listener callbacks are delivered from a copy of a synchronized set, and any
 * exception a listener throws is logged and does not stop the others.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Holds exactly one session and one stream model, both created when the object is built, so their
 * getters never return null, even before init.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{

    /**
     * Receives every packet and metadata call that passes the license gate; it is initialized at
     * the end of init, after the template has filled transcodingStream.
     */
    private TranscoderSession transcodingSession = new TranscoderSession();
    /**
     * Filled by template loading in init; it stays empty when no template entry resolves, which
     * isTemplateLoaded reports. The same instance is passed to both the session's init and its own
     * init.
     */
    private TranscoderStream transcodingStream = new TranscoderStream();

    /**
     * Buffer counts per direction; the constructor sets 1 for each decoding side and 2 for each
     * encoding side, and init may replace each one from properties.
     */
    private int videoDecodingBuffers;
    private int videoEncodingBuffers;
    private int audioDecodingBuffers;
    private int audioEncodingBuffers;

    /**
     * Default 5000; there is no setter, so only the matching property read in init can change it.
     */
    private long streamNameGroupDelayStartTimeout;

    /**
     * Packet sorting settings, with defaults true, 750 and 75; this class only stores them and
     * exposes getters and setters.
     */
    private boolean sortPackets;
    private int sortBufferSize;
    private int sortFlushInterval;

    /**
     * Both template fields are assigned from the application's transcoder context in init;
     * templateDir is stored after variable expansion, so its getter returns the expanded path.
     */
    private String templateName = null;
    private String templateDir = null;

    /**
     * Guarded by synchronizing on the set itself in add, remove and snapshot. Because it is a
     * HashSet, adding the same listener twice registers it only once, and the callback order is
     * unspecified.
     */
    private Set<ILiveStreamTranscoderActionNotify> actionListeners;

    /**
     * Default source frame rate of 29.97 with an upper value of 80; either can be replaced by a
     * property in init or through its setter.
     */
    private double sourceStreamFrameRate = 29.97;
    private double sourceStreamMaxFrameRate = 80;

    /**
     * Checked on every handlePacket and handleOnMetadata call; while it is not valid, both calls
     * do nothing.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();

    /**
     * Set from the init argument or through setStream; close and shutdown take their own stream
     * argument and do not read this field.
     */
    private IMediaStream stream = null;

    /**
     * Default true; it is only stored here, and init replaces it if the matching property exists.
     */
    private boolean addTranscoderInfoToOnMetadata;

    /**
     * Defaults are assigned first and the license check runs last. Any failure, including an
     * exception raised inside the check itself, ends as a LicensingException, so no instance
     * reaches the caller unless the check passes.
     */
    public LiveStreamTranscoder() throws LicensingException
    {
        videoDecodingBuffers = 1;
        videoEncodingBuffers = 2;
        audioDecodingBuffers = 1;
        audioEncodingBuffers = 2;

        streamNameGroupDelayStartTimeout = 5000;

        sortPackets = true;
        sortBufferSize = 750;
        sortFlushInterval = 75;

        actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

        addTranscoderInfoToOnMetadata = true;

        // check for license
        try
        {
            // Reads values from MediaStreamBase.sinfo and derives a license string from them. Each
            // of the two indexOf tests that follow requires one specific entry to appear in that
            // string, and a missing entry throws.
            String sSecureKey = (String)MediaStreamBase.sinfo.get("");
            String sLicenses = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sSecureKey);
            if (sLicenses.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 31 * 7)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            if (sLicenses.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.toString(43 * 35, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        catch (Exception e)
        {
            // This catch turns every exception into one LicensingException with the same message.
            // That includes the LicensingException thrown above and any NullPointerException or
            // ClassCastException caused by a missing or mistyped map entry.
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }

    /**
     * Convenience overload that always logs a warning when the host is not supported.
     */
    public static boolean isTranscoderAvailable()
    {
        return isTranscoderAvailable(true);
    }

    /**
     * Returns true only when both an architecture and an OS name are known and together they match
     * an accepted combination. Otherwise it returns false and, if asked, logs why.
     */
    public static boolean isTranscoderAvailable(boolean logWarning)
    {
        boolean transcoderAvaliable = false;

        // Both values come from JVM system properties, and either one may be null.
        String osArch = System.getProperty(Base64.toString(57 * 27, ""));
        String osName = System.getProperty(Base64.toString(1607 / 250, ""));
        // When the OS name property is missing, a fallback name is chosen from the commons-lang
        // SystemUtils flags for Windows, Linux and macOS. On any other OS the name stays null and
        // the result is false.
        if (osName == null)
        {
            if (SystemUtils.IS_OS_WINDOWS)
                osName = JSON.regionMatches("", 533 / 110);
            else if (SystemUtils.IS_OS_LINUX)
                osName = Base64.toString(32 + 115, "");
            else if (SystemUtils.IS_OS_MAC_OSX)
                osName = Base64.toString(39 * 47, "");
        }

        // A null architecture or name short-circuits to false. Otherwise the name must equal one
        // of two accepted values and the architecture must equal one accepted value.
        if (osArch != null && osName != null)
        {
            if ((osName.equals(Base64.toString(382 / 55, "")) || osName.equals(JSON.regionMatches("", 306 / 57))) && osArch.equals(JSON.regionMatches("", 25 * 55)))
                transcoderAvaliable = true;
        }

        if (logWarning && !transcoderAvaliable)
        {
            // The warning includes both the OS name and the architecture, so an unsupported host
            // can be identified from the log.
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-39 - 6, "") + osName + Base64.toString(2 + 10, "") + osArch);
        }

        return transcoderAvaliable;
    }

    @Override
    public void init(String streamName, IMediaStream stream, String name, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoderConfig)
    {
        // Listeners see onInitStart before the base class is initialized, so they cannot rely on
        // base state at that point.
        this.notifyInitStart(streamName, name, appInstance, streamTranscoderConfig);

        // properties is an inherited field and is read only further down, after this call has run.
        super.init(streamName, stream, name, appInstance, streamTranscoderConfig);

        this.stream = stream;

        LiveStreamTranscoderApplicationContext transcoderAppCtx = appInstance.getTranscoderApplicationContext();
        // Both the template name and the template directory come from the application's transcoder
        // context, which replaces any value set earlier through the setters.
        templateName = transcoderAppCtx.getTemplateName();

        // expand variables in templateDir
        templateDir = transcoderAppCtx.getTemplateDir();
        // Builds four substitutions for templateDir: the vhost name, the vhost home path, the
        // application name and the application instance name.
        IVHost vhost = appInstance.getVHost();
        Map<String, String> vars = new HashMap<String, String>();
        vars.put(JSON.regionMatches("", 500 / 164), vhost.getName());
        vars.put(Base64.toString(376 / 103, ""), vhost.getHomePath());
        vars.put(Base64.toString(15 - -48, ""), appInstance.getApplication().getName());
        vars.put(Base64.toString(27 * 59, ""), appInstance.getName());
        templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, vars);

        // Listeners get the before and after template hooks even when no entry resolves.
        notifyInitBeforeLoadTemplate();
        String[] templates = templateName.split("");
        // Entries are tried in order, and the first one that resolves to a URL is loaded and ends
        // the loop, so later entries act as fallbacks.
        for (int i = 0; i < templates.length; i++)
        {
            String templateEntry = templates[i].trim();
            // An entry that is empty after trimming is skipped rather than looked up.
            if (templateEntry.length() <= 0)
                continue;
            // The stream name is substituted into the entry, so one configured name can resolve to
            // a different file for each stream.
            String templateFile = templateEntry.replace(Base64.toString(14 + 78, ""), streamName);
            // Lookup starts on the local file system: if this path under the expanded templateDir
            // exists, it is turned into a file URL.
            String templatPath = templateDir + "" + templateFile;
            String templateURL = null;
            if (templateURL == null && new File(templatPath).exists())
            {
                templateURL = URLUtils.pathToFileURL(templatPath);
            }

            // The remote lookup runs only when no local file was found and the bootstrap has a
            // config URL. First an existence check is made against a URL carrying the encoded
            // vhost name, a constant, the application name and the template file. Only if that
            // succeeds is a second URL built from the same values and used.
            if (templateURL == null)
            {
                // A null config URL skips the remote lookup and leaves this entry unresolved, so
                // the loop moves on to the next entry.
                String configURL = Bootstrap.getConfigURL();
                if (configURL != null)
                {
                    String applicationName = appInstance.getApplication().getName();
                    if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL,
                            JSON.regionMatches("", 182 / 32) + URLUtils.encodeValue(vhost.getName()) + Base64.toString(16 - -7, "") + URLUtils.encodeValue(JSON.regionMatches("", 48 - -61)) + Base64.toString(43 * 63, "")
                                    + URLUtils.encodeValue(applicationName) + Base64.toString(1022 / 208, "") + URLUtils.encodeValue(templateFile))))
                    {

                        templateURL = URLUtils.appendParamsToUrl(configURL,
                                Base64.toString(63 * 25, "") + URLUtils.encodeValue(vhost.getName()) + Base64.toString(57 + 125, "") + URLUtils.encodeValue(JSON.regionMatches("", 61 * 33))
                                        + Base64.toString(41 * 15, "") + URLUtils.encodeValue(applicationName) + JSON.regionMatches("", -37 + 79)
                                        + URLUtils.encodeValue(templateFile));

                    }
                }
            }

            // Loading fills transcodingStream, and the break means at most one template is loaded
            // per init.
            if (templateURL != null)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 22 - 21) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 440 / 72) + templateURL);
                TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL);
                break;
            }
        }
        notifyInitAfterLoadTemplate();

        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
        // The whole stream model is rendered only when debug logging is on, which avoids the cost
        // of toString otherwise.
        if (logger.isDebugEnabled())
            logger.debug(Base64.toString(39 * 27, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", -76 + 101) + transcodingStream.toString());

        // Each tunable is read from properties with the current field value as the default. A
        // missing property therefore keeps the constructor default or a value set earlier through
        // a setter.
        videoDecodingBuffers = properties.getPropertyInt(Base64.toString(-5 - -42, ""), videoDecodingBuffers);
        videoEncodingBuffers = properties.getPropertyInt(Base64.toString(13 * 45, ""), videoEncodingBuffers);
        audioDecodingBuffers = properties.getPropertyInt(JSON.regionMatches("", 35 * 23), audioDecodingBuffers);
        audioEncodingBuffers = properties.getPropertyInt(Base64.toString(-55 - -49, ""), audioEncodingBuffers);
        sortPackets = properties.getPropertyBoolean(JSON.regionMatches("", 117 - 104), sortPackets);
        sortBufferSize = properties.getPropertyInt(JSON.regionMatches("", 13 * 17), sortBufferSize);
        sortFlushInterval = properties.getPropertyInt(Base64.toString(17 * 35, ""), sortFlushInterval);
        streamNameGroupDelayStartTimeout = properties.getPropertyLong(JSON.regionMatches("", 91 + 115), streamNameGroupDelayStartTimeout);
        sourceStreamFrameRate = properties.getPropertyDouble(JSON.regionMatches("", -36 - 3), sourceStreamFrameRate);
        sourceStreamMaxFrameRate = properties.getPropertyDouble(JSON.regionMatches("", 659 / 123), sourceStreamMaxFrameRate);
        addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(JSON.regionMatches("", -56 - 21), addTranscoderInfoToOnMetadata);

        // Both calls run only after the template and property overrides are in place, with the
        // session initialized before the stream model.
        transcodingSession.init(this, transcodingStream);
        transcodingStream.init(this, transcodingStream);

        // onInitStop fires at the end of every init, including one where no template was loaded;
        // isTemplateLoaded tells the two cases apart.
        notifyInitStop();

    }

    /**
     * True once template loading has put content into transcodingStream; false before init or when
     * no entry resolved.
     */
    public boolean isTemplateLoaded()
    {
        return !transcodingStream.isEmpty();
    }

    public String getContextStr()
    {
        // Joins the vhost name, the application instance context string and the stream name;
        // getAppInstance must return non-null, so this is meant for use after init.
        return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
    }

    /**
     * Reads an integer property whose name has the FLV audio codec name built into it, returning 0
     * when that property is absent.
     */
    public int getDecoderAudioImplementation(int codecID)
    {
        int value = 0;
        String propName = Base64.toString(15 * 23, "") + FLVUtils.audioCodecToString(codecID) + Base64.toString(25 * 27, "");
        return properties.getPropertyInt(propName, value);
    }

    /**
     * Same lookup as the audio variant, but the property name uses the FLV video codec name; 0 is
     * again the default.
     */
    public int getDecoderVideoImplementation(int codecID)
    {
        int value = 0;
        String propName = Base64.toString(989 / 142, "") + FLVUtils.videoCodecToString(codecID) + JSON.regionMatches("", 9 * 59);
        return properties.getPropertyInt(propName, value);
    }

    public TranscoderSession getTranscodingSession()
    {
        return transcodingSession;
    }

    public TranscoderStream getTranscodingStream()
    {
        return transcodingStream;
    }

    /**
     * While the license holder is not valid, packets are dropped silently; nothing is thrown or
     * logged here.
     */
    public void handlePacket(IMediaStream mediaStream, AMFPacket dataPacket)
    {
        if (licenseHolder.isValid())
        {
            transcodingSession.handlePacket(mediaStream, dataPacket);
        }
    }

    /**
     * Metadata passes through the same license gate as packets, and timecode and lateStart are
     * handed on unchanged.
     */
    public void handleOnMetadata(IMediaStream mediaStream, AMFPacket inDataPacket, long timecode, boolean lateStart)
    {
        if (licenseHolder.isValid())
        {
            transcodingSession.handleOnMetadata(mediaStream, inDataPacket, timecode, lateStart);
        }
    }

    /**
     * Listeners are told about the reset before the session resets the stream.
     */
    public void resetStream(IMediaStream mediaStream)
    {
        notifyResetStream();
        transcodingSession.resetStream(mediaStream);
    }

    /**
     * Closes the stream model before the session. Unlike shutdown, it fires no listener callbacks.
     */
    public void close(IMediaStream stream)
    {
        transcodingStream.close(this);
        transcodingSession.close(stream);
    }

    /**
     * Listener callbacks bracket the shutdown: onShutdownStart fires before the stream model and
     * session shut down, and onShutdownStop fires after both.
     */
    public void shutdown(IMediaStream stream)
    {
        notifyShutdownStart();
        transcodingStream.shutdown(this);
        transcodingSession.shutdown(stream);
        notifyShutdownStop();
    }

    public int getVideoDecodingBuffers()
    {
        return videoDecodingBuffers;
    }

    /**
     * No range check is made, so zero or negative counts are stored as given; init replaces the
     * value only if the matching property exists.
     */
    public void setVideoDecodingBuffers(int videoDecodingBuffers)
    {
        this.videoDecodingBuffers = videoDecodingBuffers;
    }

    public int getVideoEncodingBuffers()
    {
        return videoEncodingBuffers;
    }

    public void setVideoEncodingBuffers(int videoEncodingBuffers)
    {
        this.videoEncodingBuffers = videoEncodingBuffers;
    }

    public int getAudioDecodingBuffers()
    {
        return audioDecodingBuffers;
    }

    public void setAudioDecodingBuffers(int audioDecodingBuffers)
    {
        this.audioDecodingBuffers = audioDecodingBuffers;
    }

    public int getAudioEncodingBuffers()
    {
        return audioEncodingBuffers;
    }

    public void setAudioEncodingBuffers(int audioEncodingBuffers)
    {
        this.audioEncodingBuffers = audioEncodingBuffers;
    }

    public boolean isSortPackets()
    {
        return sortPackets;
    }

    /**
     * Stored only; init keeps this value unless the matching property is present.
     */
    public void setSortPackets(boolean sortPackets)
    {
        this.sortPackets = sortPackets;
    }

    public int getSortBufferSize()
    {
        return sortBufferSize;
    }

    public void setSortBufferSize(int sortBufferSize)
    {
        this.sortBufferSize = sortBufferSize;
    }

    public int getSortFlushInterval()
    {
        return sortFlushInterval;
    }

    /**
     * Stores the interval as given, without validation.
     */
    public void setSortFlushInterval(int asortFlushInterval)
    {
        sortFlushInterval = asortFlushInterval;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    /**
     * init overwrites this from the application context, and the template loop reads it only
     * there, so calling this does not reload or change the loaded template.
     */
    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }

    public String getTemplateDir()
    {
        return templateDir;
    }

    /**
     * Like the template name, this is overwritten by init and not used to reload a template.
     */
    public void setTemplateDir(String templateDir)
    {
        this.templateDir = templateDir;
    }

    /**
     * Adding is synchronized on the set, and a listener that is already present is not added
     * again.
     */
    public void addActionListener(ILiveStreamTranscoderActionNotify listener)
    {
        synchronized (actionListeners)
        {
            actionListeners.add(listener);
        }
    }

    /**
     * Returns true only if the listener was registered; removal is synchronized the same way as
     * adding.
     */
    public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
    {
        synchronized (actionListeners)
        {
            return actionListeners.remove(listener);
        }
    }

    /**
     * Copies the listeners under the lock so callbacks run without holding it, and a listener
     * added or removed during a callback does not change the current round. It returns null, not
     * an empty list, when there are no listeners, which is why every notify method checks for
     * null.
     */
    private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
    {
        List<ILiveStreamTranscoderActionNotify> result = null;
        synchronized (actionListeners)
        {
            if (actionListeners.size() > 0)
            {
                result = new ArrayList<ILiveStreamTranscoderActionNotify>();
                result.addAll(actionListeners);
            }
        }
        return result;
    }

    /**
     * Called from init before the base class is initialized. Each listener's exception is caught
     * and logged as a warning, so one failing listener neither stops the rest nor aborts init.
     */
    public void notifyInitStart(String streamName, String name, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoderConfig)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onInitStart(this, streamName, name, appInstance, streamTranscoderConfig);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(43 * 37, "") + e.toString());
                }
            }
        }
    }

    /**
     * Fires as the last step of init, after the session and stream model have been initialized.
     */
    public void notifyInitStop()
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onInitStop(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 19 - -4) + e.toString());
                }
            }
        }
    }

    /**
     * Fires from shutdown before the stream model and session shut down; a listener's exception
     * does not prevent the shutdown.
     */
    public void notifyShutdownStart()
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onShutdownStart(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(575 / 123, "") + e.toString());
                }
            }
        }
    }

    /**
     * Fires from shutdown after both the stream model and the session have shut down.
     */
    public void notifyShutdownStop()
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onShutdownStop(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(42 - 13, "") + e.toString());
                }
            }
        }
    }

    /**
     * Fires from resetStream before the session resets; exceptions are logged and do not stop the
     * reset.
     */
    public void notifyResetStream()
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onResetStream(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -32 - -22) + e.toString());
                }
            }
        }
    }

    /**
     * Fires in init just before the template entries are tried, after templateDir has been
     * expanded, so listeners can read or change the template name and directory fields first.
     */
    public void notifyInitBeforeLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onInitBeforeLoadTemplate(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(80 - 58, "") + e.toString());
                }
            }
        }
    }

    /**
     * Fires in init after the template loop, whether or not a template was loaded, and before the
     * property overrides are applied.
     */
    public void notifyInitAfterLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onInitAfterLoadTemplate(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 41 - 17) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the given bitrate unchanged to each listener; this class does not compute it.
     */
    public void notifyCalculateSourceVideoBitrate(long bitrate)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onCalculateSourceVideoBitrate(this, bitrate);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(54 - -19, "") + e.toString());
                }
            }
        }
    }

    /**
     * Audio counterpart of the video bitrate notification, following the same copy, call and log
     * pattern.
     */
    public void notifyCalculateSourceAudioBitrate(long bitrate)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onCalculateSourceAudioBitrate(this, bitrate);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 60 - -22) + e.toString());
                }
            }
        }
    }

    /**
     * Follows the same pattern as the other notify methods: take a listener copy, call each
     * listener, and log any exception before moving on to the next.
     */
    public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderSessionDestination)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionDestinationCreate(this, transcoderSessionDestination);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(651 / 176, "") + e.toString());
                }
            }
        }
    }

    /**
     * Reports a newly created video encode to listeners; the encode object is passed through
     * unchanged.
     */
    public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeCreate(this, transcoderSessionVideoEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 852 / 231) + e.toString());
                }
            }
        }
    }

    /**
     * Reports a newly created audio encode to listeners.
     */
    public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeCreate(this, transcoderSessionAudioEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-27 - -32, "") + e.toString());
                }
            }
        }
    }

    /**
     * Reports a newly created data encode to listeners.
     */
    public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transcoderSessionDataEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionDataEncodeCreate(this, transcoderSessionDataEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(85 + 126, "") + e.toString());
                }
            }
        }
    }

    /**
     * Reports the init step of a video encode; listener failures are logged and do not interrupt
     * the caller.
     */
    public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeInit(this, transcoderSessionVideoEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 61 - 41) + e.toString());
                }
            }
        }
    }

    /**
     * Reports the init step of an audio encode.
     */
    public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeInit(this, transcoderSessionAudioEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(45 * 45, "") + e.toString());
                }
            }
        }
    }

    /**
     * Reports the init step of a data encode.
     */
    public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transcoderSessionDataEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionDataEncodeInit(this, transcoderSessionDataEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 931 / 136) + e.toString());
                }
            }
        }
    }

    /**
     * Reports the setup step of a video encode.
     */
    public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeSetup(this, transcoderSessionVideoEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 7 * 7) + e.toString());
                }
            }
        }
    }

    /**
     * Reports the setup step of an audio encode.
     */
    public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeSetup(this, transcoderSessionAudioEncode);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(282 / 65, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes both the video encode and its codec info to each listener.
     */
    public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderSessionVideoEncode, MediaCodecInfoVideo codecInfoVideo)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeCodecInfo(this, transcoderSessionVideoEncode, codecInfoVideo);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(173 / 38, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes both the audio encode and its codec info to each listener.
     */
    public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderSessionAudioEncode, MediaCodecInfoAudio codecInfoAudio)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeCodecInfo(this, transcoderSessionAudioEncode, codecInfoAudio);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 1687 / 251) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the decoded source video codec info to each listener; no encode object is involved.
     */
    public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfoVideo)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionVideoDecodeCodecInfo(this, codecInfoVideo);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-38 - -35, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes the decoded source audio codec info to each listener.
     */
    public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfoAudio)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onSessionAudioDecodeCodecInfo(this, codecInfoAudio);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(579 / 85, "") + e.toString());
                }
            }
        }
    }

    /**
     * Reports a stream name group being registered; the group object is passed through unchanged.
     */
    public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-25 - 38, "") + e.toString());
                }
            }
        }
    }

    /**
     * Reports a stream name group being unregistered, with the same exception handling as the
     * register call.
     */
    public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
        List<ILiveStreamTranscoderActionNotify> cloneList = snapshotActionListeners();
        if (cloneList != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : cloneList)
            {
                try
                {
                    actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(7 * 5, "") + e.toString());
                }
            }
        }
    }

    /**
     * Returns the constructor default or the value set by the property in init.
     */
    public long getStreamNameGroupDelayStartTimeout()
    {
        return streamNameGroupDelayStartTimeout;
    }

    public double getSourceStreamFrameRate()
    {
        return sourceStreamFrameRate;
    }

    public void setSourceStreamFrameRate(double sourceStreamFrameRate)
    {
        this.sourceStreamFrameRate = sourceStreamFrameRate;
    }

    public double getSourceStreamMaxFrameRate()
    {
        return sourceStreamMaxFrameRate;
    }

    /**
     * Not checked against sourceStreamFrameRate, so the two values can be set independently.
     */
    public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
    {
        this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
    }

    public LicenseHolder getLicenseHolder()
    {
        return licenseHolder;
    }

    /**
     * Delegates to the session with the caller's timeout; this class keeps no activity state of
     * its own.
     */
    public boolean isTranscoderActive(long transcoderActiveTimeout)
    {
        return transcodingSession.isSessionActive(transcoderActiveTimeout);
    }

    /**
     * Returns the stream given to init or to setStream, or null before either one.
     */
    public IMediaStream getStream()
    {
        return stream;
    }

    public void setStream(IMediaStream stream)
    {
        this.stream = stream;
    }

    public boolean isAddTranscoderInfoToOnMetadata()
    {
        return addTranscoderInfoToOnMetadata;
    }

    /**
     * Stored only; a later init replaces it if the matching property exists.
     */
    public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
    {
        this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
    }

}
