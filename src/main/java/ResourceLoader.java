/*
 * Resolves resources to byte arrays, either from loose jar files or from numbered .pak archives. A
 * pak starts with a short count and count records of three ints (name hash, offset, size),
 * followed by the blobs; openPak reads one pak whole into memory, and only one stays open at a
 * time. A file id packs the pak number in its upper 16 bits and the entry index in its lower 16,
 * with pak 0 meaning a loose file. Names are matched by String.hashCode against the record hashes,
 * with a plain jar read as the fallback.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

// PAK resource loader for byte blobs and streams
public final class ResourceLoader {

// cached PAK state
    private static DataInputStream pakStream;
    /**
     * -1 means no pak is loaded, and in unbundled mode findResourceIndex then finds nothing.
     */
    private static int        currentPak = -1;

    private static int[]         resourceOffsets;
    private static int[]         resourceSizes;
    private static int[]         resourceIds;
    private static byte[][]      resourceData;

    private static boolean     bundled = false;
    /**
     * Per-pak hash lists used only in bundled mode; entry 0 describes pak 1.
     */
    private static int[][]        pakIds;

    static {
        // Field initializers run first, so bundled is false here and the index is not preloaded.
        if (bundled) loadPakIndex();
    }

    private static void loadPakIndex() {
        pakIds = new int[1][];
        int i = 1;
        try {
            for ( ; i <= 1; i++) {
                DataInputStream dis;
                short count;
                int[] ids = new int[count = (dis = new DataInputStream(
                    Class.forName("java.lang.String")
                        .getResourceAsStream("/" + i + ".pak")))
                    .readShort()];
                for (int j = 0; j < count; j++) {
                    ids[j] = dis.readInt();
                    // Offset and size are read only to advance to the next record.
                    dis.readInt();
                    dis.readInt();
                }
                pakIds[i - 1] = ids;
                dis.close();
                Engine.collectGarbage();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

// get resource bytes by packed file id
    public static byte[] getResource(int fileId) {
        if (fileId == -1) {
            System.out.println("Attempt to load unbundled resource");
            return null;
        }
        // Example: 0x00010003 selects entry 3 of 1.pak, while 0x00000005 reads "5.res" from the
        // jar, skipping its first four bytes.
        int fileIndex = fileId & 0xFFFF;
        int pakIndex  = (fileId >> 16) & 0xFFFF;
        byte[] data = null;
        try {
            if (pakIndex == 0) {
                return readJarBytes(fileIndex + ".res", true);
            }
            // Switching to a different pak discards the current pak's data before reading the new
            // one.
            if (currentPak != pakIndex) openPak(pakIndex);
            data = resourceData[fileIndex];
            return data;
        } catch (Exception ex) {
            System.out.println("Error loading fileID: " + fileIndex + ", PAK: " + pakIndex);
            ex.printStackTrace();
        }
        return data;
    }

// get resource by name, scanning pak list if needed
    public static byte[] loadByName(String name) {
        int id;
        if ((id = findResourceIndex(name.hashCode())) == -1) {
            if (bundled == true) return null;
            // Only pak 1 is searched, and only when it is not already the open pak, since the open
            // pak was just checked.
            for (int i = 1; i <= 1; i++) {
                if (1 != currentPak) {
                    openPak(1);
                    if ((id = findResourceIndex(name.hashCode())) != -1) break;
                }
            }
        }
        if (id != -1) {
            return getResource(id);
        }
        // A name with no pak entry is read directly from the jar under its own name.
        return getResourceBytes(name);
    }

// open stream from jar or resource blob
    public static InputStream openStream(String name) {
        InputStream stream = null;
        try {
            // A loose jar file takes precedence over a pak entry with the same name.
            stream = Engine.instance.getClass().getResourceAsStream("/" + name);
        } catch (Exception ex) { }
        if (stream == null) {
            byte[] data;
            try {
                if ((data = loadByName(name)) == null) return null;
                stream = new ByteArrayInputStream(data);
            } catch (Exception ex) {
                System.out.println("getResourceAsStream(" + name + ") - Failed to load resource");
                ex.printStackTrace();
            }
        }
        return stream;
    }

    private static int findResourceIndex(int hash) {
        if (bundled == true) {
            for (int pak = 0; pak < pakIds.length; pak++) {
                int[] ids = pakIds[pak];
                for (int i = 0; i < ids.length; i++) {
                    // The pak number is the index plus one, matching getResource's numbering in
                    // which 0 means a loose file.
                    if (ids[i] == hash)
                        return ((pak + 1) << 16) | i;
                }
            }
        } else {
            if (currentPak == -1) return -1;
            for (int i = 0; i < resourceIds.length; i++) {
                if (resourceIds[i] == hash)
                    return (currentPak << 16) | i;
            }
        }
        return -1;
    }

// read resource bytes from jar
    public static byte[] getResourceBytes(String name) {
        return readJarBytes(name, false);
    }

    private static byte[] readJarBytes(String name, boolean skipHeader) {
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream stream = Engine.instance.getClass().getResourceAsStream("/" + name);
            // The header skip applies only to .res files reached through getResource.
            if (skipHeader) stream.skip(4L);
            int ch = 0;
            while ((ch = stream.read()) != -1) baos.write(ch);
            stream.close();
            data = baos.toByteArray();
        } catch (Exception ex) {
            System.out.println("getResourceFromJar(" + name + ") - Maybe Failed to load resource");
        }
        return data;
    }

// close pak and free buffers
    private static void closePak() {
        currentPak = -1;
        resourceOffsets = null;
        resourceSizes   = null;
        resourceIds     = null;
        resourceData    = null;
        try {
            if (pakStream != null) {
                pakStream.close();
                pakStream = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after every array reference has been dropped.
        Engine.collectGarbage();
    }

// open pak and load headers and blobs
    private static void openPak(int pakIndex) {
        if (currentPak != -1) closePak();
        currentPak = pakIndex;
        pakStream = new DataInputStream(Engine.instance.getClass().getResourceAsStream("/" + pakIndex + ".pak"));
        try {
            short count;
            resourceOffsets = new int[count = pakStream.readShort()];
            resourceSizes   = new int[count];
            // Bundled mode already has the hashes in pakIds, so the id field is skipped here.
            if (!bundled) {
                resourceIds = new int[count];
            }
            for (int i = 0; i < count; i++) {
                if (!bundled) {
                    resourceIds[i] = pakStream.readInt();
                } else {
                    pakStream.readInt();
                }
                resourceOffsets[i] = pakStream.readInt();
                resourceSizes[i]   = pakStream.readInt();
            }
            resourceData = new byte[count][];
            // Blobs are read back to back in record order, each sized from its record, so the
            // whole pak ends up in resourceData and the stream can be closed.
            for (int i = 0; i < count; i++) {
                resourceData[i] = new byte[resourceSizes[i]];
                pakStream.readFully(resourceData[i]);
            }
            resourceOffsets = null;
            resourceSizes   = null;
            pakStream.close();
            pakStream = null;
            return;
        } catch (Exception ex) {
            System.out.println("Error initialising PAK: " + pakIndex);
            ex.printStackTrace();
            return;
        }
    }

}
