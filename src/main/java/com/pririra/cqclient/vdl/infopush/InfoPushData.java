/*
 * Process-wide holder for the current info push data and its banner, shared by InfoPushService's
 * setup, its run method and its call-state listener. Every accessor is synchronized on the class,
 * so these callers see one another's writes. init stops any banner and then clears all four
 * fields.
 */
package com.pririra.cqclient.vdl.infopush;

import com.pririra.cqclient.vdl.VDLData;

public class InfoPushData 
{
	private static VDLData serviceData;
	private static CQWebView bannerWebView;
	private static boolean enableService;
	private static String optServiceType;
	public static synchronized void init()
	{
		// The banner is stopped before its reference is cleared, so a visible toast is cancelled
		// instead of being left unreachable.
		if (bannerWebView != null) 
			bannerWebView.stop();
		setBannerWebView(null);
		setEnableService(false);
		setOptionalServiceType(null);		
		setVDLData(null);
	}
	
	public static synchronized void setOptionalServiceType(String optType){	optServiceType 	= optType;	}
	public static synchronized String getOptionalServiceType()				{	return optServiceType;		}

	public static synchronized void setEnableService(boolean bEnable){	enableService = bEnable;	}
	public static synchronized boolean getEnableService()				{	return enableService;		}	
	
	public static synchronized void setBannerWebView(CQWebView webView)	{	bannerWebView = webView;	}
	public static synchronized CQWebView getBannerWebView()				{	return bannerWebView;		}

	public static synchronized void setVDLData(VDLData vdlData)			{	serviceData = vdlData;	}
	public static synchronized VDLData getVDLData()						{	return serviceData;		}
}
