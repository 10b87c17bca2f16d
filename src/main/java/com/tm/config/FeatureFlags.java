/*
 * Holds on/off switches for data, app, connection-test, call, location, Wi-Fi, SMS, display,
 * feedback and journey collection as static booleans, each paired with the config key that can
 * override it. Each flag starts at the default given in its declaration. applyConfig takes a JSON
 * object and, for each key it contains, reads an integer through parseFlag and stores whether it
 * is non-zero. The static getters read the shared flags directly, so callers need no instance, but
 * a remote config only takes effect after getInstance().applyConfig has run. Two static setters
 * force single flags, and a later applyConfig carrying that flag's key replaces the forced value.
 */
package com.tm.config;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureFlags
{
	/**
	 * Created lazily by getInstance; it holds no state of its own, since every flag is static and
	 * shared by all callers.
	 */
	private static FeatureFlags						instance;
	
	/**
	 * Each flag is a pair: the key looked up in the remote config, and the boolean holding the
	 * current value, which starts at the default given here.
	 */
	private static String phoneStatePermissionKey = "flag.permissions.required.read _phone_state";
	private static boolean phoneStatePermission = true;
	
	// data flags
	private static String dataTotalWifiKey 			= "flag.data.total.wifi";
	private static boolean dataTotalWifi 			= true;
	private static String dataTotalMobileKey 		= "flag.data.total.mobile";
	private static boolean dataTotalMobile 			= true;
	private static String dataAppsWifiKey			= "flag.data.apps.wifi";
	private static boolean dataAppsWifi 			= true;
	private static String dataAppsMobileKey 		= "flag.data.apps.mobile";
	private static boolean dataAppsMobile 			= true;	
	private static String dataCellKey 				= "flag.data.cell";
	private static boolean dataCell 				= true;
	private static String dataRatKey 				= "flag.data.rat";
	private static boolean dataRat 					= true;	
	private static String dataLocationKey 			= "flag.data.location";
	private static boolean dataLocation 			= true;		
	
	// app flags
	private static String appsUsageKey 				= "flag.apps.usage";
	private static boolean appsUsage 				= true;	
	private static String appsInstalledKey 			= "flag.apps.installed";
	private static boolean appsInstalled 			= true;
	private static String appsBgtputKey 			= "flag.apps.bgtput";
	private static boolean appsBgtput 				= true;		

	// conntest flags
	private static String conntestWifiKey 			= "flag.conntest.wifi";
	private static boolean conntestWifi 			= true;			
	private static String conntestMobileKey 		= "flag.conntest.mobile";
	private static boolean conntestMobile 			= true;
	private static String conntestRoamKey 			= "flag.conntest.roam";
	/**
	 * This flag defaults to off and needs an explicit non-zero value in the config to turn on.
	 */
	private static boolean conntestRoam 			= false;		
			
	// voice flags
	private static String callsKey 					= "flag.calls";
	private static boolean calls 					= true;
	private static String callsHashKey 				= "flag.calls.hash";
	private static boolean callsHash 				= true;	

	// location flags
	private static String locationWifiKey 			= "flag.location.wifi";
	private static boolean locationWifi 			= true;	
	private static String locationCellKey 			= "flag.location.cell";
	private static boolean locationCell 			= true;	
	private static String locationGpsKey 			= "flag.location.gps";
	private static boolean locationGps 				= true;

	// wifi flags
	private static String wifiSsidKey 	 			= "flag.wifi.ssid";
	/**
	 * Both SSID flags default to off; disableWifiSsid can also turn wifiSsid off again at runtime.
	 */
	private static boolean wifiSsid 				= false;
	private static String wifiSsidStoreKey 	 		= "flag.wifi.ssid.store";
	private static boolean wifiSsidStore 			= false;
	
	// sms flags
	private static String smsLogKey 				= "flag.sms.log";
	private static boolean smsLog 					= false;	
	
	// display flags
	private static String displayGeneralKey			= "flag.display.general";
	private static boolean displayGeneral 			= true;

	// feedback
	private static String feedbackAppKey	    	= "flag.feedback.app";
	/**
	 * Defaults to off; enableFeedbackApp or a non-zero config value turns it on.
	 */
	private static boolean feedbackApp 				= false;		

	private static String journeyKey		        = "flag.journey";
	private static boolean journey       			= true;

	private static String journeyCellularMobilityKey		= "flag.journey.cellular.mobility";
	private static boolean journeyCellularMobility          = true;

	private static String wifiMobilityKey		        = "flag.wifi.mobility";
	private static boolean wifiMobility       			= true;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private FeatureFlags()
	{
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static FeatureFlags getInstance()
	{
		if(instance == null)
		{
			instance = new FeatureFlags();
		}
		return instance;
	}
	
	/**
	 * Applies the flags found in the given config
	 */
	public final void applyConfig(JSONObject mRemoteConfig)
	{
		// An exception while applying a key ends the whole pass: flags already set keep their new
		// values, and keys checked later keep their old ones. For example, a null from parseFlag
		// throws when it is unboxed into a boolean field.
		try
		{
			// A null or empty object changes nothing, so every flag keeps its current value.
			if(mRemoteConfig != null && mRemoteConfig.length() > 0)
			{
				// A key missing from the config leaves its flag untouched, so a partial config
				// overrides only the flags it names.
				if(mRemoteConfig.has(phoneStatePermissionKey))
					phoneStatePermission = parseFlag(mRemoteConfig, phoneStatePermissionKey);
				
				if(mRemoteConfig.has(dataTotalWifiKey))
					dataTotalWifi = parseFlag(mRemoteConfig, dataTotalWifiKey);
				
				if(mRemoteConfig.has(dataTotalMobileKey))
					dataTotalMobile = parseFlag(mRemoteConfig, dataTotalMobileKey);
				
				if(mRemoteConfig.has(dataAppsWifiKey))
					dataAppsWifi = parseFlag(mRemoteConfig, dataAppsWifiKey);
				
				if(mRemoteConfig.has(dataAppsMobileKey))
					dataAppsMobile = parseFlag(mRemoteConfig, dataAppsMobileKey);
				
				if(mRemoteConfig.has(dataCellKey))
					dataCell = parseFlag(mRemoteConfig, dataCellKey);
				
				if(mRemoteConfig.has(dataRatKey))
					dataRat = parseFlag(mRemoteConfig, dataRatKey);
				
				if(mRemoteConfig.has(dataLocationKey))
					dataLocation = parseFlag(mRemoteConfig, dataLocationKey);
				
				if(mRemoteConfig.has(appsUsageKey))
					appsUsage = parseFlag(mRemoteConfig, appsUsageKey);
				
				if(mRemoteConfig.has(appsInstalledKey))
					appsInstalled = parseFlag(mRemoteConfig, appsInstalledKey);
				
				if(mRemoteConfig.has(appsBgtputKey))
					appsBgtput = parseFlag(mRemoteConfig, appsBgtputKey);
				
				if(mRemoteConfig.has(conntestWifiKey))
					conntestWifi = parseFlag(mRemoteConfig, conntestWifiKey);
				
				if(mRemoteConfig.has(conntestMobileKey))
					conntestMobile = parseFlag(mRemoteConfig, conntestMobileKey);
				
				if(mRemoteConfig.has(conntestRoamKey))
					conntestRoam = parseFlag(mRemoteConfig, conntestRoamKey);
				
				if(mRemoteConfig.has(callsKey))
					calls = parseFlag(mRemoteConfig, callsKey);
		
				if(mRemoteConfig.has(callsHashKey))
					callsHash = parseFlag(mRemoteConfig, callsHashKey);

				if(mRemoteConfig.has(locationCellKey))
					locationCell = parseFlag(mRemoteConfig, locationCellKey);

				if(mRemoteConfig.has(locationWifiKey))
					locationWifi = parseFlag(mRemoteConfig, locationWifiKey);
				
				if(mRemoteConfig.has(locationGpsKey))
					locationGps = parseFlag(mRemoteConfig, locationGpsKey);
				
				if(mRemoteConfig.has(wifiSsidKey))
					wifiSsid = parseFlag(mRemoteConfig, wifiSsidKey);
				
				if(mRemoteConfig.has(wifiSsidStoreKey))
					wifiSsidStore = parseFlag(mRemoteConfig, wifiSsidStoreKey);
				
				if(mRemoteConfig.has(smsLogKey))
					smsLog = parseFlag(mRemoteConfig, smsLogKey);
				
				if(mRemoteConfig.has(displayGeneralKey))
					displayGeneral = parseFlag(mRemoteConfig, displayGeneralKey);

				if(mRemoteConfig.has(feedbackAppKey))
					feedbackApp = parseFlag(mRemoteConfig, feedbackAppKey);

				if(mRemoteConfig.has(journeyKey))
					journey = parseFlag(mRemoteConfig, journeyKey);

				if(mRemoteConfig.has(journeyCellularMobilityKey))
					journeyCellularMobility = parseFlag(mRemoteConfig, journeyCellularMobilityKey);

				if(mRemoteConfig.has(wifiMobilityKey))
					wifiMobility = parseFlag(mRemoteConfig, wifiMobilityKey);
			}
		}
		catch(Exception e)
		{
			// ignored
		}
	}
	
	/**
	 * Maps an int value of 0 to false and any other int to true, so 1 and -1 both give true. When
	 * the value cannot be read as an int, the JSONException is swallowed and the method returns
	 * null.
	 */
	private Boolean parseFlag(JSONObject mRemoteConfig, String key)
	{
		Boolean flag = null;
		try
		{
			int intValue = mRemoteConfig.getInt(key);
	    	flag = (intValue == 0) ? false : true;
		}
		catch(JSONException e)
		{
			// ignored
		}		
		return flag;
	}
	
	/**
	 * The getters are static and return the current shared value, which is the declared default
	 * until applyConfig or a setter changes it.
	 */
	public static boolean getPhoneStatePermission()
	{
		return phoneStatePermission;
	}
	
	public static boolean getDataTotalWifi()
	{
		return dataTotalWifi;
	}
	
	public static boolean getDataTotalMobile()
	{
		return dataTotalMobile;
	}
	
	public static boolean getDataAppsWifi()
	{
		return dataAppsWifi;
	}
	
	public static boolean getDataAppsMobile()
	{
		return dataAppsMobile;
	}
	
	public static boolean getDataCell()
	{
		return dataCell;
	}
	
	public static boolean getDataRat()
	{
		return dataRat;
	}
	
	public static boolean getDataLocation()
	{
		return dataLocation;
	}
	
	public static boolean getAppsUsage()
	{
		return appsUsage;
	}
	
	public static boolean getAppsInstalled()
	{
		return appsInstalled;
	}
	
	public static boolean getAppsBgtput()
	{
		return appsBgtput;
	}
	
	public static boolean getCalls()
	{
		return calls;
	}
	
	public static boolean getCallsHash()
	{
		return callsHash;
	}
	
	public static boolean getConntestWifi()
	{
		return conntestWifi;
	}
	
	public static boolean getConntestMobile()
	{
		return conntestMobile;
	}
	
	public static boolean getConntestRoam()
	{
		return conntestRoam;
	}

	public static boolean getLocationCell()
	{
		return locationCell;
	}

	public static boolean getLocationWifi()
	{
		return locationWifi;
	}
	
	public static boolean getLocationGps()
	{
		return locationGps;
	}
	
	public static boolean getWifiSsid()
	{
		return wifiSsid;
	}
	
	/**
	 * Forces the SSID flag off until a later applyConfig supplies flag.wifi.ssid again.
	 */
	public static void disableWifiSsid()
	{
		wifiSsid = false;
	}

	public static boolean getWifiSsidStore()
	{
		return wifiSsidStore;
	}
	
	public static boolean getSmsLog()
	{
		return smsLog;
	}
	
	public static boolean getDisplayGeneral()
	{
		return displayGeneral;
	}

	/**
	 * Forces the feedback flag on; a later config carrying its key can set it back to off.
	 */
	public static void enableFeedbackApp()
	{
		feedbackApp = true;
	}

    public static boolean getJourney()
	{
		return journey;
	}

	/**
	 * The journey and mobility flags default to on and follow the same override rules as the
	 * others.
	 */
	public static boolean getJourneyCellularMobility() {return journeyCellularMobility;}

	public static boolean getWifiMobility() {return wifiMobility;}
}
