package com.tellevan.strategylibrary;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.server.GameUploadManager;

public class Application 
{	 
   /**
    * Returns 0 when the package info cannot be read. Callers treat 0 as an unknown version.
    */
   public static  int getCurrentAppVersionCodeFromManifest()
	{
		int ret = 0;
		try
		{
			Context context = ZTSApplication.getContext();
			ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}catch (Exception e) {}
		return ret;
	}
   /**
    * hasOldAppVersion is true, if version is old, relying on cached information, so
    * if it has changed on the server but user is not online for a while, it can remain true,
    * outdated
    */
   public static class VersionInfo
   {
	   int currentAppVersionCodeFromManifest;
	   /** stays 0 if not yet relevant, means started app has never asked online about
	    * prefered version */
	   int preferred;
	   boolean hasOldAppVersion;
	   public boolean hasOldAppVersion()
	   {
		   return hasOldAppVersion;
	   }
   }
   public static VersionInfo hasOldAppVersion()
   {
	   VersionInfo ret = new VersionInfo();
	   
	   ret.preferred = Prefs.getInt(ZTSApplication.getContext(),  SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION, 0);
	   if (ret.preferred == 0)
	   {
		   		// currently not yet online: not relevant yet
	   }
	   else  // online from preferred: check with our local version
	   { 
		   ret.currentAppVersionCodeFromManifest = getCurrentAppVersionCodeFromManifest();
		   // A manifest code of 0 never marks the app as old. Only a preferred version strictly
		   // above the installed one does.
		   if ((ret.currentAppVersionCodeFromManifest > 0) && (ret.preferred > ret.currentAppVersionCodeFromManifest))
			   ret.hasOldAppVersion = true;
	   }
	   return ret;
   }
   

   /** Asks online in the background for the preferred app version, at most once per 60s,
    * and updates the stored preferred version
    */ 
   static public void getPreferredAppVersionInBackgroundIfNeeded()
   {
	long lastQueryTs =	Prefs.get(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS, 0l);
	// A query runs when no timestamp is stored or the last stored one is more than 60000 ms old.
	// The timestamp is only written after a usable reply, so failed calls do not hold off the next
	// try.
	if ((lastQueryTs == 0) || (lastQueryTs < (System.currentTimeMillis() - 60000)))
	{
		Log.e("ChkHSH","starts");
		  
		final Context ctx = ZTSApplication.getContext();
		
			  String httpurl = Defines.URL_APP_INFORMATIONS+"?"+
				"project" + "=" +Defines.APP_PREFIX+"&"+
				"user" + "=" + AccountDataHandler.getLoggedPlayerGlobalID(ctx)+"&"+
 			    "h" + "=" + GameUploadManager.getH()
				;

		new ZTSHttp.httpGet(httpurl,new ZTSHttp.OnHttpFinishedListener()
	  	 {
	 			@Override
	 			public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) 
	 			{
	 				if (responsePack.hasTechnicalError())
	 					Log.e("CHKHSH","technical error:"+responsePack.result+" internal:"+responsePack.resultInternal+" data:"+responsePack.resultData);
	 				else 
	 					if (ZTSPacket.cmpString(responsePack.result, "OK"))
	 				{
	 					String jsonString = ZTSPacket.fileGetStringFromB64zip(responsePack.resultData);
	 					ResponsePackAppInformations o = new Gson().fromJson(jsonString,ResponsePackAppInformations.class);

	 					Log.e("CHKHSH","ok hsh:"+o.isHashOK);
	 					// On a hash mismatch the problem is reported without an immediate email,
	 					// and then the application is killed.
	 					if (!o.isHashOK)
	 					{
	 						if (ZTSPacket.errorReporter != null)
	 						{
	 							ZTSPacket.errorReporter.sendEmailImmediatelyOnCrash=false;
	 							ZTSPacket.errorReporter.uncaughtExceptionCreateText(new RuntimeException("Error on hs version check"),"HSH problem");
	 						}
	 						Tools.killApplication();
	 					}
	 					int preferred = 0;
	 					// A missing or non-numeric preferredAppVersion leaves 0, and then neither
	 					// the version nor the query timestamp is stored.
	 					try { preferred = Integer.valueOf(o.preferredAppVersion);} catch (Exception e) {}
	 					if (preferred > 0)
	 					{
	 						Prefs.set(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION, preferred);
	 						Prefs.set(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS, System.currentTimeMillis());
	 					}
	 					UserPermissions.setOnlinePermissionsText(o.userGrants);
	 				}
	 			}
	  	 }).execute("");
	}
   }

class ResponsePackAppInformations
{
    public String userGrants; //space separated

    public String preferredAppVersion;
    public boolean isHashOK;
}
}
