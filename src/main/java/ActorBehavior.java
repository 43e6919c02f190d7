/*
 * Holds the per-tick rules of a grid-based bomb game on top of GameState's shared arrays, plus
 * sound, saving, camera, sprite and bitmap-font helpers. Every entity is a plain int array in a
 * fixed pool: index 0 is the kind and -1 marks a free slot, index 1 holds flag bits, 2 to 4 the X,
 * height and Z position (256 units per tile), 5 to 7 the velocity, 8 the heading in 4096ths of a
 * turn, 9 the state, 10 a tick counter and 11 the state length. Spawn methods claim the first free
 * slot and resetActor frees it again. The tick methods talk through shared tile columns:
 * updateBombs rebuilds column 6 (bombs per cell) and updateBlasts column 4 (blast heat), and
 * isWalkable, isDangerAt and the actor updates read them. Sounds are either stored by queueSound
 * or started at once by playSound on one shared MIDI player.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
public class ActorBehavior extends GameState {

	/**
	 * Returns 0 to limit-1 for a positive limit; for example randomInt(7) - 3 gives -3 to 3, the
	 * jitter used for effects below. Math.abs is needed because the remainder of a negative
	 * nextInt is negative. A zero limit returns 0 instead of dividing by zero, which
	 * computeMoveFlags relies on when no direction is allowed.
	 */
	public static final int randomInt(int limit)
	{
		if(limit == 0)
		{
			return 0;
		}
		return Math.abs(random.nextInt() % limit);
	}

	/**
	 * Draws with the shared game font and then sets defaultFont back, so later drawString calls on
	 * the same Graphics keep the default font.
	 */
	public final void drawText(Graphics g, String s, int x, int y, int color)
	{
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
		g.setFont(defaultFont);
	}

	/**
	 * Like drawText but with a small bold system font, anchored at the top-left corner, and
	 * defaultFont restored afterwards.
	 */
	public final void drawStyledText(Graphics g, String s, int x, int y, int color, boolean align)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(color);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
		g.setFont(defaultFont);
	}

	public final void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	public final void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	/**
	 * Each case fills one column of the 3x4 affine matrix: cases 0 to 2 set the three axis columns
	 * and case 3 the translation column m03, m13, m23. Any other row value changes nothing.
	 */
	public final void setTransformRow(AffineTrans trans, int row, int v0, int v1, int v2)
	{
		switch (row)
		{
		case 0:
			trans.m00 = v0;
			trans.m10 = v1;
			trans.m20 = v2;
			break;
		case 1:
			trans.m01 = v0;
			trans.m11 = v1;
			trans.m21 = v2;
			break;
		case 2:
			trans.m02 = v0;
			trans.m12 = v1;
			trans.m22 = v2;
			break;
		case 3:
			trans.m03 = v0;
			trans.m13 = v1;
			trans.m23 = v2;
		}
	}

	/**
	 * True for indexes 0 to 9 and for 26, 30, 36, 43 and 45; these are the tunes playSound starts
	 * with an endless loop count.
	 */
	public final boolean isLoopingSound(int index)
	{
		return index == 0 || index == 1 || (index >= 2 && index < 8) || index == 8 || index == 9 || index == 26 || index == 30 || index == 36 || index == 43 || index == 45;
	}
	/**
	 * Indexed by tune number. It has 47 entries, which is why playMidi treats any index of 47 or
	 * more as a stop request rather than a tune.
	 */
	public final String[] midiFiles = { "bgm_00.mid", "bgm_01.mid", "bgm_02.mid", "bgm_03.mid", "bgm_04.mid", "", "", "", "bgm_08.mid", "bgm_09.mid", "gin_00.mid", "gin_01.mid", "gin_02.mid", "", "", "", "se_03.mid", "se_04.mid", "se_05.mid", "se_06.mid", "se_07.mid", "se_08.mid", "se_09.mid", "se_10.mid", "se_11.mid", "se_12.mid", "se_13.mid", "se_14.mid", "se_15.mid", "se_16.mid", "se_17.mid", "se_18.mid", "se_19.mid", "se_20.mid", "se_21.mid", "se_22.mid", "se_23.mid", "se_24.mid", "se_25.mid", "se_26.mid", "se_27.mid", "se_28.mid", "se_29.mid", "se_30.mid", "se_31.mid", "se_32.mid", "se_33.mid" };
	/**
	 * Gates the console message printed when a font index has no loaded font.
	 */
	public static boolean logMissingFont = true;
	/**
	 * Gates the font and language diagnostics printed by loadFonts, drawFontText, loadTexts and
	 * detectLanguages.
	 */
	public static boolean debugLog = true;

	/**
	 * Plays tune index on the single shared midiPlayer. Slot 0 is the normal request path and is
	 * muted by options bit 10; slot 1 is what the stop calls in this class pass; slot 2 and up is
	 * ignored. currentMidi remembers which tune the player holds, so asking for the same index
	 * again starts the existing player instead of building a new one.
	 */
	public final synchronized void playMidi(int slot, int index, boolean loop)
	{
		// The host closes a player whose tune has ended, on its own thread: stop() and start() on a
		// player that is closed or closing throw IllegalStateException, and such a player is gone,
		// so the next request makes a new one.

		if (index >= 47)
		{
			// Index 47 or more is handled before the slot checks, so stopSound and stopAllSounds
			// stop playback even though they pass slot 1.
			if (midiPlayer != null)
			{
				try
				{
					midiPlayer.stop();
				}
				catch (MediaException e2)
				{
				}
				catch (IllegalStateException e2)
				{
				}
				// The stopped player is closed and dropped, so the next request always builds a
				// fresh one and currentMidi says no tune is held.
				midiPlayer.close();
				midiPlayer = null;
			}
			currentMidi = -1;
			return;
		}

		if (slot >= 2)
		{
			return;
		}

		// Options bit 10 (value 1024) silences slot-0 requests; a load through loadOptions leaves
		// that bit clear because only the low byte of the saved options is restored.
		if (slot == 0 && ((options & 1 << 10) != 0))
		{
			return;
		}

		if (midiPlayer != null)
		{
			try
			{
				midiPlayer.stop();
			}
			catch (MediaException e1)
			{
			}
			catch (IllegalStateException e1)
			{
				// A player that refused stop() forgets its tune here, which makes the check below
				// close it and build a new one even when the same index is asked for again.
				currentMidi = -1;
			}
			// Same tune: the stopped player is kept and started again below; a different tune
			// closes it first.
			if (currentMidi != index)
			{
				midiPlayer.close();
				midiPlayer = null;
				currentMidi = -1;
			}
		}
		String mimeType = "audio/midi";
		try
		{
			if (currentMidi != index)
			{
				// A new player is only made when the wanted tune differs from the one held; the
				// stream comes from the jar under the name in midiFiles.
				InputStream is = getClass().getResourceAsStream(midiFiles[index]);
				midiPlayer = Manager.createPlayer(is, mimeType);
				currentMidi = index;
			}

			// The loop count is set on every call, so a held player can switch between looping
			// (-1, without end) and playing once.
			if (loop)
			{
				midiPlayer.setLoopCount(-1);
			}
			else
			{
				midiPlayer.setLoopCount(1);
			}
			midiPlayer.start();
		}
		catch (IOException e)
		{
		}
		catch (MediaException e)
		{
			// Only media failures print; I/O and state errors are dropped silently and the next
			// call tries again.
			System.out.println("MediaException ");
		}
		catch (IllegalStateException e)
		{
		}
	}

	/**
	 * Starts a tune at once on slot 0, looping when isLoopingSound says so. Index -1 plays tune 2,
	 * with the loop flag worked out for -1, so it plays once.
	 */
	public final void playSound(int index)
	{
		// Looping is decided by the same index list as isLoopingSound, so indexes listed there
		// loop.
		boolean loop = isLoopingSound(index);

		// Bit 0 of options is the sound switch; with it clear no tune starts and no sound request
		// is stored.
		if((options & 0x1) == 0)
		{
			return;
		}

		if (index == -1)
		{
			playMidi(0, 2, loop);
		}
		else
		{
			playMidi(0, index, loop);
		}
	}

	/**
	 * Only records the request in pendingSound, gated by the same sound switch as playSound; a
	 * later request in the same tick replaces an earlier one.
	 */
	public final void queueSound(int sound)
	{
		if((options & 0x1) == 0)
		{
			return;
		}

		pendingSound = sound;
	}

	/**
	 * The from, to and length values are accepted but only the sound number reaches queueSound.
	 */
	public final void queueSoundAlong(int sound, int fromX, int fromY, int fromZ, int toX, int toY, int toZ, int length)
	{
		queueSound(sound);
	}

	/**
	 * As queueSoundAlong: only the sound number is passed on.
	 */
	public final void queueSoundAt(int sound, int x, int y, int z)
	{
		queueSound(sound);
	}

	/**
	 * As queueSoundAlong: the source actor's position is not passed on.
	 */
	public final void queueSoundFrom(int sound, int[] source)
	{
		queueSound(sound);
	}

	public final void stopSound(int sound)
	{
		// A queued request for this sound is cancelled so it never starts.
		if (pendingSound == sound)
		{
			pendingSound = -1;
		}
		// Stops playback only if the cleared sound is the active one; the pending entry is dropped
		// either way.
		if (currentSound == sound)
		{
			playMidi(1, 47, false);
		}
	}

	/**
	 * Clears any queued request and stops the shared player whatever it plays; slot 1 with index
	 * 47 takes the stop branch of playMidi.
	 */
	public final void stopAllSounds()
	{
		pendingSound = -1;
		playMidi(1, 47, false);
	}

	/**
	 * Accented characters that fonts draw as a base letter plus a mark; entry k pairs with
	 * baseLetters[k] and diacriticTypes[k].
	 */
	private static String diacriticChars;
	/**
	 * Plain letter drawn for each entry of diacriticChars.
	 */
	private static String baseLetters;
	/**
	 * Mark style per accented character: 1 to 5 take a mark from the second-to-last glyph column
	 * of the font image and values above 5 from the last column, as worked out in drawFontText.
	 */
	private static byte[] diacriticTypes;
	/**
	 * One image per font, a single row of glyphs: A to Z, then a to z in mixed-case fonts only,
	 * then digits, then the font's extra characters.
	 */
	private static Image[] fontImages;
	/**
	 * Characters after the digits that each font has glyphs for, in glyph order.
	 */
	private static String[] extraChars;
	/**
	 * Glyph width per font for monospaced fonts, or -1 when the font has its own width table in
	 * glyphWidths.
	 */
	private static byte[] fixedWidths;
	/**
	 * Height of each font image, which is also the glyph height.
	 */
	private static byte[] fontHeights;

	/**
	 * Per-glyph widths for proportional fonts; the last two entries give the widths of the mark
	 * columns used for accents.
	 */
	private static byte[][] glyphWidths;
	/**
	 * Fonts flagged here have no lower-case glyphs; drawFontText upper-cases each character before
	 * looking it up.
	 */
	private static boolean[] upperCaseOnly;

	/**
	 * Extra pixels added after every glyph.
	 */
	private static byte[] letterSpacing;

	/**
	 * Number of languages found by detectLanguages; stays -1 until initLanguage has run.
	 */
	public static byte langCount = -1;
	/**
	 * Chosen language; -1 until loadOptions or initLanguage picks one. Its value is also written
	 * into the Option record.
	 */
	public static int langIndex = -1;
	/**
	 * Language codes in the order found, compared with the start of the device locale and used to
	 * name the /text__<code>.txt files.
	 */
	public static String[] langPrefixes;
	/**
	 * First string table read from the chosen language file.
	 */
	public static String[] langTexts;

	/**
	 * Prints the path and opens it from the jar; idx addresses the shared resourcePaths table.
	 */
	public final InputStream openResource(int idx) throws Exception
	{
		System.out.println("" + resourcePaths[idx]);
		return getClass().getResourceAsStream(resourcePaths[idx]);
	}

	public final String getResourcePath(int idx) throws Exception
	{
		return resourcePaths[idx];
	}

	/**
	 * An empty entry in resourcePaths marks a resource that does not exist, which loadModelSlot
	 * uses for optional animations.
	 */
	public final boolean hasResource(int idx)
	{
		return resourcePaths[idx] != "";
	}

	/**
	 * Writes settings to record 1 of the Option store in this order: a fixed id number, saveFlag,
	 * langIndex, options, highScore, three packed bytes of cleared flags and one int per saveSlots
	 * entry. loadOptions reads the same order back, so both must change together. The 512-byte
	 * starting size matches the buffer loadOptions reads into.
	 */
	public final void saveOptions() throws Exception
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("Option", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			DataOutputStream dos = new DataOutputStream(bos);

			// loadOptions compares the first int with this same constant to tell a record written
			// by this code from any other.
			dos.writeInt(2102137808);

			dos.writeInt(saveFlag);
			dos.writeInt(langIndex);
			System.out.println("option before save " + options);
			dos.writeInt(options);
			dos.writeInt(highScore);

			// seven flags packed into each byte
			for (int i = 7; i < 28; i += 7)
			{
				// i takes 7, 14 and 21, so cleared[7] to cleared[27] fill three bytes and
				// cleared[0] to cleared[6] are not stored; bit j of a byte holds cleared[i + j].
				byte packed = 0;
				for (int j = 0; j < 7; j++)
				{
					if (cleared[i + j])
					{
						packed = (byte)(packed | 1 << j);
					}
				}
				dos.writeByte(packed);
			}

			for (int i = 0; i < saveSlots.length; i++)
			{
				dos.writeInt(saveSlots[i]);
			}

			bos.close();
			byte[] data = bos.toByteArray();

			// The store starts empty on first use, so the first save adds record 1 and later saves
			// overwrite it.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			// A failed save is only printed; the finally block still closes the store.
			e.printStackTrace();
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Returns true only when record 1 starts with the expected id and every field was read. A
	 * missing store is not an error: it sets langIndex from the device locale and returns false,
	 * leaving the other settings untouched.
	 */
	public final boolean loadOptions()
	{
		boolean result = false;
		RecordStore rs = null;
		try
		{
			try
			{
				rs = RecordStore.openRecordStore("Option", false);
			}
			catch (Exception e)
			{
				System.out.println("Set language");
				String locale = System.getProperty("microedition.locale");
				if (locale != null)
				{
					// Picks the first language whose code starts the locale. With no match, or
					// when langCount is still -1 because initLanguage has not run, the loop leaves
					// or skips and langIndex ends at 0.
					for (langIndex = 0; langIndex < langCount; langIndex++)
					{
						if (locale.startsWith(langPrefixes[langIndex]))
						{
							break;
						}
					}
					if (langIndex >= langCount)
					{
						langIndex = 0;
					}
				}
				else
				{
					langIndex = 0;
				}
				return false;
			}

			// The record is read into a fixed 512-byte buffer; a shorter record leaves the rest
			// zero, and a longer one makes getRecord throw, which ends in the catch below with
			// false.
			byte[] buf = new byte[512];
			rs.getRecord(1, buf, 0);
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bis);

			int fileId = dis.readInt();
			saveFlag = dis.readInt();
			if (fileId != 2102137808)
			{
				// With a foreign id, saveFlag keeps the value just read only if it is -2
				// (0xfffffffe); anything else becomes 0, and the remaining fields are not read.
				if (saveFlag != 0xfffffffe)
				{
					saveFlag = 0;
				}
				result = false;
			}
			else
			{
				// langIndex is narrowed through a byte, so saved values from -128 to 127 come back
				// unchanged.
				langIndex = (byte)dis.readInt();
				// Only the low 8 bits of the stored options survive; the rest come from the
				// constant. For example stored 0x05 gives 0xffdef805, so after a load bit 22
				// (perspective in setProjection) is always on and bits 8 to 10 (player protection
				// in hitCharacter, music mute in playMidi) are always off.
				options = 0xffdef800 | dis.readInt() & 0xff;
				highScore = dis.readInt();

				// Unpacks the same three bytes saveOptions wrote, bit j of each byte into
				// cleared[i + j].
				for (int i = 7; i < 28; i += 7)
				{
					byte packed = dis.readByte();
					for (int j = 0; j < 7; j++)
					{
						cleared[i + j] = (packed & 1 << j) != 0;
					}
				}

				for (int i = 0; i < saveSlots.length; i++)
				{
					saveSlots[i] = dis.readInt();
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			// Any read failure returns false; fields read before the failure keep their new
			// values.
			e.printStackTrace();
			result = false;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}

		return result;
	}

	/**
	 * Serialises the running game into saveData for saveGame: stage, lives, score, player[17] to
	 * player[22] (the bomber stats), three packed bytes of visited flags and every bossKills
	 * entry. loadGame reads the same sequence, so the two must stay in step.
	 */
	public final void buildSaveData() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		System.out.println("Update save data");
		System.out.println("stage " + stage);

		dos.writeInt(stage);
		dos.writeInt(lives);
		dos.writeInt(score);
		dos.writeInt(player[17]);
		dos.writeInt(player[18]);
		dos.writeInt(player[19]);
		dos.writeInt(player[20]);
		dos.writeInt(player[21]);
		dos.writeInt(player[22]);

		// As in saveOptions, i runs 7, 14 and 21, so only visited[7] to visited[27] are packed.
		for (int i = 7; i < 28; i += 7)
		{
			byte packed = 0;
			for (int j = 0; j < 7; j++)
			{
				if (visited[i + j])
				{
					packed = (byte)(packed | 1 << j);
				}
			}
			dos.writeByte(packed);
		}

		for (int i = 0; i < bossKills.length; i++)
		{
			dos.writeInt(bossKills[i]);
		}

		dos.close();
		saveData = bos.toByteArray();
	}

	/**
	 * Stores a game in record 1 + index of the Game store: an int 1 followed by the bytes from
	 * buildSaveData, or a lone 0 for an empty slot. buildSaveData must have run first when hasData
	 * is true. hasSave only changes when setRecord succeeded.
	 */
	public final void saveGame(boolean hasData, int index) throws Exception
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("Game", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(hasData ? 1 : 0);
			if (hasData)
			{
				dos.write(saveData);
			}

			bos.close();
			byte[] data = bos.toByteArray();

			if (rs.getNumRecords() == 0)
			{
				// The first save creates one 512-byte placeholder record per entry of
				// saveSlots, so setRecord can address slot 1+index; index must stay below that
				// count.
				byte[] filler = new byte[512];
				for (int i = 0; i < saveSlots.length; i++)
				{
					rs.addRecord(filler, 0, filler.length);
				}
			}
			rs.setRecord(1 + index, data, 0, data.length);
			hasSave = hasData;
		}
		catch (Exception e)
		{
			System.out.println("RMS Exception");
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Reads slot index back into the running game. The first int says whether the slot holds a
	 * game; with 0 only hasSave changes and stage, score and the rest keep their values. Errors
	 * are printed and leave whatever was read so far.
	 */
	public final void loadGame(int index) throws Exception
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("Game", false);
			byte[] buf = new byte[512];
			// The 512-byte buffer matches the size of the placeholder records saveGame creates.
			rs.getRecord(1 + index, buf, 0);
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bis);

			hasSave = dis.readInt() == 1;

			if (hasSave)
			{
				stage = dis.readInt();
				lives = dis.readInt();
				score = dis.readInt();
				player[17] = dis.readInt();
				player[18] = dis.readInt();
				player[19] = dis.readInt();
				player[20] = dis.readInt();
				player[21] = dis.readInt();
				player[22] = dis.readInt();
				System.out.println("Load > Stage > " + stage);
				for (int i = 7; i < 28; i += 7)
				{
					byte packed = dis.readByte();
					for (int j = 0; j < 7; j++)
					{
						visited[i + j] = (packed & 1 << j) != 0;
					}
				}

				for (int i = 0; i < bossKills.length; i++)
				{
					bossKills[i] = dis.readInt();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Splits on delimiter, adding a final delimiter when the text lacks one so the last piece is
	 * also emitted. For "a,,b" with ',' the result is "a", "" and "b"; for "a,b," it is "a" and
	 * "b". An empty text returns null, not an empty array. Pieces are cut from the byte array of
	 * getBytes() and rebuilt from those bytes.
	 */
	public final String[] splitString(String text, char delimiter)
	{
		int count = 0;
		byte[] bytes = text.getBytes();
		int start = 0;
		if (text.length() > 0)
		{
			if (bytes[bytes.length - 1] != delimiter)
			{
				text = text + delimiter;
				bytes = text.getBytes();
			}
			for (int i = 0; i < bytes.length; i++)
			{
				if (bytes[i] == delimiter)
				{
					count++;
					start = i + 1;
				}
			}
			// count is the number of delimiters including the one appended, which equals the
			// number of pieces.
			String[] result = new String[count];
			int idx = 0;
			start = 0;
			for (int i = 0; i < bytes.length; i++)
			{
				if (bytes[i] == delimiter)
				{
					result[idx] = new String(bytes, start, i - start);
					idx++;
					start = i + 1;
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Schedules nextMode and restarts transitionTimer; only when first is true is fadeTimer set,
	 * to 20 when leaving a running mode and 10 when the current mode is 0.
	 */
	public final void startMode(int newMode, boolean first)
	{
		nextMode = newMode;
		transitionTimer = 0;
		if (first)
		{
			fadeTimer = (mode != 0) ? 20 : 10;
		}
	}

	/**
	 * Example: from 0x40000 (262144) to 0x40001 (262145) the high halves match, so fadeTimer is
	 * left alone; going to 0x10000 (65536) sets it again.
	 */
	public final void changeMode(int newMode)
	{
		// A new phase starts only when the high 16 bits (the state group) change; moves within a
		// group keep fadeTimer.
		startMode(newMode, (mode & 0xffff0000) != (newMode & 0xffff0000));
	}

	/**
	 * Runs the page map, whose stages come in groups of seven with stage % 7 as the slot on the
	 * page: mode 0x40000 reads input, 0x40001 waits 20 ticks and then moves or leaves the page,
	 * and 0x40002 marks stages as visited. moveTable[slot][dir] gives the slot reached in each
	 * direction, -1 for none and 7 for the exit to the next page.
	 */
	public final void updateStageMap()
	{
		switch (mode)
		{
		case 262144:
			for (int dir = 0; dir < 4; dir++)
			{
				int cellIdx = stage % 7;
				if ((pressedKeys & directionKeys[dir]) != 0 && moveTable[cellIdx][dir] != -1)
				{
					// Example: stage 8 is slot 1 of the page starting at 7; a table value of 3
					// gives nextStage 10. A move is only taken when it is the exit or leads to a
					// visited stage. Every direction is checked, so a later pressed direction can
					// overwrite nextStage.
					nextStage = stage - cellIdx + moveTable[cellIdx][dir];
					if ((moveTable[cellIdx][dir] == 7) || (visited[nextStage]))
					{
						changeMode(262145);
					}
				}
			}

			// Mask 0x300020 is the confirm/back input set that also closes the ending screen.
			if ((pressedKeys & 0x300020) != 0)
			{
				changeMode(65536);
			}
			break;
		case 262145:
			modeTimer += 1;
			if (modeTimer == 20)
			{
				// nextStage equal to the first stage of the following page means the exit was
				// chosen: the mode moves on to 0x20000 instead of changing stage.
				if (nextStage == stage - stage % 7 + 7)
				{
					changeMode(131072);
				}
				else
				{
					stage = nextStage;
					changeMode(262144);
				}
			}
			break;
		case 262146:
			// The current stage is marked every tick; the target joins visited after 20 ticks, and
			// on the next tick the mode switches to moving.
			visited[stage] = true;
			if (visited[nextStage])
			{
				changeMode(262145);
			}
			else
			{
				modeTimer += 1;
				if (modeTimer == 20)
				{
					visited[nextStage] = true;
				}
			}
			break;
		}
	}

	/**
	 * Counts ticks on the ending screen and returns to mode 0x30000 on the same confirm keys the
	 * map uses.
	 */
	public final void updateEndingScreen()
	{
		modeTimer += 1;
		if ((pressedKeys & 0x300020) != 0)
		{
			changeMode(196608);
		}
	}

	/**
	 * Sets a bomber back to its starting stats: index 17 is the bomb limit checked in tickActor,
	 * 18 the blast reach copied by placeBomb, 19 the step per tick, 20 the ability bits, 21 the
	 * bomb kind and 22 the spare hits used by hitCharacter. Other indexes are left alone.
	 */
	public final void resetPowerUps(int[] bomber)
	{
		bomber[17] = 1;
		bomber[18] = 3;
		bomber[19] = 24;
		bomber[22] = 0;
		bomber[20] = 0;
		bomber[21] = 0;
	}

	/**
	 * Clears the run state for a new game; full also picks the starting stage. Mode 0 starts at
	 * stage 8, slot 1 of the second page, with only that stage visited; other modes reset round
	 * and each character's index 25.
	 */
	public final void resetGame(boolean full)
	{
		lastAction = 0;
		resetPowerUps(player);
		score = 0;
		moveCount = 0;
		lives = 5;
		for (int i = 0; i < bossKills.length; i++)
		{
			bossKills[i] = 0;
		}

		if (full)
		{
			if (gameMode == 0)
			{
				stage = 8;
				for (int i = 0; i < visited.length; i++)
				{
					visited[i] = false;
				}
				visited[stage] = true;
			}
			else
			{
				// Non-zero modes start past the 48 map-style stages, shifted by battleField.
				stage = (48 + 1 + battleField);
				round = 1;
				for (int i = 0; i < characters.length; i++)
				{
					characters[i][25] = 0;
				}
			}
		}
	}

	/**
	 * Returns the ground height under a world point (256 units per cell) by blending the four
	 * corner heights stored at heights[cell*4 + k], where k = 0 is the low X, low Z corner, 1 the
	 * +X corner, 2 the +Z corner and 3 both. Points off the map give 0.
	 */
	public final int sampleHeight(int px, int py)
	{
		int cellX = px >> 8;
		int cellY = py >> 8;

		if (cellX < 0 || cellX >= mapWidth || cellY < 0 || cellY >= mapHeight)
		{
			return 0;
		}

		// bilinear blend of the four corner heights, 8.8 fixed point
		int cellIdx = (cellX + cellY * mapWidth) * 4;
		int fracX = px & 0xff;
		int fracY = py & 0xff;
		int w0 = (256 - fracX) * (256 - fracY);
		int w1 = fracX * (256 - fracY);
		int w2 = (256 - fracX) * fracY;
		int w3 = fracX * fracY;

		// The four weights always sum to 65536, so dividing by 512 gives the blended corner value
		// times 128; a flat cell with all corners 2 yields 256. At the cell middle (fractions 128)
		// each weight is 16384 and the result is the plain average times 128.
		return (heights[(cellIdx + 0)] * w0 + heights[(cellIdx + 1)] * w1 + heights[(cellIdx + 2)] * w2 + heights[(cellIdx + 3)] * w3) / 512;
	}

	/**
	 * Counts live bombs whose owner field (index 13) matches; placeBomb stores the owner's kind
	 * there, and tickActor compares the result with the bomb limit in index 17.
	 */
	public final int countBombs(int owner)
	{
		int count = 0;
		for (int idx = 0; idx < bombs.length; idx++)
		{
			if (bombs[idx][0] == -1)
			{
				continue;
			}
			if (bombs[idx][13] == owner)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the first live bomb in the cell that has flag bit 0 set and lies within 128 of the
	 * ground; bombs high in the air, and bombs carried with bit 0 cleared, are not found.
	 */
	public final int[] findBombAt(int cellX, int cellY)
	{
		for (int idx = 0; idx < bombs.length; idx++)
		{
			if (bombs[idx][0] == -1)
			{
				continue;
			}
			int[] data = bombs[idx];
			if ((data[1] & 1) == 0 || (data[2] >> 8) != cellX || (data[4] >> 8) != cellY)
			{
				continue;
			}
			int cellH = sampleHeight(data[2], data[4]);
			int dy = data[3] - cellH;
			if (Math.abs(dy) > 128)
			{
				continue;
			}
			return data;
		}
		return null;
	}

	/**
	 * Works in cell coordinates, not world units.
	 */
	public final boolean isInBounds(int x, int y)
	{
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
	}

	/**
	 * Types 1, 4 and 5 always give false, type 2 passes only with allowSoftBlocks, and a cell
	 * whose bomb count (column 6, rebuilt every tick by updateBombs) is non-zero passes only with
	 * allowBombs. Off-map cells are never walkable.
	 */
	public final boolean isWalkable(int cellX, int cellY, boolean allowSoftBlocks, boolean allowBombs)
	{
		if (cellX < 0 || cellX >= mapWidth || cellY < 0 || cellY >= mapHeight)
		{
			return false;
		}
		int[] cell = tiles[cellX + cellY * mapWidth];
		int type = cell[0];
		if (type == 1 || type == 4 || type == 5)
		{
			return false;
		}
		if (!allowSoftBlocks && type == 2)
		{
			return false;
		}
		if (!allowBombs && cell[6] != 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Decides whether a step between two cells crosses a height edge by comparing the corner
	 * heights along their shared side. A step is blocked only when both corner pairs differ, so a
	 * slope that meets its neighbour at one corner is passable. Off-map ends always count as
	 * blocked.
	 */
	public final boolean isLineBlocked(int fromCellX, int fromCellY, int toCellX, int toCellY)
	{
		if (fromCellX < 0 || fromCellX >= mapWidth || fromCellY < 0 || fromCellY >= mapHeight)
		{
			return true;
		}
		if (toCellX < 0 || toCellX >= mapWidth || toCellY < 0 || toCellY >= mapHeight)
		{
			return true;
		}
		int fromBase = (fromCellX + fromCellY * mapWidth) * 4;
		int toBase = (toCellX + toCellY * mapWidth) * 4;

		// Moving to -X compares the target's +X corners (1 and 3) with the source's -X corners (0
		// and 2). Example: source corners 0 and 2 are 4 and 4, target corners 1 and 3 are 4 and 6;
		// one pair matches, so this test does not block.
		if (toCellX < fromCellX && heights[(toBase + 1)] != heights[(fromBase + 0)] && heights[(toBase + 3)] != heights[(fromBase + 2)])
		{
			return true;
		}
		if (fromCellX < toCellX && heights[(fromBase + 1)] != heights[(toBase + 0)] && heights[(fromBase + 3)] != heights[(toBase + 2)])
		{
			return true;
		}
		// The Z tests pair the +Z corners (2 and 3) of the cell with smaller Z with the -Z corners
		// (0 and 1) of the other; a diagonal step runs one X test and one Z test.
		if ((toCellY < fromCellY && heights[(toBase + 2)] != heights[(fromBase + 0)] && heights[(toBase + 3)] != heights[(fromBase + 1)]))
		{
			return true;
		}
		if (fromCellY < toCellY && heights[(fromBase + 2)] != heights[(toBase + 0)] && heights[(fromBase + 3)] != heights[(toBase + 1)])
		{
			return true;
		}
		return false;
	}

	/**
	 * Empties the three per-slot caches together so that loadModel treats the slot as unloaded
	 * next time.
	 */
	public final void clearModelSlot(int slot)
	{
		figures[slot] = null;
		modelTextures[slot] = null;
		actionTables[slot] = null;
		// The caches are dropped before the collector runs so the slot's model can be freed.
		System.gc();
	}


	/**
	 * Loads a slot only once; a filled slot returns at once. Any failure clears the whole slot
	 * through clearModelSlot and rethrows, so a slot is never left with a figure but no texture.
	 */
	public final void loadModel(int slot, int pathIdx, int animIdx, int texIdx) throws Exception {
		if (figures[slot] != null) {
			return;
		} else {
			System.gc();

			try {
				figures[slot] = new Figure(getResourcePath(pathIdx));
			} catch (Exception e) {
				clearModelSlot(slot);
				throw e;
			}

			System.gc();
			if (resourcePaths[texIdx] != "") {
				try {
					modelTextures[slot] = new Texture(getResourcePath(texIdx), true);
					figures[slot].setTexture(modelTextures[slot]);
				} catch (Exception e) {
					clearModelSlot(slot);
					throw e;
				}
			}

			System.gc();
			
			try {
				if (animIdx != -1) {
					actionTables[slot] = new ActionTable(getResourcePath(animIdx));
				}
			} catch (Exception e) {
				clearModelSlot(slot);
				throw e;
			}

			System.gc();
		}
	}	

    /**
     * Maps a model slot to three resourcePaths entries: the model at 300 + idx, the animation at
     * 320 + idx (only when present) and the texture at 340 + idx. For idx 8 that is 308, 328 and
     * 348.
     */
    public final void loadModelSlot(int idx) throws Exception {
		System.out.println("Model name " + resourcePaths[320 + idx]);
       
		int pathIdx = 300 + idx;
       
		int animIdx = hasResource(320 + idx) ? 320 + idx : -1;
        int textureIdx = 340 + idx;
        
        loadModel(idx, pathIdx, animIdx, textureIdx);
    }
	
	/**
	 * Lets loadTexture and loadTextureSlot fill this slot again, since both return early while it
	 * is set.
	 */
	public final void clearTexture(int idx) {
		spriteTextures[idx] = null;
	}
	
	/**
	 * Reads a texture from a raw resource: a short that is skipped, a short byte count and that
	 * many bytes of bitmap. Slots 8, 9 and 10 each get their own colour table written over the
	 * bitmap's palette before the Texture is built; other slots use the bytes as stored. A failure
	 * while reading or building is printed and leaves the slot empty.
	 */
	public final void loadTexture(String path, int idx) throws Exception {
		if (spriteTextures[idx] != null) {
			return;
		}
	
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
		
		// header
		dis.readShort();
		short len = dis.readShort();
		// The count is a signed short, so one file holds at most 32767 bytes.
		byte[] data = new byte[len];
		try {
			dis.readFully(data);
			// palettize
			switch (idx) {
			case 8: {
				fillBitmapPalette(
						data,
						new int[] { 5, 5, 5, 87, 57, 36, 122, 76, 47, 157, 96, 58, 139, 0, 254, 0, 0, 215, 61, 41, 27, 195, 112, 254, 0, 0, 167, 92, 138, 239, 35, 25, 18, 44, 96, 231, 196, 75, 44, 0, 0, 119, 111, 157, 243, 131, 189, 255, 167, 38, 22, 91, 125, 231, 140, 180, 247, 138, 0, 0, 10, 10, 10, 72, 94, 219, 255, 92, 42, 189, 223, 255, 22, 22, 34, 225, 168, 254, 254, 137, 88, 233, 207, 202, 0, 171, 255, 1, 207, 249 }
				);
				break;
			}
			case 9: {
				fillBitmapPalette(
						data,
						new int[] { 5, 5, 5, 58, 16, 255, 110, 56, 255, 195, 112, 254, 139, 0, 254, 0, 0, 215, 55, 26, 204, 195, 112, 254, 0, 0, 167, 92, 138, 239, 52, 35, 153, 92, 138, 239, 8, 26, 187, 0, 0, 119, 111, 157, 243, 131, 189, 255, 12, 13, 153, 91, 125, 231, 140, 180, 247, 16, 0, 118, 10, 10, 10, 72, 94, 219, 4, 39, 221, 189, 223, 255, 217, 58, 0, 225, 168, 254, 0, 52, 255, 233, 207, 202, 0, 171, 255, 1, 207, 249 }
				);
				break;
			}
			case 10: {
				fillBitmapPalette(
						data,
						new int[] { 5, 5, 5, 193, 84, 43, 224, 110, 64, 255, 145, 86, 139, 0, 254, 0, 0, 215, 162, 58, 21, 195, 112, 254, 0, 0, 167, 92, 138, 239, 131, 32, 0, 44, 96, 231, 196, 75, 44, 0, 0, 119, 111, 157, 243, 131, 189, 255, 167, 38, 22, 91, 125, 231, 189, 223, 255, 138, 0, 0, 10, 10, 10, 72, 94, 219, 255, 92, 42, 189, 223, 255, 22, 22, 34, 225, 168, 254, 254, 137, 88, 233, 207, 202, 0, 171, 255, 1, 207, 249 }
				);
				break;
			}
			default: {
			}
			}
			spriteTextures[idx] = new Texture(data, true);
		} catch (Exception e) {
			System.out.println("ex loading texture ID: " + idx);
		}
		dis.close();
	}
	
    /**
     * Builds a texture straight from resourcePaths[idx]; the slot number is also the resource
     * index. An already filled slot returns at once, which is why a slot loaded by loadTexture is
     * not loaded again here.
     */
    public final void loadTextureSlot(int idx) throws Exception {
    	if (spriteTextures[idx] != null) {
			return;
		}
		
		if (resourcePaths[idx] == "") {
			spriteTextures[idx] = null;
			return;
		}
    	
        System.gc();
        
		try {
			spriteTextures[idx] = new Texture(getResourcePath(idx), true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        System.gc();
    }

    /**
     * Slots without an action table report 15 frames.
     */
    public final int getFrameCount(int id, int action) {
        return actionTables[id] == null ? 15 : actionTables[id].getNumFrames(action);
    }
	
    /**
     * Builds cameraTrans from a point (px, py, pz), a yaw and a tilt in degrees and a depth
     * offset, adjusted by cameraMode: mode 1 centres the whole map, mode 2 follows the player's
     * height on normal stages. yawAngle keeps the yaw in 4096ths of a turn, for example 90 degrees
     * gives 1024.
     */
    public final void setCameraTransform(int px, int py, int pz, int angle, int tilt, int range) {
        int ox = 0;
        int oz = 0;
        int viewZ = -pz;
        int viewY = -py;
        yawAngle = angle * 4096 / 360;

        switch (cameraMode) {
            // Modes 0, 3 and any other value use no map offset.
            case 0: {
                oz = 0;
                ox = 0;
                break;
            }
            case 1: {
                // Example: an 11 by 15 map gives offX and offZ of 0, so only the 2600 depth is
                // added; each column fewer adds 150 to height and each row fewer takes 300 off the
                // depth.
                int offX = 11 - mapWidth;
                int offZ = 15 - mapHeight;
                // ox and oz are minus half the map size in world units, so the map centre becomes
                // the centre of rotation.
                ox = -mapWidth * 128;
                oz = -mapHeight * 128;
                viewY += offX * 150;
                viewZ += 2600 - offZ * 300;
                break;
            }
            case 2: {
                // stage % 7 == 0 is slot 0 of a page, the boss stage also tested by
                // toggleCameraOffset.
                boolean bossStage = stage % 7 == 0;
                if (bossStage) {
                    viewY += 1000;
                }
                else {
                	int playerY = player[3];
                    // Example on a 15-row map with player[3] = 512: viewY grows by 2500 - 300 =
                    // 2200 and viewZ by 1100 - 300 = 800; every 256 units of player height take
                    // 150 off both.
                    viewY += 2500 + (mapHeight - 15) * 255 - playerY / 256 * 150;
                    viewZ += 1100 + (mapHeight - 15) * 255 - playerY / 256 * 150;
                    
                    // -23 is the value toggleCameraOffset switches to; it moves the view back by
                    // 50 per map row, on depth and on X.
                    if (cameraOffset == -23) {
                       	viewZ -= mapHeight * 50;
                        px -= mapHeight * 50;
                    }
                }
                break;
            }
            case 3: {
                ox = 0;
                oz = 0;
                break;
            }
            default: {
                oz = 0;
                ox = 0;
                break;
            }
        }

        cameraTrans.setIdentity();
        AffineTrans model2 = new AffineTrans();
        model2.setIdentity();
        model2.m03 = ox;
        model2.m13 = 0;
        model2.m23 = oz;
        // Passing cameraTrans as the second argument puts each new matrix in front of the product
        // built so far, so a point is shifted by the map offset first, then turned by the yaw,
        // then by the tilt.
        cameraTrans.mul(model2, cameraTrans);
        AffineTrans model3 = new AffineTrans();
        model3.setIdentity();
        model3.setRotationY(angle * 4096 / 360);
        cameraTrans.mul(model3, cameraTrans);
        AffineTrans view = new AffineTrans();
        view.setIdentity();
        // The tilt gets 2048, half of the 4096 full turn, added on top; a 30 degree tilt becomes
        // 341 + 2048 = 2389.
        view.setRotationX(tilt * 4096 / 360 + 2048);
        cameraTrans.mul(view, cameraTrans);
        AffineTrans model4 = new AffineTrans();
        model4.setIdentity();
        // This last translation is composed after the rotations and cancels the map offset. The
        // range pushes the scene along depth.
        model4.m03 = -ox - px;
        model4.m13 = -viewY;
        model4.m23 = -oz - viewZ + range;
        cameraTrans.mul(model4, cameraTrans);
    }
	
    /**
     * Sets the screen centre to (88, 110) and uses perspective when options bit 22 is set,
     * otherwise a parallel view 3584 units across; it then copies cameraTrans into matrix for
     * addSprite. The rotation entries are 12-bit fixed point, so the translations are multiplied
     * by 4096 to share the >> 12 that addSprite applies.
     */
    public final void setProjection(Graphics3D g3d, int tx, int ty, int tw, int th, int fov) {
        // setup the projection matrix
        layout.setCenter(88, 110);
        if ((options & 0x400000) != 0) {
            // fov is in degrees and becomes 4096ths of a turn; 60 gives 682.
            layout.setPerspective(256, 8192, fov * 4096 / 360);
        } else {
            layout.setParallelSize(3584, 3584);
        }
        matrix[0] = cameraTrans.m00;
        matrix[1] = cameraTrans.m01;
        matrix[2] = cameraTrans.m02;
        matrix[3] = cameraTrans.m03 * 4096;
        matrix[4] = cameraTrans.m10;
        matrix[5] = cameraTrans.m11;
        matrix[6] = cameraTrans.m12;
        matrix[7] = cameraTrans.m13 * 4096;
        matrix[8] = cameraTrans.m20;
        matrix[9] = cameraTrans.m21;
        matrix[10] = cameraTrans.m22;
        matrix[11] = cameraTrans.m23 * 4096;
    }
	
	/**
	 * Moves the camera a sixteenth of the way toward the target each call, e.g. camX 0 toward px
	 * 1600 becomes 100, then clamps it so the view stays over the map. Maps narrower than 6 cells
	 * (width * 128 < 768) are simply centred on that axis; wider ones keep X between 512 and width
	 * * 256 - 1024.
	 */
	public final void updateCamera(int px, int py, int pz) {
        camX = (camX * 15 + px) / 16;
        camY = (camY * 15 + py) / 16;
        camZ = (camZ * 15 + pz) / 16;

        // limit camera position to map dimensions
        if (mapWidth * 128 < 768) {
            camX = mapWidth * 128;
        } else {
            camX = Math.min(Math.max(camX, 4 * 128), mapWidth * 256 - 8 * 128);
        }
        if (mapHeight * 128 < 768) {
            camZ = mapHeight * 128;
        } else {
            // On a 15-row map maxz is 3840 - 768 = 3072; a camZ of 2000 is 1072 short of it, which
            // adds 107 to both camY and camZ.
            int maxz = mapHeight * 256 - 6 * 128;
            camZ = Math.min(Math.max(camZ, 6 * 128), maxz);
            int over = maxz - camZ; // distance left to the far limit, added to height and depth
            camY += over / 10;
            camZ += over / 10;
        }
    }	
	
	/**
	 * Uses a fixed slanted direction, scaled to unit length by unit(), and half of brightness for
	 * both light terms, e.g. 4096 gives 2048 each. The light is stored in the shared effect
	 * object.
	 */
	public final void setSunLight(Graphics3D g3d, int brightness) {
		// fixed directional light, normalised
		Vector3D sideVec = new Vector3D(2048, 4096, 1024); sideVec.unit();
        Light directional = new Light(sideVec, brightness * 2 / 4, brightness * 2 / 4);
        effect.setLight(directional);
    }
	
	/**
	 * Points the light along the negated third column of the camera rotation, with full brightness
	 * on the first term and 0 on the second, and stores it in effect.
	 */
	public final void setViewLight(Graphics3D g3d, int brightness) {
		Vector3D sideVec = new Vector3D(-cameraTrans.m02, -cameraTrans.m12, -cameraTrans.m22);
        Light directional = new Light(sideVec, brightness, 0);
        effect.setLight(directional);
    }
	
    /**
     * Loads every texture listed in frameData[idx]; a null entry loads nothing. For texture slots
     * 8 to 10 the /bomber1.bin load runs first, so the following loadTextureSlot finds the slot
     * filled and returns.
     */
    public final void loadActorResources(int idx) throws Exception {
        int[] resource = frameData[idx];
        if (resource == null) {
            return;
        }
        // Entries are 8 ints per frame, and the first of each is the texture slot.
        for (int i = 0; i < resource.length; i += 8) {
        	/* slots 8 to 10 are loaded from the bomber texture file */
        	if (resource[i] >= 8 && resource[i] <= 10) {
        		loadTexture("/bomber1.bin", resource[i]);
        	}
        	loadTextureSlot(resource[i]);
        }
    }

	/**
	 * Transforms the world point by matrix, adds the camera-space offset and fills the next sprite
	 * row; calls are dropped once spriteCount reaches the end of the list. Row layout: 0 to 2
	 * position, 3 and 4 scale, 5 id, 6 frame, 7 blend, 8 angle.
	 */
	public final void addSprite(int px, int py, int pz, int ox, int oy, int oz, int id, int frameIndex, int blend, int scaleX, int scaleY, int angle) {
        // sprite list is full
        if (spriteCount == sprites.length) {
            return;
        }
        int[] s = sprites[spriteCount++];
        // Each row is a dot product in 12-bit fixed point, so >> 12 returns world units. Example:
        // with identity rotation (4096 on the diagonal) and matrix[3] = 100 * 4096, s[0] becomes
        // px + 100 before ox is added.
        s[0] = (px * matrix[0] + py * matrix[1] + pz * matrix[2] + matrix[3]) >> 12;
        s[0] += ox;
        s[1] = (px * matrix[4] + py * matrix[5] + pz * matrix[6] + matrix[7]) >> 12;
        s[1] += oy;
        s[2] = (px * matrix[8] + py * matrix[9] + pz * matrix[10] + matrix[11]) >> 12;
        s[2] += oz;
        s[3] = scaleX;
        s[4] = scaleY;
        s[5] = id;
        s[6] = frameIndex;
        s[8] = angle;
        s[7] = blend;
    }
	
	/**
	 * Draws entry dir of frameData[id], 8 ints per entry: image index, source x, source y, width,
	 * height, and flags in the eighth value. Scale values are only compared with 4096, the
	 * fixed-point 1.0.
	 */
	public final void drawFrame(Graphics g, int x, int y, int scaleX, int scaleY, int id, int dir) {
        int[] frames = frameData[id];
        int d = dir * 8;
        // Bit 0 of an entry's eighth value (mirroring) selects anchor 0 instead of TOP|LEFT when not
        // scaled.
        boolean mirrored = ((frames[d + 7] & 0x01) != 0);
        if (scaleX == 4096 && scaleY == 4096) {
        	if (mirrored)
        		g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y, 0);
        	else
        		g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y, Graphics.TOP | Graphics.LEFT);

        }
        else {
        	// scaled: drawn one pixel up and left
        	g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws entry dir of frameData[id] two pixels above y.
     */
    public final void drawFrameOffset(Graphics g, int x, int y, int id, int dir) {
        int[] frames = frameData[id];
        int d = dir * 8; // 8 values per dir

        if ((frames[d + 7] & 0x01) != 0) {
            g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y - 2, 0);
        }
        else {
            g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y - 2, 0);
        }
    }
	
	/**
	 * Draws decimal digits right to left with font 0, at least pad of them, so leading zeros
	 * appear: value 42 with pad 4 draws 0, 0, 4, 2 at x, x+8, x+16, x+24. Digits beyond pad fall
	 * left of x, and value 0 with pad 0 draws nothing.
	 */
	public final void drawNumber(Graphics g, int x, int y, int reserved, int value, int pad) {
        // one digit per 8 pixels, right-aligned within pad digits
        for (int i = 0; i < pad || value != 0; value /= 10, i++) {
            drawFontText(g, 0, Integer.toString(value % 10), x + (pad - i - 1) * 8, y, 0);
        }
    }
	
    /**
     * Takes one point of health (index 14) from an active, collidable enemy that is not dying and
     * not in its grace period (index 12). The attacker is a blast whose own index 14 counts its
     * kills: the second kill by one blast sets value 2 in gameFlags, and each kill scores points
     * times that count, e.g. the third enemy worth 100 taken by one blast adds 300. A null
     * attacker scores nothing.
     */
    public final void applyHit(int[] actor, int[] attacker) {
    	if (actor[0] == -1 || actor[9] == 2 || (actor[1] & 1) == 0 || actor[12] != 0) {
            return;
        }
        actor[14]--;
        if (actor[14] == 0) {
            beginDeath(actor);
            if (attacker != null) {
                attacker[14]++;
                if (attacker[14] >= 2) {
                    gameFlags |= 2;
                }
                // scoreValues is indexed by enemy kind.
                int points = scoreValues[actor[0]];
                int multiplier = attacker[14];
                // Actors with flag 0x20 always score once and, on death, end every enemy and
                // projectile.
                if ((actor[1] & 0x20) != 0) {
                    multiplier = 1;
                }
                addScore(points * multiplier);
                spawnPopup(actor[2], actor[3], actor[4], points, multiplier);
            }
            if ((actor[1] & 0x20) != 0) {
                resetActors();
            }
        } else {
        	// A hit that leaves health makes the enemy ignore hits for 30 ticks; updateBehavior
        	// counts index 12 down.
        	actor[12] = 0x1E;
        }
    }
	
    /**
     * Puts an actor into death state 2 with its counter reset and a length of 120 ticks for
     * flag-0x20 actors and 30 otherwise; updateBehavior frees it when the counter reaches that
     * length. A call on an actor already dying does nothing.
     */
    public final void beginDeath(int[] actor) {
        if (actor[0] == -1 || actor[9] == 2) {
            return;
        }

        int attachment = actor[16];
        // A bomb held in index 16 gets flag bits 0 and 1 set again; bit 0 is the one findBombAt
        // and the fuse in updateBombs require.
        if (attachment != -1 && bombs[attachment][0] != -1) {
        	bombs[attachment][1] |= 3;
        }
        // kill it
        actor[9] = 2;
        actor[10] = 0;
        actor[11] = (actor[1] & 0x20) != 0 ? 0x78 : 30;
        if ((actor[1] & 0x20) != 0) {
            queueSoundFrom(21, actor);
        }
    }
		
    /**
     * Enemies go through beginDeath, so they still run their death sequence; projectiles are freed
     * at once.
     */
    public final void resetActors() {
        // kill all enemies
        for (int i = 0; i < enemies.length; ++i) {
            beginDeath(enemies[i]);
        }

        // clear all projectiles
        for (int i = 0; i < projectiles.length; ++i) {
            resetActor(projectiles[i]);
        }
    }

	/**
	 * Claims the first free popup and marks it used by storing points in index 0; it lives 60
	 * ticks, counted by tickPopups. Returns null when every popup is taken.
	 */
	public final int[] spawnPopup(int px, int py, int pz, int points, int multiplier) {
		for (int a = 0; true; ++a) {
			if (a >= popups.length) {
				return null;
			}
			int[] popup = popups[a];
			// Only -1 marks a free popup; index 10 starts from the 0 that resetActor left when the
			// slot was freed.
			if (popup[0] == -1) {
				popup[2] = px;
				popup[3] = py;
				popup[4] = pz;
				popup[0] = points;
				popup[14] = multiplier;
				popup[11] = 60;
				return popup;
			}
		}
	}

    public final void tickPopups() {
        // any popups expired this frame?
        for (int a = 0; a < popups.length; ++a) {
            int[] popup = popups[a];
            if (popup[0] != -1) {
            	popup[10]++;
                // A slot frees itself when its counter popup[10] reaches its lifetime popup[11].
                if (popup[10] == popup[11]) {
                    resetActor(popup);
                }
            }
        }
    }
	
    /**
     * Frees a slot: indexes 0 to 16 become 0, then index 0 gets -1 (free) and index 1 gets 3 (flag
     * bits 0 and 1). Indexes from 17 up are untouched, so a bomber's stats survive, which is why
     * tickActor calls resetPowerUps right after this.
     */
    public final void resetActor(int[] actor) {
        for (int i = 0; i < 17; ++i) {
        	actor[i] = 0;
        }
        actor[0] = -1;
        actor[1] = 3;
    }
	
    /**
     * Applies one hit to a bomber. It is ignored while the target is dying (state 2) or mid-jump
     * (state 10), while its grace timer runs, or when it is the player and options bit 8 is set.
     * Returns true whenever the hit counted, whether a spare absorbed it or the character started
     * dying, so projectiles vanish only on a counted hit.
     */
    public final boolean hitCharacter(int[] character) {
    	if (character[9] != 2 && character[9] != 10 && ((options & 0x100) == 0 || character != player) && character[12] == 0) {
            // A spare in character[22] is used up for 90 ticks of cover. Without one, the character
            // enters state 2 and both attachments are freed.
            if (character[22] > 0) {
            	character[22]--;
                character[12] = 0x5A;
            } else {
            	character[9] = 2;
            	character[10] = 0;
            	character[11] = 0x5A;
                queueSoundFrom(19, character);
                // Both held bombs, the lifted one in 16 and the grabbed one in 23, are freed
                // outright rather than dropped.
                int attachment1 = character[16];
                if (attachment1 != -1) {
                    resetActor(bombs[attachment1]);
                }
                int attachment2 = character[23];
                if (attachment2 != -1) {
                    resetActor(bombs[attachment2]);
                }
            }
            return true;
        }
        return false;
    }
	
    /**
     * Example: from 9800 adding 500 gives 10300; 9800 / 10000 is 0 and 10300 / 10000 is 1, so one
     * life is added, up to 9. One call adds at most one life even when it crosses several
     * multiples of 10000. Score stops at 999999.
     */
    public final void addScore(int increase) {
        int oldScore = score;
        score = Math.min(score + increase, 999999);
        // extra life every 10000 points
        if (score / 10000 != oldScore / 10000) {
        	lives = Math.min(lives + 1, 9);
        }
        dirtyFlags |= 2;
    }
	
    /**
     * Only a strictly higher score is recorded; it sets value 0x20 in gameFlags and writes the new
     * best to the Option store at once.
     */
    public final void checkHighScore() throws Exception {
    	if (score <= highScore) {
        	return;
        }
        gameFlags |= 0x20;
        highScore = score; // new highscore
        saveOptions();
    }
	
    /**
     * Applies pickup type to a bomber. Types 0 to 4 change the stats resetPowerUps sets up, 8 to
     * 13 set ability bits in index 20, 16 to 19 pick the bomb kind in index 21, and 21 starts one
     * random 480-tick effect in indexes 27 to 34 that tickActor counts down: 27 fast steps, 28
     * slow steps, 29 drops bombs by itself, 30 forbids dropping, 31 keeps walking forward, 32
     * reverses directions, 33 short fuses, 34 long fuses.
     */
    public final void applyUpgrade(int[] character, int type) {
        // apply a power-up
        switch (type) {
            // Each stat has its own cap, and case 3 lowers character[19] but not below 24.
            case 0: character[17] = Math.min(character[17] + 1, 9); break;
            case 1: character[18] = Math.min(character[18] + 1, 10); break;
            case 2: character[19] = Math.min(character[19] + 2, 40); break;
            case 3: character[19] = Math.max(character[19] - 2, 24); break;
            case 4: character[22] = Math.min(character[22] + 1, 9); break;
            case 5: lives = Math.min(lives + 1, 9); break;
            case 6: addScore(500); spawnPopup(character[2], character[3], character[4], 500, 1); break;
            case 7: addScore(2000); spawnPopup(character[2], character[3], character[4], 2000, 1); break;
            case 8: character[20] |= 1; break;
            case 9: character[20] |= 2; break;
            case 10: character[20] |= 4; break;
            case 11: character[20] |= 8; break;
            case 12: character[20] |= 0x10; break;
            case 13: character[20] |= 0x20; break;
            // pauseTimer freezes every enemy that is not dying for 480 ticks; updateBehavior
            // returns early while it is positive.
            case 14: pauseTimer = 8 * 60; break;
            // Index 12 is the grace timer checked by hitCharacter, so this gives 450 ticks without
            // damage.
            case 15: character[12] = 450; break;
            case 16: character[21] = 1; break;
            case 17: character[21] = 2; break;
            case 18: character[21] = 3; break;
            case 19: character[21] = 4; break;
            case 20: character[18] = 10; break;
            case 21:
                // pick a random effect
                switch (randomInt(10)) {
                    case 0: character[27] = 480; break;
                    case 1: character[28] = 480; break;
                    case 2: character[29] = 480; break;
                    case 3: character[30] = 480; break;
                    case 4: character[18] = 2; break;
                    case 5: character[31] = 480; break;
                    case 6: character[32] = 480; break;
                    case 7: character[33] = 480; break;
                    case 8: character[34] = 480; break;
                    // Sets actor flag 0x400 and switches to mode 0x10031 (65585) at once.
                    case 9: character[1] |= 0x400; changeMode(65585); break;
                }
                break;
        }
        dirtyFlags |= 2;
    }

	public final void setPendingValue(int value) {
		pendingValue = value;
	}
	
	/**
	 * Claims the first free projectile and sets its position, velocity, heading, kind and
	 * lifetime; returns null when every slot is busy.
	 */
	public final int[] spawnProjectile(int px, int py, int pz, int vx, int vy, int vz, int heading, int type, int lifetime) {
		for (int o = 0; true; ++o) {
			if (o >= projectiles.length) {
				return null;
			}
			int[] projectile = projectiles[o];
			if (projectile[0] == -1) {
				// The type is stored before the switch, which reads it back to drop flags from the
				// 0x10 default.
				projectile[0] = type;
				projectile[11] = lifetime;

				projectile[8] = heading;

				projectile[2] = px;
				projectile[3] = py;
				projectile[4] = pz;
				projectile[5] = vx;
				projectile[6] = vy;
				projectile[7] = vz;

				// For a slot freed by resetActor, index 1 starts at 3, so the flags become 0x13;
				// after the switch kind 10 has 0x12, kind 11 0x10, kind 12 0x03 and kind 13 0x11.
				// Bit 0x10 enables the bomb and character tests at the end of updateProjectile.
				projectile[1] |= 0x10;
				// some projectile types clear flags again
				switch (projectile[0]) {
					case 10: projectile[1] &= ~1; break;
					case 11: projectile[1] &= ~3; break;
					case 12: projectile[1] &= ~0x10; break;
					case 13: projectile[1] &= ~2; break;
				}
				return projectile;
			}
		}
	}

    /**
     * Moves one projectile a tick, runs its kind's rules and then, while flag 0x10 is set, tests
     * it against bombs and characters. Most kinds end when index 10 reaches the lifetime in index
     * 11, and several leave an effect, a blast or a new enemy behind.
     */
    public final void updateProjectile(final int[] projectile)
    {
        if(projectile[0] == -1)
            return;

        // Velocity is applied before any per-type checks, so every collision test below sees this
        // frame's new position, and projectile[10] counts frames up to the lifetime in projectile[11].
        projectile[2] += projectile[5];
        projectile[3] += projectile[6];
        projectile[4] += projectile[7];
        projectile[10]++;

        switch(projectile[0])
        {
            case 0:
            case 4:
                // Kinds 0 and 4 end on lifetime, on touching the ground, or on entering a wall or
                // soft-block cell; cells holding bombs do not stop them.
                if(projectile[10] == projectile[11] || projectile[3] <= this.sampleHeight(projectile[2], projectile[4]) || !this.isWalkable(projectile[2] >> 8, projectile[4] >> 8, false, true))
                    this.resetActor(projectile);
                break;

            case 1:
                // Kind 1 ignores walls and ends on leaving the map, touching the ground or
                // entering a burning cell. isInBounds is tested before the tiles lookup, so an
                // off-map position never indexes tiles.
                if(projectile[10] == projectile[11] || projectile[3] <= this.sampleHeight(projectile[2], projectile[4]) || !this.isInBounds(projectile[2] >> 8, projectile[4] >> 8) || this.tiles[(projectile[2] >> 8) + (projectile[4] >> 8) * this.mapWidth][4] != 0)
                    this.resetActor(projectile);
                break;

            case 2:
                if(projectile[10] == projectile[11])
                {
                    // Kind 2 explodes where it is when its time runs out, as a kind-0 blast of
                    // reach 3.
                    this.spawnBlast(projectile[2], projectile[3], projectile[4], 0, 3);
                    this.resetActor(projectile);
                }
                break;

            case 3:
                // Kind 3 falls under a pull of 4 per tick and hurts enemies with no attacker, so
                // those kills score nothing.
                projectile[6] -= 4;

                for(int i = 0; i < this.enemies.length; i++)
                {
                    final int[] enemy;
                    if((enemy = this.enemies[i])[0] == -1)
                        continue;
                    // The hit box is 128 on X and Z and 256 vertically around a point 128 above
                    // the enemy. applyHit runs every frame the projectile overlaps, not once.
                    if(Math.abs(enemy[2] - projectile[2]) <= 128 && Math.abs(enemy[3] + 128 - projectile[3]) <= 256 && Math.abs((enemy[4]) - projectile[4]) <= 128)
                        this.applyHit(enemy, null);
                }

                // Kind 3 ends in a puff at its lifetime; its enemy hits do not end it.
                if(projectile[10] == projectile[11])
                {
                    this.spawnEffect(projectile[2], projectile[3] + 128, projectile[4], 0, 0, 0, 8);
                    this.resetActor(projectile);
                }
                break;

            case 5:
                // At half of its lifetime, horizontal motion stops and the projectile falls straight
                // down.
                if(projectile[10] == (projectile[11] / 2))
                {
                    projectile[5] = 0;
                    projectile[7] = 0;
                }

                projectile[6] -= 4;

                if(projectile[10] == projectile[11])
                {
                    this.spawnEffect(projectile[2], projectile[3], projectile[4], 0, 0, 0, 8);
                    this.resetActor(projectile);
                    this.setStageFlag(2);
                    this.queueSound(44);
                }
                break;

            case 6:
                final int dx;
                final int dz;

                // Only re-pick a heading when close to the centre of a tile
                if(((dx = (projectile[2] & 255) - 128) >= -16) && (dx <= 16) && ((dz = (projectile[4] & 255) - 128) >= -16) && (dz <= 16))
                {
                    final int targetX;
                    final int targetZ;
                    final int headingX;
                    final int headingZ;

                    targetX = super.player[2] - projectile[2];
                    targetZ = super.player[4] - projectile[4];
                    // Heading 1024 moves toward -X and 3072 toward +X, 0 toward -Z and 2048 toward
                    // +Z, since the step is -sin and -cos shifted down by 12 bits; the axis with
                    // the larger distance to the player wins.
                    headingX = targetX < 0 ? 1024 : 3072;
                    headingZ = targetZ < 0 ? 0 : 2048;
                    projectile[8] = Math.abs(targetX) > Math.abs(targetZ) ? headingX : headingZ;

                    // If the cell one step along the chosen heading cannot be entered, the other
                    // axis is taken instead without testing it.
                    if(!this.isWalkable((projectile[2] >> 8) + ((-Util3D.sin(projectile[8])) >> 12), (projectile[4] >> 8) + ((-Util3D.cos(projectile[8])) >> 12), false, true))
                        projectile[8] = Math.abs(targetX) > Math.abs(targetZ) ? headingZ : headingX;
                }

                // Fixed speed of 32 units per frame along the heading, independent of projectile[5..7],
                // which were already added above.
                projectile[2] += ((-Util3D.sin(projectile[8]) * 32) >> 12);
                projectile[4] += ((-Util3D.cos(projectile[8]) * 32) >> 12);

                if((projectile[10] & 3) == 0)
                {
                    // Unit direction components; trail puffs spawn 128 units behind the projectile and
                    // drift backwards at 32 per axis.
                    final int offX = (-Util3D.sin(projectile[8])) >> 12;
                    final int offZ = (-Util3D.cos(projectile[8])) >> 12;
                    this.spawnEffect(projectile[2] - offX * 128, projectile[3],
                                    projectile[4] - offZ * 128,
                                    randomInt(7) - 3 - offX * 32,
                                    randomInt(7) - 3,
                                    randomInt(7) - 3 - offZ * 32,
                                    8);
                }

                // Because || stops at the first true test, the tiles lookup only runs for cells
                // isWalkable already found on the map.
                if(projectile[10] == projectile[11] || projectile[3] <= this.sampleHeight(projectile[2], projectile[4]) || !this.isWalkable(projectile[2] >> 8, projectile[4] >> 8, false, true) || this.tiles[(projectile[2] >> 8) + (projectile[4] >> 8) * this.mapWidth][4] != 0)
                {
                    this.spawnEffect(projectile[2], projectile[3], projectile[4], 0, 0, 0, 9);
                    this.resetActor(projectile);
                }
                break;

            case 10:
            case 11:
                // Kinds 10 and 11 give off random sparks while flying, about 1 tick in 10.
                if(randomInt(10) == 0)
                    this.spawnEffect(
                        projectile[2] + randomInt(256) - 128,
                        projectile[3] + randomInt(256),
                        projectile[4] + randomInt(256) - 128,
                        randomInt(64) - 32,
                        randomInt(64) + 128,
                        randomInt(64) - 32, 1);

                // Smoke puffs come on even ticks after the second.
                if((projectile[10] & 1) == 0 && projectile[10] > 2)
                    this.spawnEffect(
                        projectile[2] + randomInt(64) - 32,
                        projectile[3] + randomInt(64),
                        projectile[4] + randomInt(64) - 32,
                        randomInt(16) - 8,
                        randomInt(16),
                        randomInt(16) - 8, 5);

                // Bit 0x10 turns on at half of its lifetime; it enables the bomb-and-character
                // collision pass at the end.
                if(projectile[10] < (projectile[11] / 2))
                {
                    projectile[1] &= ~0x10;
                } else {
                    projectile[1] |= 0x10;
                }

                // At half its lifetime kind 11 stops moving sideways and sets flag 2.
                if(projectile[0] == 11 && projectile[10] == (projectile[11] / 2))
                {
                    projectile[5] = 0;
                    projectile[7] = 0;
                    projectile[1] |= 2;
                }

                // At the lifetime all motion stops; the height pull only applies before it.
                if(projectile[10] == projectile[11])
                {
                    projectile[5] = 0;
                    projectile[6] = 0;
                    projectile[7] = 0;
                }

                if(projectile[10] < projectile[11])
                    projectile[6] -= 4;

                // After landing, the projectile waits 30 more frames before it is freed.
                if(projectile[10] == projectile[11] + 30)
                    this.resetActor(projectile);
                break;

            case 12:
                if(projectile[10] == projectile[11])
                {
                    projectile[5] = 0;
                    projectile[6] = 0;
                    projectile[7] = 0;
                    this.queueSoundFrom(41, projectile);
                }

                // For the four ticks after landing, kind 12 throws debris around itself.
                if(projectile[10] >= projectile[11] && projectile[10] < projectile[11] + 4)
                {
                    final int angle;
                    final int x;
                    final int z;

                    // A random point on a ring of radius 256 around the landing spot.
                    x = Util3D.sin(angle = randomInt(4096)) * 256 >> 12;
                    z = Util3D.cos(angle) * 256 >> 12;

                    this.spawnEffect(projectile[2] + x, projectile[3], projectile[4] + z, (x / 256) + randomInt(8) - 4, randomInt(16), (z / 256) + randomInt(8) - 4, 9);
                }

                if(projectile[10] < projectile[11])
                    projectile[6] -= 4;

                // 30 ticks after landing a kind-0 enemy appears on the cell below it.
                if(projectile[10] == projectile[11] + 30)
                    this.spawnActor(projectile[2] >> 8, projectile[4] >> 8, 0);

                // After the respawn the projectile rises at 8 per frame until it is freed 60 frames
                // later.
                if(projectile[10] > projectile[11] + 30)
                    projectile[6] += 8;

                // The slot is freed 90 ticks after landing.
                if(projectile[10] == projectile[11] + 90)
                    this.resetActor(projectile);
                break;

            case 13:
                if(projectile[10] == projectile[11])
                {
                    // Collision is enabled only on the exact frame projectile[10] equals projectile[11].
                    projectile[1] |= 0x10;
                    this.spawnEffect(projectile[2], projectile[3], projectile[4], 0, 64, 0, 11);
                    for(int i = 0; i < 2; i++)
                        this.spawnEffect(projectile[2], projectile[3], projectile[4], randomInt(64) - 32, randomInt(128) + 128, randomInt(64) - 32, 1);
                } else {
                    projectile[1] &= ~0x10;
                }

                // Kind 13 is freed 4 ticks after its lifetime.
                if(projectile[10] >= projectile[11] + 4)
                    this.resetActor(projectile);
                break;

            default:
                if(projectile[10] == projectile[11])
                    this.resetActor(projectile);
                break;
        }

        // Some cases above free the projectile; the collision pass must not run on a freed slot.
        if(projectile[0] == -1)
            return;

        if((projectile[1] & 16) != 0)
        {
            // Bombs are tested first, so a projectile overlapping both a bomb and a character only
            // sets off the bomb.
            for(int i = 0; i < this.bombs.length; i++)
            {
                final int[] bomb;
                if((bomb = this.bombs[i])[0] == -1)
                    continue;
                // On contact with a live bomb the bomb goes off and this projectile is freed; returning at once avoids
                // touching the cleared slot again.
                if(Math.abs(bomb[2] - projectile[2]) <= 128 && Math.abs(bomb[3] + 128 - projectile[3]) < 256 && Math.abs(bomb[4] - projectile[4]) <= 128)
                {
                    this.detonateBomb(bomb);
                    this.resetActor(projectile);
                    return;
                }
            }
            for(int i = 0; i < this.characters.length; i++)
            {
                final int[] character;
                if((character = this.characters[i])[0] == -1)
                    continue;

                // hitCharacter is last in the test, so it only runs on overlap; a character that
                // refuses the hit (dying, jumping, in grace) lets the projectile go on.
                if(Math.abs(character[2] - projectile[2]) <= 128 && Math.abs(character[3] + 128 - projectile[3]) < 256 && Math.abs((character[4]) - projectile[4]) <= 128 && this.hitCharacter(character))
                {
                    this.resetActor(projectile);
                    return;
                }
            }
        }
    }

    /**
     * Claims the first free effect slot with a position, velocity and subtype; the lifetime
     * defaults to 10 ticks, with 22 for subtype 7, 30 for 0, 9, 12 and 13, 4 for 11 and 7 for 14.
     * Returns null when all slots are busy.
     */
    public final int[] spawnEffect(final int x, final int y, final int z, final int vx, final int vy, final int vz, final int subType)
    {
        int[] effect;
        for(int i = 0; i < this.effectPool.length; i++)
        {
            if((effect = this.effectPool[i])[0] == -1)
            {
                effect[2] = x;
                effect[3] = y;
                effect[4] = z;
                effect[5] = vx;
                effect[6] = vy;
                effect[7] = vz;
                effect[0] = subType;
                effect[11] = 10;

                switch(subType)
                {
                    case 7:
                        effect[11] = 22;
                        break;
                    case 9:
                        effect[11] = 30;
                        break;
                    case 12:
                        effect[11] = 30;
                        break;
                    case 13:
                        effect[11] = 30;
                        break;
                    case 0:
                        effect[11] = 30;
                        break;
                    case 11:
                        effect[11] = 4;
                        break;
                    case 14:
                        effect[11] = 7;
                        break;
                }
                return effect;
            }
        }
        return null;
    }

    public final void updateEffects()
    {
        for(int i = 0; i < this.effectPool.length; i++)
        {
            final int[] fx;
            if((fx = this.effectPool[i])[0] == -1)
                continue;

            // The counter is raised before the test, so an effect with lifetime 10 is freed on its
            // tenth update and moves on the nine before it.
            if(++fx[10] == fx[11])
            {
                this.resetActor(fx);
                continue;
            }

            fx[2] += fx[5];
            fx[3] += fx[6];
            fx[4] += fx[7];

            switch(fx[0])
            {
                case 1:
                    // Subtype 1 keeps three quarters of its speed each tick: 128 becomes 96, then
                    // 72.
                    fx[5] = (fx[5] * 3) >> 2;
                    fx[6] = (fx[6] * 3) >> 2;
                    fx[7] = (fx[7] * 3) >> 2;
                    break;

                case 2:
                    // Subtype 2 falls with a pull of 2 per tick.
                    fx[6] -= 2;
                    break;

                case 5:
                    // Subtypes 5 and 6 slow by a sixteenth per tick and drift upward by 4 or 8
                    // more.
                    fx[5] = (fx[5] * 15) >> 4;
                    fx[6] = ((fx[6] * 15) >> 4) + 4;
                    fx[7] = (fx[7] * 15) >> 4;
                    break;

                case 6:
                    fx[5] = (fx[5] * 15) >> 4;
                    fx[6] = ((fx[6] * 15) >> 4) + 8;
                    fx[7] = (fx[7] * 15) >> 4;
                    break;

                case 15:
                    // Subtype 15 takes back the step just added, so it stays where it was spawned
                    // while its velocity values stay stored.
                    fx[2] -= fx[5];
                    fx[3] -= fx[6];
                    fx[4] -= fx[7];
                    break;
            }
        }
    }

    /**
     * Claims the first free gimmick for an object covering w by h tiles at tile (x, z), facing rot
     * and linked to spawns[areaIndex]; returns null when none is free. Every kind except 7 also
     * clears soft blocks (type 2) under its footprint, and its height is raised by the ground
     * height at its centre.
     */
    public final int[] spawnGimmick(final int x, final int z, final int w, final int h, final int rot, final int type, final int areaIndex)
    {
        int[] gimmick;
        for(int i = 0; i < this.gimmicks.length; i++)
        {
            if((gimmick = this.gimmicks[i])[0] == -1)
            {
                gimmick[0] = type;
                gimmick[8] = rot;
                // Tile coordinates times 256 give world units; adding w*128 and h*128 centres the
                // gimmick on its w by h footprint, e.g. x=3, w=2 gives 1024.
                gimmick[2] = x * 256 + w * 128;
                gimmick[4] = z * 256 + h * 128;
                gimmick[13] = areaIndex;
                gimmick[1] &= ~0x2;

                switch(gimmick[0])
                {
                    case 0:
                        // Clears the tile one step in front of the gimmick along its rotation.
                        // Adding width or height before % wraps a -1 step at the edge to the
                        // opposite side rather than producing a negative index.
                        this.tiles[(x + ((-Util3D.sin(gimmick[8])) >> 12) + this.mapWidth) % this.mapWidth + (z + ((-Util3D.cos(gimmick[8])) >> 12) + this.mapHeight) % this.mapHeight * this.mapWidth][0] = 0;
                        break;

                    case 4:
                    case 5:
                        // Shifts the centre back along the facing by (w-1) or (h-1) half-tiles, so
                        // the gimmick sits at the end of its footprint instead of the middle.
                        gimmick[2] -= ((-Util3D.sin(gimmick[8])) >> 12) * (w - 1) * 128;
                        gimmick[4] -= ((-Util3D.cos(gimmick[8])) >> 12) * (h - 1) * 128;
                        if(gimmick[0] == 4)
                            gimmick[3] += 1024;
                        gimmick[1] |= 0x2;
                        break;

                    case 7:
                        // Kind 7 always starts facing 1024, whatever rot was; updateGimmick flips
                        // it each cycle.
                        gimmick[8] = 1024;
                        break;

                    case 10:
                        gimmick[1] |= 0x2;
                        break;
                }

                // Added rather than set, so the 1024 lift of kind 4 is kept.
                gimmick[3] += this.sampleHeight(gimmick[2], gimmick[4]);

                if(gimmick[0] == 7)
                    return gimmick;

                for(int ty = z; ty < z + h; ty++)
                    for(int tx = x; tx < x + w; tx++)
                    {
                        if(this.isInBounds(tx, ty) && this.tiles[tx + ty * this.mapWidth][0] == 2)
                            this.tiles[tx + ty * this.mapWidth][0] = 0;
                    }
                return gimmick;
            }
        }
        return null;
    }








    /** Advances one gimmick entity by a frame according to its type. */
    public final void updateGimmick(int[] gimmick) {
        // Shared fields: index 9 is the state with 31 meaning an active cycle, 10 counts ticks, 11
        // is the cycle length, 12 a cooldown counted down here, and 13 picks the area in spawns,
        // given as start X, start Z, width and depth in tiles.
        final int type = gimmick[0];
        if (type == -1) return;
        if (gimmick[12] > 0) gimmick[12]--;
        gimmick[10]++;
        final int[] area = super.spawns[gimmick[13]];

        switch (type) {
            case 0:
                // Kind 0 is a launcher: a character within 32 units of its centre in state 0, 1 or
                // 12 is thrown one tile along the gimmick's heading in a 32-tick jump, state 10,
                // which tickActor then runs. The horizontal speed is 256 / 32 = 8 per tick and the
                // upward speed 256 plus the height difference over 32; the landing cell wraps
                // around the map edges.
                for (int ti = 0; ti < super.characters.length; ti++) {
                    final int[] target = super.characters[ti];
                    if (target[0] == -1) continue;
                    if (Math.abs(target[2] - gimmick[2]) > 32 || Math.abs(target[4] - gimmick[4]) > 32)
                        continue;
                    if (target[9] != 0 && target[9] != 1 && target[9] != 12) continue;
                    target[9] = 10;
                    target[10] = 0;
                    target[11] = 32;
                    target[8] = gimmick[8];
                    final int spdX = -Util3D.sin(target[8]) >> 12;
                    final int spdZ = -Util3D.cos(target[8]) >> 12;
                    target[5] = spdX * 256 / target[11];
                    target[7] = spdZ * 256 / target[11];
                    final int cellX = ((target[2] >> 8) + super.mapWidth + spdX) % super.mapWidth;
                    final int cellZ = ((target[4] >> 8) + super.mapHeight + spdZ) % super.mapHeight;
                    target[6] =
                            8 * target[11] + (super.tiles[cellX + cellZ * super.mapWidth][1] - target[3]) / target[11];
                    queueSoundFrom(24, target);
                    // The 15-tick state 31 only records that the launcher fired; it returns to 0
                    // at the end.
                    gimmick[9] = 31;
                    gimmick[10] = 0;
                    gimmick[11] = 15;
                }
                if (gimmick[9] != 31 || gimmick[10] != gimmick[11]) break;
                gimmick[9] = 0;
                gimmick[10] = 0;
                break;
            case 1:
            case 12:
                if (gimmick[9] != 31 && gimmick[0] == 1) {
                    // Kind 1 starts its 240-tick cycle when any tile of its area is burning; kind
                    // 12 when a character not in mid-jump stands in the area. Triggers during an
                    // active cycle are ignored by the state check.
                    for (int zi = area[1]; zi < area[1] + area[3]; zi++) {
                        for (int xi = area[0]; xi < area[0] + area[2]; xi++) {
                            if (super.tiles[xi + zi * super.mapWidth][4] == 0) continue;
                            gimmick[9] = 31;
                            gimmick[10] = 0;
                            gimmick[11] = 240;
                            queueSoundFrom(26, gimmick);
                        }
                    }
                }
                if (gimmick[9] != 31 && gimmick[0] == 12) {
                    for (int ti = 0; ti < super.characters.length; ti++) {
                        final int[] target = super.characters[ti];
                        final int tx = target[2] >> 8;
                        final int tz = target[4] >> 8;
                        if (target[0] == -1 || target[9] == 10) continue;
                        if (tx < area[0] || tx >= area[0] + area[2]) continue;
                        if (tz < area[1] || tz >= area[1] + area[3]) continue;
                        gimmick[9] = 31;
                        gimmick[10] = 0;
                        gimmick[11] = 240;
                        queueSoundFrom(31, gimmick);
                    }
                }
                // On the first and last frame of the 240-frame active phase, bit 8 of stageFlags
                // is recomputed so that it stays set while any type 1 or 12 switch is still
                // counting.
                if (gimmick[9] == 31 && (gimmick[10] == 0 || gimmick[10] == gimmick[11])) {
                    super.stageFlags &= ~8;
                    for (int gi = 0; gi < super.gimmicks.length; gi++) {
                        final int[] trigger = super.gimmicks[gi];
                        if (trigger[0] == 1 || trigger[0] == 12) {
                            // While this flag is set, updateBehavior makes wandering enemies path
                            // toward the player.
                            if (trigger[10] < trigger[11]) super.stageFlags |= 8;
                        }
                    }
                }
                // Kind 1 stops its looping sound 26 when the cycle ends.
                if (gimmick[9] != 31 || gimmick[10] != gimmick[11]) break;
                if (gimmick[0] == 1) stopSound(26);
                gimmick[9] = 0;
                gimmick[10] = 0;
                break;
            case 2:
                // Kind 2 is a conveyor: each tick it carries every resting bomb and standing
                // character in its area 16 units along its heading. The inset margins keep targets
                // half a tile inside the ends along the heading, and the four sum tests skip
                // targets within 128 units of a corner.
                final int forwardX = -Util3D.sin(gimmick[8]) >> 12;
                final int forwardZ = -Util3D.cos(gimmick[8]) >> 12;
                final int marginX = Math.abs(forwardX) * 128;
                final int marginZ = Math.abs(forwardZ) * 128;
                final int minX = area[0] * 256 + marginX;
                final int maxX = (area[0] + area[2]) * 256 - marginX;
                final int minZ = area[1] * 256 + marginZ;
                final int maxZ = (area[1] + area[3]) * 256 - marginZ;

                final int[][][] layers = new int[][][] { super.bombs, super.characters };
                for (int li = 0; li < layers.length; li++) {
                    for (int ti = 0; ti < layers[li].length; ti++) {
                        final int[] target = layers[li][ti];
                        final int tx = target[2];
                        final int tz = target[4];
                        // Flag 512 marks a target already moved this tick, so two overlapping
                        // conveyors cannot both move it; tickActor and updateBombs clear it every
                        // tick.
                        if (target[0] == -1 || (target[1] & 512) != 0
                                || (target[9] != 0 && target[9] != 1)) continue;
                        if (tx < minX - forwardX || tx > maxX - forwardX) continue;
                        if (tz < minZ - forwardZ || tz > maxZ - forwardZ) continue;
                        if (tx - minX + (tz - minZ) < 128) continue;
                        if (maxX - tx + (tz - minZ) < 128) continue;
                        if (tx - minX + (maxZ - tz) < 128) continue;
                        if (maxX - tx + (maxZ - tz) < 128) continue;
                        // Targets more than 128 above the ground, such as bombs in flight, are not
                        // carried.
                        if (target[3] > sampleHeight(target[2], target[4]) + 128) continue;
                        // The cell half a tile ahead must hold no other collidable bomb or
                        // character; otherwise the target stays put.
                        final int targetCellX = (tx + forwardX * 128) >> 8;
                        final int targetCellZ = (tz + forwardZ * 128) >> 8;
                        boolean blocked = false;
                        for (int lj = 0; lj < layers.length; lj++) {
                            for (int tj = 0; tj < layers[lj].length; tj++) {
                                final int[] other = layers[lj][tj];
                                if (other[0] == -1 || (other[1] & 1) == 0 || other == target)
                                    continue;
                                if ((other[2] >> 8) == targetCellX && (other[4] >> 8) == targetCellZ) {
                                    blocked = true;
                                }
                            }
                        }
                        if (blocked) continue;

                        final int previewX = tx + forwardX * 16;
                        final int previewZ = tz + forwardZ * 16;
                        final int fracX = (previewX & 255) - 128;
                        final int fracZ = (previewZ & 255) - 128;
                        final int stepX = fracX == 0 ? 0 : fracX < 0 ? -1 : 1;
                        final int stepZ = fracZ == 0 ? 0 : fracZ < 0 ? -1 : 1;
                        int dropX, dropZ;
                        // Besides moving forward, the target is pulled up to 16 units a tick
                        // toward the centre line of its row or column, and the forward step
                        // shrinks by the same amount, as in tickActor's walking. Example: moving
                        // along Z with an X offset of 40 from centre, it moves 16 toward the
                        // centre; an offset of 10 is closed in one tick.
                        if (forwardZ != 0) {
                            int amount = Math.abs(fracX);
                            if (amount > 16) amount = 16;
                            dropZ = previewZ - forwardZ * amount;
                            dropX = previewX - stepX * amount;
                        } else {
                            int amount = Math.abs(fracZ);
                            if (amount > 16) amount = 16;
                            dropX = previewX - forwardX * amount;
                            dropZ = previewZ - stepZ * amount;
                        }
                        // The result is clamped to the area bounds computed above.
                        target[2] = Math.min(Math.max(dropX, minX), maxX);
                        target[4] = Math.min(Math.max(dropZ, minZ), maxZ);
                        target[3] = sampleHeight(target[2], target[4]);
                        target[1] |= 512;
                    }
                }
                break;
            case 3:
                // Kind 3 is a switch fired by fire on its own cell, with a 30-tick cooldown in
                // index 12. After a 15-tick delay it flips flag 8192, turns every conveyor (kind
                // 2) round by half a turn and rebuilds the tile conveyor marks, which must follow
                // the turn.
                final int walkCell = (gimmick[2] >> 8) + (gimmick[4] >> 8) * super.mapWidth;
                if (super.tiles[walkCell][4] != 0 && gimmick[12] == 0) {
                    gimmick[12] = 30;
                    gimmick[9] = 31;
                    gimmick[10] = 0;
                    gimmick[11] = 15;
                }
                if (gimmick[9] != 31 || gimmick[10] != gimmick[11]) break;
                gimmick[1] ^= 8192;
                gimmick[9] = 0;
                gimmick[10] = 0;
                for (int gi = 0; gi < super.gimmicks.length; gi++) {
                    final int[] conveyor = super.gimmicks[gi];
                    // & 4095 keeps the heading within one turn: 3072 + 2048 becomes 1024.
                    if (conveyor[0] == 2) conveyor[8] = (conveyor[8] + 2048) & 4095;
                }
                buildTileFlags();
                queueSoundFrom(27, gimmick);
                break;
            case 4:
                // Kind 4 travels 16 units a tick along its heading at 1024 above the ground,
                // reversing at half a tile from its area edges. In state 30 it runs a 200-tick
                // lift cycle: it drops 68 a tick over ticks 15 to 29 (1020 in all), takes the bomb
                // under it at tick 30, rises over 45 to 59, moves with it over 60 to 124, lowers
                // over 139 to 153 and sets it down at tick 154.
                if (gimmick[9] == 0 || (gimmick[9] == 30 && gimmick[10] >= 60 && gimmick[10] <= 124)) {
                    gimmick[2] += (-Util3D.sin(gimmick[8]) * 16) >> 12;
                    gimmick[4] += (-Util3D.cos(gimmick[8]) * 16) >> 12;
                    final int groundY = sampleHeight(gimmick[2], gimmick[4]) + 1024;
                    if (gimmick[3] < groundY) gimmick[3] = Math.min(gimmick[3] + 16, groundY);
                    else if (gimmick[3] > groundY) gimmick[3] = Math.max(gimmick[3] - 16, groundY);
                    if (gimmick[2] < area[0] * 256 + 128
                            || gimmick[2] > (area[0] + area[2]) * 256 - 128
                            || gimmick[4] < area[1] * 256 + 128
                            || gimmick[4] > (area[1] + area[3]) * 256 - 128) {
                        gimmick[8] = (gimmick[8] + 2048) & 4095;
                    }
                }
                if (gimmick[9] == 30) {
                    if (gimmick[10] >= 15 && gimmick[10] < 30) gimmick[3] -= 68;
                    if (gimmick[10] >= 45 && gimmick[10] < 60) gimmick[3] += 68;
                    if (gimmick[10] >= 139 && gimmick[10] < 154) gimmick[3] -= 68;
                    if (gimmick[10] >= 169 && gimmick[10] < 184) gimmick[3] += 68;
                    if (gimmick[10] == 15 || gimmick[10] == 139) queueSoundFrom(28, gimmick);
                    if (gimmick[10] == 30) {
                        gimmick[16] = -1;
                        for (int li = 0; li < super.bombs.length; li++) {
                            final int[] drop = super.bombs[li];
                            // The last matching collidable bomb in the cell becomes the load,
                            // stored by slot number in index 16.
                            if (drop[0] != -1 && (drop[1] & 1) != 0
                                    && (drop[2] >> 8) == (gimmick[2] >> 8)
                                    && (drop[4] >> 8) == (gimmick[4] >> 8)) {
                                gimmick[16] = li;
                            }
                        }
                    }
                    if (gimmick[10] >= 30 && gimmick[10] <= 154 && gimmick[16] != -1) {
                        final int[] drop = super.bombs[gimmick[16]];
                        if (drop[0] != -1 && (drop[1] & 1) != 0) {
                            drop[2] = gimmick[2];
                            drop[4] = gimmick[4];
                            drop[3] = gimmick[3];
                            drop[10] = 0;
                            drop[9] = 0;
                            // If another bomb already occupies the drop cell, the counter goes
                            // back to 30 and the load is carried through another pass.
                            if (gimmick[10] == 154) {
                                for (int li = 0; li < super.bombs.length; li++) {
                                    final int[] other = super.bombs[li];
                                    if (other[0] != -1 && other != drop
                                            && (other[2] >> 8) == (drop[2] >> 8)
                                            && (other[4] >> 8) == (drop[4] >> 8)) {
                                        gimmick[10] = 30;
                                    }
                                }
                            }
                            if (gimmick[10] == 154) {
                                // The load is set down at the centre of its cell, on the ground.
                                drop[2] = (drop[2] >> 8) * 256 + 128;
                                drop[4] = (drop[4] >> 8) * 256 + 128;
                                drop[3] = sampleHeight(drop[2], drop[4]);
                                gimmick[16] = -1;
                            }
                        } else {
                            gimmick[16] = -1;
                        }
                    }
                    if (gimmick[10] == 199) {
                        gimmick[9] = 0;
                        gimmick[10] = 0;
                    }
                }
                // Lifting starts only at a cell centre above a bomb and not within 30
                // frames of the last cycle.
                if (gimmick[9] == 0 && gimmick[10] > 30 && (gimmick[2] & 255) == 128
                        && (gimmick[4] & 255) == 128
                        && findBombAt(gimmick[2] >> 8, gimmick[4] >> 8) != null) {
                    gimmick[9] = 30;
                    gimmick[10] = 0;
                }
                break;
            case 5:
                // Kind 5 walks like kind 4 but on the ground, turning round at its area edges and
                // sometimes at cell centres. At a cell centre it may pick a free cell up to 5
                // tiles to one side, across its heading, and lob a kind-3 projectile there at tick
                // 15 of a 30-tick state 3.
                if (gimmick[9] != 0) {
                    if (gimmick[10] == 15) {
                        spawnProjectile(gimmick[2], gimmick[3], gimmick[4], gimmick[5], gimmick[6],
                                gimmick[7], 0, 3, 64);
                        queueSoundFrom(35, gimmick);
                    }
                    if (gimmick[10] == gimmick[11]) {
                        gimmick[9] = 0;
                        gimmick[10] = 0;
                    }
                    break;
                }
                gimmick[2] += (-Util3D.sin(gimmick[8]) * 16) >> 12;
                gimmick[4] += (-Util3D.cos(gimmick[8]) * 16) >> 12;
                int groundY = sampleHeight(gimmick[2], gimmick[4]);
                if (gimmick[3] < groundY) gimmick[3] = Math.min(gimmick[3] + 16, groundY);
                else if (gimmick[3] > groundY) gimmick[3] = Math.max(gimmick[3] - 16, groundY);
                // Turns round at a cell centre 1 time in 5, or whenever it passes half a tile from
                // the area edge.
                if ((gimmick[2] & 255) == 128 && (gimmick[4] & 255) == 128 && randomInt(5) == 0
                        || gimmick[2] < area[0] * 256 + 128 || gimmick[2] > (area[0] + area[2]) * 256 - 128
                        || gimmick[4] < area[1] * 256 + 128
                        || gimmick[4] > (area[1] + area[3]) * 256 - 128) {
                    gimmick[8] = (gimmick[8] + 2048) & 4095;
                }
                // Throws only at a cell centre, 1 time in 3.
                if ((gimmick[2] & 255) != 128 || (gimmick[4] & 255) != 128 || randomInt(3) != 0) break;
                final int sideOffset = randomInt(11) - 5;
                final int targetCellX = (gimmick[2] >> 8) + sideOffset * (-Util3D.cos(gimmick[8]) >> 12);
                final int targetCellZ = (gimmick[4] >> 8) + sideOffset * (-Util3D.sin(gimmick[8]) >> 12);
                if (!isInBounds(targetCellX, targetCellZ)
                        || super.tiles[targetCellX + targetCellZ * super.mapWidth][0] != 0) break;
                // The lob is spread over 64 ticks: X and Z cover the distance exactly, and with
                // the 4-per-tick pull of kind 3 the 128 start adds 64 * 128 - 4 * (0 + ... + 63) =
                // 128, so it ends 128 above the target's height.
                gimmick[5] = (targetCellX - (gimmick[2] >> 8)) * 256 / 64;
                gimmick[6] = 128 + (super.tiles[targetCellX + targetCellZ * super.mapWidth][1] - gimmick[3]) / 64;
                gimmick[7] = (targetCellZ - (gimmick[4] >> 8)) * 256 / 64;
                gimmick[9] = 3;
                gimmick[10] = 0;
                gimmick[11] = 30;
                break;
            case 6:
                // Kind 6 repeats every 150 ticks: sound 36 plays from tick 1 to 45, and on ticks
                // 0, 8 and 16 it lobs a kind-11 projectile at a random enterable cell within 7
                // tiles, trying up to 8 cells. The horizontal speed covers the distance in 32
                // ticks, half the 64-tick lifetime, when kind 11 stops moving sideways.
                if (gimmick[10] == 150) gimmick[10] = 0;
                if (gimmick[10] == 1) queueSound(36);
                if (gimmick[10] == 45) stopSound(36);
                if ((gimmick[10] & 7) != 0 || gimmick[10] >= 20) break;
                for (int attempt = 0; attempt < 8; attempt++) {
                    // randomInt(15) - 7 gives -7 to 7 cells.
                    final int cellX = (gimmick[2] >> 8) + randomInt(15) - 7;
                    final int cellZ = (gimmick[4] >> 8) + randomInt(15) - 7;
                    if (!isWalkable(cellX, cellZ, false, true)) continue;
                    spawnProjectile(gimmick[2], gimmick[3], gimmick[4],
                            (cellX - (gimmick[2] >> 8)) * 256 / 32,
                            128 + (super.tiles[cellX + cellZ * super.mapWidth][1] - gimmick[3]) / 64,
                            (cellZ - (gimmick[4] >> 8)) * 256 / 32, 0, 11, 64);
                    spawnEffect(gimmick[2], gimmick[3] + 256, gimmick[4], 0, 48, 0, 8);
                    break;
                }
                break;
            case 7:
                // Kind 7 runs a 300-tick cycle: at tick 1 it jumps to a random row of its area and
                // turns round, at tick 220 its sound runs along the row, and from 260 every 8th
                // tick (264 to 296, five times) drops a kind-2 projectile from 8192 above a random
                // free cell. Falling 128 a tick it reaches the ground in 64 ticks, its lifetime,
                // and explodes.
                if (gimmick[10] == 1) {
                    gimmick[4] = (area[1] + randomInt(area[3])) * 256 + 128;
                    gimmick[8] = (gimmick[8] + 2048) & 4095;
                }
                if (gimmick[10] == 300) gimmick[10] = 0;
                if (gimmick[10] == 220) {
                    // The sound runs along the sweep: heading 1024 one way along X, any other heading
                    // the opposite way, spanning 80 units of travel.
                    final int dir = gimmick[8] == 1024 ? -128 : 128;
                    queueSoundAlong(38, gimmick[2] - 40 * dir, gimmick[3], gimmick[4],
                            gimmick[2] + 40 * dir, gimmick[3], gimmick[4], 80);
                }
                if ((gimmick[10] & 7) != 0 || gimmick[10] < 260) break;
                for (int attempt = 0; attempt < 4; attempt++) {
                    final int cellX = area[0] + randomInt(area[2]);
                    final int cellZ = area[1] + randomInt(area[3]);
                    if (super.tiles[cellX + cellZ * super.mapWidth][0] != 0) continue;
                    spawnProjectile(cellX * 256 + 128,
                            super.tiles[cellX + cellZ * super.mapWidth][1] + 8192, cellZ * 256 + 128, 0,
                            -128, 0, gimmick[8], 2, 64);
                    break;
                }
                break;
            case 8:
                // Kind 8 fires a kind-0 projectile every 240 ticks, 42 units a tick for up to 64
                // ticks, and sets its cooldown field 30 ticks before each shot. Fire on its cell
                // destroys it.
                if (gimmick[10] == 210) gimmick[12] = 30;
                if (gimmick[10] == 240) {
                    gimmick[10] = 0;
                    final int spawnDirX = -Util3D.sin(gimmick[8]) >> 12;
                    final int spawnDirZ = -Util3D.cos(gimmick[8]) >> 12;
                    spawnProjectile(gimmick[2], gimmick[3] + 256, gimmick[4], spawnDirX * 42, 0,
                            spawnDirZ * 42, gimmick[8], 0, 64);
                    spawnEffect(gimmick[2] + spawnDirX * 128, gimmick[3] + 128,
                            gimmick[4] + spawnDirZ * 128, 0, 0, 0, 8);
                    queueSound(39);
                }
                if (super.tiles[(gimmick[2] >> 8) + (gimmick[4] >> 8) * super.mapWidth][4] != 0) {
                    spawnEffect(gimmick[2], gimmick[3] + 128, gimmick[4], 0, 32, 0, 8);
                    resetActor(gimmick);
                }
                break;
            case 9:
                // Kind 9 is a mine: a character within 32 units or fire on its cell sets off a
                // kind-0 blast of reach 3 and removes it.
                for (int ti = 0; ti < super.characters.length; ti++) {
                    final int[] target = super.characters[ti];
                    if (target[0] == -1) continue;
                    if (Math.abs(target[2] - gimmick[2]) >= 32
                            || Math.abs(target[4] - gimmick[4]) >= 32) continue;
                    spawnBlast(gimmick[2], gimmick[3], gimmick[4], 0, 3);
                    resetActor(gimmick);
                    return;
                }
                if (super.tiles[(gimmick[2] >> 8) + (gimmick[4] >> 8) * super.mapWidth][4] != 0) {
                    spawnBlast(gimmick[2], gimmick[3], gimmick[4], 0, 3);
                    resetActor(gimmick);
                }
                break;
            case 10:
                // Kind 10 swings through its area centre along its heading. The inner sine has a
                // 180-tick period and is quartered to at most 1024, so the outer sine reaches 4096
                // and the swing is 512 * 4096 >> 12 = 512 units, two tiles, each way. Characters
                // within 128 on all three axes are hit.
                final int oscillate = 512 * Util3D.sin(Util3D.sin(gimmick[10] * 4096 / 180) / 4) >> 12;
                gimmick[2] = (area[0] * 2 + area[2]) * 128
                        + ((oscillate * -Util3D.sin(gimmick[8])) >> 12);
                gimmick[4] = (area[1] * 2 + area[3]) * 128
                        + ((oscillate * -Util3D.cos(gimmick[8])) >> 12);
                for (int ti = 0; ti < super.characters.length; ti++) {
                    final int[] target = super.characters[ti];
                    if (target[0] == -1 || Math.abs(target[2] - gimmick[2]) > 128
                            || Math.abs(target[3] - gimmick[3]) > 128
                            || Math.abs(target[4] - gimmick[4]) > 128) continue;
                    hitCharacter(target);
                }
                break;
            case 11:
                // Kind 11 triggers once, when the player stands within 128 of it, idle, facing its
                // heading and holding that direction; it then switches to mode 0x10030 (65584).
                if (gimmick[9] != 0 || Math.abs(super.player[2] - gimmick[2]) > 128
                        || Math.abs(super.player[4] - gimmick[4]) > 128 || super.player[9] != 0) break;
                if (super.player[8] != gimmick[8]) break;
                // player[8] / 1024 is the facing as a direction index 0 to 3.
                if ((super.keysHeld & GameState.directionKeys[super.player[8] / 1024]) == 0) break;
                gimmick[9] = 31;
                gimmick[10] = 0;
                changeMode(65584);
                break;
            case 13:
                // Kind 13 rises 64 a tick over ticks 15 to 74 and falls 128 a tick over 210 to
                // 239, 3840 each way. Its area tiles are unwalkable type 5 except from tick 31 to
                // 239; at 240 it strikes every character in the area and throws debris for three
                // ticks. Tick 300 stops the sound and restarts the cycle.
                if (gimmick[10] >= 15 && gimmick[10] < 75) gimmick[3] += 64;
                if (gimmick[10] >= 210 && gimmick[10] < 240) gimmick[3] -= 128;
                for (int zi = 0; zi < area[3]; zi++) {
                    for (int xi = 0; xi < area[2]; xi++) {
                        int[] tile = super.tiles[area[0] + xi + (area[1] + zi) * super.mapWidth];
                        if (tile[0] == 5 || tile[0] == 0) {
                            // Only tiles of type 0 or 5 switch, so walls and other tiles in the
                            // area stay as they are.
                            tile[0] = gimmick[10] > 30 && gimmick[10] < 240 ? 0 : 5;
                        }
                    }
                }
                if (gimmick[10] == 240) {
                    setPendingValue(15);
                    queueSoundFrom(30, gimmick);
                    for (int ti = 0; ti < super.characters.length; ti++) {
                        final int[] target = super.characters[ti];
                        final int tx = target[2] >> 8;
                        final int tz = target[4] >> 8;
                        if (target[0] != -1 && tx >= area[0] && tx < area[0] + area[2]
                                && tz >= area[1] && tz < area[1] + area[3]) {
                            hitCharacter(target);
                        }
                    }
                }
                if (gimmick[10] >= 240 && gimmick[10] < 243) {
                    for (int pi = 0; pi < area[2] + area[3]; pi++) {
                        final int angle = randomInt(4096);
                        // Debris starts on an ellipse 1.5 times the area's half size around the
                        // gimmick.
                        final int offX = Util3D.sin(angle) * area[2] * 128 * 3 / 2 >> 12;
                        final int offZ = Util3D.cos(angle) * area[3] * 128 * 3 / 2 >> 12;
                        spawnEffect(gimmick[2] + offX, gimmick[3], gimmick[4] + offZ, offX / 128 + randomInt(8) - 4,
                                randomInt(16), offZ / 128 + randomInt(8) - 4, 9);
                    }
                }
                if (gimmick[10] == 300) {
                    stopSound(30);
                    gimmick[10] = 0;
                }
                break;
        }
    }

    /** Rebuilds the direction flags of every tile from the type-2 gimmicks. */
    public final void buildTileFlags() {
        // Column 7 is rebuilt from scratch, so every type-2 gimmick must be in its current
        // orientation before this runs; case 3 of updateGimmick turns them and then calls this.
        for (int i = 0; i < super.tiles.length; i++) super.tiles[i][7] = 0;
        for (int gi = 0; gi < super.gimmicks.length; gi++) {
            final int[] conveyor = super.gimmicks[gi];
            if (conveyor[0] != 2) continue;
            final int[] area = super.spawns[conveyor[13]];
            // The area is clipped to the map, so a conveyor reaching past the border only marks tiles
            // inside it.
            final int startX = Math.max(area[0], 0);
            final int endX = Math.min(area[0] + area[2], super.mapWidth) - 1;
            final int startZ = Math.max(area[1], 0);
            final int endZ = Math.min(area[1] + area[3], super.mapHeight) - 1;
            // Headings map to quarter turns: 0 gives direction 0, 1024 gives 1, 2048 gives 2 and
            // 3072 gives 3. Bits 0 to 3 of column 7 hold the direction; 16 << d marks the endZ or
            // endX line for directions 0 and 1 and the startZ or startX line for 2 and 3, and 256
            // << d marks the opposite line.
            final int direction = (conveyor[8] * 4) >> 12;
            for (int zi = startZ; zi <= endZ; zi++)
                for (int xi = startX; xi <= endX; xi++) super.tiles[xi + zi * super.mapWidth][7] |= 1 << direction;
            // Mark the two opposite edges of the area along the direction
            switch (direction) {
                case 0:
                    for (int xi = startX; xi <= endX; xi++) {
                        super.tiles[xi + endZ * super.mapWidth][7] |= 16 << direction;
                        super.tiles[xi + startZ * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
                case 1:
                    for (int zi = startZ; zi <= endZ; zi++) {
                        super.tiles[endX + zi * super.mapWidth][7] |= 16 << direction;
                        super.tiles[startX + zi * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
                case 2:
                    for (int xi = startX; xi <= endX; xi++) {
                        super.tiles[xi + startZ * super.mapWidth][7] |= 16 << direction;
                        super.tiles[xi + endZ * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
                case 3:
                    for (int zi = startZ; zi <= endZ; zi++) {
                        super.tiles[startX + zi * super.mapWidth][7] |= 16 << direction;
                        super.tiles[endX + zi * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
            }
        }
        for (int i = 0; i < super.tiles.length; i++) {
            final int[] tile = super.tiles[i];
            // Bits 1 and 4 are opposite directions; a tile pushed both ways by overlapping conveyors
            // is left with neither, and bits 2 and 8 are treated the same way.
            if ((tile[7] & 5) == 5) tile[7] &= ~5;
            if ((tile[7] & 10) == 10) tile[7] &= ~10;
            // Packs each tile into corner*4+side, so 0..3 are the far-edge tiles, 4..7 interior,
            // 8..11 near-edge, and 12..19 the corner tiles where two perpendicular conveyors meet; -1
            // means no direction.
            int corner = 1;
            int side = -1;
            if ((tile[7] & 240) != 0) corner = 0;
            else if ((tile[7] & 3840) != 0) corner = 2;
            switch (tile[7] & 15) {
                case 1:
                    side = 0;
                    break;
                case 2:
                    side = 1;
                    break;
                case 4:
                    side = 2;
                    break;
                case 8:
                    side = 3;
                    break;
                case 3:
                    if ((tile[7] & 32) != 0) { corner = 3; side = 1; } else { corner = 4; side = 0; }
                    break;
                case 6:
                    if ((tile[7] & 64) != 0) { corner = 3; side = 2; } else { corner = 4; side = 1; }
                    break;
                case 9:
                    if ((tile[7] & 16) != 0) { corner = 3; side = 0; } else { corner = 4; side = 3; }
                    break;
                case 12:
                    if ((tile[7] & 128) != 0) { corner = 3; side = 3; } else { corner = 4; side = 2; }
                    break;
            }
            // Example: a mid-area tile of a direction-1 conveyor has only bit 1, so corner 1 and
            // side 1 give 5; the same tile on the line marked 16 << 1 gets corner 0 and becomes 1.
            if (side == -1) tile[7] = -1;
            else tile[7] = corner * 4 + side;
        }
    }



	/**
	 * Reuses the preallocated goal array for the slot and fills in its index, position and
	 * ground height.
	 */
	public final int[] initSlot(int tileX, int tileZ, int slot) { int[] goal = this.goals[slot];
		// goal[0] is both the slot index and the key into goalTypes that checkGoal uses.
		goal[0] = slot;
		goal[2] = tileX * 256 + 128; goal[4] = tileZ * 256 + 128;
		goal[3] = this.sampleHeight(goal[2], goal[4]);
		return goal;
	}

	/**
	 * Decides each tick whether the goal is open from its type in goalTypes, counts open ticks in
	 * index 10, and after 30 of them sends an idle or walking player near its centre to the next
	 * stage. Types: 1 no enemies; 2 no soft blocks; 3 no tile with index 3 set and stage flag 1
	 * clear; 4 flag 1 set; 5 flag 2 set; 6 flag 4 clear and no enemies; 7 some enemy alive and no
	 * soft blocks; 8 no enemies and at least half the starting soft blocks left. Other types are
	 * always open.
	 */
	public final void checkGoal(int[] goal) {
		if (goal[0] == -1) {return;}
		boolean open = true;

		switch (this.goalTypes[goal[0]]) {
		case 1:
			for (int i = 0; i < this.enemies.length; i++) {open = open ? this.enemies[i][0] == -1 : false;}
			break;

		case 2:
			for (int i = 0; i < this.tiles.length; i++) {open = open ? this.tiles[i][0] != 2 : false;}
			break;

		case 3:
			for (int i = 0; i < this.tiles.length; i++) {open = open ? this.tiles[i][3] == -1 : false;}
			// updateBlasts sets stage flag 1 when fire reaches an item tile (type 3), and
			// tickActor sets flag 4 when an item is picked up.
			if ((this.stageFlags & 1) != 0) {open = false;}
			break;

		case 4:
			open = (this.stageFlags & 1) != 0;
			break;

		case 5:
			open = (this.stageFlags & 2) != 0;
			break;

		case 6:
			open = (this.stageFlags & 4) == 0;
			for (int i = 0; i < this.enemies.length; i++) {open = open ? this.enemies[i][0] == -1 : false;}
			break;

		case 7:
			open = false;
			// The first loop makes open true as soon as any enemy slot is in use; the second then
			// requires every soft block to be gone.
			for (int i = 0; i < this.enemies.length; i++) {open = open ? true : this.enemies[i][0] != -1;}
			for (int i = 0; i < this.tiles.length; i++) {open = open ? this.tiles[i][0] != 2 : false;}
			break;

		case 8:
			for (int i = 0; i < this.enemies.length; i++) {open = open ? this.enemies[i][0] == -1 : false;}
			if (open) {
				int softBlocksLeft = 0;

				for (int i = 0; i < this.tiles.length; i++) {
					if (this.tiles[i][0] == 2) {
						softBlocksLeft++;
					}
				}

				// Integer math: half of softBlockCount rounded down, e.g. 7 gives 3.
				if (softBlocksLeft < this.softBlockCount * 5 / 10) {
					open = false;
				}
			}

			break;

		default:
			break;
		}

		if (open) {
			// The request fires only on the first frame the goal opens; goal[10] then counts
			// frames and resets while closed.
			if (goal[10] == 0) {
				this.queueSoundFrom(20, goal);
			}
			
			goal[10] = goal[10] + 1;
		} else {
			goal[10] = 0;
		}
		
		// the player has to stand on the goal for a while once it is open
		if (goal[10] < 30) {return;}
		if (this.player[0] == -1) {return;}
		if (this.player[9] != 0 && this.player[9] != 1) {return;}
		// The player must be within 64 units of the goal centre on X and Z, a quarter tile, as
		// well as idle or walking.
		if (Math.abs(this.player[2] - goal[2]) >= 64) {return;}
		if (Math.abs(this.player[4] - goal[4]) >= 64) {return;}

		{
			int slot = this.stage % 7;

			if (slot < 4) {
				// Slots 0, 2 and 3 lead on by 2 and slot 1 by 1, plus the goal's own index, so one
				// stage can have several exits; slots 4 to 6 go back to the page's boss stage at
				// slot 0. Example: stage 8 (slot 1) with goal 1 leads to 10.
				this.nextStage = this.stage + (slot == 1 ? 1 : 2) + goal[0];
			} else {
				this.nextStage = this.stage - slot;
			}

			this.dropPendingSound();
			// Mode 0x10020 (65568) is also the one updateBehavior enters when a boss dies.
			this.changeMode(65568);
		}
	}

	/**
	 * Claims the first free slot (type -1) in blasts; returns null when all are in use, and the
	 * caller must handle that.
	 */
	public final int[] spawnBlast(int x, int y, int z, int kind, int reach) {
		int[] blast = null;

		for (int i = 0; i < this.blasts.length; i++) {
			blast = this.blasts[i];
			if (blast[0] == -1) {break;}
			blast = null;
		}

		if (blast != null) {
			blast[0] = kind;
			blast[15] = reach;
			blast[2] = x;
			blast[3] = y;
			blast[4] = z;
			this.queueSoundFrom(16, blast);
		}

		return blast;
	}

	/**
	 * Claims the first free enemy slot and centres a new enemy of the given kind on a tile, facing
	 * 2048 (+Z) with one health point; returns null when all slots are busy. Flag 16 is contact
	 * damage in updateBehavior, 256 lets it wander, 4 lets it pass soft blocks, 32 marks a boss
	 * (single score multiplier, clears the field on death, counts in bossKills) and 128 gives the
	 * death burst and even-cell turning.
	 */
	public final int[] spawnActor(int tileX, int tileZ, int kind) {
		int[] actor = null;

		for (int i = 0; i < this.enemies.length; i++) {
			actor = this.enemies[i];
			if (actor[0] == -1) {break;}
			actor = null;
		}

		if (actor != null) {
			actor[0] = kind;
			actor[2] = tileX * 256 + 128; actor[4] = tileZ * 256 + 128;
			actor[3] = this.sampleHeight(actor[2], actor[4]);
			actor[8] = 2048;
			actor[15] = 2048;
			actor[14] = 1;
			actor[1] |= 16 | 256;
			actor[16] = -1;

			switch (actor[0]) {
			case 1:
			case 12:
				actor[1] |= 4;
				break;

			case 5:
			case 11:
			case 13:
				actor[14] = 2;
				break;

			case 14:
				actor[14] = 3;
				break;

			case 20:
				actor[14] = 3;
				// Doubles per recorded kill of this boss (bossKills[0]), capped at 999999 so the value cannot overflow.
				for (int i = 0; i < this.bossKills[0]; i++) {actor[14] = Math.min(actor[14] * 2, 999999);}
				// Example: with bossKills[0] at 2 the health goes 3, 6, then 12.
				actor[1] |= 32 | 128;
				break;

			case 21:
				actor[14] = 5;
				for (int i = 0; i < this.bossKills[1]; i++) {actor[14] = Math.min(actor[14] * 2, 999999);}
				actor[1] |= 32 | 128;
				break;

			case 22:
				actor[14] = 7;
				actor[1] |= 32 | 128;
				// Kinds 22 to 24 lose the wander flag and only act through their own attack code.
				actor[1] &= ~256;
				break;

			case 23:
			case 24:
				actor[14] = 3;
				actor[1] |= 128;
				actor[1] &= ~256;
				break;

			default:
				break;
			}
		}

		return actor;
	}

	public final void detonateBomb(int[] bomb) {
		// drop every reference a character still holds to this bomb
		for (int i = 0; i < this.characters.length; i++) {
			int[] holder = this.characters[i];

			if (holder[16] != -1 && this.bombs[holder[16]] == bomb) {
				holder[16] = -1;
			}

			if (holder[23] != -1 && this.bombs[holder[23]] == bomb) {
				holder[23] = -1;
			}
		}

		// Leaves a blast at the bomb's spot, with its kind and reach.
		this.spawnBlast(bomb[2], bomb[3], bomb[4], bomb[0], bomb[15]);

		// The blast keeps the bomb's kind, so a kind-3 bomb gives a blast whose rays pass soft
		// blocks in updateBlasts.
		this.resetActor(bomb);
	}

	public final void tickActor(int[] actor) {
		if (actor[0] == -1) {return;}

		if (actor[12] > 0) {actor[12]--;}
		actor[10]++;

		for (int i = 27; i < 27 + 8; i++) {actor[i] = actor[i] > 0 ? actor[i] - 1 : 0;}
		actor[1] &= ~(64 | 512);

		{
			int pressed = 0;
			int held = 0;

			if (actor == this.player) {
				pressed = this.pressedKeys;
				held = this.keysHeld;

				// reversed controls: each direction key acts as the opposite one
				if (actor[32] > 0) {
					pressed &= ~0xF0154;
					held &= ~0xF0154;

					for (int i = 0; i < 4; i++) {
						if ((this.keysHeld & GameState.directionKeys[i]) != 0) {held |= GameState.directionKeys[(i + 2) % 4];}
						if ((this.pressedKeys & GameState.directionKeys[i]) != 0) {pressed |= GameState.directionKeys[(i + 2) % 4];}
					}
				}
			} else {
				held = pressed = this.computeMoveFlags(actor);
			}

			if (actor[31] > 0) {
				int facing = actor[8] / 1024;

				if (this.canMove(actor, actor[2] >> 8, actor[4] >> 8, (actor[2] + 129 * GameState.directions[facing][0]) >> 8, (actor[4] + 129 * GameState.directions[facing][1]) >> 8, false)) {
					held = (held & ~0xF0154) | GameState.directionKeys[facing];
				}
			}

			if (actor[9] != 0 && actor[9] != 1) {
				if (actor[9] == 10) {
					actor[2] = (actor[2] + actor[5] + this.mapWidth * 256) % (this.mapWidth * 256);
					actor[3] += actor[6];
					actor[4] = (actor[4] + actor[7] + this.mapHeight * 256) % (this.mapHeight * 256);
					actor[6] -= 16;

					if (actor[10] == actor[11]) {
						actor[3] = this.sampleHeight(actor[2], actor[4]);

						if (this.isWalkable(actor[2] >> 8, actor[4] >> 8, (actor[20] & 2) != 0, (actor[20] & 1) != 0)) {
							int startX = (actor[2] - actor[5] * actor[11] + this.mapWidth * 256 >> 8) % this.mapWidth;
							int startY = (actor[4] - actor[7] * actor[11] + this.mapHeight * 256 >> 8) % this.mapHeight;
							int landX = actor[2] >> 8;
							int landY = actor[4] >> 8;

							if (this.tiles[startX + startY * this.mapWidth][1] >= this.tiles[landX + landY * this.mapWidth][1] + 384) {
								actor[9] = 12;
								actor[11] = 30;
							} else {
								actor[9] = 0;
							}

							actor[10] = 0;
						} else {
							// landed where it cannot stand: hop one more tile forward
							actor[10] = 0;
							actor[11] = 16;
							int stepX = -Util3D.sin(actor[8]) >> 12;
							int stepY = -Util3D.cos(actor[8]) >> 12;
							actor[5] = stepX * 256 / actor[11];
							actor[7] = stepY * 256 / actor[11];
							int nextX = ((actor[2] >> 8) + this.mapWidth + stepX) % this.mapWidth;
							int nextY = ((actor[4] >> 8) + this.mapHeight + stepY) % this.mapHeight;
							actor[6] = 8 * actor[11] + (this.tiles[nextX + nextY * this.mapWidth][1] - actor[3]) / actor[11];
							this.playSound(23);
						}
					}
				} else if ((actor[9] == 12 || actor[9] == 30 || actor[9] == 13) && actor[10] == actor[11]) {
					actor[9] = 0;
					actor[10] = 0;
				}
			} else {
				if (((pressed & 1048608) != 0 || actor[29] > 0 && this.tiles[(actor[2] >> 8) + (actor[4] >> 8) * this.mapWidth][4] == 0)
						&& actor[16] == -1 && actor[30] == 0) {
					int bombCount = this.countBombs(actor[0]);
					int bombX = actor[2] >> 8;
					int bombY = actor[4] >> 8;

					if (this.isWalkable(bombX, bombY, false, false)) {
						if (bombCount < actor[17]) {
							this.placeBomb(actor, bombX, bombY);
							this.queueSoundFrom(18, actor);
						}
					} else if ((pressed & 1048608) != 0 && (actor[20] & 32) != 0 && this.isWalkable(bombX, bombY, false, true)) {
						// lay a line of bombs in the facing direction
						int angle = actor[8] + 512 & 3072;
						int dirX = -Util3D.sin(angle) == 0 ? 0 : -Util3D.sin(angle) < 0 ? -1 : 1;
						int dirY = -Util3D.cos(angle) == 0 ? 0 : -Util3D.cos(angle) < 0 ? -1 : 1;

						for (; bombCount < actor[17]; bombCount++) {
							bombX += dirX;
							bombY += dirY;

							if (!this.isWalkable(bombX, bombY, false, false) || this.isLineBlocked(bombX - dirX, bombY - dirY, bombX, bombY)) {
								break;
							}

							this.placeBomb(actor, bombX, bombY);
							this.queueSoundFrom(18, actor);
						}
					}
				}

				if ((actor[20] & 16) != 0 && (held & 1048608) != 0 && actor[16] == -1) {
					actor[24]++;

					if (actor[24] <= 30) {
						int found = -1;

						for (int i = 0; i < this.bombs.length; i++) {
							int[] other = this.bombs[i];

							if (other[0] != -1) {
								if (other[2] >> 8 == actor[2] >> 8 && other[4] >> 8 == actor[4] >> 8) {
									found = i;
								}
							}
						}

						if (found == -1) {
							actor[24] = 0;
						} else if (actor[24] == 30) {
							actor[23] = found;
							this.bombs[found][1] &= ~1;
						}
					}
				} else {
					if (actor[24] >= 30 && actor[23] != -1) {
						int[] other = this.bombs[actor[23]];

						if (this.isWalkable(other[2] >> 8, other[4] >> 8, false, true)) {
							int angle = (actor[8] + 512) & 3072;
							other[2] = (other[2] >> 8) * 256 + 128; other[4] = (other[4] >> 8) * 256 + 128;
							other[5] = -((Util3D.sin(angle) * 128) >> 12);
							other[7] = -((Util3D.cos(angle) * 128) >> 12);
							other[9] = 21;
							other[1] |= 1;
							this.playSound(39);
						} else {
							this.resetActor(other);
						}
					}

					actor[23] = -1;
					actor[24] = 0;
				}

				if (actor[9] == 1) {actor[9] = 0;}

				for (int i = 0; i < GameState.directionKeys.length && actor[9] == 0; i++) {
					if ((held & GameState.directionKeys[i]) != 0) {
						// turn towards the pressed direction by at most a quarter turn
						int turn = (i * 1024 - actor[8] + 2048) & 4095;
						turn -= 2048;
						turn = Math.min(Math.max(turn, -512), 512);
						actor[8] += turn;
						actor[8] &= 4095;

						actor[9] = 1;

						if (actor[8] != i * 1024) {
							actor[1] |= 64;
							break;
						}

						int distance = actor[19];

						if (actor[27] > 0) {
							distance = 120;
						} else if (actor[28] > 0) {
							distance = 12;
						}

						int stepX = GameState.directions[i][0];
						int stepY = GameState.directions[i][1];
						int newX = actor[2] + stepX * distance;
						int newY = actor[4] + stepY * distance;
						int tileX = newX >> 8;
						int tileY = newY >> 8;
						int offsetX = (newX & 0xFF) - 128;
						int offsetY = (newY & 0xFF) - 128;
						int signX = offsetX == 0 ? 0 : offsetX < 0 ? -1 : 1;
						int signY = offsetY == 0 ? 0 : offsetY < 0 ? -1 : 1;

						if (this.canMove(actor, tileX, tileY, tileX + stepX, tileY + stepY, false)) {
							// keep the actor centred across the direction of travel
							if (stepY != 0) {
								int min = Math.min(Math.abs(offsetX), distance);
								newY -= stepY * min;
								newX -= signX * min;
							} else {
								int min = Math.min(Math.abs(offsetY), distance);
								newX -= stepX * min;
								newY -= signY * min;
							}
						} else if (stepX != 0 && signX == stepX) {
							newX -= stepX * Math.min(distance, Math.abs(offsetX));
						} else if (stepY != 0 && signY == stepY) {
							newY -= stepY * Math.min(distance, Math.abs(offsetY));
						}

						actor[2] = newX;
						actor[4] = newY;
						actor[3] = this.sampleHeight(newX, newY);

						if ((pressed & GameState.directionKeys[i]) != 0) {
							int fromX = newX >> 8;
							int fromY = newY >> 8;
							int toX = (newX + stepX * 129) >> 8;
							int toY = (newY + stepY * 129) >> 8;

							if (this.isWalkable(toX, toY, (actor[20] & 2) != 0, (actor[20] & 1) != 0) && this.isLineBlocked(fromX, fromY, toX, toY)) {
								int fromHeight = this.tiles[fromX + fromY * this.mapWidth][1];
								int toHeight = this.tiles[toX + toY * this.mapWidth][1];

								if (toHeight < fromHeight + 384) {
									this.queueSoundFrom(toHeight < fromHeight ? 23 : 22, actor);
									actor[9] = 10;
									actor[10] = 0;
									actor[11] = 16;
									actor[5] = ((toX * 256) + 128 - newX) / actor[11];
									actor[7] = ((toY * 256) + 128 - newY) / actor[11];
									actor[6] = 8 * actor[11] + (toHeight - fromHeight) / actor[11];
								}
							}
						}

						if ((actor[20] & 8) != 0) {
							int pushX = (newX + stepX * 129) >> 8;
							int pushY = (newY + stepY * 129) >> 8;

							for (int i2 = 0; i2 < this.bombs.length; i2++) {
								int[] pushed = this.bombs[i2];

								if (pushed[0] != -1 && pushed[9] != 20 && (pushed[1] & 1) != 0) {
									if (pushed[2] >> 8 == pushX && pushed[4] >> 8 == pushY) {
										if (Math.abs(pushed[3] - actor[3]) < 256) {
											if (this.isWalkable(pushX * 2 - (newX >> 8), pushY * 2 - (newY >> 8), false, false)) {
												pushed[2] = pushX * 256 + 128; pushed[4] = pushY * 256 + 128;
												pushed[5] = (pushX - (newX >> 8)) * 64;
												pushed[7] = (pushY - (newY >> 8)) * 64;
												pushed[9] = 20;
											}
										}
									}
								}
							}
						}

						int[] tile = this.tiles[(newX >> 8) + (newY >> 8) * this.mapWidth];

						if (tile[0] == 3) {
							this.applyUpgrade(actor, tile[3]);
							tile[0] = 0;
							tile[3] = -1;
							this.stageFlags |= 4;
							this.queueSoundFrom(17, actor);
						}
					}
				}
			}

			if ((pressed & 2097152) != 0 || (pressed & 4194304) != 0) {
				if ((actor[9] == 0 || actor[9] == 1 || actor[9] == 10)) {
					if (actor[16] != -1 && actor[9] != 10) {
						int[] other = this.bombs[actor[16]];

						int angle = actor[8] + 512 & 3072;
						other[2] = (other[2] >> 8) * 256 + 128; other[4] = (other[4] >> 8) * 256 + 128;
						other[3] += 384;
						other[5] = -((Util3D.sin(angle) * 64) >> 12);
						other[7] = -((Util3D.cos(angle) * 64) >> 12);
						other[6] = 128;
						other[9] = 10;
						other[1] |= 1;

						actor[9] = 13;
						actor[10] = 0;
						actor[11] = 7;
						actor[16] = -1;

						this.playSound(23);
					} else {
						int slidingIndex = -1;
						int liftIndex = -1;
						int oldestIndex = -1;

						for (int i = 0; i < this.bombs.length; i++) {
							int[] other = this.bombs[i];

							if (other[0] != -1) {
								if ((actor[20] & 4) != 0 && (other[1] & 1) != 0) {
									if (other[2] >> 8 == actor[2] >> 8 && other[4] >> 8 == actor[4] >> 8) {
										if (Math.abs(other[3] - actor[3]) <= 256) {
											liftIndex = i;
										}
									}
								}

								if (other[0] == 1 && (other[1] & 1) != 0 && (other[1] & 8) == 0 && other[13] == actor[0]) {
									if (oldestIndex == -1 || other[10] > this.bombs[oldestIndex][10]) {
										oldestIndex = i;
									}
								}

								if (other[9] == 20 && other[13] == actor[0]) {
									slidingIndex = i;
								}
							}
						}

						if (slidingIndex != -1) {
							int[] other = this.bombs[slidingIndex];
							other[9] = 0;
							other[2] = (other[2] >> 8) * 256 + 128; other[4] = (other[4] >> 8) * 256 + 128;
							other[3] = this.sampleHeight(other[2], other[4]);
							this.playSound(18);
						} else if (liftIndex != -1 && actor[9] != 10) {
							actor[9] = 30;
							actor[10] = 0;
							actor[11] = 7;
							actor[16] = liftIndex;

							this.bombs[actor[16]][1] &= ~1;

							this.playSound(22);
						} else if (oldestIndex != -1) {
							this.detonateBomb(this.bombs[oldestIndex]);
						}
					}
				}
			}

			// carried objects follow the actor
			if (actor[16] != -1) {
				int[] other = this.bombs[actor[16]];

				other[2] = actor[2]; other[3] = actor[3]; other[4] = actor[4];
			}

			if (actor[23] != -1) {
				int[] other = this.bombs[actor[23]];

				other[2] = actor[2]; other[3] = actor[3]; other[4] = actor[4];
			}

			if (actor[9] == 2) {
				if (actor[10] >= actor[11]) {
					if (this.gameMode == 1) {
						// scatter the lost power-ups over free tiles
						final int[] lostUpgrades = new int[69];
						int upgradeCount = 0;

						if ((actor[20] & 1) != 0) {lostUpgrades[upgradeCount++] = 8;}
						if ((actor[20] & 2) != 0) {lostUpgrades[upgradeCount++] = 9;}
						if ((actor[20] & 4) != 0) {lostUpgrades[upgradeCount++] = 10;}
						if ((actor[20] & 8) != 0) {lostUpgrades[upgradeCount++] = 11;}
						if ((actor[20] & 16) != 0) {lostUpgrades[upgradeCount++] = 12;}
						if ((actor[20] & 32) != 0) {lostUpgrades[upgradeCount++] = 13;}

						for (int i = 1; i < actor[17]; i++) {lostUpgrades[upgradeCount++] = 0;}
						for (int i = 24; i < actor[19]; i += 2) {lostUpgrades[upgradeCount++] = 2;}

						if (actor[18] != 10) {
							for (int i = 3; i < actor[18]; i++) {lostUpgrades[upgradeCount++] = 1;}
						} else {
							lostUpgrades[upgradeCount++] = 20;
						}

						switch (actor[21]) {
						case 1:
							lostUpgrades[upgradeCount++] = 16;
							break;

						case 2:
							lostUpgrades[upgradeCount++] = 17;
							break;

						case 3:
							lostUpgrades[upgradeCount++] = 18;
							break;

						case 4:
							lostUpgrades[upgradeCount++] = 19;
							break;

						default:
							break;
						}

						for (int i = 0; i < upgradeCount; i++) {
							// Up to 100 random tries for each power-up; one with no free tile
							// is dropped.
							for (int counter = 0; counter < 100; counter++) {
								int numTiles = this.mapWidth * this.mapHeight;
								int[] tile = this.tiles[randomInt(numTiles)];

								if (tile[0] == 0 || tile[0] == 2) {
									if (tile[3] == -1 && tile[4] == 0) {
										tile[0] = 3;
										tile[3] = lostUpgrades[i];
										tile[2] = 0;
										tile[5] = 0;
										break;
									}
								}
							}
						}

						this.resetActor(actor);
						this.resetPowerUps(actor);
						this.dirtyFlags |= 2;
						return;
					}

					actor[21] = 0;
					actor[20] = 0;

					if (this.lives == 0) {
						this.changeMode(65552);
						GameState.gameOver = true;
						return;
					}

					this.lives = Math.max(this.lives - 1, 0);
					this.startMode(65536, true);
				}
			}
		}
	}

	public final boolean canMove(int[] actor, int fromX, int fromY, int toX, int toY, boolean lenient) {
		if (this.isWalkable(toX, toY, (actor[20] & 2) != 0, (actor[20] & 1) != 0)) {
			if (!this.isLineBlocked(fromX, fromY, toX, toY)) {
				return true;
			} else if (lenient) {
				int toHeight = this.tiles[toX + toY * this.mapWidth][1];
				int fromHeight = this.tiles[fromX + fromY * this.mapWidth][1];

				if (toHeight < fromHeight + 384) {
					return true;
				}
			}
		}

		return false;
	}




    public final boolean isDangerAt(int x, int y, boolean imminentOnly) {
        int[][][] pools = {super.bombs, super.blasts};
        for (int listIndex = 0; listIndex < pools.length; ++listIndex) {
            for (int actorIndex = 0; actorIndex < pools[listIndex].length; ++actorIndex) {
                int[] actor;
                // Skipped entries are free slots, entries whose bit 0 is clear, and, when
                // imminentOnly is set, bombs that still have more than 45 ticks to run before
                // reaching their limit in index 11.
                if ((actor = pools[listIndex][actorIndex])[0] == -1 || (actor[1] & 1) == 0 || (imminentOnly && pools[listIndex] == super.bombs) && actor[10] < actor[11] - 45) {
                    continue;
                }
                int actorX = actor[2] >> 8;
                int actorY = actor[4] >> 8;
                if (actorX == x && y < actorY + actor[15] && y > actorY - actor[15] || actorY == y && x < actorX + actor[15] && x > actorX - actor[15]) {
                    int stepX = x - actorX == 0 ? 0 : x - actorX < 0 ? -1 : 1;
                    int stepY = y - actorY == 0 ? 0 : y - actorY < 0 ? -1 : 1;
                    for (; isWalkable(actorX, actorY, true, true) && ((super.tiles[actorX + actorY * super.mapWidth][0] != 2 && super.tiles[actorX + actorY * super.mapWidth][0] != 3) || actor[0] == 3); actorX += stepX, actorY += stepY) {
                        if (actorX == x && actorY == y) {
                            return true;
                        }
                        if (isLineBlocked(actorX, actorY, actorX + stepX, actorY + stepY)) {
                            break;
                        }
                    }
                }
            }
        }
        // Gimmicks of kinds 9 and 13 endanger their whole area; kind 10 only the cells of its
        // area that lie within one cell of the gimmick's own position.
        for (int gimmickIndex = 0; gimmickIndex < super.gimmicks.length; ++gimmickIndex) {
            int[] gimmick;
            int[] hitbox = super.spawns[(gimmick = super.gimmicks[gimmickIndex])[13]];
            switch (gimmick[0]) {
                case 9:
                case 13:
                    if (x >= hitbox[0] && x < hitbox[0] + hitbox[2] && y >= hitbox[1] && y < hitbox[1] + hitbox[3]) {
                        return true;
                    }
                    break;
                case 10:
                    if (x >= hitbox[0] && x < hitbox[0] + hitbox[2] && y >= hitbox[1] && y < hitbox[1] + hitbox[3] && Math.abs((gimmick[2] >> 8) - x) <= 1 && Math.abs((gimmick[4] >> 8) - y) <= 1) {
                        return true;
                    }
            }
        }
        for (int projectileIndex = 0; projectileIndex < super.projectiles.length; ++projectileIndex) {
            int[] projectile;
            if ((projectile = super.projectiles[projectileIndex])[0] == -1) {
                continue;
            }
            int sweepFrames;
            int startX = projectile[2] >> 8;
            int startY = projectile[4] >> 8;
            int endX = projectile[2] + projectile[5] * (sweepFrames = projectile[11] - projectile[10]) >> 8;
            int endY = projectile[4] + projectile[7] * sweepFrames >> 8;
            if (x >= Math.min(startX, endX) && x <= Math.max(startX, endX) && y >= Math.min(startY, endY) && y <= Math.max(startY, endY)) {
                return true;
            }
        }
        return false;
    }

    public final int computeMoveFlags(int[] actor) {
        int moveFlags = 0;
        int actorX = actor[2] >> 8;
        int actorY = actor[4] >> 8;
        // The bomb scan runs every tick when index 21 is 1 and otherwise on about one tick in 100.
        if (actor[21] == 1 || randomInt(100) == 0) {
            for (int bombIndex = 0; bombIndex < super.bombs.length; ++bombIndex) {
                int[] bomb;
                if ((bomb = super.bombs[bombIndex])[0] != 1 || bomb[13] != actor[0] || (bomb[1] & 1) == 0) {
                    continue;
                }
                if (isDangerAt(actorX, actorY, false)) break;
                if (actor[21] == 1 && randomInt(60) != 0) {
                    int bombX = bomb[2] >> 8;
                    int bombY = bomb[4] >> 8;
                    for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
                        int[] otherActor;
                        if ((otherActor = super.characters[actorIndex])[0] == -1 || otherActor == actor) continue;
                        int otherX = otherActor[2] >> 8;
                        int otherY = otherActor[4] >> 8;
                        if (bombX != otherX || otherY >= bombY + bomb[15] || otherY <= bombY - bomb[15]) {
                            if (bombY != otherY || otherX >= bombX + bomb[15] || otherX <= bombX - bomb[15]) continue;
                        }
                        moveFlags |= 0x200000;
                    }
                    break;
                }
                moveFlags |= 0x200000;
                break;
            }
        }
        if ((actor[20] & 4) != 0 && randomInt(20) == 0 && findBombAt(actorX, actorY) != null) {
            moveFlags |= 0x200000;
        }
        if (actor[16] != -1) {
            moveFlags |= 0x200000;
        }
        int facing = (actor[8] + 512) / 1024 & 3;
        if (actor[26] == -1) {
            int validDirections = 0;
            int safeDirections = 0;
            int reachableDirections = 0;
            boolean chaseOnly = randomInt(10) == 0;
            for (int direction = 0; direction < 4; ++direction) {
                int candidateOffsetX = GameState.directions[direction][0];
                int candidateOffsetY = GameState.directions[direction][1];
                int candidateX = actor[2] + (128 + actor[19] * 2) * candidateOffsetX >> 8;
                int candidateY = actor[4] + (128 + actor[19] * 2) * candidateOffsetY >> 8;
                if ((actorX != candidateX || actorY != candidateY) && !canMove(actor, actorX, actorY, candidateX, candidateY, true) || super.tiles[candidateX + candidateY * super.mapWidth][4] != 0) {
                    continue;
                }
                int[] bombHere;
                // The corridor check is used only when a bomb is on the actor's cell and
                // findBombAt finds it; its reach in index 15 limits how far the scan must go.
                if (super.tiles[actorX + actorY * super.mapWidth][6] != 0 && (bombHere = findBombAt(actorX, actorY)) != null) {
                    // follow the corridor to see whether it leads out of reach
                    int scanX = candidateX;
                    int scanY = candidateY;
                    boolean escapeRoute = false;
                    while (!escapeRoute) {
                        escapeRoute = canMove(actor, scanX, scanY, scanX - candidateOffsetY, scanY + candidateOffsetX, true) || canMove(actor, scanX, scanY, scanX + candidateOffsetY, scanY - candidateOffsetX, true) || Math.abs(scanX - actorX) + Math.abs(scanY - actorY) >= bombHere[15];
                        if (!canMove(actor, scanX, scanY, scanX + candidateOffsetX, scanY + candidateOffsetY, true)) break;
                        escapeRoute |= isLineBlocked(scanX, scanY, scanX + candidateOffsetX, scanY + candidateOffsetY);
                        scanX += candidateOffsetX;
                        scanY += candidateOffsetY;
                    }
                    if (!escapeRoute) continue;
                }
                // Three levels of preference: reachableDirections holds every reachable direction,
                // safeDirections leaves out covered cells, and valid holds the preferred ones; the
                // fallbacks below narrow the choice down in that order.
                reachableDirections |= 1 << direction;
                if (isDangerAt(candidateX, candidateY, true)) continue;
                safeDirections |= 1 << direction;
                if (super.tiles[candidateX + candidateY * super.mapWidth][0] == 3 && super.tiles[candidateX + candidateY * super.mapWidth][3] != 3 && super.tiles[candidateX + candidateY * super.mapWidth][3] != 21) {
                    validDirections |= 1 << direction;
                }
                if (canMove(actor, candidateX, candidateY, candidateX + candidateOffsetX, candidateY + candidateOffsetY, true) && super.tiles[candidateX + candidateOffsetX + (candidateY + candidateOffsetY) * super.mapWidth][0] == 3 && super.tiles[candidateX + candidateOffsetX + (candidateY + candidateOffsetY) * super.mapWidth][3] != 3 && super.tiles[candidateX + candidateOffsetX + (candidateY + candidateOffsetY) * super.mapWidth][3] != 21) {
                    validDirections |= 1 << direction;
                }
                if (!chaseOnly || (direction - facing & 3) == 2) continue;
                for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
                    int[] otherActor;
                    if ((otherActor = super.characters[actorIndex])[0] == -1 || otherActor == actor) continue;
                    if (candidateOffsetX != 0 && ((otherActor[2] >> 8) - (actor[2] >> 8) == 0 ? 0 : (otherActor[2] >> 8) - (actor[2] >> 8) < 0 ? -1 : 1) == (candidateOffsetX == 0 ? 0 : candidateOffsetX < 0 ? -1 : 1)) {
                        validDirections |= 1 << direction;
                    }
                    if (candidateOffsetY == 0 || ((otherActor[4] >> 8) - (actor[4] >> 8) == 0 ? 0 : (otherActor[4] >> 8) - (actor[4] >> 8) < 0 ? -1 : 1) != (candidateOffsetY == 0 ? 0 : candidateOffsetY < 0 ? -1 : 1))
                        continue;
                    validDirections |= 1 << direction;
                }
            }
            if (validDirections == 0) {
                validDirections = safeDirections;
            }
            if (validDirections == 0 && isDangerAt(actorX, actorY, false)) {
                validDirections = reachableDirections;
            }
            // avoid turning back unless it is the only option
            if ((validDirections & ~(1 << (facing + 2 & 3))) != 0) {
                validDirections &= ~(1 << (facing + 2 & 3));
            }
            if ((Math.abs((actor[2] & 0xFF) - 128) > actor[19] / 2 || Math.abs((actor[4] & 0xFF) - 128) > actor[19] / 2) && (validDirections & 1 << facing) != 0) {
                validDirections = 1 << facing;
            }
            int validDirectionCount = 0;
            actor[26] = 0;
            for (int direction = 0; direction < 4; ++direction) {
                if ((validDirections & 1 << direction) == 0) continue;
                ++validDirectionCount;
            }
            // pick one of the valid directions at random
            int randomSkip = randomInt(validDirectionCount) + 1;
            for (int direction = 0; direction < 4 && randomSkip > 0; ++direction) {
                if ((validDirections & 1 << direction) != 0) {
                    --randomSkip;
                }
                if (randomSkip != 0) continue;
                actor[26] |= GameState.directionKeys[direction];
            }
            moveFlags |= actor[26];
        } else {
            moveFlags |= actor[26];
            actor[26] = -1;
        }
        if (Math.abs((actor[2] & 0xFF) - 128) > 64 || Math.abs((actor[4] & 0xFF) - 128) > 64 || super.tiles[actorX + actorY * super.mapWidth][4] != 0) {
            return moveFlags;
        }
        boolean wantsBomb = randomInt(100) == 0;
        for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
            int[] otherActor;
            if ((otherActor = super.characters[actorIndex])[0] == -1 || otherActor == actor || otherActor[2] >> 8 != actorX && otherActor[4] >> 8 != actorY || Math.abs((otherActor[2] >> 8) - actorX) + Math.abs((otherActor[4] >> 8) - actorY) >= actor[18]) {
                continue;
            }
            wantsBomb |= randomInt(10) == 0;
        }
        int forwardX = actorX + GameState.directions[facing][0];
        int forwardY = actorY + GameState.directions[facing][1];
        if (isInBounds(forwardX, forwardY) && super.tiles[forwardX + forwardY * super.mapWidth][0] == 2) {
            wantsBomb |= randomInt(2) == 0;
        }
        if (!wantsBomb || isDangerAt(actorX, actorY, true)) {
            return moveFlags;
        }
        for (int direction = 0; direction < 4; ++direction) {
            int scanX = actorX;
            int scanY = actorY;
            int directionOffsetX = GameState.directions[direction][0];
            int directionOffsetY = GameState.directions[direction][1];
            while (canMove(actor, scanX, scanY, scanX + directionOffsetX, scanY + directionOffsetY, true) && !isDangerAt(scanX + directionOffsetX, scanY + directionOffsetY, false)) {
                scanX += directionOffsetX;
                scanY += directionOffsetY;
                if (canMove(actor, scanX, scanY, scanX - directionOffsetY, scanY + directionOffsetX, true) && !isDangerAt(scanX - directionOffsetY, scanY + directionOffsetX, false) || canMove(actor, scanX, scanY, scanX + directionOffsetY, scanY - directionOffsetX, true) && !isDangerAt(scanX + directionOffsetY, scanY - directionOffsetX, false) || Math.abs(scanX - actorX) + Math.abs(scanY - actorY) >= actor[18]) {
                    moveFlags |= 0x100020;
                }
            }
        }
        return moveFlags;
    }

    /**
     * Takes the first free slot in bombs; when none is free, nothing is spawned and nothing is
     * reported.
     */
    public final void placeBomb(int[] owner, int cellX, int cellY) {
        int[] bomb;
        int bombIndex = 0;
        while (bombIndex < super.bombs.length) {
            if ((bomb = super.bombs[bombIndex])[0] == -1) {
                // Kind 2 is downgraded to 0 while the owner still has a bomb out.
                bomb[0] = owner[21] == 2 && countBombs(owner[0]) != 0 ? 0 : owner[21];
                bomb[15] = bomb[0] == 2 ? 10 : owner[18];
                bomb[13] = owner[0];
                // Puts the bomb at the centre of its cell, so a cell at cellX 3 gives 3*256+128 =
                // 896.
                bomb[2] = cellX * 256 + 128;
                bomb[4] = cellY * 256 + 128;
                bomb[3] = sampleHeight(bomb[2], bomb[4]);
                if (owner[33] > 0) {
                    bomb[11] = 45;
                    return;
                }
                if (owner[34] > 0) {
                    bomb[11] = 180;
                    return;
                }
                bomb[11] = 90;
                return;
            }
            ++bombIndex;
        }
    }

    public final void updateBombs() {
        // The per-cell bomb counts in tile index 6 are rebuilt from nothing on every tick.
        for (int tileIndex = 0; tileIndex < super.tiles.length; ++tileIndex) {
            super.tiles[tileIndex][6] = 0;
        }
        for (int bombIndex = 0; bombIndex < super.bombs.length; ++bombIndex) {
            int[] bomb;
            if ((bomb = super.bombs[bombIndex])[0] == -1) continue;
            if ((bomb[1] & 1) == 0) {
                bomb[10] = 0;
                continue;
            }
            bomb[10]++;
            bomb[1] &= ~0x200;
            if (bomb[9] != 20 && bomb[9] != 21) {
                if (bomb[9] == 10) {
                    // airborne: move with wrap-around and fall until the ground is reached
                    bomb[2] = (bomb[2] + bomb[5] + super.mapWidth * 256) % (super.mapWidth * 256);
                    bomb[3] += bomb[6];
                    bomb[4] = (bomb[4] + bomb[7] + super.mapHeight * 256) % (super.mapHeight * 256);
                    int ground = sampleHeight(bomb[2], bomb[4]);
                    if (bomb[3] > ground) {
                        bomb[6] -= 32;
                    } else {
                        int cellX = bomb[2] >> 8;
                        int cellY = bomb[4] >> 8;
                        bomb[2] = cellX * 256 + 128;
                        bomb[4] = cellY * 256 + 128;
                        bomb[3] = sampleHeight(bomb[2], bomb[4]);
                        int type = bomb[0];
                        // free the slot for now so the lookup below does not find this bomb itself
                        bomb[0] = -1;
                        // A bomb that has been airborne for 900 ticks or more is removed instead
                        // of landing.
                        if (bomb[10] >= 900) {
                            spawnEffect(bomb[2], bomb[3] + 128, bomb[4], 0, 16, 0, 8);
                            resetActor(bomb);
                            continue;
                        }
                        if (isWalkable(cellX, cellY, false, false) && findBombAt(cellX, cellY) == null && (type != 4 || bomb[10] >= 300)) {
                            bomb[5] = 0;
                            bomb[7] = 0;
                            bomb[6] = 0;
                            bomb[9] = 0;
                            bomb[10] = 0;
                        } else {
                            // cannot land here, bounce on
                            if (type == 4) {
                                int direction = randomInt(4);
                                bomb[5] = GameState.directions[direction][0] * 32;
                                bomb[7] = GameState.directions[direction][1] * 32;
                            } else {
                                bomb[5] = (bomb[5] == 0 ? 0 : bomb[5] < 0 ? -1 : 1) * 32;
                                bomb[7] = (bomb[7] == 0 ? 0 : bomb[7] < 0 ? -1 : 1) * 32;
                            }
                            bomb[6] = 128;
                        }
                        bomb[0] = type;
                    }
                }
            } else {
                // sliding: check the next cell whenever a cell centre is reached
                if ((bomb[2] & 0xFF) == 128 && (bomb[4] & 0xFF) == 128) {
                    int nextX = (bomb[2] >> 8) + (bomb[5] == 0 ? 0 : bomb[5] < 0 ? -1 : 1);
                    int nextY = (bomb[4] >> 8) + (bomb[7] == 0 ? 0 : bomb[7] < 0 ? -1 : 1);
                    boolean blocked = !isWalkable(nextX, nextY, false, false);
                    if (!blocked) {
                        blocked = super.tiles[nextX + nextY * super.mapWidth][1]
                                - super.tiles[(bomb[2] >> 8) + (bomb[4] >> 8) * super.mapWidth][1] > 128;
                    }
                    for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
                        int[] other = super.characters[actorIndex];
                        blocked |= other[0] != -1 && other[2] >> 8 == nextX && other[4] >> 8 == nextY;
                    }
                    for (int enemyIndex = 0; enemyIndex < super.enemies.length; ++enemyIndex) {
                        int[] other = super.enemies[enemyIndex];
                        blocked |= other[0] != -1 && other[2] >> 8 == nextX && other[4] >> 8 == nextY;
                    }
                    int[] bombAhead;
                    if ((bombAhead = findBombAt(nextX, nextY)) != null) {
                        blocked = true;
                    }
                    if (blocked) {
                        // State 21 bombs are removed when they hit something; other bombs stop, or
                        // bounce back for kind 4.
                        if (bomb[9] == 21) {
                            detonateBomb(bomb);
                            continue;
                        }
                        if (bomb[0] == 4) {
                            if (bombAhead != null && bombAhead[9] == 0 && bombAhead[0] == 4) {
                                // pass the motion on to the resting bomb ahead
                                bombAhead[5] = bomb[5];
                                bombAhead[7] = bomb[7];
                                bombAhead[9] = 20;
                                bomb[5] = 0;
                                bomb[7] = 0;
                                bomb[9] = 0;
                                bomb[3] = sampleHeight(bomb[2], bomb[4]);
                            } else {
                                bomb[5] = -bomb[5];
                                bomb[7] = -bomb[7];
                            }
                        } else {
                            bomb[5] = 0;
                            bomb[7] = 0;
                            bomb[9] = 0;
                            bomb[3] = sampleHeight(bomb[2], bomb[4]);
                        }
                        bomb[6] = 0;
                    }
                }
                bomb[2] = (bomb[2] + bomb[5] + super.mapWidth * 256) % (super.mapWidth * 256);
                bomb[3] += bomb[6];
                bomb[4] = (bomb[4] + bomb[7] + super.mapHeight * 256) % (super.mapHeight * 256);
                int ground = sampleHeight(bomb[2], bomb[4]);
                // Within 64 of the ground the bomb snaps onto it instead of falling further.
                if (bomb[3] > ground + 64) {
                    bomb[6] -= 16;
                } else {
                    bomb[3] = ground;
                    bomb[6] = 0;
                }
            }
            // The lifetime limit does not apply to airborne bombs, to kind 1, or to bombs whose
            // flag 8 is set.
            if (bomb[10] >= bomb[11] && bomb[9] != 10 && bomb[0] != 1 && (bomb[1] & 8) == 0) {
                detonateBomb(bomb);
            } else {
                super.tiles[(bomb[2] >> 8) + (bomb[4] >> 8) * super.mapWidth][6]++;
            }
        }
    }

    public final void updateBlasts() {
        for (int tileIndex = 0; tileIndex < super.mapWidth * super.mapHeight; ++tileIndex) {
            super.tiles[tileIndex][4] = 0;
        }
        for (int blastIndex = 0; blastIndex < super.blasts.length; ++blastIndex) {
            int[] blast;
            if ((blast = super.blasts[blastIndex])[0] == -1) continue;
            if (++blast[10] < 30) {
                int rayLength = Math.min(blast[10], blast[15]);
                boolean damaging = !(blast[10] >= 15 && blast[10] > blast[15]);
                for (int direction = 0; direction < 4; ++direction) {
                    int cellX = blast[2] >> 8;
                    int cellY = blast[4] >> 8;
                    int traveled = 0;
                    while (traveled < rayLength && isWalkable(cellX, cellY, true, true)) {
                        int intensity;
                        int[] tile = super.tiles[cellX + cellY * super.mapWidth];
                        if (tile[4] < 15 && (intensity = 30 - blast[10] + (traveled - rayLength)) >= 15 && randomInt(10) == 0) {
                            spawnEffect(cellX * 256 + randomInt(256), tile[1] + randomInt(256), cellY * 256 + randomInt(256), randomInt(64) - 32, randomInt(64) + 128, randomInt(64) - 32, 1);
                        }
                        intensity = 30 - blast[10] + (traveled - rayLength);
                        if (tile[0] == 2 || tile[0] == 3) {
                            if (damaging) {
                                if (tile[0] == 2 && tile[5] == 0) {
                                    tile[5] = 1;
                                }
                                if (tile[0] == 3 && tile[5] == 0) {
                                    spawnEffect(cellX * 256 + 128, tile[1] + 128, cellY * 256 + 128, 0, 16, 0, 8);
                                    super.stageFlags |= 1;
                                    tile[5] = 1;
                                }
                            }
                            if (blast[0] != 3) break;
                        }
                        if (intensity > tile[4]) {
                            tile[4] = intensity;
                        }
                        int nextX = cellX + GameState.directions[direction][0];
                        int nextY = cellY + GameState.directions[direction][1];
                        if (isLineBlocked(cellX, cellY, nextX, nextY)) {
                            break;
                        }
                        cellX = nextX;
                        cellY = nextY;
                        ++traveled;
                    }
                }
                continue;
            }
            resetActor(blast);
        }
        for (int bombIndex = 0; bombIndex < super.bombs.length; ++bombIndex) {
            int[] bomb;
            int[] tile;
            // Bombs within 256 above the ground of a deadly cell are removed; higher ones survive.
            if ((bomb = super.bombs[bombIndex])[0] == -1 || (tile = super.tiles[(bomb[2] >> 8) + (bomb[4] >> 8) * super.mapWidth])[4] < 15 || bomb[3] >= tile[1] + 256) {
                continue;
            }
            detonateBomb(bomb);
        }
        for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
            int[] actor;
            int[] tile;
            if ((actor = super.characters[actorIndex])[0] == -1 || (tile = super.tiles[(actor[2] >> 8) + (actor[4] >> 8) * super.mapWidth])[4] < 15) {
                continue;
            }
            hitCharacter(actor);
        }
        for (int enemyIndex = 0; enemyIndex < super.enemies.length; ++enemyIndex) {
            int[] enemy;
            if ((enemy = super.enemies[enemyIndex])[0] == -1) continue;
            int enemyX = enemy[2] >> 8;
            int enemyY = enemy[4] >> 8;
            int[] tile = super.tiles[enemyX + enemyY * super.mapWidth];
            if (tile[4] < 15 || enemy[3] >= tile[1] + 256) continue;
            // find the blast whose ray reaches this enemy
            for (int blastIndex = 0; blastIndex < super.blasts.length; ++blastIndex) {
                int[] blast;
                if ((blast = super.blasts[blastIndex])[0] == -1) continue;
                int blastX = blast[2] >> 8;
                int blastY = blast[4] >> 8;
                if (blastX != enemyX && blastY != enemyY) continue;
                int rayLength = Math.min(blast[10], blast[15]);
                int distance = Math.abs(blastX - enemyX) + Math.abs(blastY - enemyY);
                // An enemy is skipped only when it is beyond the ray and the intensity term is
                // below 30.
                if (distance >= rayLength && 30 - blast[10] + (distance - rayLength) < 30) continue;
                applyHit(enemy, blast);
                break;
            }
        }
    }

    public final void loadEnemyResources(int kind) throws Exception {
        try {
            // Kinds below 20 first load their own resource 90 + kind; kinds 20 and 21 also
            // load one of those lower kinds first.
            if (kind < 20) {
                loadActorResources(90 + kind);
            }
            switch (kind) {
                case 20:
                    loadEnemyResources(0);
                    loadModelSlot(0);
                    loadModelSlot(8);
                    loadActorResources(61);
                    break;
                case 21:
                    loadEnemyResources(18);
                    loadModelSlot(1);
                    break;
                case 22:
                    loadModelSlot(2);
                    loadModelSlot(4);
                    loadModelSlot(3);
                    loadActorResources(65);
                    loadActorResources(66);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // loading failures are ignored
        }
    }


    private static String storedText;
    private static byte[] storedData;

    public final void updateBehavior(int[] actor) {
        if (actor[0] == -1) {
            return;
        }
        if (actor[12] > 0) {
            actor[12]--;
        }
        // A damaging actor hurts the player on contact.
        if (actor[9] != 2 && (actor[1] & 0x10) != 0 && actor[2] > super.player[2] - 128 && actor[2] < super.player[2] + 128
                && actor[3] > super.player[3] - 128 && actor[3] < super.player[3] + 128 && actor[4] > super.player[4] - 128
                && actor[4] < super.player[4] + 128) {
            hitCharacter(super.player);
        }
        if (super.pauseTimer > 0 && actor[9] != 2) {
            return;
        }
        actor[10]++;
        boolean canPass = (actor[1] & 4) != 0;

        // --- Wandering: pick a heading at tile centres and walk one step along it ---
        if ((actor[9] == 0 || actor[9] == 1) && (actor[1] & 0x100) != 0) {
            int heading = actor[8];
            if ((actor[2] & 0xff) == 128 && (actor[4] & 0xff) == 128) {
                if (((actor[1] & 0x80) != 0 ? (actor[2] & 0x100) == 0 && (actor[4] & 0x100) == 0 : randomInt(2) == 0)
                        && ((heading = randomInt(4) * 1024) - actor[8] & 0xfff) == 2048) {
                    heading = actor[8];
                }
                // Path search: flood-fill distances from the player's tile and step toward
                // the neighbour closest to the player.
                if ((super.stageFlags & 8) != 0) {
                    boolean hasExit = false;
                    for (int dir = 0; dir < 4; dir++) {
                        int nextX = (actor[2] >> 8) + GameState.directions[dir][0];
                        int nextZ = (actor[4] >> 8) + GameState.directions[dir][1];
                        if (isWalkable(nextX, nextZ, canPass, false) && !isLineBlocked(actor[2] >> 8, actor[4] >> 8, nextX, nextZ)) {
                            hasExit = true;
                        }
                    }
                    if (hasExit) {
                        int[] distance = new int[super.mapWidth * super.mapHeight];
                        distance[(super.player[2] >> 8) + (super.player[4] >> 8) * super.mapWidth] = super.mapWidth
                                + super.mapHeight;
                        for (int level = super.mapWidth + super.mapHeight; level > 1; level--) {
                            for (int row = 0; row < super.mapHeight; row++) {
                                for (int col = 0; col < super.mapWidth; col++) {
                                    if (distance[col + row * super.mapWidth] == level) {
                                        for (int dir = 0; dir < 4; dir++) {
                                            int nextX = col + GameState.directions[dir][0];
                                            int nextZ = row + GameState.directions[dir][1];
                                            if (isWalkable(nextX, nextZ, canPass, false) && !isLineBlocked(col, row, nextX, nextZ)
                                                    && distance[nextX + nextZ * super.mapWidth] == 0) {
                                                distance[nextX + nextZ * super.mapWidth] = level - 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        int bestDistance = 0;
                        for (int dir = 0; dir < 4; dir++) {
                            int nextX = (actor[2] >> 8) + GameState.directions[dir][0];
                            int nextZ = (actor[4] >> 8) + GameState.directions[dir][1];
                            if (isInBounds(nextX, nextZ) && distance[nextX + nextZ * super.mapWidth] > bestDistance) {
                                heading = dir * 1024;
                                bestDistance = distance[nextX + nextZ * super.mapWidth];
                            }
                        }
                    }
                }
            }
            for (int tryDir = 0; tryDir < 2; tryDir++) {
                int dirIndex = heading * 4 >> 12;
                int stepX = GameState.directions[dirIndex][0];
                int stepZ = GameState.directions[dirIndex][1];
                int aheadX = actor[2] + stepX * 129 >> 8;
                int aheadZ = actor[4] + stepZ * 129 >> 8;
                if (!isWalkable(aheadX, aheadZ, canPass, false) || isLineBlocked(actor[2] >> 8, actor[4] >> 8, aheadX, aheadZ)) {
                    // Blocked: turn to another direction and try once more.
                    if ((actor[2] & 0xff) != 128) {
                        heading = randomInt(2) * 2048 + 1024;
                    } else if ((actor[4] & 0xff) != 128) {
                        heading = randomInt(2) * 2048;
                    } else {
                        heading = heading + (randomInt(3) + 1) * 1024 & 0xfff;
                    }
                } else {
                    int speed = 8;
                    switch (actor[0]) {
                        case 13:
                            speed = 4;
                            break;
                        case 16:
                            speed = 16;
                            break;
                        case 17:
                            speed = 32;
                            break;
                        case 18:
                            speed = 32;
                            break;
                        case 20:
                            speed = 16;
                            break;
                        case 21:
                            speed = 8 * ((actor[1] & 0x1000) != 0 ? 4 : 2);
                            break;
                        default:
                            break;
                    }
                    actor[8] = heading;
                    actor[2] += stepX * speed;
                    actor[4] += stepZ * speed;
                    break;
                }
            }
            actor[9] = 1;
        }

        // centered: exactly on a tile centre; centeredEven: also on an even tile column and row.
        boolean centered = (actor[2] & 0xff) == 128 && (actor[4] & 0xff) == 128;
        boolean centeredEven = centered && (actor[2] >> 8 & 1) == 0 && (actor[4] >> 8 & 1) == 0;
        switch (actor[0]) {
            case 2:
            case 14:
                // This is a melee strike. At frame 15 it hits the single tile in front of the
                // actor: the player (if within 256 in height) and any bomb there.
                if (actor[9] == 1 && centered && randomInt(5) == 0) {
                    actor[9] = 3;
                    actor[10] = 0;
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        int targetX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12);
                        int targetZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12);
                        spawnEffect(targetX * 256 + 128, actor[3] + 128, targetZ * 256 + 128, 0, 0, 0, 8);
                        queueSoundFrom(25, actor);
                        if (super.player[2] >> 8 == targetX && super.player[4] >> 8 == targetZ
                                && Math.abs(super.player[3] - actor[3]) < 256) {
                            hitCharacter(super.player);
                        }
                        int[] hit;
                        if ((hit = findBombAt(targetX, targetZ)) != null) {
                            detonateBomb(hit);
                        }
                    }
                    if (actor[10] == 60) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 4:
            case 7:
            case 13:
                // The actor scans up to 5 tiles (3 for kind 13) in each cardinal direction,
                // looking for a bomb. Scanning stops at the first wall or unwalkable tile.
                // The last direction that qualifies sets the heading.
                if (actor[9] == 1 && centered) {
                    for (int angle = 0; angle < 4096; angle += 1024) {
                        int tileX = actor[2] >> 8;
                        int tileZ = actor[4] >> 8;
                        int stepX = -Util3D.sin(angle) >> 12;
                        int stepZ = -Util3D.cos(angle) >> 12;
                        int steps = 0;
                        while (steps < (actor[0] == 13 ? 3 : 5)) {
                            tileX += stepX;
                            tileZ += stepZ;
                            if (!isWalkable(tileX, tileZ, canPass, true) || isLineBlocked(tileX - stepX, tileZ - stepZ, tileX, tileZ)) {
                                break;
                            }
                            int[] target;
                            if ((target = findBombAt(tileX, tileZ)) == null) {
                                steps++;
                                continue;
                            }
                            if (actor[0] == 4) {
                                // Kind 4 skips a target that has flag 8, and skips all targets
                                // once countBombs equals player[17]. It also skips a target that
                                // has a wall on one side.
                                if ((target[1] & 8) != 0 || countBombs(super.player[0]) == super.player[17]) {
                                    break;
                                }
                                boolean walled = false;
                                for (int dir = 0; dir < 4; dir++) {
                                    int nextX = tileX + GameState.directions[dir][0];
                                    int nextZ = tileZ + GameState.directions[dir][1];
                                    if (isWalkable(nextX, nextZ, true, true) && isLineBlocked(tileX, tileZ, nextX, nextZ)) {
                                        walled = true;
                                    }
                                }
                                if (walled) {
                                    break;
                                }
                            }
                            // When the player's bomb count has reached player[17], kind 13 only acts if
                            // it is the only actor of its kind. Two or more entries with this kind
                            // stop it.
                            if (actor[0] == 13 && countBombs(super.player[0]) == super.player[17]) {
                                int count = 0;
                                for (int k = 0; k < super.enemies.length; k++) {
                                    if (super.enemies[k][0] == actor[0]) {
                                        count++;
                                    }
                                }
                                if (count >= 2) {
                                    break;
                                }
                            }
                            actor[8] = angle;
                            actor[9] = 3;
                            actor[10] = 0;
                            actor[11] = steps * (actor[0] == 13 ? 16 : 8);
                            break;
                        }
                    }
                }
                if (actor[9] == 3) {
                    if (actor[10] < actor[11]) {
                        int speed = actor[0] == 13 ? 16 : 32;
                        actor[2] += -Util3D.sin(actor[8]) * speed >> 12;
                        actor[4] += -Util3D.cos(actor[8]) * speed >> 12;
                        actor[1] |= 0x800;
                    }
                    if (actor[10] == actor[11]) {
                        actor[1] &= ~0x800;
                        actor[16] = -1;
                        int frontX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12);
                        int frontZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12);
                        for (int k = 0; k < super.bombs.length; k++) {
                            int[] other;
                            if ((other = super.bombs[k])[0] != -1 && (other[1] & 1) != 0 && other[2] >> 8 == frontX
                                    && other[4] >> 8 == frontZ && Math.abs(other[3] - sampleHeight(other[2], other[4])) <= 128) {
                                other[1] &= ~3;
                                actor[16] = k;
                                break;
                            }
                        }
                    }
                    if (actor[10] == actor[11] + 15 && actor[16] != -1) {
                        int[] other;
                        if ((other = super.bombs[actor[16]])[0] != -1) {
                            switch (actor[0]) {
                                case 4:
                                    spawnEffect(other[2], other[3] + 128, other[4], 0, 0, 0, 9);
                                    other[1] |= 0xb;
                                    queueSoundFrom(41, actor);
                                    break;
                                case 7:
                                    resetActor(other);
                                    queueSoundFrom(41, actor);
                                    break;
                                case 13:
                                    other[2] = actor[2];
                                    other[3] = actor[3];
                                    other[4] = actor[4];
                                    other[5] = -Util3D.sin(actor[8]) * 64 >> 12;
                                    other[7] = -Util3D.cos(actor[8]) * 64 >> 12;
                                    other[6] = 256;
                                    other[9] = 10;
                                    other[1] |= 3;
                                    queueSoundFrom(23, actor);
                                    break;
                                default:
                                    break;
                            }
                        }
                        actor[16] = -1;
                    }
                    if (actor[10] == actor[11] + 60) {
                        actor[9] = 0;
                        actor[10] = 0;
                    }
                }
                break;
            case 5:
                if (actor[9] == 1 && centered && randomInt(5) == 0) {
                    actor[9] = 3;
                    actor[10] = 0;
                    actor[11] = 90;
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        queueSoundFrom(29, actor);
                    }
                    if (actor[10] >= 15 && actor[10] < 75) {
                        int reach = (actor[10] - 15) * 1024 / 60 + 128;
                        int dirX = -Util3D.sin(actor[8]) >> 12;
                        int dirZ = -Util3D.cos(actor[8]) >> 12;
                        int pointX = actor[2] + reach * dirX;
                        int pointZ = actor[4] + reach * dirZ;
                        int ground = sampleHeight(pointX, pointZ);
                        int side = ((actor[10] & 1) * 2 - 1) * 64;
                        spawnEffect(pointX - side * dirZ, ground, pointZ + side * dirX, randomInt(64) - 32, randomInt(128) + 128,
                                randomInt(64) - 32, 1);
                        spawnEffect(pointX - side * dirZ, ground, pointZ + side * dirX, 0, 64, 0, 11);
                        int tileX = pointX >> 8;
                        int tileZ = pointZ >> 8;
                        if (super.player[2] >> 8 == tileX && super.player[4] >> 8 == tileZ
                                && Math.abs(super.player[3] - ground) < 256) {
                            hitCharacter(super.player);
                        }
                        int[] hit;
                        if ((hit = findBombAt(tileX, tileZ)) != null && Math.abs(hit[3] - ground) < 256) {
                            detonateBomb(hit);
                        }
                    }
                    if (actor[10] == actor[11]) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 8:
                if (actor[9] == 1 && centered) {
                    if (randomInt(10) == 0) {
                        actor[9] = 3;
                        actor[10] = 0;
                    }
                    for (int dir = 0; dir < 4; dir++) {
                        int nextX = (actor[2] >> 8) + GameState.directions[dir][0];
                        int nextZ = (actor[4] >> 8) + GameState.directions[dir][1];
                        // The actor turns toward a bomb that sits two tiles away behind a
                        // blocked tile. This overrides the random start above.
                        if (!isWalkable(nextX, nextZ, false, true)
                                && findBombAt(nextX + GameState.directions[dir][0], nextZ + GameState.directions[dir][1]) != null) {
                            actor[8] = dir * 1024;
                            actor[9] = 3;
                            actor[10] = 0;
                        }
                    }
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        queueSoundFrom(37, actor);
                    }
                    if (actor[10] >= 15 && actor[10] < 45) {
                        int dirX = -Util3D.sin(actor[8]) >> 12;
                        int dirZ = -Util3D.cos(actor[8]) >> 12;
                        spawnEffect(actor[2] + dirX * 64, actor[3] + 64, actor[4] + dirZ * 64, randomInt(16) - 8 + dirX * 64,
                                randomInt(16) - 64, randomInt(16) - 8 + dirZ * 64, 6);
                    }
                    if (actor[10] >= 22 && actor[10] < 45) {
                        for (int reach = 1; reach < 3; reach++) {
                            int tileX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12) * reach;
                            int tileZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12) * reach;
                            if (super.player[2] >> 8 == tileX && super.player[4] >> 8 == tileZ
                                    && Math.abs(super.player[3] - actor[3]) < 256) {
                                hitCharacter(super.player);
                            }
                            int[] hit;
                            if ((hit = findBombAt(tileX, tileZ)) != null && Math.abs(hit[3] - actor[3]) < 256) {
                                detonateBomb(hit);
                            }
                        }
                    }
                    if (actor[10] == 60) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 9:
            case 10:
                if (actor[9] == 1 && centered) {
                    for (int angle = 0; angle < 4096; angle += 1024) {
                        int tileX = actor[2] >> 8;
                        int tileZ = actor[4] >> 8;
                        int stepX = -Util3D.sin(angle) >> 12;
                        int stepZ = -Util3D.cos(angle) >> 12;
                        int steps = 0;
                        while (steps < 6) {
                            tileX += stepX;
                            tileZ += stepZ;
                            if (actor[0] == 9
                                    ? !isWalkable(tileX, tileZ, canPass, false) || isLineBlocked(tileX - stepX, tileZ - stepZ, tileX, tileZ)
                                    : !isWalkable(tileX, tileZ, canPass, true)) {
                                break;
                            }
                            if (super.player[2] >> 8 != tileX || super.player[4] >> 8 != tileZ) {
                                steps++;
                                continue;
                            }
                            actor[8] = angle;
                            if (actor[0] == 9) {
                                actor[9] = 3;
                                actor[11] = (steps + 1) * 8;
                            } else {
                                actor[9] = 11;
                            }
                            actor[10] = 0;
                            break;
                        }
                    }
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        queueSoundFrom(35, actor);
                    }
                    if (actor[10] >= 15 && actor[10] < actor[11] + 15) {
                        actor[2] += -Util3D.sin(actor[8]) * 32 >> 12;
                        actor[4] += -Util3D.cos(actor[8]) * 32 >> 12;
                        actor[1] |= 0x800;
                        if (findBombAt(actor[2] + (-Util3D.sin(actor[8]) * 128 >> 12) >> 8,
                                actor[4] + (-Util3D.cos(actor[8]) * 128 >> 12) >> 8) != null) {
                            // If a bomb is ahead, the timer jumps to the end of the
                            // charge, which stops it early.
                            actor[10] = actor[11] + 15;
                        }
                    }
                    if (actor[10] == actor[11] + 15) {
                        actor[1] &= ~0x800;
                    }
                    if (actor[10] == actor[11] + 30) {
                        actor[9] = 0;
                        actor[10] = 0;
                    }
                }
                break;
            case 11:
                if (actor[9] == 1 && centered && randomInt(5) == 0) {
                    actor[9] = 11;
                    actor[10] = 0;
                }
                break;
            case 15:
                if (actor[9] == 1 && centered && randomInt(4) == 0) {
                    int angle = randomInt(4) * 1024;
                    if (isWalkable((actor[2] >> 8) + (-Util3D.sin(angle) >> 12) * 4, (actor[4] >> 8) + (-Util3D.cos(angle) >> 12) * 4,
                            false, false)) {
                        actor[8] = angle;
                        actor[9] = 10;
                        actor[10] = 0;
                    }
                }
                if (actor[9] == 10) {
                    if (actor[10] == 15) {
                        int landX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12) * 4;
                        int landZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12) * 4;
                        // The flight lasts 33 frames (15 to 47). The horizontal speed covers the
                        // distance in the first 32 of them. The upward speed starts at 64 plus
                        // height difference/32, and gravity takes off 4 per frame. Over 33 frames
                        // the 64 cancels the gravity loss (64·33 − 4·(32·33/2) = 0), and the height
                        // term adds the difference.
                        actor[5] = (landX - (actor[2] >> 8)) * 256 / 32;
                        actor[6] = 64 + (super.tiles[landX + landZ * super.mapWidth][1] - actor[3]) / 32;
                        actor[7] = (landZ - (actor[4] >> 8)) * 256 / 32;
                        queueSoundFrom(22, actor);
                    }
                    if (actor[10] >= 15 && actor[10] < 47) {
                        actor[2] += actor[5];
                        actor[4] += actor[7];
                    }
                    if (actor[10] >= 15 && actor[10] <= 47) {
                        actor[3] += actor[6];
                        actor[6] -= 4;
                    }
                    if (actor[10] == 90) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 16:
            case 17:
                if (actor[9] == 1) {
                    actor[1] |= 0x800;
                } else {
                    actor[1] &= ~0x800;
                }
                if (actor[9] == 1 && centered) {
                    if (randomInt((actor[1] & 1) != 0 ? 20 : 5) == 0) {
                        actor[9] = (actor[1] & 1) != 0 ? 3 : 4;
                        actor[10] = 0;
                    } else if (actor[0] == 17 && (actor[1] & 1) != 0 && randomInt(5) == 0) {
                        actor[9] = 11;
                        actor[10] = 0;
                    }
                }
                if (actor[9] != 3 && actor[9] != 4) {
                    break;
                }
                if (actor[10] == 15) {
                    queueSoundFrom(42, actor);
                }
                if (actor[10] == (actor[9] == 3 ? 45 : 15)) {
                    actor[1] ^= 1;
                }
                if (actor[10] == 30) {
                    actor[1] ^= 0x10;
                }
                if (actor[10] == 60) {
                    actor[9] = 1;
                    actor[10] = 0;
                }
                break;
            case 18:
                if (actor[9] == 1 && centered) {
                    int tileX = actor[2] >> 8;
                    int tileZ = actor[4] >> 8;
                    int frontX = tileX + (-Util3D.sin(actor[8]) >> 12);
                    int frontZ = tileZ + (-Util3D.cos(actor[8]) >> 12);
                    int[] pushed = findBombAt(frontX, frontZ);
                    // A bomb in state 0 in front of the actor is pushed one tile along,
                    // then moves at 64 units per frame in state 20.
                    if (!isLineBlocked(tileX, tileZ, frontX, frontZ) && pushed != null && pushed[9] == 0) {
                        pushed[2] = frontX * 256 + 128;
                        pushed[4] = frontZ * 256 + 128;
                        pushed[5] = (frontX - tileX) * 64;
                        pushed[7] = (frontZ - tileZ) * 64;
                        pushed[9] = 20;
                    }
                }
                if (actor[9] == 10) {
                    actor[2] += actor[5];
                    actor[3] += actor[6];
                    actor[4] += actor[7];
                    actor[6] -= 4;
                    if (actor[10] == actor[11]) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 20:
                if (actor[9] == 1 && centeredEven) {
                    int tileX = actor[2] >> 8;
                    int tileZ = actor[4] >> 8;
                    if (randomInt(5) == 0) {
                        actor[9] = 3;
                        actor[11] = 120;
                    }
                    if (randomInt(5) == 0) {
                        int activeCount = 0;
                        for (int k = 0; k < super.enemies.length; k++) {
                            if (super.enemies[k][0] != -1) {
                                activeCount++;
                            }
                        }
                        if (activeCount < 7) {
                            actor[8] = 2048;
                            actor[9] = 40;
                            actor[11] = 120;
                        }
                    }
                    // A bomb two tiles toward +Z triggers state 41. At frame 30 that bomb
                    // is destroyed.
                    if (findBombAt(tileX, tileZ + 2) != null) {
                        actor[8] = 2048;
                        actor[9] = 41;
                        actor[11] = 90;
                    }
                    int jumpX = tileX + (-Util3D.sin(actor[8]) >> 12) * 2;
                    int jumpZ = tileZ + (-Util3D.cos(actor[8]) >> 12) * 2;
                    if (isInBounds(jumpX, jumpZ) && isLineBlocked(tileX, tileZ, jumpX, jumpZ)) {
                        actor[9] = 10;
                        actor[11] = 64;
                        actor[5] = (jumpX - tileX) * 256 / 32;
                        actor[7] = (jumpZ - tileZ) * 256 / 32;
                        actor[6] = 64 + (super.tiles[jumpX + jumpZ * super.mapWidth][1] - actor[3]) / 32;
                    }
                    if (actor[9] != 1) {
                        actor[10] = 0;
                    }
                }
                if (actor[9] == 10) {
                    if (actor[10] == 10) {
                        queueSoundFrom(23, actor);
                    }
                    if (actor[10] == 42) {
                        stopSound(7);
                        spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 14);
                    }
                    if (actor[10] >= 10 && actor[10] < 42) {
                        actor[2] += actor[5];
                        actor[4] += actor[7];
                    }
                    if (actor[10] >= 10 && actor[10] <= 42) {
                        actor[3] += actor[6];
                        actor[6] -= 4;
                    }
                }
                if (actor[9] == 40 && (actor[10] == 30 || actor[10] == 37)) {
                    queueSoundFrom(23, actor);
                    for (int k = 0; k < 8; k++) {
                        int targetX = (actor[2] >> 8) + randomInt(9) - 4;
                        int targetZ = (actor[4] >> 8) + randomInt(9) - 4;
                        if (isWalkable(targetX, targetZ, false, false) && (targetX != actor[2] >> 8 || targetZ != actor[4] >> 8)) {
                            spawnProjectile(actor[2], actor[3], actor[4], (targetX * 256 + 128 - actor[2]) / 32,
                                    64 + (super.tiles[targetX + targetZ * super.mapWidth][1] - actor[3]) / 32,
                                    (targetZ * 256 + 128 - actor[4]) / 32, randomInt(4096), 12, 32);
                            break;
                        }
                    }
                }
                if (actor[9] == 41 && actor[10] == 30) {
                    queueSoundFrom(41, actor);
                    int[] below;
                    if ((below = findBombAt(actor[2] >> 8, (actor[4] >> 8) + 2)) != null) {
                        spawnEffect(below[2], below[3] + 128, below[4], 0, 0, 0, 9);
                        resetActor(below);
                    }
                }
                if (actor[9] == 3 && actor[10] == 30) {
                    queueSoundFrom(34, actor);
                    int mouthX = actor[2] + (-Util3D.sin(actor[8]) * 256 >> 12);
                    int mouthY = actor[3] + 256;
                    int mouthZ = actor[4] + (-Util3D.cos(actor[8]) * 256 >> 12);
                    for (int k = 0; k <= 4; k++) {
                        int angle = actor[8] + (k - 2) * 4096 / 16;
                        spawnProjectile(mouthX, mouthY, mouthZ, -Util3D.sin(angle) * 256 / 8 >> 12, 0,
                                -Util3D.cos(angle) * 256 / 8 >> 12, 0, 1, 64);
                    }
                    spawnEffect(mouthX, mouthY, mouthZ, 0, 0, 0, 8);
                }
                // Turn the displayed facing toward the heading in steps of 128.
                if (actor[15] != actor[8]) {
                    actor[15] = actor[15] + ((actor[15] - actor[8] & 0xfff) < 2048 ? -128 : 128) & 0xfff;
                }
                if (actor[9] != 1 && actor[9] != 2 && actor[10] == actor[11]) {
                    actor[9] = 1;
                    actor[10] = 0;
                }
                break;
            case 21:
                if (actor[9] == 1 && centeredEven) {
                    int tileX = actor[2] >> 8;
                    int tileZ = actor[4] >> 8;
                    if (randomInt(5) == 0) {
                        int activeCount = 0;
                        for (int k = 0; k < super.enemies.length; k++) {
                            if (super.enemies[k][0] != -1) {
                                activeCount++;
                            }
                        }
                        if (activeCount < 9) {
                            int dirX = -Util3D.sin(actor[8]) >> 12;
                            int dirZ = -Util3D.cos(actor[8]) >> 12;
                            int toPlayerX = super.player[2] - actor[2];
                            int toPlayerZ = super.player[4] - actor[4];
                            int across = toPlayerX * dirZ - toPlayerZ * dirX;
                            int forward;
                            if ((forward = toPlayerX * dirX + toPlayerZ * dirZ) > Math.abs(across)) {
                                actor[9] = 52;
                            } else if (across > 0) {
                                actor[9] = 53;
                            } else {
                                actor[9] = 54;
                            }
                            actor[11] = 120;
                        }
                    }
                    if (randomInt(5) == 0) {
                        actor[9] = 51;
                        actor[11] = 120;
                    }
                    if (randomInt(10) == 0) {
                        actor[9] = 50;
                        actor[11] = 120;
                    }
                    if ((actor[1] & 0x1000) != 0 && randomInt(5) == 0) {
                        int targetX = super.player[2] >> 8;
                        int targetZ = super.player[4] >> 8;
                        actor[9] = 10;
                        actor[11] = 64;
                        if (Math.abs(targetX - tileX) > Math.abs(targetZ - tileZ)) {
                            actor[8] = targetX < tileX ? 1024 : 3072;
                        } else {
                            actor[8] = targetZ < tileZ ? 0 : 2048;
                        }
                        actor[5] = (targetX - tileX) * 256 / 32;
                        actor[7] = (targetZ - tileZ) * 256 / 32;
                        actor[6] = 64 + (super.tiles[targetX + targetZ * super.mapWidth][1] - actor[3]) / 32;
                    }
                    int jumpX = tileX + (-Util3D.sin(actor[8]) >> 12) * 2;
                    int jumpZ = tileZ + (-Util3D.cos(actor[8]) >> 12) * 2;
                    if (isInBounds(jumpX, jumpZ) && isLineBlocked(tileX, tileZ, jumpX, jumpZ)) {
                        actor[9] = 10;
                        actor[11] = 64;
                        actor[5] = (jumpX - tileX) * 256 / 32;
                        actor[7] = (jumpZ - tileZ) * 256 / 32;
                        actor[6] = 64 + (super.tiles[jumpX + jumpZ * super.mapWidth][1] - actor[3]) / 32;
                    }
                    if (actor[9] != 1) {
                        actor[10] = 0;
                    }
                }
                if ((actor[9] == 52 || actor[9] == 53 || actor[9] == 54) && actor[10] == 60) {
                    int baseAngle = actor[8];
                    switch (actor[9]) {
                        case 53:
                            baseAngle += 1024;
                            break;
                        case 54:
                            baseAngle -= 1024;
                            break;
                        default:
                            break;
                    }
                    int angle = baseAngle & 0xfff;
                    for (int side = -1; side <= 1; side += 2) {
                        int dirX = -Util3D.sin(angle) >> 12;
                        int dirZ = -Util3D.cos(angle) >> 12;
                        int startX = (actor[2] >> 8) + dirX - side * dirZ;
                        int startZ = (actor[4] >> 8) + dirZ + side * dirX;
                        int endX = startX + dirX * 3;
                        int endZ = startZ + dirZ * 3;
                        int[] shot;
                        if (isWalkable(endX, endZ, false, false) && (shot = spawnActor(startX, startZ, 18)) != null) {
                            shot[8] = angle;
                            shot[9] = 10;
                            shot[11] = 32;
                            shot[5] = (endX - startX) * 256 / shot[11];
                            shot[7] = (endZ - startZ) * 256 / shot[11];
                            shot[6] = shot[11] * 2 + (super.tiles[endX + endZ * super.mapWidth][1] - shot[3]) / shot[11];
                            spawnEffect(shot[2] + dirX * 256, shot[3] + 384, shot[4] + dirZ * 256, 0, 0, 0, 9);
                            queueSoundFrom(23, actor);
                        }
                    }
                }
                if (actor[9] == 51) {
                    if (actor[10] == 30) {
                        queueSoundFrom(45, actor);
                    }
                    if (actor[10] >= 30 && actor[10] < 90 && (actor[10] & 1) == 0) {
                        // Sweep the spray angle back and forth around the heading.
                        int angle = actor[8] + Util3D.sin((actor[10] - 30) * 4096 / 60) / 8 & 0xfff;
                        int dirX = -Util3D.sin(angle);
                        int dirZ = -Util3D.cos(angle);
                        int side = ((actor[10] & 2) - 1) * 256;
                        spawnProjectile(actor[2] + (dirX * 256 >> 12) - (side * dirZ >> 12), actor[3] + 384,
                                actor[4] + (dirZ * 256 >> 12) + (side * dirX >> 12),
                                (-Util3D.sin(angle) * 256 / 8 >> 12) + randomInt(16) - 8, randomInt(16) - 16,
                                (-Util3D.cos(angle) * 256 / 8 >> 12) + randomInt(16) - 8, 0, 7, 24);
                    }
                    if (actor[10] == 90) {
                        stopSound(45);
                    }
                }
                if (actor[9] == 50) {
                    if (actor[10] < 60 && (actor[10] & 7) == 0) {
                        int offsetX = randomInt(768) - 384;
                        int offsetY = randomInt(768);
                        int offsetZ = randomInt(768) - 384;
                        spawnEffect(actor[2] + offsetX, actor[3] + offsetY, actor[4] + offsetZ, offsetX, -(actor[3] + offsetY),
                                offsetZ, 15);
                    }
                    if (actor[10] == 60) {
                        queueSoundFrom(41, actor);
                        spawnEffect(actor[2], actor[3] + 512, actor[4], 0, 16, 0, 9);
                        actor[1] ^= 0x1000;
                    }
                }
                if (actor[9] == 10) {
                    if (actor[10] == 8) {
                        queueSoundFrom(23, actor);
                    }
                    if (actor[10] == 40) {
                        stopSound(7);
                        spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 14);
                    }
                    if (actor[10] >= 8 && actor[10] < 40) {
                        actor[2] += actor[5];
                        actor[4] += actor[7];
                    }
                    if (actor[10] >= 8 && actor[10] <= 40) {
                        actor[3] += actor[6];
                        actor[6] -= 4;
                    }
                }
                if (actor[15] != actor[8]) {
                    actor[15] = actor[15] + ((actor[15] - actor[8] & 0xfff) < 2048 ? -128 : 128) & 0xfff;
                }
                if (actor[9] != 1 && actor[9] != 2 && actor[10] == actor[11]) {
                    actor[9] = 1;
                    actor[10] = 0;
                }
                break;
            case 22:
                if (actor[9] == 0 && actor[10] == 60) {
                    switch (randomInt(4)) {
                        case 0:
                            actor[9] = 60;
                            break;
                        case 1:
                            actor[9] = 61;
                            break;
                        case 2:
                            actor[9] = 62;
                            break;
                        case 3:
                            actor[9] = 63;
                            break;
                        default:
                            break;
                    }
                    actor[10] = 0;
                    actor[11] = 120;
                    if (randomInt(3) == 0) {
                        int partnerType = randomInt(2) == 0 ? 23 : 24;
                        for (int k = 0; k < super.enemies.length; k++) {
                            int[] entry;
                            if ((entry = super.enemies[k])[0] == partnerType && entry[9] != 2 && (entry[1] & 1) != 0) {
                                actor[9] = partnerType == 23 ? 64 : 65;
                                entry[9] = actor[9];
                                entry[10] = actor[10];
                                entry[11] = actor[11];
                            }
                        }
                    }
                }
                if (actor[9] == 60 && actor[10] >= 30 && actor[10] < 90 && (actor[10] & 3) == 0) {
                    for (int k = 0; k < 4; k++) {
                        int targetX = randomInt(super.mapWidth);
                        int targetZ = randomInt(super.mapHeight);
                        if (isWalkable(targetX, targetZ, false, true)) {
                            spawnProjectile(actor[2], actor[3], actor[4], (targetX - (actor[2] >> 8)) * 256 / 48,
                                    192 + (super.tiles[targetX + targetZ * super.mapWidth][1] - actor[3]) / 96,
                                    (targetZ - (actor[4] >> 8)) * 256 / 48, 0, 5, 96);
                            break;
                        }
                    }
                }
                if ((actor[9] == 61 || actor[9] == 62 || actor[9] == 63) && actor[10] >= 60) {
                    // Strike one region of the map: left half, right half or the near half of the upper level.
                    int left = 0;
                    int level = 0;
                    int top = 0;
                    int width = super.mapWidth;
                    int depth = super.mapHeight;
                    switch (actor[9]) {
                        case 61:
                            width = (width + 1) / 2;
                            break;
                        case 62:
                            width = (width + 1) / 2;
                            left = super.mapWidth - width;
                            break;
                        case 63:
                            depth /= 2;
                            level = 256;
                            break;
                        default:
                            break;
                    }
                    if (actor[10] == 60) {
                        // The sound is placed at the middle of the struck region.
                        queueSoundAt(45, (left * 2 + width) * 256 / 2, level, (top * 2 + depth) * 256 / 2);
                    }
                    if (actor[10] == actor[11]) {
                        stopSound(45);
                    }
                    if (super.player[2] >> 8 >= left && super.player[4] >> 8 >= top && super.player[2] >> 8 < left + width
                            && super.player[4] >> 8 < top + depth && super.player[3] == level) {
                        hitCharacter(super.player);
                    }
                    for (int k = 0; k < super.bombs.length; k++) {
                        int[] other;
                        if ((other = super.bombs[k])[0] != -1 && other[2] >> 8 >= left && other[4] >> 8 >= top
                                && other[2] >> 8 < left + width && other[4] >> 8 < top + depth && other[3] == level) {
                            detonateBomb(other);
                        }
                    }
                    for (int k = 0; k < 2; k++) {
                        int pointX = left * 256 + randomInt(width * 256);
                        int pointZ = top * 256 + randomInt(depth * 256);
                        if (sampleHeight(pointX, pointZ) == level) {
                            spawnEffect(pointX, level, pointZ, 0, 16, 0, 7);
                        }
                    }
                }
                if (actor[9] != 0 && actor[9] != 2 && actor[10] >= actor[11]) {
                    actor[9] = 0;
                    actor[10] = 0;
                }
                break;
            case 23:
            case 24:
                if (actor[9] == 2 && actor[10] == actor[11]) {
                    actor[14] = 3;
                    actor[9] = 0;
                    actor[10] = 0;
                    actor[11] = 600;
                    actor[1] &= ~0x13;
                }
                if ((actor[1] & 1) == 0 && actor[10] == actor[11]) {
                    actor[1] |= 0x13;
                    spawnEffect(actor[2], actor[3] + 128, actor[4], 0, 0, 0, 9);
                }
                if ((actor[1] & 1) != 0 && actor[9] == 64 && actor[10] >= 30 && actor[10] < actor[11] - 30 && (actor[10] & 1) == 0) {
                    int originX = actor[2] + 256;
                    int originZ = actor[4] + 768;
                    int originY = actor[3] + 512;
                    spawnProjectile(originX, originY, originZ, (super.player[2] - originX) / 16,
                            (sampleHeight(super.player[2], super.player[4]) - originY) / 16, (super.player[4] - originZ) / 16, 0, 13,
                            16);
                    if (actor[10] == 30) {
                        queueSoundFrom(29, actor);
                    }
                }
                if ((actor[1] & 1) != 0 && actor[9] == 65 && actor[10] == 30) {
                    spawnProjectile(actor[2], actor[3] + 128, actor[4] + 768, 0, 0, 0, actor[8], 6, 128);
                    queueSoundFrom(46, actor);
                }
                if (actor[9] != 0 && actor[9] != 2 && actor[10] >= actor[11]) {
                    actor[9] = 0;
                    actor[10] = 0;
                }
                break;
            default:
                break;
        }

        // Shared ranged attack of state 11.
        if (actor[9] == 11) {
            if (actor[10] == 30) {
                int dirX = -Util3D.sin(actor[8]) >> 12;
                int dirZ = -Util3D.cos(actor[8]) >> 12;
                int kind = 0;
                switch (actor[0]) {
                    case 10:
                        queueSoundFrom(39, actor);
                        spawnEffect(actor[2] + dirX * 128, actor[3] + 128, actor[4] + dirZ * 128, 0, 0, 0, 8);
                        break;
                    case 11:
                        queueSoundFrom(40, actor);
                        break;
                    case 17:
                        queueSoundFrom(34, actor);
                        kind = 4;
                        break;
                    default:
                        break;
                }
                spawnProjectile(actor[2], actor[3] + 128, actor[4], dirX * 42, 0, dirZ * 42, actor[8], kind, 64);
            }
            if (actor[10] == 60) {
                actor[9] = 1;
                actor[10] = 0;
            }
        }
        if (actor[9] != 10) {
            actor[3] = sampleHeight(actor[2], actor[4]);
        }

        // --- Death sequence ---
        if (actor[9] == 2 && (actor[1] & 0x80) != 0 && (actor[1] & 1) != 0) {
            int offsetX = randomInt(1024) - 512;
            int offsetY = randomInt(1024);
            int offsetZ = randomInt(1024) - 512;
            int burstX = actor[2] + offsetX;
            int burstY = actor[3] + offsetY;
            int burstZ = actor[4] + offsetZ;
            if ((super.frameCounter & 1) != 0) {
                spawnEffect(burstX, burstY, burstZ, 0, 0, 0, 0);
                if ((super.frameCounter & 4) == 0) {
                    if ((super.frameCounter & 8) == 0) {
                        queueSound(21);
                    } else if ((actor[1] & 0x20) != 0) {
                        playSound(21);
                    }
                }
            } else if ((super.frameCounter & 2) == 0) {
                spawnEffect(burstX, burstY, burstZ, offsetX / 32, offsetY / 32, offsetZ / 32, 2);
            }
            if (actor[10] == 1 && (actor[1] & 0x20) != 0) {
                spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 13);
            }
            if (actor[10] >= actor[11] * 4 / 5) {
                actor[1] &= ~3;
            }
        }
        if (actor[9] == 2 && actor[10] >= actor[11]) {
            if ((actor[1] & 0x20) != 0 && super.player[9] != 2) {
                switch (actor[0]) {
                    case 20:
                        super.bossKills[0]++;
                        break;
                    case 21:
                        super.bossKills[1]++;
                        break;
                    default:
                        break;
                }
                changeMode(65568);
            }
            resetActor(actor);
        }
    }


// Writes RGB triples as 4-byte palette entries after the 54-byte BMP header.
public final byte[] fillBitmapPalette(byte[] bitmap, int[] values) {
	int i = 0;
	int srcIndex = 0;
	for (; srcIndex < values.length; srcIndex += 3) {
		bitmap[54 + i] = (byte) values[srcIndex];
		bitmap[54 + i + 1] = (byte) values[srcIndex + 1];
		bitmap[54 + i + 2] = (byte) values[srcIndex + 2];
		bitmap[54 + i + 3] = 0;
		i += 4;
	}
	return bitmap;
}

public static final int getFontHeight(final int fontIndex) {
	if (fontImages != null && fontIndex < fontImages.length) {
		return fontHeights[fontIndex];
	}
	if (logMissingFont) {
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
		int result = fixedWidths[fontIndex];
		int charIndex = 0;
		if (result == -1) {
			if (charCode > 'z') {
				final int diacLen = diacriticChars.length();
				for (int j = 0; j < diacLen; j++) {
					if (diacriticChars.charAt(j) == charCode) {
						charCode = baseLetters.charAt(j);
						break;
					}
				}
			}
			if (charCode >= 'A' && charCode <= 'Z') {
				charIndex = charCode - 'A';
			} else if (charCode >= '0' && charCode <= '9') {
				if (upperCaseOnly[fontIndex]) {
					charIndex = charCode - '0' + 25 + 1;
				} else {
					charIndex = charCode - '0' + 25 + 25 + 2;
				}
			} else if (charCode >= 'a' && charCode <= 'z') {
				charIndex = charCode - 'a' + 25 + 1;
			} else if (charCode == ' ') {
				charIndex = 0;
			} else {
				final int extraLen = extraChars[fontIndex].length();
				for (int k = 0; k < extraLen; k++) {
					if (extraChars[fontIndex].charAt(k) == charCode) {
						if (upperCaseOnly[fontIndex]) {
							charIndex = k + 60 - 25 + 1;
						} else {
							charIndex = k + 60 + 2;
						}
						break;
					}
				}
			}
			result = glyphWidths[fontIndex][charIndex] + letterSpacing[fontIndex];
		}
		return result;
	} else {
		if (logMissingFont) {
			System.out.println("Zvoleny font neni pristupny!");
		}
		return -1;
	}
}

public static final void loadFonts(final DataInputStream p) throws IOException {
	diacriticChars = p.readUTF();
	baseLetters = p.readUTF();
	final int bufLen = p.readShort();
	diacriticTypes = new byte[bufLen];
	p.readFully(diacriticTypes, 0, diacriticTypes.length);
	if (debugLog && (diacriticChars.length() != baseLetters.length() || baseLetters.length() != diacriticTypes.length)) {
		System.out.println("ASSERT: nesouhlasi pocty zakladu sady - " + "baseDiacriticts:" + diacriticChars.length() + " " + "baseLetters:" + baseLetters.length() + " " + "baseDecodes:" + diacriticTypes.length);
	}
	p.readShort();
	final int fontCount = p.readShort();
	if (debugLog) {
		System.out.println("Pocet fontu:" + fontCount);
	}
	fontImages = new Image[fontCount];
	extraChars = new String[fontCount];
	fontHeights = new byte[fontCount];
	fixedWidths = new byte[fontCount];
	upperCaseOnly = new boolean[fontCount];
	glyphWidths = new byte[fontCount][];
	letterSpacing = new byte[fontCount];
	int i;
	for (i = 0; i < fontCount; ++i) {
		final byte[] array = new byte[p.readShort()];
		p.readFully(array);
		fontImages[i] = Image.createImage(array, 0, array.length);
		extraChars[i] = p.readUTF();
		final int extraLen = extraChars[i].length();
		fontHeights[i] = (byte) fontImages[i].getHeight();
		upperCaseOnly[i] = false;
		glyphWidths[i] = null;
		letterSpacing[i] = 0;
		int blockCount = p.readShort();
		while (--blockCount >= 0) {
			switch (p.readByte()) {
				case 0: {
					upperCaseOnly[i] = p.readBoolean();
					continue;
				}
				case 1: {
					glyphWidths[i] = new byte[p.readShort()];
					p.readFully(glyphWidths[i]);
					continue;
				}
				case 2: {
					letterSpacing[i] = p.readByte();
					continue;
				}
			}
		}
		// -1 marks a proportional font whose widths come from glyphWidths
		if (glyphWidths[i] != null) {
			fixedWidths[i] = -1;
		} else {
			if (upperCaseOnly[i]) {
				fixedWidths[i] = (byte) (fontImages[i].getWidth() / (36 + extraLen));
			} else {
				fixedWidths[i] = (byte) (fontImages[i].getWidth() / (62 + extraLen));
			}
		}
		if (debugLog) {
			System.out.println("font:" + i + " extra " + "znaky:" + extraChars[i] + " " + "fontW:" + fixedWidths[i] + " upperL:" + upperCaseOnly[i]);
		}
	}
}

public static final void drawFontText
	(final Graphics g, final int fontIndex, final String label, int x, int y, final int align) {
	if (fontImages != null && fontIndex < fontImages.length) {
		// Anchor bits as in Graphics; otherwise left and top.
		if ((align & Graphics.RIGHT) != 0) {
			x -= getStringWidth(fontIndex, label);
		} else if ((align & Graphics.HCENTER) != 0) {
			x -= getStringWidth(fontIndex, label) >> 1;
		}
		if ((align & Graphics.BOTTOM) != 0) {
			y -= getFontHeight(fontIndex);
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= getFontHeight(fontIndex) >> 1;
		}
		int srcX = 0;
		int srcY = 0;
		int tilePosX = 0;
		int tilePosY = 0;
		int visualWidth = (fixedWidths[fontIndex] != -1) ? fixedWidths[fontIndex] : glyphWidths[fontIndex][0];
		int visualHeight = fontHeights[fontIndex];
		int charIndex = 0;
		int lowerCase = 0;
		int spacing = letterSpacing[fontIndex];
		int diacriticsType = 0;
		final int stringLen = label.length();
		final int widthCount = (fixedWidths[fontIndex] != -1) ? 0 : glyphWidths[fontIndex].length;
		for (int j = 0; j < stringLen; ++j) {
			char localChar = (upperCaseOnly[fontIndex] ? Character.toUpperCase(label.charAt(j)) : label.charAt(j));
			lowerCase = 0;
			diacriticsType = 0;
			if (localChar > 'z') {
				final int diacLen = diacriticChars.length();
				for (int k = 0; k < diacLen; ++k) {
					if (diacriticChars.charAt(k) == localChar) {
						localChar = baseLetters.charAt(k);
						diacriticsType = diacriticTypes[k];
						if (upperCaseOnly[fontIndex]) {
							localChar = Character.toUpperCase(localChar);
						}
						break;
					}
				}
			}
			if (localChar >= 'A' && localChar <= 'Z') {
				charIndex = localChar - 'A';
			} else if (localChar >= '0' && localChar <= '9') {
				if (upperCaseOnly[fontIndex]) {
					charIndex = localChar - '0' + 25 + 1;
				} else {
					charIndex = localChar - '0' + 25 + 25 + 2;
				}
			} else if (localChar >= 'a' && localChar <= 'z') {
				lowerCase = 1;
				charIndex = localChar - 'a' + 25 + 1;
			} else if (localChar != ' ') {
				final int extraLen = extraChars[fontIndex].length();
				for (int k = 0; k < extraLen; k++) {
					if (extraChars[fontIndex].charAt(k) == localChar) {
						// Extras follow the same layout as in getCharWidth: glyph k + 36 in
						// uppercase-only fonts, k + 62 in mixed-case ones.
						charIndex = upperCaseOnly[fontIndex] ? k + 60 - 25 + 1 : k + 60 + 2;
						break;
					}
				}
			} else {
				x += (visualWidth + spacing);
				continue;
			}
			if (fixedWidths[fontIndex] == -1) {
				int tpos;
				for (tpos = 0, srcX = 0; charIndex > tpos && charIndex < widthCount; ++tpos) {
					srcX += glyphWidths[fontIndex][tpos];
				}
				visualWidth = glyphWidths[fontIndex][tpos];
			} else {
				srcX = charIndex * visualWidth;
			}
			if (debugLog && tilePosX + visualHeight > fontImages[fontIndex].getWidth()) {
				System.out.println("ASSERT Offset prez sirku obr! " + "fontu:" + fontIndex + " x:" + (srcX + visualWidth));
			}
			if (debugLog && tilePosY + visualHeight > fontImages[fontIndex].getHeight()) {
				System.out.println("ASSERT Offset prez vysku obr! " + "fontu:" + fontIndex + " x:" + (tilePosY + visualHeight));
			}
			g.drawRegion(fontImages[fontIndex], srcX, srcY, visualWidth, visualHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			// Diacritic marks are taken from the last columns of the font image
			if (diacriticsType > 0) {
				int diacX = visualWidth >> 1;
				int diacWidth;
				if (fixedWidths[fontIndex] == -1) {
					diacWidth = glyphWidths[fontIndex][widthCount - 1];
				} else {
					diacWidth = visualWidth;
				}
				int diacSrcY;
				int diacSrcX;
				if (diacriticsType > 5) {
					diacSrcX = fontImages[fontIndex].getWidth() - diacWidth;
					diacSrcY = (diacriticsType - 6) * (visualHeight >> 2);
				} else {
					int offset;
					if (fixedWidths[fontIndex] == -1) {
						offset = glyphWidths[fontIndex][widthCount - 2];
					} else {
						offset = diacWidth;
					}
					diacSrcX = fontImages[fontIndex].getWidth() - offset - diacWidth;
					diacWidth = offset;
					if (diacriticsType == 2) {
						diacX += (offset >> 1);
					}
					if (diacriticsType > 1) {
						--diacriticsType;
					}
					diacSrcY = (diacriticsType - 1) * (visualHeight >> 2);
				}
				int diacYOffset = 0;
				if (lowerCase != 0) {
					diacYOffset = (visualHeight >> 3);
				}
				// Centred at half the glyph width.
				g.drawRegion(fontImages[fontIndex], diacSrcX, diacSrcY, diacWidth, visualHeight >> 2, 0, x + diacX, y + diacYOffset, Graphics.HCENTER | Graphics.TOP);
			}
			x += (visualWidth + spacing);
		}
	} else {
		if (debugLog) {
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
				"/text__" + langPrefixes[langIndex] + ".txt"
			)
		);
		langTexts = null;
		langTexts = readStringArray(p);
		for (int i = 0; i < GameState.textTables.length; ++i) {
			GameState.textTables[i] = readStringArray(p);
		}
		p.close();
	} catch (Exception ex) {
		if (debugLog) {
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
			langPrefixes[j] = content[i].substring(0, commaIdx);
			try {
				p = new DataInputStream
					(this.getClass().getResourceAsStream("/text__" + langPrefixes[j] + ".txt"));
				p.close();
				System.gc();
			} catch (Exception ex) {
				if (debugLog) {
					System.out.println("/text__" + langPrefixes[j] + ".txt NOT FOUND");
				}
				langPrefixes[j] = null;
				continue;
			}
			if (debugLog) {
				System.out.println("/text__" + langPrefixes[j] + ".txt FOUND");
			}
			++j;
		}
		count = (byte) j;
	} catch (Exception ex2) {
		if (debugLog) {
			System.out.println("Error to get language mutations:" + ex2);
		}
	}
	if (debugLog) {
		System.out.println("Languages available:" + count);
	}
	return count;
}

public final void initLanguage() {
	langCount = this.detectLanguages();
	byte i = 0;
	if (langIndex < 0) {
		if (debugLog) {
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
		while (localStart < localEnd) {
			if (GameState.font.stringWidth(str.substring(localStart, localEnd)) >= maxWidth) {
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
			if ((localEnd = str.indexOf(' ', localEnd + 1)) == -1) {
				localEnd = str.length();
			}
		}
		final String[] result = new String[substrings.size()];
		substrings.copyInto(result);
		return result;
	}
	return new String[] { str };
}

public final void toggleCameraOffset() {
	// On a page's boss stage (slot 0) the offset is forced to 0; elsewhere each call toggles it
	// between 0 and -23.
	if (super.stage % 7 == 0) {
		super.cameraOffset = 0;
	} else {
		super.cameraOffset = ((super.cameraOffset == 0) ? -23 : 0);
	}
}
}
