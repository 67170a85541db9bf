/*
 * Checks three things: an engine admin account saved through WSJNI reads back unchanged, main
 * prints the read's status, user name and password, and reading with no stored account gives a
 * nonzero code. Each test sets its state in the stub.state folder before it reads, so neither
 * relies on the other having run.
 */
package com.ca.arcflash.webservice.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.ca.arcflash.webservice.data.backup.Account;

public class WSJNITest
{
    @Test
    public void mainPrintsTheSavedAdminAccount() throws Exception
    {
        Files.createDirectories(Paths.get(System.getProperty("stub.state")));
        Account account = new Account();
        account.setUserName("EDGE\\backup");
        account.setPassword("p4ss word");
        assertEquals(0, WSJNI.saveEngineAccount(account));
        assertEquals("p4ss word", WSJNI.getEngineAccount().getPassword());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            WSJNI.main(new String[0]);
        }
        finally
        {
            System.setOut(console);
        }
        // %n is the platform line separator that println uses; the status 0 comes first, then the
        // user name with one backslash, then the password.
        assertEquals(String.format("0%nEDGE\\backup%np4ss word%n"), out.toString());
    }

    @Test
    public void readingWithNoAccountStoredFails() throws Exception
    {
        Files.deleteIfExists(Paths.get(System.getProperty("stub.state"), "engine-account.txt"));
        assertNotEquals(0, WSJNI.AFReadAdminAccount(new Account()));
    }
}
