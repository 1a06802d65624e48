/*
 * The serve thread sets streamTo from StartStream___, StopStream____ and RestartServer_ commands,
 * and the stream thread reads it on each tick. Tests read the volatile fields and received(),
 * which returns a copy taken under the same lock that log() uses.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Wi-Fi camera, a device these machines lack. It listens on UDP port 50000 of
 * camera.ip (127.0.0.1 by default), prints each command (key queries aside) and answers it to
 * its sender; on a stream request it sends the JPEG frames it was started with, one datagram a
 * frame, about 15 a second. Run: java stubs/camera/standin/WifiCamera.java frame1.jpg frame2.jpg
 * Its key is held and released by a datagram KEY=1 / KEY=0 to the same port.
 */
public class WifiCamera implements AutoCloseable {

	public static final int PORT = 50000;

	private final List<byte[]> frames;
	private final DatagramSocket socket;
	private final List<String> received = new ArrayList<>();
	public volatile String name = "", password = "", resolution = "640*480";
	public volatile boolean keyHeld = false;
	private final int[][] resolutions = { { 640, 480, 30 }, { 1280, 720, 15 } };
	private volatile SocketAddress streamTo = null;
	private volatile boolean closed = false;
	private volatile int framesSent = 0;

	public WifiCamera(List<byte[]> frames) throws IOException {
		this.frames = frames;
		socket = new DatagramSocket(new InetSocketAddress(
				InetAddress.getByName(System.getProperty("camera.ip", "127.0.0.1")), PORT));
		start(this::serve);
		start(this::stream);
	}

	public static void main(String[] args) throws IOException {
		List<byte[]> frames = new ArrayList<>();
		for (String file : args) {
			byte[] frame = Files.readAllBytes(Paths.get(file));
			if (frame.length >= 65507) {
				throw new IllegalArgumentException(file + " does not fit in one datagram (64 KB)");
			}
			frames.add(frame);
		}
		new WifiCamera(frames);
		System.out.println("camera stand-in on UDP port " + PORT + " with " + frames.size() + " frames");
	}

	/** The commands received so far, as printed. */
	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	@Override
	public void close() {
		closed = true;
		socket.close();
	}

	private static void start(Runnable loop) {
		new Thread(loop).start();
	}

	private void serve() {
		byte[] buf = new byte[65536];
		while (!closed) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				byte[] cmd = Arrays.copyOf(packet.getData(), packet.getLength());
				byte[] answer = answer(cmd, packet.getSocketAddress());
				if (answer != null) {
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!closed) {
					e.printStackTrace();
				}
			}
		}
	}

	private byte[] answer(byte[] cmd, SocketAddress from) {
		String text = new String(cmd, StandardCharsets.ISO_8859_1);
		byte[] ok = "OK".getBytes(StandardCharsets.US_ASCII);
		if (text.startsWith("SETCMD") && cmd.length >= 11 && (cmd[10] & 0xFF) == 0x80) {
			byte[] reply = new byte[32];
			System.arraycopy("RETCMD".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 6);
			System.arraycopy(cmd, 6, reply, 6, 5);
			reply[15] = (byte) (keyHeld ? 1 : 0);
			return reply;
		}
		boolean uart = cmd.length > 0 && cmd[0] == 0x05;
		log(uart ? "UART " + text.substring(1) : text);
		if (text.startsWith("APNAME=")) {
			name = text.substring(7);
		} else if (text.startsWith("APPASS=")) {
			password = text.substring(7);
		} else if (text.equals("ClearPass_____")) {
			password = "";
		} else if (text.equals("RestartServer_")) {
			streamTo = null;
		} else if (text.startsWith("KEY=")) {
			keyHeld = text.equals("KEY=1");
		} else if (text.startsWith("APRES=")) {
			resolution = text.substring(6);
		} else if (text.equals("GetResolution_")) {
			byte[] list = new byte[1 + 5 * resolutions.length];
			list[0] = (byte) resolutions.length;
			for (int i = 0; i < resolutions.length; i++) {
				int[] r = resolutions[i];
				byte[] entry = { (byte) r[0], (byte) (r[0] >> 8), (byte) r[1], (byte) (r[1] >> 8), (byte) r[2] };
				System.arraycopy(entry, 0, list, 1 + 5 * i, 5);
			}
			return list;
		} else if (uart) {
			return cmd; // the serial port is looped back
		} else if (text.equals("StartStream___")) {
			streamTo = from;
		} else if (text.equals("StopStream____")) {
			if (from.equals(streamTo)) {
				streamTo = null;
			}
			System.out.println("camera: " + framesSent + " frames sent");
			return null;
		} else {
			return null;
		}
		return ok;
	}

	private synchronized void log(String line) {
		received.add(line);
		System.out.println("camera: " + line);
	}

	private void stream() {
		int next = 0;
		while (!closed) {
			SocketAddress to = streamTo;
			if (to != null && !frames.isEmpty()) {
				byte[] frame = frames.get(next++ % frames.size());
				try {
					socket.send(new DatagramPacket(frame, frame.length, to));
					framesSent++;
				} catch (IOException e) {
					streamTo = null;
				}
			}
			try {
				Thread.sleep(1000 / 15);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
