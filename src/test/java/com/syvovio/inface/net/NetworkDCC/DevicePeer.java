package com.syvovio.inface.net.NetworkDCC;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One socket of the DCC device app on the other end: it listens on this machine, takes the TV's
 * connection and reads and writes CRLF lines.
 */
final class DevicePeer implements Closeable {
	final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	Socket socket;
	private BufferedReader in;
	OutputStream out;

	DevicePeer() throws IOException {
		server.setSoTimeout(10000);
	}

	int port() {
		return server.getLocalPort();
	}

	DevicePeer accept() throws IOException {
		socket = server.accept();
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = socket.getOutputStream();
		return this;
	}

	/** The next line from the TV, or null once the TV closed the socket. */
	String readLine() throws IOException {
		return in.readLine();
	}

	void send(String line) throws IOException {
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	public void close() throws IOException {
		if (socket != null)
			socket.close();
		server.close();
	}
}
