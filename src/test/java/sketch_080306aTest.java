import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/**
 * Runs the sketch as its main does, on a 64x40 picture of six vertical stripes, each of one
 * bucket colour and none wider than the one before: black over half the picture, then two pairs
 * of equal width. Red equals green in each, so buckets that only swap red and green are at equal
 * mean distances. It drives the sketch with mouse events.
 */
public class sketch_080306aTest {

	static final int[] COULEURS = { 0x000000, 0xE0E020, 0x2020E0, 0xF0F0F0, 0x8080C0, 0xC0C040 };
	static final int[] LARGEURS = { 34, 10, 8, 8, 2, 2 };

	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();
	sketch_080306a s;

	void lancer() throws Exception {
		BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0, c = 0, fin = LARGEURS[0]; x < 64; x++) {
			if (x == fin) fin += LARGEURS[++c];
			for (int y = 0; y < 40; y++) img.setRGB(x, y, COULEURS[c]);
		}
		ImageIO.write(img, "gif", new File(dossier.newFolder("data"), "base.gif"));
		// Processing 2 sizes the window after setup() on the event thread, and now and then lays
		// it out at its default 100x100 before that, which it then keeps: such a start is made
		// again, once.
		for (int essai = 0; essai < 2 && (s == null || !taille()); essai++) {
			fermer();
			s = new sketch_080306a();
			PApplet.runSketch(new String[] { "--sketch-path=" + dossier.getRoot(), "sketch_080306a" }, s);
			arrive(this::taille, 10000);
		}
		assertTrue("window of the picture's size", taille());
		images(2);
	}

	boolean taille() {
		return s.frameCount > 2 && s.getWidth() == s.base.width && s.getHeight() == s.base.height
				&& s.width == s.base.width && s.height == s.base.height;
	}

	@After
	public void fermer() throws Exception {
		if (s == null) return;
		s.noLoop();
		s.dispose();
		if (s.frame != null) s.frame.dispose();
		EventQueue.invokeAndWait(() -> {}); // the next sketch's start waits on the event thread
	}

	/** Polls c for at most ms milliseconds and tells whether it came true. */
	boolean arrive(BooleanSupplier c, long ms) throws Exception {
		for (long fin = System.currentTimeMillis() + ms; !c.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > fin) return false;
		}
		return true;
	}

	void attendre(BooleanSupplier c) throws Exception {
		assertTrue("timed out", arrive(c, 60000));
	}

	void images(int n) throws Exception {
		int f = s.frameCount;
		attendre(() -> s.frameCount >= f + n);
	}

	void souris(int id, int x, int y) throws Exception {
		int mod = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		int bouton = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		EventQueue.invokeAndWait(() -> s.dispatchEvent(
				new MouseEvent(s, id, System.currentTimeMillis(), mod, x, y, 1, false, bouton)));
	}

	/** Presses the menu at x and lets go once the palette is being computed. */
	void choisir(int x) throws Exception {
		souris(MouseEvent.MOUSE_PRESSED, x, 20);
		attendre(() -> s.phase != 0);
		souris(MouseEvent.MOUSE_RELEASED, x, 20);
		attendre(() -> s.phase == 2);
	}

	/** Moves the mouse and waits until the chart has been drawn for that position. */
	void placer(int x, int y) throws Exception {
		souris(MouseEvent.MOUSE_MOVED, x, y);
		images(3);
	}

	double distance(int rgb, float r, float v, float b) {
		return Math.sqrt(sq((rgb >> 16 & 255) - r) + sq((rgb >> 8 & 255) - v) + sq((rgb & 255) - b));
	}

	double sq(double d) {
		return d * d;
	}

	double moyenne(float r, float v, float b) {
		double somme = 0;
		for (int p : s.base.pixels) somme += distance(p, r, v, b);
		return somme / s.base.pixels.length;
	}

	boolean dedans(sketch_080306a.Carres c) {
		return c.x * s.tCar + s.tCar < s.width && c.y * s.tCar + s.tCar < s.height;
	}

	int couleur(sketch_080306a.Palettes p) {
		return (int) p.rou << 16 | (int) p.ver << 8 | (int) p.ble;
	}

	@Test
	public void demarrage() throws Exception {
		lancer();
		images(10);
		assertEquals(64, s.width);
		assertEquals(40, s.height);
		assertEquals(64, s.getWidth());
		assertEquals(40, s.getHeight());
		assertEquals(0, s.phase);
		assertEquals(0, s.choixAlgo);
	}

	@Test
	public void algo1() throws Exception {
		lancer();
		choisir(10);
		assertEquals(1, s.choixAlgo);
		double[] moyennes = new double[4096];
		for (int i = 0; i < 4096; i++) moyennes[i] = moyenne(i / 256 * 16, i / 16 % 16 * 16, i % 16 * 16);
		Arrays.sort(moyennes);
		sketch_080306a.Palettes[] pal = s.palette;
		for (int r = 0; r < 21; r++) {
			assertEquals("palette " + r, moyennes[r], moyenne(pal[r].rou, pal[r].ver, pal[r].ble), 1e-3);
		}
	}

	@Test
	public void algo2() throws Exception {
		lancer();
		choisir(50);
		assertEquals(2, s.choixAlgo);
		for (int r = 0; r < COULEURS.length; r++) assertEquals("palette " + r, COULEURS[r], couleur(s.palette[r]));
	}

	@Test
	public void carteEnDirect() throws Exception {
		lancer();
		choisir(50);
		placer(0, 0);
		assertEquals(1, s.nbCou);
		assertEquals(5, s.tCar);
		for (int i = 0; i < s.nbCarres; i++) if (dedans(s.carre[i])) assertEquals(0, s.carre[i].palUtil);

		placer(1, 8);
		assertEquals(4, s.nbCou);
		assertEquals(8, s.tCar);
		int vus = 0;
		for (int i = 0; i < s.nbCarres; i++) {
			sketch_080306a.Carres c = s.carre[i];
			if (!dedans(c)) continue;
			float r = 0, v = 0, b = 0;
			for (int k = 0; k < 64; k++) {
				int p = s.base.get((int) c.x * 8 + k % 8, (int) c.y * 8 + k / 8);
				r += (p >> 16 & 255) / 64f;
				v += (p >> 8 & 255) / 64f;
				b += (p & 255) / 64f;
			}
			int proche = 0;
			for (int p = 1; p < 4; p++) {
				if (distance(couleur(s.palette[p]), r, v, b) < distance(couleur(s.palette[proche]), r, v, b)) proche = p;
			}
			assertEquals("square " + i, proche, c.palUtil);
			vus++;
		}
		assertEquals(7 * 4, vus);
	}

	@Test
	public void enregistrement() throws Exception {
		lancer();
		choisir(50);
		placer(1, 8);
		souris(MouseEvent.MOUSE_PRESSED, 1, 8);
		attendre(() -> new File(dossier.getRoot(), "palette.tif").exists());
		images(2);
		s.noLoop();
		for (int f = -1; f != s.frameCount; Thread.sleep(300)) f = s.frameCount;

		for (String nom : new String[] { "map", "rendu", "patron", "palette" }) {
			assertTrue(nom, new File(dossier.getRoot(), nom + ".tif").length() > 0);
		}
		BufferedImage map = ImageIO.read(new File(dossier.getRoot(), "map.tif"));
		BufferedImage rendu = ImageIO.read(new File(dossier.getRoot(), "rendu.tif"));
		int carres = 0;
		float fils = 0;
		for (int i = 0; i < s.nbCarres; i++) {
			sketch_080306a.Carres c = s.carre[i];
			if (!dedans(c)) continue;
			carres++;
			int x = (int) c.x * 8, y = (int) c.y * 8;
			boolean blanc = false, encre = false;
			for (int k = 0; k < 36; k++) {
				int p = map.getRGB(x + 1 + k % 6, y + 1 + k / 6) & 0xFFFFFF;
				assertEquals("grey", (p & 255) * 0x010101, p);
				blanc |= p == 0xFFFFFF;
				encre |= (p & 255) < 200;
			}
			assertTrue("white square " + i, blanc);
			assertTrue("symbol of square " + i, encre);
			for (int k = 0; k < 64; k++) {
				assertEquals(couleur(s.palette[c.palUtil]), rendu.getRGB(x + k % 8, y + k / 8) & 0xFFFFFF);
			}
		}
		for (sketch_080306a.Palettes p : s.palette) fils += p.fil;
		assertEquals(carres, (int) fils);
	}
}
