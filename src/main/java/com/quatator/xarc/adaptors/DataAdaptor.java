package com.quatator.xarc.adaptors;

/* 
 * General interface for data adaptors without requiring generics
 */
public interface DataAdaptor
{
    public abstract void setName( String name );

    public abstract void setData( Object data );

    public abstract Object getNativeDataObject();

    public abstract String getName();

    /**
     * ruleId lets an implementation such as MemoryDataAdaptor limit output to that rule's fields.
     */
    public abstract String dump( String ruleId );

}
