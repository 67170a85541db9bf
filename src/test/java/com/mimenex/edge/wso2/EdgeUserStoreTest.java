/*
 * Exercises EdgeUserStore through the user store manager that UserRealmHost.open builds, with
 * native data in text files under the stub.state folder and settings in the registry file. The
 * setup clears the H2 user databases, writes all those files and opens the realm once. Every test
 * shares that store and those files, in an order JUnit does not promise, so roles, appended users
 * and registry changes persist for later tests.
 */
package com.mimenex.edge.wso2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.wso2.carbon.user.core.UserStoreManager;

import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.mimenex.edge.app.base.jni.BaseWSJNI;

import stubs.UserRealmHost;

/** EdgeUserStore as the Identity Server's realm loads it, on the stand-ins of the registry and the native libraries. */
public class EdgeUserStoreTest
{
    private static final Path STATE = Paths.get(System.getProperty("stub.state"));
    private static final String GUID = "5e1f-console-guid";
    private static UserStoreManager store;

    @BeforeClass
    public static void openRealm() throws Exception
    {
        // Deletes every database under the user.db folder, quietly, so no users or roles survive
        // from an earlier run.
        org.h2.tools.DeleteDbFiles.execute(System.getProperty("user.db"), null, true);
        registry("0");
        // Fields are domain, user name and password; the console and engine accounts share
        // secret1, which the console login test expects to change in both.
        write("console-account.txt", "EDGE", "console", "secret1");
        write("engine-account.txt", "console", "secret1");
        write("local-users.txt", "alice pw-alice", "bob pw-bob");
        // Each line gives domain, name, password, modification time and change kind. Against the
        // last sync of 2500 in the incremental test, carol's change and erin's deletion at 3000
        // are newer and erin's change at 1000 is older; frank is deleted then changed, both at
        // 3000, and that test expects him listed.
        write("domain-users.txt", "EDGE carol pw-carol 3000 changed", "EDGE console secret1 1000 changed",
                "EDGE krbtgt pw-krbtgt 3000 changed", "EDGE erin pw-erin 1000 changed", "EDGE erin pw-erin 3000 deleted",
                "EDGE frank pw-frank 3000 deleted", "EDGE frank pw-frank 3000 changed");
        store = UserRealmHost.open();
    }

    private static void registry(String enableIncremental) throws Exception
    {
        String key = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Mimenex\\Unified Data Protection\\Management";
        // Backslashes are doubled because the .reg reader turns each backslash pair into one; the
        // trailing slash keeps names appended to the path inside the folder.
        WindowsRegistryUtilsTest.writeRegistry(key + "]", "\"Path\"=\"" + STATE.toString().replace("\\", "\\\\") + "/\"",
                "\"AdminUser\"=\"EDGE\\\\admin\"",
                key + "\\Console]", "\"GUID\"=\"" + GUID + "\"",
                key + "\\IdentityServer]", "\"enableIncremental\"=\"" + enableIncremental + "\"");
    }

    private static void write(String name, String... lines) throws Exception
    {
        Files.write(STATE.resolve(name), Arrays.asList(lines));
    }

    /** Adds to a file of the native stand-ins' state, which the other tests share. */
    private static void append(String name, String line) throws Exception
    {
        // APPEND alone does not create the file, so this throws unless openRealm wrote the file
        // first.
        Files.write(STATE.resolve(name), Arrays.asList(line), StandardOpenOption.APPEND);
    }

    /** The sync file under the installation path, in its folder named "Configuration\\". */
    private static File syncFile(String time) throws Exception
    {
        Path folder = Files.createDirectories(STATE.resolve("Configuration\\"));
        // Returned so a test can check afterwards whether the listing deleted it.
        return Files.write(folder.resolve("syncADTime.txt"), Arrays.asList(time)).toFile();
    }

    @Test
    public void theConsoleGuidLogsInTheInstallationAdminAlone() throws Exception
    {
        // The name matches the registry's EDGE\\admin despite its different case.
        assertTrue(store.authenticate("edge\\admin", GUID));
        assertFalse(store.authenticate("anyone", GUID));
    }

    @Test
    public void localAndDomainUsersWithAPasswordAndARoleLogIn() throws Exception
    {
        store.addRole("Operators", new String[] {"alice", "EDGE\\carol"}, null);
        assertTrue(store.authenticate("alice", "pw-alice"));
        assertTrue(store.authenticate("EDGE\\carol", "pw-carol"));
        // A password belonging to another user does not log alice in.
        assertFalse(store.authenticate("alice", "pw-carol"));
        assertFalse(store.authenticate("EDGE\\erin", "pw-erin"));
    }

    @Test
    public void aUserWithOnlyTheEveryoneRoleIsRefused() throws Exception
    {
        // mia exists natively, then is added with another password and no role; her native
        // password is refused.
        append("local-users.txt", "mia pw-mia");
        store.addUser("mia", "stored-password", null, null, null);
        assertFalse(store.authenticate("mia", "pw-mia"));
    }

    @Test
    public void theConsoleAccountLoggingInWithANewPasswordIsSaved() throws Exception
    {
        store.addRole("Consoles", new String[0], null);
        store.updateRoleListOfUser("EDGE\\console", null, new String[] {"Consoles"});
        append("domain-users.txt", "EDGE console secret2 5000 changed");
        assertTrue(store.authenticate("EDGE\\console", "secret2"));
        // Both the console and the engine account are expected to hold the new password, and the
        // console account keeps its domain.
        assertEquals("secret2", BaseWSJNI.getEdgeAccount().getPassword());
        assertEquals("EDGE", BaseWSJNI.getEdgeAccount().getDomain());
        assertEquals("secret2", WSJNI.getEngineAccount().getPassword());
    }

    @Test
    public void incrementalSyncAddsChangedUsersAndRemovesDeletedOnes() throws Exception
    {
        store.addRole("Staff", new String[] {"edge\\erin", "edge\\frank"}, null);
        registry("1");
        // 2500 lies between the domain entries at 1000 and 3000.
        File syncFile = syncFile("2500");
        List<String> users = Arrays.asList(store.listUsers("*", -1));
        assertTrue(users.containsAll(Arrays.asList("alice", "bob", "edge\\carol", "edge\\frank")));
        assertFalse(users.contains("edge\\krbtgt"));
        assertFalse(users.contains("edge\\erin"));
        // An incremental listing is expected to delete the sync file.
        assertFalse(syncFile.exists());
        assertArrayEquals(new String[] {"alice"}, store.listUsers("ali*", -1));
    }

    @Test
    public void withIncrementalSyncOffTheListAddsNoUser() throws Exception
    {
        // With sync off, the listing adds no new local user and keeps the sync file.
        registry("0");
        append("local-users.txt", "olive pw-olive");
        File syncFile = syncFile("0");
        assertFalse(Arrays.asList(store.listUsers("*", -1)).contains("olive"));
        assertTrue(syncFile.exists());
    }

    @Test
    public void aDomainUserIsFoundByThePlainName() throws Exception
    {
        store.addRole("Auditors", new String[] {"EDGE\\gina"}, null);
        // The domain user is found by the name without EDGE\\.
        assertTrue(store.isExistingUser("gina"));
        assertTrue(Arrays.asList(store.getRoleListOfUser("gina")).contains("Auditors"));
        assertFalse(store.isExistingUser("nobody"));
        // A user of the secondary store is found through the primary manager too.
        store.getSecondaryUserStoreManager().addUser("hank", "pw-hank", null, null, null);
        assertTrue(store.isExistingUser("hank"));
    }

    @Test
    public void roleChangesFirstAddMissingUsers() throws Exception
    {
        store.addRole("Backup", new String[] {"EDGE\\ivan"}, null);
        store.updateUserListOfRole("Backup", null, new String[] {"EDGE\\jack"});
        // The literal holds two backslashes; the role lists kate with one, and the last lookup
        // finds her role under the doubled form.
        store.updateRoleListOfUser("EDGE\\\\kate", null, new String[] {"Backup"});
        assertArrayEquals(new String[] {"EDGE\\ivan", "EDGE\\jack", "EDGE\\kate"}, store.getUserListOfRole("Backup"));
        assertArrayEquals(new String[] {"Backup"}, ((EdgeUserStore) store).doGetExternalRoleListOfUser("EDGE\\\\kate", "*"));
    }

    @Test
    public void storedPasswordsAreHashedWithJasypt() throws Exception
    {
        store.addUser("lena", "pw-lena", null, null, null);
        // Read straight from the H2 primary database; the jasypt digest is salted, so it is
        // checked with checkPassword rather than compared with the plain text.
        try (Connection db = DriverManager.getConnection("jdbc:h2:" + System.getProperty("user.db") + "/primary");
             PreparedStatement query = db.prepareStatement("SELECT UM_USER_PASSWORD FROM UM_USER WHERE UM_USER_NAME = ?"))
        {
            query.setString(1, "lena");
            ResultSet result = query.executeQuery();
            assertTrue(result.next());
            assertTrue(new StrongPasswordEncryptor().checkPassword("pw-lena", result.getString(1)));
        }
    }
}
