import com.ftdi.uart2gpio.ui.MainUI;
import com.ftdi.uart2gpio.ui.SerialPortChooserUI;
import com.ftdi.util.AppProperties;

import java.util.Properties;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class MainClass {
	public static void main(String[] args) {
		// load configuration
		Properties props = AppProperties.getProperties();

		System.out.println(props.getProperty("ftdi.copyright"));

		// look and feel
		try {
			// The value is lowercased and trimmed, so " System " selects the system look; any
			// value other than system, cross or crossplatform keeps Swing's default look.
			String lookAndFeel = props.getProperty("ftdi.app.look_and_feel", "system").toLowerCase().trim();
			if (lookAndFeel.equals("system")) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else if (lookAndFeel.equals("cross") || lookAndFeel.equals("crossplatform")) {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			}
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}

		// ask for the serial port
		String port = new SerialPortChooserUI(props.getProperty("ftdi.appname")).getChosenPort();

		// create the main window if we have a serial port
		if (port != null) {
			new MainUI(props.getProperty("ftdi.appname"), port);
		}
	}
}
