/*
 * Represents one image overlay as a native ARGB video frame plus its placement, opacity and
 * enabled state. The frame is either built from a caller-supplied pixel buffer or loaded from an
 * image file. The file path may contain variables expanded from the vhost, application and
 * instance names. loadImage decodes the file into four bytes per pixel, records its modification
 * time and flags images with no visible pixel. isImageFileUpdated compares that time with the file
 * on disk so a caller can reload with forceReload. Placement accessors delegate to the wrapped
 * frame, and nearly all members synchronize on one private lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Carries the pixels and the destination rectangle; the dst getters and setters read and write
	 * it directly.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cached expansion of imagePath; setImagePath clears it so the next resolve recomputes it.
	 */
	private String resolvedImagePath = null;
	public int opacity = 100;
	/**
	 * Stays -1 until an image is loaded from a file; while it is -1, isImageFileUpdated reports
	 * false.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * Set when the constructor gets opacity <= 0, or when every pixel of a loaded image ends with
	 * alpha 0.
	 */
	private boolean transparent = false;
	
	public TranscoderVideoOverlayFrame()
	{
		
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}
	
	/**
	 * Opacity is a percentage; a value <= 0 marks the overlay transparent before any image is
	 * loaded.
	 */
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}

	}
	
	/**
	 * The buffer should hold width*height*4 bytes. The stride is width*4, e.g. 1280 for 320
	 * pixels. The destination size starts equal to the source size.
	 */
	public TranscoderVideoOverlayFrame(int videoFrameWidth, int videoFrameHeight, byte[] buffer)
	{
		synchronized(lock)
		{
			// fourcc 'ARGB'
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(buffer);
			videoFrame.setStride(videoFrameWidth << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(videoFrameWidth);
			videoFrame.setHeight(videoFrameHeight);
			videoFrame.setDstWidth(videoFrameWidth);
			videoFrame.setDstHeight(videoFrameHeight);
		}
	}

	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.isValid();
		}
	}
	
	/**
	 * Expands the path once and caches the result. Callers already hold the lock, and Java
	 * monitors are re-entrant. The vhost name and home path are added only when the instance has a
	 * vhost.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			String resolvedImagePath = this.resolvedImagePath;
			if (resolvedImagePath == null)
			{
				String imagePath = this.imagePath;
				if (imagePath.indexOf("") >= 0)
				{
					Map<String, String> map = new HashMap<String, String>();
					
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						map.put(JSON.regionMatches("", 35 * 21), vhost.getName());
						map.put(JSON.regionMatches("", -57 - -45), vhost.getHomePath());
					}

					map.put(JSON.regionMatches("", 109 + 26), appInstance.getApplication().getName());
					if (this != null)
						map.put(Base64.toString(363 / 65, ""), appInstance.getName());
					
					imagePath = SystemUtils.expandEnvironmentVariables(imagePath, map);
				}
				this.resolvedImagePath = imagePath;
				resolvedImagePath = imagePath;
			}
			return resolvedImagePath;
		}
	}
	
	/**
	 * True only when an image was loaded before, the file still exists and its timestamp differs.
	 * Any exception is logged and reported as false.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean tempUpdated = false;

		try
		{
			synchronized(lock)
			{
				if (lastModDate != -1 && imagePath != null)
				{
					String resolvedImagePath = resolveImagePath(appInstance);
					File file = new File(resolvedImagePath);
					if (file.exists())
					{
						tempUpdated = (file.lastModified() != lastModDate);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(38 - 21, "")+e.toString());
		}


		return tempUpdated;
	}
	
	public void loadImage(IApplicationInstance appInstance)
	{
		loadImage(appInstance, false);
	}

	/**
	 * Reloads only when forced or when the current frame is invalid. A missing or undecodable file
	 * is logged and leaves the previous frame in place.
	 */
	public void loadImage(IApplicationInstance appInstance, boolean forceReload)
	{
		try
		{
			synchronized(lock)
			{
				if (forceReload || !videoFrame.isValid())
				{
					if (imagePath != null)
					{
						String resolvedImagePath = resolveImagePath(appInstance);
						File file = new File(resolvedImagePath);
						if (!file.exists())
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -6 + 51)+appInstance.getContextStr()+JSON.regionMatches("", 115 + 107)+resolvedImagePath);
						}
						else
						{
							BufferedImage bi = ImageIO.read(file);
							if (bi == null)
								WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(72 + 10, "")+appInstance.getContextStr()+Base64.toString(490 / 162, "")+resolvedImagePath);
							else
							{
								// The timestamp is stored before conversion, so a later
								// isImageFileUpdated compares against this load.
								lastModDate = file.lastModified();
								
								int w = bi.getWidth();
								int h = bi.getHeight();

								// Each pixel takes four bytes in the order blue, green, red,
								// alpha, the low byte of getRGB first. A 100x50 image needs 20000
								// bytes.
								byte[] buffer = new byte[w * h << 2];
								int offset = 0;

								boolean isTransparent = true;
								int pixel = 0;
								int pixelAlpha = 0;
								
								for(int y=0; y<h; y++)
								{
									for(int x=0; x<w; x++)
									{
										pixel = bi.getRGB(x, y);
										buffer[(offset<<2)+0] = (byte)(pixel & 0xFF);
										buffer[(offset<<2)+1] = (byte)((pixel >> 8) & 0xFF);
										buffer[(offset<<2)+2] = (byte)((pixel >> 16) & 0xFF);
										pixelAlpha = (pixel >> 24 & 0xFF);
										// Example: alpha 255 at opacity 40 becomes 255*40/100 =
										// 102. Opacity 100 or more leaves alpha unchanged.
										if (opacity < 100)
											pixelAlpha = pixelAlpha * opacity / 100;
										if (pixelAlpha > 0)
											isTransparent = false;
										buffer[(offset<<2)+3] = (byte)pixelAlpha;
										offset++;
									}
								}
								
								// An image with no pixels leaves the previous transparent flag
								// unchanged.
								if (offset > 0)
									transparent = isTransparent;

								// A positive destination size set before loading is kept;
								// otherwise the image's own size is used.
								if (videoFrame.getDstWidth() <= 0)
									videoFrame.setDstWidth(w);
								if (videoFrame.getDstHeight() <= 0)
									videoFrame.setDstHeight(h);

								
								// fourcc 'ARGB'
								videoFrame.setFourcc(1095911234L);
								videoFrame.setBytes(buffer);
								videoFrame.setStride(w << 2);
								videoFrame.setFrameStartOffset(0);
								videoFrame.setWidth(w);
								videoFrame.setHeight(h);

							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 38 + 20)+e.toString());
		}
	}

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int streamIndex)
	{
		synchronized(lock)
		{
			this.index = streamIndex;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}					
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}
	
	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}
	
	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	/**
	 * Unlike the other accessors, this reads the flag without taking the lock.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
	
}
