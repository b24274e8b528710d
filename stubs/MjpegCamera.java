// Stand-in for the network cameras: MjpegCamera PORT PICTURE.jpg... listens on 127.0.0.1:PORT and
// answers each GET, sent to it as a proxy or directly, with a multipart/x-mixed-replace stream that
// repeats one picture until the client closes; each new connection takes the next picture.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class MjpegCamera {

	static final List<String> asked = new Vector<>();
	static final List<Socket> open = new Vector<>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		for (int n = 0; ; n++) {
			Socket s = server.accept();
			byte[] jpg = Files.readAllBytes(Paths.get(args[1 + n % (args.length - 1)]));
			new Thread(() -> serve(s, jpg)).start();
		}
	}

	static void serve(Socket s, byte[] jpg) {
		open.add(s);
		try (s) {
			String url = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split(" ")[1];
			System.out.println(url);
			asked.add(url);
			OutputStream out = s.getOutputStream();
			out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());
			while (true) {
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes());
				out.write(jpg);
				out.write("\r\n".getBytes());
				out.flush();
				Thread.sleep(200);
			}
		} catch (Exception e) {
		} finally {
			open.remove(s);
		}
	}
}
