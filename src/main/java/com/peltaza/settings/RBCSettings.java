/*
 * Holds the application's settings as public fields, with defaults set in the constructor.
 * saveSettings writes them as key=value lines, and loadSettings reads them back through
 * java.util.Properties. The robot address map is stored on a single line in a bracketed form that
 * loadSettings parses by hand. If loading fails for any reason, a settings object holding only the
 * defaults is returned.
 */
package com.peltaza.settings;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JOptionPane;

public class RBCSettings {
	public int robotId;
	public String fileOutputName;
	/**
	 * RBCServer's send methods use these three addresses for stations 1, 2 and 3.
	 */
	public String station1Address;
	public String station2Address;
	public String station3Address;
	public int currentStation;
	public int comPort;
	public boolean timeStamped;
	public boolean outputTraceFile = false;
	public boolean outputTraceTracker = false;
	public boolean viewCamera;
	public boolean viewDebug;
	public boolean viewDebugInput;
	public boolean viewLog = true;
	/**
	 * The keys are robot ids, and TreeMap keeps them in ascending order, which is the order the
	 * settings dialog expects.
	 */
	public TreeMap<Integer, String> robotAddresses;

	public RBCSettings() {
		this.robotId = -1;
		this.fileOutputName = "debugOutput.txt";
		this.station1Address = "203.0.113.108";
		this.station2Address = "203.0.113.109";
		this.station3Address = "203.0.113.110";
		this.currentStation = 1;
		this.timeStamped = true;
		this.robotAddresses = new TreeMap<Integer, String>();
		this.viewCamera = true;
		this.viewLog = true;
		this.viewDebug = true;
		this.viewDebugInput = true;
		this.comPort = 1;
		this.outputTraceFile = false;
		this.outputTraceTracker = false;
	}

	public void saveSettings(String fileName) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
			writer.write("robotID=" + this.robotId);
			writer.newLine();
			// Each backslash is doubled because Properties.load treats a backslash as an escape.
			// For example, C:\out.txt is written as C:\\out.txt and loads back as C:\out.txt.
			writer.write("fileOutputName=" + this.fileOutputName.replaceAll("\\\\", "\\\\\\\\"));
			writer.newLine();
			writer.write("station1Address=" + this.station1Address);
			writer.newLine();
			writer.write("station2Address=" + this.station2Address);
			writer.newLine();
			writer.write("station3Address=" + this.station3Address);
			writer.newLine();
			writer.write("currentStation=" + this.currentStation);
			writer.newLine();
			writer.write("timeStamped=" + this.timeStamped);
			writer.newLine();
			writer.write("viewCamera=" + this.viewCamera);
			writer.newLine();
			writer.write("viewLog=" + this.viewLog);
			writer.newLine();
			writer.write("viewDebug=" + this.viewDebug);
			writer.newLine();
			writer.write("viewDebugInput=" + this.viewDebugInput);
			writer.newLine();
			writer.write("outputTraceTracker=" + this.outputTraceTracker);
			writer.newLine();
			writer.write("outputTraceFile=" + this.outputTraceFile);
			writer.newLine();
			// A map of 1 to ABC and 4 to DEF is written as robotAddresses={[1,ABC][4,DEF]}, and an
			// empty map is written as robotAddresses={}.
			writer.write("robotAddresses={");
			Object[] keys = this.robotAddresses.keySet().toArray();
			for (int i = 0; i < this.robotAddresses.keySet().size(); i++) {
				writer.write("[" + keys[i] + "," + this.robotAddresses.get(keys[i]) + "]");
			}
			writer.write("}");
			writer.newLine();
			// The last line has no trailing newline, which Properties.load accepts.
			writer.write("comPort=" + this.comPort);
			writer.close();
		} catch (Exception e) {
			// A write failure is reported to the user, and the in-memory settings are kept.
			JOptionPane.showMessageDialog(null, "ERROR: Unable to save settings.", "Cannot Save Settings", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static RBCSettings loadSettings(String fileName) {
		try {
			// The settings object is built inside the try, so a failure partway through discards
			// any values already read, and the caller gets plain defaults instead.
			RBCSettings settings = new RBCSettings();
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(fileName)) {
				props.load(in);
			}
			// A missing or non-numeric robotID, currentStation or comPort makes parseInt throw,
			// which falls through to the defaults. A missing boolean key simply reads as false.
			settings.robotId = Integer.parseInt(props.getProperty("robotID"));
			settings.fileOutputName = props.getProperty("fileOutputName");
			settings.station1Address = props.getProperty("station1Address");
			settings.station2Address = props.getProperty("station2Address");
			settings.station3Address = props.getProperty("station3Address");
			settings.currentStation = Integer.parseInt(props.getProperty("currentStation"));
			settings.comPort = Integer.parseInt(props.getProperty("comPort"));
			settings.timeStamped = Boolean.parseBoolean(props.getProperty("timeStamped"));
			settings.viewCamera = Boolean.parseBoolean(props.getProperty("viewCamera"));
			settings.viewLog = Boolean.parseBoolean(props.getProperty("viewLog"));
			settings.viewDebug = Boolean.parseBoolean(props.getProperty("viewDebug"));
			settings.viewDebugInput = Boolean.parseBoolean(props.getProperty("viewDebugInput"));
			settings.outputTraceFile = Boolean.parseBoolean(props.getProperty("outputTraceFile"));
			settings.outputTraceTracker = Boolean.parseBoolean(props.getProperty("outputTraceTracker"));
			String addresses = props.getProperty("robotAddresses");
			// Only a value wrapped in braces is parsed; otherwise the map stays empty. For
			// example, "{[1,ABC][4,DEF]}" becomes "[1,ABC][4,DEF]", then "1,ABC]4,DEF]" after the
			// "[" characters are removed, and splitting on "]" gives "1,ABC" and "4,DEF" because
			// split drops the trailing empty string.
			if (addresses.startsWith("{") && addresses.substring(addresses.length() - 1).compareTo("}") == 0) {
				addresses = addresses.substring(1, addresses.length() - 1);
				addresses = addresses.replace("[", "");
				String[] pairs = addresses.split("]");
				for (int i = 0; i < pairs.length; i++) {
					// an empty address list "{}" yields a single empty entry
					if (pairs[i].isEmpty()) {
						continue;
					}
					String[] pair = pairs[i].split(",");
					// An entry without a comma or with a non-numeric id throws here, and the whole
					// load falls back to defaults.
					settings.robotAddresses.put(Integer.valueOf(pair[0]), pair[1]);
				}
			}
			return settings;
		} catch (Exception e) {
			System.out.println("[ERROR] Unable to load settings.");
		}
		return new RBCSettings();
	}
}
