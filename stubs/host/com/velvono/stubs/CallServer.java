// Stand-in for the call server (port 8083), which is not rebuilt here. Run it with
//   java stubs/host/com/velvono/stubs/CallServer.java [port]
// It listens on this machine, prints each user id a phone sends, and sends every connected phone
// each line given on its standard input (such as call/12 or noti:hello). Tests start it in-process.
package com.velvono.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CallServer implements Closeable {
	public final BlockingQueue<String> ids = new LinkedBlockingQueue<String>();
	private final List<Socket> phones = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket server;

	public CallServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(this::accept);
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		try {
			while (true) {
				Socket phone = server.accept();
				phones.add(phone);
				daemon(() -> read(phone));
			}
		} catch (IOException closed) {
		}
	}

	private void read(Socket phone) {
		byte[] buffer = new byte[100];
		try {
			for (int n; (n = phone.getInputStream().read(buffer)) > 0;) {
				String id = new String(buffer, 0, n);
				System.out.println("call server: id " + id + " from " + phone.getRemoteSocketAddress());
				ids.add(id);
			}
		} catch (IOException closed) {
		}
		phones.remove(phone);
	}

	public void send(String message) throws IOException {
		for (Socket phone : phones)
			phone.getOutputStream().write(message.getBytes());
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket phone : phones)
			phone.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
		try (CallServer server = new CallServer(port)) {
			System.out.println("call server: listening on port " + port + "; each line typed is sent to the phones");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;)
				if (!line.trim().isEmpty())
					server.send(line.trim());
		}
	}
}
