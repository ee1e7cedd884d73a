// Stand-in for the mldb device bridge and its server, which can't be had here (see README). It does what
// the project's code calls: start-server, kill-server, devices, getprop, forward and get-daemon-compat,
// and the server's host: services. Devices, states and properties come from the text file named by
// MLDB_DEVICES_FILE, read anew at each use:
//   device <serial> <state>
//   prop <serial> <name> <value>
//   compat <serial> <number>
package mldbstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Mldb {
	private static final int SERVER_VERSION = 41;
	private static final String FEATURES = "track-devices,get-daemon-compat";

	private static final class Device {
		String state;
		final Map<String, String> props = new LinkedHashMap<>();
		String compat;
	}

	private Mldb() {
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		List<String> a = new ArrayList<>(Arrays.asList(args));
		String serial = null;
		if (a.size() >= 2 && a.get(0).equals("-s")) {
			serial = a.get(1);
			a = a.subList(2, a.size());
		}
		if (a.isEmpty()) {
			fail("no command given");
		}
		String command = a.get(0);
		List<String> rest = a.subList(1, a.size());
		switch (command) {
		case "server":
			serve();
			break;
		case "start-server":
			startServer();
			break;
		case "kill-server":
			killServer();
			break;
		case "devices":
			System.out.println("List of devices attached");
			System.out.print(deviceList());
			break;
		case "getprop":
			Device device = target(serial);
			if (rest.size() > 1) {
				fail("usage: getprop [name]");
			} else if (rest.size() == 1) {
				System.out.println(device.props.getOrDefault(rest.get(0), ""));
			} else {
				device.props.forEach((name, value) -> System.out.println("[" + name + "]: [" + value + "]"));
			}
			break;
		case "forward":
			target(serial);
			if (rest.size() != 2 || !rest.stream().allMatch(s -> s.matches("tcp:\\d{1,5}"))) {
				fail("usage: forward tcp:<local> tcp:<remote>");
			}
			break;
		case "get-daemon-compat":
			String compat = target(serial).compat;
			if (compat != null) {
				System.out.println(compat);
			}
			break;
		default:
			fail("unknown command " + command);
		}
		System.out.flush();
	}

	private static void fail(String message) {
		System.err.println("error: " + message);
		System.exit(1);
	}

	static Map<String, Device> readDevices() throws IOException {
		Map<String, Device> devices = new LinkedHashMap<>();
		String file = System.getenv("MLDB_DEVICES_FILE");
		if (file == null || !Files.isRegularFile(Path.of(file))) {
			return devices;
		}
		for (String line : Files.readAllLines(Path.of(file))) {
			String[] f = line.trim().split("\\s+", 4);
			if (f.length < 3 || f[0].startsWith("#")) {
				continue;
			}
			Device device = devices.computeIfAbsent(f[1], s -> new Device());
			if (f[0].equals("device")) {
				device.state = f[2];
			} else if (f[0].equals("prop")) {
				device.props.put(f[2], f.length > 3 ? f[3] : "");
			} else if (f[0].equals("compat")) {
				device.compat = f[2];
			}
		}
		devices.values().removeIf(d -> d.state == null);
		return devices;
	}

	static String deviceList() throws IOException {
		return readDevices().entrySet().stream().map(e -> e.getKey() + "\t" + e.getValue().state + "\n")
				.collect(Collectors.joining());
	}

	/** The device a command is for: the one named by -s, else the only one connected. */
	private static Device target(String serial) throws IOException {
		Map<String, Device> devices = readDevices();
		if (serial == null) {
			List<String> online = devices.keySet().stream().filter(s -> devices.get(s).state.equals("device"))
					.collect(Collectors.toList());
			if (online.size() != 1) {
				fail(online.isEmpty() ? "no devices found" : "more than one device");
			}
			serial = online.get(0);
		}
		Device device = devices.get(serial);
		if (device == null) {
			fail("device '" + serial + "' not found");
		} else if (!device.state.equals("device")) {
			fail("device '" + serial + "' is " + device.state);
		}
		return device;
	}

	private static int port() {
		String port = System.getenv("MLDB_SERVER_PORT");
		return port == null ? 5038 : Integer.parseInt(port);
	}

	/** Asks the server its version: true when one answers, false when none listens. */
	private static boolean serverRunning() {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port())) {
			send(socket.getOutputStream(), "host:version");
			return Arrays.equals(new DataInputStream(socket.getInputStream()).readNBytes(4), "OKAY".getBytes());
		} catch (IOException e) {
			return false;
		}
	}

	private static void startServer() throws IOException, InterruptedException {
		if (serverRunning()) {
			return;
		}
		System.out.println("* daemon not running; starting now at tcp:" + port());
		String java = ProcessHandle.current().info().command().orElse("java");
		new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Mldb.class.getName(), "server")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !serverRunning(); i++) {
			Thread.sleep(100);
		}
		if (!serverRunning()) {
			fail("could not start the server");
		}
		System.out.println("* daemon started successfully");
	}

	private static void killServer() throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port())) {
			send(socket.getOutputStream(), "host:kill");
			socket.getInputStream().readAllBytes();
			// the server answers the kill once its port is free
		} catch (java.net.ConnectException e) {
			// no server running: nothing to stop
		}
	}

	/** Writes four hex digits of length, then the text. */
	private static void send(OutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(String.format("%04x", bytes.length).getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	private static ServerSocket server;
	private static Thread acceptor;

	private static void serve() throws IOException {
		server = new ServerSocket(port(), 50, InetAddress.getLoopbackAddress());
		acceptor = Thread.currentThread();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> answer(socket)).start();
		}
	}

	private static void answer(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			int length = Integer.parseInt(new String(in.readNBytes(4), StandardCharsets.UTF_8), 16);
			String request = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			switch (request) {
			case "host:version":
				out.write("OKAY".getBytes());
				send(out, String.format("%04x", SERVER_VERSION));
				break;
			case "host:features":
				out.write("OKAY".getBytes());
				send(out, FEATURES);
				break;
			case "host:devices":
				out.write("OKAY".getBytes());
				send(out, deviceList());
				break;
			case "host:kill":
				// no connection is taken once the kill is answered: the closed socket stops listening
				// only when the accepting thread has let go of it
				server.close();
				acceptor.join();
				out.write("OKAY".getBytes());
				out.flush();
				socket.close();
				System.exit(0);
				break;
			case "host:track-devices":
				out.write("OKAY".getBytes());
				String sent = null;
				while (true) {
					String list = deviceList();
					if (!list.equals(sent)) {
						send(out, list);
						sent = list;
					}
					Thread.sleep(100);
				}
			default:
				out.write("FAIL".getBytes());
				send(out, "unknown service " + request);
			}
		} catch (IOException | NumberFormatException | InterruptedException e) {
			// the client went away or spoke out of turn: this connection ends
		}
	}
}
