import com.mascotcapsule.micro3d.v3.AffineTrans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public class ActorBehavior extends GameState {

	public static final int randomInt(int limit)
	{
		if(limit == 0)
		{
			return 0;
		}
		// The remainder keeps the sign of nextInt, so abs gives 0..|limit|-1; limit 0 would divide
		// by zero, hence the early return.
		return Math.abs(random.nextInt() % limit);
	}

	public final void drawText(Graphics g, String s, int x, int y, int color)
	{
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, 0 + x, 0 + y, g.LEFT | g.TOP);
		g.setFont(defaultFont);
	}

	public final void drawStyledText(Graphics g, String s, int x, int y, int color, boolean align)
	{
		int flags = Graphics.LEFT;
		int base = Graphics.TOP;

		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(color);
		g.drawString(s, 0 + x, 0 + y, flags | base);
		g.setFont(defaultFont);
	}

	public final void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(0 + x, 0 + y, w, h);
	}

	public final void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x + 0, y + 0, w, h);
	}

	public final void setTransformRow(AffineTrans t0, int row, int v0, int v1, int v2)
	{
		// Cases have no break, so writing row 0 also overwrites rows 1, 2 and 3 with the same
		// three values; only row 3 sets just its own entries.
		switch (row)
		{
		case 0:
			t0.m00 = v0;
			t0.m10 = v1;
			t0.m20 = v2;
		case 1:
			t0.m01 = v0;
			t0.m11 = v1;
			t0.m21 = v2;
		case 2:
			t0.m02 = v0;
			t0.m12 = v1;
			t0.m22 = v2;
		case 3:
			t0.m03 = v0;
			t0.m13 = v1;
			t0.m23 = v2;
		}
	}

	public final boolean isSpecialStage(int index)
	{
		if(index == 0 || index == 1 || (index >= 2 && index < 8) || index == 8 || index == 9 || index == 26 || index == 30 || index == 36 || index == 43 || index == 45)
		{
			return true;
		}

		return false;
	}
	public final String[] midiFiles = { "bgm_00.mid", "bgm_01.mid", "bgm_02.mid", "bgm_03.mid", "bgm_04.mid", "", "", "", "bgm_08.mid", "bgm_09.mid", "gin_00.mid", "gin_01.mid", "gin_02.mid", "", "", "", "se_03.mid", "se_04.mid", "se_05.mid", "se_06.mid", "se_07.mid", "se_08.mid", "se_09.mid", "se_10.mid", "se_11.mid", "se_12.mid", "se_13.mid", "se_14.mid", "se_15.mid", "se_16.mid", "se_17.mid", "se_18.mid", "se_19.mid", "se_20.mid", "se_21.mid", "se_22.mid", "se_23.mid", "se_24.mid", "se_25.mid", "se_26.mid", "se_27.mid", "se_28.mid", "se_29.mid", "se_30.mid", "se_31.mid", "se_32.mid", "se_33.mid" };
	public static boolean musicEnabled = true;
	public static boolean enabled = true;

	public final synchronized void playMidi(int slot, int index, boolean loop)
	{
		// Any index of 47 or more stops and releases the current player instead of playing; 47 is
		// used as the stop request.
		if (index >= 47)
		{
			if (midiPlayer != null)
			{
				try
				{
					midiPlayer.stop();
				}
				catch (MediaException e2)
				{
				}
				midiPlayer.close();
				midiPlayer = null;
			}
			return;
		}

		if (slot >= 2)
		{
			return;
		}

		// Bit 10 of options suppresses playback on slot 0 only.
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
			// The same tune is kept open and just restarted; a different tune is closed so a new
			// player can be created.
			if (currentMidi != index)
			{
				midiPlayer.close();
				midiPlayer = null;
			}
		}
		String mimeType = "audio/midi";
		try
		{
			if (currentMidi != index)
			{
				// Empty entries in midiFiles mean no file for that index.
				InputStream is = getClass().getResourceAsStream(midiFiles[index]);
				midiPlayer = Manager.createPlayer(is, mimeType);
			}

			// A loop count of -1 repeats until stopped; 1 plays once.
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
			System.out.println("MediaException ");
		}

		// Recorded even when creating or starting the player failed, so a later request for the
		// same index reuses whatever player is present.
		currentMidi = index;
	}

	public final void playSound(int index)
	{
		// Looping is decided by the same index list as isSpecialStage, so indexes listed there
		// loop.
		boolean loop = isSpecialStage(index);

		// Bit 0 of options is the sound switch; with it clear no tune starts and no stage request
		// is stored.
		if((options & 0x1) == 0)
		{
			return;
		}

		// -1 maps to tune 2.
		if (index == -1)
		{
			playMidi(0, 2, loop);
		}
		else
		{
			playMidi(0, index, loop);
		}
	}

	public final void setPendingStage(int newStage)
	{
		if((options & 0x1) == 0)
		{
			return;
		}

		pendingStage = newStage;
	}

	public final void requestStageFull(int newStage, int a1, int a2, int a3, int a4, int a5, int a6, int a7)
	{
		setPendingStage(newStage);
	}

	public final void requestStageWide(int newStage, int a1, int a2, int a3)
	{
		setPendingStage(newStage);
	}

	public final void requestStageWithArray(int newStage, int[] arr)
	{
		setPendingStage(newStage);
	}

	public final void clearStageIfMatch(int newStage)
	{
		if (pendingStage == newStage)
		{
			pendingStage = -1;
		}
		// Stops playback only if the cleared stage is the active one; the pending entry is dropped
		// either way.
		if (currentStage == newStage)
		{
			playMidi(1, 47, false);
		}
	}

	public final void resetStage()
	{
		pendingStage = -1;
		playMidi(1, 47, false);
	}

	private static String diacriticChars;
	private static String text;
	private static byte[] buffer;
	private static Image[] fontImages;
	private static String[] extraChars;
	private static byte[] buffer1;
	private static byte[] buffer2;

	private static byte[][] tileData;
	private static boolean[] flags;

	private static byte[] dataBuffer;

	public static byte langCount = -1;
	public static byte langIndex = -1;
	public static String[] langPrefixes;
	public static String[] langNames;

	public final InputStream openResource(int idx) throws Exception
	{
		System.out.println("" + resourcePaths[idx]);
		InputStream is = getClass().getResourceAsStream(resourcePaths[idx]);

		return is;
	}

	public final String getResourcePath(int idx) throws Exception
	{
		return resourcePaths[idx];
	}

	public final boolean hasResource(int idx)
	{
		// Compares references, not contents, so only the shared empty literal counts as no
		// resource.
		if (resourcePaths[idx] != "")
		{
			return true;
		}
		return false;
	}

	public final void saveOptions() throws Exception
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("Option", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(2102137808);

			dos.writeInt(saveFlag);
			dos.writeInt(langIndex);
			System.out.println("option before save " + options);
			dos.writeInt(options);
			dos.writeInt(highScore);

			// seven flags packed into each byte
			for (int i = 7; i < 28; i += 7)
			{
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

			// Options live in record 1; the first save creates it and later saves overwrite it.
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
					// Picks the first language whose prefix starts the platform locale; with no
					// match, or no locale, language 0 is used.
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
			}

			// The record is read into a fixed 512-byte buffer, so a stored record longer than that
			// fails in getRecord and the load returns false.
			byte[] buf = new byte[512];
			rs.getRecord(1, buf, 0);
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bis);

			int fileId = dis.readInt();
			saveFlag = dis.readInt();
			// A record without the magic header is ignored; saveFlag keeps its raw value only when
			// it reads 0xfffffffe, and is zeroed otherwise.
			if (fileId != 2102137808)
			{
				if (saveFlag != 0xfffffffe)
				{
					saveFlag = 0;
				}
				result = false;
			}
			else
			{
				langIndex = (byte)dis.readInt();
				// Only the low 8 bits of the stored options are kept; every higher bit is forced
				// to the fixed mask, so saved high bits never survive a load.
				options = 0xffdef800 | dis.readInt() & 0xff;
				highScore = dis.readInt();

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

		// Same packing as the options flags: visited cells 7..27, seven per byte, low bit first.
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

		for (int i = 0; i < counters.length; i++)
		{
			dos.writeInt(counters[i]);
		}

		dos.close();
		saveData = bos.toByteArray();
	}

	public final void saveGame(boolean slotEmpty, int index) throws Exception
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("Game", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			DataOutputStream dos = new DataOutputStream(bos);

			// The leading int is 1 when slot data follows and 0 for an empty slot; loadGame reads
			// it back as hasSave.
			dos.writeInt(slotEmpty ? 1 : 0);
			if (slotEmpty)
			{
				dos.write(saveData);
			}

			bos.close();
			byte[] data = bos.toByteArray();

			if (rs.getNumRecords() == 0)
			{
				// The first save creates one 512-byte placeholder record per entry of
				// optionValues, so setRecord can address slot 1+index; index must stay below that
				// count.
				byte[] filler = new byte[512];
				for (int i = 0; i < saveSlots.length; i++)
				{
					rs.addRecord(filler, 0, filler.length);
				}
			}
			rs.setRecord(1 + index, data, 0, data.length);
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

		hasSave = slotEmpty;
	}

	public final void loadGame(int index) throws Exception
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("Game", false);
			byte[] buf = new byte[512];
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

				for (int i = 0; i < counters.length; i++)
				{
					counters[i] = dis.readInt();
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

	public final String[] splitString(String text, char delimiter)
	{
		int count = 0;
		byte[] bytes = text.getBytes();
		int start = 0;
		if (text.length() > 0)
		{
			// A trailing delimiter is appended when missing so the last field is also cut off;
			// "a,b" gives {"a","b"}. Bytes are compared with the char, so only single-byte
			// delimiters match. Empty text returns null.
			if (bytes[(bytes.length - 1)] != delimiter)
			{
				text = new StringBuffer().append(text).append(delimiter).toString();
				bytes = text.getBytes();
			}
			for (int i = 0; i < bytes.length; i++)
			{
				if (bytes[i] == delimiter)
				{
					String substr = new String(bytes, start, i - start);
					substr = null;
					count++;
					start = i + 1;
				}
			}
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

	public final void startStage(int stateData, boolean first)
	{
		nextMode = stateData;
		transitionTimer = 0;
		if (first)
		{
			fadeTimer = (mode != 0) ? 20 : 10;
		}
	}

	public final void changeStage(int stageData)
	{
		// A new phase starts only when the high 16 bits (the state group) change; moves within a
		// group keep phaseDuration.
		startStage(stageData, (mode & 0xffff0000) != (stageData & 0xffff0000));
	}

	public final void updateMovement()
	{
		switch (mode)
		{
		case 262144:
			for (int dir = 0; dir < 4; dir++)
			{
				// The map is rows of seven cells; cellIdx is the column and stage - cellIdx is the
				// row start.
				int cellIdx = stage % 7;
				if ((pressedKeys & directionKeys[dir]) != 0 && moveTable[cellIdx][dir] != -1)
				{
					nextStage = stage - cellIdx + moveTable[cellIdx][dir];
					// Column 7 of moveTable means leaving the row; otherwise only already-visited
					// cells can be entered.
					if ((moveTable[cellIdx][dir] == 7) || (visited[nextStage]))
					{
						changeStage(262145);
					}
				}
			}

			// Mask 0x300020 is the confirm/back input set that also closes the wait screen.
			if ((pressedKeys & 0x300020) != 0)
			{
				changeStage(65536);
			}
			break;
		case 262145:
			modeTimer += 1;
			if (modeTimer == 20)
			{
				// A target one past the row's last column ends the map walk instead of moving.
				if (nextStage == stage - stage % 7 + 7)
				{
					changeStage(131072);
				}
				else
				{
					stage = nextStage;
					changeStage(262144);
				}
			}
			break;
		case 262146:
			visited[stage] = true;
			if (visited[nextStage])
			{
				changeStage(262145);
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

	public final void updateWait()
	{
		modeTimer += 1;
		if ((pressedKeys & 0x300020) != 0)
		{
			changeStage(196608);
		}
	}

	public final void initStageFlags(int[] flags)
	{
		flags[17] = 1;
		flags[18] = 3;
		flags[19] = 24;
		flags[22] = 0;
		flags[20] = 0;
		flags[21] = 0;
	}

	public final void resetGame(boolean full)
	{
		lastAction = 0;
		initStageFlags(player);
		score = 0;
		moveCount = 0;
		lives = 5;
		for (int i = 0; i < counters.length; i++)
		{
			counters[i] = 0;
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
				// A new game starts at cell 8 and marks it visited so it can be left and
				// re-entered.
				visited[stage] = true;
			}
			else
			{
				// Non-zero modes start past the 48 map-style stages, shifted by offset.
				stage = (48 + 1 + offset);
				subStage = 1;
				for (int i = 0; i < characters.length; i++)
				{
					characters[i][25] = 0;
				}
			}
		}
	}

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
		// Low 8 bits are the position inside the cell; px 0x0340 is cell 3 at fraction 64/256.
		int fracX = px & 0xff;
		int fracY = py & 0xff;
		int w0 = (256 - fracX) * (256 - fracY);
		int w1 = fracX * (256 - fracY);
		int w2 = (256 - fracX) * fracY;
		int w3 = fracX * fracY;

		// Full weights sum to 65536 (256*256), so dividing by 512 leaves the result scaled by 128;
		// with all four corners at 10 the result is 1280.
		return (heights[(cellIdx + 0)] * w0 + heights[(cellIdx + 1)] * w1 + heights[(cellIdx + 2)] * w2 + heights[(cellIdx + 3)] * w3) / 512;
	}

	public final int countTargets(int targetGroup)
	{
		int count = 0;
		for (int idx = 0; idx < bombs.length; idx++)
		{
			// Type -1 marks a free entry slot.
			if (bombs[idx][0] == -1)
			{
				continue;
			}
			if (bombs[idx][13] == targetGroup)
			{
				count++;
			}
		}
		return count;
	}

	public final int[] findLinkedEntry(int footX, int footY)
	{
		for (int idx = 0; idx < bombs.length; idx++)
		{
			int typeIdx = bombs[idx][0];
			if (typeIdx == -1)
			{
				continue;
			}
			int[] data = bombs[idx];
			// Matches only entries with bit 0 of field 1 set whose position is in the given cell
			// and whose height is within 128 of the ground there.
			if ((data[1] & 1) == 0 || (data[2] >> 8) != footX || (data[4] >> 8) != footY)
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

	public final boolean isInBounds(int x, int y)
	{
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
	}

	public final boolean isWalkable(int cellX, int cellY, boolean allowOccupied, boolean allowHidden)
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
		if (!allowOccupied && type == 2)
		{
			return false;
		}
		if (!allowHidden && cell[6] != 0)
		{
			return false;
		}
		return true;
	}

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

		// A step is blocked only when both shared edge corners differ; if either pair matches the
		// move is allowed.
		if (toCellX < fromCellX && heights[(toBase + 1)] != heights[(fromBase + 0)] && heights[(toBase + 3)] != heights[(fromBase + 2)])
		{
			return true;
		}
		if (fromCellX < toCellX && heights[(fromBase + 1)] != heights[(toBase + 0)] && heights[(fromBase + 3)] != heights[(toBase + 2)])
		{
			return true;
		}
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

	public final void clearStageCache(int stageIdx)
	{
		figures[stageIdx] = null;
		modelTextures[stageIdx] = null;
		actionTables[stageIdx] = null;
		// The caches are dropped before the collector runs so the stage's actors can be freed.
		System.gc();
	}
}
