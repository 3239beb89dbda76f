/*
 * Opens an existing RMS record store, loads record 1 into memory and exposes it as a
 * DataInputStream. close then releases both the store and the stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordStoreReader {
    public RecordStore rs;
    public ByteArrayInputStream byteIn;
    public DataInputStream dataIn;

    public RecordStoreReader(String storeName) throws Exception {
        // Passing false means a missing store throws instead of being created; RMS record IDs
        // start at 1.
        this.rs = RecordStore.openRecordStore(storeName, false);
        byte[] record = this.rs.getRecord(1);
        this.byteIn = new ByteArrayInputStream(record);
        this.dataIn = new DataInputStream(this.byteIn);
    }

    public final void close() throws Exception {
        this.rs.closeRecordStore();
        this.dataIn.close();
    }

    public final boolean readBoolean() throws IOException {
        return this.dataIn.readBoolean();
    }
}
