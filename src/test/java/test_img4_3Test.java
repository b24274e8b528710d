/*
 * Drives one test_img4_3 sketch against a local MJPEG server that feeds it all-green or all-blue
 * frames, reached through the HTTP proxy settings. The subclass S takes pixel and steering
 * snapshots inside draw. The JUnit thread polls those volatile fields with until(). Tests run in
 * name order and share the one sketch, so each depends on the state the last one left: camera
 * running, first switch done, forced switch, then mouse steering.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.*;
import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runners.MethodSorters;
import processing.core.*;
import processing.event.MouseEvent;

// One sketch, joined as main() joins it, in a window under Xvfb; the camera stand-in is its proxy.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class test_img4_3Test {

	static final int GREEN = 0x00C000, BLUE = 0x0000FF;

	public static class S extends test_img4_3 {
		volatile int[] shot, before;
		volatile float[] steer;
		volatile int got, changed;

		public void draw() {
			float x = mosX, y = mosY, r = rot;
			super.draw();
			// Holds steering values from before and after super.draw(), plus mouseX, so d_steering
			// can check a single frame's step.
			steer = new float[] { x, y, r, mosX, mosY, rot, mouseX };
			if (shot == null) {
				loadPixels();
				shot = pixels.clone();
				// The first snapshot is kept as a frame drawn before any camera picture arrived.
				if (before == null) before = shot;
			}
		}

		public void change() {
			super.change();
			if (changed == 0) changed = frameCount;
		}

		public void captureMJPEGEvent(PImage img) {
			while (before == null) delay(5);
			super.captureMJPEGEvent(img);
			got++;
		}
	}

	static S s = new S();

	@BeforeClass
	public static void start() throws Exception {
		String[] args = { "8091", jpg(GREEN), jpg(BLUE) };
		new Thread(() -> { try { MjpegCamera.main(args); } catch (Exception e) { e.printStackTrace(); } }).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8091");
		PApplet.runSketch(new String[] { "--bgcolor=#FFFFFF", "test_img4_3" }, s);
	}

	static String jpg(int rgb) throws Exception {
		BufferedImage i = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) i.getRaster().getDataBuffer()).getData(), rgb);
		File f = File.createTempFile("cam", ".jpg");
		f.deleteOnExit();
		ImageIO.write(i, "jpg", f);
		return f.getPath();
	}

	static void until(BooleanSupplier b) {
		for (int t = 0; !b.getAsBoolean(); t++) {
			// 6000 polls of 10 ms allow about a minute.
			assertTrue("timed out", t < 6000);
			s.delay(10);
		}
	}

	// A frame drawn wholly after the call.
	static int[] shot() {
		// Clearing twice skips a frame that was already being drawn when the first clear happened.
		for (int i = 0; i < 2; i++) {
			s.shot = null;
			until(() -> s.shot != null);
		}
		return s.shot;
	}

	static float[] hsb(int c) {
		return Color.RGBtoHSB(c >> 16 & 255, c >> 8 & 255, c & 255, null);
	}

	static boolean is(int px, int rgb) {
		float[] a = hsb(px);
		// Matches on hue within 0.03 and saturation above 0.5 rather than on exact RGB.
		return Math.abs(a[0] - hsb(rgb)[0]) < .03f && a[1] > .5f;
	}

	// Pixels of the picture's hue, d or more from the middle (200: where only the parts reach).
	static int count(int[] px, int rgb, int d) {
		int n = 0;
		for (int i = 0; i < px.length; i++)
			if (is(px[i], rgb) && (Math.abs(i % 800 - 400) >= d || Math.abs(i / 800 - 300) >= d * 3 / 4)) n++;
		return n;
	}

	@Test
	public void a_start() {
		until(() -> s.frameCount > 2);
		assertEquals(800, s.width);
		assertEquals(600, s.height);
		assertEquals(PConstants.OPENGL, s.g.getClass().getName());
		for (PImage i : new PImage[] { s.pigeonImg, s.sdImg, s.woodImg, s.treeImg }) assertNotNull(i);
		int f = s.frameCount;
		until(() -> s.frameCount > f + 10);
	}

	@Test
	public void b_liveView() {
		until(() -> s.got > 0);
		int[] px = shot();
		int c = count(px, GREEN, 0) > 0 ? GREEN : BLUE;
		assertEquals(0, count(s.before, c, 0));
		for (int y = 240; y < 360; y += 4)
			for (int x = 320; x < 480; x += 4) assertTrue(is(px[y * 800 + x], c));
		assertTrue(count(px, c, 200) > 0);
	}

	@Test
	public void c_switch() {
		List<String> asked = MjpegCamera.asked;
		until(() -> s.changed > 0 && asked.size() > 1 && MjpegCamera.open.size() == 1);
		assertEquals(100, s.changed);
		// Connection n gets picture n % 2, green when even, so the next stream's color is known in
		// advance.
		int n = asked.size(), next = n % 2 == 0 ? GREEN : BLUE;
		int[] rand = s.part[0].t_rand.clone();
		PImage wood = s.woodImg;
		s.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 400, 300, PConstants.LEFT, 1));
		until(() -> asked.size() == n + 1 && MjpegCamera.open.size() == 1);
		assertTrue(Arrays.asList(s.urls).contains(asked.get(n)));
		assertFalse(Arrays.equals(rand, s.part[0].t_rand));
		assertNotSame(wood, s.woodImg);
		// GREEN ^ BLUE ^ next is whichever of the two colors is not next.
		until(() -> { int[] px = shot(); return count(px, next, 0) > 20000 && count(px, GREEN ^ BLUE ^ next, 0) == 0; });
	}

	@Test
	public void d_steering() {
		s.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, 800, 600, PConstants.LEFT, 0));
		until(() -> s.steer[6] == 800);
		float[] m = s.steer;
		// Position moves a tenth of the way to the mouse, e.g. from 400 to 440 when heading for
		// 800.
		assertEquals(m[0] + (800 - m[0]) / 10, m[3], 1e-3);
		assertEquals(m[1] + (600 - m[1]) / 10, m[4], 1e-3);
		// Rotation grows by 0.002 each frame.
		assertEquals(m[2] + 0.002f, m[5], 1e-6);
	}
}
