/*
 * Builds and holds the VOD timed text providers for one media reader, and picks which provider
 * serves each caption language. After init supplies the reader and context,
 * initializeTimedTextProviders runs three stages: it creates the configured providers, keeps those
 * that support supportedInterface, then keeps those that can provide timed text, and the result
 * replaces the shared providers list. Lookups and indexTimedText walk that list inside a block
 * synchronized on it. determineCaptionLanguages maps language ids to providers from the request,
 * from configured defaults, or from each provider's first supported language, capped by
 * maximumLanguagesSupported. Subclasses decide which configured providers get created.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;
	
	/**
	 * the timed text providers available to this delegate
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();	
	
	/**
	 * Set by init and handed to the provider factory for every provider created in
	 * findAvailableProviders.
	 */
	protected IMediaReader mediaReader;
	
	/**
	 * Set by init; findAvailableProviders returns an empty list while this or its appInstance is
	 * null, and getContext reads its stream for log text.
	 */
	protected TimedTextMediaReaderContext ctx;

	
	/**
	 * default language ids used when a request names none. when empty, the
	 * first supported language of each provider is used instead.
	 */
	protected String captionDefaultLanguages = "";
	
	/**
	 * restrict the maximum number of languages returned when determining caption languages
	 */
	protected int maximumLanguagesSupported = 1;
	
	
	/**
	 * When true, determineCaptionLanguages and selectProvidersForLanguages log each selection step
	 * at info level.
	 */
	protected boolean debugLanguageSelection = false;
	
	/**
	 * When true, each of the three provider stages logs what it kept, or that it kept nothing.
	 */
	protected boolean debugProviderDetermination = false;
	
	/**
	 * used to restrict the timed text providers returned based on whether or not 
	 * the interface is supported by the providers
	 */
	protected Class<?> supportedInterface = null;
	
	
	/**
	 * Must run before initializeTimedTextProviders, because provider discovery reads ctx and
	 * passes mediaReader on to each created provider.
	 */
	public void init(IMediaReader mr, TimedTextMediaReaderContext ctx)
	{
		this.mediaReader = mr;
		this.ctx = ctx;
	}
	
	
	/**
	 * If any stage yields null or an empty list, the later stages are skipped and an empty list is
	 * installed, so an earlier provider set is cleared rather than kept.
	 */
	public void initializeTimedTextProviders()
	{
        List<IVODTimedTextProvider> tmpProviders = new ArrayList<IVODTimedTextProvider>();
        
		List<IVODTimedTextProvider> timedTextProviders = findAvailableProviders();
		
		if (timedTextProviders != null && !timedTextProviders.isEmpty())
		{
			List<IVODTimedTextProvider> supportedProviders = findProvidersThatSupportInterface(timedTextProviders);
			if (supportedProviders != null && !supportedProviders.isEmpty())
				tmpProviders = narrowAndOrderProviders(supportedProviders);
			
		}
		
		setTimedTextProviders(tmpProviders);			
	}

	/**
	 * Each name in the application's provider list is trimmed, and blank names are skipped. A name
	 * is looked up in the virtual host's timed text configuration, and a provider is created only
	 * when a definition exists and the subclass agrees. Providers are returned in list order.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> rc = new ArrayList<IVODTimedTextProvider>();
		try
		{
			IVODTimedTextProvider mlp = null;
			if (ctx != null && ctx.appInstance != null)
			{
				String providerList = ctx.appInstance.getVODTimedTextProviderList();
				if (providerList != null)
				{
					if (providerList.length() > 0)
					{
						IVHost vHost = ctx.appInstance.getVHost();
						if (vHost != null)
						{
							TimedTextProviderConfiguration conf = vHost.getTimedTextProviderConfig();
							providerList = providerList.replace("", "").replace("", "");
							// Splits the configured string into individual provider names.
							String[] providers = providerList.split(JSON.regionMatches("", 929 / 134));
							
							for (int i = 0; i < providers.length; i++)
							{
								String providerName = providers[i].trim();
								if (providerName.length() > 0)
								{
									VODTimedTextProviderItem config = conf.getVODTimedTextProviderDef(providerName);
									if (config != null)
									{
										// The subclass hook gets the final say per name, so two
										// subclasses can read the same configuration and build
										// different provider sets.
										if (shouldCreateTimedTextProvider(providerName, config))
										{
											mlp = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, config);
											if (mlp != null)
											{
												rc.add(mlp);
											}	
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop, but providers already added to rc are still returned.
			WMSLoggerFactory
				.getLogger(ApplicationInstance.class)
					.warn(Base64.toString(169 / 48, "") + e.getMessage());
		}
		
		if (debugProviderDetermination)
		{
			if (rc.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass)
						.info(String
								.format(Base64.toString(31 + 44, ""), Base64.toString(49 * 47, ""), getContext()));	
			else
				for (IVODTimedTextProvider provider : rc)
					WMSLoggerFactory.getLogger(loggerClass)
							.info(String
									.format(JSON.regionMatches("", 96 + 73), Base64.toString(973 / 156, ""), getContext(), provider.getName()));
		}
		
		return rc;
	}
	
	/**
	 * Called once for each configured name that has a definition; returning false skips creation
	 * for that name only.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem config);
	
	/**
	 * Returns an empty string when there is no context or stream, so the log format calls always
	 * get a non-null argument.
	 */
	protected String getContext()
	{
		String rc = "";
		if (ctx != null && ctx.stream != null)
			rc = ctx.stream.getContextStr();
		return rc;
	}
	
	
	
	
	
	
	/**
	 * Keeps, in input order, the providers whose supportsInterface returns true for the current
	 * supportedInterface value.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> rc = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : providers)
		{
			if (provider.supportsInterface(supportedInterface))
				rc.add(provider);
		}
		
		if (debugProviderDetermination)
		{
			if (rc.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass)
						.info(String
								.format(JSON.regionMatches("", 38 - 10), JSON.regionMatches("", 36 - 27), getContext(), supportedInterface.getName()));
			else
				for (IVODTimedTextProvider provider : rc)
					WMSLoggerFactory.getLogger(loggerClass)
							.info(String
									.format(Base64.toString(76 + 7, ""), JSON.regionMatches("", 95 - 10), getContext(), supportedInterface.getName(), provider.getName()));
		}
				
		return rc;
	}
	
	
	/**
	 * Keeps, in input order, only the providers whose canProvideTimedText returns true; nothing is
	 * reordered.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> rc = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : providers)
		{
			if (provider.canProvideTimedText())
				rc.add(provider);
		}
		
		if (debugProviderDetermination)
		{
			if (rc.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass)
						.info(String
								.format(Base64.toString(3 * 45, ""), Base64.toString(-63 - -19, ""), getContext()));
			else
				for (IVODTimedTextProvider provider : rc)
					WMSLoggerFactory.getLogger(loggerClass)
							.info(String
									.format(JSON.regionMatches("", 29 - -18), JSON.regionMatches("", 86 - 5), getContext(), provider.getName()));
		}
		return rc;
	}
	
	
	/**
	 * Indexes the providers in list order. An exception from one provider is logged with its stack
	 * trace, and the loop goes on to the next one.
	 */
	public void indexTimedText()
	{
		synchronized(providers)
		{
			if (providers == null || providers.isEmpty())
				return;
			
			for (IVODTimedTextProvider vodProvider : providers)
			{
				try
				{
					vodProvider.indexTimedText();						
				}
				catch(Exception e)
				{
		        	 WMSLoggerFactory.getLogger(loggerClass).error(
		                      String.format(JSON.regionMatches("", 40 - 19), Base64.toString(40 + 86, ""), getContext(), e.getMessage()), e);					
				}
			}			
		}
	}

	

	
	/**
	 * Copies the given references into a fresh list, so later changes to the caller's list do not
	 * reach the delegate. A null argument makes addAll throw.
	 */
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providerList)
	{
		providers = new ArrayList<IVODTimedTextProvider>();
		providers.addAll(providerList);
	}
	
	/**
	 * Returns the field itself, not a copy; a later setTimedTextProviders call swaps in a new list
	 * instead of changing this one.
	 */
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		return providers;
	}
		
	/**
	 * Builds a new list of the current providers that are instances of the given class, keeping
	 * their order.
	 */
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> providerWantedClass)
	{
		ArrayList<IVODTimedTextProvider> rc = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers)
		{
			for (IVODTimedTextProvider provider : providers)
			{
				if (providerWantedClass.isInstance(provider))
					rc.add(provider);
			}
		}
		
		return rc;		
	}
	
	/**
	 * Same as the class filter above, but a provider must also report support for the given
	 * language id.
	 */
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> providerWantedClass, String languageWantedID)
	{
		ArrayList<IVODTimedTextProvider> rc = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers)
		{
			for (IVODTimedTextProvider provider : providers)
			{
				if (providerWantedClass.isInstance(provider))
				{
					if (provider.supportsLanguage(languageWantedID))
						rc.add(provider);
				}
			}
		}
		return rc;		
	}

	
	/**
	 * The result comes from one of three sources. If the request has language ids, they are
	 * matched. Otherwise, if captionDefaultLanguages is empty, each provider's first supported
	 * language is used. Otherwise the parsed default ids are matched. Without providers of the
	 * wanted class the map stays empty.
	 */
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> providerWantedClass)
	{
		Map<String, IVODTimedTextProvider> rc = new TreeMap<String, IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> vodProviders = getTimedTextProviders(providerWantedClass);
		if (vodProviders == null || vodProviders.isEmpty())
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass)
						.info(String
								.format(Base64.toString(1135 / 209, ""), Base64.toString(49 - -40, ""), getContext()));	
		}
		else
		{
			if (debugLanguageSelection)
				for (IVODTimedTextProvider provider : vodProviders)
					WMSLoggerFactory.getLogger(loggerClass)
							.info(String
									.format(JSON.regionMatches("", 6 - -58), JSON.regionMatches("", 678 / 113), getContext(), provider.getName()));	
			
			if (request != null && !CollectionUtils.isEmpty(request.getLanguageIDs()))
			{
				List<String> languageRequestIDs = request.getLanguageIDs();
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(loggerClass)
							.info(String
									.format(JSON.regionMatches("", 37 - 24), Base64.toString(362 / 83, ""), getContext(), request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));
				}
				rc = selectProvidersForLanguages(languageRequestIDs, providerWantedClass);
			}
			else
			{
				
				// Example with maximumLanguagesSupported 2 and providers A [en, fr], B [en], C
				// [es]: A puts en, B is skipped because en is taken, and C puts es, which reaches
				// the cap and stops the loop.
				if ("".equals(captionDefaultLanguages))
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass)
								.info(String
										.format(JSON.regionMatches("", 1466 / 223), Base64.toString(78 + 1, ""), getContext(), captionDefaultLanguages));				
					
					for (IVODTimedTextProvider provider : vodProviders)
					{
						List<String> supportedIDs = provider.getSupportedLanguageIDs();
						// A provider with no languages cannot contribute a default id, so it is
						// skipped.
						if (supportedIDs == null || supportedIDs.isEmpty())
						{
							if (debugLanguageSelection)
								WMSLoggerFactory.getLogger(loggerClass)
										.info(String
												.format(Base64.toString(731 / 224, ""), Base64.toString(1218 / 224, ""), getContext(), provider.getName()));									
							continue;								
						}	
						
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass)
									.info(String
											.format(JSON.regionMatches("", 674 / 166), Base64.toString(55 - 24, ""), getContext(), provider.getName(), StringUtils.toStringList(supportedIDs)));									
						
						// Only the first supported id of each provider is considered, so with A
						// [en, fr], A can never supply fr here.
						String id = supportedIDs.get(0);
						if (rc.containsKey(id))
						{
							if (debugLanguageSelection)
								WMSLoggerFactory.getLogger(loggerClass)
										.info(String
												.format(JSON.regionMatches("", 19 * 41), Base64.toString(-18 - -16, ""), getContext(), id, provider.getName()));															
							
							continue;	//we only allow the first value per language
						}
						
						rc.put(id, provider);
						
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass)
									.info(String
											.format(JSON.regionMatches("", 45 - -5), JSON.regionMatches("", 51 - 17), getContext(), id, provider.getName()));									
						
						// The cap is checked after a put, so with the default of 1 the first
						// provider with any language decides the result.
						if (rc.size() >= this.maximumLanguagesSupported)
						{
							if (debugLanguageSelection)
								WMSLoggerFactory.getLogger(loggerClass)
										.info(String
												.format(JSON.regionMatches("", 31 * 27), JSON.regionMatches("", 364 / 118), getContext()));									
							break;
						}
					}					
				}
				else 
				{
					// This is reached when captionDefaultLanguages is neither empty nor equal to
					// the empty string, so a null value adds nothing and an empty map is returned.
					if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
					{
						// default languages are resolved through the provider list like requested ones
						List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass)
									.info(String
											.format(Base64.toString(120 + 103, ""), Base64.toString(-12 - 21, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(languageIDs)));
												
						rc = selectProvidersForLanguages(languageIDs, providerWantedClass);

					}  //else we really do not want any default providers and just have an empty list
				}
			}
		}
		// rc is a TreeMap, so callers see language ids in natural string order, not in request or
		// provider order.
		return rc;
	}	
	
	
	/**
	 * attempt to match each of the requested language ids with an available provider. if the request ids are
	 * empty, then no providers will be returned.
	 * 
	 * @param requestedLangs the language ids to find providers for
	 * @param providerWantedClass the class the providers must be instances of
	 * @return an empty map if no providers are found for any of the language ids requested
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersForLanguages(List<String> requestedLangs, Class<?> providerWantedClass)
	{ 
		// Example with maximumLanguagesSupported 2 and requested [fr, de, en]: fr gets its first
		// matching provider, de is skipped if no provider supports it, and en is added, making two
		// entries and stopping the loop.
		Map<String, IVODTimedTextProvider> rc = new TreeMap<String, IVODTimedTextProvider>();

		for (String languageID : requestedLangs)
		{
			List<IVODTimedTextProvider> foundProviders = getVODTimedTextProviders(providerWantedClass, languageID);
			if (foundProviders == null || foundProviders.isEmpty())
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass)
							.info(String
									.format(JSON.regionMatches("", 49 + 8), Base64.toString(63 * 57, ""), getContext(), languageID));
			}
			else
			{
				// A language id repeated in the request keeps the provider chosen on its first
				// occurrence.
				if (rc.containsKey(languageID))
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass)
								.info(String
										.format(Base64.toString(27 * 21, ""), JSON.regionMatches("", 103 + 58), getContext(), languageID));															
					
					continue;	//we only allow the first value per language
				}	
				
				//take the first
				for (IVODTimedTextProvider provider : foundProviders)
				{
					// The break right after this put means only the first matching provider, in
					// list order, is kept for the language.
					rc.put(languageID, provider);
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass)
								.info(String
										.format(Base64.toString(109 - 8, ""), JSON.regionMatches("", 805 / 184), getContext(), languageID, provider.getName()));															
					break;
				}
				
				// Because this check follows a put, at least one language is returned whenever any
				// id matches, even if the cap is zero or negative.
				if (rc.size() >= this.maximumLanguagesSupported)
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass)
								.info(String
										.format(JSON.regionMatches("", 902 / 141), JSON.regionMatches("", 37 * 39), getContext()));									
					break;
				}
			}
		}
		return rc;
	}

	
}
