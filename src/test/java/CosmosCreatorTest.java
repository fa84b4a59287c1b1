/*
 * Runs one CosmosCreator sketch for the whole class and drives it as a user would. Mouse and key
 * events go in through postEvent, and the test waits on the sketch's frame counter before it reads
 * back fields and the pixels of its image buffer. Helpers compare pixel arrays channel by channel,
 * measure sharpness and write checkerboard PNGs into a temporary folder, and the open tests work
 * the Swing file chooser that the sketch shows. Every test shares the one sketch, so one test's
 * painting, colour and tool sizes carry over into the next. Only the settings test starts two more
 * sketches, each with its own sketch path.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives the sketch as a user would: events go through postEvent() and are
 * handled on the sketch's animation thread, as the window's own events are.
 */
public class CosmosCreatorTest {

	static final int LEFT = PConstants.LEFT, RIGHT = PConstants.RIGHT;

	/**
	 * Counts calls to the overridden exit(). It is volatile because the sketch's thread writes it
	 * while the test thread reads it.
	 */
	static volatile int exits;
	static CosmosCreator sketch;
	/**
	 * A snapshot taken once, before any test paints, so the start-up test sees the canvas and
	 * colour as setup left them.
	 */
	static int[] startCanvas;
	static int startColour;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startSketch() {
		// The anonymous subclass turns exit() into a counter, so the exit test can quit the sketch
		// repeatedly and count each quit.
		sketch = start(new CosmosCreator() {
			public void exit() {
				exits++; //keep the test JVM alive
			}
		});
		startCanvas = canvas();
		startColour = sketch.colorchoice;
	}

	/**
	 * Extra Processing arguments such as --sketch-path are placed before the sketch name, as
	 * runSketch expects. It then blocks until two frames have drawn and the image buffer exists,
	 * so setup has finished before any field is read.
	 */
	static CosmosCreator start(CosmosCreator applet, String... args) {
		String[] name = { "CosmosCreator" };
		PApplet.runSketch(PApplet.concat(args, name), applet);
		waitFor(() -> applet.frameCount >= 2 && applet.imageBuffer != null);
		return applet;
	}

	interface Condition {
		boolean met() throws Exception;
	}

	/**
	 * Polls every 5 ms for up to 20 s. assertTrue's AssertionError is an Error, so the catch lets
	 * it through unchanged, while any Exception from the condition or the sleep is rethrown as an
	 * AssertionError.
	 */
	static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.met()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(5);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Events are handled after draw(): one posted as a frame ends waits a frame more, so callers wait 3. */
	static void frames(int n) {
		// The target is fixed before waiting, because frameCount keeps rising on the sketch's
		// thread.
		int target = sketch.frameCount + n;
		waitFor(() -> sketch.frameCount >= target);
	}

	static void mouse(int action, int x, int y, int button) {
		// Posts the event with no native source, no modifiers and a click count of 1. postEvent
		// only queues it, and the sketch's thread handles it later.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
	}

	static void move(int x, int y) {
		mouse(MouseEvent.MOVE, x, y, 0);
		frames(3);
	}

	/** Press, hold for some frames, release. */
	static void click(int x, int y, int button, int held) {
		// The frames held between press and release let draw() run with the button down, which is
		// how the brush tests get longer strokes with 5 or 20 frames.
		mouse(MouseEvent.PRESS, x, y, button);
		frames(held);
		mouse(MouseEvent.RELEASE, x, y, button);
		frames(3);
	}

	static void key(int action, char k) {
		// The key code is the upper-case letter, as AWT gives for letter keys, so 'f' arrives with
		// key 'f' and keyCode 'F'.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, Character.toUpperCase(k)));
	}

	/**
	 * All presses and releases are queued back to back, so with times 20 all 40 events wait
	 * together for the sketch to handle them.
	 */
	static void type(char k, int times) {
		for (int i = 0; i < times; i++) {
			key(KeyEvent.PRESS, k);
			key(KeyEvent.RELEASE, k);
		}
		frames(3);
	}

	/** Opens the controls panel over the tick and clicks the button at x, y. */
	static void button(int x, int y) {
		// Hovering at (10, 10) opens the panel. The two asserts confirm the panel was open and
		// that the click closed it, which happens after a button is hit.
		move(10, 10);
		assertTrue(sketch.showControls);
		click(x, y, LEFT, 1);
		assertFalse(sketch.showControls);
	}

	static int[] canvas() {
		// PImage.get() returns a copy, so the pixels are a snapshot that later painting leaves
		// alone, as the before and after comparisons need.
		return sketch.imageBuffer.get().pixels;
	}

	/**
	 * Both arrays must have the same length. For example, {1, 2, 3} against {1, 5, 3} gives 1.
	 */
	static int changed(int[] a, int[] b) {
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) n++;
		}
		return n;
	}

	static void assertNear(int expected, int actual, int tolerance) {
		// Checks blue, green and red (shifts 0, 8 and 16) and ignores alpha. For example, 0x336699
		// against 0x346698 passes at tolerance 3, since no channel differs by more than 1.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals((expected >> shift) & 0xff, (actual >> shift) & 0xff, tolerance);
		}
	}

	/** Sum of the differences between neighbouring pixels. */
	static long sharpness(int[] p) {
		// Reads only the blue byte and walks the array as one run, so the step across each row end
		// counts too. On a white and black checker, each change of colour adds 255.
		long sum = 0;
		for (int i = 1; i < p.length; i++) {
			sum += Math.abs((p[i] & 0xff) - (p[i - 1] & 0xff));
		}
		return sum;
	}

	/**
	 * Cells of square pixels alternate between rgb and black. A square larger than the image, such
	 * as 100 for a 40 by 30 image, gives a plain rgb image.
	 */
	File png(String name, int w, int h, int rgb, int square) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, (x / square + y / square) % 2 == 0 ? rgb : 0);
			}
		}
		File file = tmp.newFile(name);
		ImageIO.write(img, "png", file);
		return file;
	}

	static JFileChooser chooser() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog) {
				Component c = ((JDialog) w).getContentPane().getComponent(0);
				if (c instanceof JFileChooser) return (JFileChooser) c;
			}
		}
		return null;
	}

	/** Presses f and picks the file in the chooser that it shows over the darkened canvas. */
	static void open(File file) throws Exception {
		// type() waits three frames, so darkenScreen is already set when it is checked. The
		// chooser shows up later, so it is polled, and it is then worked on the Swing event thread
		// through invokeAndWait.
		type('f', 1);
		assertTrue(sketch.darkenScreen);
		waitFor(() -> chooser() != null);
		SwingUtilities.invokeAndWait(() -> {
			chooser().setSelectedFile(file);
			chooser().approveSelection();
		});
	}

	@Test
	public void startsWithSettingsTitleIconAndGradient() throws Exception {
		assertEquals(800, sketch.width);
		assertEquals(550, sketch.height);
		assertEquals("png", sketch.imageFormat);
		// startsWith, because after an open the title also carries the file name in brackets.
		assertTrue(sketch.frame.getTitle().startsWith("Cosmos Creator (v1.0d)"));
		BufferedImage icon = (BufferedImage) sketch.frame.getIconImages().get(0);
		assertEquals(64, icon.getWidth());
		// data/icon.png is read relative to the working directory, the same folder the settings
		// test copies from.
		assertEquals(ImageIO.read(new File("data/icon.png")).getRGB(5, 5), icon.getRGB(5, 5));
		assertEquals(startColour, startCanvas[0]); //gradient type 1 starts at the brush colour
		assertNotEquals(startCanvas[0], startCanvas[startCanvas.length - 1]);
	}

	@Test
	public void settingsFallBackAndAreRaisedToTheMinimum() throws Exception {
		// Files.walk yields data itself before its children, so Files.copy creates each folder
		// before the files in it. Resolving the relative path keeps the data/ prefix inside each
		// new sketch folder.
		Path project = Paths.get("data");
		File none = tmp.newFolder("none"), small = tmp.newFolder("small");
		for (File sketchFolder : new File[] { none, small }) {
			try (Stream<Path> files = Files.walk(project)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					if (!file.endsWith("settings.txt")) {
						Files.copy(file, sketchFolder.toPath().resolve(file));
					}
				}
			}
		}
		// Settings below the minimum. The expected 360 by 550 shows the width and height raised,
		// while jpg is taken as given.
		Files.write(new File(small, "data/settings.txt").toPath(), "width:200\nheight:300\nformat:jpg\n".getBytes());

		CosmosCreator defaults = start(new CosmosCreator(), "--sketch-path=" + none);
		CosmosCreator raised = start(new CosmosCreator(), "--sketch-path=" + small);
		// Stops the extra sketches drawing more frames once they are started; their sizes are read
		// afterwards.
		defaults.noLoop();
		raised.noLoop();
		assertEquals(Arrays.asList(800, 550, "png"), Arrays.asList(defaults.width, defaults.height, defaults.imageFormat));
		assertEquals(Arrays.asList(360, 550, "jpg"), Arrays.asList(raised.width, raised.height, raised.imageFormat));
	}

	@Test
	public void controlsPanelOpensFromKeyOrTickAndClosesOnClick() {
		// Moves off the tick, whose hover also opens the panel, so only the x key toggles it here.
		move(400, 300);
		type('x', 1);
		assertTrue(sketch.showControls);
		type('x', 1);
		assertFalse(sketch.showControls);

		move(10, 10);
		assertTrue(sketch.showControls);
		move(60, 140);
		assertEquals("CLOUDS", sketch.buttonTitle);
		move(250, 230);
		assertEquals("PLANETS", sketch.buttonTitle);
		click(60, 140, LEFT, 1);
		assertFalse(sketch.showControls);
		assertTrue(sketch.buttonBrushA);
	}

	@Test
	public void colourIsPickedFromTheBarOrTheCanvas() {
		move(10, 10);
		// The colour bar is drawn at offset (32, 459), so this hovers over bar pixel (100, 30). A
		// tolerance of 3 per channel allows for small rounding.
		move(32 + 100, 459 + 30);
		assertNear(sketch.imageColorBar.get(100, 30), sketch.colorchoice, 3);
		move(32 + 250, 459 + 30);
		assertNear(sketch.imageColorBar.get(250, 30), sketch.colorchoice, 3);
		type('x', 1);
		assertFalse(sketch.showControls);

		// In the vertical gradient each column has its own colour, so the colour picked at (700,
		// 300) with c held can only come from that spot.
		button(190, 310); //vertical gradient: each column has its own colour
		key(KeyEvent.PRESS, 'c');
		frames(3);
		click(700, 300, LEFT, 1);
		key(KeyEvent.RELEASE, 'c');
		frames(3);
		assertFalse(sketch.colorGrab);
		assertNear(sketch.imageBuffer.get(700, 300), sketch.colorchoice, 3);
	}

	/** Changed pixels farther than reach from (400, 300). */
	static int changedBeyond(int[] a, int[] b, int reach) {
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			// Reads the index row by row on an 800-wide canvas, so i 240400 is (400, 300). Reach
			// is checked separately on each axis, which makes the allowed area a square.
			if (a[i] != b[i] && (Math.abs(i % 800 - 400) > reach || Math.abs(i / 800 - 300) > reach)) n++;
		}
		return n;
	}

	/** LEFT paints near the mouse, RIGHT at random places. */
	void brushPaintsAtMouseOrRandomly(int buttonX, int buttonY) {
		button(buttonX, buttonY);
		// For example, spread 50 and size 30 give a reach of 50 + 90 + 30 = 170 pixels from the
		// mouse.
		int reach = sketch.toolSpread + 3 * sketch.toolSize + 30;
		int[] before = canvas();
		click(400, 300, LEFT, 5);
		int[] left = canvas();
		assertTrue(changed(before, left) > 0);
		assertEquals(0, changedBeyond(before, left, reach));
		click(400, 300, RIGHT, 20);
		assertTrue(changedBeyond(left, canvas(), reach) > 0);
	}

	@Test
	public void cloudsBrushPaintsWithAndWithoutClusters() {
		button(60, 140);
		int[] before = canvas();
		click(400, 300, LEFT, 3);
		int[] left = canvas();
		assertTrue(changed(before, left) > 0);
		click(400, 300, RIGHT, 3);
		assertTrue(changed(left, canvas()) > 0);
		// Both cloud brush flags must be off once the button is released.
		assertFalse(sketch.toolBrushAOn || sketch.toolBrushADarkOn);
	}

	@Test
	public void sparklesBrushPaints() {
		brushPaintsAtMouseOrRandomly(120, 140);
	}

	@Test
	public void holesBrushPaints() {
		brushPaintsAtMouseOrRandomly(190, 140);
	}

	@Test
	public void starsBrushPaints() {
		brushPaintsAtMouseOrRandomly(250, 140);
	}

	@Test
	public void sizeAndSpreadKeysStayWithin1To100() {
		// Known start values. Each w or d adds 10, so 30 becomes 40 and 50 becomes 60. Twenty more
		// presses clamp both at 100, and thirty presses of s or a clamp them at 1. The last lines
		// restore the values so that later brush reaches stay as usual.
		sketch.toolSize = 30;
		sketch.toolSpread = 50;
		type('w', 1);
		type('d', 1);
		assertEquals(40, sketch.toolSize);
		assertEquals(60, sketch.toolSpread);
		type('w', 20);
		type('d', 20);
		assertEquals(100, sketch.toolSize);
		assertEquals(100, sketch.toolSpread);
		type('s', 30);
		type('a', 30);
		assertEquals(1, sketch.toolSize);
		assertEquals(1, sketch.toolSpread);
		sketch.toolSize = 30;
		sketch.toolSpread = 50;
	}

	@Test
	public void blurIsSoftOnLeftAndStrongOnRight() throws Exception {
		File checker = png("checker.png", 800, 550, 0xffffff, 8);
		button(60, 230);
		// Loads the checker onto the canvas without the chooser, and it is loaded again before the
		// right-button blur so both blurs start from the same image.
		sketch.fileSelected(checker);
		long sharp = sharpness(canvas());
		click(400, 300, LEFT, 1);
		long soft = sharpness(canvas());
		sketch.fileSelected(checker);
		click(400, 300, RIGHT, 1);
		long strong = sharpness(canvas());
		assertTrue(sharp > soft);
		assertTrue(soft > strong);
	}

	@Test
	public void lensFlareIsPlacedAndRightMovesItsCentre() {
		button(120, 230);
		assertTrue(sketch.flareOn);
		assertEquals(4, sketch.imgFlares.length);
		move(500, 300);
		int[] before = canvas();
		click(500, 300, LEFT, 1);
		assertTrue(changed(before, canvas()) > 0);
		// Keeps the old array reference, so assertNotSame can show that a right click gives the
		// flares a new distance array.
		float[] distances = sketch.flareDistances;
		click(100, 120, RIGHT, 1);
		assertEquals(100, sketch.sourcex);
		assertEquals(120, sketch.sourcey);
		assertNotSame(distances, sketch.flareDistances);
	}

	@Test
	public void noiseJittersEveryPixelByAboutFive() {
		button(190, 230);
		int[] before = canvas();
		click(400, 300, LEFT, 1);
		int[] after = canvas();
		for (int i = 0; i < after.length; i++) {
			assertNear(before[i], after[i], 6); //random(c-5, c+6) may round up to its upper end in float
		}
		assertTrue(changed(before, after) > after.length / 2);
	}

	@Test
	public void planetsArePaintedAndRightCyclesThem() throws Exception {
		button(250, 230);
		assertEquals(2, sketch.imagePlanets.length);
		int planet = sketch.planetNum;
		click(400, 300, RIGHT, 1);
		// With two planets, each right click steps planetNum modulo 2, so two clicks bring it
		// back.
		assertEquals((planet + 1) % 2, sketch.planetNum);
		click(400, 300, RIGHT, 1);
		assertEquals(planet, sketch.planetNum);
		sketch.fileSelected(png("black.png", 8, 8, 0, 100));
		click(400, 300, LEFT, 1);
		// With toolSize 30 the planet is 300 wide, so on the black canvas the pixel 145 to the
		// right of the centre matches the centre and the pixel 155 to the right stays black.
		int planetSize = sketch.toolSize * 10;
		assertNotEquals(0xff000000, sketch.imageBuffer.get(400, 300));
		assertEquals(sketch.imageBuffer.get(400, 300), sketch.imageBuffer.get(400 + planetSize / 2 - 5, 300));
		assertEquals(0xff000000, sketch.imageBuffer.get(400 + planetSize / 2 + 5, 300));
	}

	@Test
	public void backgroundButtonsPaintTheirGradients() {
		button(60, 310);
		assertEquals(sketch.imageBuffer.get(0, 0), sketch.colorchoice, 3);
		button(120, 310); //rows of one colour
		assertEquals(sketch.imageBuffer.get(0, 100), sketch.imageBuffer.get(799, 100));
		assertNotEquals(sketch.imageBuffer.get(0, 0), sketch.imageBuffer.get(0, 549));
		button(190, 310); //columns of one colour
		assertEquals(sketch.imageBuffer.get(100, 0), sketch.imageBuffer.get(100, 549));
		assertNotEquals(sketch.imageBuffer.get(0, 0), sketch.imageBuffer.get(799, 0));
	}

	@Test
	public void sceneIsPainted() {
		button(190, 310);
		int[] before = canvas();
		button(250, 310);
		assertTrue(changed(before, canvas()) > before.length / 2);
	}

	@Test
	public void openStretchesTheChosenImageOrCancelOrAnUnreadableFileLeavesAll() throws Exception {
		int[] first = canvas();
		File file = png("picked.png", 40, 30, 0x336699, 100);
		open(file);
		// The title gains the file name once the image is loaded. The 40 by 30 image is stretched
		// over the whole canvas, so opposite corners both show its colour.
		waitFor(() -> sketch.frame.getTitle().equals("Cosmos Creator (v1.0d) [picked.png]"));
		assertFalse(sketch.darkenScreen);
		assertNear(0x336699, sketch.imageBuffer.get(10, 10), 3);
		assertNear(0x336699, sketch.imageBuffer.get(790, 540), 3);

		int[] before = canvas();
		type('f', 1);
		waitFor(() -> chooser() != null);
		SwingUtilities.invokeAndWait(() -> chooser().cancelSelection());
		waitFor(() -> !sketch.darkenScreen);
		assertArrayEquals(before, canvas());
		assertTrue(sketch.frame.getTitle().endsWith("[picked.png]"));

		// Neither a text file nor a text file named .png loads. The three extra frames give any
		// late painting time to show before the canvas is compared.
		File text = tmp.newFile("notes.txt"), broken = tmp.newFile("broken.png");
		Files.write(text.toPath(), "no image".getBytes());
		Files.write(broken.toPath(), "no image".getBytes());
		for (File unreadable : new File[] { text, broken }) {
			open(unreadable);
			waitFor(() -> !sketch.darkenScreen);
			frames(3);
			assertArrayEquals(before, canvas());
			assertTrue(sketch.frame.getTitle().endsWith("[picked.png]"));
		}
		// The canvas returns to how it was before the successful open, so the failed opens and the
		// cancel left the undo state alone.
		type('z', 1); //undo still takes back the open
		assertArrayEquals(first, canvas());
	}

	@Test
	public void saveWritesTheCanvasToExports() throws Exception {
		File exports = new File("exports");
		boolean existed = exports.exists();
		// Names already in exports are recorded, so only the new files are checked and later
		// deleted. Every 997th pixel is compared in RGB only, with alpha ignored.
		String[] old = existed ? exports.list() : new String[0];
		int[] pixels = canvas();
		type('e', 1);
		button(148, 52);
		File[] saved = exports.listFiles((dir, name) -> !Arrays.asList(old).contains(name));
		try {
			assertEquals(2, saved.length);
			for (File file : saved) {
				assertTrue(file.getName().matches("\\d+\\.png"));
				BufferedImage img = ImageIO.read(file);
				for (int i = 0; i < pixels.length; i += 997) {
					assertEquals(pixels[i] & 0xffffff, img.getRGB(i % 800, i / 800) & 0xffffff);
				}
			}
		} finally {
			for (File file : saved) file.delete();
			if (!existed) exports.delete();
		}
	}

	@Test
	public void undoSwapsBackAndForth() {
		int[] before = canvas();
		button(120, 310);
		int[] after = canvas();
		assertTrue(changed(before, after) > 0);
		type('z', 1);
		assertArrayEquals(before, canvas());
		type('z', 1);
		assertArrayEquals(after, canvas());
		// The second z restores the after state, and the button at (196, 52) then takes it back
		// again like z.
		button(196, 52);
		assertArrayEquals(before, canvas());
	}

	@Test
	public void exitAsksFirstAndRightCancels() {
		int exited = exits;
		type('q', 1);
		assertTrue(sketch.exitOn);
		click(400, 300, RIGHT, 1);
		assertFalse(sketch.exitOn);
		assertEquals(exited, exits);

		button(52, 52);
		assertTrue(sketch.exitOn);
		assertEquals(exited, exits);
		click(400, 300, LEFT, 1);
		assertEquals(exited + 1, exits);
		// The overridden exit() leaves exitOn set, so pressing q again exits at once without
		// asking. The closing right click clears the prompt for later tests.
		type('q', 1);
		assertEquals(exited + 2, exits);
		click(400, 300, RIGHT, 1);
		assertFalse(sketch.exitOn);
	}
}
