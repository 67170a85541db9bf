/*
 * Resolves the private WindowsRegOpenKey, WindowsRegQueryValueEx and WindowsRegCloseKey methods of
 * the system Preferences runtime class by reflection once, in the static initializer. readString
 * chains them: it opens a key under a hive, queries one value, closes the handle and decodes the
 * bytes. Each getter reads one fixed value under HKEY_LOCAL_MACHINE, catches and prints any
 * exception, and returns either the registry string or its own fallback, which for
 * getInstallationUsername is null and for getUDPPatchVersion is an empty string.
 */
package com.mimenex.edge.wso2;

import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads Mimenex UDP settings from the Windows registry through the JDK's private registry
 * natives; most getters fall back to a built-in default when the read fails or yields nothing.
 */
public class WindowsRegistryUtils
{
    /**
     * Signed 32-bit form of the Windows predefined handle 0x80000002, matching the int parameter
     * the reflected methods take.
     */
    public final static int HKEY_LOCAL_MACHINE = -2147483646;
    
    public final static String MANAGEMENT = "SOFTWARE\\Mimenex\\Unified Data Protection\\Management";
    
    public final static String IDENTITY_SERVER = "SOFTWARE\\Mimenex\\Unified Data Protection\\Management\\IdentityServer";
    
    public final static String UDP_SERVER = "SOFTWARE\\Mimenex\\Unified Data Protection\\Management\\WebServer";
    
    public final static String UDP_CONSOLE = "SOFTWARE\\Mimenex\\Unified Data Protection\\Management\\Console";
    
    /**
     * The same value name is read under both IDENTITY_SERVER and UDP_SERVER; only the key path
     * tells the two URLs apart.
     */
    public final static String WSO2_URL = "URL";
    
    public final static String UDP_URL = "URL";
    
    public final static int SUCCESS = 0;

    private static Preferences systemRoot = Preferences.systemRoot();
    /**
     * The private methods are looked up on this runtime class, so the lookup succeeds only where
     * that class declares them.
     */
    private static Class<? extends Preferences> systemClass = systemRoot.getClass();
    private static Method windowsRegOpenKey = null;
    private static Method windowsRegCloseKey = null;
    private static Method windowsRegQueryValueEx = null;
    /**
     * The flags combine to 0x20019, the Windows KEY_READ access mask, so keys are opened for
     * reading only.
     */
    private static final int KEY_READ = 0x20000 | 0x00000001 | 0x00000008 | 0x00000010;
    // Looks up the private registry natives of the JDK's Windows preferences implementation.
    static
    {
        try
        {
            windowsRegOpenKey = systemClass.getDeclaredMethod("WindowsRegOpenKey", int.class, byte[].class, int.class);
            windowsRegOpenKey.setAccessible(true);
            windowsRegCloseKey = systemClass.getDeclaredMethod("WindowsRegCloseKey", int.class);
            windowsRegCloseKey.setAccessible(true);
            windowsRegQueryValueEx = systemClass.getDeclaredMethod("WindowsRegQueryValueEx", int.class, byte[].class);
            windowsRegQueryValueEx.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            // Failures are only printed; the Method fields then stay null, so later invoke calls
            // in readString throw and each getter's catch returns its fallback.
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }
    
    public static String readString(int hkey, String key, String value) throws Exception
    {
        // The result array is used as a pair: index 0 is the opened key handle and index 1 the
        // status, where SUCCESS means the key opened; on failure there is no handle to close.
        int[] handles = (int[]) windowsRegOpenKey.invoke(systemRoot, hkey, stringToByteArray(key), KEY_READ);
        if (handles[1] != SUCCESS)
        {
            return null;
        }
        byte[] valueByteArray = (byte[])windowsRegQueryValueEx.invoke(systemClass, handles[0] ,stringToByteArray(value));
        // Closing happens before the null check, so the handle is released whether or not the
        // value exists.
        windowsRegCloseKey.invoke(systemClass, handles[0]);
        // Bytes are decoded with the platform default charset, and trim also strips the trailing
        // NUL terminator, since it removes every character up to a space.
        return valueByteArray != null?new String(valueByteArray).trim():null;
    }
    /**
     * Builds a NUL-terminated byte string by casting each char to a byte, which keeps only its low
     * 8 bits; for example "AB" becomes {65, 66, 0}.
     */
    private static byte[] stringToByteArray(String str)
    {
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++)
        {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }
    
    public static String getWSO2Url()
    {
        // Fallback used when the key cannot be opened, the value is absent or empty, or any
        // exception is thrown.
        String returnUrl = "https://localhost:9443";
        try
        {
            String wso2Url = readString(HKEY_LOCAL_MACHINE, IDENTITY_SERVER, WSO2_URL);
            if (wso2Url != null && !"".equals(wso2Url))
            {
                returnUrl = wso2Url;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnUrl;
    }
    
    public static String getUDPUrl()
    {
        String returnUrl = "http://localhost:8015";
        try
        {
            String udpUrl = readString(HKEY_LOCAL_MACHINE, UDP_SERVER, UDP_URL);
            if (udpUrl != null && !"".equals(udpUrl))
            {
                returnUrl = udpUrl;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnUrl;
    }
    public static String getUDPInstallationPath()
    {
        // A value read from the registry replaces this path exactly as read, so it may or may not
        // end with a backslash.
        String returnPath = "C:\\Program Files\\Mimenex\\Unified Data Protection\\Management\\";
        try
        {
            String path = readString(HKEY_LOCAL_MACHINE, MANAGEMENT, "Path");
            if (path != null && !"".equals(path))
            {
                returnPath = path;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnPath;
    }
    public static String getUDPVersion()
    {
        String returnVersion = "6.0";
        try
        {
            String version = readString(HKEY_LOCAL_MACHINE, UDP_CONSOLE, "Version");
            if (version != null && !"".equals(version))
            {
                returnVersion = version;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnVersion;
    }
    public static String getUDPPatchVersion()
    {
        // An empty default means a missing update number yields an empty string rather than null.
        String returnVersion = "";
        try
        {
            String version = readString(HKEY_LOCAL_MACHINE,UDP_CONSOLE, "UpdateVersionNumber");
            if (version != null && !"".equals(version))
            {
                returnVersion = version;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnVersion;
    }
    public static String getInstallationUsername()
    {
        // No default: callers get null when AdminUser is missing.
        String returnUsername = null;
        try
        {
            String username = readString(HKEY_LOCAL_MACHINE, MANAGEMENT, "AdminUser");
            if (username != null && !"".equals(username))
            {
                returnUsername = username;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnUsername;
    }
    public static boolean isEnableIncrementalSync()
    {
        boolean enableIncremental = false;
        try
        {
            String flag = readString(HKEY_LOCAL_MACHINE, IDENTITY_SERVER, "enableIncremental");
            if (flag != null)
            {
                // Only the exact string "1" enables it; "0", "true", an empty value or a missing
                // value all leave it false.
                if("1".equals(flag))
                {
                    enableIncremental = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return enableIncremental;        
    }
    public static String retrieveCurrentAppUUID()
    {
        String consoleUUID = "";
        try
        {
            // There is no emptiness check or fallback here: a missing key or value replaces the
            // empty default with null, while an exception keeps the empty default.
            consoleUUID = readString(HKEY_LOCAL_MACHINE, UDP_CONSOLE, "GUID");            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return consoleUUID;
    }
    /**
     * Prints the resolved URLs, installation path, version and admin user name, one per line, each
     * after its fallback has been applied.
     */
    public static void main(String[] args) throws Exception
    {
        String wso2Url = getWSO2Url();
        
        System.out.println(wso2Url);
        
        String udpUrl = getUDPUrl();
        
        System.out.println(udpUrl);
        String path = getUDPInstallationPath();
        System.out.println(path);
        
        String version = getUDPVersion();
        System.out.println(version);
        
        String username = getInstallationUsername();
        System.out.println(username);
    }
}
