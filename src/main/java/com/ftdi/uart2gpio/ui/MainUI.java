/*
 * Builds a fixed-size Swing window that shows each GPIO pin of a serial-attached FT90x bridge as a
 * check box, along with a console of the serial traffic and controls for the polling rate and for
 * scripts. The constructor builds the widgets, puts the chip into a known state, registers the
 * serial listeners, starts a background thread that polls input pins, and then shows the window.
 * Check box clicks, popup menu choices, the poller and the script runner each take the one-permit
 * fair semaphore semSerial around their bridge calls, so their command sequences do not
 * interleave. The arrays bGpioIsInput and bGpioPullupsEnabled mirror each pin's settings and are
 * read by the poller and by the popup menus.
 */
package com.ftdi.uart2gpio.ui;

import com.ftdi.FT90x;
import com.ftdi.io.SerialPortListener;
import com.ftdi.swing.IconStore;
import com.ftdi.util.AppProperties;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.Semaphore;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

public class MainUI {
	
	/**
	 * Pins are indexed 0 to 66; this sizes every per-pin array and bounds the pin numbers a script
	 * may use.
	 */
	private static final int NUM_GPIOS = 67;
	/**
	 * With 9 rows set, GridLayout derives the column count as (67+9-1)/9 = 8, so eight rows are
	 * full and the ninth holds pins 64 to 66.
	 */
	private static final int GPIO_ROWS = 9;
	private static final int GPIO_COLS = 8;
	
	
	private static final String COPYRIGHT = AppProperties.getProperties().getProperty("ftdi.copyright");

	private final FT90x bridge;
	
	// Checkbox properties
	private boolean[] bGpioPullupsEnabled = new boolean[NUM_GPIOS];
	/**
	 * True marks a pin as input: its check box is disabled so it shows the yellow disabled icons,
	 * and the poller copies the pin's level into it on each pass.
	 */
	private boolean[] bGpioIsInput = new boolean[NUM_GPIOS];
	
	// These GPIOs/pins cannot be used
	private final static int[] IGNORE_GPIOS = {48,49};
	
	// Number of milliseconds to wait between polling the inputs
	private final static int[] UPDATE_SPEEDS_MS = {
		5,10,25,100,125,250,500,1000,2000,5000};
	/**
	 * Read by the poller before each sleep; the 5000 initial value is replaced by the default
	 * entry in initialize before the poller starts.
	 */
	private int iRxUpdateSpeedms = 5000;
	/**
	 * Index 5 selects 250 ms.
	 */
	private final static int UPDATE_SPEED_DEFAULT_IDX = 5;  // This must be an index into UPDATE_SPEEDS_MS
	
	private final static int MAX_SCROLLBACK_LINES = -1;

	private final String title;
	
	private final String port;
	private JFrame frame;
	private JCheckBox[] chkbGpiosStatus = new JCheckBox[NUM_GPIOS];
	private JComboBox<String> comboUpdateSpeed = new JComboBox<String>();
	
	// Icons
	private final Icon iconFtdi = IconStore.LoadIcon("/gfx/ftdiico.png");
	private final Icon iconOutputOn    = IconStore.LoadIcon("/gfx/on_green.png");
	private final Icon iconOutputOff   = IconStore.LoadIcon("/gfx/off_green.png");
	private final Icon iconInputOn     = IconStore.LoadIcon("/gfx/on_yellow.png");
	private final Icon iconInputOff    = IconStore.LoadIcon("/gfx/off_yellow.png");
	
	// Thread locking/syncing
	private final Semaphore semSerial = new Semaphore(1, true);  // FIFO semaphore for fairness
	/**
	 * Started only after initialize has created the check boxes this poller writes to and after
	 * bridge_init has configured the chip.
	 */
	private final Thread threadSerialInputMonitor = new Thread(new SerialInputMonitor());
	
	// Serial Port Console Stuff
	private final JTextArea taSerial = new JTextArea();
	
	
	
	public MainUI(String title, String port) {
		this.port = port;
		this.title = title;
		this.bridge = new FT90x(this.port);
		
		// Shared initialization
		this.initialize();
		// Runs after initialize, whose loop clears the bGpioIsInput entries that bridge_init reads
		// to choose each pin's direction.
		this.bridge_init(port);
		
		// Start the thread that monitors the inputs on the chip and updates the UI with GPIO status
		this.threadSerialInputMonitor.start();
		
		// Setup a window listener for the shutdown operation
		this.frame.addWindowListener(new UIWindowListener());
		// The close listener is attached before the window is shown, so a close from the first
		// moment stops the poller and closes the bridge.
		this.frame.setVisible(true);
		
	}
	
	
	private void initialize() {
		
		this.frame = new JFrame();
		this.frame.setResizable(false);
		this.frame.setTitle(this.title);
		this.frame.setBounds(0, 0, 505, 358);
		this.frame.setLocationRelativeTo(null);
		this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Null layout: every child below is placed with explicit setBounds inside this 505 by 358
		// frame, which is also made non-resizable so those positions hold.
		this.frame.getContentPane().setLayout(null);
		this.frame.setIconImage(((ImageIcon)iconFtdi).getImage());
		
		// Build the GPIO pin layer area of the UI
		/*
		 *  The GPIO panel is a grid layout panel holding one null-layout
		 *  panel per pin, each containing that pin's check box.
		 */
		JPanel panelGpio = new JPanel();
		panelGpio.setAlignmentX(Component.LEFT_ALIGNMENT);
		GridLayout gl_panelGpio = new GridLayout(GPIO_ROWS, GPIO_COLS);
		gl_panelGpio.setVgap(10);
		gl_panelGpio.setHgap(10);
		panelGpio.setLayout(gl_panelGpio);
		
		int gpio = 0;
		while(gpio < NUM_GPIOS)
		{
			bGpioPullupsEnabled[gpio] = false;
			bGpioIsInput[gpio] = false;
			
			// Make a container panel to hold this gpio/check box
			JPanel p = new JPanel();
			// A null layout keeps the check box at its fixed 60 by 16 bounds instead of stretching
			// it to fill the grid cell.
			p.setLayout(null);
			
			// Make the check box
			this.chkbGpiosStatus[gpio] = new JCheckBox(""+gpio);
			this.chkbGpiosStatus[gpio].setBounds(0, 0, 60, 16);
			this.chkbGpiosStatus[gpio].setFont(
				this.chkbGpiosStatus[gpio].getFont().deriveFont(
					this.chkbGpiosStatus[gpio].getFont().getStyle() | Font.BOLD,
					this.chkbGpiosStatus[gpio].getFont().getSize()+2.0F)
			);
			// Listed pins get no listeners, so they can be neither toggled nor configured from a
			// popup, and they are never polled because their bGpioIsInput entry stays false.
			if (gpioIsIgnored(gpio)) {
				this.chkbGpiosStatus[gpio].setIcon(iconOutputOff);
				this.chkbGpiosStatus[gpio].setSelectedIcon(iconOutputOff);
				this.chkbGpiosStatus[gpio].setEnabled(false);
			} else {
				// Green icons show an output's driven state while the box is enabled; the yellow
				// disabled icons show an input's level once the pin is made an input.
				this.chkbGpiosStatus[gpio].setIcon(iconOutputOff);
				this.chkbGpiosStatus[gpio].setSelectedIcon(iconOutputOn);
				this.chkbGpiosStatus[gpio].setDisabledIcon(iconInputOff);
				this.chkbGpiosStatus[gpio].setDisabledSelectedIcon(iconInputOn);
				this.chkbGpiosStatus[gpio].addActionListener(new GpioStatusCBActionListener(gpio));
				this.chkbGpiosStatus[gpio].addMouseListener(new GpioPopupClickListener(gpio));
				// Always false here because the flag was just cleared above, so every usable pin
				// starts enabled as an output.
				if (bGpioIsInput[gpio])
					this.chkbGpiosStatus[gpio].setEnabled(false);
			}
			p.add(this.chkbGpiosStatus[gpio]);
			
			panelGpio.add(p);
			++gpio;
		}
		
		// Set the size of the GPIO panel
		panelGpio.setBounds(5, 5, 400, 300);
		this.frame.getContentPane().add(panelGpio);
		
		
		
		// Build the Serial Port console stuff
		taSerial.setFont(UIManager.getFont("TextPane.font").deriveFont(UIManager.getFont("TextPane.font").getStyle(),UIManager.getFont("TextPane.font").getSize() + 2.0F));
		taSerial.setEditable(false);
		taSerial.setAutoscrolls(true);
		
		// Always scroll to newly appended text
		DefaultCaret caret = (DefaultCaret) taSerial.getCaret();
		// ALWAYS_UPDATE moves the caret on appends made from any thread, including the serial
		// listener, which keeps the newest console text in view.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		// Label saying what the port is
		JLabel lblSerialPort = new JLabel(this.port+":");
		lblSerialPort.setBounds(410, 3, 89, 12);
		lblSerialPort.setFont(lblSerialPort.getFont().deriveFont(lblSerialPort.getFont().getStyle() | Font.BOLD));
		this.frame.getContentPane().add(lblSerialPort);
		
		// Scroll pane with the text area
		JScrollPane sp = new JScrollPane(taSerial);
		sp.setBounds(410, 18, 89, 237);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		this.frame.getContentPane().add(sp);
		
		// Clear button
		JButton butSpClear = new JButton("Clear");
		butSpClear.setBounds(410, 255, 89, 25);
		butSpClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				taSerial.setText("");
			}
		});
		this.frame.getContentPane().add(butSpClear);
		
		// Script button
		JButton butSpScript = new JButton("Script...");
		butSpScript.setBounds(410, 280, 89, 25);
		butSpScript.addActionListener(new ScriptButtonActionListener());
		this.frame.getContentPane().add(butSpScript);
		
		// Copyright information;
		JLabel lblCopy = new JLabel(COPYRIGHT);
		lblCopy.setEnabled(false);
		lblCopy.setBounds(5, 310, 300, 18);
		this.frame.getContentPane().add(lblCopy);
		
		// Update rate selection
		for(int i : UPDATE_SPEEDS_MS)
			this.comboUpdateSpeed.addItem(""+i+" ms");
		this.comboUpdateSpeed.setBounds(410,305,89,25);
		this.comboUpdateSpeed.setSelectedIndex(UPDATE_SPEED_DEFAULT_IDX);
		// Set directly because the combo listener is added only afterwards and so does not fire
		// for this initial selection.
		this.iRxUpdateSpeedms = UPDATE_SPEEDS_MS[UPDATE_SPEED_DEFAULT_IDX];
		this.comboUpdateSpeed.addActionListener(new ComboUpdateSpeedActionListener());
		
		JLabel lblUpdateSpeed = new JLabel("Input Polling Rate");
		lblUpdateSpeed.setBounds(303,310,105,18);
		lblUpdateSpeed.setHorizontalAlignment(SwingConstants.RIGHT);
		this.frame.getContentPane().add(lblUpdateSpeed);
		this.frame.getContentPane().add(this.comboUpdateSpeed);
		
		
		
	}
	
	/**
	 * Linear scan of IGNORE_GPIOS; returns true only for the listed pins.
	 */
	private boolean gpioIsIgnored(int gpio) {
		for(int i : IGNORE_GPIOS)
			if (i == gpio)
				return true;
		return false;
	}
	
	/**
	 * Resets the chip and disables echo, then configures each usable pin from bGpioIsInput: inputs
	 * get only a direction, while outputs are also driven low, and each pin's commands are flushed
	 * before the next. No semaphore is taken because the poller has not started yet.
	 */
	private void bridge_init(String port) 
	{
		// Reset the chip and set the default functionality
		bridge.reset();  // Set default GPIO config
		bridge.echo(false);
		bridge.flush();
		for(int i=0; i<NUM_GPIOS; ++i) {
			if (!gpioIsIgnored(i))
				if (bGpioIsInput[i]) {
					bridge.dir(i, FT90x.DIRECTION.INPUT);
					bridge.flush();
				}
				else {
					bridge.dir(i,FT90x.DIRECTION.OUTPUT);
					bridge.set(i,false);
					bridge.flush();
				}
		}
		bridge.clear();
		try {
			Thread.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Setup the callback and transmit listeners
		SerialPortListener spl = new SerialPortMonitorUpdater();
		this.bridge.addSerialReceiveListener(spl);
		this.bridge.addSerialTransmitListener(spl);
		
	}
	
	class UIWindowListener implements WindowListener {
		public UIWindowListener() { }
		@Override
		public void windowActivated(WindowEvent e) {}
		@Override
		public void windowClosed(WindowEvent e) {}
		@Override
		public void windowClosing(WindowEvent e) {
			// JFrame runs window listeners before its EXIT_ON_CLOSE handling, so the poller is
			// interrupted and the bridge is closed before the process exits; join waits at most
			// 1000 ms for the poller to finish.
			threadSerialInputMonitor.interrupt();
			try {
				threadSerialInputMonitor.join(1000);
			} catch (InterruptedException e1) {
				return;
			}
			finally {
				// Placed in finally so the bridge is closed even when the join is interrupted and
				// the method returns early.
				bridge.close();
			}
		}
		@Override
		public void windowDeactivated(WindowEvent e) {}
		@Override
		public void windowDeiconified(WindowEvent e) {}
		@Override
		public void windowIconified(WindowEvent e) {}
		@Override
		public void windowOpened(WindowEvent e) {}
	}
	
	/**
	 * A new menu is built on each popup trigger, so its radio buttons and pull-up check reflect
	 * this pin's current flags.
	 */
	class GpioPopupMenu extends JPopupMenu {
		private JMenuItem itemGpioDesc;
		private JRadioButtonMenuItem itemrbGpioInput;
		private JRadioButtonMenuItem itemrbGpioOutput;
		private JCheckBoxMenuItem itemcbGpioPull;
		
		public GpioPopupMenu(int gpio) {
			// This disabled first item only labels the pin with the text from
			// FT90x.getPinFunction.
			itemGpioDesc = new JMenuItem(FT90x.getPinFunction(gpio));
			itemGpioDesc.setEnabled(false);
			
			itemcbGpioPull = new JCheckBoxMenuItem("Pull-ups"); 
			itemcbGpioPull.addActionListener(new GpioPopupMenuPullupsActionCommand(gpio));
			itemcbGpioPull.setSelected(bGpioPullupsEnabled[gpio]);

			itemrbGpioInput = new JRadioButtonMenuItem("Input");
			itemrbGpioInput.addActionListener(new GpioPopupMenuIOActionCommand(gpio, true));
			itemrbGpioInput.setSelected(bGpioIsInput[gpio]);
			
			itemrbGpioOutput = new JRadioButtonMenuItem("Output");
			itemrbGpioOutput.addActionListener(new GpioPopupMenuIOActionCommand(gpio, false));
			itemrbGpioOutput.setSelected(!bGpioIsInput[gpio]);
			
			// The group keeps Input and Output mutually exclusive within the menu.
			ButtonGroup bg1 = new ButtonGroup();
			bg1.add(itemrbGpioInput);
			bg1.add(itemrbGpioOutput);
			
			this.add(itemGpioDesc);
			this.addSeparator();
			this.add(itemrbGpioInput);
			this.add(itemrbGpioOutput);
			this.addSeparator();
			this.add(itemcbGpioPull);
		}
	}
	
	class GpioPopupMenuIOActionCommand implements ActionListener {
		final private int gpio;
		final private boolean isInput;
		
		public GpioPopupMenuIOActionCommand(int gpio, boolean isInput) {
			this.gpio = gpio;
			this.isInput = isInput;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Set the GPIO input/output state
			try {
				
				semSerial.acquire();
				// A command is sent only when the direction actually changes; choosing the pin's
				// current direction again sends nothing.
				if (isInput && !bGpioIsInput[gpio]) {
					bridge.dir(gpio, FT90x.DIRECTION.INPUT);
				}
				else if (!isInput && bGpioIsInput[gpio]) {
					// Switching to output also drives the pin low and unchecks its box, so the new
					// output starts low and matches its display.
					bridge.dir(gpio, FT90x.DIRECTION.OUTPUT);
					// Also unselect the hardware and GUI display
					bridge.set(gpio, false);
					chkbGpiosStatus[gpio].setSelected(false);
				}
				semSerial.release();
				
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Disable/enable the ability to toggle the GPIO status if
			// it is an input pin
			chkbGpiosStatus[gpio].setEnabled(!isInput);
			
			// Updated last; the poller begins or stops reading this pin on its next pass after the
			// flag changes.
			bGpioIsInput[gpio] = isInput;
		}
	}
	
	class GpioPopupMenuPullupsActionCommand implements ActionListener {
		final private int gpio;
		
		public GpioPopupMenuPullupsActionCommand(int gpio) {
			this.gpio = gpio;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			JCheckBoxMenuItem src = (JCheckBoxMenuItem) e.getSource();
			
			// Set the GPIO pullup state
			try {
				semSerial.acquire();
				// The menu item's new state is both sent to the chip and recorded below, so the
				// next popup for this pin shows it.
				bridge.pullups(gpio, src.isSelected());
				semSerial.release();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			bGpioPullupsEnabled[gpio] = src.isSelected();
			
		}
	}
	
	class GpioPopupClickListener extends MouseAdapter {
		final private int gpio;
		
		public GpioPopupClickListener(int gpio) {
			super();
			this.gpio = gpio;
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			// Both press and release are checked because platforms differ in which of the two
			// events is the popup trigger.
			if (e.isPopupTrigger()) {
				doPopup(e);
			}
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			if (e.isPopupTrigger()) {
				doPopup(e);
			}
		}
		private void doPopup(MouseEvent e) {
			GpioPopupMenu menu = new GpioPopupMenu(gpio);
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	class GpioStatusCBActionListener implements ActionListener {
		final private int gpio;
		
		public GpioStatusCBActionListener(int gpio) {
			this.gpio = gpio;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			JCheckBox src = (JCheckBox) e.getSource();
			try {
				semSerial.acquire();
				// Only enabled boxes, which are outputs, fire on user clicks; the box's new
				// selected state becomes the pin's level.
				bridge.set(gpio, src.isSelected());
				semSerial.release();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	class ComboUpdateSpeedActionListener implements ActionListener {
		public ComboUpdateSpeedActionListener() { }
		@Override
		public void actionPerformed(ActionEvent e) {
			JComboBox<String> src = (JComboBox<String>) e.getSource();
			// The poller reads the new rate only at its next sleep, so a change from 5000 ms to 5
			// ms can take up to 5 seconds to take effect.
			iRxUpdateSpeedms = UPDATE_SPEEDS_MS[src.getSelectedIndex()];
			System.out.println("Changing Input Update Rate to "+iRxUpdateSpeedms+" ms");
		}
	}
	
	
	/*
	 * Serial Port callback that updates the UI
	 */
	class SerialPortMonitorUpdater implements SerialPortListener {
		public SerialPortMonitorUpdater() {}
		@Override
		public void byteTransfered(byte c) {
			// Each byte is appended to the console as a single character.
			taSerial.append(Character.toString((char)c));
		}

		@Override
		public void onBreak() {}
		@Override
		public void onCTS() {}
		@Override
		public void onDSR() {}
		@Override
		public void onRing() {}
	}
	
	
	class SerialInputMonitor implements Runnable
	{
		/**
		 * Cleared only when the thread is interrupted; the inner loop also checks it so that a
		 * pass can stop early.
		 */
		private boolean keepgoing = true;
		
		public SerialInputMonitor() { }
		@Override
		public void run()
		{
			System.out.println("Serial Input Monitor Started");
			try 
			{
				while(keepgoing)
				{
					for(int i=0; keepgoing && i<NUM_GPIOS; ++i)
					{
						// The permit is taken per pin rather than per pass, so clicks and menu
						// commands can run between pin reads, while a running script makes the
						// poller wait.
						semSerial.acquire();
							if (bGpioIsInput[i]) {
								boolean val = bridge.get(i);
								chkbGpiosStatus[i].setSelected(val);
							}
						semSerial.release();
						
					}
					// An interrupt during this sleep or during acquire lands in the catch below
					// and ends the thread.
					Thread.sleep(iRxUpdateSpeedms);
				}
			} catch (InterruptedException ex) {
				keepgoing = false;
			}
			System.out.println("Serial Input Monitor Exiting");
		}
	}
	
	
	class ScriptButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// getText blocks until Send, Cancel or close, so it runs on a new thread; on the event
			// thread it would block the very button events that release it.
			final ScriptUI script = new ScriptUI(frame);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					String text = script.getText();
					if (text != null) {
						System.out.println("Script: Got back the text...\r\n" + text);
						try {
							// The permit is held for the whole script, so the poller and GUI
							// commands wait until every line has been processed; the inner finally
							// returns it even if parsing throws.
							semSerial.acquire();
							try {
								new ScriptParser(text).run();
							} finally {
								semSerial.release();
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
			});
			t.start();
		}
	}
	
	/*
	 * Parses the script text line by line and sends valid commands to the device.
	 * 
	 * Each line starts with a command character followed by a pin number:
	 * Oiiii   makes pin iiii an output
	 * Iiiii   makes pin iiii an input 
	 * Piiii   enables the pull-ups on pin iiii
	 * piiii   disables the pull-ups on pin iiii
	 * Hiiii   makes pin iiii high
	 * Liiii   makes pin iiii low
	 * Riiii   accepted but does nothing
	 * 
	 * The commands '#', '?', 'E' and 'e' are forbidden; reserved pins are rejected.
	 */
	class ScriptParser implements Runnable {
		private final String text;
		public ScriptParser(String text) {
			this.text = text;
		}
		
		/**
		 * split drops trailing empty strings, and processLine skips any empty lines left between
		 * the others.
		 */
		@Override
		public void run() {
			// A line ends at "\r\n" or at a bare "\n".
			for(final String s : text.split("\r?\n"))
				this.processLine(s);
		}
		
		public void processLine(String s) {
			int pin = 0;
			
			System.out.println("Script: Parsing \"" + s + '"');
			// Empty lines are ignored; a line holding only spaces reaches the switch and is
			// reported as an unknown command.
			if (s.isEmpty()) return;
			
			switch(s.charAt(0))
			{
				// Commands that take a pin parameter
				case 'H':
				case 'I':
				case 'L':
				case 'O':
				case 'P':
				case 'R':
				case 'p':
					if (s.length() > 1) {
						// Whitespace around the number is trimmed, so "H 5" gives pin 5; a
						// non-numeric remainder makes parseInt throw NumberFormatException, which
						// is not caught here and ends the whole script run.
						pin = Integer.parseInt(s.substring(1).trim());
						System.out.println("Script: Parsed Integer \""+s.substring(1)+"\" to "+pin);
						// Pin 67 and above, negative pins and the IGNORE_GPIOS pins are rejected
						// before anything is sent.
						if (pin < 0 || pin >= NUM_GPIOS || gpioIsIgnored(pin)) {
							System.err.println("Script: Pin "+pin+" cannot be used");
							return;  // failed
						}
					} else {
						System.err.println("Script: Missing pin parameter");
						return;  // Failed (bad parameters)
					}
					break;
					
				// Commands that are not allowed
				case '#':
				case '?':
				case 'E':
				case 'e':
					System.err.println("Script: Forbidden Command "+s.charAt(0));
					return;
					
				default: // Unknown command
					System.err.println("Script: Unknown Command "+s.charAt(0));
					return;  // Failed (unknown command)
			}
			
			// Only validated lines reach here; each sends the original line plus CRLF, so "H 5" is
			// written as "H 5\r\n", and updates the matching flag or check box so the window
			// follows the chip.
			switch(s.charAt(0)) {
				case 'O':
					System.out.println("Script: Set "+pin+" output");
					// Enabling the box returns it to the green output icons, while 'I' below
					// disables it so the poller shows the input level.
					chkbGpiosStatus[pin].setEnabled(true);
					bGpioIsInput[pin] = false;
					bridge.write(s + "\r\n");
					break;
				case 'I':
					System.out.println("Script: Set "+pin+" input");
					chkbGpiosStatus[pin].setEnabled(false);
					bGpioIsInput[pin] = true;
					bridge.write(s + "\r\n");
					break;
				case 'H':
					System.out.println("Script: Set "+pin+" high");
					chkbGpiosStatus[pin].setSelected(true);
					bridge.write(s + "\r\n");
					break;
				case 'L':
					System.out.println("Script: Set "+pin+" low");
					chkbGpiosStatus[pin].setSelected(false);
					bridge.write(s + "\r\n");
					break;
				case 'P':
					System.out.println("Script: Set "+pin+" pullups enabled");
					bGpioPullupsEnabled[pin] = true;
					bridge.write(s + "\r\n");
					break;
				case 'p':
					System.out.println("Script: Set "+pin+" pullups disabled");
					bGpioPullupsEnabled[pin] = false;
					bridge.write(s + "\r\n");
					
					break;
				// 'R' passes validation but sends nothing and changes nothing.
				case 'R':
					break;
				default:  // Already filtered by the first switch
					System.err.println("Shouldn't get here");
					return;
			}
		}
	}
}
