/*
 * Value type that pairs a device ID with its state, where equality covers both fields. Static
 * helpers turn the text output of a device listing command into an array of these values and look
 * up an ID in such an array. The string-based parser wraps its text in a reader and delegates to
 * the reader-based one, which works line by line.
 */
package com.soldarex.common.core.mldb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holder for the information about a device
 *
 */
public final class DeviceInfo {

	/** The device's ID */
	public String deviceID;

	/** The device's state */
	public String state;


	public DeviceInfo(String deviceID, String state) {
		this.deviceID = deviceID;
		this.state = state;
	}

	/**
	 * Create a string representation
	 */
	@Override
	public String toString() {
		return "id: "+deviceID+" state: "+state;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null || getClass() != obj.getClass())
			return false;

		DeviceInfo other = (DeviceInfo) obj;

		if(Objects.equals(deviceID, other.deviceID) && Objects.equals(state, other.state))
			return true;

		return false;

	}

	@Override
	public int hashCode() {
		// The state hash is multiplied by 7 before the XOR, so swapping the ID and state values
		// usually changes the hash; a null field hashes to 0.
		return Objects.hashCode(deviceID) ^ Objects.hashCode(state) * 7;
	}


	private static final Logger logger = Logger.getLogger(DeviceInfo.class.getName());

	/**
	 * Parse the device list returned by ‘mldb devices’
	 */
	public static DeviceInfo[] parseDeviceList(String input) {
		try(Reader reader = new StringReader(input)){
			try(BufferedReader buf = new BufferedReader(reader)){
				return parseDeviceList(buf);
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Unexpected IOException with string input", ioe);
			return new DeviceInfo[0];
		}
	}

	/**
	 * Parse the device list returned by ‘mldb devices’
	 */
	public static DeviceInfo[] parseDeviceList(BufferedReader input) throws IOException {
		List<DeviceInfo> devices = new ArrayList<>();

		while(true) {
			String s = input.readLine();
			if(s == null)
				break;

			// The header line, lines starting with '*', and blank lines describe no device and are
			// skipped.
			if(s.equals("List of devices attached"))
				continue;
			if(s.startsWith("*"))
				continue;
			if(s.trim().isEmpty())
				continue;

			// Splits on runs of spaces and tabs, so "abc123\tdevice" gives ID "abc123" and state
			// "device". A line with extra fields keeps only the first two, and a line with one
			// field is dropped.
			String[] fields = s.split("[ \t]+");
			if(fields.length < 2) {
				logger.warning("Failed to recognice line: "+s);
				continue;
			} else if(fields.length > 2) {
				logger.warning("More than 2 fields in line: "+s);
			}
			devices.add(new DeviceInfo(fields[0], fields[1]));
		}

		return devices.toArray(new DeviceInfo[devices.size()]);
	}

	public static DeviceInfo findDevice(DeviceInfo[] deviceList, String deviceId) {
		DeviceInfo result = null;
		for (DeviceInfo device : deviceList) {
			// deviceId must not be null, since equals is called on it. The first match wins, and
			// null is returned when nothing matches.
			if(deviceId.equals(device.deviceID)) {
				result = device;
				break;
			}
		}
		return result;
	}
}
