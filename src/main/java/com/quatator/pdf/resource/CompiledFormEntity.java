package com.quatator.pdf.resource;

import com.quatator.cache.ICacheableItem;
import com.quatator.cache.serialization.Serializer;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;

/**
 * Hold the compiled artifact for a set of forms by product. Instances are
 * cacheable items keyed by line of business and version.
 *
 */
public class CompiledFormEntity extends CompiledResourceEntity implements ICacheableItem {

    private static final long serialVersionUID = -6992591557042574153L;
 
    /** 
     * Compiled artifact.
     */
    private Forms formArtifacts;
    /** 
     * Key in the cache. 
     */
    private final PDFDefinitionRepository.FormKey key;
    /** 
     * Indicate if the object needs to be serialized. Not implemented. 
     */
    private boolean isPersisted = true;

    /**
     * Standard Constructor. 
     * 
     * @param resource Source Data 
     * @param formArtifacts Compiled Form Artifact
     */
    public CompiledFormEntity(Resource resource, Forms formArtifacts) {
        super(resource);
        this.setFormArtifacts(formArtifacts);
        // The key is built from the artifacts' LOB code and the resource version, so formArtifacts
        // must be non-null here or a NullPointerException is thrown.
        this.key = new PDFDefinitionRepository.FormKey(formArtifacts.getLobCd(),resource.getVersionNumber());
    }
    /**
     * Internal Constructor. 
     * 
     * @param resource Source Data 
     * @param formArtifacts Compiled Form Artifact
     * @param key Key to use
     */
    public CompiledFormEntity(Resource resource, Forms formArtifacts,PDFDefinitionRepository.FormKey key) {
        // The supplied key is stored as given and need not match the artifacts' LOB code or the
        // resource version.
        super(resource);
        this.setFormArtifacts(formArtifacts);
        this.key = key;
    }

    public PDFDefinitionRepository.FormKey getKey() {
        return key;
    }

    /**
     * Part of persistence support.
     * @return object
     */
    @Override
    public Object getCompiledObject() {
        return getFormArtifacts();
    }

    /**
     * Used for serialization.
     * 
     * @param compiledObject
     */
    @Override
    public void setCompiledObject(Object compiledObject) {
        // Anything other than a Forms instance throws ClassCastException. Null is accepted.
        this.formArtifacts = (Forms)compiledObject;
    }

    /**
     * Used for serialization.
     * @return
     */
    public String getId() {
        // The id is derived from the cache key alone, so entities with equal keys produce the same
        // id.
        return Serializer.getNormalizedId(this.key);
    }

    /**
     * Used for serialization.
     * @return
     */
    public boolean isPersisted() {
        // always persisted.
        return true;
    }

    /**
     * Used for serialization
     * 
     * @param isPersisted
     */
    public void setIsPersisted(boolean isPersisted) {
        this.setPersisted(isPersisted);
    }

    public Forms getFormArtifacts() {
        return formArtifacts;
    }

    public void setFormArtifacts(Forms formArtifacts) {
        this.formArtifacts = formArtifacts;
    }
    
    public void setPersisted(boolean isPersisted) {
		this.isPersisted = isPersisted;
	}
    public boolean getPersisted() {
        return this.isPersisted;
    }
}
