package com.ca.mimenex.edge.webservice.jni.model;

import java.util.Date;

/**
 * A domain user and the time it was last changed, or deleted; ASNative creates it.
 */
public class DomainUser
{
    private String name;
    /**
     * No setters exist, so only native code or reflection can fill these fields.
     */
    private Date modificationTime;

    public String getName()
    {
        return name;
    }
    public Date getModificationTime()
    {
        return modificationTime;
    }
}
