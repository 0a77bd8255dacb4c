package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

public class SecondStartTest {

	/** Starts a MIDlet as Emulator.start does, with record stores kept in files under user.home: they outlive the MIDlet. */
	private static void start(String midlet) {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/program.jad", midlet });
	}

	@Test
	public void aSecondStartAsksNoLanguage() throws Exception {
		// A fresh home for each run keeps file stores left by earlier runs out. It must be set
		// before the first start.
		System.setProperty("user.home", Files.createTempDirectory(new File("target").toPath(), "home").toString());
		// The Idle start opens record stores so the options can be written before the game itself
		// starts.
		start("unnamed.Emulator$Idle");
		// the options record a first run leaves on exit (StartupTest): 14 ints, sound off, language 1
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream options = new DataOutputStream(bytes);
		for (int i = 0; i < 14; i++) {
			// Int 2 is the language and is set to 1. Every other int is 0, sound included.
			options.writeInt(i == 2 ? 1 : 0);
		}
		RecordStore store = RecordStore.openRecordStore("GalagaX_opt", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();

		start("core.Tinlet");
		Emulator.waitFor("the question after the splash", new Emulator.Condition() {
			public boolean holds() {
				return GameThread.instance != null && ((GameApp) GameThread.instance).getState() >= 2;
			}
		});
		GameApp game = (GameApp) GameThread.instance;
		// With a language already saved, the game skips state 2. The German text shows language 1
		// was loaded from the record.
		assertEquals("the sound question, not the language", 3, game.getState());
		assertEquals(3, game.currentScreen);
		assertEquals("Ton einschalten?", Strings.getText(388));
	}
}
