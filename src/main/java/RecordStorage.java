/*
 * Stores and reads byte arrays as numbered records of an RMS record store, opening the store in
 * each call and closing it before returning. The store field only holds the handle for the call in
 * progress, and errors come back as false, null or a printed stack trace.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	private RecordStore store;

	String label;

	public boolean saveRecord(String saveName, int recordId, byte[] content) {
		boolean ok = false;
		try {
			store = RecordStore.openRecordStore(saveName, true);
		} catch (RecordStoreException e) {
			store = null;
		}

		if (null == store)
			return false;

		try {
			// Pads the store so recordId exists: a store holding 2 records with recordId 5 gets
			// empty records 3, 4 and 5 before the write.
			ensureRecords(recordId);

			// Finds recordId by counting from 1 to getNumRecords; a recordId below 1 never
			// matches, so ok stays false and false is returned.
			for (int i = 1; i <= store.getNumRecords(); i++) {
				if (i == recordId) {
					store.setRecord(i, content, 0, content.length);
					ok = true;
				}
			}
		} catch (RecordStoreException ex) {
		}

		try {
			if (store != null)
				store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		return ok;
	}

	public byte[] loadRecord(String loadName, int recordId) {
		boolean ok = false;
		try {
			// false keeps a missing store from being created; the exception then leads to the null
			// return.
			store = RecordStore.openRecordStore(loadName, false);
		} catch (RecordStoreException e) {
			store = null;
		}

		if (null == store)// 并没有这个给定的记录名
			return null;

		byte[] content = null;
		try {
			for (int i = 1; i <= store.getNumRecords(); i++) {
				if (i == recordId) {
					content = store.getRecord(i);
					ok = true;
				}
			}
		} catch (RecordStoreException ex) {
		}

		try {
			if (store != null)
				store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		if (ok)
			return content;
		else
			return null;
	}

	// pads the store with empty records up to n
	private void ensureRecords(int n) {
		try {
			int numRecs = store.getNumRecords();
			if (n > numRecs) {
				byte byteArray[] = null;
				for (int i = numRecs; i < n; i++)
					store.addRecord(byteArray, 0, 0);
			}
		} catch (RecordStoreException ex) {
		}
	}

	public void deleteStore() {
		try {
			// Removes the whole store named Rhythm, whatever names saveRecord and loadRecord were
			// given; errors, including a missing store, are ignored.
			RecordStore.deleteRecordStore("Rhythm");
		} catch (RecordStoreException ex) {
		}
	}

	public void clearRecord(int recordId) {
		try {
			store = RecordStore.openRecordStore("Rhythm", true);
			// setRecord needs an existing recordId; otherwise the exception is printed and the
			// store is still closed below.
			store.setRecord(recordId, new byte[0], 0, 0);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		try {
			if (store != null)
				store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
}
