import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecordStorageTest {
    @BeforeClass
    public static void platform() {
        GameDriver.stopped();
    }

    @Test
    public void saveMakesTheRecordExistAndLoadReadsIt() {
        RecordStorage storage = new RecordStorage();
        assertTrue(storage.saveRecord("Other", 4, new byte[]{7, 8}));
        assertArrayEquals(new byte[]{7, 8}, storage.loadRecord("Other", 4));
        // Saving id 4 into a new store also creates the lower ids. They read back as null or
        // empty.
        byte[] padding = storage.loadRecord("Other", 3);
        assertTrue(padding == null || padding.length == 0);
        assertNull("an id past the store", storage.loadRecord("Other", 5));
        assertNull("a missing store", storage.loadRecord("Missing", 1));
    }

    @Test
    public void clearRecordEmptiesOneRecordAndDeleteStoreDropsTheGamesStore() {
        RecordStorage storage = new RecordStorage();
        storage.saveRecord("Rhythm", 30, new byte[]{1});
        storage.saveRecord("Rhythm", 31, new byte[]{2});
        // clearRecord takes no store name. Here it acts on the "Rhythm" store and leaves id 31
        // alone.
        storage.clearRecord(30);
        byte[] cleared = storage.loadRecord("Rhythm", 30);
        assertTrue(cleared == null || cleared.length == 0);
        assertArrayEquals(new byte[]{2}, storage.loadRecord("Rhythm", 31));
        storage.deleteStore();
        assertNull(storage.loadRecord("Rhythm", 31));
    }
}
