import com.mascotcapsule.micro3d.v3.Util3D;
import javax.microedition.lcdui.Graphics;

public final class EffectRenderer extends ActorBehavior
        implements Runnable
{
	/**
	 * 绘制过关画面。
	 * @param g 用于渲染画面的标准Graphics对象
	 */
	public final void drawClearScreen(Graphics g) {
		int rx = 4096;
		// 在105到135帧之间缩放系数变化
		if (modeTimer > 105 && modeTimer < 135) {
			// The zoom factor peaks at frame 120. There (15 - 0) * 2 / 15 adds 8192, so rx =
			// 12288. At frames 106 and 134 it adds only 4096 * 1 * 2 / 15 = 546. Outside 105..135
			// it stays 4096.
			rx += 4096 * (15 - Math.abs(120 - modeTimer)) * 2 / 15;
		}

		if (modeTimer < 120) {
			cameraMode = 0;
			// The camera eases over frames 0..119. At frame 0 the angles are (0, 90) and the
			// distance is 7680. At frame 119 they reach about (-89, 1) and 1330, ending near the
			// frame-120 orbit setup.
			setCamera(0, 0, 0,
					0 - modeTimer * 90 / 120,
					90 - modeTimer * 90 / 120,
					7680 - modeTimer * 6400 / 120);
		}
		else {
			cameraMode = 1;
			setCamera(camX, camY, camZ, frameCounter/2, 40, 4096);
		}
		// 绘制背景
		setProjection(offscreen, 0, 0, 176, 220, modeTimer >= 90 && modeTimer < 150
				? zoom * 4096 / rx
				: zoom);
		clearBuffer(offscreen);
		setSunLight(offscreen, 4096);
		if (modeTimer < 120) {
			int sx,sy;
			for (int i = 0; i < cameraPath.length; i+=2) {
				// Stars are staggered by their pair index. The pair at index i starts its burst at
				// frame 45 + i. Because of the halving, each of the 6 burst frames d = 0..5 lasts
				// 2 ticks. After that the star is no longer drawn.
				int d = (modeTimer - i - 45) / 2;
				sx = (cameraPath[i]-5)*256;
				sy = (cameraPath[i+1]-3)*256;
				if (d < 0) {
					// Before its burst, each star loops through 4 idle frames selected by angle.
					addSprite(sx, 0, sy, 0, 0, -128, 23, frameCounter*4/30&3, 0, 4096, 4096, 0);
				}
				else if (d < 6) {
					addSprite(sx, 0, sy, 0, 0, -128, 30, d, 1, 12288, 12288, 0);
				}
			}
			drawEffects(offscreen);
		}
		if (modeTimer >= 120) {
			if (figures[13] != null) {
				renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			drawTiles(offscreen);
			renderObjects(offscreen);
		}
		renderSprites(offscreen);
		offscreen.flush();
		setClipRect(g, 0, 0, 176, 220);
		if (modeTimer >= 120) {
			g.drawImage(images[1], 0, 0, 0);
		}

		if (modeTimer >= 150 && ! inMenu) {
			int _w = getStringWidth(0, langNames[24 + menuIndex]);
			drawFontText(g, 0, langNames[24 + menuIndex], (176-_w)/2, 96, 0);

			// 标志位被置上时图标放大显示
			int scr;
			// A set bit draws the icon at 4608 / 4096 = 1.125 scale.
			scr = (dirtyFlags & 0x1000) != 0 ? 4096+512 : 4096;
			drawFrame(g, 11, 99, scr, scr, 6, 1);
			scr = (dirtyFlags & 0x2000) != 0 ? 4096+512 : 4096;
			drawFrame(g, 154, 99, scr, scr, 6, 3);
			// Both bits are cleared after drawing. The enlargement therefore lasts only one frame
			// unless the bits are set again.
			dirtyFlags &= ~0x3000;

			String spStr = langNames[21];
			drawFontText(g, 0, spStr, 22, 117, 0);
			drawNumber(g, 117, 117, 0, highScore, 6);

			// 计算已完成关卡的百分比
			int killed = 0;
			for (int i = 7; i < 28; i++) {
				killed += cleared[i] ? 1 : 0;
			}
			String memoStr = langNames[19];
			drawFontText(g, 0, memoStr, 22, 129, 0);
			// Slots 7..27 are the 21 counted stages. The percentage uses integer division, so 10
			// cleared gives 1000 / 21 = 47%.
			String midstr = Integer.toString(killed*100/21) + "%";
			drawFontText(g, 0, midstr, 165-getStringWidth(0, midstr), 129, 0);
		}
	}

	public final void updateState() {
		switch (mode) {
		case 131072:
			for (int i = 0; i < 4; i++) {
				// cursor packs page * 7 + slot. Here cursor / 7 is the page and links is indexed
				// by page.
				int cs = stage / 7;
				if ((pressedKeys & directionKeys[i]) != 0 && links[cs][i] != -1) {
					// Moving always lands on slot 1 of the linked page. The move starts only if
					// that slot is already visited.
					nextStage = links[cs][i] * 7 + 1;
					if (visited[nextStage]) {
						changeStage(131073);
					}
				}
			}
			if ((pressedKeys & 0x700020) != 0) {
				changeStage(131075);
				return; // change stage
			}
			break;
		case 131073:
			modeTimer++;
			if (modeTimer == 20) {
				stage = nextStage;
				changeStage(131072);
				return; // change stage
			}
			break;
		case 131074:
			int to1 = stage - stage%7 + 1;
			visited[to1] = true;
			// From page 1 the next slot to open is 7 ahead. From any other page it is 14 ahead.
			int to2 = to1 + (stage/7 == 1 ? 7 : 14);
			if (visited[to2]) {
				changeStage(131072);
				return;
			}
			modeTimer++;
			// The unlock takes effect on tick 20, matching the 20-step road growth drawn in
			// drawWorldMap.
			if (modeTimer == 20) {
				visited[to2] = true;
				visited[to2 + 7] = false;
			}
			break;
		case 131075:
			modeTimer++;
			if (modeTimer == 20) {
				stage = stage - stage%7 + 1;
				nextStage = stage;
				// Entering the second map chooses 65536 when neither slot 2 nor slot 3 of this
				// page is visited. Otherwise it chooses 262144.
				if (visited[stage + 1] == false &&
						visited[stage + 2] == false) {
					changeStage(65536);
				}
				else {
					changeStage(262144);
				}
			}
			break;
		}
	}

	/**
	 * 绘制第一层地图。
	 * @param g 标准的图形对象。
	 */
	public final void drawWorldMap(Graphics g) {
		if (tiles != null) {
			cameraMode = 1;
			camX = mapWidth * 128;
			camY = 0;
			camZ = mapHeight * 128;
			setCamera(camX, camY, camZ, frameCounter / 2, 55, 6144);
			setProjection(offscreen, 0, 38, 176, 182, zoom);
			clearBuffer(offscreen);
			setSunLight(offscreen, 4096);
			if (figures[13] != null) {
				renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			else {
				renderFloor(offscreen, false);
			}
			drawTiles(offscreen);
			renderObjects(offscreen);
			int i;
			for (i = 0; i < gimmicks.length; i++) {
				drawEffect(offscreen, gimmicks[i]);
			}
			setViewLight(offscreen, 4096);
			for (i = 0; i < goals.length; i++) {
				drawPulse(offscreen, goals[i]);
			}
			renderSprites(offscreen);
			offscreen.flush();

			offscreen.release(g);
		}

		// 绘制第一层的道路
		int[] p0, p1;
		int curLv, nxLv, p0page, p1page;
		for (int i = 0; i < routeA.length; i++) {
			curLv = 20;
			// nxLv repeats the to2 computation from updateState. The road whose start is that
			// slot, or the slot 7 after it, is the one animated.
			nxLv = (stage-stage%7) + 1 + (stage/7 == 1 ? 7 : 14);
			p0page = routeA[i][0] * 7 + 1;
			p1page = routeA[i][1] * 7 + 1;
			// 新开通的道路按timer逐步画出
			if (mode == 131074 &&
					(p0page == nxLv || p0page == nxLv + 7) &&
					visited[p0page] == false && visited[p1page]) {
				curLv = modeTimer;
			}
			else if (visited[p0page] == false || visited[p1page] == false) {
				continue;
			}
			p0 = nodes[routeA[i][0]];
			p1 = nodes[routeA[i][1]];
			int dx = p1[0] - p0[0];
			int dy = p1[1] - p0[1];
			int ln = Util3D.sqrt(dx * dx + dy * dy);
			// Dots are placed every 8 pixels. The loop skips 3 dots at each end so the road does
			// not overlap the markers. curLv / 20 reveals a fraction of the road, with 20 meaning
			// the whole road. If the road is shorter than 8 pixels, e = 0 and the loop never runs,
			// so there is no division by zero.
			for (int j = 3, e = ln / 8; j < e * curLv / 20 && j <= e - 3; j += 1) {
				drawFrameOffset(g,6 + (p0[0] * (e - j) + p1[0] * j) / e,
				             p0[1] + 6,
				             3, 0);
			}
		}
		// 绘制第一层的标点
		for (int i = 1; i < nodes.length; i++) {
			if (mode == 131075 && (i == stage / 7)) {
				continue;
			}
			drawFrameOffset(g, nodes[i][0], nodes[i][1], 8, i);
		}
		// 绘制主角
		p0 = nodes[stage / 7];
		int arcval = frameCounter * 256;
		curLv = p0[0];
		nxLv = p0[1];
		// 过渡状态则绘制节点插值
		if (mode == 131073) {
			p1 = nodes[nextStage / 7];
			int i = modeTimer;
			int k = 20 - i;
			// This is a linear blend over the same 20 ticks that state 131073 counts before it
			// commits cursor = target.
			curLv = (p0[0] * k + p1[0] * i) / 20;
			nxLv = (p0[1] * k + p1[1] * i) / 20;
		}
		// 绘制4个方向指示
		if (mode == 131072 && (frameCounter & 8) == 0) {
			for (int i = 0; i < 4; i++) {
				int cclv = stage / 7;
				if (links[cclv][i] == -1 || ! visited[links[cclv][i] * 7 + 1]) {
					continue;
				}
				drawFrame(g, curLv + directions[i][0] * 18 +
				                (directions[i][0] != 0 ? 0 : nodes[cclv][0] < nodes[links[cclv][i]][0]
				                    ? 9 : -9),
				                nxLv + directions[i][1] * 18,
				                4096, 4096, 6, i);
			}
		}
		// Util3D.sin is scaled by 4096, so the bob is ±8 pixels. The squash is ±1024 out of 4096,
		// with width and height moving in opposite directions.
		drawFrame(g, curLv, nxLv - 12 + (Util3D.sin(arcval) * 8 >> 12),
				4096 + Util3D.sin(arcval)/4, 4096 - Util3D.sin(arcval)/4, 2, 0);
		// 底部文字
		String pageText = new String(langNames[9] + " " + Integer.toString(stage/7));
		drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);

		if (mode == 131075) {
			int pageid = stage / 7;
			int ch = modeTimer;
			int p0x = nodes[2][0];
			int p0y = 36;
			// The page marker moves toward (nodes[2] x, 36) over 20 ticks.
			int dx = (p0x - nodes[pageid][0]) * ch / 20;
			int dy = (p0y - nodes[pageid][1]) * ch / 20;
			drawFrameOffset(g, nodes[pageid][0] + dx, nodes[pageid][1] + dy, 8, pageid);
		}
		// flags is overwritten here rather than OR-ed, so any bits set earlier are discarded.
		dirtyFlags = 0x0002;
		drawHud(g);
	}

	/**
	 * 绘制第二层地图。
	 * @param g 标准的Graphics对象。
	 */
	public final void drawSecondMap(Graphics g) {
		if (tiles != null) {
			setCamera(camX, camY, camZ, viewPitch, viewYaw, viewRange);
			setProjection(offscreen, 0, 38, 176, 182, zoom);
			clearBuffer(offscreen);
			setSunLight(offscreen, 4096);
			if (figures[13] != null) {
				renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			else {
				renderFloor(offscreen, false);
			}
			drawTiles(offscreen);
			renderObjects(offscreen);
			int i;
			for (i = 0; i < gimmicks.length; i++) {
				drawEffect(offscreen, gimmicks[i]);
			}
			setViewLight(offscreen, 4096);
			for (i = 0; i < goals.length; i++) {
				drawPulse(offscreen, goals[i]);
			}
			renderSprites(offscreen);
			renderTint(offscreen, 64);
			offscreen.flush();
		}

		int[] p0, p1;
		int curLv, nxLv, p0page, p1page;
		int page;
		for (int i = 0; i < routeB.length; i++) {
			curLv = 20;
			page = stage - stage%7;
			// 新开通的道路按timer逐步画出
			if (mode == 262146 &&
					((nextStage == page + routeB[i][1] && visited[page + routeB[i][1]] == false &&
					  visited[page + routeB[i][0]]) ||
					 (nextStage == page + routeB[i][0] && visited[page + routeB[i][0]] == false &&
					  visited[page + routeB[i][1]]))) {
				curLv = modeTimer;
			}
			else if (routeB[i][0] != 7 && routeB[i][1] != 7 &&
					 (visited[page + routeB[i][0]] == false ||
					  visited[page + routeB[i][1]] == false)) {
				continue;
			}
			p0 = nodesB[routeB[i][0]];
			p1 = nodesB[routeB[i][1]];
			int dx = p1[0] - p0[0];
			int dy = p1[1] - p0[1];
			int ln = Util3D.sqrt(dx * dx + dy * dy);
			// Unlike the first map, dots start at j = 1 and run to the end. Again, e = 0 skips the
			// loop.
			for (int j = 1, e = ln / 8; j < e*curLv/20; j += 1) {
				drawFrameOffset(g,(p0[0] * (e - j) + p1[0] * j) / e,
				             (p0[1] * (e - j) + p1[1] * j) / e,
				             3, 0);
			}
		}

		for (int i = 0; i < 7; i++) {
			drawFrameOffset(g, nodesB[i][0], nodesB[i][1], 3,
					cleared[stage - stage%7 + i] ? 2 : 1);
		}
		// 绘制主角
		p0 = nodesB[stage % 7];
		int arcval = frameCounter * 256;
		curLv = p0[0];
		nxLv = p0[1];
		// 过渡状态则绘制节点插值
		if (mode == 262145) {
			// target minus the page base gives the destination slot within nodesB.
			p1 = nodesB[nextStage - (stage - stage%7)];
			page = modeTimer;
			int k = 20 - page;
			curLv = (p0[0] * k + p1[0] * page) / 20;
			nxLv = (p0[1] * k + p1[1] * page) / 20;
		}
		if (mode == 262144 && (frameCounter & 8) == 0) {
			for (int i = 0; i < 4; i++) {
				int cclv = stage % 7;
				if (moveTable[cclv][i] == -1 ||
				    (moveTable[cclv][i] != 7 &&
				     visited[stage - cclv + moveTable[cclv][i]] == false)) {
					continue;
				}
				drawFrame(g, curLv + directions[i][0] * 18 +
				                (directions[i][0] != 0 ? 0 : nodesB[cclv][0] < nodesB[moveTable[cclv][i]][0]
				                	 ? 9 : -9),
				                nxLv + directions[i][1] * 18,
				                4096, 4096, 6, i);
			}
		}
		drawFrame(g, curLv, nxLv - 12 + (Util3D.sin(arcval) * 8 >> 12),
				4096 + Util3D.sin(arcval)/4, 4096 - Util3D.sin(arcval)/4, 2, 0);
		int pagext = getStringWidth(0, langNames[9]);
		// Slot 0 shows the plain page label plus an extra tag. Other slots show a "page-slot"
		// label.
		if (stage % 7 == 0) {
			String pageText = new String(langNames[9] + " " + Integer.toString(stage/7));
			drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);
			int tagWidth = getStringWidth(0, langNames[10]);
			drawFontText(g, 0, langNames[10], (176 - tagWidth) / 2, 143, 0);
		}
		else {
			String pageText = new String(langNames[9] + " " + Integer.toString(stage/7)+"-"+
											 Integer.toString(stage % 7));
			drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);
		}
		dirtyFlags = 0x0002;
		drawHud(g);
	}

	public final void resetObjects() {
		// 重置全部单位状态
		int i, j;
		for (i = 0; i < characters.length; i++) {
			resetActor(characters[i]);
		}
		for (i = 0; i < bombs.length; i++) {
			resetActor(bombs[i]);
		}
		for (i = 0; i < blasts.length; i++) {
			resetActor(blasts[i]);
		}
		for (i = 0; i < effectPool.length; i++) {
			resetActor(effectPool[i]);
		}
		for (i = 0; i < tiles.length; i++) {
			int[] _od = tiles[i];
			// Stage entries of type 2 and 3 revert to type 0 on reset.
			if (_od[0] == 3 || _od[0] == 2) {
				_od[0] = 0;
			}
		}
		for (j = 0; j < unitCount; j++) {
			int[] u = characters[j];
			// Only units whose u[25] has reached threshold are placed. They are all placed at the
			// map centre, with height sampled from the terrain.
			if (u[25] < threshold) continue;
			u[0] = j;
			u[2] = mapWidth * 128;
			u[4] = mapHeight * 128;
			u[3] = sampleHeight(u[2], u[4]);

			u[9] = 5;
			u[16] = -1;
			u[23] = -1;
			for (i = 27; i < 35; i++) {
				u[i] = 0;
			}
		}
	}

	public final void updateFrame() {
		modeTimer++;
		for (int i = 0; i < characters.length; i++) {
			int[] u = characters[i];
			if (u[0] == -1) {
				continue;
			}
			u[10]++;
		}
		// One effect is spawned per frame at a random x in ±mapX * 128 and a random z in ±mapZ *
		// 128. Its height is 1280 and it falls with a downward speed of 16..31.
		spawnEffect(randomInt(mapWidth*256*2) - mapWidth*128,
					1280,
					randomInt(mapHeight*256*2) - mapHeight*128,
					randomInt(32)-16,
					-16 - randomInt(16),
					randomInt(32)-16,
					12);
		updateEffects();
		if ((pressedKeys & 0x300020) != 0) {
			changeStage(196608);
			isInGame = false;
			inMenu = false;
		}
	}

	/**
	 * 展示当前关卡的介绍。
	 * @param g 标准的图形对象。
	 */
	public final void drawLevelIntro(Graphics g) {
		cameraMode = 1;
		camX = mapWidth * 128;
		camY = 256;
		camZ = mapHeight * 128;
		setCamera(camX, camY, camZ, modeTimer / 2, 30, 2560);
		setProjection(offscreen, 0, 0, 176, 220, zoom);
		clearBuffer(offscreen);
		setSunLight(offscreen, 4096);
		if (figures[13] != null) {
			renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
		}
		else {
			renderFloor(offscreen, false);
		}
		drawTiles(offscreen);
		renderObjects(offscreen);
		int i;
		for (i = 0; i < characters.length; i++) {
			renderEntity(offscreen, characters[i]);
		}
		drawEffects(offscreen);
		renderSprites(offscreen);
		offscreen.flush();
		String stmodeText = langNames[12];
		drawFontText(g, 0, stmodeText, (176 - getStringWidth(0, stmodeText)) / 2, 27, 0);
		int tagWidth = getStringWidth(0, langNames[16]);
		int ml = (176 - tagWidth) / 2;
		for (i = 0; i < unitCount; i++) {
			int[] u = characters[i];
			if (u[25] < threshold) continue;
			int t = ml - 10;
			drawFrameOffset(g, t - 1 - 1, 187, 2, i);
			drawFontText(g, 0, langNames[16], ml, 182, 0);
		}
	}

	/**
	 * 显示主角状态界面。
	 * @param g 标准的图形对象。
	 */
	public final void drawStatusScreen(Graphics g) {
		g.setColor(24, 72, 138);
		g.fillRect(0, 0, 176, 220);

		int ml;
		String statusTag = langNames[53];
		ml = (176 - getStringWidth(0, statusTag)) / 2;
		drawFontText(g, 0, statusTag, ml, 78, 0);
		// On the first frame only the title is drawn.
		if (modeTimer == 0) return;

		if ((gameFlags & 0x0020) != 0) {
			int tagWidth = getStringWidth(0, langNames[23]);
			ml = (176 - tagWidth) / 2;
			drawFontText(g, 0, langNames[23], ml, 91, 0);
		}
		String plvTag = langNames[8];
		drawFontText(g, 0, plvTag, 22, 117, 0);
		drawNumber(g, 125, 117, 0, score, 5);
		// 已完成关卡的百分比
		int killed = 0;
		for (int i = 7; i < 28; i++) {
			killed += cleared[i] ? 1 : 0;
		}
		drawFontText(g, 0, langNames[19], 22, 129, 0);
		// The number is drawn at a fixed x, so wider values can run into the "%" drawn at 157.
		drawFontText(g, 0, Integer.toString(killed*100/21), 149, 129, 0);
		drawFontText(g, 0, "%", 157, 129, 0);
	}
}
