package app.version;

import android.content.Context;

import app.components.ComponentDependency;
import app.components.ServiceComponent;

/**
 * A factory to aid in registering {@link LibraryInfo} components that expose version info.
 */
public abstract class VersionComponentFactory 
{
	/** A function which extracts the version from the given {@link Context} object. */
	public interface VersionExtractor 
	{

		/**
		 * Retrieves a version string from the given object or null.
		 *
		 * @param context A {@link Context} or {@link Object} that can be cast to a context.
		 */
		String extract( Object context);
	}

	/**
	 * Creates a component publishing a {@link LibraryInfo} for the given name and version.
	 *
	 * @param name The name of the library.
	 * @param version The version of the library.
	 */
	public static ServiceComponent createVersionComponent( String name, String version)
	{
		// The version is fixed when the component is created, not looked up later.
		return 
			ServiceComponent.ofInstance
			(
				LibraryInfo.create( name, version),
				LibraryInfo.class
			);
	}

	/**
	 * Publishes a {@link LibraryInfo} component that extracts the version string from a {@link
	 * Context}.
	 *
	 * @param name The name of the library.
	 * @param versionExtractor A {@link VersionExtractor} which can extract the version from a {@link
	 *     Context}.
	 */
	public static ServiceComponent createContextVersionComponent( String name, VersionExtractor versionExtractor) 
	{
		// Registered as a set member that requires Context. The extractor runs when the container
		// builds the instance, and its result, possibly null, goes straight to LibraryInfo.create.
		return 
			ServiceComponent.setMemberBuilder( LibraryInfo.class)
             .addDependency
             (
        	    ComponentDependency.required( Context.class)
             ) 
             .withFactory(container -> LibraryInfo.create( name,
                      versionExtractor.extract(
                    		  container.get( Context.class)))) 
             .build();
	}
}
