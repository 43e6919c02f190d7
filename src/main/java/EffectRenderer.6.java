import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class EffectRenderer extends ActorBehavior implements Runnable
{
    public MIDlet midlet;

    /**
     * 화면에 스캔라인(가로 선) 효과 타일을 그린다.
     */
    public final void drawScanlines(Graphics graphics, int left, int top, int width, int height)
    {
        // Locks on this object so the scanline drawing does not interleave with other code that
        // holds the same lock.
        synchronized (this)
        {
            graphics.setColor(GameState.rgb(200, 200, 200));
            // Draws every second row, leaving alternate rows of the area untouched.
            for (int line = 0; line < height; line += 2)
                graphics.drawLine(left, top + line, left + width, top + line);
        }
    }

    /**
     * 메시지 줄과 두 개의 선택지를 그리고, 좌우 키로 선택을 옮긴다.
     */
    public final void drawMenu(Graphics graphics, String[] items)
    {
        int[] insets = {30, 31};
        // Left keys move the selection down and right keys move it up, clamped to 0 and
        // insets.length - 1; there is no wrap.
        if ((((GameState) this).pressedKeys & 0x10010) != 0 && ((GameState) this).selected != 0)
            ((GameState) this).selected = ((GameState) this).selected - 1;
        if ((((GameState) this).pressedKeys & 0x40040) != 0 && ((GameState) this).selected != insets.length - 1)
            ((GameState) this).selected = ((GameState) this).selected + 1;
        int topPadding = 110;
        int lineHeight = 12;
        // The tile starts 16 pixels above the first line and spans the message lines, the choice
        // row and one spare row, plus 8 pixels.
        drawScanlines(graphics, 0, topPadding - 16, 176, lineHeight * (items.length + 2) + 8);
        int yPos = topPadding;
        for (int i = 0; i < items.length; i++)
        {
            drawFontText(graphics, 0, items[i], (176 - getStringWidth(0, items[i])) / 2, yPos, GameState.textColor);
            yPos += lineHeight;
        }

        for (int i = 0; i < insets.length; i++)
        {
            // Centres each choice in its own quarter column: choice 0 centres at x = 44, choice 1
            // at x = 132.
            int insetText = 176 * (i * 2 + 1) / 4 - GameState.font.stringWidth(langNames[insets[i]]) / 2;
            drawFontText(graphics, 0, langNames[insets[i]], insetText, yPos, 0);
            if (((GameState) this).selected == i)
                ((ActorBehavior) this).drawFrameOffset(graphics, insetText - 10 - 2, yPos + 5, 6, 4);
        }
    }


    public final void setState(int screenId)
    {
        ((GameState) this).selected = 0;
        switch (screenId)
        {
            case 1 :
                // Returning to state 1 preselects the entry matching the state being left (2..5
                // map to 0..3); for other states the reset value of 0 stays.
                switch (((GameState) this).screenId)
                {
                    case 2 :
                        ((GameState) this).selected = 0;
                        break;

                    case 3 :
                        ((GameState) this).selected = 1;
                        break;

                    case 4 :
                        ((GameState) this).selected = 2;
                        break;

                    case 5 :
                        ((GameState) this).selected = 3;
                        break;

                    default :
                        break;
                }
                break;

            // These screens open with the second entry selected, which in the two-choice menus is
            // the choice that does not go ahead.
            case 4 :
            case 5 :
            case 10 :
            case 13 :
                ((GameState) this).selected = 1;
                break;
        }
        ((GameState) this).screenId = screenId;
    }

    /**
     * 현재 메뉴 상태를 그리고 입력을 처리한다. 메뉴가 닫혀 있으면 열 조건을 확인한다.
     */
    public final boolean renderState(Graphics graphics) throws Exception
    {
        // State 0 means no menu; this returns false unless the menu is opened this frame, so the
        // caller can go on with normal play.
        if (((GameState) this).screenId == 0)
        {
            if (GameState.gameOver)
                return false;
            // The menu opens on this key only when input is not locked and the upper 16 bits of
            // held are non-zero and not 196608. It also opens when latched bit 0x100 is set while
            // those bits equal exactly 65536.
            if ((((GameState) this).pressedKeys & 0x400000) != 0 && ((GameState) this).fadeTimer == 0
                    && (((GameState) this).mode & ~0xffff) != 0
                    && (((GameState) this).mode & ~0xffff) != 196608
                    || (((GameState) this).dirtyFlags & 0x100) != 0 && (((GameState) this).mode & ~0xffff) == 65536)
            {
                setState(2);
                render(graphics);
                return true;
            }

            return false;
        }
        render(graphics);
        ((GameState) this).dirtyFlags |= 255;
        if (((GameState) this).screenId != 1)
        {
            if (((GameState) this).screenId == 2)
            {
                ((GameState) this).inMenu = true;
                int[] keys = {71, 49, 48, 32, 33};
                int[] keyTypes = {1, 2, 4, 8, 16};
                int[] keyValues = {0, 0, 0, 1, 1};
                int minSelection;
                int maxSelection;
                if (!GameState.isInGame)
                {
                    minSelection = 3;
                    maxSelection = 4;
                    // Outside a game indexes 0..2 cannot be chosen, so a reset selection of 0 is
                    // moved to the first allowed entry.
                    if (((GameState) this).selected == 0)
                        ((GameState) this).selected = 3;
                }
                else
                {
                    maxSelection = 3;
                    minSelection = 0;
                }
                if ((((GameState) this).pressedKeys & 0xa0104) != 0)
                {
                    if ((((GameState) this).pressedKeys & 0x20004) != 0)
                        ((GameState) this).selected = ((GameState) this).selected - 1;
                    else
                        ((GameState) this).selected = ((GameState) this).selected + 1;
                    if (((GameState) this).selected < minSelection)
                        ((GameState) this).selected = maxSelection;
                    if (((GameState) this).selected > maxSelection)
                        ((GameState) this).selected = minSelection;
                }
                if ((((GameState) this).pressedKeys & 0x300020) != 0)
                {
                    // keyTypes maps the selected index to the action below; keyTypes and keys must
                    // stay the same length and cover every index up to maxSelection.
                    int mask = keyTypes[((GameState) this).selected];
                    switch (mask)
                    {
                        case 1 :
                            setState(0);
                            ((GameState) this).inMenu = false;
                            break;

                        case 2 :
                            GameState.continueFlag = 0;
                            setState(5);
                            break;

                        case 16 :
                            // Steps to the next language and wraps to 0, then reloads texts and
                            // stores the choice.
                            langIndex = langIndex + 1;
                            if (langIndex >= langCount)
                                langIndex = 0;

                            loadTexts();
                            saveOptions();
                            break;

                        case 8 :
                            ((GameState) this).options ^= 1;
                            if ((((GameState) this).options & 1) == 0)
                            {
                                // Turning sound off clears the current track before the MIDI call.
                                GameState.currentMidi = -1;
                                playMidi(0, 47, false);
                            }
                            else if (GameState.isInGame)
                                setPendingStage(17);
                            else
                                ((ActorBehavior) this).playSound(0);
                            saveOptions();
                            break;

                        case 4 :
                            setState(3);
                            GameState.scrollOffset = 0;
                            return true;
                    }
                }
                // Height covers only the selectable rows, centred on the 220-pixel screen: 2 rows
                // give 24 pixels, starting at y = 98.
                int menuHeight = 12 * (maxSelection - minSelection + 1);
                int menuY = (220 - menuHeight) / 2;
                drawScanlines(graphics, 0, menuY, 176, menuHeight + 4);
                int keyY = menuY;
                // The loop bound uses maxSelection, so items above it are never drawn. Outside a
                // game only entries with keyValues != 0 (indexes 3 and 4) are listed, which
                // matches the 3..4 selection range set above.
                for (int i = 0; i < maxSelection + 1; i++)
                {
                    if (GameState.isInGame || keyValues[i] != 0)
                    {
                        drawFontText(graphics, 0, langNames[keys[i]], 22, keyY, 0);
                        if (i == ((GameState) this).selected)
                            ((ActorBehavior) this).drawFrameOffset(graphics, 10, keyY + 5, 6, 4);
                        String value = " ";
                        if (i == 3)
                            if ((((GameState) this).options & 1) != 0)
                                value = langNames[35];
                            else
                                value = langNames[36];
                        if (i == 4)
                            value = langNames[29];
                        drawFontText(graphics, 0, value, 176 - getStringWidth(0, value) - 2, keyY, 0);
                        keyY += 12;
                    }
                }
                if ((((GameState) this).pressedKeys & 0x400000) != 0)
                {
                    setState(0);
                    ((GameState) this).inMenu = false;
                }
            }
            else if (((GameState) this).screenId == 3)
            {
                graphics.setColor(((GameState) this).bgColor);
                ((ActorBehavior) this).fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(((GameState) this).images[1], 0, 0, 0);
                if ((((GameState) this).pressedKeys & 0x150070) != 0)
                {
                    int directedChange = (((GameState) this).pressedKeys & 0x10010) != 0 ? -1 : 1;
                    ((GameState) this).selected = (((GameState) this).selected + directedChange + GameState.textTables.length) % GameState.textTables.length;
                    GameState.scrollOffset = 0;
                }
                int matchIndex = 0;
                int yPos = 96;
                int visibleCount = 0;
                int paragraph = 0;
                ((ActorBehavior) this).drawStyledText(graphics, GameState.textTables[((GameState) this).selected][0], (176 - GameState.menuFont.stringWidth(GameState.textTables[((GameState) this).selected][0])) / 2, yPos, GameState.textColor, true);
                yPos += GameState.lineHeight;
                for (int i = 1; i < GameState.textTables[((GameState) this).selected].length; i++)
                {
                    String[] lines = ActorBehavior.wrapText(GameState.textTables[((GameState) this).selected][i], 176 - 10 - 10);
                    int lineIndex = 0;

                    // The marker is drawn only if menuColors has an entry for this item and
                    // paragraph, that entry is not -1, and the paragraph's first line is within
                    // the scrolled window.
                    if (((GameState) this).selected < GameState.menuColors.length
                            && GameState.menuColors[((GameState) this).selected].length > i
                            && GameState.menuColors[((GameState) this).selected][i] != -1
                            && paragraph >= GameState.scrollOffset
                            && paragraph < GameState.scrollOffset + ((GameState) this).visibleRows)
                        ((ActorBehavior) this).drawFrameOffset(graphics, 0, yPos + ((GameState) this).titleOffset, 5, GameState.menuColors[((GameState) this).selected][i]);
                    for (lineIndex = 0; lineIndex < lines.length; lineIndex++)
                    {
                        if (paragraph >= GameState.scrollOffset && paragraph < GameState.scrollOffset + ((GameState) this).visibleRows)
                        {
                            ((ActorBehavior) this).drawText(graphics, lines[lineIndex], 11, yPos, GameState.textColor);
                            yPos += GameState.lineHeight;
                        }
                        paragraph++;
                    }
                }
                if (((GameState) this).selected == 4) {
                    ((ActorBehavior) this).drawText(graphics, new StringBuffer().append(langNames[54]).append(midlet.getAppProperty("MIDlet-Version")).toString(), 11, yPos, GameState.textColor);
                }

                if (((((GameState) this).pressedKeys & 0xa0104) != 0) && paragraph > ((GameState) this).visibleRows) {
                    if ((((GameState) this).pressedKeys & 0x20004) != 0) {
                        GameState.scrollOffset--;
                        if (GameState.scrollOffset < 0) {
                            GameState.scrollOffset = 0;
                        }
                    } else {
                        GameState.scrollOffset++;
                        // Clamps so the last visible row stays at the final wrapped line;
                        // paragraph counts every wrapped line across all items, including lines
                        // scrolled out of view.
                        if (GameState.scrollOffset >= paragraph - ((GameState) this).visibleRows) {
                            GameState.scrollOffset = paragraph - ((GameState) this).visibleRows;
                        }
                    }
                }
                yPos = 220 - GameState.footerHeight;
                ((ActorBehavior) this).drawText(graphics, (((GameState) this).selected < 9 ? " " : "") + (((GameState) this).selected + 1) + "/" + GameState.textTables.length, 0, yPos, GameState.textColor);
                int selectorHeight = (GameState.lineHeight - 10) / 2;
                if (selectorHeight < 0)
                {
                    selectorHeight = 0;
                }
                ((ActorBehavior) this).drawFrameOffset(graphics, 64 - ((((GameState) this).pressedKeys & 0x10010) != 0 ? 2 : 0), 210 - selectorHeight + 4 - 1, 6, 1);
                if (GameState.scrollOffset > 0)
                {
                    ((ActorBehavior) this).drawFrameOffset(graphics, 76, 210 - selectorHeight - ((((GameState) this).pressedKeys & 0x20004) != 0 ? 2 : 0) + 4 - 1, 6, 0);
                }
                // The down arrow shows only when content exceeds visibleRows and the view is not
                // already at the bottom clamp used above.
                if (paragraph - 1 >= ((GameState) this).visibleRows && GameState.scrollOffset != paragraph - ((GameState) this).visibleRows)
                {
                    ((ActorBehavior) this).drawFrameOffset(graphics, 88, 210 - selectorHeight + ((((GameState) this).pressedKeys & 0x80100) != 0 ? 2 : 0) + 4 - 1, 6, 2);
                }
                ((ActorBehavior) this).drawFrameOffset(graphics, 100 + ((((GameState) this).pressedKeys & 0x140060) != 0 ? 2 : 0), 210 - selectorHeight + 4 - 1, 6, 3);
                if ((((GameState) this).pressedKeys & 0x400000) != 0)
                {
                    setState(0);
                }
            }
            else if (((GameState) this).screenId == 4)
            {
                graphics.setColor(((GameState) this).bgColor);
                ((ActorBehavior) this).fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(((GameState) this).images[1], 0, 0, 0);
                String label = new String();
                Object colorCode = null;
                if (GameState.continueFlag == 0)
                    label = langNames[73];
                else
                    label = langNames[74];
                drawFontText(graphics, 0, label, (176 - getStringWidth(0, label)) / 2, 91, 0);
                for (int i = 0; i < GameState.saveSlots.length; i++)
                {
                    if (GameState.saveSlots[i] == 0)
                        label = langNames[72];
                    else
                        label = new StringBuffer().append(langNames[9]).append(" ").append(GameState.saveSlots[i] / 7).append("-").append(GameState.saveSlots[i] % 7).toString();
                    drawFontText(graphics, 0, label, (176 - getStringWidth(0, label)) / 2, 91 + (i + 2) * 12, 0);
                    if (GameState.slotIndex == i)
                        ((ActorBehavior) this).drawFrameOffset(graphics, (176 - getStringWidth(0, label)) / 2 - 10 - 4, 91 + (i + 2) * 12 + 5, 6, 4);
                }
                int minIndex = 0;
                int maxIndex = GameState.saveSlots.length - 1;
                if ((((GameState) this).pressedKeys & 0xa0104) != 0)
                {
                    if ((((GameState) this).pressedKeys & 0x20004) != 0)
                        GameState.slotIndex = GameState.slotIndex - 1;
                    else
                        GameState.slotIndex = GameState.slotIndex + 1;
                    if (GameState.slotIndex < minIndex)
                        GameState.slotIndex = maxIndex;
                    if (GameState.slotIndex > maxIndex)
                        GameState.slotIndex = minIndex;
                }
                if ((((GameState) this).pressedKeys & 0x700020) != 0)
                {
                    if ((((GameState) this).pressedKeys & 0x400000) != 0)
                    {
                        // With continueFlag 0 (the save path) cancelling goes back to state 5.
                        // Otherwise it leaves for the 196608 stage.
                        if (GameState.continueFlag == 0)
                        {
                            setState(5);
                            GameState.slotIndex = 0;
                            return true;
                        }
                        changeStage(196608);
                        setState(0);
                        ((GameState) this).inMenu = false;
                        GameState.isInGame = false;
                        GameState.slotIndex = 0;
                        return true;
                    }
                    if (GameState.continueFlag == 0)
                    {
                        GameState.saveSlots[GameState.slotIndex] = ((GameState) this).stage;
                        saveGame(true, GameState.slotIndex);
                        changeStage(196608);
                        setState(0);
                        saveOptions();
                        ((GameState) this).inMenu = false;
                        GameState.isInGame = false;
                        GameState.slotIndex = 0;
                        return true;
                    }
                    // Loading an empty slot does nothing and keeps the slot screen open.
                    if (GameState.saveSlots[GameState.slotIndex] == 0)
                        return true;
                    resetGame(true);
                    loadGame(GameState.slotIndex);
                    buildSaveData();
                    // The stage chosen depends on savedValue % 7, the same sub-number shown as the
                    // second part of a slot label.
                    changeStage((((GameState) this).stage % 7 == 1 ? 131072 : 262144));
                    saveGame(true, GameState.slotIndex);
                    setState(0);
                    GameState.slotIndex = 0;
                }
            }
            else if (((GameState) this).screenId == 5)
            {
                // A loadProgress of 1 skips this prompt and goes straight back to the 196608
                // stage.
                if (((GameState) this).gameMode == 1)
                {
                    changeStage(196608);
                    setState(0);
                    ((GameState) this).inMenu = false;
                    GameState.isInGame = false;
                    return true;
                }
                graphics.setColor(((GameState) this).bgColor);
                ((ActorBehavior) this).fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(((GameState) this).images[1], 0, 0, 0);
                String[] items = {langNames[51], langNames[52]};
                ((EffectRenderer) this).drawMenu(graphics, items);
                if ((((GameState) this).pressedKeys & 0x700020) != 0)
                    if ((((GameState) this).pressedKeys & 0x400000) != 0 || ((GameState) this).selected != 0)
                    {
                        changeStage(196608);
                        ((GameState) this).inMenu = false;
                        GameState.isInGame = false;
                        setState(0);
                    }
                    else
                        setState(4);
            }
            else if (((GameState) this).screenId == 10)
            {
                // State 10 opens slot selection in load mode, since continueFlag 1 makes the slot
                // screen load rather than save.
                setState(4);
                GameState.continueFlag = 1;
            }
            else if (((GameState) this).screenId == 8)
            {
                graphics.setColor(((GameState) this).bgColor);
                ((ActorBehavior) this).fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(((GameState) this).images[1], 0, 0, 0);
                int[] names = {37, 38, 39, 40, 41};
                int[] levels = {42, 43, 44};
                if ((((GameState) this).pressedKeys & 0xa0104) != 0)
                {
                    int directedChange = (((GameState) this).pressedKeys & 0x20004) != 0 ? -1 : 1;
                    ((GameState) this).selected = (((GameState) this).selected + directedChange + names.length) % names.length;
                }
                if ((((GameState) this).pressedKeys & 0x50050) != 0)
                {
                    int directedChange = (((GameState) this).pressedKeys & 0x10010) != 0 ? -1 : 1;
                    switch (((GameState) this).selected)
                    {
                        case 0 :
                            ((GameState) this).threshold = (((GameState) this).threshold + directedChange + 5 - 1) % 5 + 1;
                            break;

                        case 1 :
                            ((GameState) this).timeHalf = (((GameState) this).timeHalf + directedChange + 19 - 1) % 19 + 1;
                            break;

                        case 2 :
                            ((GameState) this).unitCount = 2 + (((GameState) this).unitCount + directedChange + 3 - 2) % 3;
                            break;

                        case 3 :
                            ((GameState) this).volumeLevel = (((GameState) this).volumeLevel + directedChange + 10) % 10;
                            break;

                        case 4 :
                            ((GameState) this).offset = (((GameState) this).offset + directedChange + 6 - 1) % 3 + 1;
                            break;
                    }
                }
                for (int i = 0; i < names.length; i++)
                {
                    int optionY = 104 + i * 12;
                    drawFontText(graphics, 0, langNames[names[i]], 22, optionY, 0);
                    if (i == ((GameState) this).selected)
                        ((ActorBehavior) this).drawFrameOffset(graphics, 10, optionY + 5, 6, 4);
                    String value = "";
                    switch (i)
                    {
                        case 0 :
                            value = new StringBuffer().append("").append(((GameState) this).threshold).toString();
                            break;

                        case 1 :
                            value = new StringBuffer().append(((GameState) this).timeHalf / 2).append((((GameState) this).timeHalf % 2 == 0 ? ":00" : ":30")).toString();
                            break;

                        case 2 :
                            value = new StringBuffer().append("").append(((GameState) this).unitCount).toString();
                            break;

                        case 3 :
                            value = new StringBuffer().append("").append(((GameState) this).volumeLevel).toString();
                            break;

                        case 4 :
                            value = langNames[levels[((GameState) this).offset - 1]];
                            break;
                    }
                    int valueX = 176 - getStringWidth(0, value) - 5;
                    drawFontText(graphics, 0, value, valueX, optionY, 0);
                    if (i == 3)
                        ((ActorBehavior) this).drawFrameOffset(graphics, valueX - 10 - 2, optionY + 5, 5, 4);
                }
                if ((((GameState) this).pressedKeys & 0x300020) != 0)
                {
                    ((ActorBehavior) this).resetGame(true);
                    changeStage(65536);
                    setState(0);
                    return true;
                }
                if ((((GameState) this).pressedKeys & 0x400000) != 0)
                {
                    setState(0);
                }
            }
            else if (((GameState) this).screenId == 12)
            {
                showMessage(graphics, "The game is terminated");
                if ((((GameState) this).pressedKeys & 0x300020) != 0)
                    BomberMan3D.getInstance().quit();
            }
            else if (((GameState) this).screenId == 13)
            {
                String[] items = {langNames[45], langNames[46]};
                graphics.setColor(((GameState) this).bgColor);
                ((ActorBehavior) this).fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(((GameState) this).images[1], 0, 0, 0);
                ((EffectRenderer) this).drawMenu(graphics, items);
                if ((((GameState) this).pressedKeys & 0x700020) != 0)
                    if ((((GameState) this).pressedKeys & 0x400000) != 0 || ((GameState) this).selected != 0)
                    {
                        setState(0);
                    }
                    else
                    {
                        ((GameState) this).introFrame = 0;
                        setState(0);
                        changeStage(458752);
                        ((EffectRenderer) this).playIntro(graphics);
                    }
            }
            else if (((GameState) this).screenId == 14)
            {
                ((EffectRenderer) this).drawMenu(graphics, ((GameState) this).messages);
                if ((((GameState) this).pressedKeys & 5242912) != 0)
                    setState(0);
            }
        }
        return true;
    }

    public final void showMessage(Graphics gr, String errMessage)
    {
        System.out.println(new StringBuffer().append("System Message Window").append(errMessage).toString());
    }

    public final void showNotify()
    {
        // Returning to the foreground during a game opens the menu, which pauses play.
        if (GameState.isInGame)
            setState(2);
        ((GameState) this).frameCount = 0;
        GameState.pendingTick = 0;
    }

    public final void hideNotify()
    {
        ((ActorBehavior) this).resetStage();
    }

    /**
     * 리소스 파일에서 이미지 개수와 각 이미지 데이터를 읽어 배열에 채운다.
     */
    public final void loadImages(Image[] images, String resourceName, boolean persist)
    {
        // Clears old references before the gc hint, so the previous images can be freed before the
        // new ones are decoded.
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
                images[i] = null;
            System.gc();
        }

        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
            // The stream begins with an image count, then for each image a length and that many
            // encoded bytes. images must hold at least count entries.
            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
                // A failing image is logged and skipped, leaving its entry null, and reading goes
                // on with the next one.
                try
                {
                    int size = dis.readInt();
                    byte[] buffer = new byte[size];
                    dis.readFully(buffer);
                    images[i] = Image.createImage(buffer, 0, buffer.length);
                }
                catch (Exception e)
                {
                    System.out.println(new StringBuffer().append("ex load img: ").append(resourceName).append(" #").append(i).toString());
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("ex loading images: ").append(resourceName).toString());
            e.printStackTrace();
        }
        // dis is still null if the resource could not be opened; the resulting exception is caught
        // and ignored.
        try
        {
            dis.close();
        }
        catch (Exception ignored)
        {
        }
    }

    public final void loadResources()
    {
        loadImages(((GameState) this).introImages, "/e.bin", false);
    }

    /**
     * 사각형을 세로 방향 색 그라데이션으로 채운다.
     */
    public final void fillGradient(Graphics graphics, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int divisions)
    {
        int gradientR = 0;
        int gradientG = 0;
        int gradientB = 0;
        // The rows that do not divide evenly go to the first band: h = 74 with 3 divisions gives
        // step 24 and remainder 2, so the first band is 26 rows tall. divisions must be non-zero.
        int step = h / divisions;
        int r = h - step * divisions;
        for (int i = 0; i < divisions; i++)
        {
            // Each channel goes linearly from the first colour to the second without reaching it;
            // the last band uses (divisions - 1) / divisions of the change. Values below 0 are
            // clamped.
            gradientR = r1 + (r2 - r1) * i / divisions;
            if (gradientR < 0)
                gradientR = 0;
            gradientG = g1 + (g2 - g1) * i / divisions;
            if (gradientG < 0)
                gradientG = 0;
            gradientB = b1 + (b2 - b1) * i / divisions;
            if (gradientB < 0)
                gradientB = 0;
            graphics.setColor(gradientR, gradientG, gradientB);
            if (i == 0)
                graphics.fillRect(x, y + i * step, w, step + r);
            else
                graphics.fillRect(x, y + i * step + r, w, step);
        }
    }

    /**
     * 종료 연출 애니메이션을 재생한 뒤 게임을 끝낸다.
     */
    public final void playIntro(Graphics graphics)
    {
        loadResources();
        ((ActorBehavior) this).playSound(9);
        ((GameState) this).introFrame = ((GameState) this).introFrame + 1;
        // introFrame is bumped once before the loop and again each pass, so starting from 0 the
        // loop draws frames 2 through 10 (9 frames at 140 ms each) and then quits the application.
        while (((GameState) this).introFrame < 10)
        {
            ((GameState) this).introFrame = ((GameState) this).introFrame + 1;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 176, 220);
            fillGradient(graphics, 0, getHeight() * 2 / 3, 176, 74, 255, 255, 255, 150, 150, 180, getHeight() / 3);
            int[] frames = {0, 1, 2, 1};
            int[] offsetX = {-14, 11, -19, 19, -25, 34, -19, 19};
            // Frame and offset pairs share the index introFrame % 4; offsetX holds an (x, y) pair
            // per frame, so frame 2 uses offsetX[4] = -25 and offsetX[5] = 34, drawn relative to
            // the base image at (62, 51).
            graphics.drawImage(((GameState) this).introImages[1 + frames[((GameState) this).introFrame % frames.length]], 62 + offsetX[2 * (((GameState) this).introFrame % frames.length)], 51 + offsetX[2 * (((GameState) this).introFrame % frames.length) + 1], 20);
            graphics.drawImage(((GameState) this).introImages[0], 62, 51, 20);
            try
            {
                Thread.sleep(140L);
            }
            catch (Exception ignored)
            {
            }
            ((GameState) this).refreshScreen();
        }
        ((ActorBehavior) this).resetStage();
        BomberMan3D.getInstance().quit();
    }
}
