/*
 * Stores two ints and two longs and persists them as a 24-byte big-endian file. write emits major,
 * minor, createdAt and updatedAt in that order through DataOutputStream, and read must consume
 * them in the same order. Equality and hashing cover all four fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class VersionRecord {
  public final long createdAt;
  public final int major;
  public final int minor;
  public final long updatedAt;

  public VersionRecord(int major, int minor, long createdAt, long updatedAt) {
    this.major = major;
    this.minor = minor;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
  }

  public static VersionRecord read(File file) throws IOException {
    DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
    try {
      // Java evaluates arguments left to right, so the reads map to fields in file order; a file
      // shorter than 24 bytes makes a read throw EOFException.
      VersionRecord record = new VersionRecord(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readLong(), dataInputStream.readLong());
      dataInputStream.close();
      return record;
    } catch (Throwable error) {
      try {
        dataInputStream.close();
      } catch (Throwable closeError) {
        error.addSuppressed(closeError);
      }
      throw error;
    }
  }

  public final void write(File file) throws IOException {
    // The result of delete is ignored; FileOutputStream then creates or truncates the file.
    file.delete();
    DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
    try {
      dataOutputStream.writeInt(this.major);
      dataOutputStream.writeInt(this.minor);
      dataOutputStream.writeLong(this.createdAt);
      dataOutputStream.writeLong(this.updatedAt);
      dataOutputStream.close();
    } catch (Throwable error) {
      try {
        dataOutputStream.close();
      } catch (Throwable closeError) {
        error.addSuppressed(closeError);
      }
      throw error;
    }
  }

  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || !(obj instanceof VersionRecord)) {
      return false;
    }
    VersionRecord other = (VersionRecord) obj;
    if (this.minor != other.minor || this.createdAt != other.createdAt || this.major != other.major || this.updatedAt != other.updatedAt) {
      return false;
    }
    return true;
  }

  public final int hashCode() {
    return Objects.hash(this.minor, this.createdAt, this.major, this.updatedAt);
  }
}
