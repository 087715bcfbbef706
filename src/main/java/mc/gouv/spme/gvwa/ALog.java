/*
 * Adapts the application's Logger interface to Android logging, writing each message under the tag
 * given at construction.
 */
package mc.gouv.spme.gvwa;

import android.util.Log;

import mc.caisses_sociales.framework.util.Logger;

public class ALog implements Logger 
{
	private String tag;
	
	public ALog(String tag)
	{
		this.tag = tag;
	}
	
	/**
	 * Verbose messages go out at Android's debug level.
	 */
	public void v(String message)
	{
		Log.d(tag, message);
	}
	
	public void i(String message)
	{
		Log.i(tag, message);
	}
	
	public void w(String message)
	{
		Log.w(tag, message);
	}
	
	public void e(String message)
	{
		Log.e(tag, message);
	}
	
	public void e(String message, Throwable t)
	{
		Log.e(tag, message, t);
	}
}
