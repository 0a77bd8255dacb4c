package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Loads and caches game resources and keeps the RMS save records.
// Type codes stored in types[]:
//   1 = image
//   2 = byte array
//   3 = short array
//   4 = int array
//   8 = byte array read unsigned
//   12 = sub-pack index (list of child resource ids)
//   13 = short array read unsigned
// Type codes also carry bit flags: 0x20 = compressed, 0x40 = subpack member not loaded yet, 0x80 = external file.
public final class ResourceManager {
    /**
     * Only one type-12 pack is kept active; ensureLoaded unloads this one before another is
     * loaded.
     */
    private static int currentSubpack = -1; // id of the sub-pack currently promoted to active
    // parallel per-resource metadata, sized to the resource pool.
    private static short[] widths; // pixel width (or 1 for packs)
    private static short[] heights; // pixel height (or index count for packs)
    private static short[] types; // type code + flags, see header above
    private static Object[] resources; // the loaded Image / byte[] / short[] / int[] / pack array
    private static int resourceCapacity; // current size of the parallel arrays
    private static int resourceCount; // total resource count from res.bin header
    private static int nextSlot;
    private static int loadedCount; // number of entries loaded from res.bin so far
    private static DataInputStream resourceStream;
    private static int chunkIndex; // which c<n>.bin chunk currently open
    private static int chunkResourceCount;
    private static int chunkReadCount;
    private static int rmsStatus;
    private static String[] rmsNames;
    private static byte[][] rmsData;
    private static int rmsLoadedMask; // bit per slot: RMS record already read
    /**
     * flushRms writes a slot with this bit only if its loaded bit is also set.
     */
    private static int rmsDirtyMask; // bit per slot: needs writing back
    private static int cachedId = -1; // 1-slot cache used by getValueAt for the current resource
    private static int cachedType;
    private static int cachedWidth;
    private static int[] cachedInts;
    private static short[] cachedShorts;
    private static byte[] cachedBytes;
    private static int lastHintX; // last setLastHints() args
    private static int lastHintY;
    /**
     * Shared by all three decoders, so only one decode may run at a time.
     */
    private static int[] decodeScratch = new int[1]; // shared 1-slot buffer for varint decode results
    private static short[] tableData;
    private static int tableId = -1; // resource id of the loaded table
    public static int getLoadedCount() { /* returns number of resources loaded by the streaming loader */
                                          return loadedCount; }
    public static boolean isBaseLoaded() { /* true once the base resource set finished loading */
                                              // True only after all 283 fixed entries have been
                                              // read.
                                              return loadedCount > 0 && loadedCount >= 283; }
    // gets the image for a given id, checking that its type is image
    public static final Image getImage(int id) { ensureLoaded(id); checkType(id, 1); return (Image)getResource(id); }
    private static final Image createImageFromBytes(byte[] data, int id) { Image img = null; /* decodes an image from bytes */
                                              try { img = Image.createImage(data, 0, data.length); }
                                              catch (Exception e) { Log.debug("RM.java - createImage"); Log.debug(e.getMessage() + " at " + id); }
                                              return img; }
    // creates a new empty image with given width/height
    public static final Image createImage(int width, int height) { return Image.createImage(width, height); }
    // registers a resource at runtime and returns its id
    public static final int addResource(Object resource, int type, int width, int height) { /* register a runtime-added resource */
                                              int id = nextSlot++;
                                              // Runtime ids start right after the 283 fixed
                                              // resources. With 294 slots the first call returns
                                              // 283 and ids up to 293 fit; running past that is
                                              // only logged here.
                                              if (id + 283 >= resources.length) Log.debug("E> RM.addResource(): Increase CoreFeatures.RM_MAX_DYNAMIC_RESOURCES");
                                              id += 283;
                                              resources[id] = resource;
                                              types[id] = (short)type;
                                              widths[id] = (short)width;
                                              heights[id] = (short)height;
                                              return id; }
    // returns the type code of resource (low 5 bits)
    public static final int getType(int id) { ensureLoaded(id); return types[id] & 0x1F; }
    public static final byte[] getBytes(int id) { ensureLoaded(id); checkType(id, 2); return (byte[])getResource(id); }
    public static final short[] getShorts(int id) { ensureLoaded(id); checkType(id, 3); return (short[])getResource(id); }
    public static final int[] getInts(int id) { ensureLoaded(id); checkType(id, 4); return (int[])getResource(id); }
    // whether a resource is currently held in memory
    public static final boolean hasResource(int id) { if (id >= 0 && resources != null && resources[id] != null) return true; return false; }
    // releases a single resource slot
    public static final void unloadResource(int id) { if (id >= 0 && resources != null && resources[id] != null) { resources[id] = null; Log.debug(id + " unloaded"); } }
    // overrides object and type+size metadata of a resource slot
    public static final void setResource(Object res, int id, int type, int width, int height) { if (id == cachedId) cachedId = -1; resources[id] = res; types[id] = (short)type; widths[id] = (short)width; heights[id] = (short)height; }
    private static Object getResource(int id) {
        ensureLoaded(id);
        Object res = resources[id];
        // not in memory but flagged as external (0x80): load it lazily on demand.
        if (res == null && (types[id] & 0x80) != 0) {
            Log.debug("loading external id " + id);
            // External resources live in /r<id>.bin as a flags word followed by the payload, read
            // through loadEntry. If that fails the slot stays null and null is returned.
            loadExternal(getResFileName(id), id);
            res = resources[id];
        }
        if (res == null) Log.debug("id: " + id + " is null");
        return res;
    }
    // remembers the last two hint values
    public static final void setLastHints(int x, int y) { if (x != lastHintX && y != lastHintY) { lastHintX = x; lastHintY = y; } }
    private static void ensureLoaded(int id) { // loads owning pack for id if it is currently unloaded
        int packId;
        if ((types[id] & 0x40) != 0) {
            packId = types[id] & 0x1F;
            // Only a pack whose type is exactly 12 takes part in the swap. The previously active
            // one is freed before the new one loads, so at most one such pack is held at a time.
            if (types[packId] == 12) { if (currentSubpack >= 0) unloadPack(currentSubpack); Log.debug("swapping subpack " + currentSubpack + " -> " + packId); currentSubpack = packId; }
            loadPack(packId);
        }
    }
    private static final void loadPackIndex(DataInputStream in, int id) { /* parses a sub-pack index block: count + list of child ids */
                                              try { int count = in.readUnsignedShort();
        short[] ids = new short[count];
        readShorts(in, ids);
        // The child id list becomes the pack's resource, with width 1 and height equal to the
        // child count. A read error leaves the slot's previous contents.
        resources[id] = ids; widths[id] = 1; heights[id] = (short)count; }
catch (IOException e) { Log.debug("Error loading pack index: " + id + " - " + e.toString()); }
    }
    // loads the root pack (slot 0)
    public static final void loadRootPack(int id) {
    loadPack(0); }
    // loads and applies a resource pack file on disk
    public static final void loadPack(int id) { if (types == null) setupPreLoading(); DataInputStream in = openResourceStream("/g" + id + ".bin"); loadPackIndex(in, id); short count = heights[id];
        short[] ids = (short[])resources[id];
        // Clearing the type first lets loadEntry replace the 0x40 pack marker left by unloadPack
        // with the child's real type.
        try { for (int i = 0; i < count; i++) { short rid = ids[i]; types[rid] = 0; loadEntry(in, rid, in.readUnsignedShort()); } }
        catch (IOException e) { Log.error("Error loading pack: " + id + "\n" + e.getMessage(), 0); }
finally { closeQuietly(in); }
    }
    // frees a pack and all child resources
    public static final void unloadPack(int id) { short count = heights[id];
        short[] ids = (short[])resources[id]; for (int i = 0; i < count; i++) { short rid = ids[i];
            // Each child gets 0x40 plus this pack's id, which ensureLoaded decodes from the low 5
            // bits. This only round-trips for pack ids below 32. Widths and heights go to zero so
            // the next loadEntry fills them again.
            resources[rid] = null; widths[rid] = 0; heights[rid] = 0; types[rid] = (byte)(0x40 | id); }
        System.gc(); }
    private static String getResFileName(int id) { /* builds the filename of a resource by id */
        // Negative ids are rejected; any other id maps to /r<id>.bin.
        if (id >= 0) {} else throw new IllegalArgumentException("getResfileName() with unfeatured value!");
        return "/r" + id + ".bin"; }
    private static void setupPreLoading() { // allocates the parallel resource tables
        // Must run only once; other callers check types for null before calling.
        if (types != null) throw new IllegalArgumentException("setupPreLoading() called after resources initialized!");
        // 294 slots: the 283 fixed resources plus 11 for addResource.
        resourceCapacity = 294; types = new short[294];
        widths = new short[resourceCapacity];
    heights = new short[resourceCapacity];
        resources = new Object[resourceCapacity]; loadedCount = 0; }
    public static final boolean isDynamicId(int id) { if (id >= 283) { return true; } return false; }
    public static final boolean loadNextStep() { // one tick of res.bin streaming loader
    // Called repeatedly until it returns false (all entries loaded).
        if (!isBaseLoaded() && resourceStream == null) { DataInputStream in = openResourceStream("/res.bin");
            try { if (types == null) setupPreLoading();
                resourceCount = in.readShort();
                // 283 is the fixed resource count that isBaseLoaded, addResource and isDynamicId
                // also assume.
                if (resourceCount != 283) Log.error("Resource package does not match!", 0);
                chunkResourceCount = resourceCount; resourceStream = in; }
            catch (Exception e) { Log.debug("loading ex at " + loadedCount); Log.exception(e); } return true; }
        if (loadedCount < resourceCount) { try {
                if (chunkReadCount < chunkResourceCount) {
                    int id = loadedCount;
                    int flags = resourceStream.readUnsignedShort();
                    loadEntry(resourceStream, id, flags);
                    if ((flags & 0x80) != 0) Log.debug(id + " external");
                    else if (resources[id] == null) Log.debug(id + " == null");
                    // An entry counts as loaded even when it leaves a null slot, as an external
                    // one does.
                    loadedCount++; chunkReadCount++;
                }
                else {
                    chunkIndex++; closeQuietly(resourceStream);
                    if (chunkIndex < 0) { resourceStream = openResourceStream("/c" + chunkIndex + ".bin"); chunkResourceCount = resourceStream.readUnsignedShort(); chunkReadCount = 0; }
                }
            } catch (OutOfMemoryError e) { Log.debug("========================================"); Log.debug("Out of memory error at " + loadedCount); Log.debug("========================================"); GameThread.sleep(5000L); } catch (Exception e) { Log.debug("RM.java - load()"); Log.exception(e); Log.debug("at " + loadedCount); }
            // Returns true while entries remain so the caller keeps ticking. After an
            // OutOfMemoryError the loader pauses 5 seconds and loadedCount is not advanced.
            return true; }
        // Reached on every call once all entries are read; each such call closes the stream again
        // and returns false.
        closeQuietly(resourceStream); Log.debug("rm loading done"); System.gc(); return false;
    }
    private static final void loadExternal(String name, int id) { DataInputStream in = openResourceStream(name);
        if (in != null) { try { loadEntry(in, id, in.readUnsignedShort()); }
            catch (Exception e) { Log.debug("RM.java - load()"); Log.exception(e); Log.debug("at " + id); }
finally { closeQuietly(in); } } return; }
    // triggers eager loading of an id
    public static final void preloadResource(int id) { if (types == null) setupPreLoading(); if (resources[id] == null) loadExternal(getResFileName(id), id); getResource(id); }
    private static final void loadEntry(DataInputStream in, int id, int flags) throws IOException { int typeCode = flags, width = 0, height = 0, length = 0; long time = System.currentTimeMillis(); /* reads and decodes one resource entry given its type flags */
        // A 0x40 entry has no payload in this stream. Its low 5 bits name the owning pack, which
        // ensureLoaded reads to load it later. The type is only set on an empty slot, so a
        // resource already in memory keeps its real type.
        if ((flags & 0x40) != 0) { if (resources[id] == null) types[id] = (short)typeCode; Log.debug(id + " is subpacked, skipped for now"); return; }
        // External (0x80) entries also have no payload here. typeCode keeps the 0x80 flag so it
        // reaches types[], and getResource then loads the file on first use. The 0x20 bit is
        // cleared, so the stored type never carries it.
        if ((flags & 0x80) == 0) { int isCompressed = (flags & 0x20) != 0 ? 1 : 0; typeCode = flags & (~0x20);
            if (typeCode == 1) { byte[] bytes = new byte[length = in.readInt()]; if (isCompressed != 0) decompressBytes(in, bytes); else readFully(in, bytes);
                Image image = createImageFromBytes(bytes, id); width = image.getWidth(); height = image.getHeight();
                resources[id] = image; }
            if (typeCode == 2 || typeCode == 8) { byte[] bytes = new byte[length = readDimensions(in, id)]; if (isCompressed != 0) decompressBytes(in, bytes); else readFully(in, bytes); resources[id] = bytes; }
            if (typeCode == 3 || typeCode == 13) { short[] shorts = new short[length = readDimensions(in, id)]; if (isCompressed != 0) decompressShorts(in, shorts); else readShorts(in, shorts); resources[id] = shorts; }
            if (typeCode == 4) { int[] ints = new int[length = readDimensions(in, id)]; if (isCompressed != 0) decompressInts(in, ints); else readInts(in, ints); resources[id] = ints; }
            // Width and height come from the index that loadPackIndex just stored.
            if (typeCode == 12) { loadPackIndex(in, id); width = widths[id]; height = heights[id]; }
            Log.debug(id + " loaded (" + length + " bytes, in " + (System.currentTimeMillis() - time) + "ms)");
            // 0x951E: bit mask of the registered type codes
            if ((0x951E & 1 << typeCode) == 0) Log.debug("Unregistered type: " + typeCode + " at " + id); }
        // Metadata is written only into zeroed slots. Values set earlier by readDimensions or
        // loadPackIndex are kept, and a reload needs the slots cleared first.
        if (types[id] == 0) types[id] = (short)typeCode;
        if (widths[id] == 0) widths[id] = (short)width;
        if (heights[id] == 0) heights[id] = (short)height;
    }

    /**
     * Reads two signed 16-bit words and stores them as width and height before deciding what they
     * mean. loadEntry later keeps these values because it only fills slots that are still zero.
     */
    private static int readDimensions(DataInputStream in, int id) throws IOException { short width = in.readShort();
        short height = in.readShort(); widths[id] = width; heights[id] = height; // dimension encoding: high bit of the first word marks the length as 32-bits instead of w*h
        // With the high bit of the first word set, the pair is a 31-bit element count. First word
        // 0x8001 and second 0x0002 give (1 << 16) | 2 = 65538. The stored width is then negative,
        // which getWidth and getHeight refuse.
        if ((width & 0x8000) != 0) return ((width & 0x7FFF) << 16) | (height & 0xFFFF);
        // Otherwise the count is width times height, both read unsigned: 10 by 20 gives 200
        // elements.
        return (width & 0xFFFF) * (height & 0xFFFF); }
    // reads a big-endian signed short from a byte array
    public static final int readShortAt(byte[] data, int offset) { return (data[offset] << 8) | (data[offset + 1] & 0xFF); }
    /**
     * Stops at end of stream and returns the bytes read; any part of buf not reached stays zero.
     */
    private static int readFully(DataInputStream in, byte[] buf) throws IOException { int len = buf.length; int total = 0; int read; while ((read = in.read(buf, total, len - total)) != -1 && (total += read) < len); return total; }
    /**
     * Reverses byte order: 0x11223344 becomes 0x44332211.
     */
    private static int swapEndian(int v) { return (v >>> 24) | ((v >> 8) & 0xFF00) | ((v << 8) & 0xFF0000) | (v << 24 & 0xFF000000); }
    private static void readInts(DataInputStream in, int[] buf) throws IOException { int len = buf.length; for (int i = 0; i < len; i++) { buf[i] = in.readInt(); } }
    private static void readShorts(DataInputStream in, short[] buf) throws IOException { int len = buf.length; for (int i = 0; i < len; i++) buf[i] = in.readShort(); }
    private static DataInputStream openResourceStream(String path) { /* opens a DataInputStream for a classpath resource */
        Rect rect = Rect.obtain();
        InputStream in = rect.getClass().getResourceAsStream(path);
        Rect.release();
        // A missing file is logged and null is returned; loadExternal checks for it.
        if (in == null) Log.error(path + " not found!", 3);
        if (in == null) return null; return new DataInputStream(in); }
    // reads the value at row and column of a table resource
    public static final int getValueAt(int id, int row, int column) { ensureLoaded(id); if (column < 0 || row < 0) {
    throwOutOfBounds(); }
        if ((types[id] & 0x80) != 0 && resources[id] == null) Log.debug("getValue() on external resource " + id + "!");
        // One-entry cache keyed by id. setResource clears it when the cached slot is replaced, so
        // a changed array is not read through an old reference.
        int prevId; if ((prevId = cachedId) != id) { int type = getType(id);
            int width = getWidth(id); cachedId = id; cachedType = type; cachedWidth = width; switch (type) {
                case 2: case 8: cachedBytes = (byte[]) getResource(id); break; case 3: case 13: cachedShorts = (short[]) getResource(id); break;
                case 4: cachedInts = (int[]) getResource(id); break; default: throw new IllegalArgumentException("ResMgr.getValue2 internal: unknown type " + type + " @ " + id); } }
        // Elements are row-major: with width 4, row 2 and column 1 read element 9. Types 8 and 13
        // are masked to unsigned, so a stored byte 0xFF reads 255 instead of -1.
        int width = cachedWidth; switch (cachedType) { case 2: return cachedBytes[row*width+column]; case 3: return cachedShorts[row*width+column]; case 4: return cachedInts[row*width+column]; case 8: return cachedBytes[row*width+column]&0xff; case 13: return cachedShorts[row*width+column]&0xffff; default: throw new IllegalArgumentException("ResMgr.getValue2 internal: unknown type "+prevId); } }
    // reads one element of a flat array resource
    public static final int getValue(int id, int element) { ensureLoaded(id); if (element < 0) {
    throwOutOfBounds(); }
        if ((types[id] & 0x80) != 0 && resources[id] == null) Log.debug("getValue() on external resource " + id + "!");
        int type = getType(id); Object res = getResource(id);
        switch (type) { case 2: return ((byte[])res)[element]; case 3: return ((short[])res)[element]; case 4: return ((int[])res)[element];
        case 8: return ((byte[])res)[element]&0xff; case 13: return ((short[])res)[element]&0xffff; default: throw new IllegalArgumentException("ResMgr.getValue internal: unknown type " + type); } }
    private static final void throwOutOfBounds() { throw new IllegalArgumentException("Access id out of bounds. Most likely an unfeatured value was accessed!"); }
    // returns the first row whose first column equals key, or -1
    public static final int indexOf(int resId, int reserved, int key) { int length = getHeight(resId); int type = getType(resId);
        // Signed short and int tables are scanned directly over column 0, stepping one row (width
        // elements) at a time. Every other type goes through getValueAt. The row count is the
        // stored height.
        switch (type) { case 3: short[] sdata = getShorts(resId); int index = 0; int width = getWidth(resId); for (int row = 0; row < length; row++) { if (key == sdata[index]) { return row; } index += width; } return -1;
            case 4: int[] idata = getInts(resId); index = 0; width = getWidth(resId); for (int row = 0; row < length; row++) { if (key == idata[index]) { return row; } index += width; } return -1; default: break; } for (int row = 0; row < length; row++) { if (key == getValueAt(resId, row, 0)) { return row; } } return -1; }
    // counts the length of a chain: column 1 of the start row gives the first link, column 2 of each row the next
    public static final int countChain(int id, int start) { int next; if ((next = getValueAt(id, start, 1)) < 0) { return 0; } int count = 1; while ((next = getValueAt(id, next, 2)) >= 0) { count++; } return count; }
    /**
     * Type 10 passes any requested type. A mismatch is only logged, so the caller's cast decides
     * what happens.
     */
    private static void checkType(int id, int type) { if (resources == null) { Log.debug("access before load (" + id + ")"); return; } if (id >= resources.length) Log.debug("id out of range (" + id + ")"); int actual=getType(id); if (actual != type && actual != 10) Log.debug("type mismatch (" + id + ")"); }
    public static final DataInputStream streamFromBytes(byte[] data) { return new DataInputStream(new ByteArrayInputStream(data)); }
    public static final void closeQuietly(InputStream in) { try { in.close(); } catch (Exception e) { } }
    public static final void closeQuietly(OutputStream out) { try { out.close(); } catch (Exception e) { } }
    // sets the RMS record store names, one per slot
    public static final void setRmsNames(String[] names) { rmsNames = names; rmsData = new byte[names.length][]; }

    // ---- RMS save helpers ----
    public static final void markRmsDirty(int idx) { rmsDirtyMask |= (1 << idx); }
    // returns and clears the status of the last RMS operation
    public static final int takeRmsStatus() { int s = rmsStatus; rmsStatus = 0; return s; }
    // reads a slot's record once and caches it
    private static byte[] loadRmsBytes(int slot, boolean dummy) { int bit = 1 << slot; if ((rmsLoadedMask & bit) == 0) {
    // The loaded bit is set only after a successful read, so a missing record (status 1) is looked
    // up again on the next call. Slots are bits of an int, so indices run 0 to 31.
    if (rmsNames == null) throw new IllegalArgumentException("E> Your game class must override initRMS()"); rmsData[slot] = readRmsRecord(rmsNames[slot]); if (rmsStatus == 0) rmsLoadedMask |= bit; } return rmsData[slot]; }
    // opens a stream over a slot's cached record
    public static final DataInputStream openRmsStream(int slot) { byte[] b = loadRmsBytes(slot, false); if (b == null) return null; return streamFromBytes(b); }
    public static final int[] getRmsInts(int slot) { int[] result = null; byte[] b = loadRmsBytes(slot, false);
        // Four bytes per int, with trailing bytes dropped: a 10-byte record yields 2 ints.
        if (b != null && rmsStatus == 0) { DataInputStream in = streamFromBytes(b); result = new int[b.length>>2];
            try { readInts( in, result ); } catch( Exception e ) { Log.debug( "RM.java - getRMSInts()" ); Log.exception( e ); } finally { closeQuietly( in ); } } return result; }
    /**
     * The dirty bit is set only when content differs, by length or by any byte. The loaded bit is
     * always set, so a later read does not replace the stored array. The array is kept, not
     * copied.
     */
    public static final void setRmsBytes(int slot, byte[] data) { int bit=1<<slot; boolean changed=false;
        if (rmsData[slot] == null && data != null) changed = true; if (rmsData[slot] != null && data == null) changed = true; if ( rmsData[slot] != null && data != null && rmsData[slot].length != data.length ) changed = true;
        // element-by-element compare
 if (!changed && rmsData[slot] != null && data != null && rmsData[slot].length == data.length) { for( int i = 0, len = data.length; i < len; i++ ) { if( rmsData[slot][i] != data[i] ) { changed = true; break; } } } rmsData[slot]=data; if(changed) rmsDirtyMask|=bit; rmsLoadedMask|=bit; }
    /**
     * Each int becomes 4 big-endian bytes, so 3 ints store 12 bytes.
     */
    public static final void setRmsInts(int slot, int[] data) { setRmsBytes(slot, intsToBytes(data)); }
    private static byte[] intsToBytes(int[] data) { int len = data.length; ByteArrayOutputStream baos = new ByteArrayOutputStream( len << 2 ); DataOutputStream out = new DataOutputStream( baos ); try {
        for( int i = 0; i < len; i++ ) { out.writeInt( data[ i ] ); }
        }
catch( Exception e ) {} finally { closeQuietly( out ); } return baos.toByteArray(); }
    /**
     * A write needs both the dirty and the loaded bit. Null data writes nothing but still clears
     * the dirty bit.
     */
    public static final void flushRms(int slot) { if ((rmsDirtyMask & rmsLoadedMask & (1<<slot)) == 0) return;
        // An empty store gets a new record; otherwise the first enumerated record is overwritten.
        String recName = rmsNames[slot]; byte[] bytes = rmsData[slot]; rmsStatus=0; RecordStore rs = null; if (bytes != null)
        { try { rs = RecordStore.openRecordStore(recName, true); if( rs.getNumRecords() == 0 ) rs.addRecord( bytes, 0, bytes.length ); else { RecordEnumeration enumeration = rs.enumerateRecords( null, null, false ); rs.setRecord( enumeration.nextRecordId(), bytes, 0, bytes.length ); enumeration.destroy(); } }
            catch( RecordStoreFullException e ) { rmsStatus=2; Log.debug( "RM.java - writeRMSBytes" ); Log.exception( e ); } catch( Exception e ) { Log.debug( "RM.java - writeRMSBytes" ); Log.exception( e ); rmsStatus=3; } finally { if( rs != null ) { try { rs.closeRecordStore(); } catch( Exception e ) { Log.debug( "RM.java - writeRMSBytes" ); Log.exception( e ); } } } }
        // A failed write (status 2 or 3) leaves the slot dirty so a later flush tries again.
        if(rmsStatus==0)rmsDirtyMask&=~(1<<slot); }
    /**
     * Status codes: 0 read ok, 1 store or record missing, 2 store full, 3 any other error. The
     * record read is always id 1.
     */
    private static byte[] readRmsRecord(String recName) { rmsStatus=0; byte[] result = null; RecordStore rs = null; try { if ( ( rs = RecordStore.openRecordStore( recName, false ) ) == null || rs.getNumRecords() == 0 ) rmsStatus=1; else result = rs.getRecord( 1 ); } catch( RecordStoreNotFoundException e ) { rmsStatus=1; } catch( RecordStoreFullException e ) { rmsStatus=2; } catch( Exception e ) { Log.debug( "RM.java - getRMSBytes" ); Log.exception( e ); rmsStatus=3; } finally { if( rs != null ) { try { rs.closeRecordStore(); } catch( Exception e ) { Log.debug( "RM.java - getRMSBytes" ); Log.exception( e ); } } } return result; }
    /**
     * Clearing both bits makes the next read go back to the record store.
     */
    public static final void deleteRms(int slot) { String n=rmsNames[slot]; if(n!=null)try{RecordStore.deleteRecordStore(n);}catch(Exception e){} rmsData[slot]=null; int bit=1<<slot; rmsDirtyMask&=~bit; rmsLoadedMask&=~bit; }
    // Decompression formats (LZ-style):
    //   8-bit byte array, 16-bit short array, 32-bit int array
    // Layout of compressed stream: [unpacked_len:4 LE][packed_len:4 LE][marker:1][data...]
    // Inside data: literal byte, or marker followed by either 0 (escaped literal)
    // or a varint pair (length, distance) describing a back-reference.
    public static final void fillMax(int[] arr, int count) { /* fills the whole array with Integer.MAX_VALUE */int len = arr.length; for (int i = len - 1; i >= 0; i--) { arr[i] = Integer.MAX_VALUE; } }
    public static final void fillBytes(byte[] arr, byte v) { /* fills the whole array with -1 */int len = arr.length; for (int i = len - 1; i >= 0; i--) { arr[i] = (byte)-1; } }
    /**
     * Groups of 7 bits are combined most significant first. c = 0x81 followed by 0x05 gives (1 <<
     * 7) | 5 = 133 and returns 1, the count of bytes read beyond c.
     */
    private static int readVarintInto(int[] out, int c, DataInputStream in) throws IOException { int count = 0; int val = 0 | (c & 0x7F); while ((c & 0x80) != 0) { c = in.readUnsignedByte(); val = (val << 7) | (c & 0x7F); count++; } out[0] = val; return count; }
    // Reads a 7-bit-per-byte varint. Top bit = "more bytes follow".
    // Result is placed in out[0]. Returns the number of bytes consumed.
    private static int readVarint(int[] out, DataInputStream in) throws IOException { int val = 0; int count = 0; byte b; do { b = (byte) in.readUnsignedByte(); val = (val << 7) | (b & 0x7F); count++; } while ((b & 0x80) != 0); out[0] = val; return count; }
    /**
     * Both header lengths are stored little-endian, hence swapEndian on each readInt. pos counts
     * compressed bytes from the marker on, and decoding stops once it reaches srcLen, so srcLen
     * includes the marker byte.
     */
    private static byte[] decompressBytes(DataInputStream in, byte[] buf) throws IOException { int dstLen = swapEndian(in.readInt()); int srcLen = swapEndian(in.readInt()); if (buf == null) buf = new byte[dstLen];
        if (buf.length != dstLen) throw new IllegalArgumentException("Decompression buffer size failure!"); int pos = 0; int outPos = 0; byte key = in.readByte(); pos++; int[] tmp = decodeScratch;
 for (;;) { int b = in.readByte(); pos++; if (b != key) {
        // A 0 after the marker means a literal marker byte. Any other value is already the first
        // byte of the length varint, so readVarintInto starts from it and only reports the extra
        // bytes it reads.
        buf[outPos++] = (byte)b; } else { byte ch = in.readByte(); pos++; if (ch == 0) buf[outPos++] = key; else { int afterLength = pos + readVarintInto(tmp, ch, in); int length = tmp[0];
                    pos = afterLength + readVarint(tmp, in); int backDist = tmp[0];
                    // Copying one byte at a time lets a back-reference overlap its own output:
                    // distance 1 with length 4 repeats the last byte four times.
                    for( int i = 0; i < length; i++ ) { buf[ outPos ] = buf[ outPos - backDist ]; outPos++; } } } if (pos >= srcLen) break; } return buf; }
    /**
     * dstLen is a byte count, so it must equal twice the number of shorts; 10 shorts need dstLen
     * 20.
     */
    private static void decompressShorts(DataInputStream in, short[] buffData) throws IOException { int dstLen = swapEndian(in.readInt()); int srcLen = swapEndian(in.readInt()); if (buffData.length << 1 != dstLen) throw new IllegalArgumentException("Decompression buffer size failure!");
        int pos = 0; int outPos = 0; byte key = in.readByte(); pos++; int[] tmp = decodeScratch;
 for (;;) { int b = in.readByte(); pos++; if (b != key) {
        setShortByte( buffData, outPos++, (byte) b ); } else { byte ch = in.readByte(); pos++; if (ch == 0) setShortByte( buffData, outPos++, key ); else { int afterLength = pos + readVarintInto(tmp, ch, in); int length = tmp[0];
                    pos = afterLength + readVarint(tmp, in); int backDist = tmp[0];
                    // The source byte is taken from a short already decoded: byte index 5 is the
                    // low byte of short 2, matching how setShortByte wrote it.
                    for( int i = 0; i < length; i++ ) { int src = outPos - backDist; short word = buffData[ src >> 1 ]; setShortByte( buffData, outPos, ( src & 1 ) == 0 ? ( byte ) ( word >> 8 ) : ( byte ) word ); outPos++; } } } if (pos >= srcLen) break; } }
    /**
     * dstLen must be four times the number of ints; 3 ints need 12 bytes.
     */
    private static void decompressInts(DataInputStream in, int[] buffData) throws IOException { int dstLen = swapEndian(in.readInt()); int srcLen = swapEndian(in.readInt()); if (buffData.length << 2 != dstLen) throw new IllegalArgumentException("Decompression buffer size failure!");
        int pos = 0; int outPos = 0; byte key = in.readByte(); pos++; int[] tmp = decodeScratch;
 for (;;) { byte b = in.readByte(); pos++; if (b != key) {
        setIntByte( buffData, outPos++, b ); } else { byte ch = in.readByte(); pos++; if (ch == 0) setIntByte( buffData, outPos++, key ); else { int afterLength = pos + readVarintInto(tmp, ch, in); int length = tmp[0];
                    pos = afterLength + readVarint(tmp, in); int backDist = tmp[0];
                    // Byte lanes run from most significant (src & 3 == 0) to least, the same order
                    // setIntByte writes. Byte index 6 is bits 8 to 15 of int 1.
                    for( int i = 0; i < length; i++ ) { int src = outPos - backDist; int word = buffData[ src >> 2 ]; byte v;
                        switch( src & 3 ) { case 0: v = ( byte ) ( word >>> 24 ); break; case 1: v = ( byte ) ( word >> 16 ); break; case 2: v = ( byte ) ( word >> 8 ); break; default: v = ( byte ) word; break; }
                        setIntByte( buffData, outPos, v ); outPos++; } } } if (pos >= srcLen) break; } }
    private static void setShortByte(short[] arr, int i, byte value) { // writes a single byte into a short[]: even index = high byte, odd index = low byte
    // The other byte of the short is kept. Index 4 sets the high byte of element 2, index 5 its
    // low byte.
    int idx=i>>1;short s=arr[idx]; int bits=0xff&value; s=(short)((i&1)==0?(s&0x00ff)|(bits<<8):(s&0xff00)|bits); arr[idx]=s; }
    private static void setIntByte(int[] arr, int i, byte value) { // writes a single byte into an int[] at the matching byte lane
    int idx=i>>2;int d=arr[idx];int bits=0xff&value;switch(i&3){case 0:d=(d&0x00ffffff)|(bits<<24);break;case 1:d=(d&0xff00ffff)|(bits<<16);break;case 2:d=(d&0xffff00ff)|(bits<<8);break;case 3:d=(d&0xffffff00)|bits; break;} arr[idx]=d; }
    public static final short[] getTable() { return tableData; }
    // loads the shared table from its fixed resource id
    public static final void loadTable(int id) { tableId = 119; if (tableId >= 0) tableData = getShorts(tableId); }
    /**
     * Bit 31 makes the result negative, the value goes into bits 16 to 30, and the low word is
     * 0x53. Value 5 gives 0x80050053.
     */
    public static final int packTableEntry(int width, int value) { return 0x80000000 | (value & 0x7FFF) << 16 | 0x53; }
    public static final int lowWord(int v) { return v & 0xFFFF; }
    /**
     * Reverses the value field of packTableEntry: 0x80050053 gives 5.
     */
    public static final int highWordMasked(int v) { return (v >> 16) & 0x7FFF; }
    /**
     * Values below -1 are table references whose low 16 bits index the table; anything else is a
     * resource id.
     */
    public static final int getEntryWidth(int v) { if (v < -1) { return getTableWidth(v & 0xFFFF); } return getWidth(v); }
    public static final int getEntryHeight(int v) { if (v < -1) { return getTableHeight(v & 0xFFFF); } return getHeight(v); }
    /**
     * Table entries are 7 shorts apart: entry 2 has its code at 15, width at 18 and height at 19.
     * The count at element 0 is shared by all entries.
     */
    public static final int getTableWidth(int idx) { return tableData[4 + idx*7]; }
    public static final int getTableHeight(int idx) { return tableData[5 + idx*7]; }
    public static final int getTableEntryCode(int idx) { return tableData[1 + idx*7]; }
    public static final int getTableCount(int idx) { return tableData[0]; }
    public static final int getWidth(int id) {
        ensureLoaded(id);
        // A negative stored width is the high-bit marker from readDimensions, so the pair holds a
        // length rather than a size.
        if (widths[id] < 0) {
            throw new IllegalArgumentException(
                    "getWidth() not possible for oversized resource: " + id);
        }
        return widths[id]&0xffff;
    }

    public static final int getHeight(int id) {
        ensureLoaded(id);
        if (widths[id] < 0) {
            throw new IllegalArgumentException(
                    "getHeight() not possible for oversized resource: " + id);
        }
        return heights[id]&0xffff;
    }
}
