package app.version;

import app.runtime.RuntimeVersion;

/** Supplier for the runtime version string. */
public abstract class SafeVersionReader 
{
	/**
	 * Returns the current runtime version string. In the case
	 * where the version class can't be found at runtime, this
	 * method returns null.
	 */
	public static String readVersion() 
	{
		try 
		{
			// Only NoClassDefFoundError is caught. Other errors and exceptions still reach the
			// caller.
			return RuntimeVersion.CURRENT.toString();
		} 
		catch( NoClassDefFoundError error) 
		{
			return null;
		}
	}
}
