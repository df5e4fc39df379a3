package com.quatator.api.outputter.pojo;

/**
 * For some of the Resources we need to create custom JSON output but we wish to use the same serialization schemes that are already defined
 * in the Resource POJOs.  In order to do this, the method that the given Resource uses to generate its response (in the form of a 
 * Response object) must use the PojoContainer to encapsulate its outgoing POJO.  These PojoContainers can either hold a POJO that already
 * exists in the Resource POJO subpackages, or a custom built POJO that exists solely in the given Resource (or versioned resource) package.
 */
public abstract class PojoContainer {

    private final String name;

    public PojoContainer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Subclasses keep this in step with getIterable. PojoObjectContainer answers false and null,
     * and PojoCollectionContainer answers true and its collection.
     */
    public abstract boolean isIterable();

    public abstract Iterable<Object> getIterable();
    
    public abstract Object getObject();

    @Override
    public String toString() {
        // This uses the base class name, so every subclass prints as PojoContainer.
        StringBuilder stateAsString = new StringBuilder(PojoContainer.class.getSimpleName());
        stateAsString.append(" [");
        stateAsString.append("name=");
        stateAsString.append(name);
        stateAsString.append(", ");
        stateAsString.append("isIterable=");
        stateAsString.append(isIterable());
        stateAsString.append(", ");
        stateAsString.append("object=");
        // This calls the subclass getObject, so a collection container prints the array from
        // copyToArray rather than the collection.
        stateAsString.append(getObject());
        stateAsString.append(']');

        return stateAsString.toString();
    }
    
}
