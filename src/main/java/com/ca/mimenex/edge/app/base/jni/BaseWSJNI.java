/*
 * Wraps native methods from the ASNative library that read and save an edge account, list local
 * user names, enumerate domain users and validate credentials. The static block loads the library
 * when the class initializes, so it precedes every native call. The non-native overloads that take
 * no output argument each create an empty list or account, let the matching native method fill it
 * in place, and return that object rather than the native result code.
 */
package com.ca.mimenex.edge.app.base.jni;

import com.ca.mimenex.edge.webservice.jni.model.DomainUser;
import com.ca.mimenex.edge.webservice.jni.model.EdgeAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseWSJNI
{
	public native static int getEdgeAccount(EdgeAccount account);
	public native static int saveEdgeAccount(String userName, String password);
	public native static int getLocalUserNames(String hostName, List<String> userNames);
	/**
	 * Passes false for RetDomainDeletedUserlist; getDeletedUsersFromDomain is the path that passes
	 * true, and both end in the same native method.
	 */
	public static long getAllDomainUsers(String domainName, String userName, String strPass, String strServer,Date lastSynchroTime,List<DomainUser> userCollection) {
        return getAllDomainUsers(domainName, userName, strPass, strServer, lastSynchroTime, userCollection, false);
    }
	public native static long getAllDomainUsers(String domainName, String userName, String strPass, String strServer,Date lastSynchroTime,List<DomainUser> userCollection, boolean RetDomainDeletedUserlist);
    public native static int validate( String domainName, String username, String password );
	
	static
	{
        System.loadLibrary("ASNative");
        System.out.println("load as native success");
        
    }
	
	public static List<DomainUser> getAllDomainUsers(String domainName, String userName, String strPass, String strServer,Date lastSynchroTime){
		List<DomainUser> userList = new ArrayList<DomainUser>();
		getAllDomainUsers(domainName, userName, strPass, strServer, lastSynchroTime, userList);
		return userList;
	}
	public static EdgeAccount getEdgeAccount(){
		EdgeAccount account = new EdgeAccount();
		getEdgeAccount(account);
		return account;
	}
	public static List<String> getLocalUserNames()
	{
		List<String> localUserNames = new ArrayList<String>();
		// An empty host name is handed to the native lookup; the returned list holds whatever
		// names the native side added.
		getLocalUserNames("", localUserNames);
		return localUserNames;
	}
	
	public static List<DomainUser> getDeletedUsersFromDomain(String domainName, String userName, String strPass, String strServer, Date lastSynchroTime){
		List<DomainUser> deletedUserList = new ArrayList<DomainUser>();
		// Same native call as the six-argument overload but with the flag set to true; the result
		// code is printed to stdout and not returned.
		long result = BaseWSJNI.getAllDomainUsers(domainName, userName, strPass, strServer, lastSynchroTime, deletedUserList, true);
		System.out.println(result);
		return deletedUserList;
	}
	public static void main(String[] args) {
	}

}
