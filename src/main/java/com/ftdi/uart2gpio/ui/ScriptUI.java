/*
 * Shows a small script editor window and hands its text back to a caller thread that waits for the
 * user. getText makes the window visible and blocks on a one-count latch, which Send, Cancel,
 * their Ctrl+Enter and Escape shortcuts, or closing the window counts down. Send stores the "OK"
 * action command before the countdown, and getText returns the editor text only for that command,
 * otherwise null. Because the latch cannot be reset, a second getText on the same instance returns
 * without waiting.
 */
package com.ftdi.uart2gpio.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal-style script editor. getText shows it and blocks the calling thread until Send or Cancel
 * is pressed or the window is closed.
 */
public class ScriptUI {

	private JFrame frame;
	private JTextPane textPane;
	/**
	 * Holds the action command of the button that closed the editor; it stays null when the window
	 * is closed instead.
	 */
	private String action;
	/**
	 * Count of 1: the first Send, Cancel or window close releases the thread waiting in getText.
	 */
	private final CountDownLatch latchClose = new CountDownLatch(1);
	/**
	 * Shared by both key shortcuts; it clicks whichever button's action map it fires from.
	 */
	private final Action actBtnClicker = new ButtonClickerAction();
	
	public ScriptUI(JFrame parent) {
		initialize(parent);
	}

	private void initialize(JFrame parent) {
		frame = new JFrame();
		frame.setIconImage(parent.getIconImage());
		frame.setTitle("Script Console");
		// DISPOSE_ON_CLOSE only releases the window; the listener below is what wakes the waiting
		// caller.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing the window leaves action unset, so getText returns null as for Cancel.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				latchClose.countDown();
			}
		});
		frame.setResizable(false);
		frame.setBounds(100, 100, 350, 300);
		frame.setLocationRelativeTo(null);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		textPane = new JTextPane();
		textPane.setFont(textPane.getFont().deriveFont(textPane.getFont().getSize() + 5.0F));
		scrollPane.setViewportView(textPane);
		
		JPanel panelButtons = new JPanel();
		frame.getContentPane().add(panelButtons, BorderLayout.SOUTH);
		
		
		
		ActionListener al = new ButtonActionListener();
		
		JButton btnOk = new JButton("Send");
		btnOk.setActionCommand("OK");
		btnOk.addActionListener(al);
		// Bound in the WHEN_IN_FOCUSED_WINDOW map, so the shortcut works without the button having
		// focus.
		addKeyShortcut(btnOk, KeyEvent.VK_ENTER, ActionEvent.CTRL_MASK);
		panelButtons.add(btnOk);
		
		JButton btnCancel = new JButton("Cancel");
		btnCancel.setActionCommand("Cancel");
		btnCancel.addActionListener(al);
		addKeyShortcut(btnCancel, KeyEvent.VK_ESCAPE, 0);
		panelButtons.add(btnCancel);
		
		JButton btnLoad = new JButton("Load");
		btnLoad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				
				FileNameExtensionFilter ffiltText = new FileNameExtensionFilter("Text Files (*.txt)","txt");
				fc.addChoosableFileFilter(ffiltText);
				fc.setFileFilter(ffiltText);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int ret = fc.showOpenDialog(null);
				if (ret == JFileChooser.APPROVE_OPTION) {
					File f = fc.getSelectedFile();
					try {
						// The Load button sets no action command, so getActionCommand returns its
						// text, "Load".
						System.out.println(e.getActionCommand() + ": Opening " + f);
						FileReader fr = new FileReader(f);
						try (BufferedReader br = new BufferedReader(fr)) {
							// read replaces the pane's whole content, and try-with-resources
							// closes the reader along with the FileReader it wraps.
							textPane.read(br, null);
						}
					} catch (FileNotFoundException ex) {
						System.out.println(e.getActionCommand() + ": Cannot find file " + f);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		panelButtons.add(btnLoad);
	}
	
	
	class ButtonClickerAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			final JButton src = (JButton) e.getSource();
			// The event source is the button whose action map held this action, so doClick runs
			// that button's listener just as a mouse click would.
			src.doClick();
		}
	}
	
	
	
	private void addKeyShortcut(JButton but, int key, int mods) {
		KeyStroke ks = KeyStroke.getKeyStroke(key, mods, false);
	    InputMap im = but.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	    ActionMap am = but.getActionMap();
	    // The key is built from the action command, giving "OK Action" and "Cancel Action" as
	    // separate entries in each button's maps.
	    String actstr = but.getActionCommand() + " Action";
	    im.put(ks, actstr);
	    am.put(actstr,actBtnClicker);
	}
	/**
	 * Shows the console and blocks until either the send or cancel button is pushed or the window
	 * is closed.
	 * 
	 * @return the entered text if send was pushed, otherwise null
	 */
	
	public String getText() {
		frame.setVisible(true);
		try {
			latchClose.await();  // Assumption is another button or the window's close will count down the latch
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (action == "OK")
			return textPane.getText();		
		else
			return null;
	}
	
	class ButtonActionListener implements ActionListener {
		public ButtonActionListener() {}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// action is written before countDown, and the latch makes that write visible to the
			// thread returning from await.
			action = e.getActionCommand();
			frame.setVisible(false);
			latchClose.countDown();
			frame.dispose();
		}
	}
}
