/*
 * Checks that the more-games choice sends the address from the JAD's Mg-server-goto line to the
 * host and that the game then ends. The test copies the built JAD with that line added, starts the
 * game from it and replaces the emulator's MicroEmulator with a proxy. The proxy records each
 * platformRequest argument and passes every other call on to the real host.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

public class MoreGamesTest {

	@Test
	public void moreGamesHandsTheJadAddressToTheHostAndEnds() throws Exception {
		FileWriter jad = new FileWriter("target/moregames.jad");
		jad.write(new String(Files.readAllBytes(Paths.get("target/program.jad")), "UTF-8"));
		jad.write("Mg-server-goto: http://games.example/more\n");
		jad.close();
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/moregames.jad", "core.Tinlet" });
		// the host, with its platform requests recorded instead of opening a browser
		final List requests = new ArrayList();
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The proxy goes in before the menu is reached, so the request made by the choice is
		// recorded; it returns false in place of opening a browser.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest")) {
							requests.add(args[0]);
							return Boolean.FALSE;
						}
						return method.invoke(host, args);
					}
				}));
		Emulator.waitFor("the game thread", new Emulator.Condition() {
			public boolean holds() { return GameThread.instance != null; }
		});
		OptionsTest.toMainMenu((GameApp) GameThread.instance);
		OptionsTest.choose(409);
		// The game thread clearing its instance shows that the game ended after the request.
		Emulator.waitFor("the game to end", new Emulator.Condition() {
			public boolean holds() { return GameThread.instance == null; }
		});
		assertEquals("[http://games.example/more]", requests.toString());
	}
}
