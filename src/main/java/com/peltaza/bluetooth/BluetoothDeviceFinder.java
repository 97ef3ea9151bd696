/*
 * Finds nearby Bluetooth devices and their serial-port services through the javax.bluetooth API.
 * scanForBtDevice starts an inquiry and waits on this object until inquiryCompleted notifies it.
 * It then runs one service search per device and waits for serviceSearchCompleted each time. The
 * discovery callbacks fill the shared vectors. A helper thread cancels the inquiry after 20
 * seconds if it has not completed, and the cancellation ends the inquiry. The returned strings
 * line up by index with the connection URLs gathered in urls.
 */
package com.peltaza.bluetooth;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class BluetoothDeviceFinder implements DiscoveryListener, Runnable {
    
  //Serial Port Profile
  private static final UUID uuid = new UUID("1101",true);
  
  private Vector<RemoteDevice> devices;
  private Vector<ServiceRecord> records;
  private Vector<String> urls;
  private Vector<String> addresses;
    
  /**
   * Set by inquiryCompleted and read by the timeout thread to decide whether to cancel.
   */
  private boolean scanCompleted;
    
  public Vector<String> scanForBtDevice() {
    scanCompleted = false;
    devices =  new Vector<RemoteDevice>();
    urls = new Vector<String>();
    addresses = new Vector<String>();
    (new Thread(this)).start();
    // The inquiry starts while this thread holds the monitor. Because inquiryCompleted is
    // synchronized, its notifyAll cannot run before wait has released the monitor.
    synchronized(this) {
      try {
        LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
        try {
          this.wait();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      catch (BluetoothStateException e) {
        e.printStackTrace();
      }
    }
    Enumeration<RemoteDevice> deviceEnum = devices.elements();
    while(deviceEnum.hasMoreElements()) {
      RemoteDevice d = deviceEnum.nextElement();
      System.out.println("[BLUETOOTH LOG] discovered address: " + d.getBluetoothAddress());
      synchronized(this) {
        records = new Vector<ServiceRecord>();
        try {           
          LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(new int[] { 0x0100, 0x0101, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4 }, new UUID[] { uuid }, d, this);
          try {
            this.wait();
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        catch (BluetoothStateException e) {
          e.printStackTrace();
        }
      }
      Enumeration<ServiceRecord> recordEnum = records.elements();
      while(recordEnum.hasMoreElements()) {
        ServiceRecord r = recordEnum.nextElement();
        String name = null;
          // Attribute 0x0100 is the service name. It is null when the record lacks it, and the
          // name then prints as "null".
          DataElement nameDataElement = r.getAttributeValue(0x0100);
          if(nameDataElement != null)
            name = nameDataElement.getValue().toString();
          System.out.println("[BLUETOOTH LOG] Name attribute: " + name);
          // This gives a URL with no authentication and no encryption, and without requiring the
          // master role.
          String url = r.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
          System.out.println("[BLUETOOTH LOG] url: " + url);
          urls.add(url);
          // urls and addresses grow together, one entry per service record, so a device with
          // several records appears several times.
          addresses.add(d.getBluetoothAddress() + " (" + name + ")");
        }
      }
      return addresses;
    }
    
    /**
     * Guards only the device inquiry; service searches have no timeout here.
     */
    public void run() {
      try {
        Thread.sleep(20000);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (!scanCompleted){
        System.out.println("[BLUETOOTH LOG] Scanning timed out");
        try {
          if (LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this)) {
            System.out.println("[BLUETOOTH LOG] Scan cancelled");
          }
        }
        catch (BluetoothStateException bse){
          System.out.println("[BLUETOOTH LOG] Got BluetoothStateException: " + bse);
        }
      }
    }
    
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
      devices.addElement(btDevice);
    }
    
    public synchronized void inquiryCompleted(int discType) {
      scanCompleted = true;
    this.notifyAll();
  }
    
  public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    for (int i = 0; i < servRecord.length; i++) {
      records.addElement(servRecord[i]);
    }
  }
    
    public synchronized void serviceSearchCompleted(int transID, int respCode) {
      this.notifyAll();
    }
    
    }
