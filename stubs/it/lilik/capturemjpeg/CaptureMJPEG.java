// Stand-in for the CaptureMJPEG Processing library, which no registry serves: reads a camera's
// multipart/x-mixed-replace stream over java.net and hands each JPEG in it to the sketch's
// captureMJPEGEvent(PImage).
package it.lilik.capturemjpeg;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import javax.imageio.ImageIO;
import processing.core.PApplet;
import processing.core.PImage;

public class CaptureMJPEG implements Runnable {

	private PApplet parent;
	private String url;
	private volatile HttpURLConnection con;
	private volatile boolean run;

	public CaptureMJPEG(PApplet parent, String url) {
		this.parent = parent;
		this.url = url;
	}

	public void startCapture() {
		run = true;
		new Thread(this).start();
	}

	public void stopCapture() {
		run = false;
		if (con != null) con.disconnect();
	}

	public void run() {
		try {
			Method event = parent.getClass().getMethod("captureMJPEGEvent", PImage.class);
			con = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = new BufferedInputStream(con.getInputStream());
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			// A JPEG runs from its FF D8 marker to its FF D9 marker; the part headers lie between.
			for (int p = 0, c; run && (c = in.read()) >= 0; p = c) {
				if (p == 0xFF && c == 0xD8) {
					jpg.reset();
					jpg.write(p);
				}
				jpg.write(c);
				if (p == 0xFF && c == 0xD9) {
					event.invoke(parent, new PImage(ImageIO.read(new ByteArrayInputStream(jpg.toByteArray()))));
				}
			}
		} catch (Exception e) {
			if (run) e.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
		}
	}
}
