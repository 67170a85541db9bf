/*
 * Bridges Java to the NativeFacade native library to read and save an admin Account; the static
 * block loads the library when the class initializes, before any native method here can run.
 */
package com.ca.arcflash.webservice.jni;

import com.ca.arcflash.webservice.data.backup.Account;

public class WSJNI
{
    public static native long AFReadAdminAccount(Account account);
    public static native long AFSaveAdminAccount(Account account);
    static 
    {
        System.loadLibrary("NativeFacade");
    }
    public static Account getEngineAccount()
    {
        Account account = new Account();
        // The native call fills the passed Account in place; its long return value is not kept
        // here.
        AFReadAdminAccount(account);
        return account;
    }
    public static long saveEngineAccount(Account account)
    {
        return AFSaveAdminAccount(account);
    }
    public static void main(String[] args)
    {
        Account account = new Account();
        long getResult = AFReadAdminAccount(account);
        System.out.println(getResult);
        System.out.println(account.getUserName());
        System.out.println(account.getPassword());
    }
}
