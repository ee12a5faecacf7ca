/*
 * Holds shared screen dimensions, resource name tables and a lazily filled image cache, plus
 * helpers that draw outlined text and digit strings. Images are addressed by their index in
 * imageNames, so a caller loads an index before drawing it and may unload it to free memory.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {

	public static int screenWidth = 240;
	public static int screenHeight = 320;

	public static final String[] tileNames = { "阳光 ", "音响", "方向", "喇叭", "炫舞", "礼物", "音波", "团队", };

	public final static String[] imageNames = { "logo_1", "menuBackground", "story",

	"continue1", "set1", "help1", "rank1", "about1", "exit1",

	"start2", "continue2", "set2", "help2", "rank2", "about2", "exit2",

	"menu_box1", "menu_box2", "menu_box3",
			"frame",

			"fruit1","fruit2","fruit3","fruit4","fruit5","fruit6","fruit7","fruit8",
			"clear1","clear2","clear3","clear4","clear5","clear6",
			"mouse1","mouse2","mouse3","mouse4","mouse5","mouse6",
			"time",
			"gameBackground",
			"spirit1","spirit2","spirit3","spiritSmall","spiritSmall2",
			"refresh","spirit","nextLevel","pass","gameover",
			"pauseContinue1","pauseContinue2","newStart1","newStart2", "menuHelp1","menuHelp2","mainMenu1","mainMenu2","normalMode1","challengeMode1","normalMode2","challengeMode2",
			"logo_2",
			"touxiang","juedou","s_s",
			"number", };

	/**
	 * Parallel to imageNames; each slot stays null until loadImage fills it.
	 */
	public static Image[] images = new Image[imageNames.length];

	/**
	 * Reads /bin/<name>.png only when the slot is empty; a failed load is swallowed and leaves
	 * null, so a later call tries again.
	 */
	public static final void loadImage(int index) {
		if (images[index] == null) {
			try {
				images[index] = Image.createImage("/bin/" + imageNames[index] + ".png");
			} catch (Exception e) {
			}
		}
	}

	public static final void unloadImage(int index) {
		if (images[index] != null) {
			images[index] = null;
		}
	}

	public static String introText = "音乐，已经成为生活中的一种听觉调味剂。选择一个悠闲的下午，泡上一杯咖啡，聆听着自己最爱的音乐，让因工作或者学习而疲惫的心，得到放松。温情细语的音乐能让你感受到一种恬静之美，劲爆音乐能让引发你体内的狂热因子。是什么在撩拨你的心弦？是什么让你欲罢不能？眼神的交汇，肢体语言最有力量的爆发，随着音乐的节奏一起摇摆吧！感受绝对心跳的感觉吧！每个关卡都需要赢得指定分数才可以过关，在挑战模式下还必须完成指定的图标数量。";

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	/**
	 * Draws the string in black shifted one pixel left, up, right and down, then in the given
	 * color on top, always with the plain small system font.
	 */
	public static final void drawOutlinedText(Graphics g, String str, int x, int y, int color) {
		if (null == str) {
			return;
		}
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// 数字图片横向排列 0-9，逐个字符裁剪出对应的数字绘制
	public static final void drawNumber(Graphics g, Image number, String s, int[] start_xy) {
		// The strip holds digits 0 to 9 side by side, so each cell is a tenth of its width, e.g.
		// 10 pixels for a 100-pixel strip.
		int width = number.getWidth() / 10;
		int height = number.getHeight();
		// Index 0 of start_xy is not read here.
		int x = start_xy[1];
		int y = start_xy[2];
		for (int i = 0; i < s.length(); i++) {
			int j = s.charAt(i) - '0';
			g.setClip(x + i * width, y, width, height);
			// Shifting by (i - j) cells puts cell j under slot i: for i=1, j=3 and 10-pixel cells
			// the strip starts at x-20, so its 30..40 range lands on x+10..x+20.
			g.drawImage(number, x
					+ (i - j) * width, y, Graphics.TOP | Graphics.LEFT);
		}
		// Restores a full-screen clip so later drawing is not confined to the last digit cell.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

}
