package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd  extends QTAtom
{
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;		
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;							// tkhd flags (1 for enabled)
	
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String atomType, long offset, long size, long headerSize)
	{
		super(atomType, offset, size, headerSize);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.getAtomType(), atom.getPosition(), atom.getSize(), atom.getLevel());		
	}
		
	@Override
	public String toString() 
	{
		return new StringBuilder().append(Base64.toString(32-20,"]YO{\u007f|fx|q6ll`j~&")).append(super.getAtomType()).
				append(JSON.regionMatches("*'golxiy4",535/89)).append(super.getSize()).
				append(Base64.toString(41-36,")&taso1")).append(super.getPosition()).
				append(JSON.regionMatches("q&!56=\u001e<c",19+62)).append(trackId).
				append(Base64.toString(78+73,"7|lhzhtqq:")).append(duration).		
				append(JSON.regionMatches("$ftbi}cdbYgbu+",773/173)).append(creationDate).
				append(JSON.regionMatches(")gdhdhfspfz{{B~u| ",-26-61)).append(modificationDate).
				append(JSON.regionMatches("#pwgdc^coxe4",383/107)).append(trackWidth).
				append(Base64.toString(16+56,"h=8*/&\u0006*96:'n")).append(trackHeight).
				append("}").toString();
	}
	
	public long getTrackId() {
		return trackId;
	}
	
	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public Date getCreationTimeDate() {
		return this.creationDate;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		
		// adjust to January 1, 1970 and then to milliseconds
		this.creationDate = new Date((creationTime - 2082844800) * 1000);
	}
	
	public long getModificationTime() {
		return modificationTime;
	}
	
	public Date getModificationTimeDate() {
		return this.modificationDate;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
		
		// adjust to January 1, 1970 and then to milliseconds
		this.modificationDate = new Date((modificationTime - 2082844800) * 1000);
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public int getLayer() {
		return layer;
	}
	
	public void setLayer(int layer) {
		this.layer = layer;
	}
	
	public int getAlternateGroup() {
		return alternateGroup;
	}
	
	public void setAlternateGroup(int alternateGroup) {
		this.alternateGroup = alternateGroup;
	}
	
	public int getVolume() {
		return volume;
	}
	
	public void setVolume(int volume) {
		this.volume = volume;
	}
	
	public long getTrackWidth() {
		return trackWidth;
	}
	
	public void setTrackWidth(long trackWidth) {
		this.trackWidth = trackWidth;
	}
	
	public long getTrackHeight() {
		return trackHeight;
	}
	
	public void setTrackHeight(long trackHeight) {
		this.trackHeight = trackHeight;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public boolean isTrackEnabled() {
		return (flags & 0x000001) == 0x000001;
	}
	
	public boolean isTrackInMovie() {
		return (flags & 0x000002) == 0x000002;
	}
	
	public boolean isTrackInPreview() {
		return (flags & 0x000004) == 0x000004;
	}
	
	public boolean isTrackInPoster() {
		return (flags & 0x000008) == 0x000008;
	}	
	
	
}
