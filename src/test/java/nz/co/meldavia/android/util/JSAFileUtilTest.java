/*
 * Checks JSAFileUtil on real files in a JUnit temporary folder. The tests cover moving files,
 * picking the next unused numbered name, deciding whether one path lies under a folder (through a
 * symbolic link too), and formatting sizes in binary units.
 */
package nz.co.meldavia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSAFileUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aMovedFileKeepsItsContentAndLeavesNothingBehind() throws Exception {
        File track = temp.newFile("track.mp3");
        JSAFileUtil.writeString(track, "audio");
        File destination = new File(temp.newFolder("music"), "track.mp3");

        assertTrue(JSAFileUtil.move(track, destination));
        assertFalse(track.exists());
        assertEquals("audio", JSAFileUtil.readFileToString(destination));
        // Moving a file onto itself reports success and leaves the file where it is.
        assertTrue(JSAFileUtil.move(destination, destination));
        assertTrue(destination.exists());
    }

    @Test
    public void theNextFreeFileSkipsTakenNamesAndPadsTheIndex() throws Exception {
        File folder = temp.newFolder("covers");
        new File(folder, "img000.png").createNewFile();
        new File(folder, "img001.png").createNewFile();

        // Numbering starts at 0 and is zero-padded to width 3; img000 and img001 are taken, so
        // img002 comes next.
        assertEquals(new File(folder, "img002.png"), JSAFileUtil.nextFreeFile(folder, "img", 3, "png", 0));
        // A null extension gives a name with no dot, and a start of 1234 has more digits than the
        // width of 3 but is not cut.
        assertEquals(new File(folder, "img1234"), JSAFileUtil.nextFreeFile(folder, "img", 3, null, 1234));
    }

    @Test
    public void aFolderContainsWhatLiesBelowItAlsoThroughALinkButNotASiblingWithTheSamePrefix() throws Exception {
        File music = temp.newFolder("music");
        File album = new File(music, "album");
        album.mkdirs();
        // music2 starts with "music", so a plain string-prefix check would wrongly count it as
        // inside music.
        File sibling = temp.newFolder("music2");
        File link = new File(temp.getRoot(), "link");
        Files.createSymbolicLink(link.toPath(), music.toPath());

        assertTrue(JSAFileUtil.isAncestorOf(music, new File(album, "track.mp3")));
        // A file in the sibling folder is not inside music even though the path strings share a
        // prefix.
        assertFalse(JSAFileUtil.isAncestorOf(music, new File(sibling, "track.mp3")));
        // A folder that does not exist is expected to contain nothing.
        assertFalse(JSAFileUtil.isAncestorOf(new File(music, "missing"), new File(album, "track.mp3")));
        // overlapsFolder sees the link as leading into music, so a path through the link counts as
        // overlapping.
        assertTrue(JSAFileUtil.overlapsFolder(music, new File(new File(link, "album"), "track.mp3")));
        assertFalse(JSAFileUtil.overlapsFolder(music, new File(sibling, "track.mp3")));
    }

    @Test
    public void sizesAreShownInBinaryUnits() {
        // Below 1024 the size stays in bytes; 1536 / 1024 gives "1.5 KB", and exactly 1024^3 gives
        // "1.00 GB".
        assertEquals("1023 bytes", JSAFileUtil.formatSize(1023));
        assertEquals("1.5 KB", JSAFileUtil.formatSize(1536));
        assertEquals("1.00 GB", JSAFileUtil.formatSize(1024L * 1024 * 1024));
    }
}
