/*
 * Runs the program's jobs through its Swing windows: each test either starts MainClass.main or
 * builds MainUI on StandIn.PORT, then clicks buttons, opens popups and reads pins back from the
 * chip. MainUI's private fields (frame, chkbGpiosStatus, bridge, semSerial,
 * threadSerialInputMonitor) are reached by reflection. Components are found by walking the showing
 * windows, and effects that arrive later are awaited with waitFor. Chip state carries over from
 * test to test because one StandIn process serves the whole class. Any test that stores a window
 * in frame has it closed through its own listener and disposed afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ftdi.FT90x;
import com.ftdi.StandIn;
import com.ftdi.uart2gpio.ui.MainUI;
import com.ftdi.util.AppProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The program's jobs, run against the chip's stand-in under a display.
 */
public class MainUITest {
	/**
	 * The main window is found by this exact title, read from the ftdi.appname setting.
	 */
	private static final String TITLE = AppProperties.getProperties().getProperty("ftdi.appname");
	private MainUI ui;
	private JFrame frame;

	/**
	 * Started once before the first test and stopped after the last, so the pins keep whatever an
	 * earlier test left.
	 */
	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	@After
	public void closeWindow() throws Exception {
		// frame is set only by open() or by the start test, so tests that end with no window skip
		// this.
		if (frame != null) {
			close();
			frame.dispose();
		}
	}

	@Test
	public void startAsksForThePortAndOpensTheMainWindow() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Thread main = startMain();
			JDialog chooser = waitForChooser();
			JComboBox<?> ports = find(chooser, JComboBox.class, c -> true);
			// Swing components are changed on the event thread, and invokeAndWait lets the assert
			// below see the new selection.
			SwingUtilities.invokeAndWait(() -> ports.setSelectedItem(StandIn.PORT));
			assertEquals(StandIn.PORT, ports.getSelectedItem());
			click(find(chooser, JButton.class, b -> b.getText().equals("OK")));
			// The 10 s limit does not fail the test by itself; the asserts that follow do.
			main.join(10000);
		} finally {
			// Restored in finally so a failing step cannot leave later tests writing into the
			// buffer.
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains(AppProperties.getProperties().getProperty("ftdi.copyright")));
		frame = window(TITLE);
		assertNotNull(frame);
		assertTrue(frame.isShowing());
	}

	@Test
	public void cancelEndsWithNoWindow() throws Exception {
		Thread main = startMain();
		click(find(waitForChooser(), JButton.class, b -> b.getText().equals("Cancel")));
		main.join(10000);
		// Cancel must let main return instead of leaving it waiting.
		assertFalse(main.isAlive());
		assertNull(window(TITLE));
	}

	@Test
	public void setUpResetsTheChipAndDrivesEveryPinLow() throws Exception {
		// Leaves pin 48 an output on the chip before MainUI opens, so the checks below show that
		// setup undoes it.
		FT90x dirty = new FT90x(StandIn.PORT);
		dirty.dir(48, FT90x.DIRECTION.OUTPUT);
		dirty.close();
		// A port that is gone by the time it is opened, as when the device is unplugged.
		assertThrows(RuntimeException.class, () -> new MainUI(TITLE, "/dev/ttyUSB90"));
		assertNull(window(TITLE));

		open();
		// One box per pin, indexes 0 to 66, as many as the chip has GPIOs.
		assertEquals(67, boxes().length);
		for (int i = 0; i < 67; ++i) {
			// Only pins 48 and 49 have their boxes disabled.
			assertEquals(i != 48 && i != 49, boxes()[i].isEnabled());
			// With pull-ups on, only an output driven low reads low; reserved pins are left to
			// the reset, which makes them inputs.
			bridge().pullups(i, true);
			assertEquals(i == 48 || i == 49, chip(i));
			// Turns the pull-ups back off so the pin is left as setup made it.
			bridge().pullups(i, false);
		}
	}

	@Test
	public void clickingABoxDrivesThePin() throws Exception {
		open();
		// The first click selects the box and drives pin 5 high; the second drives it low.
		click(boxes()[5]);
		assertTrue(boxes()[5].isSelected());
		assertTrue(chip(5));
		click(boxes()[5]);
		assertFalse(boxes()[5].isSelected());
		assertFalse(chip(5));
	}

	@Test
	public void popupConfiguresThePin() throws Exception {
		open();
		JCheckBox box = boxes()[7];
		click(box);
		// The popup's first item names the pin as getPinFunction does, "GPIO" followed by 7.
		assertEquals("GPIO7", popupItem(box, "GPIO7").getText());
		click(popupItem(box, "Input"));
		assertFalse(box.isEnabled());
		// An input reads its pull-ups, which are off, so the pin reads 0.
		assertFalse(chip(7));
		click(popupItem(box, "Pull-ups"));
		assertTrue(chip(7));
		click(popupItem(box, "Pull-ups"));
		assertFalse(chip(7));
		// Pull-ups are left on so the next step shows an output driven low reading 0 despite them.
		click(popupItem(box, "Pull-ups"));
		// Back to output drives the pin low, which reads low even with pull-ups on.
		click(popupItem(box, "Output"));
		assertTrue(box.isEnabled());
		assertFalse(box.isSelected());
		assertFalse(chip(7));
	}

	@Test
	public void pollerShowsInputsAtTheChosenRate() throws Exception {
		open();
		// The frame's first showing combo box is the polling rate.
		JComboBox<?> rate = find(frame, JComboBox.class, c -> true);
		JCheckBox box = boxes()[7];
		SwingUtilities.invokeAndWait(() -> rate.setSelectedItem("5 ms"));
		click(popupItem(box, "Input"));
		click(popupItem(box, "Pull-ups"));
		// With pull-ups on, input 7 reads 1, and the poller has 2 s to select the box.
		waitFor(() -> box.isSelected(), 2000);
		click(popupItem(box, "Pull-ups"));
		waitFor(() -> !box.isSelected(), 2000);

		SwingUtilities.invokeAndWait(() -> rate.setSelectedItem("5000 ms"));
		// Gives the poller time to take up the 5000 ms rate before the pin changes.
		Thread.sleep(300);
		click(popupItem(box, "Pull-ups"));
		Thread.sleep(1500);
		// After 1.5 s, well under the 5000 ms period, the box must still show the old level.
		assertFalse(box.isSelected());
	}

	@Test
	public void consoleShowsTheTrafficAndClears() throws Exception {
		open();
		JTextArea console = find(frame, JTextArea.class, t -> true);
		JButton clear = find(frame, JButton.class, b -> b.getText().equals("Clear"));
		// Empties the console so it holds only the traffic from the click below.
		click(clear);
		click(boxes()[3]);
		// Echo is off, so nothing comes back.
		Thread.sleep(200);
		// The command is letter, pin and CR LF: "H" + "3" + "\r\n".
		assertEquals("H3\r\n", console.getText());
		click(clear);
		assertEquals("", console.getText());
		assertTrue(chip(3));
		// The answer shows too.
		assertTrue(console.getText().contains("1"));
	}

	@Test
	public void closingStopsThePollerAndFreesThePort() throws Exception {
		open();
		// Taken before closing, since closing should end this thread.
		Thread poller = (Thread) field(ui, "threadSerialInputMonitor");
		assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
		// Closes through the window's listener rather than a real close event, which would exit
		// the JVM under EXIT_ON_CLOSE.
		close();
		assertFalse(poller.isAlive());

		// Opening the same port again and reading a pin shows the window let go of it.
		FT90x again = new FT90x(StandIn.PORT);
		again.echo(false);
		again.dir(3, FT90x.DIRECTION.OUTPUT);
		again.set(3, true);
		assertTrue(again.get(3));
		again.close();
	}

	@Test
	public void scriptSendsItsGoodLinesOnly() throws Exception {
		open();
		JTextArea console = find(frame, JTextArea.class, t -> true);
		click(find(frame, JButton.class, b -> b.getText().equals("Clear")));

		JFrame script = openScript();
		click(find(script, JButton.class, b -> b.getText().equals("Cancel")));
		Thread.sleep(300);
		// Cancel sends nothing, so the console stays empty.
		assertEquals("", console.getText());

		// The title bar's close button acts as Cancel.
		JFrame closed = openScript();
		SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		// Waits until no thread is still inside ScriptUI's getText, so the closed window is done
		// with before the next one opens.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
			.noneMatch(f -> f.getClassName().endsWith("ScriptUI") && f.getMethodName().equals("getText")), 2000);

		script = openScript();
		JTextPane text = find(script, JTextPane.class, t -> true);
		SwingUtilities.invokeAndWait(() -> text.setText("O5\nH5\nI7\nP7\n#\nX3\nH48\nL\n"));
		click(find(script, JButton.class, b -> b.getText().equals("Send")));
		// The four good lines are four characters each with CR LF, 4 × 4 = 16.
		waitFor(() -> console.getText().length() >= 16, 2000);

		assertTrue(console.getText().startsWith("O5\r\nH5\r\nI7\r\nP7\r\n"));
		assertTrue(boxes()[5].isSelected());
		// I7 made pin 7 an input, which disables its box.
		assertFalse(boxes()[7].isEnabled());
		assertFalse(boxes()[48].isSelected());
		assertTrue(chip(5));
		// P7 turned on the pull-ups of input 7, so it reads 1.
		assertTrue(chip(7));
		String sent = console.getText();
		// Reset, an unknown letter, reserved pin 48 and a line with no pin are all kept back.
		assertFalse(sent.contains("#") || sent.contains("X") || sent.contains("48") || sent.contains("L"));
	}

	private Thread startMain() {
		Thread main = new Thread(() -> MainClass.main(new String[0]));
		main.start();
		return main;
	}

	private JDialog waitForChooser() throws Exception {
		// MainClass.main runs on its own thread, so the chooser can take up to 10 s to show.
		waitFor(() -> showing(JDialog.class) != null, 10000);
		return showing(JDialog.class);
	}

	private JFrame window(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle()))
				return (JFrame) w;
		return null;
	}

	private JFrame openScript() throws Exception {
		click(find(frame, JButton.class, b -> b.getText().equals("Script...")));
		waitFor(() -> window("Script Console") != null, 5000);
		return window("Script Console");
	}

	private void open() throws Exception {
		ui = new MainUI(TITLE, StandIn.PORT);
		frame = (JFrame) field(ui, "frame");
	}

	private void close() throws Exception {
		// Calls only the program's own window listener, passing null since no event is needed.
		for (WindowListener l : frame.getWindowListeners())
			if (l.getClass().getName().endsWith("UIWindowListener"))
				l.windowClosing(null);
	}

	private JCheckBox[] boxes() throws Exception {
		return (JCheckBox[]) field(ui, "chkbGpiosStatus");
	}

	private FT90x bridge() throws Exception {
		return (FT90x) field(ui, "bridge");
	}

	/**
	 * Reads a pin on the chip, taking the window's serial lock as the program does.
	 */
	private boolean chip(int pin) throws Exception {
		Semaphore sem = (Semaphore) field(ui, "semSerial");
		// get clears the input and then reads lines, so without the lock the poller's traffic
		// could take or spoil this answer.
		sem.acquire();
		try {
			return bridge().get(pin);
		} finally {
			sem.release();
		}
	}

	/**
	 * Right-clicks the box and returns the item of its popup that has the text.
	 */
	private JMenuItem popupItem(JCheckBox box, String text) throws Exception {
		// A right-button press marked as a popup trigger at (5, 5) opens the box's popup.
		SwingUtilities.invokeAndWait(() -> box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_PRESSED,
			System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		// Searches every window, since the popup is not part of the box's own component tree.
		return showing(JMenuItem.class, m -> text.equals(m.getText()));
	}

	private static void click(AbstractButton b) throws Exception {
		// invokeAndWait returns only after the click's handlers have run on the event thread.
		SwingUtilities.invokeAndWait(() -> b.doClick(0));
	}

	private static void waitFor(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// Checked before each sleep, so a 2000 ms wait polls about 100 times, once every 20
			// ms, before failing.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		// Looks only in the object's own class, not in its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static <T extends Component> T showing(Class<T> type) {
		return showing(type, c -> true);
	}

	private static <T extends Component> T showing(Class<T> type, Predicate<T> p) {
		for (Window w : Window.getWindows()) {
			T c = find(w, type, p);
			if (c != null)
				return c;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> p) {
		// Depth-first, checking the container itself before its children, and matching only
		// components that are showing.
		if (type.isInstance(in) && in.isShowing() && p.test((T) in))
			return (T) in;
		for (Component c : in.getComponents()) {
			if (c instanceof Container) {
				T found = find((Container) c, type, p);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
