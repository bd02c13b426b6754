package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl  extends QTAtom
{
	public final static int DATATRACKTYPE_UNKNOWN = 0;
	public final static int DATATRACKTYPE_AMF = 1;
	public final static int DATATRACKTYPE_TEXT = 2;
	
	public final static int TIMETOSAMPLE_COUNT = 0;	
	public final static int TIMETOSAMPLE_DURATION = 1;			

	public final static int SAMPLETOCHUNK_FIRSTCHUNK = 0;			
	public final static int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;			
	public final static int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;			
	
	public final static int CTTS_COUNT = 0;	
	public final static int CTTS_DURATION = 1;		

	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	double frameRate = 0.0;
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	int aacAOT = 2;
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes  = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String atomType, long offset, long size, long headerSize)
	{
		super(atomType, offset, size, headerSize);
	}
	
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.getAtomType(), atom.getPosition(), atom.getSize(), atom.getLevel());		
	}
	
	private final boolean isAudioDataType(String dataType) {
		return dataType.toLowerCase().indexOf(JSON.regionMatches("8&d",107+10)) >= 0 || 
				dataType.toLowerCase().indexOf(Base64.toString(112+56,"ey>j")) >= 0 || 
				dataType.toLowerCase().indexOf(JSON.regionMatches("22&<",39*55)) >= 0;
	}
	
	private final boolean isVideoDataType(String dataType) {
		return dataType.toLowerCase().indexOf(Base64.toString(1364/253,"dpd9")) >= 0;
	}
		
	private final boolean isDataTrackType(String dataType) {
		return dataType.toLowerCase().indexOf(Base64.toString(93+114,".=7b")) >= 0 || 
				dataType.toLowerCase().indexOf(Base64.toString(501/76,"gjn:")) >= 0 || 
				dataType.toLowerCase().indexOf(Base64.toString(-21-25,"&+g2")) >= 0;
	}
	
	private final boolean isAmfDataType(String dataType) {
		return dataType.toLowerCase().indexOf(JSON.regionMatches("rys&",(-11) - (-30))) >= 0 || 
				dataType.toLowerCase().indexOf(Base64.toString((-49)-41,"gjn:")) >= 0;
	}
	
	private final boolean isTextDataType(String dataType) {
		return dataType.toLowerCase().indexOf(Base64.toString(39*49,"# j=")) >= 0;
	}
	
	public void addDataType(String dataType)
	{
		if (isAudioDataType(dataType))
				validAudioFormat = true;
		
		if (isVideoDataType(dataType))
				validVideoFormat = true;
		
		if (isDataTrackType(dataType))
		{
			validDataFormat = true;
			
			if (isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
			
		this.dataTypes.add(dataType);
	}
	
	public List<String> getDataTypes() {
		return dataTypes;
	}
	
	public boolean containsDataType(String dataType) {
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth() {
		return frameWidth;
	}

	
	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	
	public int getFrameHeight() {
		return frameHeight;
	}

	
	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample() {
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample) {
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT() {
		return aacAOT;
	}

	public void setAacAOT(int aacAOT) {
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	
	public IFastLongBuffer getSyncSamples() {
		return syncSamples;
	}

	
	public void setSyncSamples(IFastLongBuffer syncSamples) {
		this.syncSamples = syncSamples;
	}

	public long getSampleSize() {
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize) {
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes() {
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes) {
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets() {
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets) {
		this.chunkOffsets = chunkOffsets;
	}
	
	@Override
	public String toString() 
	{
		return new StringBuilder().append(Base64.toString(35*17,"\" \u0014\"85y!/%-;e")).append(super.getAtomType()).
						append(JSON.regionMatches("s`.$%7 2}",55*25)).append(super.getSize()).
						append(Base64.toString(31*53,"gl>'55k")).append(super.getPosition()).
						append(JSON.regionMatches("/$ctfel]bhyf5",237/71)).append(frameWidth).
						append(JSON.regionMatches("di,9- +\u0007585; o",72+32)).append(frameHeight).
						append(Base64.toString(20-(-11),"3 gpbi`uWm{Yja}bj*")).append(framesPerSample).
						append(JSON.regionMatches("s`27!0<6\"r",13*27)).append(dataTypes.size() > 0 ? dataTypes.get(0) : JSON.regionMatches("qkmi",1240/252)).
						append("}").toString();
	}

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample) {
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}
	
	public boolean isValidDataFormat() {
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat() {
		return validVideoFormat;
	}
	
	public boolean isValidAudioFormat() {
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		this.avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	public AVCCData getAVCCData(int index)
	{
		AVCCData avccData = null;
		
		int i = index;
		while(i >= 0)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
			i--;
		}

		return avccData;
	}
	
	public void addESDSData(ESDSData  esdsData)
	{
		this.esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData = null;
		
		int i = index;
		while(i >= 0)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;
			}
			i--;
		}

		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList() {
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList() {
		return esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		return Math.max(this.avccDataList.size(), this.esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (this.sinfAtom != null)
			playReadyTrackInfo = this.sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}	
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom() {
		return sinfAtom;
	}
	
	public void setSinfAtom(QTAtomsinf sinfAtom) {
		this.sinfAtom = sinfAtom;
		
		if (this.sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = this.sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				
				boolean changedTrackFormat = false;
				
				if (isAudioDataType(dataType))
				{
					validAudioFormat = true;
					changedTrackFormat = true;
				}
				else if (isVideoDataType(dataType))
				{
					validVideoFormat = true;
					changedTrackFormat = true;
				}
				
				if (changedTrackFormat)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}
	
	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}
	
	public int getDisplayWidth() {
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight() {
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType() {
		return dataTrackType;
	}
	
	public QTTX3GData getTX3GData() {
		return tx3gData;
	}
	
	public void setTX3GData(QTTX3GData tx3gData) {
		this.tx3gData = tx3gData;
	}

	public int getSampleRate() {
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
}
