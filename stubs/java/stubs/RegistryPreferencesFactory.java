/*
 * Reads registry values only: each key is looked up in the file when it is opened, and nothing
 * written through the preference nodes is stored.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Stand-in for the Windows registry, chosen with -Djava.util.prefs.PreferencesFactory=stubs.RegistryPreferencesFactory.
 * Its system root declares the private registry methods that WindowsRegistryUtils looks up, and reads the
 * keys and string values of HKEY_LOCAL_MACHINE from a text file in regedit's .reg export format, named by
 * the system property stubs.registry.file and read anew each time a key is opened.
 */
public class RegistryPreferencesFactory implements PreferencesFactory
{
    private static final Preferences ROOT = new RegistryPreferences();

    public Preferences systemRoot()
    {
        return ROOT;
    }
    /**
     * Returns the same node as systemRoot, unlike the JDK's Windows factory, whose user root lies
     * under HKEY_CURRENT_USER.
     */
    public Preferences userRoot()
    {
        return ROOT;
    }

    static class RegistryPreferences extends AbstractPreferences
    {
        private static final int HKEY_LOCAL_MACHINE = 0x80000002;
        private static final int ERROR_FILE_NOT_FOUND = 2;
        private static final Map<Integer, Map<String, String>> openKeys = new HashMap<Integer, Map<String, String>>();
        private static int nextHandle = 1;

        RegistryPreferences()
        {
            super(null, "");
        }

        private static synchronized int[] WindowsRegOpenKey(int hKey, byte[] subKey, int securityMask) throws IOException
        {
            // Any root key other than HKEY_LOCAL_MACHINE is reported as not found, where the real
            // registry would open it.
            Map<String, String> values = hKey == HKEY_LOCAL_MACHINE ? readKey("HKEY_LOCAL_MACHINE\\" + text(subKey)) : null;
            if (values == null)
            {
                return new int[] {0, ERROR_FILE_NOT_FOUND};
            }
            openKeys.put(nextHandle, values);
            return new int[] {nextHandle++, 0};
        }
        private static synchronized byte[] WindowsRegQueryValueEx(int hKey, byte[] valueName)
        {
            String value = openKeys.get(hKey).get(text(valueName));
            return value == null ? null : (value + "\0").getBytes();
        }
        private static synchronized int WindowsRegCloseKey(int hKey)
        {
            return openKeys.remove(hKey) == null ? ERROR_FILE_NOT_FOUND : 0;
        }

        private static String text(byte[] nulTerminated)
        {
            return new String(nulTerminated, 0, nulTerminated.length - 1, StandardCharsets.ISO_8859_1);
        }
        /** The string values of the key's section, names without regard to case; null when the file has no such key. */
        private static Map<String, String> readKey(String key) throws IOException
        {
            Map<String, String> values = null;
            boolean inKey = false;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.registry.file"))))
            {
                line = line.trim();
                if (line.startsWith("["))
                {
                    inKey = line.equalsIgnoreCase("[" + key + "]");
                    if (inKey && values == null)
                    {
                        values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    }
                }
                else if (inKey && line.matches("\"(.*)\"=\"(.*)\""))
                {
                    int equals = line.indexOf("\"=\"");
                    values.put(unescape(line.substring(1, equals)), unescape(line.substring(equals + 3, line.length() - 1)));
                }
            }
            return values;
        }
        private static String unescape(String regText)
        {
            return regText.replaceAll("\\\\(.)", "$1");
        }

        protected void putSpi(String key, String value) {}
        protected String getSpi(String key) { return null; }
        protected void removeSpi(String key) {}
        protected void removeNodeSpi() {}
        protected String[] keysSpi() { return new String[0]; }
        protected String[] childrenNamesSpi() { return new String[0]; }
        protected AbstractPreferences childSpi(String name) { return null; }
        protected void syncSpi() {}
        protected void flushSpi() {}
    }
}
