/*
 * Checks AndroidUtils.copyFile with one file kept and one moved into the same target folder. The
 * boolean third argument decides whether the source survives. In both cases the target folder gets
 * a byte-identical file under the source's own name.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** copyFile: My files' Move takes the file away, WhatsApp's Save leaves a copy. */
public class FileRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyFileMovesOrCopiesUnderTheSameName() throws Exception {
        // 20000 bytes cycling through every byte value, so a truncated or shuffled copy fails the
        // array comparison.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File to = tmp.newFolder("to");

        File kept = Files.write(tmp.newFolder("a").toPath().resolve("status.mp4"), data).toFile();
        AndroidUtils.copyFile(kept, to, false);
        assertTrue(kept.exists());
        assertArrayEquals(data, Files.readAllBytes(new File(to, "status.mp4").toPath()));

        File moved = Files.write(tmp.newFolder("b").toPath().resolve("song.mp3"), data).toFile();
        AndroidUtils.copyFile(moved, to, true);
        assertFalse(moved.exists());
        assertArrayEquals(data, Files.readAllBytes(new File(to, "song.mp3").toPath()));
    }
}
