/*
 * Carries the console account's domain, user name and password behind getters alone; no setter or
 * constructor in the class assigns them, and each starts null.
 */
package com.ca.mimenex.edge.webservice.jni.model;

/**
 * The console account; ASNative fills its fields.
 */
public class EdgeAccount
{
    private String domain;
    private String userName;
    private String password;

    public String getDomain()
    {
        return domain;
    }
    public String getUserName()
    {
        return userName;
    }
    public String getPassword()
    {
        return password;
    }
}
