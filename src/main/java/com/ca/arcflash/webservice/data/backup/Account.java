/*
 * Plain mutable bean holding an engine admin account's user name and password; the setters store
 * any value, null included, with no checks, and both fields start null.
 */
package com.ca.arcflash.webservice.data.backup;

/**
 * The engine admin account that NativeFacade reads and saves.
 */
public class Account
{
    private String userName;
    private String password;

    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    public String getPassword()
    {
        return password;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
}
