/*
 * Drives the brancher sketch end to end from JUnit. A word server is started once for the whole
 * class on a free loopback port, and its address goes to the sketch through the brancher.server
 * system property. Each test then launches a fresh sketch window, finds the sketch component
 * inside it, pauses it, and feeds it key and mouse events. The test advances exactly the frames it
 * needs and reads the sketch's fields in between. The sketch and its window are disposed after
 * every test, so only the word server carries over from one test to the next.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the sketch as main does, on the display of xvfb-run, against the word server stand-in in
 * stubs/ on a free port. The sketch is paused with noLoop(), input goes through its own event
 * handlers, and frames() draws frame by frame, so the test reads the state between frames.
 */
public class BrancherTest {

	/**
	 * Base URL of the word server, ending in a slash so that paths such as branchy/idx/ID/ can be
	 * appended to it directly.
	 */
	static String server;
	/**
	 * A loopback port that was bound only to learn a free number and then closed; loads pointed at
	 * it are expected to fail.
	 */
	static String unreachable;
	/**
	 * The running sketch component, found again in startSketch for each test.
	 */
	brancher s;

	@BeforeClass
	public static void startWordServer() throws Exception {
		// Binding port 0 lets the OS pick a free port, and the socket is closed at once so
		// WordServer can bind that same number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		WordServer.main(new String[] { String.valueOf(port) });
		server = "http://localhost:" + port + "/";
		free = new ServerSocket(0);
		unreachable = "http://localhost:" + free.getLocalPort() + "/";
		free.close();
		System.setProperty("brancher.server", server);
	}

	@Before
	public void startSketch() throws Exception {
		// main returns before the sketch can be reached, so the loop polls every 20 ms. It looks
		// through all AWT frames for a displayable JFrame whose content pane holds a brancher, and
		// waits until that sketch has drawn at least one frame.
		brancher.main(new String[0]);
		while (s == null || s.frameCount == 0) {
			Thread.sleep(20);
			for (Frame f : Frame.getFrames()) {
				if (f.isDisplayable() && f instanceof JFrame) {
					for (Component c : ((JFrame) f).getContentPane().getComponents()) {
						if (c instanceof brancher) {
							s = (brancher) c;
						}
					}
				}
			}
		}
		// noLoop hands control of drawing to frames(). The high frame rate keeps each requested
		// redraw from waiting out a long frame interval.
		s.noLoop();
		s.frameRate(1000);
		// A frame begun before noLoop() may still be drawing: wait until none is.
		for (int count = -1; count != s.frameCount; Thread.sleep(200)) {
			count = s.frameCount;
		}
		// Every test starts from one drawn frame with the pointer at mid-height, the same position
		// mouseNear… returns to.
		frames(1);
		mouseAt(s.height / 2);
	}

	@After
	public void stopSketch() {
		// Disposing the window as well makes it non-displayable, so the next startSketch search
		// skips it and finds only the new frame.
		s.dispose();
		((PApplet) s).frame.dispose();
	}

	/**
	 * Draws n frames one at a time. Each step calls redraw and then sleeps 1 ms at a time until
	 * frameCount changes.
	 */
	void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// The active branch's load ends before the next frame, whatever the machine's speed.
			if (s.control != null && s.control.activeBranch.loader != null) {
				s.control.activeBranch.loader.queue.join();
			}
			int count = s.frameCount;
			s.redraw();
			while (s.frameCount == count) {
				Thread.sleep(1);
			}
		}
	}

	/**
	 * Each char becomes a PRESS KeyEvent carrying that char as its key; the tests type '\n' for
	 * Enter and ' ' for space.
	 */
	void type(String keys) {
		for (char k : keys.toCharArray()) {
			s.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, 0));
		}
	}

	/**
	 * Only the vertical position varies; x is always 0.
	 */
	void mouseAt(int y) {
		s.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, 0, y, 0, 0));
	}

	/**
	 * Rewrites the private SERVER_URL field by reflection, so a test can switch between the
	 * working server and the unreachable port while the sketch runs.
	 */
	void serverAt(String url) throws Exception {
		Field f = brancher.class.getDeclaredField("SERVER_URL");
		f.setAccessible(true);
		f.set(s, url);
	}

	@Test
	public void mainOpensThePromptFullScreen() {
		assertTrue(((PApplet) s).frame.isUndecorated());
		assertEquals(s.displayWidth, s.width);
		assertEquals(s.displayHeight, s.height);
		assertTrue(s.MODE_GETWORD);
		assertEquals("Type a word and hit Enter to begin. (Press Esc to exit.)", s.initialMessage);
	}

	@Test
	public void typingKeepsOnlyLowercaseLetters() {
		// The upper-case letter and the digit are dropped.
		type("abQ9c");
		assertEquals("abc", s.initialWord);
		assertTrue(s.MODE_GETWORD);
	}

	@Test
	public void knownWordGrowsLetterByLetterAlongFirstChildren() throws Exception {
		type("light\n");
		assertFalse(s.MODE_GETWORD);
		brancher.Phrase p = s.control.activeBranch;
		assertEquals("light", p.getFirstWord().wordtext);
		// The first phrase starts 200 pixels in, at mid-height.
		assertArrayEquals(new float[] { 200, s.height / 2 }, p.startCoords(s.cameraMatrix), 0.01f);
		frames(1);
		assertEquals(1, p.getFirstWord().lettersDrawn);
		frames(100);
		assertTrue(p.words.size() > 3);
		for (int i = 1; i < p.words.size(); i++) {
			assertSame(((brancher.Word) p.words.get(i - 1)).nextNode(), ((brancher.Word) p.words.get(i)).node);
		}
		assertEquals(-606, s.cameraMatrix.m02, 0.01);
		assertEquals(s.height / 2, p.endCoords(s.cameraMatrix)[1], 40);
	}

	@Test
	public void unknownOrEmptyWordOrNoServerIsClearedForAnotherTry() throws Exception {
		type("zzz\n");
		assertEquals("Couldn't find that word. Try something else.", s.initialMessage);
		assertEquals("", s.initialWord);
		s.initialMessage = null;
		type("\n");
		assertEquals("Couldn't find that word. Try something else.", s.initialMessage);
		// The third try has a known word, but no server answers, and it still leaves the prompt
		// open with the word cleared.
		serverAt(unreachable);
		type("light\n");
		assertEquals("", s.initialWord);
		assertTrue(s.MODE_GETWORD);
	}

	@Test
	public void mouseNearTheTopTakesTheUpperBranchAndTheViewTurns() throws Exception {
		type("light\n");
		brancher.Phrase first = s.control.activeBranch;
		frames(2);
		brancher.Phrase up = s.control.availUp;
		assertEquals("came", up.getFirstWord().wordtext);
		mouseAt(100);
		frames(1);
		assertSame(up, s.control.activeBranch);
		mouseAt(s.height / 2);
		// Once the sketch has branched away, the earlier phrase is capped at 10 words.
		assertEquals(10, first.growLimit);
		frames(30);
		assertEquals(PApplet.radians(45), s.cameraMatrix.rotation, 0.001);
	}

	@Test
	public void spaceTogglesAutobranching() throws Exception {
		// The leading space switches autobranching on before the word is entered.
		type(" light\n");
		assertTrue(s.AUTOBRANCH);
		brancher.Phrase first = s.control.activeBranch;
		frames(60);
		assertNotSame(first, s.control.activeBranch);
		type(" ");
		assertFalse(s.AUTOBRANCH);
	}

	@Test
	public void prefetchFillsTheSharedNodeInPlaceAndRetriesAFailedLoad() throws Exception {
		type("light\n");
		brancher.WordNode deepest = s.control.activeBranch.getFirstWord().node;
		// Walks down descendant() to the deepest node of the first load, which arrives typed "r"
		// with no children.
		while (deepest.children.size() > 0) {
			deepest = deepest.descendant();
		}
		assertEquals("r", deepest.type);
		serverAt(unreachable);
		frames(2);
		// Polls up to 500 times at 10 ms, about five seconds, for the type to move past "f".
		for (int i = 0; i < 500 && deepest.type.equals("f"); i++) {
			Thread.sleep(10);
		}
		assertNull(s.getTree("11"));
		serverAt(server);
		frames(2);
		for (int i = 0; i < 500 && deepest.children.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals("n", deepest.type);
		// After the fetch, the first child is the next word in the same text, so its id is one
		// higher.
		assertEquals(deepest.id + 1, deepest.descendant().id);
		assertEquals("light", s.getTree("11").wordtext);
	}

	@Test
	public void phrasesOffscreenAreDroppedAfterSixtyChecks() throws Exception {
		type("the\n");
		frames(2);
		Set offered = new HashSet(s.control.phrases);
		assertEquals(3, offered.size());
		s.cameraMatrix.translate(0, -10000);
		// growAll checks every second frame: the first check starts the count, 60 more drop them.
		frames(120);
		// After 120 frames every offered phrase is still present, and two more frames remove them
		// all, which fixes the exact frame of the drop.
		assertTrue(s.control.phrases.containsAll(offered));
		frames(2);
		offered.retainAll(s.control.phrases);
		assertTrue(offered.isEmpty());
	}

	@Test
	public void dataBufferConvertsItsBytes() throws Exception {
		assertEquals("é", new DataBuffer("é".getBytes("UTF-8")).getAsText());
		assertEquals("é", new DataBuffer("é".getBytes("UTF-16")).getAsText("UTF-16"));
		// An unknown encoding name gives null rather than an exception.
		assertNull(new DataBuffer(new byte[] { 1 }).getAsText("no-such-encoding"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		assertEquals(3, new DataBuffer(png.toByteArray()).getAsImage().height);
		assertNull(new DataBuffer(new byte[] { 1, 2, 3 }).getAsImage());
	}

	@Test
	public void cameraMovesYAndTurnsABoundedStepPerAdvance() {
		brancher.Camera c = s.new Camera();
		// Each advance(6) moves y up to 6 toward -15, giving -6, -12 and then -15, where it stops,
		// while x falls by 6 each time to -18.
		c.yCorrect(-15);
		c.advance(6);
		assertEquals(-6, c.m12, 0.001);
		c.advance(6);
		c.advance(6);
		assertEquals(-15, c.m12, 0.001);
		assertEquals(-18, c.m02, 0.001);
		c.rotate(PApplet.radians(-45), new float[] { 0, 0 });
		// The turn toward -45 degrees goes 2 degrees per advance, even with a zero step. So 23
		// advances reach it and the rest hold it there.
		c.advance(0);
		assertEquals(PApplet.radians(-2), c.rotation, 0.0001);
		for (int i = 0; i < 30; i++) {
			c.advance(0);
		}
		assertEquals(PApplet.radians(-45), c.rotation, 0.0001);
	}

	@Test
	public void branchOffersLapseAfterAHundredFramesAndGoOnceOneIsTaken() throws Exception {
		type("the\n");
		frames(2);
		brancher.BranchController control = s.control;
		brancher.Phrase first = control.activeBranch;
		assertEquals(1, first.getLastWord().childCount());
		// Setting the frame counter makes the DOWN offer exactly 100 frames old, and it is
		// refused; at 99 frames it is taken. After that, UP no longer switches branches.
		s.frame = control.availDownFrame + 100;
		control.branchIfAvailable("DOWN", s.cameraMatrix);
		assertSame(first, control.activeBranch);
		s.frame--;
		control.branchIfAvailable("DOWN", s.cameraMatrix);
		assertSame(control.availDown, control.activeBranch);
		control.branchIfAvailable("UP", s.cameraMatrix);
		assertSame(control.availDown, control.activeBranch);
	}

	@Test
	public void growLimitStopsGrowthAfterThatManyWords() throws Exception {
		type("light\n");
		brancher.Phrase p = s.control.activeBranch;
		// With a limit of 2, the phrase stops at 3 words even after 150 frames.
		p.setGrowLimit(2);
		frames(150);
		assertEquals(3, p.words.size());
	}

	@Test
	public void wordNodeReadsNestedChildren() {
		// The JSON has the server's five-field form [id, text, source, type, children].
		// descendant() gives child 0, "b", and on c it gives c's only child, id 4.
		brancher.WordNode n = s.new WordNode((List) JSONValue.parse(
				"[1,\"a\",0,\"n\",[[2,\"b\",0,\"r\",[]],[3,\"c\",1,\"n\",[[4,\"d\",1,\"r\",[]]]]]]"));
		assertEquals("b", n.descendant().wordtext);
		brancher.WordNode c = (brancher.WordNode) n.children.get(1);
		assertEquals(1, c.source);
		assertEquals(4, c.descendant().id);
		assertEquals("r", c.descendant().type);
	}

	@Test
	public void failedLoadIsReportedAndNothingIsLoaded() throws Exception {
		final Exception[] failed = new Exception[1];
		// The server answers 404 for any id not below its word count. The callback must therefore
		// see itemFailed and never itemLoaded, and the result slot stays null.
		brancher.DataLoadQueue queue = s.new DataLoadQueue(s, server + "branchy/idx/999999/");
		queue.setCallback(new DataLoadCallback() {
			public void itemLoaded(DataBuffer buf) {
				fail("nothing to load");
			}

			public void itemFailed(Exception e) {
				failed[0] = e;
			}
		});
		queue.start();
		// join waits for the queue to finish, so the assertions see what the callback stored.
		queue.join();
		assertNotNull(failed[0]);
		assertNull(queue.getResultBuffers()[0]);
	}
}
