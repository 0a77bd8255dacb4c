/*
 * Exercises ResourceManager on its own, with an idle MIDlet so no game runs. It loads the shipped
 * data, then decodes entries written as r<id>.bin files into target/test-classes, both plain and
 * LZ-compressed, and keeps int slots in record stores. External entries start with three shorts: a
 * kind, with 0x20 marking the compressed form, then a width and a height, as in 11 by 1 for 11
 * bytes. After that comes the data. The record store slots 0 and 1 map to the names set in
 * emulator.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceManagerTest {

	@BeforeClass
	public static void emulator() {
		Emulator.start("unnamed.Emulator$Idle");
		// Slot 0 uses test_a and slot 1 uses test_b, the names opened directly in the record store
		// test.
		ResourceManager.setRmsNames(new String[] { "test_a", "test_b" });
	}

	/** Writes r<id>.bin where the class path finds it, as the build step writes external entries. */
	private static void external(int id, byte[] entry) throws IOException {
		FileOutputStream out = new FileOutputStream(new File("target/test-classes/r" + id + ".bin"));
		out.write(entry);
		out.close();
	}

	/** The LZ block: little-endian sizes, marker 0xEE, "abc", a run of 6 back 3, an escaped marker, 'z'. */
	private static void compressedAbc(DataOutputStream d) throws IOException {
		// 11 is the decoded length, matching the 11 characters asserted. Both sizes are
		// little-endian, so reverseBytes undoes DataOutputStream's big-endian order.
		d.writeInt(Integer.reverseBytes(11));
		d.writeInt(Integer.reverseBytes(10));
		// The first byte declares 0xEE the marker, and "abc" are literals. 0xEE 6 3 copies 6 bytes
		// from 3 back, overlapping itself into "abcabc". 0xEE 0 emits a literal 0xEE, and then
		// comes 'z': 3+6+1+1 = 11 bytes.
		d.write(new byte[] { (byte) 0xEE, 'a', 'b', 'c', (byte) 0xEE, 6, 3, (byte) 0xEE, 0, 'z' });
	}

	@Test
	public void decodesEveryEntryTypeOfTheShippedDataAndOfExternalFiles() throws IOException {
		while (ResourceManager.loadNextStep());
		assertEquals(283, ResourceManager.getLoadedCount());
		assertTrue(ResourceManager.isBaseLoaded());
		assertEquals(1, ResourceManager.getType(159));
		assertTrue(ResourceManager.getImage(159).getWidth() > 0);
		assertEquals(248, ResourceManager.getBytes(33).length);
		assertEquals("external table", 7 * 84, ResourceManager.getShorts(119).length);
		assertEquals(7, ResourceManager.getWidth(119));
		assertEquals(84, ResourceManager.getHeight(119));
		assertEquals(25, ResourceManager.getHeight(269));
		assertEquals(4, ResourceManager.getType(269));
		// Table 269 holds at least one value above 16 bits, so it cannot come back as a short.
		assertTrue("a 32-bit colour", ResourceManager.getValueAt(269, 0, 5) > 0xFFFF);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(8);
		d.writeShort(2);
		d.writeShort(2);
		// 200 and 255 are written as signed bytes (-56 and -1), but must be returned as 200 and
		// 255.
		d.write(new byte[] { 1, (byte) 200, 3, (byte) 255 });
		external(288, bytes.toByteArray());
		ResourceManager.preloadResource(288);
		assertEquals("unsigned byte", 200, ResourceManager.getValueAt(288, 0, 1));
		assertEquals(255, ResourceManager.getValue(288, 3));

		bytes.reset();
		d.writeShort(13);
		d.writeShort(1);
		d.writeShort(2);
		// -2 is written as 0xFFFE and is expected back unsigned as 65534.
		d.writeShort(-2);
		d.writeShort(7);
		external(289, bytes.toByteArray());
		ResourceManager.preloadResource(289);
		assertEquals("unsigned short", 65534, ResourceManager.getValue(289, 0));
	}

	@Test
	public void decodesCompressedBytesShortsAndInts() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(2 | 0x20);
		d.writeShort(11);
		d.writeShort(1);
		compressedAbc(d);
		external(290, bytes.toByteArray());
		ResourceManager.preloadResource(290);
		assertEquals("abcabcabc\u00EEz", new String(ResourceManager.getBytes(290), "ISO-8859-1"));

		bytes.reset();
		d.writeShort(4 | 0x20);
		d.writeShort(1);
		d.writeShort(3);
		// 12 decoded bytes are three 4-byte ints.
		d.writeInt(Integer.reverseBytes(12));
		d.writeInt(Integer.reverseBytes(7));
		// int 0x01020304, then the same four bytes twice more through one back-reference of 8
		d.write(new byte[] { (byte) 0xEE, 1, 2, 3, 4, (byte) 0xEE, 8, 4 });
		external(291, bytes.toByteArray());
		ResourceManager.preloadResource(291);
		assertArrayEquals(new int[] { 0x01020304, 0x01020304, 0x01020304 }, ResourceManager.getInts(291));

		bytes.reset();
		d.writeShort(3 | 0x20);
		d.writeShort(1);
		d.writeShort(2);
		d.writeInt(Integer.reverseBytes(4));
		d.writeInt(Integer.reverseBytes(4));
		// 0xFF 0xFE plus a copy of 2 from 2 back gives FF FE FF FE. Unlike the uncompressed kind
		// 13 entry above, these read back as signed shorts, -2 twice.
		d.write(new byte[] { (byte) 0xEE, (byte) 0xFF, (byte) 0xFE, (byte) 0xEE, 2, 2 });
		external(292, bytes.toByteArray());
		ResourceManager.preloadResource(292);
		assertArrayEquals(new short[] { -2, -2 }, ResourceManager.getShorts(292));
	}

	@Test
	public void keepsSlotsInRecordStoresAndTellsWhenOneIsMissing() throws Exception {
		// A store that does not exist yet gives null and records status 1.
		assertNull(ResourceManager.getRmsInts(0));
		assertEquals("missing store", 1, ResourceManager.takeRmsStatus());
		// Reading the status clears it, so a second call gives 0.
		assertEquals(0, ResourceManager.takeRmsStatus());

		ResourceManager.setRmsInts(0, new int[] { 7, -1, 1 << 20 });
		ResourceManager.flushRms(0);
		RecordStore store = RecordStore.openRecordStore("test_a", false);
		// The record id is taken from an enumeration rather than assumed. 12 bytes means three
		// ints of 4 bytes each.
		assertEquals(12, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()).length);
		store.closeRecordStore();
		assertArrayEquals(new int[] { 7, -1, 1 << 20 }, ResourceManager.getRmsInts(0));

		store = RecordStore.openRecordStore("test_b", true);
		// Writes a big-endian int 5 straight into test_b, so openRmsStream is tested against data
		// that ResourceManager did not write.
		store.addRecord(new byte[] { 0, 0, 0, 5 }, 0, 4);
		store.closeRecordStore();
		assertEquals(5, ResourceManager.openRmsStream(1).readInt());
		ResourceManager.deleteRms(1);
		assertNull(ResourceManager.openRmsStream(1));
	}
}
