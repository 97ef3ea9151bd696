/*
 * Builds and runs the main Swing window of the robot controller. It holds a menu bar, a debug
 * input field, log and debug text areas, a two-part status bar and a separate camera dialog. Menu
 * actions are forwarded to the PeltaZa app object: load and unload a planner, start and stop,
 * reset or connect Bluetooth, and send typed bytes. Public methods let the app push text, camera
 * images and connection state back into the window. The view toggles change flags in the shared
 * RBCSettings, resize the frame and save settings.ini at once. Construction packs the layout with
 * every panel visible and only then hides the panels the saved flags turn off; the nested classes
 * add file filters for the choosers and a Bluetooth scanner window.
 */
package com.peltaza.window;

import com.peltaza.PeltaZa;
import com.peltaza.bluetooth.BluetoothDeviceFinder;
import com.peltaza.camera.CameraImage;
import com.peltaza.settings.RBCBluetoothAddsWindow;
import com.peltaza.settings.RBCSettings;
import com.peltaza.settings.RBCSettingsWindow;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Time;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Main class that handles all the GUI stuff.
 * 
 */
public class RBCWindow extends JFrame {
	private static final long serialVersionUID = 5579666370124525967L;
	
	/**
	 * Public because ScannerWindow writes robot addresses through win.settings; the view, camera
	 * and timestamp changes made here are written into it and saved to settings.ini.
	 */
	public RBCSettings settings;
	
	private PeltaZa app;
	/**
	 * The debug area's line state. writeTimeStamp clears it for that area, and only
	 * appendLineDebugOutput and clearDebug set it again. A debug timestamp is written only while
	 * it is true, so it marks the start of a line. Every log line is whole, so each one is stamped.
	 */
	private boolean newLine = true;
	/**
	 * Set only by enableRobotConnection. When true, startButtonHit builds a btspp URL from the
	 * configured address and connects itself, and stopButtonHit leaves Start enabled instead of
	 * asking the app to reconnect.
	 */
	private boolean usingEasyBlue = false;
	
	private JMenuBar menuBar;
	private JPopupMenu debugPopMenu;
	private JPopupMenu logPopMenu;
	private JTextField inputField;
	private JMenu optionsMenu;
	private JLabel imagePanel;
	private JScrollPane debugScrollPane;
	private JTextArea debugOutput;
	private JScrollPane logScrollPane;
	private JTextArea logOutput;
	private JLabel inputLabel;
	private JLabel cameraLabel;
	private JLabel logLabel;
	private JMenuItem resetBlue;
	private JSeparator sep;
	private JLabel statusBar;
	private JLabel statusBar2;
	private JMenuItem stopButton;
	private JMenuItem startButton;
	private JMenuItem changeSettings;
	private JCheckBoxMenuItem setTimeStamp;
	private JCheckBoxMenuItem viewCamera;
	private JCheckBoxMenuItem viewLog;
	private JCheckBoxMenuItem viewDebug;
	private JCheckBoxMenuItem viewDebugInput;
	private JMenuItem clearDebug;
	private JMenuItem clearLog;
	private JMenu viewMenu;
	private JDialog cameraFrame;
	private JMenu plannerMenu;
	private JMenuItem loadPlanner;
	private JMenuItem unloadPlanner;
	private JMenu cameraMenu;
	private JMenuItem saveImage;
	private JMenuItem resetImage;
	private JMenuItem scanButton;
	private JMenu scanMenu;
	private JMenuItem robotAddresses;
	private JLabel debugLabel;
	/**
	 * Alias of this frame, used for the size and position arithmetic in the toggle methods.
	 */
	private JFrame me;
	private JLabel onLabel;
	private JLabel offLabel;
	
	/**
	 * Set by a successful loadPlanner and cleared by unloadPlanner; plannerStopped reads it to
	 * choose between the yellow loaded status and the red not-loaded status.
	 */
	private boolean plannerLoaded = false;
	
	// Icons for status bar
	private ImageIcon standbyIcon = new ImageIcon(getClass().getResource("/com/peltaza/images/standby.gif"));
	private ImageIcon offIcon = new ImageIcon(getClass().getResource("/com/peltaza/images/off.gif"));
	private ImageIcon onIcon = new ImageIcon(getClass().getResource("/com/peltaza/images/on.gif"));
	
	public RBCWindow(PeltaZa app, RBCSettings settings) {
		// initComponents reads settings for the initial checkbox states and view flags, so both
		// fields must be set before it runs.
		this.app = app;
		this.settings = settings;
		me = this;
		
		initComponents();
	}
	
	/**
	 * Make the GUI with all the correct components.
	 */
	private void initComponents() {
		// Every component is created before any is configured, because the listeners and the
		// layout below refer to each other's fields.
		debugPopMenu = new JPopupMenu();
		logPopMenu = new JPopupMenu();
		inputField = new JTextField();
		menuBar = new JMenuBar();
		optionsMenu = new JMenu();
		resetBlue = new JMenuItem();
		sep = new JSeparator();
		changeSettings = new JMenuItem();
		stopButton = new JMenuItem();
		startButton = new JMenuItem();
		statusBar = new JLabel();
		statusBar2 = new JLabel();
		imagePanel = new JLabel();
		debugScrollPane = new JScrollPane();
		debugOutput = new JTextArea();
		logScrollPane = new JScrollPane();
		logOutput = new JTextArea();
		logLabel = new JLabel();
		inputLabel = new JLabel();
		cameraLabel = new JLabel();
		setTimeStamp = new JCheckBoxMenuItem();
		viewCamera = new JCheckBoxMenuItem();
		viewLog = new JCheckBoxMenuItem();
		viewDebug = new JCheckBoxMenuItem();
		viewDebugInput = new JCheckBoxMenuItem();
		clearDebug = new JMenuItem();
		clearLog = new JMenuItem();
		cameraFrame = new JDialog(this, "Camera");
		viewMenu = new JMenu("View");
		plannerMenu = new JMenu();
		loadPlanner = new JMenuItem();
		unloadPlanner = new JMenuItem();
		cameraMenu = new JMenu();
		saveImage = new JMenuItem();
		resetImage = new JMenuItem();
		scanButton = new JMenuItem();
		scanMenu = new JMenu();
		robotAddresses = new JMenuItem();
		debugLabel = new JLabel();
		onLabel = new JLabel(new ImageIcon(getClass().getResource("/com/peltaza/images/play.gif")), SwingConstants.CENTER);
		offLabel = new JLabel();
		
		//---- scanButton ----
		scanButton.setText("Open Scanner");
		scanButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scanButtonPressed();
			}
		});
		
		//---- scanMenu ----
		scanMenu.setText("Scanner");
		
		//---- debugOutput ----
		debugOutput.setEditable(false);
		
		//---- logOutput ----
		logOutput.setEditable(false);
		
		//---- viewCamera ----
		viewCamera.setText("View Camera Output");
		viewCamera.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleCameraWindow();
			}
		});
		// The checkbox takes the saved flag; the camera dialog itself is brought into line with it
		// at the end of initComponents.
		viewCamera.setState(settings.viewCamera);
		viewMenu.add(viewCamera);
		
		//---- viewLog ----
		viewLog.setText("View Log Output");
		viewLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleLogView();
			}
		});
		viewLog.setState(settings.viewLog);
		viewMenu.add(viewLog);
		
		//---- viewDebug ----
		viewDebug = new JCheckBoxMenuItem();
		viewDebug.setText("View Debug Output");
		viewDebug.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleDebugView();
			}
		});
		viewDebug.setState(settings.viewDebug);
		viewMenu.add(viewDebug);
		
		//---- viewDebugInput ----
		viewDebugInput = new JCheckBoxMenuItem();
		viewDebugInput.setText("View Debug Input");
		viewDebugInput.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleDebugInputView();
			}
		});
		viewDebugInput.setState(settings.viewDebugInput);
		viewMenu.add(viewDebugInput);
		
		menuBar.add(viewMenu);
		
		//---- clearDebug ----
		clearDebug.setText("Clear Debug Output");
		clearDebug.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearDebug();
			}
		});
		// The clear entries exist only in the right-click popups of their text areas, not in the
		// menu bar.
		debugPopMenu.add(clearDebug);
		
		//---- clearLog ----
		clearLog.setText("Clear Log Output");
		clearLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearLog();
			}
		});
		logPopMenu.add(clearLog);
		
		//---- optionsMenu ----
		optionsMenu.setText("Options");
		
		//---- setTimeStamp ----
		setTimeStamp.setText("Timestamp Debug Output");
		setTimeStamp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				switchTimestamp();
			}
		});
		setTimeStamp.setState(settings.timeStamped);
		optionsMenu.add(setTimeStamp);
		
		optionsMenu.add(new JSeparator());
		
		//---- robotAddresses ----
		robotAddresses.setText("Configure Robot Addresses");
		robotAddresses.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				configureAddresses();
			}
		});
		optionsMenu.add(robotAddresses);
		
		//---- changeSettings ----
		changeSettings.setText("Change Settings");
		changeSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openSettingWindow();
			}
		});
		optionsMenu.add(changeSettings);
		
		optionsMenu.add(sep);
		
		//---- resetBlue ----
		resetBlue.setText("Reset Bluetooth Connections");
		// Reset Bluetooth runs the same handler as Stop Robot, so it also stops the planner and
		// re-enables the scanner; enableRobotConnection hides this item and its separator.
		resetBlue.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopButtonHit();
			}
		});
		optionsMenu.add(resetBlue);
		
		menuBar.add(optionsMenu);
		
		//---- plannerMenu ----
		plannerMenu.setText("Start");
		
		//---- loadPlanner ----
		loadPlanner.setText("Load Planner");
		loadPlanner.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadPlanner();
			}
		});
		
		//---- unloadPlanner ----
		unloadPlanner.setText("Unload Planner");
		unloadPlanner.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				unloadPlanner();
			}
		});
		// Unload stays disabled until loadPlanner succeeds. Start and Stop stay disabled until
		// robotConnected, enableStartButton or enableRobotConnection turns Start on, and
		// startButtonHit turns Stop on.
		unloadPlanner.setEnabled(false);
		
		plannerMenu.add(loadPlanner);
		plannerMenu.add(unloadPlanner);
		plannerMenu.add(new JSeparator());
		
		//---- stopButton ----
		stopButton.setIcon(new ImageIcon(getClass().getResource(
				"/com/peltaza/images/stop.gif")));
		stopButton.setText("Stop Robot");
		stopButton.setEnabled(false);
		stopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopButtonHit();
			}
		});
		
		//---- startButton ----
		startButton.setIcon(new ImageIcon(getClass().getResource(
				"/com/peltaza/images/play.gif")));
		startButton.setText("Start Robot");
		startButton.setEnabled(false);
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startButtonHit();
			}
		});
		
		plannerMenu.add(startButton);
		plannerMenu.add(stopButton);
		menuBar.add(plannerMenu);
		
		//---- cameraMenu ----
		cameraMenu.setText("Camera");
		
		//---- saveImage ----
		saveImage.setText("Save Current Camera Image");
		saveImage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveCurrentImage();
			}
		});
		cameraMenu.add(saveImage);
		
		cameraMenu.add(new JSeparator());
		
		//---- resetImage ----
		resetImage.setText("Reset Camera Image");
		resetImage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetCurrentImage();
			}
		});
		cameraMenu.add(resetImage);
		
		menuBar.add(cameraMenu);
		
		setJMenuBar(menuBar);
		
		//---- imagePanel ----
		imagePanel.setIcon(new ImageIcon(CameraImage.getColorImaged(java.awt.Color.BLACK)));
		
		// The camera view is a non-resizable dialog owned by this frame, outside the main layout,
		// and its visibility is tracked through the viewCamera checkbox and setting.
		cameraFrame.setLayout(new FlowLayout());
		cameraFrame.add(cameraLabel);
		cameraFrame.add(imagePanel);
		cameraFrame.setResizable(false);
		cameraFrame.setSize(180, 204);
		
		//======== debugScrollPane ========
		{
			
			//---- debugOutput ----
			debugOutput.addMouseListener(new MouseListener() {
				@Override
				public void mousePressed(MouseEvent e) {
					// A press of the right button (BUTTON3) opens the clear popup at the pointer;
					// the other callbacks are required by MouseListener and do nothing.
					if (e.getButton() == MouseEvent.BUTTON3) {
						debugPopMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
				
				@Override
				public void mouseExited(MouseEvent e) {
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {
				}
				
				@Override
				public void mouseClicked(MouseEvent e) {
				}
				
				@Override
				public void mouseReleased(MouseEvent e) {
				}
			});
			debugScrollPane.setViewportView(debugOutput);
		}
		
		//======== logScrollPane ========
		{
			
			//---- logOutput ----
			logOutput.addMouseListener(new MouseListener() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON3) {
						logPopMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
				
				@Override
				public void mouseExited(MouseEvent e) {
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {
				}
				
				@Override
				public void mouseClicked(MouseEvent e) {
				}
				
				@Override
				public void mouseReleased(MouseEvent e) {
				}
			});
			logScrollPane.setViewportView(logOutput);
		}
		
		//---- inputLabel ----
		inputLabel.setText("Data Input (Press enter to send):");
		
		//---- debugLabel ----
		debugLabel.setText("Debug Output");
		
		//---- cameraLabel ----
		cameraLabel.setText("Camera Output:");
		cameraLabel.setSize(15, 180);
		
		//---- logLabel ----
		logLabel.setText("Log Output:");
		
		//---- statusBar ----
		statusBar.setText("Robot Disconnected");
		statusBar.setForeground(Color.red);
		statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		statusBar.setHorizontalTextPosition(SwingConstants.LEADING);
		statusBar.setHorizontalAlignment(SwingConstants.CENTER);
		
		//---- statusBar2 ----
		statusBar2.setText("Planner Not Loaded");
		statusBar2.setForeground(java.awt.Color.red);
		statusBar2.setBorder(new BevelBorder(BevelBorder.LOWERED));
		statusBar2.setHorizontalTextPosition(SwingConstants.LEADING);
		statusBar2.setHorizontalAlignment(SwingConstants.CENTER);
		
		//---- onLabel ----
		onLabel.setIcon(standbyIcon);
		
		//---- offLabel ----
		offLabel.setIcon(offIcon);
		
		//---- inputField ----
		inputField.setEnabled(false);
		inputField.setToolTipText("Data to send to robot");
		inputField.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only Enter triggers a send; all other keys are left to the text field's normal
				// editing.
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					enterHit();
			}
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
		
		setTitle("PeltaZa");
		// The minimum size is taken from the frame size before addLogAndDebug packs it.
		setMinimumSize(getSize());
		// Packs with every panel visible; the saved view flags are applied only afterwards, so the
		// hide toggles below subtract real, laid-out heights.
		addLogAndDebug();
		// Called after packing so the final size is used, and before the camera dialog is placed
		// beside the frame; with no owner the frame is centred on the screen.
		setLocationRelativeTo(getOwner());
		
		// notify the app when the window is closing
		addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// Runs in windowClosing, before the EXIT_ON_CLOSE operation set below ends the
				// JVM.
				app.closed();
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
			}
		});
		
		// handle camera
		cameraFrame.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the dialog only hides it, the JDialog default, so this just brings the
				// checkbox, camera menu and saved flag into line.
				cameraWindowClosed();
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
			}
		});
		
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		
		// display defaults
		if (settings.viewCamera)
			toggleCameraWindow();
		else
			cameraWindowClosed();

		// display defaults
		if (!settings.viewLog)
		{
			// The toggles flip the current flag, so it is forced to true first to make the call
			// hide the panel, shrink the frame and store false again; a saved false ends up as
			// false with the panel hidden.
			settings.viewLog = true;
			toggleLogView();
		}
		
		if (!settings.viewDebug)
		{
			settings.viewDebug = true;
			toggleDebugView();
		}
		
		if (!settings.viewDebugInput)
		{
			settings.viewDebugInput = true;
			toggleDebugInputView();
		}
	}
	
	/**
	 * If closed it will be made visible again; if open, it will be set to invisible.
	 */
	private void toggleCameraWindow() {
		// Showing places the dialog 5 pixels right of the frame's right edge and 5 below its top;
		// a frame at x 100 with width 480 puts the dialog at x 585.
		if (cameraFrame.isVisible()) {
			cameraFrame.setVisible(false);
			// Hiding goes through cameraWindowClosed, the same path as closing the dialog, so the
			// checkbox, menu and saved flag agree either way.
			cameraWindowClosed();
		}
		else {
			cameraFrame.setLocation(me.getX() + me.getWidth() + 5, me.getY() + 5);
			cameraFrame.setVisible(true);
			viewCamera.setState(true);
			cameraMenu.setVisible(true);
			settings.viewCamera = true;
			settings.saveSettings("settings.ini");
		}
	}
	
	/**
	 * If closed it will be made visible again; if open, it will be set to invisible.
	 */
	private void toggleLogView() {
		// Hiding shrinks the frame by the pane's and label's current heights plus 6 pixels, so the
		// remaining panels keep their size; a 218-pixel pane and a 16-pixel label take 240 pixels
		// off.
		if (settings.viewLog) {
			settings.viewLog = false;
			logLabel.setVisible(false);
			logScrollPane.setVisible(false);
			me.setSize(me.getWidth(), me.getHeight() - logScrollPane.getHeight() - logLabel.getHeight() - 6);
			settings.saveSettings("settings.ini");
		}
		else {
			settings.viewLog = true;
			logLabel.setVisible(true);
			logScrollPane.setVisible(true);
			// Showing adds back the debug panel's current height, so the two panes come out about
			// equal; with the debug panel hidden there is nothing to measure and a fixed 249
			// pixels is added.
			if (settings.viewDebug)
				me.setSize(me.getWidth(), me.getHeight() + debugScrollPane.getHeight() + debugLabel.getHeight() + 6);
			else
				me.setSize(me.getWidth(), me.getHeight() + 249);
			settings.saveSettings("settings.ini");
		}
	}
	
	/**
	 * If closed it will be made visible again; if open, it will be set to invisible.
	 */
	private void toggleDebugView() {
		// Same scheme as toggleLogView, but with 12 extra pixels instead of 6, and on showing it
		// copies the log panel's height.
		if (settings.viewDebug) {
			settings.viewDebug = false;
			debugLabel.setVisible(false);
			debugScrollPane.setVisible(false);
			me.setSize(me.getWidth(), me.getHeight() - debugScrollPane.getHeight() - debugLabel.getHeight() - 12);
			settings.saveSettings("settings.ini");
		}
		else {
			settings.viewDebug = true;
			debugLabel.setVisible(true);
			debugScrollPane.setVisible(true);
			if (settings.viewLog)
				me.setSize(me.getWidth(), me.getHeight() + logScrollPane.getHeight() + logLabel.getHeight() + 12);
			else
				me.setSize(me.getWidth(), me.getHeight() + 249);
			settings.saveSettings("settings.ini");
		}
	}
	
	/**
	 * If closed it will be made visible again; if open, it will be set to invisible.
	 */
	private void toggleDebugInputView() {
		if (settings.viewDebugInput) {
			settings.viewDebugInput = false;
			// The input row uses a fixed 40-pixel change rather than measured heights, so the
			// frame grows and shrinks by the same amount each time.
			me.setSize(me.getWidth(), me.getHeight() - 40);
			inputLabel.setVisible(false);
			inputField.setVisible(false);
			settings.saveSettings("settings.ini");
		}
		else {
			settings.viewDebugInput = true;
			me.setSize(me.getWidth(), me.getHeight() + 40);
			inputLabel.setVisible(true);
			inputField.setVisible(true);
			settings.saveSettings("settings.ini");
		}
	}
	
	/**
	 * Called when camera frame is closed.
	 */
	private void cameraWindowClosed() {
		// Also hides the Camera menu, so Save and Reset Camera Image are offered only while the
		// camera view is open.
		viewCamera.setState(false);
		cameraMenu.setVisible(false);
		settings.viewCamera = false;
		settings.saveSettings("settings.ini");
	}
	
	/**
	 * Builds the group layout of the main content pane and packs the window.
	 */
	private void addLogAndDebug() {
		// The current size is reapplied before pack, which then sets the final size from the
		// layout's preferred sizes.
		Dimension dim = getSize();
		
		// A new plain Container replaces the default content pane, so this GroupLayout places
		// every component in the frame.
		Container contentPane = new Container();
		setContentPane(contentPane);
		GroupLayout contentPaneLayout = new GroupLayout(contentPane);
		contentPane.setLayout(contentPaneLayout);
		// Horizontally, all rows share one column between container gaps. The two text panes
		// prefer 449 pixels and may grow. The bottom row holds the on and off icons with 3-pixel
		// gaps, then the two status bars, each preferring 200 pixels and stretching.
		contentPaneLayout.setHorizontalGroup(contentPaneLayout.createParallelGroup().addGroup(contentPaneLayout.createSequentialGroup().addContainerGap().addGroup(contentPaneLayout.createParallelGroup().addComponent(inputLabel).addComponent(inputField).addComponent(logLabel).addComponent(logScrollPane, GroupLayout.DEFAULT_SIZE, 449, Short.MAX_VALUE).addComponent(debugLabel).addComponent(debugScrollPane, GroupLayout.DEFAULT_SIZE, 449, Short.MAX_VALUE).addGroup(contentPaneLayout.createSequentialGroup().addComponent(onLabel).addGap(3, 3, 3).addComponent(offLabel).addGap(3, 3, 3).addComponent(statusBar, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE).addComponent(statusBar2, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))).addContainerGap()));
		// Vertically, from the top: the input label, the 23-pixel input field, the log label and
		// pane, the debug label and pane, the 25-pixel status row, then a 4-pixel bottom gap. Each
		// pane prefers 218 pixels and takes any extra height. GroupLayout gives hidden components
		// no space by default, which the toggle methods rely on.
		contentPaneLayout.setVerticalGroup(contentPaneLayout.createParallelGroup().addGroup(contentPaneLayout.createSequentialGroup().addGap(6, 6, 6).addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(inputLabel)).addGap(4, 4, 4).addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(inputField, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)).addGap(6, 6, 6).addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(logLabel)).addGroup(contentPaneLayout.createParallelGroup().addGroup(contentPaneLayout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(logScrollPane, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE))).addGap(6, 6, 6).addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(debugLabel)).addGroup(contentPaneLayout.createParallelGroup().addGroup(contentPaneLayout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(debugScrollPane, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE))).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(onLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addComponent(offLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addComponent(statusBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addComponent(statusBar2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)).addGap(4, 4, 4)));
		
		setSize(dim);
		pack();
	}
	
	/**
	 * Prints output to the debug window.
	 * 
	 * @param output String to print to the debug window.
	 */
	public void appendDebugOutput(String output) {
		// Unlike appendLineDebugOutput, this neither ends the line nor scrolls. After a stamp,
		// newLine stays false, so further pieces join the same stamped line: appending a, then b,
		// then the line c gives one stamp followed by abc. While stamping is off, newLine is never
		// cleared, so switching stamping on after a partial append stamps in mid-line.
		if (settings.timeStamped && newLine) writeTimeStamp(debugOutput);
		
		debugOutput.append(output);
	}
	
	/**
	 * Prints output to the debug window.  Automatically prints a new line character (like System.out.println(String))
	 * 
	 * @param output String to print to the debug window.
	 */
	public void appendLineDebugOutput(String output) {
		if (settings.timeStamped && newLine) writeTimeStamp(debugOutput);
		
		debugOutput.append(output + "\n");
		
		// The next write from either debug append method starts a fresh line and so gets a stamp.
		newLine = true;
		
		// Moving the caret to the end makes the text area scroll to the newest output.
		debugOutput.setCaretPosition(debugOutput.getText().length());
	}
	
	/**
	 * Prints output to the log window.  Automatically prints a new line character (like System.out.println(String))
	 * 
	 * @param output String to print to the log window.
	 */
	public void appendLogOutput(String output) {
		// The log does not consult newLine, and it uses the same timeStamped setting as the debug
		// area, even though the menu item names only debug output.
		if (settings.timeStamped) writeTimeStamp(logOutput);
		
		logOutput.append(output + "\n");
		
		logOutput.setCaretPosition(logOutput.getText().length());
	}
	
	/**
	 * Handle when Enter is hit, sends the text in the input field to the app.
	 */
	public void enterHit() {
		String input = inputField.getText();
		// The field is cleared before sending. An empty field sends an empty byte array, and
		// getBytes uses the platform default charset.
		inputField.setText("");
		app.sendDebugData(input.getBytes());
	}
	
	/**
	 * Sets the output image.
	 *
	 * @param image Image to display.
	 */
	public void setOutputImage(Image image) {
		// Any Image is wrapped as given; saveCurrentImage can only write it out if it is a
		// BufferedImage.
		imagePanel.setIcon(new ImageIcon(image));
	}
	
	/**
	 * Change the status bar text.
	 *
	 * @param text Text to display in status bar.
	 * @param color Color for status bar text.
	 */
	public void changeStatusBar(String text, Color color) {
		statusBar.setText(text);
		statusBar.setForeground(color);
	}
	
	/**
	 *  Enables planner controls and turns status bar to let the user know that the robot is connected.
	 */
	public void robotConnected() {
		// Only Start is enabled here; Stop is enabled later by startButtonHit.
		statusBar.setText("Robot Connected ");
		startButton.setEnabled(true);
		statusBar.setForeground(Color.GREEN.darker().darker());
	}
	
	/**
	 *  Enables the start button.
	 */
	public void enableStartButton() {
		startButton.setEnabled(true);
	}
	
	/**
	 * Disables planner controls turns status bar to let the user know that the robot is disconnected.
	 */
	public void robotDisconnected() {
		statusBar.setText("Robot Disconnected ");
		statusBar.setForeground(Color.RED);
		// Resets the whole control state. The planner status goes back to loaded or not loaded,
		// the input field is disabled and emptied, and both run buttons are disabled. The menu
		// title returns to Start and the icons to stopped.
		plannerStopped();
		disableInput();
		startButton.setEnabled(false);
		stopButton.setEnabled(false);
		plannerMenu.setText("Start");
		toggleOnOff(false);
	}
	
	/**
	 * Writes timestamp.
	 *
	 * @param area JTextArea to write timestamp to.
	 */
	private void writeTimeStamp(JTextArea area) {
		// java.sql.Time prints as hours:minutes:seconds in 24-hour form, giving a prefix such as
		// [hh:mm:ss] followed by a space.
		area.append("[" + new Time(System.currentTimeMillis()) + "] ");
		// Only the debug area tracks line starts; stamping the log leaves newLine alone.
		if (area == debugOutput) newLine = false;
	}
	
	/**
	 * Switches icon on status bar for whether the loaded controller is running or not.
	 * 
	 * @param on If on (true) or not (false)
	 */
	public void toggleOnOff(boolean on) {
		if (on) {
			onLabel.setIcon(onIcon);
			offLabel.setIcon(standbyIcon);
		}
		else {
			onLabel.setIcon(standbyIcon);
			offLabel.setIcon(offIcon);
		}
	}
	
	/**
	 * Called when the start button is clicked.
	 */
	private void startButtonHit() {
		// In easy-blue mode this window opens the Bluetooth link itself before starting the
		// planner; otherwise no connecting happens here and only the app's start is called.
		if (usingEasyBlue) {
			
			// look up the Bluetooth address configured for the robot id
			int id = settings.robotId;
			// A missing or empty address aborts before anything changes, so the buttons, title and
			// icons stay as they were.
			String address = settings.robotAddresses.get(id);
			
			if (address == null || address.isEmpty()) {
				JOptionPane.showMessageDialog(null, "ERROR: The robot you are trying to connect to (Robot " + id + ") does not have a Bluetooth address associated to it.", "Error Connecting to Robot", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// talk to robot
			scanButton.setEnabled(false);
			
			String url = "btspp://" + address + ":" + settings.comPort + ";authenticate=false;encrypt=false;master=false";
			app.setURL(url);
			app.connectBluetooth();
		}
		
		// The title suffix and green status appear only when the app reports that the planner
		// started. The run icon, the Stop enable and the menu text below change either way.
		if (app.startButtonHit()) {
			setTitle(getTitle() + " - Planner Started");
			plannerStarted();
		}
		
		toggleOnOff(true);
		stopButton.setEnabled(true);
		startButton.setEnabled(false);
		plannerMenu.setText("Stop");
	}
	
	/**
	 * Called when the stop button is clicked.
	 */
	private void stopButtonHit() {
		
		stopButton.setEnabled(false);
		
		// The suffix is removed only when the app reports a stop and the title really ends with
		// it. The 18 is the suffix length, so PeltaZa - Planner Loaded (P.class) - Planner Started
		// becomes PeltaZa - Planner Loaded (P.class).
		if (app.stopButtonHit() && getTitle().endsWith(" - Planner Started")) {
			// strip the " - Planner Started" suffix from the title
			setTitle(getTitle().substring(0, getTitle().length() - 18));
		}
		
		scanButton.setEnabled(true);
		
		// The Bluetooth link is reset on every stop, whether or not the app stopped a planner.
		app.resetBluetooth();
		
		disableInput();
		startButton.setEnabled(true);
		
		// Without easy-blue, the app reconnects right away and Start is disabled again until
		// robotConnected or enableStartButton enables it. With easy-blue, Start stays enabled
		// because startButtonHit connects by itself.
		if (!usingEasyBlue) {
			app.connectBluetooth();
			startButton.setEnabled(false);
		}
		
		toggleOnOff(false);
		plannerMenu.setText("Start");
	}

	/**
	 * Opens up the robot settings window.
	 */
	private void openSettingWindow() {
		RBCSettingsWindow window = new RBCSettingsWindow(settings);
		window.setVisible(true);
	}
	
	/**
	 * Unloads the controller.
	 */
	private void unloadPlanner() {
		app.unloadPlanner();
		// Resetting the title to the bare name also drops any Planner Started suffix; the Start
		// and Stop enable states are left unchanged.
		setTitle("PeltaZa");
		unloadPlanner.setEnabled(false);
		loadPlanner.setText("Load Planner");
		loadPlanner.setEnabled(true);
		stopButton.setText("Stop Robot");
		startButton.setText("Start Robot");
		plannerLoaded = false;
		statusBar2.setText("Planner not loaded");
		statusBar2.setForeground(Color.RED);
	}
	
	/**
	 * Opens a swing window to select the class file containing the controller. 
	 */
	private void loadPlanner() {
		
		// Opens in the working directory and lists only directories and .class files.
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setDialogTitle("Choose Precompiled Planner Class File");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new ClassFileFilter());
		
		int returnVal = chooser.showOpenDialog(null);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			
			// On failure, nothing in the menus, title or status bar changes.
			if (!app.loadPlanner(chooser.getSelectedFile())) {
				JOptionPane.showMessageDialog(null, "ERROR: Unable to load planner from " + chooser.getSelectedFile().getAbsolutePath() + ".", "Error Opening Planner", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The load item becomes a disabled label naming the file, such as Planner Loaded
			// (MyPlanner.class), until unloadPlanner restores it.
			loadPlanner.setText("Planner Loaded" + " (" + chooser.getSelectedFile().getName() + ")");
			loadPlanner.setEnabled(false);
			stopButton.setText("Stop Robot");
			startButton.setText("Start Robot");
			unloadPlanner.setEnabled(true);
			
			// e.g. "PeltaZa - Planner Loaded (MyPlanner.class)"; startButtonHit appends to this
			// title.
			setTitle("PeltaZa" + " - Planner Loaded" + " (" + chooser.getSelectedFile().getName() + ")");
			plannerLoaded = true;
			statusBar2.setText("Planner Loaded");
			statusBar2.setForeground(Color.YELLOW.darker().darker());
		}
	}
	
	/**
	 * Changes status bar to tell the user the planner is running.
	 */
	private void plannerStarted() {
		statusBar2.setText("Planner Started");
		statusBar2.setForeground(Color.GREEN.darker().darker());
	}
	
	/**
	 * Changes status bar to tell the user the planner is not running.
	 */
	private void plannerStopped() {
		// Reached from robotDisconnected, so a green Planner Started status falls back to the
		// loaded or not-loaded state.
		if (plannerLoaded) {
			statusBar2.setText("Planner Loaded");
			statusBar2.setForeground(Color.YELLOW.darker().darker());
		}
		else {
			statusBar2.setText("Planner not loaded");
			statusBar2.setForeground(Color.RED);
		}
	}
	
	/**
	 * Clears the debug output window.
	 */
	public void clearDebug() {
		debugOutput.setText("");
		// After clearing, the next debug write begins a new line and so is stamped.
		newLine = true;
	}
	
	/**
	 * Clears the log output window.
	 */
	public void clearLog() {
		logOutput.setText("");
	}
	
	/**
	 * Enables Scanning options.
	 */
	public void enableScan() {
		// Adds the Scanner menu at the end of the menu bar and repacks, which resizes the frame to
		// its layout's preferred size.
		scanMenu.add(scanButton);
		menuBar.add(scanMenu);
		pack();
	}
	
	/**
	 * Enables connecting to robot through Bluetooth (easy blue enabled version).
	 */
	public void enableRobotConnection() {
		// Hides the Reset Bluetooth item and the separator above it, and makes startButtonHit and
		// stopButtonHit take their easy-blue paths.
		resetBlue.setVisible(false);
		startButton.setEnabled(true);
		sep.setVisible(false);
		usingEasyBlue = true;
	}
	
	/**
	 * Enables debugging input.
	 */
	public void enableInput() {
		inputField.setEnabled(true);
	}
	
	/**
	 * Disables debugging input.
	 */
	public void disableInput() {
		// The text is cleared as well as disabled, so nothing typed earlier remains in the field.
		inputField.setEnabled(false);
		inputField.setText("");
	}
	
	/**
	 * Opens Bluetooth address configuration window.
	 */
	public void configureAddresses() {
		RBCBluetoothAddsWindow win = new RBCBluetoothAddsWindow(settings);
		win.setVisible(true);
	}
	
	/**
	 * Opens scanner window.
	 */
	private void scanButtonPressed() {
		// Each press creates a new scanner window with its own device finder.
		ScannerWindow newWin = new ScannerWindow(this);
		newWin.setVisible(true);
	}
	
	/**
	 * Resets image to a black rectangle.
	 */
	private void resetCurrentImage() {
		imagePanel.setIcon(new ImageIcon(CameraImage.getColorImaged(Color.BLACK)));
	}
	
	/**
	 * Asks for a file and saves the current camera image to it.
	 */
	private void saveCurrentImage() {
		
		try {
			// The cast of the icon's image below needs a BufferedImage. Another image type, a file
			// name with no extension (ImageIO.write rejects a null format name) or a write error
			// all end in the catch, which shows the error dialog.
			ImageIcon icon = (ImageIcon)imagePanel.getIcon();
			
			JFileChooser chooser = new JFileChooser(new File("."));
			chooser.setDialogTitle("Save current camera image");
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(new ImageFileFilter());
			
			int returnVal = chooser.showSaveDialog(null);
			
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;
			
			if (chooser.getSelectedFile().exists()) {
				// Anything but Yes, including No, Cancel or closing the prompt, leaves the
				// existing file untouched.
				if (JOptionPane.showConfirmDialog(this, "Replace existing file?") != JOptionPane.YES_OPTION)
					return;
			}
			
			// The format name comes from the chosen file's extension, so shot.png is written as
			// PNG.
			ImageIO.write((BufferedImage)icon.getImage(), new ImageFileFilter().getExtension(chooser.getSelectedFile()), chooser.getSelectedFile());
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(null, "ERROR: Unable to save camera image to.", "Error Saving Camera Image", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Switches whether or not timestamp is applied to output or not.
	 */
	private void switchTimestamp() {
		// The checkbox toggles itself, so only the setting is flipped and saved; both the debug
		// and log areas follow it from their next write.
		settings.timeStamped = !settings.timeStamped;
		settings.saveSettings("settings.ini");
	}
	
	/**
	 * Only allows .class files to be selected.
	 */
	public class ClassFileFilter extends FileFilter {
		
		/**
		 * Returns description of filter.
		 */
		@Override
		public String getDescription() {
			return "Java Class File";
		}
		
		/**
		 * Only accepts directory and files that end in .class.
		 * 
		 * @param f File to check the location of.
		 * 
		 * @return Whether to accept file in selection window.
		 */
		@Override
		public boolean accept(File f) {
			// Directories are always accepted so the user can browse into them.
			if (f.isDirectory())
				return true;
			
			String extension = getExtension(f);
			if (extension != null && extension.equals("class"))
				return true;
			
			return false;
		}
		
		/**
		 * File's extension.
		 *
		 * @param f File to read the extension of.
		 *
		 * @return the extension in lower case, or null if there is none
		 */
		private String getExtension(File f) {
			String ext = null;
			String name = f.getName();
			int dotIndex = name.lastIndexOf('.');
			
			// Needs a dot that is neither first nor last. Planner.CLASS gives class and is
			// accepted; .class and Planner. give null and are rejected.
			if (dotIndex > 0 && dotIndex < name.length() - 1)
				ext = name.substring(dotIndex + 1).toLowerCase();
			
			return ext;
		}
	}
	
	/**
	 * Only allows image files (jpg, jpeg, png) to be selected.
	 */
	public class ImageFileFilter extends FileFilter {
		
		/**
		 * Returns description of necessary file type (image).
		 */
		@Override
		public String getDescription() {
			return "Image File (jpg; jpeg; png)";
		}
		
		/**
		 * Only accept .jpg, .jpeg, and .png files to be saved.
		 *
		 * @param f File to check.
		 *
		 * @return Whether to accept file in selection window.
		 */
		@Override
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			
			String extension = getExtension(f);
			// Matching ignores case because getExtension lower-cases, so SHOT.PNG is accepted.
			if (extension != null && (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")))
				return true;
			
			return false;
		}
		
		/**
		 * File's extension.
		 *
		 * @param f File to read the extension of.
		 *
		 * @return the extension in lower case, or null if there is none
		 */
		private String getExtension(File f) {
			String ext = null;
			String name = f.getName();
			int dotIndex = name.lastIndexOf('.');
			
			// Same rule as ClassFileFilter. saveCurrentImage also calls this method to pick the
			// ImageIO format name.
			if (dotIndex > 0 && dotIndex < name.length() - 1)
				ext = name.substring(dotIndex + 1).toLowerCase();
			
			return ext;
		}
	}
	
	/**
	 * Enable scanning during operation.
	 */
	public class ScannerWindow extends JFrame	{
		private static final long serialVersionUID = -2387528471242720060L;
		
		private JList deviceList;
		private BluetoothDeviceFinder deviceFinder;
		private JTextField statusPane;
		
		private JButton scanButton;
		private RBCWindow win;
		private JButton addButton;
		
		public ScannerWindow(RBCWindow wind) {
			super("Scanner");
			win = wind;
			
			// Each scanner window has its own finder, and scanning happens only when Scan is
			// pressed.
			deviceFinder = new BluetoothDeviceFinder();
			
			setLayout(new FlowLayout());
			
			JLabel label = new JLabel("Available Bluetooth Devices");
			// Several components prefer a width of 580 pixels inside a 600-pixel frame, so the
			// FlowLayout puts each of them on a row of its own.
			label.setPreferredSize(new Dimension(580, 20));
			add(label);
			
			statusPane = new JTextField("Press SCAN to scan for Bluetooth devices.");
			// Disabled so the status line is display-only, with colours that set it apart from
			// input fields.
			statusPane.setEnabled(false);
			statusPane.setBackground(Color.DARK_GRAY);
			statusPane.setForeground(Color.WHITE);
			statusPane.setPreferredSize(new Dimension(580, 20));
			
			deviceList = new JList();
			deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane scrollPane = new JScrollPane(deviceList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			
			scrollPane.setPreferredSize(new Dimension(580, 150));
			add(scrollPane);
			
			addButton = new JButton("Add Selection To List Of Robots");
			// Add stays disabled until a scan finds at least one device.
			addButton.setEnabled(false);
			addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addButtonHit();
				}
			});
			add(addButton);
			
			add(statusPane);
			
			scanButton = new JButton("Scan");
			scanButton.setEnabled(true);
			scanButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					scanButtonHit();
				}
			});
			
			add(scanButton);
			
			setSize(600, 310);
			setLocationRelativeTo(getOwner());
			setResizable(false);
		}
		
		private void scanButtonHit() {
			statusPane.setText("Scanning for Bluetooth devices...");
			// scan runs on the event thread and blocks it, so update paints the text immediately
			// instead of waiting for a repaint after the scan.
			statusPane.update(statusPane.getGraphics());
			scan();
		}
		
		private void addButtonHit() {
			// Each entry is taken to start with the address followed by a space, so ABC robot
			// stores ABC. A cancelled id prompt returns null, which parseInt rejects like any
			// non-number, and the error dialog is shown.
			if (deviceList.getSelectedIndex() > -1) {
				String address = (((String)deviceList.getSelectedValue()).split(" ")[0]);
				
				String input = JOptionPane.showInputDialog(this, "Enter the robot's id:");
				
				try {
					int id = Integer.parseInt(input);
					
					// Changes the shared settings in memory only; nothing in this window calls
					// saveSettings.
					win.settings.robotAddresses.put(id, address);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, "ERROR: The robot's id must be an integer.", "Error Adding Robot", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		
		private void scan() {
			// A blocking call. A null result and an empty list both show No Bluetooth devices
			// found; on null the list is also cleared.
			Vector<String> devices = deviceFinder.scanForBtDevice();
			if (devices != null) {
				deviceList.setListData(devices);
				
				if (devices.size() < 1) {
					statusPane.setText("No Bluetooth devices found.");
				}
				else {
					statusPane.setText("Press CONNECT to connect to the Bluetooth device.");
					
					// After a scan that finds devices, Scan is disabled and Add enabled; nothing
					// in this window enables Scan again.
					scanButton.setEnabled(false);
					addButton.setEnabled(true);
				}
			}
			else {
				deviceList.setListData(new Vector());
				statusPane.setText("No Bluetooth devices found.");
			}
			
			// Painted directly, as in scanButtonHit, because the event thread was busy throughout
			// the scan.
			deviceList.update(deviceList.getGraphics());
			statusPane.update(statusPane.getGraphics());
		}
	}
}
