/*
 * Paints space scenes into one off-screen JAVA2D layer, `imageBuffer`, which `draw()` copies to
 * the window each frame before drawing screen-only previews (flare, planet) and a small status bar
 * on top. Choosing a tool in the controls panel sets a `buttonBrush*` or FX flag. A mouse press
 * then sets the matching `toolBrush*On` hold flag, `draw()` paints with it every frame, and the
 * release clears it. Before most edits `saveBufferPG()` copies the layer into `imageUndo`, and
 * `loadUndo()` swaps the two references, so a second undo redoes. The panel opens when the pointer
 * hovers the tick image or 'x' is pressed, and `guiActions()` runs on left release to pick tools,
 * regenerate backgrounds, open, save or undo. Window size and export format come from
 * `data/settings.txt`, with defaults and minimum sizes.
 */
import java.io.File;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

public class CosmosCreator extends PApplet {
	
	/**
	 * Set by the EXIT button or a first 'q' release; while true `draw()` stops painting and shows
	 * the prompt, a left release exits and a right release clears it.
	 */
	boolean exitOn;
	/**
	 * True only while the file chooser is open (cleared in `fileSelected`); it pauses painting and
	 * greys the screen like the exit prompt.
	 */
	boolean darkenScreen;
	
	/**
	 * Reloaded from disk on every `setCursor()` call that picks an image cursor.
	 */
	PImage cursorImg;
	/**
	 * True while the pointer is over the colour bar in the open panel; `setCursor()` then shows
	 * the image cursor.
	 */
	boolean buttonOverColor;
	
	//Constants
	String appTitle;
	
	//Screen Size
	int stagew;
	/**
	 * Both stage dimensions are raised to at least 360 by 550, the size of the panel box
	 * `drawGui()` paints, and they size the buffer, undo copies and every full-stage loop.
	 */
	int stageh;
	
	//Modes
	boolean colorGrab;
	/**
	 * True between any press and its release; while set, `draw()` skips the status bar and the
	 * tick hover test, so a stroke cannot open the panel.
	 */
	boolean mouseActive;
	/**
	 * While the right button is held, the sparkle, hole and star brushes paint at random stage
	 * positions instead of at the pointer.
	 */
	boolean mouseRightActive;
	
	
	//Tools
	
	int keyCount;
	
	/**
	 * Kept in 1..100 by the w/s keys; scales brush dot sizes and, times ten, the planet size.
	 */
	int toolSize;
	/**
	 * Kept in 1..100 by the a/d keys; it is the pixel scatter for sparkles, holes and stars, sets
	 * about `toolSpread*100` dots per cloud stroke and, times 2.5, the planet opacity.
	 */
	int toolSpread;
	
	/**
	 * FX flags are set by `guiActions()` and stay on until another tool is chosen; they act on
	 * press, not per frame.
	 */
	boolean toolFxPlanetsOn;
	boolean toolFxNoiseOn;
	boolean toolFxBlurOn;
	/**
	 * Hold flags: set on press for the selected `buttonBrush*` and cleared on release, and
	 * `draw()` paints with each one that is set.
	 */
	boolean toolBrushAOn;
	boolean toolBrushADarkOn;
	boolean toolBrushBOn;
	boolean toolBrushCOn;
	boolean toolBrushDOn;
	
	/**
	 * Flare tool selected: `draw()` previews the flare each frame, and a left press bakes it into
	 * the buffer.
	 */
	boolean flareOn;
	
	PImage imageSparkle;
	/**
	 * Images at indices 0 to 3 get fixed placement rules in `drawFlare()`; the rest follow
	 * `flareDistances` and `flareSizes`.
	 */
	PImage[] imgFlares; //Load up flare images into array 
	/**
	 * Parallel to `imgFlares`: how far along the source-to-pointer line each image sits, as a
	 * multiple of half the offset.
	 */
	float[] flareDistances;
	float[] flareSizes;
	
	/**
	 * The canvas every paint method writes to; `loadUndo()` swaps this reference, so no other
	 * object may keep an old one.
	 */
	PGraphics imageBuffer;
	//Undo buffer
	PGraphics imageUndo;
	
	//Buttons
	
	boolean showControls;
	/**
	 * Side of the twelve tool buttons' hit boxes; `drawGui()` and `guiActions()` must use the same
	 * coordinates.
	 */
	int buttonSize = 64;
	/**
	 * Side of the four top-row buttons (exit, open, save, undo).
	 */
	int buttonSizeSmaller = 40;
	/**
	 * Brush chosen in the panel; `guiActions()` leaves at most one of these true, and A starts
	 * true in `setup()`.
	 */
	boolean buttonBrushA;
	boolean buttonBrushB;
	boolean buttonBrushC;
	boolean buttonBrushD;
	
	PImage imageButtonCover;
	PImage imageColorBar;
	PImage imageButtons;
	PImage imageButtonTick;
	
	//GUI Description Text
	String buttonDescription;
	String buttonTitle;
	PFont fontArial;
	
	//Color
	int colorchoice;
	
	//Options or Settings
	String imageFormat; //Export file extension, read from settings
	
	//Current pixel color of the background gradient
	int c;
	
	/**
	 * Reads settings, sizes the window, sets the icon and drawing defaults, builds the buffer,
	 * loads GUI images, then paints the first gradient, which also replaces the brush colour.
	 * Stage size must be known before the buffer and all full-stage loops are built.
	 */
	public void setup(){
		
		//FileName needs to be "settings.txt". Needs to be located in data folder.
		String[] lines = loadStrings("data/settings.txt");
		// `loadStrings` gives null when the file is missing; an empty array skips the loop and
		// triggers the defaults below.
		if (lines == null) {
			lines = new String[0];
		}
	    
		// Fields are taken by line position, not by the name before ':'; e.g. a first line
		// "width:1024" splits to ["width","1024"] and sets `stagew` to 1024. Each of the first
		// three lines needs a ':' so index 1 exists.
		for (int n = 0; n < lines.length; n++) {
			//Syntax: name:value
			String[] settings_temp = PApplet.split(lines[n], ':');
			
			//Line order: width, height, image format
			if (n==0) {
				stagew = PApplet.parseInt(settings_temp[1]);
			}
			if (n==1) {
				stageh = PApplet.parseInt(settings_temp[1]);
			}
			if (n==2) {
				imageFormat = settings_temp[1];
			}
			
		} //for end
		// Defaults apply only to a missing or empty file; with one or two lines, the unset sizes
		// stay 0 until the minimums below lift them.
		if (lines.length==0) { //no settings? revert to default values
			
			stagew = 800;
			stageh = 550;
			imageFormat = "png";
			
		}
		
		// Example: settings of 300 by 400 become 360 by 550.
		if (stageh < 550){
			stageh = 550; //y
		}
		if (stagew < 360){
			stagew = 360; //x
		}
		
		// Uses the OpenGL 2D renderer for the window; painting itself happens in JAVA2D graphics.
		size (stagew, stageh, "processing.opengl.PGraphics2D");
		
		// The flare source starts at the stage centre; a right press with the flare tool moves it.
		sourcex = stagew/2;
		sourcey = stageh/2;
		
		//Add title, frame rate, etc.
		appTitle = "Cosmos Creator (v1.0d)";
		frame.setTitle(appTitle);
		
		//Change Icon of App!
		PGraphics icon_pg = createGraphics(64 , 64, JAVA2D);
		
		// Copies icon pixels one by one into a 64 by 64 graphics, so `icon.png` must hold no more
		// than 4096 pixels.
		PImage img = loadImage("data/icon.png");
		icon_pg.beginDraw();
		icon_pg.loadPixels();
		img.loadPixels();
		
		for (int i=0; i<img.pixels.length; i++) {
			icon_pg.pixels[i] = img.pixels[i];
		}
		
		icon_pg.updatePixels();
		icon_pg.endDraw();
		// `image` is the AWT image behind the JAVA2D graphics, which the frame accepts as an icon.
		frame.setIconImage(icon_pg.image);
		
		
		//Defaults
		background(0, 255f);
		strokeWeight(0);
		noStroke();
		
		// With RADIUS the width and height given to `ellipse()` are radii, so `drawGradient` rings
		// of radius r span 2r pixels.
		ellipseMode(RADIUS);
		
		//Text
		textMode(SHAPE);
		
	    fontArial = createFont("Arial", 20, false);
		textFont(fontArial);
		
		// Held brushes paint once per frame, so the frame rate sets how dense a stroke gets per
		// second.
		frameRate(120);
		
		
		buttonTitle = "";
		buttonDescription = "";
		
		// Only a start value: `paintBg(1)` at the end of setup replaces it with the gradient base
		// colour.
		colorchoice = color(50,10,150,255); //RGBA
		
		//Brush
		toolSize = 30;
		toolSpread = 50;
		
		showControls = false;
		mouseActive = false;
		buttonBrushA = true;
		colorGrab = false;
		buttonOverColor = false;
		
		
		planetNum = 0;
		flareOn = false;
		exitOn = false;
		
		// All mode flags are false here, so this picks the brush cursor.
		setCursor();
		
		
		// The blank image is replaced at once by the loaded file.
		imageSparkle = createImage(100, 100, ARGB);
		imageSparkle = loadImage("data/textures/sparkle.png");
		
		
		//Off-screen layer everything is painted on
		imageBuffer = createGraphics(stagew, stageh, JAVA2D);
		
		// Same defaults as `saveBufferPG()` sets on its copies, so after an undo swap the new
		// buffer draws ellipses and strokes the same way.
		imageBuffer.beginDraw();
		imageBuffer.strokeWeight(0);
		imageBuffer.noStroke();
		imageBuffer.ellipseMode(RADIUS);
		imageBuffer.background(0, 255f);
		imageBuffer.endDraw();
		
		
		loadGui();
		
		
		//gradient
		paintBg(1);
		
	} //setup end
	
	//===Methods===================================
	int bggradA; int bggradB; int bggradC;
	/**
	 * Which channel (1 red, 2 green, 3 blue) the last `paintBg` jittered; `drawClouds` and
	 * `paintStarCluster` tint with it.
	 */
	int randStemColorFavorRand;
	
	/**
	 * Filled by `loadPlanets()` when the planet tool is chosen; `planetNum` indexes it.
	 */
	PImage[] imagePlanets;
	
	/**
	 * Advanced by each right press with the planet tool and wrapped to 0 past the last image.
	 */
	int planetNum;
	
	int sourcex, sourcey; //flare center point
	/**
	 * Runs each frame: with the panel open it only draws the panel; otherwise it paints with the
	 * held brushes into the buffer, shows the buffer, overlays previews and, when no button is
	 * held, the tick, colour swatch, prompt and brush status.
	 */
	public void draw() {
		
		// While the panel is open no brush paints, even if a hold flag is still set.
		if (showControls) {
			
			drawGui();
			
		} else {
			
			if (exitOn || darkenScreen) {
				//Don't paint while a prompt is shown
			} else { //normal stuff
				
				int mousex = 0;
				int mousey = 0;
				
				// Right drag scatters dots over the whole stage.
				if (mouseRightActive) {
					mousex = PApplet.parseInt(random(stagew));
					mousey = PApplet.parseInt(random(stageh));
				} else {
					mousex = mouseX;
					mousey = mouseY;
				}
				
				//Cloud brush
				if (toolBrushAOn) {
					// Example with size 30 and spread 50: dot size is 5 to 12, dot count 4500 to
					// 5499, step 1 to 4 pixels.
					drawClouds(mousex, mousey, random(1f,4f), PApplet.parseInt(random(toolSize/10+2, toolSize/10+10)), PApplet.parseInt(random((toolSpread*100-500), (toolSpread*100+500))), this.colorchoice, true );
				}
				
				//Cloud brush without clusters
				if (toolBrushADarkOn) {
					// This right-button cloud always follows the real pointer, not the scattered
					// position. Size 30 and spread 50 give dot size 7 to 15 and 4900 to 5099 dots,
					// painted in plain brush colour with no clusters.
					drawClouds(mouseX, mouseY, random(1f,4f), PApplet.parseInt(random(toolSize/5+1, toolSize/5+10)), PApplet.parseInt(random((toolSpread*100-100), (toolSpread*100+100))), this.colorchoice, false );
				}
				
				if (toolBrushBOn) {
					//Fast sparkles
					paintSparkles(mousex, mousey, toolSize, toolSpread);
					
				}
				
				if (toolBrushCOn) {
					paintHoles(mousex, mousey, toolSize, toolSpread);
				}
				
				if (toolBrushDOn) {
					// Right held gives ten stars per frame anywhere on the stage; left gives five
					// near the pointer.
					if  (mouseRightActive) {
						for (int i=0; i<10; i++) {
							paintStars(PApplet.parseInt(random(stagew)), PApplet.parseInt(random(stageh)), toolSize, toolSpread);
						}
					} else {
						for (int i=0; i<5; i++) {
							paintStars(mouseX, mouseY, toolSize, toolSpread);
						}
					}
				}
			}
			
			
			// The buffer is blitted fresh each frame, so previews drawn after it never pile up on
			// screen.
			drawScreen();
			
			//Flare preview
			if (flareOn) {
				// The flare is drawn only on screen here; it reaches the buffer only through the
				// left-press bake in `mousePressed`.
				drawFlare();
			}
			
			if (toolFxPlanetsOn) {
				// Screen-only preview with the same size and opacity rules as `paintPlanet()`, so
				// the stamp matches the preview.
				drawPlanet();
			}
			
			// The status bar and tick are hidden while any button is held.
			if (!mouseActive) {
				
				image(imageButtonTick, 0, 0); //draws at upper left
				
				// Dark frame with a square of the current brush colour inside it.
				fill(0, 100f);
				rect(28,4,14,14);
				fill(colorchoice, 255f);
				rect(30,6,10,10);
				
				if (darkenScreen || exitOn) {
					fill(0, 150f); //greyness
					rect(0,0, stagew, stageh);
					if (exitOn) {
						textSize(18);
						fill(255, 100f);
						text("LEFT Click to Exit. RIGHT Click to Cancel.", stagew/2-150, stageh/2);
					}
					
				}
				
				
				// Hovering the 24-pixel tick corner opens the panel, which `draw()` shows from the
				// next frame.
				if (buttonOver(1, 1, 24, 24)) { //hovering the tick opens the controls
					showControls = true;
					setCursor();
				}
				
				
				
				//===BRUSH STATUS=======
				textSize(14);
				
				// Same text twice, offset by one pixel, light then dark, which gives a drop
				// shadow.
				fill(255, 60f);
				text("Size: " + toolSize + " Spread: " + toolSpread, 49, 18);
				fill(0, 100f);
				text("Size: " + toolSize + " Spread: " + toolSpread, 48, 17);
				
			}
			
			
			
		} //showControls else
		
		
	} //Draw end!
	
	/**
	 * Cursor rules: with the panel open, the image cursor shows over the colour bar and the arrow
	 * elsewhere. With it closed, the image cursor shows for a colour grab or the colour bar, the
	 * arrow for flare, blur or noise, and the brush image otherwise. Call it after any change to
	 * these flags.
	 */
	public void setCursor() {
		
		if (showControls) {
			
			if (buttonOverColor) {
				
				cursorImg = loadImage("data/cursors/cursor_default.png");
				cursor(cursorImg, cursorImg.width/2, cursorImg.height/2);
				
			} else {
				
				cursor(ARROW);
				
			}
			
		} else {
			
			if (colorGrab || buttonOverColor) {
				
				cursorImg = loadImage("data/cursors/cursor_default.png");
				cursor(cursorImg, cursorImg.width/2, cursorImg.height/2);
				
			} else if (flareOn || toolFxBlurOn || toolFxNoiseOn) {
				//Plain arrow cursor
				cursor(ARROW);
			} else {
				
				cursorImg = loadImage("data/cursors/cursor_brush.png");
				cursor(cursorImg, cursorImg.width/2, cursorImg.height/2);
			
			}
			 
		}
		
	}
	
	/**
	 * Builds the three flare arrays from every file in the flare folder, in the order `File.list`
	 * returns them, and re-randomizes their distances and sizes on each call. The folder must
	 * exist, since `list()` gives null otherwise.
	 */
	public void loadFlare() {
	
		File file = new File(dataPath("textures/flare"));
		String[] fileNames = file.list();
		
		imgFlares = new PImage[fileNames.length];
		flareDistances = new float[fileNames.length];
		flareSizes = new float[fileNames.length];
		
		float fnumof = 0;
		
		for (int n=0; n<fileNames.length; n++) {
			
			// The blank image is replaced at once by the loaded file.
			imgFlares[n] = createImage(150, 150, ARGB);
			imgFlares[n] = loadImage("data/textures/flare/" + fileNames[n]);
	
			//Distance from the center grows with each image
			fnumof = fnumof + random(0.15f, 1.0f)*n/2;
			flareDistances[n] = fnumof;
			
			// Base size in pixels before the distance term is added in `drawFlare()`.
			flareSizes[n] = random(2f,100f);
			
		}
		
	}

	
	/**
	 * Draws the flare on screen with additive blending. Image i is centred at `source + (source -
	 * pointer) * distance / 2`, so generic images fall on the far side of the source from the
	 * pointer. Example: source x 400, pointer x 300, distance 1 gives centre x 450. Size and alpha
	 * use only the horizontal offset. Needs `loadFlare()` first.
	 */
	public void drawFlare() {
	
		blendMode(ADD);
		
		int xpos = 0;
		int ypos = 0;
		
		int fImgSize = 0; //image size
		int fImgAlpha = 255;
		
		for (int i=0; i<imgFlares.length; i++) {
			
			// 0 marks "not set"; only index 0 sets its own alpha, and the others fall back below.
			fImgAlpha = 0;
			// Size grows with `|dx| * distance / 50` plus the base size, kept within 5 to 500
			// pixels.
			fImgSize = constrain((PApplet.parseInt(Math.abs((sourcex-mouseX)*flareDistances[i])/50f) + PApplet.parseInt(flareSizes[i])), 5, 500);
			xpos = sourcex+PApplet.parseInt((sourcex-mouseX)*flareDistances[i]/2f)-(fImgSize/2);
			ypos = sourcey+PApplet.parseInt((sourcey-mouseY)*flareDistances[i]/2f)-(fImgSize/2);
			
			
			
			// Index 0 is the glow at the pointer: size `|dx|*5` within 300 to 1000 and alpha
			// `|dx|+60`, so it brightens as the pointer moves from the source.
			if (i==0) {
				fImgAlpha = (Math.abs(sourcex-mouseX))+60;
				fImgSize = constrain(PApplet.parseInt(Math.abs((sourcex-mouseX)*5)), 300, 1000);
				xpos = mouseX-(fImgSize/2);
				ypos = mouseY-(fImgSize/2);
			}
			
			// Indices 1 to 3 use negative factors, placing them past the pointer on its own side;
			// e.g. `factor -1.68`, source x 400, pointer x 300 gives centre x 232.
			if (i==1) {
				fImgSize = PApplet.parseInt((sourcex-mouseX)/2f);
				xpos = sourcex+PApplet.parseInt((sourcex-mouseX)*-1.68f)-(fImgSize/2);
				ypos = sourcey+PApplet.parseInt((sourcey-mouseY)*-1.68f)-(fImgSize/2);
			}
			
			if (i==2) {
				fImgSize = PApplet.parseInt((sourcex-mouseX)/4f);
				xpos = sourcex+PApplet.parseInt((sourcex-mouseX)*-0.8f)-(fImgSize/2);
				ypos = sourcey+PApplet.parseInt((sourcey-mouseY)*-0.8f)-(fImgSize/2);
			}
			
			if (i==3) {
				fImgSize = PApplet.parseInt((sourcex-mouseX)/1.5f);
				xpos = sourcex+PApplet.parseInt((sourcex-mouseX)*-1.4f)-(fImgSize/2);
				ypos = sourcey+PApplet.parseInt((sourcey-mouseY)*-1.4f)-(fImgSize/2);
			}
			
			
			
			// Example: `|dx|` of 100 gives alpha 100; `|dx|` of 20 gives 20, raised to 50 by the
			// clamp.
			if (fImgAlpha == 0) {
				fImgAlpha = (Math.abs(sourcex-mouseX));
			}
			
			tint(255, constrain(fImgAlpha, 50, 255) ); //255, alpha
			
			image(imgFlares[i], xpos, ypos, fImgSize, fImgSize); 
			
		} //for end
		// Tint and blend mode are global screen state and must be reset before the status bar and
		// later frames.
		noTint(); //reset tint
		
		blendMode(BLEND); //reset blend mode
		
	}
	
	
/**
 * Overwrites every buffer pixel with a gradient and picks a new stem colour. Type 1 shifts the
 * jittered base colour along both axes, type 2 by row, type 3 by column. Example, type 1 with base
 * (120,80,60) at column 100, row 50: red 120-10-10=100, green 80+3-20=63, blue 60+10-20=50, using
 * integer division. Out-of-range values are clamped by `color()`.
 */
public void paintBg(int type) {
	
	imageBuffer.beginDraw();
	imageBuffer.background(0);
	
	// `random(1,4)` stays below 4, so this is 1, 2 or 3.
	int favorRand = PApplet.parseInt(random(1f,4f));
	randStemColorFavorRand = favorRand; //Used with paintStarCluster and drawClouds
	
	bggradA = PApplet.parseInt(random(20,200));
	bggradB = PApplet.parseInt(random(20,200));
	bggradC = PApplet.parseInt(random(20,200));

	int gradcolor = color(0,0,0);
	
	// Only the favoured channel gets up to ±50 of jitter; types 2 and 3 below use the unjittered
	// `bggrad` values.
	if (favorRand == 1) { //Favor red
		gradcolor = color(random(bggradA-50, bggradA+50),bggradB,bggradC);
	}
	if (favorRand == 2) { //Favor green
		gradcolor = color(bggradA, random(bggradB-50, bggradB+50),bggradC);
	}
	if (favorRand == 3) { //Favor blue
		gradcolor = color(bggradA,bggradB, random(bggradC-50, bggradC+50));
	}
	
	for (int i=0; i< stagew; i++) {
		for (int n=0; n< stageh; n++) {
			
			if (type==1) {
				c = color(red(gradcolor)-n/5-i/10,green(gradcolor)+n/15-i/5,blue(gradcolor)+n/5-i/5, 255f);
			}
			if (type==2) {
				c = color(bggradA-100+n/5,bggradB-100+n/5,bggradC-100+n/100, 255);
			}
			if (type==3) {
				c = color(bggradA-20+i/5,bggradB-20+i/50,bggradC-i/50, 255);
			}
			
			
			// One `set()` per pixel: stagew × stageh calls, 440000 at the default size.
			imageBuffer.set(i, n, c);
			
		}
	}

	// New strokes start in the gradient's base colour, so they match the background.
	colorchoice = gradcolor;
	
	
	imageBuffer.endDraw();
	 
}


/**
 * Reloads every file in the planet folder each time the tool is chosen; the folder must exist and
 * hold at least one image for `planetNum` 0 to be valid.
 */
public void loadPlanets() {
	
	File file = new File(dataPath("textures/planets"));
	String[] fileNames = file.list();
	
	imagePlanets = new PImage[fileNames.length];
	
	for (int n=0; n<fileNames.length; n++) {
		
		imagePlanets[n] = createImage(576, 576, ARGB);
		imagePlanets[n] = loadImage("data/textures/planets/" + fileNames[n]);
		
	}
	
	
}

/**
 * Stamps the current planet into the buffer centred on the pointer; e.g. size 30 and spread 50
 * give a 300-pixel planet at alpha 125.
 */
public void paintPlanet() {
	
	int planetSize = constrain(toolSize*10, 5, 1000);
	
	int planetOpacity = constrain(PApplet.parseInt(toolSpread*2.5f), 5, 255);
	
	imageBuffer.beginDraw();
	imageBuffer.tint( 255, planetOpacity );
	imageBuffer.image(imagePlanets[planetNum], mouseX-planetSize/2, mouseY-planetSize/2, planetSize, planetSize);
	// Resets the buffer tint so later images drawn into it, such as sparkles, are not faded.
	imageBuffer.tint( 255, 255f );
	imageBuffer.endDraw();
	
}

public void drawPlanet() {
	
	int planetSize = constrain(toolSize*10, 5, 1000);
	
	int planetOpacity = constrain(PApplet.parseInt(toolSpread*2.5f), 5, 255);
	
	tint( 255, planetOpacity );
	image(imagePlanets[planetNum], mouseX-planetSize/2, mouseY-planetSize/2, planetSize, planetSize);
	tint( 255, 255f );
	
}


// Adds random noise to every pixel of the buffer
public void paintNoise() {

// Shifts each channel of every pixel by a random -5 to +5 and forces alpha to 255; each pixel is
// read before it is written, so the scan order does not matter.
int pixelColor;

// `random(v-5, v+6)` truncated gives v-5 to v+5 for values at or above 5.
final int jitter = 5;

imageBuffer.beginDraw();
	for (int i=0; i< stagew; i++) {
		for (int n=0; n< stageh; n++) {
			
			int y_pixelColor = imageBuffer.get(i, n);
			
			pixelColor = color(PApplet.parseInt(random(red(y_pixelColor)-jitter, red(y_pixelColor)+(jitter+1))),
							   PApplet.parseInt(random(green(y_pixelColor)-jitter, green(y_pixelColor)+(jitter+1))),
							   PApplet.parseInt(random(blue(y_pixelColor)-jitter, blue(y_pixelColor)+(jitter+1))),
							   255);
			
			imageBuffer.set(i, n, pixelColor);
			
		}
	}
imageBuffer.endDraw();

}


	//=================================
	//==BRUSH TOOL PAINTING FUNCTIONS==
	//=================================
    public void paintHoles(int x, int y, int radius, int spread) {
    	
    	// Size is radius±10; a radius of 10 or less can give 0 or less, and `drawGradient` then
    	// draws no ring at all.
    	int s = PApplet.parseInt(random(radius-10,radius+11));
    	
    	int dotposX = PApplet.parseInt(random(x-spread, x+spread));
    	int dotposY = PApplet.parseInt(random(y-spread, y+spread));
    	
    	// `dot_dist` 1 makes alpha climb by one per ring from the outside in; e.g. size 30 goes
    	// from alpha 1 at the rim to 30 at the centre.
    	drawGradient(dotposX, dotposY, s, this.colorchoice, 1, 100f);
    }
	
	public void paintSparkles(int x, int y, int radius, int spread) {
		
		// s lies in [radius, 3*radius); e.g. radius 30 gives 30 to 89 pixels.
		int s = PApplet.parseInt(random(radius*2-radius,radius*2+radius));
		
		// Subtracting s/2 turns the scattered centre into a top-left corner for the image; the
		// glow adds it back, so both share one centre.
		int dotposX = PApplet.parseInt(random(x-spread, x+spread) - s/2);
		int dotposY = PApplet.parseInt(random(y-spread, y+spread) - s/2);
		
		// Glow radius is s/4 and alpha rises about 0.45 per ring, so an 80-pixel sparkle gets a
		// glow of radius 20 peaking near alpha 9.
		drawGradient(dotposX + s/2, dotposY + s/2, s/4, this.colorchoice, random(0.4f,0.5f), 200f);
		
		imageBuffer.beginDraw();
		imageBuffer.image(imageSparkle, dotposX, dotposY, s, s);
		imageBuffer.endDraw();
		
	}
	
	public void paintStars(int x, int y, int radius, int spread) {
		
		imageBuffer.beginDraw();
		
		int s = 1; //s for size
		
		// Star alpha starts between the radius and 200, so bigger brush sizes give brighter stars.
		int bright = PApplet.parseInt(random(radius,200f));
		
		// 1, 2 or 3; only 1 draws a square, a one-in-three chance.
		int useRect = PApplet.parseInt( random( 1, 4 ) );
		
		int dotposX = PApplet.parseInt(random(x-spread, x+spread));
	    int dotposY = PApplet.parseInt(random(y-spread, y+spread));
	    
	    // `random(1,10)` truncates to 1..9, so a glow appears about one time in nine and fixes the
	    // brightness at 200.
	    if ( PApplet.parseInt( random( 1, 10 ) ) == 1 ) { //glow around the star
	    	// Uses the global `toolSize`, not the radius argument; below 10 the range collapses
	    	// and `random` returns 1, giving a glow radius of 16.
	    	int glowSize = PApplet.parseInt(random(1, toolSize / 5));
	    	bright = 200;
	    	float grad_dot_dist = random(0.1f, 0.5f);
	    	
	    	drawGradient( dotposX, dotposY, glowSize + 15, this.colorchoice, grad_dot_dist, PApplet.parseInt(random(25 ,100)) );
	    	
	    }
	    
	    
	    // About one in fifteen: a small white dot at a fresh position, and the star below is then
	    // drawn there too.
	    if ( PApplet.parseInt( random( 1, 16 ) ) == 1 ) { //super small and bright dot
	    	
	    	dotposX = PApplet.parseInt(random(x-spread, x+spread));
		    dotposY = PApplet.parseInt(random(y-spread, y+spread));
	    	
	    	// `color(255,255)` is opaque white; `dot_dist` 10 on a radius of 5 gives rings at
	    	// alpha 10, 20, 30, 40, 50.
	    	drawGradient( dotposX, dotposY, 5, color(255,255), 10, 255 );
	    	
	    }
	    
	    
	    
	    if (useRect == 1) {
	    	
		    // Squares get half the brightness of circles.
		    int star_bright = bright/2;
		    
		    imageBuffer.fill(255f, 255f, 255f, star_bright);
			imageBuffer.rect( dotposX, dotposY, s, s );
		    
		}
		else {
			
			imageBuffer.fill(255f, 255f, 255f, bright);
			// With RADIUS mode this is a 2-pixel-wide dot.
			imageBuffer.ellipse( dotposX, dotposY, s, s );
			
		
		}
	  
		
	    imageBuffer.endDraw();
	    
	}
	
	//Star with a glow tinted by the background stem colors bggradA,B,C
	public void paintStarCluster(int x, int y, int radius) {
		
		
		imageBuffer.beginDraw();
		
		float dot_dist = random(0.2f, 0.5f);
		
		int iss = color(255,255,255);
		
		// Left and right reach are drawn separately from 5 to 50, so the scatter box is lopsided
		// on each call.
		int dotposX = PApplet.parseInt(random(x-PApplet.parseInt(random(5,50)), x+PApplet.parseInt(random(5,50))));
	    int dotposY = PApplet.parseInt(random(y-PApplet.parseInt(random(5,50)), y+PApplet.parseInt(random(5,50))));
	    
	    
	    //Paint Base Color
	    if (this.randStemColorFavorRand == 1) { //Favor red
			iss = color(random(bggradA-50, bggradA+50),bggradB,bggradC);
		}
	    if (this.randStemColorFavorRand == 2) { //Favor green
			iss = color(bggradA,random(bggradB-50, bggradB+50),bggradC);
		}
	    if (this.randStemColorFavorRand == 3) { //Favor blue
			iss = color(bggradA,bggradB,random(bggradC-50, bggradC+50));
		}

	    
		// Glow alpha stops at a random cap from 25 to 49.
		drawGradient( dotposX, dotposY, radius + 10, iss, dot_dist, PApplet.parseInt(random(25 ,50)) );
		
	    imageBuffer.fill(255f, 255f, 255f, 200f);
	    imageBuffer.ellipse(dotposX, dotposY, 1, 1);
	    
	    imageBuffer.endDraw();
	    
	}
	
	
	
	/**
	 * Draws a brush-coloured glow of radius+15 with a bright one-pixel centre, plus one to three
	 * faint stars near it; `drawClouds` calls it along a walk.
	 */
	public void paintCluster(int x, int y, int radius, int brushColor) { //stars within a gradient
		
		imageBuffer.beginDraw();
		
		drawGradient( x, y, radius + 15, brushColor, random(0.1f, 1.0f), PApplet.parseInt(random(25 ,50)) );
		
	    imageBuffer.fill(255f, 255f, 255f, 200f);
	    imageBuffer.ellipse(x, y, 1, 1);
	    
	    //The loop limit is drawn anew on every pass
	    for (int i=0; i<PApplet.parseInt(random(1,4)); i++){
	    	
	    	// `random(1,2)` stays below 2, so this is always 1.
	    	int starm = PApplet.parseInt(random(1,2));
	    	
	    	imageBuffer.fill(255f, 255f, 255f, 100f);
	    	imageBuffer.ellipse(PApplet.parseInt(random(x-PApplet.parseInt(random(5,20)), x+PApplet.parseInt(random(5,20)))), PApplet.parseInt(random(y-PApplet.parseInt(random(5,20)), y+PApplet.parseInt(random(5,20)))), starm, starm);
	    }
	    
	    imageBuffer.endDraw();
	    
	}
	
/**
 * Scatters `count` gradients of random size and spacing anywhere on the stage, each capped at
 * alpha 75.
 */
public void paintRadials(int iss, int sizeMin, int sizeMax, int count) {
	
	
	// Flaming Fluid Effect
	for (int i=0; i < count; i++) {

		int size = PApplet.parseInt(random(sizeMin,sizeMax));
		float DOT_DIST = random(0.1f,1f);
		
		drawGradient(PApplet.parseInt(random(0, stagew )), PApplet.parseInt(random(0, stageh)), size, iss, DOT_DIST, 75f);
		
	}
	
}

	/**
	 * Draws `radius` concentric filled circles from largest to smallest, each on top of the last.
	 * Alpha grows by `dot_dist` per ring, wraps at 100 and is capped at `maxOpacity`, so the
	 * centre is most opaque unless a wrap starts a faint band. Example: `dot_dist` 0.5 and radius
	 * 40 give alpha 0.5 at the rim and 20 at the centre. It begins and ends its own draw, so
	 * callers can use it inside their own `beginDraw` block.
	 */
	public void drawGradient(float x, float y, int radius, int startColor, float dot_dist, float maxOpacity) {
		
		imageBuffer.beginDraw();
		
	    float h = 0;
		for (int r = radius; r > 0; --r) {
	  		h += dot_dist;
			h = h%100;
			float xy = h%100;
			if (xy > 100) {xy = 100f;} //Cap it
			if (xy > maxOpacity) {xy = maxOpacity;}
			
			imageBuffer.fill(red(startColor), green(startColor), blue(startColor), xy);
			imageBuffer.ellipse(x, y, r, r);
		}
		
		imageBuffer.endDraw();
	    
	}
	
	
	//============================
	//===BRUSH SIMULATION======= Effect 1-------------------------
	//============================
	/* list
	x, y = start position
	speed = distance between dots
	size = dot size, shrinks every 100 dots
	times = amount of dots to paint
	brushColor = color of the dots
	usePaintCluster = tint with the stem color and add star clusters
	*/
	
	public void drawClouds(int x, int y, float speed, int size, int times, int brushColor, boolean usePaintCluster) {
		
		// A random walk: each dot moves `speed` pixels in a fresh random direction, so a stroke
		// piles up as a cloud around its start, not along a line.
		imageBuffer.beginDraw();
		
		int i;
		// Three counters: steps since the last cluster, steps since the last shrink, and total
		// steps.
		int StarCluster = 0;
		int seg = 0;
		int star = 0;
		
		int newX = x;
		int newY = y;
		int newSize = size;
		
		float speedLength = random(-180,180); //speedlen
		
		for ( i=0; i<times; i++ ) {
			
			StarCluster++;
			seg++;
			star++;
			
			//random walk direction, in degrees
			speedLength = random(-180,180);
			
			// `parseInt` truncates toward zero; e.g. speed 2 at 60 degrees moves (1,1), and at
			// speed 1 many steps do not move on one axis.
			newX = newX+PApplet.parseInt(speed*cos(speedLength*DEG_TO_RAD));
			newY = newY+PApplet.parseInt(speed*sin(speedLength*DEG_TO_RAD));
			
			//alpha grows with the number of dots painted, capped at 50
			int alpharate = star/50;
			// Example: dots 1 to 49 get alpha 0 and are invisible, dot 500 gets 10, and from dot
			// 2500 on it stays 50.
			if (alpharate > 50) {alpharate=50;}
			
			// Darkening that grows along the walk: the favoured channel loses `star/75` and the
			// others `star/375`; e.g. dot 3000 gives 40 and 8.
			int bbr = star/75;
			int ppr = bbr/5;
			
			// Only the RGB channels of `b` are read below; alpha comes from `alpharate` directly.
			int b = color(red(brushColor),green(brushColor),blue(brushColor),alpharate);
			
			//shrink the dots every 100 steps
			if (seg >= 100) {
				// Example: size 10 over 4500 dots would shrink 45 times, but stops at 1 after
				// nine.
				seg = 0;
				
				newSize = newSize-1;
				if (newSize < 1) {newSize = 1;}
			}
			
			if (usePaintCluster) {
				
				// The threshold is redrawn each step from 500 to 999, so a cluster comes somewhere
				// in that span; its glow is three times the current dot size, within 20 pixels of
				// the walk.
				if (StarCluster >= PApplet.parseInt(random(500,1000))) {
					paintCluster((PApplet.parseInt(random(newX-20,newX+20))), (PApplet.parseInt(random(newY-20,newY+20))), newSize*3, brushColor);
					StarCluster = 0;
				}
				
				if (randStemColorFavorRand == 1) { //Favor red
					imageBuffer.fill(red(b)-bbr, green(b)-ppr, blue(b)-ppr, alpharate);
				}
				if (randStemColorFavorRand == 2) { //Favor green
					imageBuffer.fill(red(b)-ppr, green(b)-bbr, blue(b)-ppr, alpharate);
				}
				if (randStemColorFavorRand == 3) { //Favor blue
					imageBuffer.fill(red(b)-ppr, green(b)-ppr, blue(b)-bbr, alpharate);
				}
				
			} else {
				// Plain brush colour at the growing alpha, without stem darkening.
				imageBuffer.fill(brushColor, alpharate);
			}
			
			imageBuffer.ellipse(newX, newY, newSize, newSize);
		
		} //for end
		
		imageBuffer.endDraw();
		
	} // Clouds End //--------------------------------------


	/**
	 * Inclusive on both edges, so a 64-wide box at x 32 is hit for x 32 to 96.
	 */
	public boolean buttonOver(int startx, int starty, int widthx, int widthy) {
	    
		if (mouseX >= startx && mouseX <= startx+widthx && mouseY >= starty && mouseY <= starty+widthy) {
			return true;
		} else {
			return false;
		}

	}
	
	//GUI Build======================
	public void loadGui() {
		// Each placeholder image is replaced at once by the loaded file.
		imageButtonCover = createImage(64, 64, ARGB);
		imageButtonCover = loadImage("data/gui/button_cover.png");
		//Images of buttons filled :)
		imageButtons = createImage(262,244, ARGB);
		imageButtons = loadImage("data/gui/buttons.png");
		imageColorBar = createImage(300,64, ARGB);
		imageColorBar = loadImage("data/gui/colorbar.png");
		imageButtonTick = createImage(16, 16, ARGB);
		imageButtonTick = loadImage("data/gui/button_tick.png");
		
	}
	
	/**
	 * Redraws the buffer, then the panel on top, each frame. Hovering the colour bar takes the
	 * on-screen pixel under the pointer as the brush colour with no click, which works because the
	 * bar image is drawn before `get()` reads it.
	 */
	public void drawGui() {
		
		drawScreen();
		
		//Black translucent box to put stuff on (alpha keeps showScreen showing underneath)
		fill(0.0f, 0.0f, 0.0f, 128.0f);
		// Translucent, so the painting stays visible under the panel.
		rect(0f, 0f, 360f, 550f);
		image(imageButtons, 32f, 32f);
		image(imageColorBar, 32f, 459f);
		
		fill(colorchoice);
		rect(319f, 510f, 11f, 11f); //current color swatch
		
		//Check if over color select bar, and pick the color under the mouse
		if (buttonOver(32,459,299,63)) {
			colorchoice = get(mouseX, mouseY);
			buttonOverColor = true;
			setCursor();
		} else {
			buttonOverColor = false;
			setCursor();
		}
		
		// Check for highlighted button. Show cover.
		if (buttonOver(32,116,buttonSize,buttonSize)) {
			image(imageButtonCover, 32, 116);
			buttonTitle = "CLOUDS";
			buttonDescription = "LEFT click to paint. \nRIGHT click to paint without clusters.";
		}
		if (buttonOver(98,116,buttonSize,buttonSize)) {
			image(imageButtonCover, 98, 116);
			buttonTitle = "SPARKLES";
			buttonDescription = "LEFT click to paint. \nRIGHT to generate randomly.";
		}
		if (buttonOver(164,116,buttonSize,buttonSize)) {
			image(imageButtonCover, 164, 116);
			buttonTitle = "HOLES";
			buttonDescription = "LEFT click to paint. \nRIGHT to generate randomly.";
		}
		if (buttonOver(230,116,buttonSize,buttonSize)) {
			image(imageButtonCover, 230, 116);
			buttonTitle = "STARS";
			buttonDescription = "LEFT click to paint. \nRIGHT to generate randomly.";
		}
		
		if (buttonOver(32,200,buttonSize,buttonSize)) {
			image(imageButtonCover, 32, 200);
			buttonTitle = "BLUR";
			buttonDescription = "LEFT Mouse Button for soft blur. \nRIGHT for strong blur.";
		}
		if (buttonOver(98,200,buttonSize,buttonSize)) {
			image(imageButtonCover, 98, 200);
			buttonTitle = "LENS FLARE";
			buttonDescription = "Click LEFT Mouse Button to PLACE. \nRIGHT to set Center Point.";
		}
		if (buttonOver(164,200,buttonSize,buttonSize)) {
			image(imageButtonCover, 164, 200);
			buttonTitle = "NOISE";
			buttonDescription = "Click LEFT Mouse Button to paint noise.";
		}
		if (buttonOver(230,200,buttonSize,buttonSize)) {
			image(imageButtonCover, 230, 200);
			buttonTitle = "PLANETS";
			buttonDescription = "LEFT click to paint. \nRIGHT to cycle through images.";
		}
		
		if (buttonOver(32,284,buttonSize,buttonSize)) {
			image(imageButtonCover, 32, 284);
			buttonTitle = "BACKGROUND";
			buttonDescription = "Generates random color gradient for background \n(split).";
		}
		if (buttonOver(98,284,buttonSize,buttonSize)) {
			image(imageButtonCover, 98, 284);
			buttonTitle = "BACKGROUND";
			buttonDescription = "Generates random color gradient for background \n(horizontal).";
		}
		if (buttonOver(164,284,buttonSize,buttonSize)) {
			image(imageButtonCover, 164, 284);
			buttonTitle = "BACKGROUND";
			buttonDescription = "Generates random color gradient for background \n(vertical).";
		}
		if (buttonOver(230,284,buttonSize,buttonSize)) {
			image(imageButtonCover, 230, 284);
			buttonTitle = "SCENE";
			buttonDescription = "Generates fully random scene - clouds, stars, etc. \n(may take several moments to process)";
		}
		
		if (buttonOver(32,32,buttonSizeSmaller,buttonSizeSmaller)) {
			image(imageButtonCover, 32, 32, buttonSizeSmaller, buttonSizeSmaller);
			buttonTitle = "EXIT";
			buttonDescription = "";
		}
		if (buttonOver(80,32,buttonSizeSmaller,buttonSizeSmaller)) {
			image(imageButtonCover, 80, 32, buttonSizeSmaller, buttonSizeSmaller);
			buttonTitle = "OPEN";
			buttonDescription = "";
		}
		if (buttonOver(128,32,buttonSizeSmaller,buttonSizeSmaller)) {
			image(imageButtonCover, 128, 32, buttonSizeSmaller, buttonSizeSmaller);
			buttonTitle = "SAVE";
			buttonDescription = "";
		}
		if (buttonOver(176,32,buttonSizeSmaller,buttonSizeSmaller)) {
			image(imageButtonCover, 176, 32, buttonSizeSmaller, buttonSizeSmaller);
			buttonTitle = "UNDO/REDO";
			buttonDescription = "";
		}
		
		
		fill(255, 150f);
		
		textSize(12);
		text(buttonDescription, 32, 400);
		
		textSize(18);
		text(buttonTitle, 32, 380);
		
	}

	/**
	 * Used by `draw()`, `drawGui()` and actions that need the screen to show the buffer right
	 * away.
	 */
	public void drawScreen() {
		
		image(imageBuffer, 0, 0);
		
	} //draw end
	
	
	//Events===================================
	public void mousePressed() {
		
		// Each press hides the status bar until release.
		mouseActive = true;
		
		if (mouseButton == LEFT) {
			
			// While 'c' is held, a left click takes the screen colour and ends the grab; nothing
			// is painted.
			if (colorGrab) {
				colorchoice = get(mouseX, mouseY);
				colorGrab = false;
			} 
			else {
				
				// Presses do nothing while the panel is open; its actions run on release in
				// `guiActions()`.
				if (!showControls) {
					if (flareOn) {
						// Baking the flare: take an undo snapshot, show the buffer, draw the flare
						// on screen, then copy the screen back into the buffer. `drawScreen()`
						// must come first, or the last frame's status bar and preview would be
						// captured too.
						imageUndo = saveBufferPG(); //Set undo
						drawScreen(); //draws buffer to screen
						
						drawFlare(); //draws flare to screen
						
						//copy the screen back into the buffer
						imageBuffer.beginDraw();
						imageBuffer.image(saveImg(),0,0);
						imageBuffer.endDraw();
						
					} else {
						// A snapshot on every press, so one undo reverts one stroke or one FX
						// click.
						imageUndo = saveBufferPG(); //Set undo
						
						//LEFT = Brushes, turned off again on release
						if (buttonBrushA) {
							toolBrushAOn = true;
						}
						if (buttonBrushB) {
							toolBrushBOn = true;
						}
						if (buttonBrushC) {
							toolBrushCOn = true;
						}
						if (buttonBrushD) {
							toolBrushDOn = true;
						}
						
						// Left press blurs once with radius 2; right press uses 10.
						if (toolFxBlurOn) {
							imageBuffer.beginDraw();
							imageBuffer.filter(BLUR, 2f);
							imageBuffer.endDraw();
						}
						if (toolFxNoiseOn) {
							paintNoise();
						}
						
						if (toolFxPlanetsOn) {
							paintPlanet();
						}
						
					}
				}
				
			}
		} //LEFT
		
		if (mouseButton == RIGHT) {
			mouseRightActive = true;
			
			// A right press with the flare tool re-randomizes flare spacing and moves the source;
			// the buffer is not touched, so no snapshot is taken.
			if (flareOn) {
				//Reload flares with new random distances and sizes
				loadFlare();
				
				//Move Flare Center Point
				sourcex = mouseX;
				sourcey = mouseY;
				
			} else {
				
				
				imageUndo = saveBufferPG(); //Set undo
				
				//RIGHT = Brushes, turned off again on release
				if (buttonBrushA) {
					toolBrushADarkOn = true;
				}
				if (buttonBrushB) {
					toolBrushBOn = true;
				}
				if (buttonBrushC) {
					toolBrushCOn = true;
				}
				if (buttonBrushD) {
					toolBrushDOn = true;
				}
				
				if (toolFxBlurOn) {
					imageBuffer.beginDraw();
					imageBuffer.filter(BLUR, 10f);
					imageBuffer.endDraw();
				}
				
				// A right press here only changes which planet the preview and next stamp use.
				if (toolFxPlanetsOn) { //cycle planet images
					planetNum++;
					if (planetNum > (imagePlanets.length-1) ) {
						planetNum = 0;
					}
				}
				
				
			}
			
			
		}
		
		// Grab or hold state may have changed.
		setCursor();
		
	}
	
	public void mouseReleased() {
		
		// Brings the status bar and tick hover back.
		mouseActive = false;
		
		if (mouseButton == LEFT) {
			
			// Checked before `guiActions()`, so the release that clicks the EXIT button only
			// raises the prompt, and the next left release exits.
			if (exitOn) {
				exit();
			} 
			
			
			//Turn off PRESS toggled booleans
			if (buttonBrushA) {
				toolBrushAOn = false;
			}
			if (buttonBrushB) {
				toolBrushBOn = false;
			}
			if (buttonBrushC) {
				toolBrushCOn = false;
			}
			if (buttonBrushD) {
				toolBrushDOn = false;
			}
			
			
			//mouse click stuff
			if (showControls) {
				
				// Runs after the hold flags are cleared, so a panel click never leaves a brush
				// painting.
				guiActions();
				
			}
			
		}
		
		if (mouseButton == RIGHT) {
			
			mouseRightActive = false;
			
			// A right release cancels the exit prompt.
			if (exitOn) {
				exitOn = false;

			}
			
			//Turn off PRESS toggles
			if (buttonBrushA) {
				toolBrushADarkOn = false;
			}
			if (buttonBrushB) {
				toolBrushBOn = false;
			}
			if (buttonBrushC) {
				toolBrushCOn = false;
			}
			if (buttonBrushD) {
				toolBrushDOn = false;
			}
			
		}
		
		setCursor();
		
	} //mouse up end
	
	public void keyPressed() {
		
		if (key == ESC) {
			// Zeroing `key` stops Processing's default quit-on-ESC.
			key = 0; //keep ESC from closing the sketch
		}
		
		//===Key shortcuts===
		if (key == 'w') {
			// Steps grow with size: 8 goes to 9, 20 to 22, 30 to 40, and 100 to 110, clamped to
			// 100.
			if (toolSize < 30) {
				if (toolSize < 10) {
					toolSize = toolSize + 1;
				} else {
					toolSize = toolSize + 2;
				}
			} else {
				toolSize = toolSize + 10;
			}
			toolSize = constrain(toolSize, 1, 100);
		}
		if (key == 's') {
			// 5 goes to 4, 20 to 18, 40 to 30; 1 stays 1.
			if (toolSize > 1) {
				if (toolSize < 40) {
					if (toolSize < 10 ) {
						toolSize = toolSize - 1;
					} else {
						toolSize = toolSize - 2;
					}
				} else {
					toolSize = toolSize - 10;
				}
			}
			toolSize = constrain(toolSize, 1, 100);
		}
		
		//Clamp it at 1 - 100
		if (key == 'a') {
			// Same steps as 's', but the large step starts at 30: 30 goes to 20.
			if (toolSpread > 1) {
				if (toolSpread < 30) {
					if (toolSpread < 10) {
						toolSpread = toolSpread - 1;
					} else {
						toolSpread = toolSpread - 2;
					}
				} else {
					toolSpread = toolSpread - 10;
				}
			}
			toolSpread = constrain(toolSpread, 1, 100);
		}
		if (key == 'd') {
			// Same steps as 'w', but the large step starts at 40: 30 goes to 32, 40 to 50.
			if (toolSpread < 40) {
				if (toolSpread < 10) {
					toolSpread = toolSpread + 1;
				} else {
					toolSpread = toolSpread + 2;
				}
			} else {
				toolSpread = toolSpread + 10;
			}
			toolSpread = constrain(toolSpread, 1, 100);
		}
		
		if (key == 'x') {
			
			// Held keys send repeated presses; only the first one toggles, since `keyReleased`
			// resets the count.
			keyCount++;
			
			if (keyCount == 1) { //restrict holding down key
				showControls = !showControls;
				setCursor();
			}
		}
		
		
		if (!showControls) {
			// The grab lasts until 'c' is released or a left click takes a colour.
			if (key == 'c' && !showControls) {
				colorGrab = true;
				setCursor();
			}
		}
		
	}
	//end keyPressed
	
	public void keyReleased() {
		
		//Q asks first, a second Q exits
		if (key == 'q') {
			
			// The check comes before the set, so the first release only raises the prompt and a
			// second release exits.
			if (exitOn) {
				exit();
			} 
			if (exitOn == false) {
				exitOn = true;
			}
			
		}
		
		if (key == 'c') {
			colorGrab = false;
			setCursor();
		}
		if (key == 'z') {
			// Swaps the buffer with the snapshot; pressing again swaps back.
			loadUndo();
		}
		
		if (key == 'x') {
			keyCount = 0;
			setCursor();
		}
		
		if ((key == 'e') ) {
			// Exports a copy of the buffer, named by frame count, into `exports/` with the format
			// from settings.
			PGraphics export = saveBufferPG();
			export.save("exports/" + frameCount + "." + imageFormat);
		}
		
		//Open File Selector Screen
		if (!showControls) {
			
			if (key == 'f') {
				// `selectInput` returns at once and calls `fileSelected` later; darkening pauses
				// painting in the meantime.
				darkenScreen = true;
				drawScreen();
				selectInput("Select a file:", "fileSelected");
			}
			
		}
		
	}
	
	
	//GUI CLICK EVENTS (called on mouse release) -----------------------------------------------------------------------;
	public void guiActions() {
		
		// Any left release in the panel closes it, whether or not a button was hit. The hit boxes
		// do not overlap, so at most one action runs.
		showControls = false;
		keyCount = 0;
		buttonOverColor = false;
		
		if (buttonOver(32,116,buttonSize,buttonSize)) { //-------------------------------------------------------
			buttonBrushA = true;
			buttonBrushB = false;
			buttonBrushC = false;
			buttonBrushD = false;
			flareOn = false;
			toolFxBlurOn = false;
			toolFxNoiseOn = false;
			toolFxPlanetsOn = false;
		}
		if (buttonOver(98,116,buttonSize,buttonSize)) { //-----
			buttonBrushA = false;
			buttonBrushB = true;
			buttonBrushC = false;
			buttonBrushD = false;
			flareOn = false;
			toolFxBlurOn = false;
			toolFxNoiseOn = false;
			toolFxPlanetsOn = false;
		}
		if (buttonOver(164,116,buttonSize,buttonSize)) { //-----
			buttonBrushA = false;
			buttonBrushB = false;
			buttonBrushC = true;
			buttonBrushD = false;
			flareOn = false;
			toolFxBlurOn = false;
			toolFxNoiseOn = false;
			toolFxPlanetsOn = false;
		}
		if (buttonOver(230,116,buttonSize,buttonSize)) { //-----
			buttonBrushA = false;
			buttonBrushB = false;
			buttonBrushC = false;
			buttonBrushD = true;
			flareOn = false;
			toolFxBlurOn = false;
			toolFxNoiseOn = false;
			toolFxPlanetsOn = false;
		}
		
		if (buttonOver(32,200,buttonSize,buttonSize)) { //-----
			buttonBrushA = false;
			buttonBrushB = false;
			buttonBrushC = false;
			buttonBrushD = false;
			flareOn = false;
			toolFxBlurOn = true; //-
			toolFxNoiseOn = false;
			toolFxPlanetsOn = false;
		}
		// Flare images load on selection, with fresh random spacing, before `draw()` previews
		// them.
		if (buttonOver(98,200,buttonSize,buttonSize)) { //---------First load flares
			buttonBrushA = false;
			buttonBrushB = false;
			buttonBrushC = false;
			buttonBrushD = false;
			flareOn = true; //-
			loadFlare();
			toolFxBlurOn = false;
			toolFxNoiseOn = false;
			toolFxPlanetsOn = false;
		}
		if (buttonOver(164,200,buttonSize,buttonSize)) { //-----
			buttonBrushA = false;
			buttonBrushB = false;
			buttonBrushC = false;
			buttonBrushD = false;
			flareOn = false;
			toolFxBlurOn = false;
			toolFxNoiseOn = true; //-
			toolFxPlanetsOn = false;
		}
		if (buttonOver(230,200,buttonSize,buttonSize)) { //---------
			buttonBrushA = false;
			buttonBrushB = false;
			buttonBrushC = false;
			buttonBrushD = false;
			flareOn = false;
			toolFxBlurOn = false;
			toolFxNoiseOn = false;
			toolFxPlanetsOn = true; //-
			// Planet images load each time the tool is chosen.
			loadPlanets();
		}
		
		// Each background button saves a snapshot first, so the new gradient can be undone.
		if (buttonOver(32,284,buttonSize,buttonSize)) { //---------
			imageUndo = saveBufferPG();
			paintBg(1);
		}
		if (buttonOver(98,284,buttonSize,buttonSize)) { //-----
			imageUndo = saveBufferPG();
			paintBg(2);
		}
		if (buttonOver(164,284,buttonSize,buttonSize)) { //-----
			imageUndo = saveBufferPG();
			paintBg(3);
		}
		if (buttonOver(230,284,buttonSize,buttonSize)) { //---------
			//Save Undo Buffer
			imageUndo = saveBufferPG();
			randomScene();
		}
		
		if (buttonOver(32,32,buttonSizeSmaller,buttonSizeSmaller)) { //---------
			// The prompt appears once `draw()` runs with the panel closed; see the release order
			// in `mouseReleased`.
			exitOn = true;
		}
		
		if (buttonOver(80,32,buttonSizeSmaller,buttonSizeSmaller)) { //---------
			//Load Image 
			darkenScreen = true;
			drawScreen();
			selectInput("Select a file:", "fileSelected");
		}
		if (buttonOver(128,32,buttonSizeSmaller,buttonSizeSmaller)) { //---------
			PGraphics export = saveBufferPG();
			export.save("exports/" + frameCount + "." + imageFormat);
			
		}
		// The same swap as 'z'.
		if (buttonOver(176,32,buttonSizeSmaller,buttonSizeSmaller)) { //---------
			//undo/redo
			loadUndo();
		}
		
		//refresh full screen at end!
		drawScreen();
		
	} //---------------------------------------------------------------------- guiActions end
	
	public void fileSelected(File selection) {
		// Cleared even on cancel, so painting resumes.
		darkenScreen = false;
	    if (selection == null) {
	      //Window was closed or the user hit cancel.
	    } else {
	    	//Open Image Procedure
			
			PImage img = createImage(stagew, stageh, ARGB);
		    img = loadImage(selection.getAbsolutePath());
		    // Returns before the snapshot, so a file that is not an image leaves both the buffer
		    // and the undo copy as they were.
		    if (img == null || img.width == -1) return; //not a readable image
			imageUndo = saveBufferPG();
		    
		    //dump in buffer, stretched to the stage
			imageBuffer.beginDraw();
			// Stretched to the stage size, whatever the image's aspect ratio.
			imageBuffer.image(img, 0, 0, stagew, stageh);
			imageBuffer.endDraw();
			
			// The window title shows the opened file's name.
			frame.setTitle(appTitle + " [" + selection.getName() + "]");
			
	   }
	    
	}
	
	//Copies the screen pixels into a new image
	public PImage saveImg() {
		
		PImage img = createImage(stagew, stageh, RGB);
		
		// The window pixel array must hold `stagew*stageh` entries, row-major, for the index
		// below.
		loadPixels();
		img.loadPixels();
		
		//copy pixels
		for(int i=0; i< stagew; i++){
			for(int n=0; n< stageh; n++){
			if(img.width == stagew){
				  // Row-major index: pixel (i, n) is at `n*width + i`.
				  img.pixels[n*img.width+i] = pixels[n*stagew+i];
			  }
			}
		}
		
		img.updatePixels();
		return img;
		
	}
	
	//Copies the buffer into a new PGraphics
	public PGraphics saveBufferPG() {
		
		//Fill background black
		PGraphics pg_temp = createGraphics(stagew, stageh, JAVA2D);
		// Gives the copy the same drawing defaults as the buffer, since an undo swap can make it
		// the live canvas.
		pg_temp.beginDraw();
		pg_temp.strokeWeight(0);
		pg_temp.noStroke();
		pg_temp.ellipseMode(RADIUS);
		pg_temp.background(0, 255.0f);
		pg_temp.endDraw();
		
		// Both pixel arrays must be loaded before the copy and the target updated after it, or the
		// copy is not seen by later drawing.
		imageBuffer.loadPixels();
		pg_temp.loadPixels();
		for(int i=0; i< stagew; i++){
			for(int n=0; n< stageh; n++){
				if(pg_temp.width == stagew){
					pg_temp.pixels[n*pg_temp.width+i] = imageBuffer.pixels[n*stagew+i];
			  }
			}
		}
		pg_temp.updatePixels();
		
		return pg_temp;
	}
	
	public void loadUndo() {
		// Does nothing until the first snapshot exists.
		if (imageUndo != null) {
			
			PGraphics pg = createGraphics(stagew, stageh, JAVA2D);
			pg.beginDraw();
			pg.strokeWeight(0);
			pg.noStroke();
			pg.ellipseMode(RADIUS);
			pg.background(0, 255.0f);
			pg.endDraw();
			
			//swap imageBuffer with imageUndo
			pg = imageBuffer; //temp
			// A single level of history: after the swap the old buffer becomes the undo copy, so
			// undo toggles between two states.
			imageBuffer = imageUndo;
			imageUndo = pg;
			
			
		}
		
	}
	
	
	public void randomScene() {
		
		// 1, 2 or 3, one of the three gradient types.
		int gradEffectRand = PApplet.parseInt(random(1f,4f)); //gradient type
		paintBg(gradEffectRand);
		int lastColor = this.colorchoice; //stem color picked by paintBg
		
		
		//Three layers, blurred before each new one
		for (int i=0; i<3; i++) {
			
			// Blurring before the second and third layers softens earlier layers under sharper new
			// ones.
			if (i != 0) {
				imageBuffer.filter( BLUR, 10 );
			}
			
			//Glow streaks...
			for (int h=0; h<3; h++) {
				
				int brush_size_x = PApplet.parseInt(random(10, 100));
				int brush_speed_x = PApplet.parseInt(random(10, 100));
				
				// Same size and count formula as the left cloud brush, with random size and spread
				// of 10 to 99 and the current brush colour.
				drawClouds(PApplet.parseInt(random(stagew)), PApplet.parseInt(random(stageh)), random(1f,4f), PApplet.parseInt(random(brush_size_x/10+2, brush_size_x/10+10)), PApplet.parseInt(random((brush_speed_x*100-500), (brush_speed_x*100+500))), this.colorchoice, true );
			}
			
			//Black clouds
			for (int h=0; h<5; h++) {
				
				int mouseXrand_pre = PApplet.parseInt(random(stagew));
				int mouseYrand_pre = PApplet.parseInt(random(stageh));
				
				int brush_size_x = PApplet.parseInt(random(10, 100));
				int brush_speed_x = PApplet.parseInt(random(10, 100));
				
				// Black clouds with no clusters, as with the right-button cloud brush.
				drawClouds(mouseXrand_pre, mouseYrand_pre, random(1f,4f), PApplet.parseInt(random(brush_size_x/5+1, brush_size_x/5+10)), PApplet.parseInt(random((brush_speed_x*100-100), (brush_speed_x*100+100))), color(0,0,0,255), false );
				
			}
			
			// Full-stage noise once per layer, three passes in all.
			paintNoise();
			
		} //For loop end
		
		
		
		//Black holes
		this.colorchoice = color(0,0,0,255);
		
		// Holes paint in `colorchoice`, so it is set to black for them and restored after.
		for (int i=0; i<10; i++) {
			int rBSizemin = 5;
			int rBSizemax = PApplet.parseInt(random(6, 60));
			
			int mouseXrand = PApplet.parseInt(random(stagew));
			int mouseYrand = PApplet.parseInt(random(stageh));
			
			int rBsize = PApplet.parseInt(random(rBSizemin, rBSizemax));
			
			int brush_speed = PApplet.parseInt(random(10, 100));
			
			paintHoles(mouseXrand, mouseYrand, rBsize, brush_speed);
			
		}
		
		//restore the brush color
		this.colorchoice = lastColor;
		
		//Stars
		for (int i=0; i<500; i++) {
			int mouseXrand = PApplet.parseInt(random(stagew));
			int mouseYrand = PApplet.parseInt(random(stageh));
			// Stars take their glow size from the global `toolSize`, not from this random size.
			int star_size = PApplet.parseInt(random(5, 50));
			int spread = PApplet.parseInt(random(10, 100));
			paintStars(mouseXrand, mouseYrand, star_size, spread);
		}
		
		
		//----ADD Sparkles
		for (int i=0; i<15; i++) {
			int mouseXrand = PApplet.parseInt(random(stagew));
			int mouseYrand = PApplet.parseInt(random(stageh));
			int rsize = PApplet.parseInt(random(5, 50));
			int brush_speed = PApplet.parseInt(random(10, 100));
			// Sparkles and their glows use the restored stem colour.
			paintSparkles(mouseXrand, mouseYrand, rsize, brush_speed);
		}
		
	} //random Scene end
	
	
/**
 * Starts the sketch by class name and passes any command-line arguments on to `PApplet.main`.
 */
static public void main(String args[]) {
		
		final String[] appletArgs = {
			"CosmosCreator"
		};
		
		if (args != null) {
			PApplet.main(concat(appletArgs, args));
		} else {
			PApplet.main(appletArgs);
		}
		
	}
	
}
//===End of Class==============================
