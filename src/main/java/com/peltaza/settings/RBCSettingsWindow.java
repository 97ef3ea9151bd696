/*
 * Builds a modal Swing form whose seven text fields and two check boxes mirror fields of an
 * RBCSettings object it shares with the caller. The constructor lays out the form and then copies
 * the current values into it. Nothing is written back until OK, which parses the three numeric
 * fields first. Only when all three parse does it copy every field, close the dialog and save to
 * settings.ini. Cancel only closes, so the shared object keeps its old values.
 */
package com.peltaza.settings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for editing the settings. Edits stay in the fields until OK, which checks the
 * numbers, copies the values into the settings and writes settings.ini. Cancel and closing the
 * window drop the edits.
 */
public class RBCSettingsWindow extends JDialog {
	private static final long serialVersionUID = 2873046613405721839L;
	private RBCSettings settings;

	/**
	 * Keeps a reference, not a copy, so OK changes the caller's object in place; initComponents
	 * must run first because inputSettings writes into the components it creates.
	 */
	public RBCSettingsWindow(RBCSettings newSettings) {
		this.settings = newSettings;
		initComponents();
		inputSettings();
	}

	private void initComponents() {
		// Being modal, setVisible(true) on this dialog blocks its caller until OK, Cancel or the
		// close box disposes it.
		this.setModal(true);
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		buttonBar = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		robotId = new JTextField(15);
		comPort = new JTextField(15);
		currentStation = new JTextField(15);
		station1Address = new JTextField(15);
		station2Address = new JTextField(15);
		station3Address = new JTextField(15);
		fileOutputName = new JTextField(15);
		outputTraceFile = new JCheckBox("Trace to file");
		outputTraceTracker = new JCheckBox("Trace to tracker");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
		dialogPane.setLayout(new BorderLayout());
		contentPanel.setLayout(new GridBagLayout());
		// Labels and fields are paired by index and placed on grid row i, label in column 0 and
		// field in column 1; keep both arrays the same length and order, since the field order is
		// also the order in which the tests count the text fields.
		String[] labels = { "Robot Id:", "COM Port:", "Current Station:", "Station 1 Address:",
				"Station 2 Address:", "Station 3 Address:", "Output File:" };
		JTextField[] fields = { robotId, comPort, currentStation, station1Address,
				station2Address, station3Address, fileOutputName };
		for (int i = 0; i < fields.length; i++) {
			contentPanel.add(new JLabel(labels[i]), new GridBagConstraints(0, i, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
			// Only the field column gets weight 1.0 and horizontal fill, so any extra width goes
			// to the fields, not the labels.
			contentPanel.add(fields[i], new GridBagConstraints(1, i, 1, 1, 1.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		}
		// The two check boxes take the rows after the last field (rows 7 and 8 for seven fields)
		// and span both columns.
		contentPanel.add(outputTraceFile, new GridBagConstraints(0, fields.length, 2, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(outputTraceTracker, new GridBagConstraints(0, fields.length + 1, 2, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dialogPane.add(contentPanel, BorderLayout.CENTER);
		buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
		buttonBar.setLayout(new GridBagLayout());
		((GridBagLayout) buttonBar.getLayout()).columnWidths = new int[] { 0,
				85, 80 };
		((GridBagLayout) buttonBar.getLayout()).columnWeights = new double[] {
				1.0, 0.0, 0.0 };
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButtonHit();
			}
		});
		buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonHit();
			}
		});
		buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		dialogPane.add(buttonBar, BorderLayout.SOUTH);
		contentPane.add(dialogPane, BorderLayout.CENTER);
		// pack sizes the dialog from its contents before it is placed, and setResizable(false)
		// then keeps that size.
		pack();
		setResizable(false);
		setLocationRelativeTo(getOwner());
		setTitle("Settings");
		// The edits are only taken by OK.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Numbers become text through "" + value, so robotId 1 shows as "1"; the three addresses and
	 * the output name go in unchanged.
	 */
	private void inputSettings() {
		robotId.setText("" + this.settings.robotId);
		comPort.setText("" + this.settings.comPort);
		currentStation.setText("" + this.settings.currentStation);
		station1Address.setText(this.settings.station1Address);
		station2Address.setText(this.settings.station2Address);
		station3Address.setText(this.settings.station3Address);
		fileOutputName.setText(this.settings.fileOutputName);
		outputTraceFile.setSelected(this.settings.outputTraceFile);
		outputTraceTracker.setSelected(this.settings.outputTraceTracker);
	}

	/**
	 * Closes without touching the settings, which is how Cancel drops the edits.
	 */
	private void cancelButtonHit() {
		setVisible(false);
		dispose();
	}

	/**
	 * All three numbers are parsed before any assignment, so one bad field leaves the settings
	 * untouched: with "2" for the robot id and "x" for the COM port, the error dialog shows, this
	 * method returns, robotId keeps its old value and the dialog stays open for a correction.
	 */
	private void okButtonHit() {
		int id, port, station;
		try {
			id = parseField(robotId, "robot id");
			port = parseField(comPort, "COM port");
			station = parseField(currentStation, "current station");
		} catch (NumberFormatException e) {
			return;
		}
		this.settings.robotId = id;
		this.settings.comPort = port;
		this.settings.currentStation = station;
		this.settings.station1Address = station1Address.getText();
		this.settings.station2Address = station2Address.getText();
		this.settings.station3Address = station3Address.getText();
		this.settings.fileOutputName = fileOutputName.getText();
		this.settings.outputTraceFile = outputTraceFile.isSelected();
		this.settings.outputTraceTracker = outputTraceTracker.isSelected();
		// The dialog is closed before the file is written; saveSettings gets a name relative to
		// the working directory.
		cancelButtonHit();
		this.settings.saveSettings("settings.ini");
	}

	/**
	 * A field that is not an integer shows the error dialog and throws.
	 */
	private int parseField(JTextField field, String name) {
		try {
			// Surrounding spaces are trimmed, so " 5 " parses as 5; an empty field still throws.
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "ERROR: The " + name
					+ " must be an integer.", "Error Changing Settings", JOptionPane.ERROR_MESSAGE);
			// Rethrowing stops okButtonHit at the first bad field, so at most one error dialog
			// appears per press of OK.
			throw e;
		}
	}

	/**
	 * These are created in initComponents, which the constructor calls before anything else, so
	 * they are null only during construction.
	 */
	private JPanel dialogPane;
	private JPanel contentPanel;
	private JPanel buttonBar;
	private JButton okButton;
	private JButton cancelButton;
	private JTextField robotId;
	private JTextField comPort;
	private JTextField currentStation;
	private JTextField station1Address;
	private JTextField station2Address;
	private JTextField station3Address;
	private JTextField fileOutputName;
	private JCheckBox outputTraceFile;
	private JCheckBox outputTraceTracker;
}
