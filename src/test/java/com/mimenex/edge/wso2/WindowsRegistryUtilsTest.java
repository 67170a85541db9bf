/*
 * Checks WindowsRegistryUtils against registry contents written to the file named by the
 * stubs.registry.file property. One test sets every value and reads them back through main and the
 * getters, and the other leaves all but one key out and expects the defaults. writeRegistry, which
 * EdgeUserStoreTest also uses, replaces the whole file on each call.
 */
package com.mimenex.edge.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class WindowsRegistryUtilsTest
{
    /**
     * Left without its closing bracket so subkey names can be appended before the bracket.
     */
    private static final String KEY = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Mimenex\\Unified Data Protection\\Management";

    static void writeRegistry(String... lines) throws Exception
    {
        Files.createDirectories(Paths.get(System.getProperty("stub.state")));
        Files.write(Paths.get(System.getProperty("stubs.registry.file")), Arrays.asList(lines));
    }

    @Test
    public void mainPrintsTheSettingsReadFromTheRegistry() throws Exception
    {
        // The reader skips the header and blank line, and the doubled backslashes become single
        // ones.
        writeRegistry("Windows Registry Editor Version 5.00", "",
                KEY + "]", "\"Path\"=\"D:\\\\UDP\\\\\"", "\"AdminUser\"=\"EDGE\\\\admin\"",
                KEY + "\\IdentityServer]", "\"URL\"=\"https://edge:9443\"", "\"enableIncremental\"=\"1\"",
                KEY + "\\WebServer]", "\"URL\"=\"http://edge:8015\"",
                KEY + "\\Console]", "\"Version\"=\"9.2\"", "\"UpdateVersionNumber\"=\"3\"", "\"GUID\"=\"c0ffee\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            WindowsRegistryUtils.main(new String[0]);
        }
        finally
        {
            System.setOut(console);
        }
        // main prints five lines in this order: the IdentityServer URL, the WebServer URL, Path,
        // Version and AdminUser; \\R splits on any line separator.
        assertEquals(Arrays.asList("https://edge:9443", "http://edge:8015", "D:\\UDP\\", "9.2", "EDGE\\admin"),
                Arrays.asList(out.toString().split("\\R")));
        assertEquals("3", WindowsRegistryUtils.getUDPPatchVersion());
        assertTrue(WindowsRegistryUtils.isEnableIncrementalSync());
        assertEquals("c0ffee", WindowsRegistryUtils.retrieveCurrentAppUUID());
    }

    @Test
    public void absentKeysAndValuesGiveTheDefaults() throws Exception
    {
        // The test expects the value true to read as off, while 1 in the other test reads as on.
        writeRegistry(KEY + "\\IdentityServer]", "\"enableIncremental\"=\"true\"");
        assertEquals("https://localhost:9443", WindowsRegistryUtils.getWSO2Url());
        assertEquals("http://localhost:8015", WindowsRegistryUtils.getUDPUrl());
        String installationPath = "C:\\Program Files\\Mimenex\\Unified Data Protection\\Management\\";
        assertEquals(installationPath, WindowsRegistryUtils.getUDPInstallationPath());
        // An absent admin user or GUID gives null, while an absent patch version gives an empty
        // string.
        assertNull(WindowsRegistryUtils.getInstallationUsername());
        assertEquals("6.0", WindowsRegistryUtils.getUDPVersion());
        assertEquals("", WindowsRegistryUtils.getUDPPatchVersion());
        assertNull(WindowsRegistryUtils.retrieveCurrentAppUUID());
        assertFalse(WindowsRegistryUtils.isEnableIncrementalSync());
    }
}
