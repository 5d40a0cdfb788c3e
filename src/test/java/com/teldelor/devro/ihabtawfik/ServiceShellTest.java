/*
 * Checks end to end that ServiceShell runs each command of a file named by the "commands" system
 * property, echoing it after "> " and printing the broadcasts it causes, indented by two spaces.
 * The test writes a temporary file, captures System.out, runs the shell, restores the shared
 * state, then checks the printed lines and the playlist Audio93116_PlaylistManager holds as
 * current.
 */
package com.teldelor.devro.ihabtawfik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start: a commands file run by ServiceShell prints the broadcasts of each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceShellTest {

    @Test
    public void runsTheCommandsOfAFileAndPrintsTheBroadcasts() throws Exception {
        String manager = "Audio93116_PlaylistManager";
        String action = "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.action.";
        // The leading space keeps each flag such as "--ei" a separate token from the extra name
        // appended after it.
        String extra = " com.teldelor.devro.ihabtawfik.PlaylistManager.extra.";
        File commands = File.createTempFile("commands", ".txt");
        Files.write(commands.toPath(), Arrays.asList(
                "# a comment, then a blank line",
                "",
                manager + " playlist p1 Mix Songs for the evening",
                manager + " " + action + "EXPAND --ei" + extra + "FILES_RES_ID @array/playlist_files --ei" + extra
                        + "TITLES_RES_ID @array/playlist_titles --ei" + extra + "DESCRIPTIONS_RES_ID @array/playlist_descriptions --ei"
                        + extra + "TRACK_TYPES_RES_ID @array/playlist_track_types --ez" + extra + "SAVE_AFTER_EXPANDING true --es"
                        + extra + "FILENAME p1.pl",
                manager + " " + action + "LOAD --es" + extra + "FILENAME p1.pl --el" + extra + "MAX_AGE_MILLISECS 60000"));
        // Must be set before run(), since the shell finds its file only through this property.
        System.setProperty("commands", commands.getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new ServiceShell().run();
        } finally {
            // Restoring in finally keeps a failing run from leaving System.out redirected or the
            // property set for later tests.
            System.setOut(out);
            System.clearProperty("commands");
            commands.delete();
        }
        String[] lines = printed.toString().split("\n");
        // Six lines means three echoed commands plus the expanded, saved and loaded broadcasts;
        // the comment and blank line print nothing.
        assertEquals(6, lines.length);
        assertEquals("> " + manager + " playlist p1 Mix Songs for the evening", lines[0]);
        assertTrue(lines[2], lines[2].startsWith("  com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertTrue(lines[2], lines[2].endsWith("PLAYLIST_ID=p1"));
        assertTrue(lines[3], lines[3].contains("PLAYLIST_SAVED") && lines[3].endsWith("FILENAME=p1.pl"));
        assertTrue(lines[5], lines[5].contains("PLAYLIST_LOADED"));
        // The playlist is read back statically, so LOAD must have replaced the current playlist
        // with the one parsed from p1.pl.
        Playlist loaded = Audio93116_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs for the evening", loaded.getDescription());
        assertEquals(3, loaded.getTracks().size());
    }
}
