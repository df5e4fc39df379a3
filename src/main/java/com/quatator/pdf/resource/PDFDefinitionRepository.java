package com.quatator.pdf.resource;

import com.quatator.cache.CacheManager;
import com.quatator.cache.serialization.ISerializer;
import com.quatator.key.MultiPartKey;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.ObjectCache;
import com.quatator.version.VersionNumber;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * PDF Definition Resource Repository
 */
public class PDFDefinitionRepository implements IResourceDestroyer {
    private static final String FAMILY = "pdfdefinitions";

    private final ObjectCache<MultiPartKey, CompiledFormEntity> mruCache = CacheManager.createMRUCache( FAMILY, 10, 30 );
    private final CacheManager<CompiledFormEntity> cacheManager = new CacheManager<CompiledFormEntity>( FAMILY, mruCache );

    /**
     * A FormKey will encapsulate the lob code and version number
     */
    public static final class FormKey extends ResourceEntityKey {
        public static final String PDF_FORM_RESOURCE = "PdfFormResources";

        private static final long serialVersionUID = -2381505735145605495L;

        /**
         * The key has three parts: the lob code at index 0, the fixed PdfFormResources marker,
         * then the version. Two definitions with the same lob and version therefore produce equal
         * keys.
         */
        public FormKey( String lobCode, VersionNumber versionNumber ) {
            this.addPart( lobCode );
            this.addPart( PDF_FORM_RESOURCE );
            this.addPart( versionNumber );
        }

        public String getLobCode() {
            return this.getPart( 0 );
        }

        public void setLobCode( String lobCd ) {
            this.setPart( lobCd, 0 );
        }
    }

    /**
     * Provides static convenience method for obtaining the repository using the resource provider.
     * 
     * @return the repository instance.
     */
    public static PDFDefinitionRepository get() {
        IResourceProvider pdfDefinitionResourceProvider = ResourceProvider.getResourceProvider( ResourceType.PDF_DEFINITION );
        ResourceRepository commonRepository = ResourceRepository.getRepository();
        try {
            return (PDFDefinitionRepository) commonRepository.get( pdfDefinitionResourceProvider );
        } catch ( ResourceException resourceException ) {
            // The checked ResourceException is rethrown unchecked, so callers of get() see an
            // IllegalStateException instead.
            throw new IllegalStateException( resourceException );
        }
    }

    /**
     * Gets a collection of the compiled entities.
     * 
     * @return a collection of compiled entities.
     */
    public Map<FormKey, CompiledFormEntity> getCompiledEntities() {
        // A new map is built on each call, holding the entities the cache manager returns, each
        // keyed by its own FormKey.
        Map<FormKey, CompiledFormEntity> map = new HashMap<FormKey, CompiledFormEntity>();
        Collection<ISerializer<CompiledFormEntity>> serializers = cacheManager.getSerializers();
        for ( ISerializer<CompiledFormEntity> serializer : serializers ) {
            CompiledFormEntity form = cacheManager.getItem( serializer );
            map.put( form.getKey(), form );
        }

        return map;
    }

    /**
     * Retrieves the forms compiled under the given key.
     * 
     * @param formKey the key of the compiled forms.
     * @return the forms matching the key or null.
     */
    public Forms getForm( FormKey formKey ) {
        // The lookup goes through the cache manager's normalized form of the key, not the FormKey
        // itself.
        MultiPartKey serializerKey = cacheManager.normalizeKey( formKey );
        CompiledFormEntity compiledPDFFormResourceEntity = cacheManager.getItem( serializerKey );
        if ( compiledPDFFormResourceEntity != null ) {
            return compiledPDFFormResourceEntity.getFormArtifacts();
        }
        return null;
    }

    /**
     * Release the repository and any forms it contains.
     */
    public void release() throws APException {
        cacheManager.release();
    }

    /**
     * Commits the queued items to the cache manager.
     */
    public void commit() throws APException {
        cacheManager.commit();
    }

    /**
     * Create a compiled entity and queue it with the cache manager.
     * 
     * @param forms
     * @param resource
     * @return false if an entity with the same key is already present.
     */
    public boolean add( Forms forms, Resource resource ) {
        FormKey key = new FormKey( forms.getLobCd(), resource.getVersionNumber() );
        // Only the first definition for a given lob and version is kept. A later one returns false
        // and is not queued.
        if ( cacheManager.contains( key ) ) {
            return false;
        }

        CompiledFormEntity compiledPDFDefinition = new CompiledFormEntity( resource, forms, key );
        MultiPartKey serializerKey = cacheManager.createKey( compiledPDFDefinition );
        ISerializer<CompiledFormEntity> serializer = cacheManager.createSerializer( serializerKey );
        // The entity is only queued here. load calls commit() once, after every resource has been
        // added.
        cacheManager.queueItem( compiledPDFDefinition, serializer );
        return true;
    }
}
