package com.quatator.api.outputter.pojo;

import com.quatator.utils.ArrayHelper;

import java.util.Collection;

/**
 * Subclass of PojoContainer to be used when outputting a POJO that represents a collection of other POJOs.
 */
public class PojoCollectionContainer extends PojoContainer {
    
    private final Collection<Object> collection;
    private final Class<?> clazz;

    public PojoCollectionContainer(String name, Class<?> clazz, Collection<?> collection) {
        super(name);
        
        // The unchecked cast only stores the reference. Later changes to the caller's collection
        // therefore show up in getIterable and getObject.
        this.collection = (Collection<Object>) collection;
        this.clazz = clazz;
    }

    @Override
    public boolean isIterable() {
        return true;
    }

    @Override
    public Iterable<Object> getIterable() {
        return collection;
    }
    
    @Override
    public Object getObject() {
        // The element class given to the constructor is passed along, so the returned array
        // matches the declared POJO type.
        return ArrayHelper.copyToArray(collection, clazz);

    }
}
