package com.quatator.xarc.adaptors;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;

import java.util.logging.Logger;

/**
 * ArcResourceProvider is a base class for resource providers of the rules engine, such as ReferenceManager.
 * It provides some common code that the rules engine needs.
 */

public abstract class ArcResourceProvider extends ResourceProvider
{
    protected static final Logger LOGGER = LoggingManager.getLogger(ArcResourceProvider.class.getPackage().getName());
    /**
     * Stays 0 until a subclass counts a completed load. ReferenceManager rejects duplicate table
     * names only while it is 0.
     */
    protected int numberOfReloads = 0; // used to indicate if we are reloading or not for purposes of error detection
    /**
     * Set only by the two-argument constructor; null otherwise.
     */
    protected String fileDirectoryName;

    /**
     * Constructor
     * @param resourceType  The resource type
     */

    public ArcResourceProvider(ResourceType resourceType)
    {
        super(resourceType);
    }
    
    /**
     * Constructor
     * @param resourceType  The resource type
     * @param fileDirectoryName  The file directory name
     */
    protected ArcResourceProvider( ResourceType resourceType, String fileDirectoryName )
    {
        super(resourceType);
        this.fileDirectoryName = fileDirectoryName;
    }

}
