package com.quatator.api.outputter.pojo;

/**
 * Subclass of PojoContainer to be used when outputting a POJO that does not represent a collection of other POJOs.
 */
public class PojoObjectContainer extends PojoContainer {

    private final Object object;

    public PojoObjectContainer(String name, Object object) {
        super(name);
        this.object = object;
    }

    @Override
    public boolean isIterable() {
        return false;
    }

    @Override
    public Iterable<Object> getIterable() {
        // This returns null rather than an empty iterable, matching isIterable returning false.
        return null;
    }

    @Override
    public Object getObject() {
        return object;
    }
}
