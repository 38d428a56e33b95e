package app.version;

import app.components.ComponentDependency;
import app.components.ServiceComponent;

import java.util.Iterator;
import java.util.Set;

/** User agent Component. */
public class UserAgentComponent implements UserAgentProvider 
{
    /**
     * The formatted versions of the registered libraries, used as the base of the user agent
     * string returned by {@link #getUserAgent()}.
     */
    private final String libVersion;
    private final VersionRegistry heartBeatInfo;

    /**
     * Use {@link #getComponent()} to get a new instance.
     */
    UserAgentComponent( Set libVersions, VersionRegistry heartbeatProvider) 
    {
    	// Formatted once, so later changes to the set are not reflected in libVersion.
    	libVersion = formatVersions( libVersions);
        heartBeatInfo = heartbeatProvider;
    }
    
    /** Creates a component for {@link UserAgentProvider}. */
    public static ServiceComponent getComponent() 
    {
        return 
        	ServiceComponent.builder( UserAgentProvider.class)
                .addDependency
                ( 
                    ComponentDependency.setOf( LibraryInfo.class)
                ) 
             .withFactory( 
                     container -> 
            	        new UserAgentComponent
                        ( 
                            container.getSet( LibraryInfo.class), 
                            VersionRegistry.getInstance()
                        )
            		) 
            .build();
    }


    /**
     * Formats the given set of {@link LibraryInfo} entries and returns a string representation of the
     * set which can be used as part of a user agent string.
     */
    private static String formatVersions( Set libraryVersions) 
    {
        // The format is "libraryName/version", entries separated by a space.
        StringBuilder sb = new StringBuilder();
        // Entries become "name/version", separated by single spaces with none trailing, in the
        // set's iteration order. Example: a 1.0 and b 2 give "a/1.0 b/2". An empty set yields an
        // empty string.
        for( Iterator valit = libraryVersions.iterator(); valit.hasNext();)
        {
            LibraryInfo version = (LibraryInfo) valit.next();
            sb.append( version.getLibraryName());
            sb.append( '/');
            sb.append( version.getVersion());
            if( valit.hasNext()) sb.append( ' ');
        }

        return sb.toString();
    }


    /**
     * Returns the user agent string, followed by the registered versions when there are any.
     */
    @Override
    public String getUserAgent()
    {
        // Registry versions are read on every call. The separating space is added only when there
        // are any. If libVersion is empty, the result starts with that space.
        if( heartBeatInfo.getVersions().isEmpty())
        	return libVersion;
        
        return 
        	libVersion +
             ' ' + 
             formatVersions
             ( 
                heartBeatInfo.getVersions()
             );
    }
}
