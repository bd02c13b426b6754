/*
 * Manages a named group of transcoder output streams that is published to the application's stream
 * map as a single MediaStreamMapGroup backed by one media-list segment. Members are added with
 * addMember, whose renditions go into that segment. init expands the group name, drops members
 * whose destinations are disabled or missing, and moves the lifecycle from STATE_PREINIT to
 * STATE_ACTIVE. send then drops members with unsuitable codecs and registers the group once.
 * shutdown marks STATE_SHUTDOWN and unregisters the group if it was sent. The shared lock guards
 * members, name, lifecycle, isSent and the registered group, and it is released around calls into
 * the stream map and the transcoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT =				1;
	public static final int STATE_ACTIVE =				2;
	public static final int STATE_SHUTDOWN =			3;

	protected Object lock = new Object();
	protected String name = "";
	
	protected List<TranscoderStreamNameGroupMember> members=new ArrayList<TranscoderStreamNameGroupMember>();

	
	/**
	 * One segment is attached to this list in the constructor, so every rendition added through
	 * addMember appears in the media list that addInternal gives to the published group.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Holds the group registered by addInternal and is set back to null by removeInternal, so a
	 * non-null value means the group is currently in the stream map.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	
	/**
	 * Moves from STATE_PREINIT to STATE_ACTIVE in init and to STATE_SHUTDOWN in shutdown, and
	 * never moves back.
	 */
	protected int lifecycle=STATE_PREINIT;
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup() 
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		// Can remove members, so the member count is read after this call. If every member is
		// rejected, the group is not published and a warning is logged.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		boolean removeRequired = false;
		int memberCount = 0;
		synchronized (lock)
		{
			memberCount = members.size();
		}
		
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);

			// Shutdown may have run while the group was being registered without the lock held. In
			// that case shutdown saw isSent false and did nothing, so the removal is done here.
			synchronized (lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					removeRequired = true;
			}
			
			if (removeRequired)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 7 * 7) + liveStreamTranscoder.getContextStr() + Base64.toString(24 - 44, "") + getName());

		}
	}

	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		// The local group shadows the field and is stored in it only after it is fully built and
		// registered.
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);

		// Member names are copied under the lock, then added to the group outside it.
		List<TranscoderStreamNameGroupMember> memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			memberCopy.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : memberCopy)
			nameGroup.add(member.getName());
		
		mediaMap.addNameGroup(nameGroup);
		
		synchronized (lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.toString(43 * 33, "") + liveStreamTranscoder.getContextStr() + Base64.toString(54 - -59, "") + nameGroup.getName());

		
	}

	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		// Taking and clearing the field in one locked step means that only one caller unregisters
		// a given group. A second call finds null and does nothing.
		synchronized (lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			mediaMap.removeNameGroup(nameGroup);

			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.toString(1190 / 253, "") + liveStreamTranscoder.getContextStr() + Base64.toString(114 + 18, "") + nameGroup.getName());
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		
		Map<String, String> contextVars = new HashMap<String, String>();
		contextVars.put(Base64.toString(212 / 33, ""), liveStreamTranscoder.getStreamName());
		// The name may contain environment-style variables, and one context variable is bound to
		// the transcoder's stream name before expansion.
		this.name = SystemUtils.expandEnvironmentVariables(this.name, contextVars);
		
		// Runs before the lifecycle becomes active, so send never sees members whose destinations
		// are disabled or missing.
		validateMembers(liveStreamTranscoder, transcoderStream);
		
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeRequired = false;
		synchronized (lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				removeRequired = true;
			}
		}
		
		// Unregistering happens outside the lock, after isSent is cleared, so a later send call
		// also returns early because the lifecycle is no longer active.
		if (removeRequired)
			removeInternal(liveStreamTranscoder);
	}

	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		// checking member variables requires synchronising with lock - this can be done first to minimise time holding lock
		List<TranscoderStreamNameGroupMember> memberCopy = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
				memberCopy.addAll(members);
			}
		}
		
		// Nothing is checked once the group has been sent. Members are checked with the transcoder
		// and stream saved by init.
		if (memberCopy != null && memberCopy.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : memberCopy) 
			{
				member.checkRediness(rediness, this.liveStreamTranscoder, this.transcodingStream);
			}
		}
		
	}

	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// remove members whose codecs don't suit the name group
		List<TranscoderStreamNameGroupMember> memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			memberCopy.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : memberCopy) 
		{
			boolean removeMember = false;
			
    		// get codec for media type
			if (member.isAudio)
			{
				int audioCodecType = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String targetCodecStr = member.getMediaListRendition().getAudioCodecId();
				if (targetCodecStr == null)
					targetCodecStr = Base64.toString(-26 - -47, "");
				
				// An audio member is rejected unless its codec is 10 or 2. Codec 2 is accepted
				// only when the rendition's target audio codec id equals one fixed value, with a
				// default id used when the rendition has none.
				if (audioCodecType != 10 && audioCodecType != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 381 / 122) + liveStreamTranscoder.getContextStr() + Base64.toString(1109 / 201, "") + member.getName() + Base64.toString(657 / 184, "") + FLVUtils.audioCodecToString(audioCodecType)  + JSON.regionMatches("", 25 - 30) + targetCodecStr + "");
					removeMember = true;
				}
				
				if (audioCodecType == 2 && !JSON.regionMatches("", -4 - -16).equals(targetCodecStr))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.toString(61 - 25, "") + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 89 + 45) + member.getName() + Base64.toString(985 / 202, "") + FLVUtils.audioCodecToString(audioCodecType)  + JSON.regionMatches("", 55 * 53) + targetCodecStr + "");
					removeMember = true;
				}
			}
			
			if (member.isVideo)
			{
				int videoCodecType = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String targetCodecStr = member.getMediaListRendition().getVideoCodecId();
				if (targetCodecStr == null)
					targetCodecStr = JSON.regionMatches("", 13 * 21);
				// A video member is rejected for any codec other than 7. A member with both audio
				// and video is checked for both and removed once.
				if (videoCodecType != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.toString(37 - 34, "") + liveStreamTranscoder.getContextStr() + Base64.toString(19 * 19, "") + member.getName() + JSON.regionMatches("", 47 * 9) + FLVUtils.videoCodecToString(videoCodecType) + Base64.toString(35 * 15, "") + targetCodecStr + "");
					removeMember = true;
				}
			}

			if (removeMember)
				removeMember(member);
		}
	}
	
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// remove members whose destination is disabled or missing
		List<TranscoderStreamNameGroupMember> memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			memberCopy.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : memberCopy) 
		{
			String destinationName = member.getName();
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(destinationName);
			TranscoderSessionDestination transcoderSessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			// A disabled destination is dropped without a warning. A missing stream or session
			// destination is dropped with a warning. Otherwise the member's audio and video flags
			// are cleared to match the destination's disabled tracks.
			if (transcoderStreamDestination != null && !transcoderStreamDestination.isEnable())
				removeMember(member);
			else if (transcoderStreamDestination  == null || transcoderSessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 1195 / 190) + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 9 * 43) + destinationName);
	    		removeMember(member);
			}
			else
			{
				synchronized (lock)
				{
					if (transcoderStreamDestination.isAudioDisable())
						member.isAudio = false;
					if (transcoderStreamDestination.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * addMember hands this lock to each member, so members added before a replacement keep the
	 * lock they were given.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return this.name;
		}
	}

	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}
	
	public String getName(String streamName)
	{
		String mappedName = getName();
		if (mappedName == null)
			mappedName = JSON.regionMatches("", 19 * 47) + this.name;
		// Replaces every occurrence of one fixed token in the group name with streamName.
		return mappedName.replace(JSON.regionMatches("", 90 + 112), streamName);
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			// The list allows duplicates, so adding the same member twice also adds its rendition
			// to the segment twice.
			members.add(member);
			member.setLock(lock);
			
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember nullMember = null;
		
		synchronized (lock)
		{
			// Removes the member's first occurrence and its rendition from the segment. The group
			// already published in the stream map keeps the member's name.
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return nullMember;
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while members change.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> copy = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized (lock)
		{
			copy.addAll(members);
		}
		
		return copy;
	}

}
