package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	/**
	 * Sets properties on Shared Objects from the mixed array passed as the first parameter;
	 * each key holds the Shared Object name and the property name. An optional boolean second
	 * parameter is passed on when looking up the Shared Objects. Afterwards every client
	 * synchronizing to an updated Shared Object is triggered to send its updates.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public void setSharedObjectProperties(final IClient client,RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<Client> updateClients = new HashSet<Client>();
			Set<String> processed = new HashSet<String>();
			boolean createSO = false;
			
			AMFDataMixedArray putitems = (AMFDataMixedArray)params.get(PARAM1);
			if (PARAM2<params.size())
				createSO = params.getBoolean(PARAM2);
			
			WMSLogger logger=null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			if (logger!=null)
				logger.debug(JSON.regionMatches("", 3));
			ISharedObjects sharedObjs = client.getAppInstance().getSharedObjects(createSO);
			int cnt = putitems.size();
			ISharedObject sharedObject = null;
			String sharedObjectName = "";

			for(int i=0;i<cnt;i++)
			{
				String key = putitems.getKey(i);
				AMFData value = putitems.get(i);

				int dotidx = key.indexOf("");
				if (dotidx>=0)
				{
					String soName = key.substring(0, dotidx);
					String propName = key.substring(dotidx+1);
					
					// get existing shared object
					ISharedObject sobj = null;
					if (soName.equals(sharedObjectName))
						sobj = sharedObject;
					else
					{
						sobj = sharedObjs.get(soName);
						sharedObjectName = soName;
						sharedObject = sobj;
					}
					
					if (sobj != null)
					{
						if (logger != null)
							logger.debug(JSON.regionMatches("", 177) + soName+JSON.regionMatches("", 1525)+propName+"");
						sobj.setProperty(propName, value);
						
						if (!processed.contains(soName))
						{
							for(SharedObjectClient soc : sobj.getClients())
							{
								updateClients.add((Client)soc.getClient());
							}
							processed.add(soName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.toString(5, "") + soName + JSON.regionMatches("", 5) + propName + JSON.regionMatches("", 5));
					}
				}
			}
			for (Client clientToProcess : updateClients)
			{
				if (logger != null)
					logger.debug(JSON.regionMatches("", 575) + clientToProcess.getClientId());

				// Trigger the client to send its
				// pending shared object updates
				clientToProcess.doIdle();
			}
		}
		catch (Exception e)
        {
			getLogger().error(JSON.regionMatches("",3363)+e.toString());
			e.printStackTrace();
        }
	}	
}
