/*
 * Shows a modal dialog that edits the settings' map from robot id to Bluetooth address through a
 * two-column table. The constructor builds the widgets and then copies the current map into a
 * table model that keeps rows in ascending id order with no duplicate ids. Add asks for an id and
 * inserts a placeholder address, Remove deletes the selected row after confirmation, and address
 * cells can be edited in place. OK replaces the map with the table contents, closes the dialog and
 * writes settings.ini, while Cancel or closing the window discards all edits.
 */
package com.peltaza.settings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Edits stay in the table model until OK, so the RBCSettings object passed in is changed only by
 * okButtonHit.
 */
public class RBCBluetoothAddsWindow extends JDialog {
	private static final long serialVersionUID = -5131818516360294183L;
	private RBCSettings settings;

	public RBCBluetoothAddsWindow(RBCSettings newSettings) {
		this.settings = newSettings;
		initComponents();
		inputSettings();
	}

	private void initComponents() {
		this.setModal(true);
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		listOfAdds = new JTable();
		scrollPane = new JScrollPane();
		buttonBar = new JPanel();
		addButton = new JButton();
		removeButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		// The model must be set here, before the column-0 settings below, because those calls need
		// the model's columns to exist.
		listOfAdds = new JTable(new BlueAddressTableModel());
		setMinimumSize(new Dimension(160, 36));
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
		dialogPane.setLayout(new BorderLayout());
		contentPanel.setLayout(new GridBagLayout());
		((GridBagLayout) contentPanel.getLayout()).columnWidths = new int[3];
		((GridBagLayout) contentPanel.getLayout()).rowHeights = new int[6];
		((GridBagLayout) contentPanel.getLayout()).columnWeights = new double[] {
				0.0, 0.0, 1.0E-4 };
		((GridBagLayout) contentPanel.getLayout()).rowWeights = new double[] {
				0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4 };
		listOfAdds.getColumnModel().getColumn(0).setPreferredWidth(15);
		listOfAdds.getColumnModel().getColumn(0).setResizable(false);
		listOfAdds.getColumnModel().setColumnSelectionAllowed(false);
		listOfAdds.setDragEnabled(false);
		listOfAdds.setCellSelectionEnabled(false);
		listOfAdds.setRowSelectionAllowed(true);
		// With no row sorter, view row indexes equal model row indexes, which lets removeButtonHit
		// pass the selected view row straight to the model.
		listOfAdds.setAutoCreateRowSorter(false);
		scrollPane.setViewportView(listOfAdds);
		listOfAdds.getTableHeader().setReorderingAllowed(false);
		listOfAdds.getTableHeader().setResizingAllowed(false);
		// Single selection, so Remove always acts on a single row.
		listOfAdds.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		contentPanel.add(scrollPane, new GridBagConstraints(0, 0, 3, 5, 0.0,
				40.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		addButton.setText("Add");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addButtonHit();
			}
		});
		contentPanel.add(addButton, new GridBagConstraints(0, 6, 1, 1, 1.5,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		removeButton.setText("Remove");
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeButtonHit();
			}
		});
		contentPanel.add(removeButton, new GridBagConstraints(1, 6, 1, 1, 1.5,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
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
		setSize(245, 284);
		setResizable(false);
		setLocationRelativeTo(getOwner());
		setTitle("Robot Addresses");
		addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}

			// Closing the window takes the same path as Cancel, so closing never saves edits.
			public void windowClosing(WindowEvent e) {
				cancelButtonHit();
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowActivated(WindowEvent e) {
			}
		});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void addValue(int id, String address) {
		((BlueAddressTableModel) listOfAdds.getModel()).addValue(id, address);
	}

	private void removeRow(int row) {
		((BlueAddressTableModel) listOfAdds.getModel()).removeValue(row);
	}

	private void removeButtonHit() {
		// getSelectedRow returns -1 when no row is selected, and the method then does nothing.
		if (listOfAdds.getSelectedRow() <= -1)
			return;
		// The id is read only to name the robot in the confirmation prompt.
		int id = ((Integer) listOfAdds.getModel().getValueAt(
				listOfAdds.getSelectedRow(), 0)).intValue();
		int n = JOptionPane.showConfirmDialog(this,
				"Are you sure you wish to remove robot " + id + "?",
				"Remove Robot Address", JOptionPane.YES_NO_OPTION);
		if (n == JOptionPane.YES_OPTION) {
			removeRow(listOfAdds.getSelectedRow());
		}
	}

	private void addButtonHit() {
		String input = JOptionPane.showInputDialog(this,
				"Enter the robot's id:");
		// Cancelling the input dialog returns null, and an empty entry is treated the same way:
		// nothing is added.
		if ((input == null) || input.equals(""))
			return;
		try {
			int id = Integer.parseInt(input);
			// A new robot starts with a placeholder address that the user then edits in the
			// address column. If the id is already in the table, addValue returns false and
			// nothing changes, with no message.
			addValue(id, "000000000000");
		} catch (Exception e) {
			// Text such as "12a" makes parseInt throw, and an error box is shown instead.
			JOptionPane.showMessageDialog(null,
					"ERROR: The robot's id must be an integer.",
					"Error Adding Robot", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void inputSettings() {
		// The TreeMap yields keys in ascending order, so each addValue call appends at the end of
		// the table model.
		Object[] keys = this.settings.robotAddresses.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			int id = ((Integer) keys[i]).intValue();
			String value = this.settings.robotAddresses.get(Integer.valueOf(id));
			addValue(id, value);
		}
	}

	private void cancelButtonHit() {
		setVisible(false);
		dispose();
	}

	private void okButtonHit() {
		TableModel model = listOfAdds.getModel();
		int rows = listOfAdds.getModel().getRowCount();
		// A fresh map is built rather than editing the old one, so rows removed in the dialog also
		// disappear from the settings.
		this.settings.robotAddresses = new TreeMap<Integer, String>();
		for (int i = 0; i < rows; i++) {
			Integer id = (Integer) model.getValueAt(i, 0);
			String value = (String) model.getValueAt(i, 1);
			this.settings.robotAddresses.put(id, value);
		}
		// The dialog is closed before the file is written; a failed save is reported by
		// saveSettings itself.
		cancelButtonHit();
		this.settings.saveSettings("settings.ini");
	}

	private JPanel dialogPane;
	private JPanel contentPanel;
	private JPanel buttonBar;
	private JButton addButton;
	private JButton removeButton;
	private JButton okButton;
	private JButton cancelButton;
	private JScrollPane scrollPane;
	private JTable listOfAdds;

	/**
	 * Holds the rows as two parallel vectors: ids.get(i) and addresses.get(i) always describe the
	 * same row, so every change must update both at the same index.
	 */
	class BlueAddressTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 8936841443456418365L;
		private String[] columnNames = { "Robot Id", "Bluetooth Address" };
		private Vector<String> addresses = new Vector<String>();
		private Vector<Integer> ids = new Vector<Integer>();

		public void addRow(int id, String address) {
			this.ids.add(id);
			this.addresses.add("" + address);
		}

		public int getColumnCount() {
			return this.columnNames.length;
		}

		public int getRowCount() {
			return this.ids.size();
		}

		public String getColumnName(int col) {
			return this.columnNames[col];
		}

		/**
		 * Inserts before the first larger id to keep ascending order. For example, with ids [2,
		 * 5], adding 3 stops at index 1 and gives [2, 3, 5], while adding 5 reaches the equal id
		 * at index 1 and returns false. It returns true only when a row was added.
		 */
		public boolean addValue(int id, String address) {
			int size = this.ids.size();
			for (int i = 0; i < size; i++) {
				if (this.ids.get(i).intValue() > id) {
					this.ids.add(i, id);
					this.addresses.add(i, new String(address));
					// Notifies the JTable so it redraws with the shifted rows.
					fireTableDataChanged();
					return true;
				}
				if (this.ids.get(i).intValue() == id) {
					return false;
				}
			}
			this.ids.add(id);
			this.addresses.add(new String(address));
			fireTableDataChanged();
			return true;
		}

		public Object getValueAt(int row, int col) {
			if (col == 0) {
				return this.ids.get(row);
			}
			return this.addresses.get(row);
		}

		public void removeValue(int row) {
			// A row index past the end is ignored.
			if (row >= this.ids.size()) {
				return;
			}
			this.ids.remove(row);
			this.addresses.remove(row);
			fireTableDataChanged();
		}

		/**
		 * Column 0 never reaches here from the table because isCellEditable blocks it. An address
		 * is stored only if it is one or more ASCII letters or digits: "001A7D" is accepted, while
		 * "00:1A" or an empty string is silently dropped.
		 */
		public void setValueAt(Object value, int row, int col) {
			if (col == 0) {
				try {
					this.ids.set(row, (Integer) value);
				} catch (Exception e) {
					System.out.println("[ERROR] Received a non int for id.");
				}
			} else if (((String) value).matches("\\p{Alnum}+")) {
				this.addresses.set(row, "" + value);
			}
		}

		/**
		 * Only the address column is editable; ids stay fixed so the sort order built by addValue
		 * cannot be broken by an edit.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col < 1) {
				return false;
			}
			return true;
		}
	}
}
