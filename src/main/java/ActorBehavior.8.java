import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorBehavior extends GameState {
public static boolean musicEnabled;
private static String[] extraChars;
private static Image[] fontImages;
private static byte[] buffer1;
private static byte[] buffer2;
private static byte[][] tileData;
private static boolean[] flags;
private static byte[] dataBuffer;
public static byte langCount;
public static byte langIndex;
public static String[] langPrefixes;
public static String[] langNames;
private static String diacriticChars;
private static String text;
private static byte[] buffer;
public static boolean enabled;

static {
	langCount = -1;
	langIndex = -1;
	musicEnabled = true;
	enabled = true;
}

// Writes RGB triples as 4-byte pixels after the 54-byte BMP header.
public final byte[] fillBitmapPixels(byte[] bitmap, int[] values) {
	int i = 0;
	int srcIndex = 0;
	for (; i < values.length; srcIndex += 3) {
		bitmap[54 + i] = GameState.toByte(values[srcIndex]);
		bitmap[54 + i + 1] = GameState.toByte(values[srcIndex + 1]);
		bitmap[54 + i + 2] = GameState.toByte(values[srcIndex + 2]);
		bitmap[54 + i + 3] = 0;
		i += 4;
	}
	return bitmap;
}

public static final int getFontHeight(final int fontIndex) {
	if (fontImages != null && fontIndex < fontImages.length) {
		return buffer2[fontIndex];
	}
	if (musicEnabled) {
		System.out.println("Zvoleny font neni pristupny!");
	}
	return -1;
}

public static final int getStringWidth(final int fontIndex, final String label) {
	int totalWidth = 0;
	final int len = label.length();
	for (int i = 0; i < len; ++i) {
		totalWidth += getCharWidth(fontIndex, label.charAt(i));
	}
	return totalWidth;
}

public static final int getCharWidth(final int fontIndex, char charCode) {
	if (fontImages != null && fontIndex < fontImages.length) {
		int result = buffer1[fontIndex];
		int charIndex = 0;
		// -1 means a proportional font; any other value is the fixed glyph width returned as is.
		if (result == -1) {
			// Characters above 'z' are mapped to their base letter so the base glyph's width is
			// used.
			if (charCode > 'z') {
				final int diacLen = diacriticChars.length();
				for (int j = 0; j < diacLen; j++) {
					if (diacriticChars.charAt(j) == charCode) {
						charCode = text.charAt(j);
						break;
					}
				}
			}
			if (charCode >= 'A' && charCode <= 'Z') {
				charIndex = charCode - 'A';
			} else if (charCode >= '0' && charCode <= '9') {
				if (flags[fontIndex]) {
					// Uppercase-only fonts put digits straight after 'Z': '0' is glyph 26.
					charIndex = charCode - '0' + 25 + 1;
				} else {
					// Mixed-case fonts put digits after both alphabets: '0' is glyph 52, '9' is
					// glyph 61.
					charIndex = charCode - '0' + 25 + 25 + 2;
				}
			} else if (charCode >= 'a' && charCode <= 'z') {
				// Lowercase starts at glyph 26; an uppercase-only font would need the caller to
				// uppercase first, as drawFontText does.
				charIndex = charCode - 'a' + 25 + 1;
			} else if (charCode == ' ') {
				charIndex = 0;
			} else {
				final int extraLen = extraChars[fontIndex].length();
				for (int k = 0; k < extraLen; k++) {
					if (extraChars[fontIndex].charAt(k) == charCode) {
						if (flags[fontIndex]) {
							// Uppercase-only fonts place extras after 26 letters and 10 digits, so
							// extra k is glyph k + 36.
							charIndex = k + 60 - 25 + 1;
						} else {
							// Non-uppercase fonts place extras after 26 uppercase, 26 lowercase
							// and 10 digits, so extra k is glyph k + 62.
							charIndex = k + 60 + 2;
						}
						break;
					}
				}
			}
			// A character found nowhere keeps index 0, so it measures like 'A'. The per-font
			// spacing is added to every width.
			result = tileData[fontIndex][charIndex] + dataBuffer[fontIndex];
		}
		return result;
	} else {
		if (musicEnabled) {
			System.out.println("Zvoleny font neni pristupny!");
		}
		return -1;
	}
}

public static final void loadFonts(final DataInputStream p) throws IOException {
	diacriticChars = p.readUTF();
	text = p.readUTF();
	final int bufLen = p.readShort();
	buffer = new byte[bufLen];
	p.readFully(buffer, 0, buffer.length);
	// The three base tables are indexed together, so their lengths must match; a mismatch is only
	// reported, not rejected.
	if (enabled && (diacriticChars.length() != text.length() || text.length() != buffer.length)) {
		System.out.println("ASSERT: nesouhlasi pocty zakladu sady - " + "baseDiacriticts:" + diacriticChars.length() + " " + "baseLetters:" + text.length() + " " + "baseDecodes:" + buffer.length);
	}
	// This short is read and discarded to keep the stream aligned.
	p.readShort();
	final int fontCount = p.readShort();
	if (enabled) {
		System.out.println("Pocet fontu:" + fontCount);
	}
	fontImages = new Image[fontCount];
	extraChars = new String[fontCount];
	buffer2 = new byte[fontCount];
	buffer1 = new byte[fontCount];
	flags = new boolean[fontCount];
	tileData = new byte[fontCount][];
	dataBuffer = new byte[fontCount];
	int i;
	for (i = 0; i < fontCount; ++i) {
		final byte[] array = new byte[p.readShort()];
		p.readFully(array);
		fontImages[i] = Image.createImage(array, 0, array.length);
		extraChars[i] = p.readUTF();
		final int extraLen = extraChars[i].length();
		buffer2[i] = (byte) fontImages[i].getHeight();
		flags[i] = false;
		tileData[i] = null;
		dataBuffer[i] = 0;
		int blockSize = p.readShort();
		// Each block is a tagged option; an unknown tag consumes only its tag byte, so later
		// fields must all be known tags.
		while (--blockSize >= 0) {
			switch (p.readByte()) {
				case 0: {
					flags[i] = p.readBoolean();
					continue;
				}
				case 1: {
					tileData[i] = new byte[p.readShort()];
					p.read(tileData[i]);
					continue;
				}
				case 2: {
					dataBuffer[i] = p.readByte();
					continue;
				}
			}
		}
		// -1 marks a proportional font whose widths come from tileData
		if (tileData[i] != null) {
			buffer1[i] = -1;
		} else {
			if (flags[i]) {
				// Fixed-width glyph count is 26 letters, 10 digits and the extras; e.g. a
				// 410-pixel strip with 5 extras gives 410 / 41 = 10.
				buffer1[i] = (byte) (fontImages[i].getWidth() / (35 + extraLen));
			} else {
				// Mixed-case strips hold 62 standard glyphs plus the extras.
				buffer1[i] = (byte) (fontImages[i].getWidth() / (60 + extraLen));
			}
		}
		if (enabled) {
			System.out.println("font:" + i + " extra " + "znaky:" + extraChars[i] + " " + "fontW:" + buffer1[i] + " upperL:" + flags[i]);
		}
	}
}

public static final void drawFontText
	(final Graphics g, final int fontIndex, final String label, int x, int y, final int align) {
	if (fontImages != null && fontIndex < fontImages.length) {
		// Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER; otherwise left
		// and top.
		if ((align & 0x8) != 0x0) {
			x -= getStringWidth(fontIndex, label);
		} else if ((align & 0x1) != 0x0) {
			x -= getStringWidth(fontIndex, label) >> 1;
		}
		if ((align & 0x20) != 0x0) {
			y -= getFontHeight(fontIndex);
		} else if ((align & 0x2) != 0x0) {
			y -= getFontHeight(fontIndex) >> 1;
		}
		int fontWidth = 0;
		int fontHeight = 0;
		int tilePosX = 0;
		int tilePosY = 0;
		int visualWidth = (buffer1[fontIndex] != -1) ? buffer1[fontIndex] : tileData[fontIndex][0];
		int visualHeight = buffer2[fontIndex];
		int charCode = 0;
		int tilePaddingBefore = 0;
		int tilePaddingAfter = dataBuffer[fontIndex];
		int diacriticsType = 0;
		final int stringLen = label.length();
		final int localEnd = (buffer1[fontIndex] != -1) ? 0 : tileData[fontIndex].length;
		for (int j = 0; j < stringLen; ++j) {
			char localChar = (flags[fontIndex] ? Character.toUpperCase(label.charAt(j)) : label.charAt(j));
			tilePaddingBefore = 0;
			diacriticsType = 0;
			if (localChar > 'z') {
				final int diacLen = diacriticChars.length();
				for (int k = 0; k < diacLen; ++k) {
					if (diacriticChars.charAt(k) == (char) localChar) {
						localChar = text.charAt(k);
						diacriticsType = buffer[k];
						if (flags[fontIndex]) {
							localChar = Character.toUpperCase((char) localChar);
						}
						break;
					}
				}
			}
			if (localChar >= 'A' && localChar <= 'Z') {
				charCode = localChar - 'A';
			} else if (localChar >= '0' && localChar <= '9') {
				if (flags[fontIndex]) {
					charCode = localChar - '0' + 25 + 1;
				} else {
					charCode = localChar - '0' + 25 + 25 + 2;
				}
			} else if (localChar >= 'a' && localChar <= 'z') {
				tilePaddingBefore = 1;
				charCode = localChar - 'a' + 25 + 1;
			} else if (localChar != ' ') {
				final int extraLen = extraChars[fontIndex].length();
				for (int k = 0; k < extraLen; k++) {
					if (extraChars[fontIndex].charAt(k) == localChar) {
						// Extras always use the mixed-case offset here, unlike getCharWidth, so
						// uppercase-only fonts draw a different glyph than was measured.
						charCode = k + 60 + 2;
						break;
					}
				}
			} else {
				// A space advances by the width of the previous glyph (or the first tile width at
				// start), not a fixed width.
				x += (visualWidth + tilePaddingAfter);
				continue;
			}
			if (buffer1[fontIndex] == -1) {
				int tpos;
				// The source x is the sum of widths of all preceding glyphs; an index at or beyond
				// the table length stops the sum at 0.
				for (tpos = 0, fontWidth = 0; charCode > tpos && charCode < localEnd; ++tpos) {
					fontWidth += tileData[fontIndex][tpos];
				}
				visualWidth = tileData[fontIndex][tpos];
			} else {
				fontWidth = charCode * visualWidth;
			}
			if (ActorBehavior.enabled && tilePosX + visualHeight > fontImages[fontIndex].getWidth()) {
				System.out.println("ASSERT Offset prez sirku obr! " + "fontu:" + fontIndex + " x:" + (fontWidth + visualWidth));
			}
			if (ActorBehavior.enabled && tilePosY + visualHeight > fontImages[fontIndex].getHeight()) {
				System.out.println("ASSERT Offset prez vysku obr! " + "fontu:" + fontIndex + " x:" + (tilePosY + visualHeight));
			}
			g.drawRegion(fontImages[fontIndex], fontWidth, fontHeight, visualWidth, visualHeight, 0, x, y, 20);
			// Diacritic marks are taken from the last columns of the font image
			if (diacriticsType > 0) {
				int diacX = visualWidth >> 1;
				int diacWidth;
				if (buffer1[fontIndex] == -1) {
					diacWidth = tileData[fontIndex][localEnd - 1];
				} else {
					diacWidth = visualWidth;
				}
				int diacY;
				int diacPrevWidth;
				if (diacriticsType > 5) {
					diacPrevWidth = fontImages[fontIndex].getWidth() - diacWidth;
					// Types 6 to 9 select rows 0 to 3 of the last column.
					diacY = (diacriticsType - 6) * (visualHeight >> 2);
				} else {
					int offset;
					if (buffer1[fontIndex] == -1) {
						offset = tileData[fontIndex][localEnd - 2];
					} else {
						offset = diacWidth;
					}
					diacPrevWidth = fontImages[fontIndex].getWidth() - offset - diacWidth;
					diacWidth = offset;
					if (diacriticsType == 2) {
						diacX += (offset >> 1);
					}
					if (diacriticsType > 1) {
						// Types 2 and 3 share a row, type 2 only shifted right by half the column
						// width; so rows are 0 for type 1, 1 for types 2 and 3, and so on.
						--diacriticsType;
					}
					diacY = (diacriticsType - 1) * (visualHeight >> 2);
				}
				int diacYOffset = 0;
				if (tilePaddingBefore != 0) {
					// Lowercase letters push the mark down by an eighth of the height.
					diacYOffset = (visualHeight >> 3);
				}
				// Anchor 17 is HCENTER | TOP, centring the mark at half the glyph width.
				g.drawRegion(fontImages[fontIndex], diacPrevWidth, diacY, diacWidth, visualHeight >> 2, 0, x + diacX, y + diacYOffset, 17);
			}
			x += (visualWidth + tilePaddingAfter);
		}
	} else {
		if (enabled) {
			System.out.println("Zvoleny font neni pristupny!");
		}
	}
}

public static final String[] readStringArray(final DataInputStream p) throws IOException {
	final int arrLen = p.readShort();
	final String[] array = new String[arrLen];
	for (int i = 0; i < arrLen; ++i) {
		array[i] = p.readUTF();
	}
	return array;
}

public final void loadTexts() {
	try {
		final DataInputStream p = new DataInputStream(
			this.getClass().getResourceAsStream(
				new StringBuffer().append("/text__").append(langPrefixes[langIndex])
				.append(".txt").toString()
			)
		);
		langNames = null;
		langNames = readStringArray(p);
		for (int i = 0; i < GameState.textTables.length; ++i) {
			GameState.textTables[i] = readStringArray(p);
		}
		p.close();
	} catch (Exception ex) {
		if (enabled) {
			System.out.println("Error loading language:" + langIndex + " error:" + ex);
		}
		// Fall back to the first language
		if (langIndex != 0) {
			langIndex = 0;
			this.loadTexts();
		}
	}
}

public final byte detectLanguages() {
	DataInputStream p = null;
	byte count = 0;
	try {
		final ConfigFile langFile = new ConfigFile();
		langFile.load("lang.txt");
		final String[] content = langFile.getValues("lang");
		langFile.entries.clear();
		System.out.println("content " + content);
		langPrefixes = new String[content.length];
		int j = 0;
		for (int i = 0; i < content.length; ++i) {
			final int commaIdx = content[i].indexOf(",");
			// A line without a comma makes indexOf return -1 and substring throw, which aborts
			// detection of all languages and returns 0.
			langPrefixes[j] = content[i].substring(0, commaIdx);
			try {
				p = new DataInputStream
					(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(langPrefixes[j]).append(".txt").toString()));
				p.close();
				System.gc();
			} catch (Exception ex) {
				if (enabled) {
					System.out.println("/text__" + langPrefixes[j] + ".txt NOT FOUND");
				}
				// Slot j is reused by the next entry, so found prefixes stay packed at the front
				// of the array.
				langPrefixes[j] = null;
				continue;
			}
			if (enabled) {
				System.out.println("/text__" + langPrefixes[j] + ".txt FOUND");
			}
			++j;
		}
		count = (byte) j;
	} catch (Exception ex2) {
		if (enabled) {
			System.out.println("Error to get language mutations:" + ex2);
		}
	}
	if (enabled) {
		System.out.println("Languages available:" + count);
	}
	return count;
}

public final void initLanguage() {
	langCount = this.detectLanguages();
	byte i = 0;
	if (langIndex < 0) {
		if (enabled) {
			System.out.println("You must choose a language");
		}
		final String langSetting = System.getProperty("microedition.locale");
		if (langSetting != null) {
			for (i = 0; i < langCount; ++i) {
				if (langSetting.startsWith(langPrefixes[i])) {
					langIndex = i;
					break;
				}
			}
			// No locale prefix matched, so the first available language is used.
			if (i >= langCount) {
				langIndex = 0;
			}
		} else {
			langIndex = 0;
		}
	}
	this.loadTexts();
}

public static final String[] wrapText(final String str, final int maxWidth) {
	if (GameState.font.stringWidth(str) > maxWidth) {
		final Vector substrings = new Vector();
		int localStart = 0;
		int localEnd = 1;
		int prevSpace = localEnd;
		// Scans word by word: localEnd jumps to the next space and prevSpace holds the previous
		// cut candidate.
		while (localStart < localEnd) {
			if (GameState.font.stringWidth(str.substring(localStart, localEnd)) >= maxWidth) {
				// Backs up one character at a time until the slice fits; the cut includes that
				// character, usually the space.
				while (GameState.font.stringWidth(str.substring(localStart, prevSpace)) >= maxWidth) {
					--prevSpace;
				}
				substrings.addElement(str.substring(localStart, prevSpace + 1));
				localStart = prevSpace + 1;
			} else if (localEnd == str.length()) {
				substrings.addElement(str.substring(localStart, localEnd));
				break;
			}
			prevSpace = localEnd;
			if ((localEnd = str.indexOf(32, localEnd + 1)) == -1) {
				localEnd = str.length();
			}
		}
		final String[] result = new String[substrings.size()];
		substrings.copyInto(result);
		return result;
	}
	return new String[] { str };
}

public final void updateBlink() {
	// Every seventh tick the offset is forced to 0; between those it toggles between -23 and 0.
	if (super.stage % 7 == 0) {
		super.blinkOffset = 0;
	} else {
		super.blinkOffset = ((super.blinkOffset == 0) ? -23 : 0);
	}
}
}
