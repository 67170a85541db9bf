/*
 * Extends the WSO2 JDBC user store so that Windows local and domain accounts can sign in and hold
 * roles. Credentials are checked through the native BaseWSJNI bridge rather than against stored
 * hashes. Role and user-list updates first insert any missing user row under a fixed password.
 * When incremental sync is enabled, listing users first copies local users and recently changed
 * domain users into the database and deletes users removed from the domain. The static
 * domainSyncTime holds the point from which domain changes are fetched, is shared by every
 * instance, and moves forward after each sync.
 */
package com.mimenex.edge.wso2;

import com.ca.arcflash.webservice.data.backup.Account;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.mimenex.edge.app.base.jni.BaseWSJNI;
import com.ca.mimenex.edge.webservice.jni.model.DomainUser;
import com.ca.mimenex.edge.webservice.jni.model.EdgeAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jasypt.util.password.StrongPasswordEncryptor;
import org.wso2.carbon.user.api.RealmConfiguration;
import org.wso2.carbon.user.core.UserRealm;
import org.wso2.carbon.user.core.UserStoreException;
import org.wso2.carbon.user.core.claim.ClaimManager;
import org.wso2.carbon.user.core.jdbc.JDBCUserStoreManager;
import org.wso2.carbon.user.core.profile.ProfileConfigurationManager;
import org.wso2.carbon.utils.Secret;
import org.wso2.carbon.utils.UnsupportedSecretTypeException;

public class EdgeUserStore extends JDBCUserStoreManager{
    /**
     * Starts at class-load time, so the first sync with no sync file fetches only domain changes
     * made since the store was loaded; a value read from the sync file replaces it.
     */
    private static long domainSyncTime = System.currentTimeMillis();
    /**
     * The sync file is looked up in the Configuration folder under the installation path read from
     * the Windows registry.
     */
    private static final String CONFIG_FOLDER = WindowsRegistryUtils.getUDPInstallationPath() + "Configuration" + "\\";
    private static final String DOMAIN_SYNC_TIME_FILE = "syncADTime.txt";

    /**
     * Stored as the password of every user this class inserts; doAuthenticate never compares
     * against stored passwords, so these rows exist only to carry roles.
     */
    private static final String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";
    
	private static final Logger logger = Logger.getLogger(EdgeUserStore.class);

	/**
	 * One shared encryptor serves every instance and call of preparePassword.
	 */
	private static StrongPasswordEncryptor passwordEncryptor = new StrongPasswordEncryptor();

	public EdgeUserStore(RealmConfiguration realmConfig,
			Map<String, Object> properties, ClaimManager claimManager,
			ProfileConfigurationManager profileManager, UserRealm realm,
			Integer tenantId) throws UserStoreException {
		// All realm wiring is left to JDBCUserStoreManager; this class only overrides lookups,
		// authentication and sync.
		super(realmConfig, properties, claimManager, profileManager, realm,
				tenantId);
		logger.info("EdgeUserStore initialized...");
	}

	/* 
	 * This method retrieves external roles of authorized user.
	 */
	@Override
	public String[] doGetExternalRoleListOfUser(String username, String filter)
			throws UserStoreException {
		// Collapses a doubled backslash so "DOM\\\\bob" matches the stored "DOM\\bob" row before
		// roles are read.
		username = convertDomainUsername(username);
		return super.doGetExternalRoleListOfUser(username, filter);
	}

	
	/**
	 * Tries three lookups in order and stops at the first hit: the name as given, the name
	 * prefixed with the configured domain, then the secondary user store.
	 */
	@Override
	public boolean isExistingUser(String userName) throws UserStoreException {
		boolean isExistingUser = super.isExistingUser(userName);

		String domainName = BaseWSJNI.getEdgeAccount().getDomain();
		logger.info("domainName:" + domainName);
		logger.info("Checking if user exists in primary store: isExistingUser("
				+ userName + ")=" + isExistingUser);
		if(!isExistingUser){
			// A bare "bob" with domain "CORP" becomes "CORP\\bob", the form doListUsers writes
			// into the database.
			String userWithDomainName = domainName+"\\"+userName;
			isExistingUser = super.isExistingUser(userWithDomainName);
			logger.info("Checking if user exists in primary store: isExistingUser("
					+ userWithDomainName + ")=" + isExistingUser);
		}
		
		if (!isExistingUser) {
			isExistingUser = super.getSecondaryUserStoreManager().isExistingUser(userName);

			logger.info("Checking if user exists in secondary store: isExistingUser("
					+ userName + ")=" + isExistingUser);
		}
		
		return isExistingUser;
	}

	/**
	 * Two consecutive backslash characters become one; names without that pair are returned
	 * unchanged.
	 */
	private String convertDomainUsername(String username) {
		if (username.indexOf("\\\\") != -1) {
			username = username.replace("\\\\", "\\");
		}
		return username;
	}

	 /**
	  * A null username or password returns false without an exception; any other failure inside,
	  * including a native call, becomes UserStoreException "Authentication Failure".
	  */
	 public boolean doAuthenticate(String username, Object password)
	            throws UserStoreException {
	        boolean isAuthenticated = false;
	        logger.info("original username is " + username); 
	        if (username != null && password != null) {
	            try {  
	                // Turns whatever secret type WSO2 passes into a plain String so it can be
	                // compared and passed to native code.
	                password = new String(Secret.getSecret(password).getChars());
	                String UUID = WindowsRegistryUtils.retrieveCurrentAppUUID();
	                // The application UUID from the registry acts as a password for the
	                // installation user only, and this path returns before native validation and
	                // the role check.
	                if(password.equals(UUID) && username.trim().equalsIgnoreCase(WindowsRegistryUtils.getInstallationUsername())){
	                	logger.info("use UUID login successful.");
	                	isAuthenticated = true;
	                	return isAuthenticated;
	                }
	            	
	                String domain = null;
	                String usernameWithoutDomain = username;
	                
	                // Splits "CORP\\bob" into domain "CORP" and user "bob"; a name with no
	                // backslash keeps domain null, and only the first two parts of the split are
	                // used.
	                if(username.indexOf("\\") != -1){
	                	usernameWithoutDomain = username.split("\\\\")[1];
	                	domain = username.split("\\\\")[0];
	                }
	                
	                // A return code of 1 means the credentials were rejected
	                if(BaseWSJNI.validate(domain, usernameWithoutDomain, password.toString()) == 1){
	                	logger.info(username + " is authenticated? " + isAuthenticated); 
	                	return isAuthenticated;
	                }
	                // Any validate result other than 1 counts as valid credentials.
	                isAuthenticated = true;
	                logger.info("authenticated success");
	                
	                EdgeAccount edgeAccount = BaseWSJNI.getEdgeAccount();
	                
	                logger.info("domain is " + domain); 
	                logger.info("username is " + usernameWithoutDomain); 
	                String registryUsername = edgeAccount.getUserName();
	                // The registry account is qualified with its domain only when the domain is
	                // set and is not ".", so it matches the form the user typed.
	                if(edgeAccount.getDomain() != null && !".".equals(edgeAccount.getDomain())){
	                	registryUsername = edgeAccount.getDomain() + "\\" + edgeAccount.getUserName();
	                }
	                
	                logger.info("registry username is " + registryUsername); 
	                
	                Account engineAccount = WSJNI.getEngineAccount();
	                if(username.trim().equalsIgnoreCase(registryUsername.trim())){
	                	// Runs only when the registry account itself signs in and the typed
	                	// password differs from either stored copy; both the console and the
	                	// engine accounts are then rewritten with it, and their return codes are
	                	// only logged.
	                	if(!password.toString().trim().equals(edgeAccount.getPassword()) || !password.toString().trim().equals(engineAccount.getPassword())){

		                	logger.info("start update console password");
	                		int saveEdgeAccountReturnCode = BaseWSJNI.saveEdgeAccount(username, password.toString());
		                	logger.info("end update console password, return code is " + saveEdgeAccountReturnCode);
		                	
		                	logger.info("start update D2D password");
		                	
		                	engineAccount.setUserName(username);
		                	engineAccount.setPassword(password.toString());
		                	long saveEngineAccountReturnCode = WSJNI.saveEngineAccount(engineAccount);
		                	
		                	logger.info("end update D2D password, return code is " + saveEngineAccountReturnCode);
	                	}
	                }
	                
	                // Users that only have the Internal/everyone role are rejected
	                if (isAuthenticated) {
	                	String[] roles = getRoleListOfUser(username);
	                	// && binds tighter than ||, so a null list, or a list holding just
	                	// "Internal/everyone", rejects; ["Internal/everyone","admin"] stays
	                	// authenticated.
	                	if(roles == null || roles.length == 1 && roles[0].equals("Internal/everyone")){
	                		isAuthenticated = false;
	                	}
	                }
	                logger.info(username + " is authenticated? " + isAuthenticated); 
	            } catch (Exception exp) {
	                logger.error("Error occurred while retrieving user authentication info.", exp);
	                throw new UserStoreException("Authentication Failure");
	            }
	        }
	        return isAuthenticated;
	    }
	
	 
	 
	
	/**
	 * With incremental sync off, this is a plain database listing; with it on, the database is
	 * first brought up to date with local and domain accounts.
	 */
	@Override
	public String[] doListUsers(String filter, int maxItemLimit) throws UserStoreException {
	
		long methodStartTime = System.currentTimeMillis();
		if(WindowsRegistryUtils.isEnableIncrementalSync()){
			if(logger.isDebugEnabled()){
				logger.debug("doListUsers method start milliseconds is "+methodStartTime);
				logger.debug("doListUsers is starting...");
				logger.debug("the parameter filter is: " + filter);
				logger.debug("the parameter maxItemLimit is: " + maxItemLimit);
				logger.debug("domainSyncTime is: " + domainSyncTime + ", " + (new Date(domainSyncTime)).toString());
			}
			//do increamental sync
			//get domain synctime from syncADTime.txt
			updateDomainSyncTime();
			logger.debug("after sync time from sync file, domainSyncTime is: " + domainSyncTime + ", " + (new Date(domainSyncTime)).toString());
			
			//get the domain setting
			EdgeAccount edgeAccount = BaseWSJNI.getEdgeAccount();
			
			if(logger.isDebugEnabled()){
				logger.debug("edgeAccount.getDomain() is "+edgeAccount.getDomain());
				logger.debug("edgeAccount.getUserName() is "+edgeAccount.getUserName());
				logger.debug("edgeAccount.getPassword() is "+(edgeAccount.getPassword() == null ? "null" : "******"));
			}
			
			
//			get all users stored in the db
			String[] dbUsers = super.doListUsers("*", maxItemLimit);
			if(logger.isDebugEnabled() && dbUsers != null){
				logger.debug("before increamental sync, db user size is: " + dbUsers.length);
			}
			
			Set<String> dbUserSet = new HashSet<String>(Arrays.asList(dbUsers));
			Set<String> localAndDomainUsers = new HashSet<String>();
//			get all local users
			long getLocalUsersTime = System.currentTimeMillis();
			List<String> localUserNames = BaseWSJNI.getLocalUserNames();
			logger.debug("get local users use time is " + ((System.currentTimeMillis() - getLocalUsersTime)/1000) +"s");
			
			if(localUserNames != null && localUserNames.size() > 0){
				logger.info("machine local user size is " + localUserNames.size());
				for (String localUsername : localUserNames) {
					if(logger.isDebugEnabled()){
						logger.debug("has local user: " + localUsername);
					}
					// Names are lowercased so they collide in the set with the lowercased domain
					// names built below.
					localAndDomainUsers.add(localUsername.toLowerCase());
				}
			}
			
//			get increamental domain users that mofified since the last time
			logger.debug("domainSyncTime is "+domainSyncTime + ", " + (new Date(domainSyncTime)).toString());
			// Domain sync is skipped when no domain is configured or the domain is ".", leaving
			// only local users to add.
			if(edgeAccount.getDomain() != null && !".".equals(edgeAccount.getDomain())){
				Map<String, DomainUser> newDomainUsers = new HashMap<String, DomainUser>();
				long getIncreamentalDCUsersTime = System.currentTimeMillis();
                // Returns users modified since domainSyncTime, using the registry account's
                // credentials.
                List<DomainUser> domainUsers = BaseWSJNI.getAllDomainUsers(edgeAccount.getDomain(), null, edgeAccount.getUserName(), edgeAccount.getPassword(), new Date(domainSyncTime));
                if(logger.isDebugEnabled()){
                	logger.debug("get increamental DC users use time is " + ((System.currentTimeMillis() - getIncreamentalDCUsersTime)/1000) +"s");
                    if(domainUsers != null){
                    	logger.debug("the increamental DC user size is " + domainUsers.size());
                    }
                }
                
                if(domainUsers!= null && domainUsers.size() > 0){
                	for (DomainUser domainUser : domainUsers) {
                		if(logger.isDebugEnabled()){
                			logger.debug("domainUser is "+edgeAccount.getDomain() + "\\" + domainUser.getName());
                		}
						// skip the Kerberos service account
						if("krbtgt".equals(domainUser.getName())){
							continue;
						}
                		String domainUsername = edgeAccount.getDomain() + "\\" + domainUser.getName();
						localAndDomainUsers.add(domainUsername.toLowerCase());
						// Keyed by lowercased "DOMAIN\\name" so deleted entries can be matched
						// against re-created accounts of the same name.
						newDomainUsers.put(domainUsername.toLowerCase(), domainUser);
					}	
                }
				
                
//				handle deleted users
//				get all deleted users from domain since last increamental synctime
                List<DomainUser> deletedUsers = BaseWSJNI.getDeletedUsersFromDomain(edgeAccount.getDomain(), null, edgeAccount.getUserName(), edgeAccount.getPassword(), new Date(domainSyncTime));
                
//				update the increamental synctime
                domainSyncTime = System.currentTimeMillis();
                logger.info("after do increamental sync, domainSyncTime is: " + domainSyncTime + ", " + (new Date(domainSyncTime)).toString());
                
//				check whether deleted users exists in domain users
//				if a same-name domain user was modified at or after the deletion, keep it
//				otherwise delete the user from the db
				if(deletedUsers!= null && deletedUsers.size() > 0){
					logger.info("deleted domain users size is " + deletedUsers.size());
					
					for (DomainUser deletedUser : deletedUsers) {
						DomainUser newDomainUserWithSameName = newDomainUsers.get((edgeAccount.getDomain() + "\\" + deletedUser.getName()).toLowerCase());
						logger.debug((newDomainUserWithSameName == null ? "has" : "not has") + " same name insertion user, newDomainUserWithSameName is " + newDomainUserWithSameName);
						if(newDomainUserWithSameName != null){
							if(logger.isDebugEnabled()){
								logger.debug("new user time " + newDomainUserWithSameName.getModificationTime());
								logger.debug("deletedUser user time " + deletedUser.getModificationTime());
								logger.debug("new user time millionsconds" + newDomainUserWithSameName.getModificationTime().getTime());
								logger.debug("deletedUser user time millionsconds" + deletedUser.getModificationTime().getTime());
							}
						}
						// Deleted "bob" at time 200 with a new "bob" modified at 150 is removed;
						// modified at 200 or 250 it is kept, since the test is strictly less-than.
						if (newDomainUserWithSameName == null || newDomainUserWithSameName != null && (newDomainUserWithSameName.getModificationTime().getTime() < deletedUser.getModificationTime().getTime())) {//delete the user
							try{
								// A failed delete is logged and the loop goes on with the next
								// deleted user.
								super.deleteUser((edgeAccount.getDomain() + "\\" + deletedUser.getName()).toLowerCase());
							}catch(Exception e){
								logger.error("delete user failed with name: " + deletedUser.getName()); 
							}
						}	
					}
				}
			}
			
			logger.debug("populate local and domain users use time is " + ((System.currentTimeMillis() - methodStartTime)/1000) +"s");
			long syncUserTime = System.currentTimeMillis();
			//add the local and domain users to the db
			syncUsers(dbUserSet, localAndDomainUsers);
			logger.debug("sync user method use time is " + ((System.currentTimeMillis() - syncUserTime)/1000) +"s");
			
		}
		// The result is always read back from the database with the caller's filter, after any
		// sync above.
		String[] allUsers = super.doListUsers(filter, maxItemLimit);
		if(logger.isDebugEnabled()){
			logger.debug("doListUsers is end...");
			if(allUsers != null){
				logger.debug("after increamental sync, db user size is: " + allUsers.length);
			}
			logger.debug("execute doListUsers method use time is " + ((System.currentTimeMillis() - methodStartTime)/1000) +"s");
		}
		
		return allUsers;
	}
	
	
	
	/**
	 * A readable first line replaces domainSyncTime; an empty file or a non-number leaves it
	 * unchanged, since the parse error lands in the general catch.
	 */
	private void updateDomainSyncTime() {
		File file = new File(CONFIG_FOLDER,DOMAIN_SYNC_TIME_FILE);
		if(file.exists()){
		    file.setWritable(true);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String lastSyncTime = reader.readLine();
                if(lastSyncTime != null && !"".equals(lastSyncTime)){
                    domainSyncTime = Long.valueOf(lastSyncTime);
                }
            } catch (IOException e) {
                logger.error("read file failed",e);
            }catch (Exception e) {
                logger.error("unknow error",e);
            }finally{
                if(reader != null){
                    try {
                        reader.close();
                    } catch (IOException e) {
                        logger.error("close reader failed",e);
                    }
                }
            }
            // Deleted even when reading fails, so a stored time is used at most once and later
            // syncs rely on the in-memory value.
            file.delete();
        }else{
        	logger.info("sync file does not exists");
        }
	}

//	add every local and domain user to the db
	private void syncUsers(Set<String> dbUserSet, Collection<String> users) throws UserStoreException {
		// Insert failures, for example for users already present, are logged per name and do not
		// stop the loop or reach the caller.
		for (String newUser : users) {
				try{
					super.doAddUser(newUser, DEFAULT_PASSWORD, null, null, "", false);
				}catch(Exception e){
					logger.error("add user failed with name: " + newUser); 
				}	
		}
	}
	
	    /**
	     * The saltValue argument is ignored; jasypt's StrongPasswordEncryptor adds its own random
	     * salt, so the same password yields a different digest each call.
	     */
	    protected String preparePassword(Object password, String saltValue) throws UserStoreException {
	        if (password != null) {
	            logger.info("Generating hash value using jasypt...");
	            try {
	                return passwordEncryptor.encryptPassword(new String(Secret.getSecret(password).getChars()));
	            } catch (UnsupportedSecretTypeException e) {
	                throw new UserStoreException("Unsupported password type", e);
	            }
	        }
	        // A null password is always rejected with an exception rather than hashed.
	        logger.error("Password cannot be null");
	        throw new UserStoreException("Authentication Failure");
	    }
	 
	 /**
	     * {@inheritDoc}
	     */
	    @Override
	    public String[] getRoleListOfUser(String userName) throws UserStoreException {
			// Checks the name as given, then the domain-prefixed form, and returns null when
			// neither is stored; doAuthenticate treats that null as a rejection.
			boolean isExistingUser = super.isExistingUser(userName);
			String[] roles = null ;
			logger.info("Checking if user exists in primary store: isExistingUser("
					+ userName + ")=" + isExistingUser);
			if(isExistingUser){
				 roles = super.getRoleListOfUser(userName);
			}else{
				String domainName = BaseWSJNI.getEdgeAccount().getDomain();
				logger.info("domainName:" + domainName);
				String userWithDomainName = domainName+"\\"+userName;
				isExistingUser = super.isExistingUser(userWithDomainName);
				logger.info("Checking if user with domain exists in primary store: isExistingUser("
						+ userWithDomainName + ")=" + isExistingUser);
				if(isExistingUser){
					roles = super.getRoleListOfUser(userWithDomainName);
				}
			}  
	        return roles;
	    }

	    @Override
		public void doUpdateRoleListOfUser(String userName,
				String[] deletedRoles, String[] newRoles)
				throws UserStoreException {
	    	// Normalised first so the user-id lookup and the insert below use the stored
	    	// single-backslash form.
	    	userName = convertDomainUsername(userName);
	    	
	    	int userId = super.getUserId(userName);
//	    	add the user to the jdbc store first if it is missing
	    	if(userId == -1){
	    		super.doAddUser(userName, DEFAULT_PASSWORD, null, null, "", false);
	    	}
			super.doUpdateRoleListOfUser(userName, deletedRoles, newRoles);
		}
	    
	    @Override
	    public void doUpdateUserListOfRole(String roleName, String[] deletedUsers,
	    		String[] newUsers) throws UserStoreException {
	    	// Every user being added to the role must have a database row before the parent links
	    	// them.
	    	saveUserIfNotExists(newUsers);
	   
	    	super.doUpdateUserListOfRole(roleName, deletedUsers, newUsers);
	    }

	    @Override
	    public void doAddRole(String roleName, String[] userList, boolean shared)
	    		throws UserStoreException {
	    	// Same insert-if-missing step as for role membership, so a new role can name users
	    	// that were never synced.
	    	saveUserIfNotExists(userList);
	    	super.doAddRole(roleName, userList, shared);
	    }

		/**
		 * The array must be non-null, or the loop throws NullPointerException; each missing name
		 * is inserted with DEFAULT_PASSWORD, and an insert error propagates to the caller.
		 */
		private void saveUserIfNotExists(String[] assignedUsers)
				throws UserStoreException {
			
			for (int i = 0; i < assignedUsers.length; i++) {
				int userId = super.getUserId(assignedUsers[i]);
				if(userId == -1){
					super.doAddUser(assignedUsers[i], DEFAULT_PASSWORD, null, null, "", false);
				}
			}
		}
	    
}
