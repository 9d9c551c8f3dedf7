/*
 * Covers the file system and environment variable interfaces of a connected reader against the
 * token device. Files are written, read in pieces, listed and removed, and a 4096-byte chunk is
 * sent and read back. Bad sizes, handles and lengths are refused on a reader that was never
 * connected, which shows those checks run before any exchange. Variables are set, read and unset.
 */
package com.teltemex.android.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.teltemex.android.token.exceptions.InternalErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

/** The token's file system and environment variables, through the reader. */
@RunWith(RobolectricTestRunner.class)
public class TokenFsEnvVarTest {
    /**
     * Write plus create-new: opening a name that already exists this way fails, as
     * fileSystemErrors shows.
     */
    private static final byte WRITE_NEW = (byte) (ITokenFs.FileMode.WRITE.getValue() | ITokenFs.FileMode.CREATE_NEW.getValue());
    /**
     * JUnit creates a new instance per test, so each test gets its own fixture.
     */
    private final TokenFixture fixture = new TokenFixture();

    @Test
    public void writesReadsListsAndRemovesFiles() throws Exception {
        ITokenFs fs = fixture.connectedReader(null).getTokenFs();
        fs.mountFilesystem(ITokenFs.FsType.SD_CARD);
        // Each file holds its own name as content, so b.bin has 5 bytes.
        for (String name : new String[] {"a.txt", "b.bin"}) {
            int file = fs.openFile(name, WRITE_NEW);
            fs.writeFile(file, name.getBytes(StandardCharsets.UTF_8));
            fs.closeFile(file);
        }
        int file = fs.openFile("b.bin", ITokenFs.FileMode.READ.getValue());
        assertArrayEquals("b.b".getBytes(StandardCharsets.UTF_8), fs.readFile(file, 3));
        // The position has moved on by 3 bytes, and asking for 100 returns only the 2 that are
        // left.
        assertArrayEquals("in".getBytes(StandardCharsets.UTF_8), fs.readFile(file, 100));
        fs.closeFile(file);

        // Listing the root of the mounted SD card gives both files, with b.bin second and 5 bytes
        // long.
        List<BcFileInfo> files = fs.getListFiles("/");
        assertEquals(2, files.size());
        assertEquals("b.bin", files.get(1).getName());
        assertEquals(5, files.get(1).getSize());
        fs.removeFile("a.txt");
        // After the removal only b.bin remains.
        assertEquals(1, fs.getListFiles("/").size());
    }

    @Test
    public void writesAndReadsTheLargestChunk() throws Exception {
        ITokenFs fs = fixture.connectedReader(null).getTokenFs();
        fs.mountFilesystem(ITokenFs.FsType.SD_CARD);
        byte[] chunk = new byte[4096];
        // Seeded, so the content is the same on every run.
        new Random(1).nextBytes(chunk);
        int file = fs.openFile("large.bin", WRITE_NEW);
        fs.writeFile(file, chunk);
        fs.closeFile(file);
        file = fs.openFile("large.bin", ITokenFs.FileMode.READ.getValue());
        // Over 128 packets of 20 bytes each way, so the packet IDs pass 0x7F.
        assertArrayEquals(chunk, fs.readFile(file, 4096));
    }

    @Test
    public void fileSystemErrors() throws Exception {
        ITokenFs unconnected = new CgTokenReader(RuntimeEnvironment.getApplication(), fixture.token.getDevice(), null).getTokenFs();
        // 4096 is the largest read; one byte more is refused.
        assertEquals("You can't read more than 4096 bytes per request",
                assertThrows(InternalErrorException.class, () -> unconnected.readFile(1, 4097)).getMessage());
        // Handles run from 1 to 5, so 6 is refused.
        assertEquals("File's handle should be between 1 and 5",
                assertThrows(InternalErrorException.class, () -> unconnected.closeFile(6)).getMessage());

        ITokenFs fs = fixture.connectedReader(null).getTokenFs();
        fs.mountFilesystem(ITokenFs.FsType.FLASH_INT);
        // The handle is left open; the second open fails because the name now exists.
        fs.openFile("once", WRITE_NEW);
        assertEquals("Error during operation with file system",
                assertThrows(InternalErrorException.class, () -> fs.openFile("once", WRITE_NEW)).getMessage());
    }

    @Test
    public void skipsAFileEntryWithAnEmptyField() {
        // The first entry has an empty field between its NUL separators, and the parser returns
        // null.
        assertNull(BcFileInfoParser.parseRawFileInfo(("12\0\0" + "64\0x\0").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void setsReadsAndUnsetsVariables() throws Exception {
        ITokenEnvVar variables = fixture.connectedReader(null).getTokenEnvVar();
        variables.setVariable("LANG", "de");
        assertEquals("de", variables.getVariable("LANG"));
        variables.unsetVariable("LANG");
        // After the unset, reading the name fails with InternalErrorException.
        assertEquals("Environment variable error",
                assertThrows(InternalErrorException.class, () -> variables.getVariable("LANG")).getMessage());
    }

    @Test
    public void refusesArgumentsOver255Characters() {
        ITokenEnvVar variables = new CgTokenReader(RuntimeEnvironment.getApplication(), fixture.token.getDevice(), null).getTokenEnvVar();
        // A 256-character value is refused with IndexOutOfBoundsException on a reader that never
        // connected, so the length check runs before anything is sent.
        assertThrows(IndexOutOfBoundsException.class, () -> variables.setVariable("NAME", "v".repeat(256)));
    }
}
