/*
 * Runs a MIDP game's startup sequence: a logo splash, an optional sound prompt, a scripted logo
 * animation, a scrolling purchase and activation dialog, and a more-games page. All state sits in
 * static fields, so the paint methods and the key handlers share it. The caller stores keys with
 * setPendingKey and then calls a handle method, and each handle method consumes that key once.
 * state picks what paint draws, and splashDone is set to true whenever a phase ends. Activation
 * sends an HTTP GET on a background thread, parses fields from the reply and saves a registered
 * flag in a record store, which the constructor reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SplashScreen {

	/**
	 * Selects what paint draws: 0 is the splash, 1 the sound prompt and 2 the animation script;
	 * any other value draws nothing.
	 */
	public static int state = 0;
	public static int upKeyCode, downKeyCode;
	public static int confirmKeyCode, backKeyCode;
	public static int screenWidth, screenHeight;
	public static boolean soundOn = false;
	public static boolean destroyAfterRequest = false;
	public static boolean moreGamesAvailable = false;
	/**
	 * When nonzero, handleKey and buildButtonLabels swap the confirm and back roles.
	 * handleSoundKey and handleMoreGamesKey ignore it.
	 */
	private static int softKeySwap;
	/**
	 * Holds the last key stored by setPendingKey. Each handle method takes its absolute value and
	 * resets it to 0, so a key is acted on only once.
	 */
	public static int pendingKey = 0;
	public static int dialogX, dialogY;
	/**
	 * Both arrays are built on the first paintDialog call and reused after that. For a 240x320
	 * screen the content area is 220x300 and the dialog sits at (10,10). The text box is then at
	 * (25,30) with size 190x250.
	 */
	public static int[] dialogBounds, textBounds;
	/**
	 * scrollOffset is zero or negative and moves the text up. scrollRange is the text height minus
	 * the box height, so it is positive only when the text overflows.
	 */
	public static int scrollOffset = 0, scrollRange = 0;
	public static int frameCount = 0;
	public static boolean splashDone = false;
	public static int stepIndex = 0;
	/**
	 * Holds the 10x10 ARGB tile for fillPattern. Element 0 also remembers the last color, so the
	 * tile image is rebuilt only when the color changes.
	 */
	private static int[] patternPixels = new int[100];
	private static Image patternImage = null;
	public static String message;
	private static String responseBody;
	/**
	 * Read as the last config value; when true, requestActivation adds an X-Online-Host header.
	 */
	private static boolean useHostHeader;
	private static String recordStoreName = "ACTIVE";
	public static boolean moreGamesShown = false;
	public static Image moreGameImage;
	public static boolean moreGamesVisible = true;
	public static MIDlet midlet;
	public static boolean soundAvailable = false;
	public static Image bgImage;
	public static Image[] logoImages;
	public static Image gameLogoImage;
	public static Image soundAskImage;
	public static Image starImage;
	public static Image logo51Image;
	public static Image logo52Image;
	public static int logoVariant;
	public static int layoutOffsetY;
	public static int logoOffsetY;
	public static int defaultStep = 40;
	/**
	 * Gives the centre x of each of the three animation columns; loadImages overwrites it in place
	 * for some screen sizes.
	 */
	public static int[] columnX = {35,88,140};
	/**
	 * These values are added to the base y when a column is drawn with the default image path.
	 */
	public static int[] offsets = {16,14,5,1,-3,-2,2};
	/**
	 * In kind-5 cells these values sit in the offset slot and choose the image. The first value
	 * draws logo51, the second logoImages[5] and the third logo52; the fourth draws nothing.
	 */
	public static int[] slotCodes = {18,15,-2,0};
	// Each row: three (image kind, offset) pairs for the columns, then the step delay
	public static int[][] animationScript = {
			{2,offsets[6],0,offsets[6],1,offsets[6],500},
			{2,offsets[2],0,offsets[2],1,offsets[2],defaultStep},
			{2,offsets[1],0,offsets[1],1,offsets[1],defaultStep},
			{2,offsets[0],0,offsets[0],1,offsets[0],defaultStep,2},

			{-1,slotCodes[0],-1,slotCodes[0],-1,slotCodes[0],defaultStep},
			{-1,slotCodes[0],5,slotCodes[0],-1,slotCodes[0],defaultStep},
			{-1,slotCodes[0],5,slotCodes[1],-1,slotCodes[0],defaultStep},
			{-1,slotCodes[0],5,slotCodes[2],-1,slotCodes[0],defaultStep},
			{-1,slotCodes[0],5,slotCodes[3],-1,slotCodes[0],defaultStep},
			{-1,slotCodes[0],5,slotCodes[0],-1,slotCodes[0],defaultStep},
			{-1,slotCodes[0],5,slotCodes[1],5,slotCodes[0],defaultStep,1},
			{-1,slotCodes[0],5,slotCodes[2],5,slotCodes[1],defaultStep},
			{5,slotCodes[0],5,slotCodes[3],5,slotCodes[2],defaultStep},
			{5,slotCodes[1],5,slotCodes[0],5,slotCodes[3],defaultStep},
			{5,slotCodes[2],5,slotCodes[1],5,slotCodes[0],defaultStep},
			{5,slotCodes[3],5,slotCodes[2],5,slotCodes[1],defaultStep},
			{5,slotCodes[0],5,slotCodes[3],5,slotCodes[2],defaultStep},
			{5,slotCodes[1],5,slotCodes[0],5,slotCodes[3],defaultStep},
			{5,slotCodes[2],2,offsets[0],5,slotCodes[0],defaultStep},
			{5,slotCodes[3],2,offsets[1],5,slotCodes[1],defaultStep},
			{5,slotCodes[0],2,offsets[2],5,slotCodes[2],defaultStep},
			{5,slotCodes[1],2,offsets[3],5,slotCodes[3],defaultStep},
			{5,slotCodes[2],2,offsets[4],5,slotCodes[0],defaultStep},
			{5,slotCodes[3],2,offsets[5],5,slotCodes[1],defaultStep},
			{3,offsets[0],2,offsets[6],5,slotCodes[2],defaultStep},
			{3,offsets[1],2,offsets[6],5,slotCodes[3],defaultStep},
			{3,offsets[2],2,offsets[6],5,slotCodes[0],defaultStep},
			{3,offsets[3],2,offsets[6],5,slotCodes[1],defaultStep},
			{3,offsets[4],2,offsets[6],5,slotCodes[2],defaultStep},
			{3,offsets[5],2,offsets[6],5,slotCodes[3],defaultStep},
			{4,offsets[0],2,offsets[6],3,offsets[6],defaultStep},
			{4,offsets[1],2,offsets[6],3,offsets[6],defaultStep},
			{4,offsets[2],2,offsets[6],3,offsets[6],defaultStep},
			{4,offsets[6],2,offsets[6],3,offsets[6],1000}
	};
	public static Player soundPlayer = null;
	public static String gameName;
	public static String providerName;
	public static String price;
	public static String moreGamesUrl;
	public static String activationUrl;
	/**
	 * activated is set from the reply's status field and activationOk from its hRet field, with
	 * activated also counting as success. Together with purchasePending, confirmShown, busy and
	 * retryAvailable, these flags decide which branch handleKey takes and which labels the dialog
	 * shows.
	 */
	public static boolean activated = false;
	public static boolean registered = false;
	public static boolean purchasePending = false;
	public static boolean activationOk = false;
	public static boolean retryAvailable = false;
	public static boolean busy = false;
	public static boolean confirmShown = false;
	public static String purchaseMessage;
	public static String confirmMessage;
	public static String successText;
	public static String activatedText;
	public static String failedText;
	/**
	 * Set in loadConfig to the screen size minus 20, which leaves a 10 px margin on each side of
	 * the dialog.
	 */
	public static int contentWidth, contentHeight;

	/**
	 * The screen size must be stored first, because loadConfig derives the content size from it
	 * and loadImages chooses the column layout by screenHeight. Screens narrower than 176 px take
	 * the small-screen logo path.
	 */
	public SplashScreen(int screenWidth, int screenHeight){
		SplashScreen.screenWidth = screenWidth;
		SplashScreen.screenHeight = screenHeight;
		loadConfig();
		loadImages(screenWidth < 176);
	}

	public static final void paint(Graphics g){
		switch(state){
		case 0:
			paintSplash(g, screenWidth < 176);
			return;
		case 1:
			paintSoundAsk(g);
			return;
		case 2:
			paintGameScript(g);
			return;
		default:
			return;
		}
	}

	/**
	 * dialogX and dialogY are recomputed while either one is zero, which centres the dialog. The
	 * message is drawn shifted by scrollOffset. scrollRange is updated only when a message exists,
	 * so it keeps its last value while message is null. While busy, lines are centred
	 * horizontally. The two button labels go inside the bottom corners of the dialog.
	 */
	public static final void paintDialog(Graphics g){
		fillScreen(g, 0);
		if (dialogX == 0 || dialogY == 0){
			dialogX = (screenWidth - contentWidth) / 2;
			dialogY = (screenHeight - contentHeight) / 2;
		}
		if (dialogBounds == null){
			dialogBounds = new int[4];
			dialogBounds[0] = dialogX;
			dialogBounds[1] = dialogY;
			dialogBounds[2] = contentWidth;
			dialogBounds[3] = contentHeight;
		}
		drawPanel(g, dialogBounds);
		if (textBounds == null){
			textBounds = new int[4];
			textBounds[0] = dialogBounds[0] + 15;
			textBounds[1] = dialogBounds[1] + 20;
			textBounds[2] = dialogBounds[2] - 30;
			textBounds[3] = dialogBounds[3] - 50;
		}
		if (message != null){
			scrollRange = drawWrappedText(g, message, scrollOffset, textBounds, busy ? Graphics.TOP | Graphics.HCENTER : 0, 0xFFAF00) - textBounds[3];
		}
		if (scrollRange > 0){
			int[] scrollBounds = new int[4];
			scrollBounds[0] = textBounds[0] + textBounds[2] + 3;
			scrollBounds[1] = textBounds[1] + 5;
			scrollBounds[2] = 6;
			scrollBounds[3] = textBounds[3] - 15;
			drawScrollbar(g, scrollBounds);
		}
		// Resets the clip after drawWrappedText narrowed it to the text box; otherwise the labels
		// drawn below the box would be cut off.
		g.setClip(0, 0, screenWidth, screenHeight);
		String[] buttons = buildButtonLabels();
		if (buttons[0] != null){
			drawOutlinedText(g, buttons[0], dialogX + 5, contentHeight + dialogY - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFAF00, 0);
		}
		if (buttons[1] != null){
			drawOutlinedText(g, buttons[1], dialogX + contentWidth - 5, contentHeight + dialogY - 5, Graphics.BOTTOM | Graphics.RIGHT, 0xFFAF00, 0);
		}
	}

	/**
	 * The thumb is a quarter of the track and travels over the other three quarters in proportion
	 * to -scrollOffset/scrollRange. For a track of 235, scrollRange 100 and offset -50, the shift
	 * is 50*176/100 = 88 px. The two triangles are arrows above and below the track, each as tall
	 * as the bar is wide.
	 */
	private static void drawScrollbar(Graphics g, int[] scrollBounds){
		g.setColor(0xFFCF00);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawRect(scrollBounds[0], scrollBounds[1], scrollBounds[2], scrollBounds[3]);
		g.fillRect(scrollBounds[0], scrollBounds[1] + Math.abs(scrollOffset * (scrollBounds[3]*3/4) / scrollRange), scrollBounds[2], scrollBounds[3]/4);
		g.fillTriangle(scrollBounds[0], scrollBounds[1] - 1, scrollBounds[0] + scrollBounds[2]/2, scrollBounds[1] - scrollBounds[2] - 1, scrollBounds[0] + scrollBounds[2], scrollBounds[1] - 1);
		g.fillTriangle(scrollBounds[0], scrollBounds[1] + scrollBounds[3] + 2, scrollBounds[0] + scrollBounds[2]/2, scrollBounds[1] + scrollBounds[3] + 2 + scrollBounds[2], scrollBounds[0] + scrollBounds[2], scrollBounds[1] + scrollBounds[3] + 2);
	}

	/**
	 * Scroll keys are handled first whenever the text overflows, so scrolling still works while
	 * busy; busy only blocks the keys checked after it. The branches form the dialog's flow. On
	 * the purchase text, confirm opens the confirmation and back ends the phase. On the
	 * confirmation, confirm starts activation and back returns to the purchase text. After a
	 * failure, confirm retries and back returns to the purchase text. After success, only back
	 * does anything, and it ends the phase.
	 */
	public static final void handleKey(){
		int key = Math.abs(pendingKey);
		pendingKey = 0;
		if (key == 0) return;
		if (scrollRange > 0 && handleScrollKey(key)) return;
		int confirmKey = 0;
		int backKey = 0;
		if (softKeySwap == 0){
			confirmKey = confirmKeyCode;
			backKey = backKeyCode;
		} else {
			confirmKey = backKeyCode;
			backKey = confirmKeyCode;
		}
		if (busy) return;
		if (purchasePending){
			if (key == confirmKey){
				scrollOffset = 0;
				confirmShown = true;
				message = confirmMessage;
				purchasePending = false;
				return;
			}
			if (key == backKey){
				scrollOffset = 0;
				splashDone = true;
				return;
			}
		} else if (confirmShown){
			if (key == confirmKey){
				scrollOffset = 0;
				confirmShown = false;
				startActivation();
				return;
			}
			if (key == backKey){
				showPurchaseConfirm();
				return;
			}
		} else if (!activationOk && !activated){
			if (retryAvailable){
				if (key == confirmKey){
					retryAvailable = false;
					scrollOffset = 0;
					startActivation();
					return;
				} else if (key == backKey){
					showPurchaseConfirm();
					return;
				}
			}
		} else {
			if (key == backKey){
				scrollOffset = 0;
				splashDone = true;
				return;
			}
		}
	}

	/**
	 * Starts a thread so the network call and the 5-second wait don't block painting. busy is set
	 * before the request and cleared only after the result is known, which keeps other keys
	 * ignored meanwhile. Both success paths store registered = true through persistPurchase. Any
	 * exception while creating or starting the thread is swallowed.
	 */
	private static void startActivation(){
		try {
			Thread t = new Thread(){
				public final void run(){
					busy = true;
					message = "\u8bf7\u7a0d\u7b49\u6e38\u620f\u6fc0\u6d3b\u4e2d...";
					activationOk = SplashScreen.activate();
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					// A reply whose status field matched counts as success even when hRet was not
					// 0.
					activationOk = activationOk || activated;
					busy = false;
					// Retry is offered only after a failure, and buildButtonLabels shows the retry
					// label from this flag.
					retryAvailable = !activationOk;
					if (activated){
						message = null;
						message = activatedText;
						registered = true;
						persistPurchase();
					} else if (activationOk){
						registered = true;
						persistPurchase();
						message = null;
						message = successText;
					} else {
						message = null;
						message = failedText;
					}
					purchasePending = false;
				}
			};
			t.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Moves 10 px per key press and clamps to the range. Up from -5 gives +5, which is clamped to
	 * 0. Down with scrollRange 25 from -20 gives 20 >= 15, so the offset snaps to -25. Key codes
	 * 116 and 98 count as up and down as well as the configured keys and 2/8. Returns false for
	 * other keys so handleKey can process them.
	 */
	private static boolean handleScrollKey(int key){
		if (key == Canvas.KEY_NUM2 || key == upKeyCode || key == 116){
			scrollOffset = scrollOffset + 10 >= 0 ? 0 : scrollOffset + 10;
			return true;
		}
		if (key == Canvas.KEY_NUM8 || key == downKeyCode || key == 98){
			scrollOffset = -scrollOffset >= scrollRange - 10 ? -scrollRange : scrollOffset - 10;
			return true;
		}
		return false;
	}

	/**
	 * Acts only in state 1, and only when sound is available. Confirm turns sound on and starts
	 * playback, while back turns it off. Both move on to the animation in state 2. The raw key
	 * codes are used here, without softKeySwap.
	 */
	public static final void handleSoundKey(){
		int key = Math.abs(pendingKey);
		pendingKey = 0;
		if (!soundAvailable) return;
		if (state == 1){
			if (key == confirmKeyCode){
				soundOn = true;
				playSound();
				state = 2;
				return;
			} else if (key == backKeyCode){
				soundOn = false;
				state = 2;
				return;
			}
		}
	}

	/**
	 * frameCount goes up once per paint. On large screens the game logo is centred horizontally in
	 * the upper half of the screen. Because - binds tighter than >>, a 320 px screen and a 100 px
	 * logo give y = (160-100)>>1 = 30. logoImages[2] is drawn half its own height below the logo.
	 * After 11 frames the state moves to the sound prompt.
	 */
	private static void paintSplash(Graphics g, boolean isSmallScreen){
		frameCount++;
		if (isSmallScreen){
			paintLogoAnimation(g);
		} else {
			fillScreen(g, 0);
			g.drawImage(gameLogoImage,
					screenWidth - gameLogoImage.getWidth() >> 1,
					screenHeight / 2 - gameLogoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			int logoY = (screenHeight / 2 - gameLogoImage.getHeight() >> 1)
					+ gameLogoImage.getHeight()
					+ logoImages[2].getHeight() / 2;
			g.drawImage(logoImages[2], screenWidth / 2, logoY, Graphics.TOP | Graphics.HCENTER);
			if (frameCount > 10){
				state = 1;
			}
		}
	}

	/**
	 * Shows four logos for 20 frames each, and the last two sit on a white background. A missing
	 * image adds 20 to frameCount, so the next block in the same call draws instead and no blank
	 * frames appear. At 80 frames the images are released and the phase ends.
	 */
	private static void paintLogoAnimation(Graphics g){
		fillScreen(g, 0);
		if (frameCount < 20){
			if (logoImages[0] != null){
				g.drawImage(logoImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				frameCount += 20;
			}
		}
		if (frameCount >= 20 && frameCount < 40){
			if (logoImages[1] != null){
				g.drawImage(logoImages[1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				frameCount += 20;
			}
		}
		if (frameCount >= 40 && frameCount < 60){
			if (logoImages[2] != null){
				fillScreen(g, 0xFFFFFF);
				g.drawImage(logoImages[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				frameCount += 20;
			}
		}
		if (frameCount >= 60 && frameCount < 80){
			if (logoImages[3] != null){
				fillScreen(g, 0xFFFFFF);
				g.drawImage(logoImages[3], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				frameCount += 20;
			}
		}
		if (frameCount >= 80){
			releaseImages();
			splashDone = true;
		}
	}

	/**
	 * Skips straight to the animation when there is no sound or no prompt image. Otherwise it
	 * leaves the prompt on screen until handleSoundKey changes state.
	 */
	private static void paintSoundAsk(Graphics g){
		if (soundAvailable && soundAskImage != null){
			g.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			state = 2;
			return;
		}
	}

	private static void fillScreen(Graphics g, int color){
		g.setColor(color);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Each call draws one script row over the background and then advances stepIndex, so the
	 * animation runs at the caller's paint rate. Kind -1 leaves a column empty. Kinds 3 and 4 are
	 * drawn at the first and last column positions. Kind 5 picks its image from the slot code. The
	 * thread sleeps inside paint for 500 ms per matching column when a kind-0 or kind-1 cell uses
	 * offsets[2], and for 1 s after the last row.
	 */
	private static void paintGameScript(Graphics g){
		g.drawImage(bgImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < 3; i++){
			try {
				if ((animationScript[stepIndex][i * 2] == 0 || animationScript[stepIndex][i * 2] == 1)
						&& animationScript[stepIndex][i * 2 + 1] == offsets[2]){
					Thread.sleep(500);
				}
			} catch (Exception e) {
			}
			if (animationScript[stepIndex][i * 2] == -1){
				continue;
			}
			int x = columnX[i];
			if (animationScript[stepIndex][i * 2] == 3){
				x = columnX[0];
			} else if (animationScript[stepIndex][i * 2] == 4){
				x = columnX[2];
			}
			if (animationScript[stepIndex][i * 2] == 5){
				// Nudges the second and third columns 1 px left for the logo51 and logo52 images
				// only.
				int[] dx = {0, -1, -1};
				if (animationScript[stepIndex][i * 2 + 1] == slotCodes[0]){
					g.drawImage(logo51Image, x + dx[i], 73 + logoOffsetY, Graphics.TOP | Graphics.HCENTER);
				} else if (animationScript[stepIndex][i * 2 + 1] == slotCodes[1]){
					g.drawImage(logoImages[animationScript[stepIndex][i * 2]], x, 100 + layoutOffsetY, Graphics.HCENTER | Graphics.VCENTER);
				} else if (animationScript[stepIndex][i * 2 + 1] == slotCodes[2]){
					g.drawImage(logo52Image, x + dx[i], 72 + logoOffsetY, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				g.drawImage(logoImages[animationScript[stepIndex][i * 2]], x, 100 + layoutOffsetY + animationScript[stepIndex][i * 2 + 1], Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		stepIndex++;
		// Images are released once the last row is drawn, so paintGameScript must not be called
		// again after this.
		if (stepIndex >= animationScript.length){
			releaseImages();
			try {
				Thread.sleep(1000);
				splashDone = true;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws the text four times, shifted 1 px in each direction, to make the outline before
	 * drawing the main text on top. A negative outlineColor skips the outline. The caller's color
	 * is restored afterwards.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor){
		int oldColor = g.getColor();
		if (outlineColor >= 0){
			g.setColor(outlineColor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
	}

	public static final void drawPanel(Graphics g, int[] bounds){
		drawButtonFrame(g, bounds[0], bounds[1], bounds[2], bounds[3]);
		g.setColor(0xA6A6A6);
		g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Fills the area with the translucent tile and then draws nested rounded frames plus three
	 * decorative lines near the top-left corner.
	 */
	public static final void drawButtonFrame(Graphics g, int x, int y, int w, int h){
		fillPattern(g, x, y, w, h, 0x850B4C19);
		g.setColor(0x1B4C69);
		g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 2, 2);
		g.setColor(0x482038);
		g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 2, 2);
		g.setColor(0x482038);
		g.drawRoundRect(x + 5, y + 5, w - 10, h - 10, 2, 2);
		g.drawLine(x + 5, y + 12, x + w - 10, y + 12);
		g.drawLine(x + 5, y + 19, x + w * 2 / 3, y + 19);
		g.drawLine(x + 12, y + 5, x + 12, y + h - 10);
	}

	// Tiles a translucent 10x10 image of the given ARGB color over the area
	public static final void fillPattern(Graphics g, int x, int y, int w, int h, int color){
		int px = 0, py = 0;
		// The clip cuts the last row and column of tiles at the area's edge; afterwards it is
		// reset to the full screen.
		g.setClip(x, y, w, h);
		if (patternPixels[0] != color){
			patternImage = null;
			for (int i = patternPixels.length - 1; i >= 0; i--){
				patternPixels[i] = color;
			}
			// The tile is created with alpha processing on, so the high byte of color sets its
			// translucency.
			patternImage = Image.createRGBImage(patternPixels, 10, 10, true);
		}
		while (py < h){
			while (px < w){
				g.drawImage(patternImage, x + px, y + py, 0);
				px += 10;
			}
			px = 0;
			py += 10;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// '&' and '|' act as line breaks; returns the height of the drawn text
	public static final int drawWrappedText(Graphics g, String text, int yOffset, int[] bounds, int anchor, int color){
		String line = null;
		int y = bounds[1];
		int maxWidth = bounds[2];
		int lineWidth = 0;
		int finalHeight = 0;
		int startIndex = 0;
		g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
		for (int i = 0; i < text.length(); i++){
			lineWidth += g.getFont().stringWidth(String.valueOf(text.charAt(i)));
			if (text.charAt(i) == '&' || text.charAt(i) == '|'){
				line = text.substring(startIndex, i);
				startIndex = i + 1;
				lineWidth = 0;
			} else {
				if (lineWidth > maxWidth){
					// step back so the overflowing character starts the next line
					i--;
					line = text.substring(startIndex, i + 1);
					lineWidth = 0;
					startIndex = i + 1;
				} else if (i == text.length() - 1){
					line = text.substring(startIndex);
					lineWidth = 0;
				}
			}
			if (line != null){
				int[] pos = computeAnchor(bounds, anchor);
				int x = pos[0];
				g.setColor(color);
				g.drawString(line, x, y + yOffset, anchor);
				finalHeight = y += g.getFont().getHeight() + 5;
				line = null;
			}
		}
		return finalHeight - bounds[1];
	}

	/**
	 * Only x is used by drawWrappedText. For bounds (25,30,190,250) with HCENTER, x = 25 + 95 =
	 * 120. BOTTOM adds the height to y.
	 */
	public static final int[] computeAnchor(int[] bounds, int anchor){
		int[] pos = new int[2];
		pos[0] = bounds[0];
		pos[1] = bounds[1];
		if ((anchor & Graphics.BOTTOM) != 0){
			pos[1] += bounds[3];
		}
		if ((anchor & Graphics.HCENTER) != 0){
			pos[0] += bounds[2] >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0){
			pos[0] += bounds[2];
		}
		return pos;
	}

	/**
	 * Element 0 is drawn bottom-left and element 1 bottom-right. The checks run in the same
	 * priority order that handleKey uses. While busy both labels are empty. When nothing matches,
	 * both stay null and paintDialog draws no labels. With softKeySwap set, each pair swaps sides
	 * so the label sits above the key that handleKey maps to that action.
	 */
	private static String[] buildButtonLabels(){
		String[] labels = new String[2];
		if (confirmShown){
			if (softKeySwap == 0){
				labels[0] = "\u786e\u8ba4";
				labels[1] = "\u8fd4\u56de";
			} else {
				labels[0] = "\u8fd4\u56de";
				labels[1] = "\u786e\u8ba4";
			}
		} else if (busy){
			labels[0] = "";
			labels[1] = "";
		} else if (purchasePending){
			if (softKeySwap == 0){
				labels[0] = "\u786e\u8ba4";
				labels[1] = "\u8fd4\u56de";
			} else {
				labels[0] = "\u8fd4\u56de";
				labels[1] = "\u786e\u8ba4";
			}
		} else if (activated || activationOk){
			if (softKeySwap == 0){
				labels[0] = "";
				labels[1] = "\u8fd4\u56de";
			} else {
				labels[0] = "\u8fd4\u56de";
				labels[1] = "";
			}
		} else if (retryAvailable){
			if (softKeySwap == 0){
				labels[0] = "\u91cd\u8bd5";
				labels[1] = "\u8fd4\u56de";
			} else {
				labels[0] = "\u8fd4\u56de";
				labels[1] = "\u91cd\u8bd5";
			}
		}
		return labels;
	}

	/**
	 * Returns false for any status code other than 200 and for any exception. For a 200 reply,
	 * activated is set when the status field equals 1301, and the return value is true only when
	 * the hRet field is exactly "0". Each field is read from its marker up to the next carriage
	 * return. The finally block closes the stream and connection on every path.
	 */
	private static boolean requestActivation(){
		InputStream is = null;
		HttpConnection conn = null;
		try {
			conn = (HttpConnection) Connector.open(activationUrl, Connector.READ, true);
			conn.setRequestMethod("GET");
			if (useHostHeader){
				conn.setRequestProperty("X-Online-Host", "gameportal.example");
			}
			conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
			if (conn.getResponseCode() != 200){
				return false;
			}
			is = conn.openInputStream();
			responseBody = readStream(is);
			is.close();
			conn.close();
			activated = extractBetween(responseBody, "status=", "\r").equals("1301");
			return extractBetween(responseBody, "hRet=", "\r").equals("0");
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (is != null) is.close();
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * For "hRet=0\r\nstatus=1301\r" and "hRet=", start becomes 5 and the search for '\r' begins at
	 * 6. It finds it at 6 and returns "0". Returns "" when either marker is absent.
	 */
	public static final String extractBetween(String text, String startMarker, String endMarker){
		int start = 0;
		int end = 0;
		start = text.indexOf(startMarker);
		if (start > -1){
			start += startMarker.length();
		}
		end = text.indexOf(endMarker, start + 1);
		if (start > -1 && end > -1){
			return text.substring(start, end);
		}
		return "";
	}

	/**
	 * Each byte becomes one char with no charset decoding, so the fields matched by extractBetween
	 * must be ASCII.
	 */
	private static String readStream(InputStream is) throws IOException{
		int c = 0;
		StringBuffer sb = new StringBuffer();
		while ((c = is.read()) != -1){
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Returns whether the page should stay visible, and with no key pending that value is
	 * unchanged. On the first page, confirm ends the phase. Back opens the more-games page when
	 * that is enabled, and otherwise hides the screen. On the more-games page, confirm opens the
	 * URL and back hides the page and drops its image.
	 */
	public static final boolean handleMoreGamesKey(){
		int key = Math.abs(pendingKey);
		pendingKey = 0;
		if (key == 0){
			return moreGamesVisible;
		}
		if (!moreGamesShown){
			if (key == confirmKeyCode){
				splashDone = true;
			} else if (key == backKeyCode){
				if (moreGamesAvailable){
					moreGamesShown = true;
				} else {
					moreGamesVisible = false;
				}
			}
		} else {
			if (key == confirmKeyCode){
				openMoreGames();
			} else if (key == backKeyCode){
				moreGamesVisible = false;
				moreGameImage = null;
			}
		}
		return moreGamesVisible;
	}

	/**
	 * The image is loaded lazily and stays null if the resource is missing. The more-games page
	 * stacks three lines downward from the screen centre, each bottom-anchored one font height
	 * plus 1 apart. The first page shows a centred question with a choice label in each bottom
	 * corner.
	 */
	public static final void paintMoreGames(Graphics g){
		if (!moreGamesVisible) return;
		fillScreen(g, 0);
		if (moreGameImage == null){
			moreGameImage = loadImage("/sp/moreGame.png");
		}
		String[] lines = new String[3];
		g.setColor(0xFFFFFF);
		if (moreGamesShown){
			g.drawImage(moreGameImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			lines[0] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
			lines[1] = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
			lines[2] = "wap.gameportal.example";
			for (int i = 0; i < lines.length; i++){
				g.drawString(lines[i], screenWidth / 2, screenHeight / 2 + i * (g.getFont().getHeight() + 1), Graphics.BOTTOM | Graphics.HCENTER);
			}
			drawOutlinedText(g, "\u786e\u8ba4", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0x00, 0xFF0000);
			drawOutlinedText(g, "\u9000\u51fa", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0x00, 0x00FF00);
		} else {
			drawOutlinedText(g, "\u786e\u8ba4\u9000\u51fa", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 0x00, 0xFFFFFF);
			drawOutlinedText(g, "\u662f", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0x00, 0xFF0000);
			drawOutlinedText(g, "\u5426", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0x00, 0x00FF00);
		}
	}

	/**
	 * Resets every outcome flag so the next key goes to handleKey's purchase branch. It is also
	 * the target of back from the confirmation and retry states.
	 */
	public static final void showPurchaseConfirm(){
		message = null;
		message = purchaseMessage;
		purchasePending = true;
		scrollOffset = 0;
		confirmShown = false;
		activationOk = false;
		activated = false;
		retryAvailable = false;
	}

	public final void configure(boolean moreGamesFlag, boolean destroyFlag, MIDlet midlet){
		moreGamesAvailable = moreGamesFlag;
		destroyAfterRequest = destroyFlag;
		SplashScreen.midlet = midlet;
	}

	/**
	 * softkeySwap only changes the dialog's key handling and labels, as described on the field.
	 */
	public static final void setKeyCodes(int up, int down, int confirm, int back, int softkeySwap){
		upKeyCode = up;
		downKeyCode = down;
		confirmKeyCode = confirm;
		backKeyCode = back;
		SplashScreen.softKeySwap = softkeySwap;
	}

	/**
	 * Large screens load six numbered logos, the background and the two kind-5 images, then adjust
	 * columnX and the y offsets for known heights. Height 208 changes the columns only when the
	 * width is also 208, and then falls through to default. Small screens load the four logo_
	 * images used by paintLogoAnimation. Any exception stops loading and leaves later images null.
	 */
	private static void loadImages(boolean isSmallScreen){
		try {
			soundAvailable = initSound();
			if (!isSmallScreen){
				logoImages = new Image[6];
				gameLogoImage = loadImage("/sp/gameLogo.png");
				starImage = loadImage("/sp/star.png");
				soundAskImage = loadImage("/sp/soundAsk.png");
				soundAvailable = soundAvailable || soundAskImage == null;
				for (int i = 0; i < logoImages.length; i++){
					StringBuffer path = new StringBuffer();
					path.append("/sp/logo");
					path.append(i);
					path.append(".png");
					logoImages[i] = loadImage(path.toString());
				}
				bgImage = loadImage("/sp/bg.png");
				logo51Image = loadImage("/sp/logo51.png");
				logo52Image = loadImage("/sp/logo52.png");
				switch (screenHeight){
				case 307:
				case 308:
				case 309:
				case 310:
				case 320:
					columnX[0] = 49;
					columnX[1] = 120;
					columnX[2] = 190;
					layoutOffsetY = 58;
					logoOffsetY = 38;
					break;
				case 240:
					columnX[0] = 75;
					columnX[1] = 160;
					columnX[2] = 245;
					layoutOffsetY = 20;
					break;
				case 360:
					columnX[0] = 110;
					columnX[1] = 180;
					columnX[2] = 250;
					layoutOffsetY = 88;
					logoOffsetY = 88;
					break;
				case 208:
					if (screenWidth == 208){
						columnX[0] = 40;
						columnX[1] = 102;
						columnX[2] = 165;
					}
				default:
					break;
				}
				logoVariant = 2;
			} else {
				logoImages = new Image[4];
				for (int i = 0; i < logoImages.length; i++){
					StringBuffer path = new StringBuffer();
					path.append("/sp/logo_");
					path.append(i);
					path.append(".png");
					logoImages[i] = loadImage(path.toString());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when the resource is missing or can't be decoded, so callers must cope with
	 * null images.
	 */
	private static Image loadImage(String path){
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
		}
		return img;
	}

	public static final boolean initSound(){
		try {
			// A String instance supplies a Class for getResourceAsStream in this static context.
			// Any failure leaves soundPlayer null, and initSound then reports false.
			soundPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/sp/logo_soud.wav"), "audio/x-wav");
		} catch (Exception e) {
		}
		return soundPlayer != null;
	}

	private static void playSound(){
		if (!soundAvailable) return;
		try {
			// Skips playback if already playing; setLoopCount(1) plays the clip once.
			if (soundPlayer != null && soundPlayer.getState() != Player.STARTED){
				soundPlayer.setLoopCount(1);
				soundPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every image and closes the player. logoImages becomes null, so the splash and
	 * animation paint methods can't run again after this.
	 */
	public static final void releaseImages(){
		gameLogoImage = null;
		soundAskImage = null;
		starImage = null;
		bgImage = null;
		for (int i = 0; i < logoImages.length; i++){
			logoImages[i] = null;
		}
		logoImages = null;
		logo51Image = null;
		logo52Image = null;
		if (soundPlayer != null) soundPlayer.close();
		soundPlayer = null;
	}

	/**
	 * Config must be read before any dialog is shown, because it builds the purchase and
	 * confirmation messages. loadRecord then restores the registered flag.
	 */
	private void loadConfig(){
		contentWidth = screenWidth - 20;
		contentHeight = screenHeight - 20;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
				"/active.bin"));
		readConfig(dis);
		loadRecord();
	}

	/**
	 * Expects eight UTF strings in this order, followed by a boolean. The messages use '|' so
	 * drawWrappedText breaks them into lines. If reading fails partway, fields read earlier keep
	 * their values and the later ones stay null.
	 */
	private void readConfig(DataInputStream dis){
		try {
			gameName = dis.readUTF();
			providerName = dis.readUTF();
			price = dis.readUTF();
			successText = dis.readUTF();
			activatedText = dis.readUTF();
			failedText = dis.readUTF();
			moreGamesUrl = dis.readUTF();
			activationUrl = dis.readUTF();
			StringBuffer purchase = new StringBuffer();
			purchase.append("\u6e38\u620f\u540d\u79f0\uff1a");
			purchase.append(gameName);
			purchase.append("|\u670d\u52a1\u63d0\u4f9b\u5546\uff1a");
			purchase.append(providerName);
			purchase.append("|\u8d44\u8d39\u8bf4\u660e\uff1a");
			purchase.append(price);
			purchase.append("\u5143|\u70b9\u51fb\u786e\u8ba4\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002\u4e00\u6b21\u6fc0\u6d3b\uff0c\u7ec8\u8eab\u4f7f\u7528\uff0c\u6fc0\u6d3b\u9700\u8054\u7f51\uff0c\u5982\u60a8\u66fe\u6fc0\u6d3b\u8fc7\u672c\u6e38\u620f\u5219\u6b64\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39");
			purchaseMessage = purchase.toString();
			StringBuffer confirmMsg = new StringBuffer();
			confirmMsg.append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a|");
			confirmMsg.append("\u6e38\u620f\u540d\u79f0\uff1a");
			confirmMsg.append(gameName);
			confirmMsg.append("|\u670d\u52a1\u63d0\u4f9b\u5546\uff1a");
			confirmMsg.append(providerName);
			confirmMsg.append("|\u8d44\u8d39\u8bf4\u660e\uff1a");
			confirmMsg.append(price);
			confirmMsg.append("\u5143|\u70b9\u51fb\u786e\u8ba4\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002|\u4e2d\u56fd\u79fb\u52a8");
			confirmMessage = confirmMsg.toString();
			useHostHeader = dis.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the store, creating it with a 1-byte placeholder record if it doesn't exist, so that
	 * record ID 1 can always be overwritten. Record 1 then holds the registered flag written with
	 * DataOutputStream.
	 */
	private static void saveRecord(){
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		if (rs == null){
			try {
				rs = RecordStore.openRecordStore(recordStoreName, true);
				rs.addRecord(new byte[]{0}, 0, 1);
			} catch (Exception e) {
			}
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeBoolean(registered);
			} catch (Exception e) {
			}
			dos.close();
			byte[] data = baos.toByteArray();
			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing store means unregistered. Otherwise record 1 is read back as the boolean that
	 * saveRecord wrote, and read errors leave registered unchanged.
	 */
	public final void loadRecord(){
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		if (rs == null){
			registered = false;
			return;
		}
		try {
			byte[] data = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			registered = dis.readBoolean();
			dis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void openMoreGames(){
		openPlatformUrl(destroyAfterRequest);
	}

	/**
	 * With destroyAfter set, a thread issues the platform request, waits 3 s and then ends the
	 * MIDlet. Otherwise the more-games page is hidden and the request is made on the calling
	 * thread.
	 */
	public static final void openPlatformUrl(boolean destroyAfter){
		if (destroyAfter){
			new Thread(){
				public final void run(){
					try {
						midlet.platformRequest(moreGamesUrl);
						Thread.sleep(3000);
						midlet.notifyDestroyed();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			moreGameImage = null;
			moreGamesVisible = false;
			try {
				midlet.platformRequest(moreGamesUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void setPendingKey(int key){
		pendingKey = key;
	}

	/**
	 * Performs the blocking network request; call it only off the paint thread, as startActivation
	 * does.
	 */
	public static final boolean activate(){
		return requestActivation();
	}

	public static final void persistPurchase(){
		saveRecord();
	}
}
