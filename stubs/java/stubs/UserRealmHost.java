package stubs;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.user.api.RealmConfiguration;
import org.wso2.carbon.user.core.UserStoreManager;
import org.wso2.carbon.user.core.claim.ClaimMapping;
import org.wso2.carbon.user.core.common.DefaultRealm;
import org.wso2.carbon.user.core.config.RealmConfigXMLProcessor;
import org.wso2.carbon.user.core.profile.ProfileConfiguration;

/**
 * Stand-in for the WSO2 Identity Server that loads EdgeUserStore, doing the server's part and no more: it
 * creates the schema of the H2 user databases in the folder named by the system property user.db, the user
 * core's DefaultRealm creates the user stores named in user-mgt.xml, then one call of the user store manager,
 * as the arguments say:
 *   authenticate USER PASSWORD | list FILTER | exists USER | roles USER | add-role ROLE USER...
 *   roles-of-user USER [+ROLE|-ROLE]... | users-of-role ROLE [+USER|-USER]...
 */
public class UserRealmHost
{
    public static UserStoreManager open() throws Exception
    {
        System.setProperty("carbon.home", System.getProperty("user.db"));
        PrivilegedCarbonContext.getThreadLocalCarbonContext().setTenantDomain("carbon.super");
        PrivilegedCarbonContext.getThreadLocalCarbonContext().setTenantId(-1234);
        RealmConfiguration config = new RealmConfigXMLProcessor().buildRealmConfiguration(UserRealmHost.class.getResourceAsStream("/user-mgt.xml"));
        // The schema's tables are created only where they don't exist yet.
        for (String url : new String[] {config.getRealmProperty("url"), config.getSecondaryRealmConfig().getUserStoreProperty("url")})
        {
            DriverManager.getConnection(url + ";INIT=RUNSCRIPT FROM 'classpath:user-db-h2.sql'").close();
        }
        DefaultRealm realm = new DefaultRealm();
        // Claim mappings and profile configurations are passed empty, where the server gives the
        // realm its configured ones.
        realm.init(config, new HashMap<String, ClaimMapping>(), new HashMap<String, ProfileConfiguration>(), -1234);
        return realm.getUserStoreManager();
    }

    public static void main(String[] args)
    {
        try
        {
            call(open(), args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        // The user core's cache threads would keep the program alive.
        System.exit(0);
    }

    private static void call(UserStoreManager store, String[] args) throws Exception
    {
        String name = args[1];
        switch (args[0])
        {
            case "authenticate":
                System.out.println(store.authenticate(name, args[2]));
                break;
            case "list":
                System.out.println(String.join("\n", store.listUsers(name, -1)));
                break;
            case "exists":
                System.out.println(store.isExistingUser(name));
                break;
            case "roles":
                System.out.println(String.join("\n", store.getRoleListOfUser(name)));
                break;
            case "add-role":
                store.addRole(name, Arrays.copyOfRange(args, 2, args.length), null);
                System.out.println(String.join("\n", store.getUserListOfRole(name)));
                break;
            case "roles-of-user":
                store.updateRoleListOfUser(name, changes(args, '-'), changes(args, '+'));
                System.out.println(String.join("\n", store.getRoleListOfUser(name)));
                break;
            case "users-of-role":
                store.updateUserListOfRole(name, changes(args, '-'), changes(args, '+'));
                System.out.println(String.join("\n", store.getUserListOfRole(name)));
                break;
        }
    }

    /** The names after the second argument that start with the sign, without it. */
    private static String[] changes(String[] args, char sign)
    {
        List<String> names = new ArrayList<String>();
        for (String arg : Arrays.copyOfRange(args, 2, args.length))
        {
            if (arg.charAt(0) == sign)
            {
                names.add(arg.substring(1));
            }
        }
        return names.toArray(new String[0]);
    }
}
