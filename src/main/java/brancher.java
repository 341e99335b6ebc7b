/*
 * Processing sketch that first collects a typed lowercase word, fetches a JSON word tree for it
 * from a server, then draws the tree as text growing to the right while a camera matrix scrolls
 * left. BranchController owns every live Phrase; a Phrase is a chain of Words, and each Word pairs
 * a WordNode with its own placement matrix, drawn under the shared Camera. Each frame draw() may
 * switch to an offered branch (by mouse height or at random), advances the camera, draws, and on
 * even frames grows phrases, offers new branches and starts background fetches of unloaded
 * subtrees through TreeLoader and DataLoadQueue. The frame counter, canvas size and ANGLES are
 * shared by all inner classes.
 */
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONValue;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PGraphicsJava2D;
import processing.core.PMatrix;
import processing.core.PMatrix2D;

public class brancher extends PApplet {
	
	final String SERVER_URL = System.getProperty("brancher.server", "http://words.example/");
	final int SPACE = 10;
	
	/**
	 * Index 0 is straight on, 1 is 45 degrees up and 2 is 45 degrees down once setup runs; up
	 * branches use 1 and down branches use 2.
	 */
	float ANGLES[] = new float[3];
	final float ORIGIN[] = {0,0};
	int CANVAS_HEIGHT = 700;	
	int CANVAS_WIDTH = 960;
	
	/**
	 * Pixels from the right or bottom edge inside which a phrase's end stops growing (see atEdge).
	 */
	final int EDGE_THRESH = 200;
	/**
	 * Pixels from the top or bottom of the window inside which the mouse selects the UP or DOWN
	 * branch.
	 */
	final int MOUSE_BRANCH_THRESH = 250;
	boolean AUTOBRANCH = false;
	/**
	 * Countdown reloaded after each letter is revealed; with 1, a new letter appears every second
	 * frame.
	 */
	final int LETTER_ANIMATE = 1;
	/**
	 * Pixels the camera moves left per frame, and also the cap on vertical recentring per frame.
	 */
	final int CAMERA_SPEED = 6;
	final boolean MAKE_MOVIE = false;
	final boolean FULL_SCREEN = true; 
	
	PFont font;
	PGraphicsJava2D canvas;
	BranchController control;
	PApplet applet;
	Camera cameraMatrix;
	
	/**
	 * Counts frames since the tree started; branch offers are timed against it.
	 */
	int frame = 0;

	/**
	 * True while the starting word is still being typed; keyPressed and draw both switch on it.
	 */
	boolean MODE_GETWORD = true;
	String initialWord;
	String initialMessage;
	
	public void keyPressed() {
		// Space toggles automatic branching in either mode.
		if (key == ' ') {
			AUTOBRANCH = !AUTOBRANCH;
		}
		
		if (MODE_GETWORD) {
			// getting the word to start from 
			if (key == '\n' || key == '\r') {
				// check if word is valid
				WordNode tree = getTreeFromWord(initialWord);
				// The server sent "No." for an unknown word, or could not be reached, so the typed
				// word is cleared for another try.
				if (tree == null) {
					// invalid word.
					initialWord = "";
					initialMessage = "Couldn't find that word. Try something else.";
				} else {
					startupTree(tree);
					MODE_GETWORD = false;
				}
			} else if (key >= 'a' && key <= 'z') {
				// Only lowercase letters are appended; other keys except Enter are ignored, so no
				// encoding is needed for the URL.
				initialWord = initialWord + key;
			}
		}
	}
	
	/**
	 * Loads one subtree by node id; loadStrings returns null when the URL can't be read, and only
	 * the first line is parsed as JSON.
	 */
	public WordNode getTree(String id) {
		String url = getURL(id);
		println(url);
		String jsontree[] = loadStrings(url);
		if (jsontree == null) {
			return null;
		}
		return new WordNode((List) JSONValue.parse(jsontree[0]));
	}

	
	public WordNode getTreeFromWord(String word) {
		String jsontree[] = loadStrings(SERVER_URL + "branchy/fromword/?word=" + word);
		// The server answers "No." for a word it doesn't know. No lines at all mean it couldn't be
		// reached.
		if (jsontree == null || jsontree[0].equals("No.")) {
			return null;
		} else {
			return new WordNode((List) JSONValue.parse(jsontree[0]));
		}
	}

	public String getURL(String id) {
		return(SERVER_URL + "branchy/idx/" + id + "/"); 
	}
	
	public String getURL(int id) {
		return getURL(String.valueOf(id));
	}
		
	public void setup() {
		applet = this;
		frameRate(30);
		
		CANVAS_WIDTH = displayWidth;
		CANVAS_HEIGHT = displayHeight;
		
		/* Setup the canvas on which we'll be drawing */
		size(CANVAS_WIDTH,CANVAS_HEIGHT,PGraphics.JAVA2D);
		// The cast holds because JAVA2D was chosen as the renderer just above.
		canvas = (PGraphicsJava2D) g; 
		hint(ENABLE_NATIVE_FONTS);
		
		font = createFont("Georgia", 30, true);
		textFont(font);
		ANGLES[0] = 0;
		ANGLES[1] = radians(-45);
		ANGLES[2] = radians(45);

		initialWord = new String();
		initialMessage = "Type a word and hit Enter to begin."; 
		initialMessage = initialMessage + " (Press Esc to exit.)";
		
		cameraMatrix = new Camera();

	}	
	
	/**
	 * The first word sits 200 pixels (SPACE * 20) from the left, at vertical centre, with angle 0.
	 */
	public void startupTree(WordNode tree) {
		PMatrix initialMatrix = canvas.getMatrix();
		initialMatrix.translate(SPACE * 20,CANVAS_HEIGHT/2);
		Word initialWord = new Word(tree,initialMatrix);
		Phrase firstPhrase = new Phrase(initialWord, 0);
		control = new BranchController(firstPhrase);
	}
		
	/* Nudges the text of a new branch into place for the angled branches. */
	public void tweak_by_angle(float a, PMatrix m) {
		// Exact float comparison works because the angle given is itself taken from ANGLES.
		if (a == ANGLES[1]) {
			m.translate(16, -22);
		}
		if (a == ANGLES[2]) {
			m.translate(16, 22);
		}
	}
	
	/**
	 * Order per frame: pick a branch, move the camera unless the active branch is stuck, draw,
	 * then grow on even frames.
	 */
	public void draw() {
		background(0);
		fill(255, 255, 255);
		if (MODE_GETWORD) {
			text(initialMessage, 200, 200);
			text(initialWord, 200, 400);
		} else {
			frame++;
			if (AUTOBRANCH) {
				// pick a direction at random
				if (parseInt(random(2)) == 1) {
					control.branchIfAvailable("UP", cameraMatrix);
				} else {
					control.branchIfAvailable("DOWN", cameraMatrix);
				}
			} else if (mouseY < MOUSE_BRANCH_THRESH) {
				control.branchIfAvailable("UP", cameraMatrix);
			} else if (CANVAS_HEIGHT - mouseY < MOUSE_BRANCH_THRESH) {
				control.branchIfAvailable("DOWN", cameraMatrix);
			}
			
			// The camera holds still only when the active branch has nothing left to grow and its
			// end is already within 100 pixels of the left edge, so the last words stay visible.
			if (!control.fallingBehind(cameraMatrix)) {
				cameraMatrix.advance(CAMERA_SPEED);
			}
			control.draw(canvas, cameraMatrix);
			// Growth runs every second frame, so at 30 frames per second a phrase gains at most 15
			// words a second.
			if (frame % 2 == 0) {
				control.growAll(cameraMatrix);
			}
		}
	}
	
	/**
	 * Holds every live phrase, the phrase the camera follows, and the latest up and down branches
	 * offered together with the frame each was offered on.
	 */
	class BranchController {
		HashSet phrases = new HashSet();
		Phrase activeBranch;
		Phrase availUp;
		Phrase availDown;
		int availUpFrame;
		int availDownFrame;
		
		BranchController(Phrase p) {
			phrases.add(p);
			activeBranch = p;
			// -1000 keeps frame minus these values far above 100, so nothing counts as offered at
			// the start.
			availUpFrame = -1000;
			availDownFrame = -1000;
		}
		
		public void addPhrase(Phrase p) {
			phrases.add(p);
		}
		
		public void draw(PGraphics canvas, Camera cameraMatrix) {
			Iterator iter = phrases.iterator();
			while(iter.hasNext()) {
				Phrase p = (Phrase) iter.next();
				p.draw(canvas, cameraMatrix);
			}
		}
		
		public boolean fallingBehind(Camera c) {
			if (activeBranch.canGrow() || !activeBranch.atLeftEdge(c)) {
				return false;
			} else {
				return true;
			}
		}
		
		/* If a branch in the given direction was offered recently, make it the
		   active branch and rotate the camera to follow it. */
		public void branchIfAvailable(String direction, Camera c) {
			Phrase newActiveBranch = null;
			
			// An offer lasts 100 frames, about three seconds at 30 frames per second.
			if (direction.equals("UP") && frame - availUpFrame < 100) {
				newActiveBranch = availUp;
			}
			if (direction.equals("DOWN") && frame - availDownFrame < 100) {
				newActiveBranch = availDown;
			}
			
			if (newActiveBranch != null) {
				// The abandoned branch may add 10 more words and then stops growing.
				activeBranch.setGrowLimit(10);
				activeBranch = newActiveBranch;
				// Rotating by the negative of the branch angle around its first word's screen
				// position turns the new branch horizontal; an up branch at -45 degrees gives +45
				// degrees.
				c.rotate(0 - activeBranch.offsetAngle, activeBranch.startCoords(c));
				
				// Both offers are withdrawn so the same one can't be taken again on the next
				// frame.
				availUpFrame = -1000;
				availDownFrame = -1000;
			}
		}
		
		/* Offers new branches, keeps the active branch vertically centred, grows
		   every phrase and drops phrases that have been offscreen for a while. */
		public void growAll(Camera c) {
			// branch() removes child 1 each time, so the second check needs a third child: with 3
			// children, up takes child 1, 2 remain, and down takes the former third; with 2
			// children only up is offered.
			if (activeBranch.canBranch()) {
				availUp = activeBranch.branch(ANGLES[1], c);
				availUpFrame = frame;
				phrases.add(availUp);
				if (activeBranch.canBranch()) {
					availDown = activeBranch.branch(ANGLES[2], c);
					availDownFrame = frame;
					phrases.add(availDown);
				}
			}	
			
			if (frame % 10 == 0) {
				// Example at height 700: end at y 430 gives diffy 80, so the camera gets -80 and
				// advance pays it off 6 pixels a frame over 14 frames.
				float diffy = activeBranch.endCoords(c)[1] - CANVAS_HEIGHT/2;
				if (Math.abs(diffy) > 40) {
					c.yCorrect(-diffy);
				}
			}

			Iterator iter = phrases.iterator();  
			// Removals are gathered and done after the loop, because removing from the HashSet
			// while iterating it would throw ConcurrentModificationException.
			LinkedList garbage = new LinkedList();
			
			while (iter.hasNext()) {
				Phrase p = (Phrase) iter.next();
				if (p.garbage(c)) {
					garbage.add(p);
					println("Removed!");
				}
				// Phrases near the right or bottom edge pause until the camera moves them back.
				if (!p.atEdge(c)) {
					p.grow();
				}
			}
			
			Iterator iter2 = garbage.iterator();
			while (iter2.hasNext()) {
				phrases.remove(iter2.next());
			}
			
			// Starts loading subtrees ahead of the active branch's end.
			activeBranch.fetch();
		}
	}
	
	
	// Contains a list of derivative Branchies beginning with one word 
	class Phrase {
		ArrayList words = new ArrayList();
		/**
		 * Angle relative to the parent phrase; used to rotate the camera when this phrase becomes
		 * active.
		 */
		float offsetAngle;
		/**
		 * -1 means the offscreen countdown has not started.
		 */
		int garbageCount;
		TreeLoader loader;
		boolean growable;
		/**
		 * -1 means no limit; a positive value counts down words still allowed, and reaching 0
		 * clears growable.
		 */
		int growLimit;
		float[] branchStartCoords;
		
		Phrase(Word initialWord, float inAngle) {
			words.add(initialWord);
			offsetAngle = inAngle;
			garbageCount = -1;
			growLimit = -1;
			growable = true;
		}
		
		public Word getLastWord() {
			return (Word) words.get(words.size()-1);
		}
		
		public Word getFirstWord() {
			return (Word) words.get(0);
		}
		
		public void setGrowLimit(int amount) {
			growLimit = amount;
		}
		
		public float[] endCoords(PMatrix c) {
			return getLastWord().getCoords(c);
		}

		public float[] startCoords(PMatrix c) {
			return getFirstWord().getCoords(c);
		}
		
		public void saveStartCoords(Camera c) {
			branchStartCoords = startCoords(c);
		}
		
		public boolean canGrow() {
			Word w = getLastWord();
			if (w.childCount() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Stricter than canGrow: it also waits for the last word's letter animation to finish and
		 * for the grow limit.
		 */
		public boolean readyToGrow() {
			Word lastWord = getLastWord();
			if (growable && lastWord.childCount() >= 1 && !lastWord.animating()) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean canBranch() {
			Word w = getLastWord();
			if (w.childCount() > 1) {
				return true;
			} else {
				return false;
			}
		}
		
		public void draw(PGraphics canvas, Camera c) {
			Iterator iter = words.iterator();
			while(iter.hasNext()) {
				Word w = (Word) iter.next();
				w.draw(canvas, c);
			}
		}
		
		/**
		 * True when the phrase's end is less than 100 pixels from the left of the screen.
		 */
		public boolean atLeftEdge(Camera c) {
			float[] coords = endCoords(c);
			if (coords[0] < 100)
				return true;
			else
			return false;
		}
		
		public boolean atEdge(Camera c) {
			float[] coords = endCoords(c);
			if (CANVAS_WIDTH - coords[0] < EDGE_THRESH 
				|| CANVAS_HEIGHT - coords[1] < EDGE_THRESH) {
				return true;
			} else {
				return false;	
			}
		}
		
		/**
		 * Offscreen only when both the first and the last word's origins lie outside the window.
		 */
		public boolean offscreen(Camera c) {
			float[] startcoords = startCoords(c);
			float[] endcoords = endCoords(c);
			if (  (startcoords[0] < 0 || startcoords[0] > CANVAS_WIDTH
				|| startcoords[1] < 0 || startcoords[1] > CANVAS_HEIGHT) 
			   && (endcoords[0] < 0 || endcoords[0] > CANVAS_WIDTH
			    || endcoords[1] < 0 || endcoords[1] > CANVAS_HEIGHT)) {
				return true;
			} else {
				return false;
			}				
		}
		
		/**
		 * The first offscreen call sets 60 and each further offscreen call subtracts one, so the
		 * 61st such call returns true, about 122 frames since growAll runs every second frame. The
		 * count is not reset when the phrase comes back on screen.
		 */
		public boolean garbage(Camera c) {
			if (offscreen(c)) {
				if (garbageCount == -1) {
					garbageCount = 60;
				} else {
					garbageCount--;
				}
				if (garbageCount == 0) {
					return true;
				} 
			}
			
			return false;
		}
	
		
		/**
		 * Follows first children for at most 'times' levels. It loads the first node typed "r",
		 * which is marked "f" while it loads so it is not requested twice.
		 */
		public void fetch(WordNode startFrom, int times) {
			// times bounds the depth, so fetch() looks at most 6 levels past the last word.
			if (times == 0) {return;}
			// Only the first "r" node found is loaded, and loader keeps the newest TreeLoader.
			if (startFrom.type.equals("r")) {
				println("Fetching");
				startFrom.type = "f";
				loader = new TreeLoader(applet, startFrom);
			} else if (startFrom.children.size() > 0) {
				fetch(startFrom.descendant(), times - 1);
			}
		}
		
		public void fetch() {
			fetch(getLastWord().node, 6);
		}

		/**
		 * The new phrase's first word is placed one word width plus SPACE after the last word and
		 * rotated by angle; its start is saved in screen coordinates.
		 */
		public Phrase branch(float angle, Camera cameraMatrix) {
			Word lastWord = getLastWord();
			// Removing child 1 shrinks the list, so the next call takes the following child and
			// normal growth never reaches a child already branched off.
			WordNode nextWord = (WordNode) lastWord.children().remove(1);
			PMatrix newm = lastWord.matrix();
			newm.translate(lastWord.wordwidth + SPACE,0);
			newm.rotate(angle);
			
			// fix yucky hack
			tweak_by_angle(angle,newm);
			
			Word newWord = new Word(nextWord, newm);
			Phrase p = new Phrase(newWord, angle);
			p.saveStartCoords(cameraMatrix);
			return p;
		}
		
		/**
		 * Appends the last word's first child one word width plus SPACE further right.
		 */
		public void grow() {
			Word lastWord = getLastWord();
			if (readyToGrow()) {
				PMatrix newm = lastWord.matrix();
				newm.translate(lastWord.wordwidth + SPACE,0);
				Word newWord = new Word(lastWord.nextNode(), newm);
				words.add(newWord);
				if (growLimit > 0) {
					growLimit--;
					if (growLimit == 0) {
						growable = false;
					}
				}
			}
		}
		
		/**
		 * Adds the first child to this phrase; with branchingPoint set, children 1 and later each
		 * become a new phrase placed 10000 pixels further right, at the up angle for child 1 and
		 * the down angle for later ones. Returns the number of children.
		 */
		public int grow(BranchController c, boolean branchingPoint) {
			Word lastWord = getLastWord();
			List children = lastWord.children();
			PMatrix newm = lastWord.matrix();
			newm.translate(lastWord.wordwidth + SPACE,0);
			for (int i = 0; i < children.size(); i++ ) {
				WordNode nextWord = (WordNode) children.get(i);
				if (nextWord == null) {
					println("AHA!!!");
					println(i);
					println(children);
				}
				if (i == 0) {
					Word newWord = new Word(nextWord, newm);
					words.add(newWord);
				} else if (branchingPoint) {
					// A copy, so the offset doesn't move the word added for child 0.
					PMatrix newm2 = newm.get();
					float angle;
					if (i == 1) {
						angle = ANGLES[1];
					} else {
						angle = ANGLES[2];
					}
					newm2.translate(10000.0f,0);
					Word newWord = new Word(nextWord,newm2);
					c.addPhrase(new Phrase(newWord, angle));
				}
			}
			
			return children.size();
		}
	}

	/**
	 * On-screen text for one WordNode, placed by its own matrix applied after the camera.
	 */
	class Word {
		PMatrix tm;
		float wordwidth;
		String wordtext;
		WordNode node;
		int lettersDrawn;
		boolean animateLetters;
		int animateCountdown;
	
		Word(WordNode nd, PMatrix tmatrix) {
			tm = tmatrix;
			node = nd;
			wordtext = node.wordtext;
			// Measured with the current font, set in setup; the next word is placed this far plus
			// SPACE to the right.
			wordwidth = textWidth(wordtext);
			lettersDrawn = 0;
			animateLetters = true;
			animateCountdown = 0;
		}
		
		public void draw(PGraphics canvas, Camera cam) {
			// A copy of the camera, so applying this word's matrix leaves the camera unchanged.
			PMatrix result = cam.get();
			result.apply(tm);
			canvas.setMatrix(result);
			if (animateLetters) {
				// Trace for a 4-letter word with LETTER_ANIMATE 1: frame 1 shows 1 letter, frames
				// 3, 5 and 7 show 2, 3 and 4, and then animation ends.
				if (animateCountdown == 0) {
					lettersDrawn++;
					animateCountdown = LETTER_ANIMATE;
					if (lettersDrawn == wordtext.length()) {
						animateLetters = false;
					}
				} else {
					animateCountdown--;
				}
				canvas.text(wordtext.substring(0,lettersDrawn),0,0);
			} else {
				canvas.text(wordtext,0,0);
			}
		}
		
		/**
		 * Maps this word's origin through the given matrix and then its own matrix, giving its
		 * screen position under the camera.
		 */
		public float[] getCoords(PMatrix c) {
			PMatrix result = c.get();
			result.apply(tm);
			return result.mult(ORIGIN, null);
		}
		
		public List children() {
			return node.children;
		}
		
		public boolean animating() {
			return animateLetters;
		}
		
		public int childCount() {
			return children().size();
		}
		
		public WordNode nextNode() {
			return (WordNode) children().get(0);
		}
		
		/**
		 * Returns a copy so callers can translate and rotate it without moving this word.
		 */
		public PMatrix matrix() {
			return tm.get();
		} 
	}

	/**
	 * Tree node parsed from a nested JSON list of id, text, source, type and children. Type "r"
	 * triggers a fetch, and "f" marks a fetch in progress.
	 */
	class WordNode
	{
		final int NODE_ID = 0;
		final int NODE_TEXT = 1;
		final int NODE_SOURCE = 2;
		final int NODE_TYPE = 3;
		final int NODE_CHILDREN = 4;
		
		int id;
		String wordtext;
		int source;
		String type;
		ArrayList children;
		
		WordNode(List treelist) {
			// json-simple parses JSON integers as Long, hence the casts.
			id = ((Long) treelist.get(NODE_ID)).intValue();
			wordtext = (String) treelist.get(NODE_TEXT);
			source = ((Long) treelist.get(NODE_SOURCE)).intValue();
			type = (String) treelist.get(NODE_TYPE);
			
			children = new ArrayList();
			List c = (List) treelist.get(NODE_CHILDREN);
			// Recurses, so the whole received subtree is built at once.
			for (int i = 0; i < c.size(); i++) {
				children.add(new WordNode((List) c.get(i)));
			}
		}
		
		/* Only follows the first child. */
		public WordNode descendant() {
			return (WordNode) children.get(0);
		}
	}
	
	/**
	 * Matrix applied before every word's matrix; each frame it scrolls left, pays off part of any
	 * vertical correction and steps any pending rotation around a pivot.
	 */
	class Camera extends PMatrix2D {
		/**
		 * Rotation already applied by the animation so far, in radians.
		 */
		float rotation;
		/**
		 * Rotation still to animate; its sign gives the direction.
		 */
		float animateRotation;
		/**
		 * Pivot of the pending rotation, in the camera's untransformed space.
		 */
		float[] animateRotationAround;
		float ROTATION_INCREMENT;
		/**
		 * Vertical shift still owed by yCorrect.
		 */
		float yDelta;
		
		Camera() {
			rotation = 0;
			animateRotation = 0;
			ROTATION_INCREMENT = radians(2);
			yDelta = 0; 
		}
		
		public AffineTransform affine() {
			// AffineTransform's constructor takes the column-major order m00, m10, m01, m11, m02,
			// m12.
			return new AffineTransform(m00,m10,m01,m11,m02,m12);
		}
		
		/**
		 * Maps a screen point back through the camera; returns null when the matrix can't be
		 * inverted.
		 */
		public float[] invert(float[] pt) {
			try {
				Point2D invpt = affine().inverseTransform(new Point2D.Float(pt[0], pt[1]), null);
				return new float[] {(float) invpt.getX(), (float) invpt.getY()};
			} catch(NoninvertibleTransformException e) {
				println("ERROR: Couldn't invert transform.");
				return null;
			}
		}
		
		public void yCorrect(float deltaY) {
			// Replaces any shift still owed rather than adding to it.
			yDelta = deltaY;
		}
		
		public void advance(float distance) {
			// commit any animations in progress before translating...
			rotate(0 - rotation);
			translate(0 - distance, 0);
			if (yDelta != 0) {
				float yavail;
				// Clamp example: yDelta -80 and distance 6 give yavail -6, leaving -74 for later
				// frames.
				if (Math.abs(yDelta) < distance) {
					yavail = yDelta;
				} else {
					if (yDelta > 0) {
						yavail = distance;
					} else {
						yavail = 0 - distance;
					}
				}
				translate(0, yavail);
				yDelta -= yavail;
			}
			
			// And now undo the commit, to prepare for animation...
			rotate(rotation);		
			
			// Rotation happens about the pivot: move to it, rotate by at most 2 degrees, move
			// back. A 45-degree turn takes 22 steps of 2 degrees plus a final 1 degree.
			if (animateRotation != 0) {
				translate(animateRotationAround[0],animateRotationAround[1]);
				float avail;
				if (animateRotation > 0) {
					if (animateRotation < ROTATION_INCREMENT) {
						avail = animateRotation;
						animateRotation = 0;
					} else {
						avail = ROTATION_INCREMENT;
						animateRotation -= avail;
					}
				} else {
					if (animateRotation > 0 - ROTATION_INCREMENT) {
						avail = animateRotation;
						animateRotation = 0;
					} else {
						avail = 0 - ROTATION_INCREMENT;
						animateRotation -= avail;
					}
				}
				rotate(avail);
				rotation += avail;
				translate(0 - animateRotationAround[0], 0 - animateRotationAround[1]);
			}	
		}
		
		/**
		 * Queues a rotation rather than applying it; advance() plays it out. The pivot arrives in
		 * screen coordinates and is inverted so the rotation acts where it is seen.
		 */
		public void rotate(float angle, float[] pt) {
			if (animateRotation != 0) {
				println("ERRROR: Animating rotating when we've still got a rotation.");
			}
			
			animateRotation += angle;
			animateRotationAround = invert(pt);			
		}
	}
	
	/**
	 * Starts a one-URL DataLoadQueue as soon as it is built. On success it copies type and
	 * children into the existing node in place, so Words already holding that node see the new
	 * children.
	 */
	class TreeLoader implements DataLoadCallback {
		DataLoadQueue queue;
		WordNode node;
		
		TreeLoader(PApplet parent, WordNode nd) {
			node = nd;
			String fetchurl = getURL(node.id);
			println(fetchurl);
			queue = new DataLoadQueue(parent, fetchurl);
			queue.setCallback(this);
			queue.start();
		}
		
		public void itemLoaded(DataBuffer data) {
			println("itemloaded");
			WordNode newtree = new WordNode((List) JSONValue.parse(data.getAsText()));
			// Rather than follow the normal convention of 'node = newtree' (which
			// will only change the local variable), we just reassign the values that
			// we're actually interested in...
			node.type = newtree.type;
			node.children = newtree.children;
		}
		
		public void itemFailed(Exception e) {
			println("itemFailed: " + e);
			// Marked for fetching again, so the next fetch() retries it.
			node.type = "r";
		}
	}
	
	/**
	 * Background thread that loads its URLs in order, reports each result to the callback and
	 * stops at the first failure.
	 */
	class DataLoadQueue extends Thread {
	  
	  private DataLoadCallback caller;
	  private PApplet app;
	  private String[] files;
	  private DataBuffer[] buffers;
	  private boolean isAlive = true;

	  public int sleepTime = 30;
	  
	  public DataLoadQueue(PApplet parent, String filename) {
	    app = parent;
	    files = new String[] { filename };
	    buffers = new DataBuffer[files.length];
	  }
	  
	  public void setCallback(DataLoadCallback cb) {
	    caller = cb;
	    // A null callback stops the thread before anything loads.
	    if (caller == null) {
	      isAlive = false;
	    }
	  }
	  
	  public void setSleepTime(int t) {
	    sleepTime = t;
	  }
	  
	  public void run() {    
	    int index = 0;
	    while (isAlive && index < files.length) {
	      try {
	        String filename = files[index];
	        
	        DataBuffer buf = null;          
	        if (buf == null) {
	          byte buffer[] = app.loadBytes(filename);
	          // loadBytes returns null when the URL can't be read.
	          if (buffer == null) {
	            isAlive = false;
	            Exception e = new IOException("file not found: " + filename);
	            if (caller != null) {
	              caller.itemFailed(e);
	            } else {
	              e.printStackTrace();
	            }
	            return;
	          }
	          buf = new DataBuffer(buffer);
	          
	          // Kept so getResultBuffers can return every loaded item.
	          buffers[index] = buf;
	          if (caller != null) {
	            caller.itemLoaded(buf);
	          }
	          // pause briefly after each load
	          Thread.sleep(sleepTime);
	        } else {
	          buffers[index] = buf;
	        }
	        
	        index++;
	        
	      } catch (InterruptedException e) {
	        // make sure this thread finishes if the main thread quits
	        return;
	      }
	    }
	  }

	  public DataBuffer[] getResultBuffers() {
	    return buffers;
	  }
	}
	
	public static void main(String args[]) {
		// Starts the sketch in present mode with a grey surround and the stop button hidden.
		PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--hide-stop", "brancher" });
	}
}
