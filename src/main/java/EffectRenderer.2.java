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
		if (timer > 105 && timer < 135) {
			// The zoom factor peaks at frame 120. There (15 - 0) * 2 / 15 adds 8192, so rx =
			// 12288. At frames 106 and 134 it adds only 4096 * 1 * 2 / 15 = 546. Outside 105..135
			// it stays 4096.
			rx += 4096 * (15 - Math.abs(120 - timer)) * 2 / 15;
		}

		if (timer < 120) {
			cameraMode = 0;
			// The camera eases over frames 0..119. At frame 0 the angles are (0, 90) and the
			// distance is 7680. At frame 119 they reach about (-89, 1) and 1330, ending near the
			// frame-120 orbit setup.
			setCamera(0, 0, 0,
					0 - timer * 90 / 120,
					90 - timer * 90 / 120,
					7680 - timer * 6400 / 120);
		}
		else {
			cameraMode = 1;
			setCamera(camX, camY, camZ, angle/2, 40, 4096);
		}
		// 绘制背景
		renderBackdrop(frame, 0, 0, 176, 220, timer >= 90 && timer < 150
				? zoom * 4096 / rx
				: zoom);
		clearBuffer(frame);
		applyLighting(frame, 4096);
		if (timer < 120) {
			int sx,sy;
			for (int i = 0; i < starPos.length; i+=2) {
				// Stars are staggered by their pair index. The pair at index i starts its burst at
				// frame 45 + i. Because of the halving, each of the 6 burst frames d = 0..5 lasts
				// 2 ticks. After that the star is no longer drawn.
				int d = (timer - i - 45) / 2;
				sx = (starPos[i]-5)*256;
				sy = (starPos[i+1]-3)*256;
				if (d < 0) {
					// Before its burst, each star loops through 4 idle frames selected by angle.
					addSprite(sx, 0, sy, 0, 0, -128, 23, angle*4/30&3, 0, 4096, 4096, 0);
				}
				else if (d < 6) {
					addSprite(sx, 0, sy, 0, 0, -128, 30, d, 1, 12288, 12288, 0);
				}
			}
			drawEffects(frame);
		}
		if (timer >= 120) {
			if (images[13] != null) {
				renderFigure(frame, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			drawTiles(frame);
			renderObjects(frame);
		}
		renderSprites(frame);
		frame.flush();
		setClipRect(g, 0, 0, 176, 220);
		if (timer >= 120) {
			g.drawImage(hudImages[1], 0, 0, 0);
		}

		if (timer >= 150 && ! introDone) {
			int _w = getStringWidth(0, langNames[24 + langIndex]);
			drawFontText(g, 0, langNames[24 + langIndex], (176-_w)/2, 96, 0);

			// 标志位被置上时图标放大显示
			int scr;
			// A set bit draws the icon at 4608 / 4096 = 1.125 scale.
			scr = (flags & 0x1000) != 0 ? 4096+512 : 4096;
			drawSprite2d(g, 11, 99, scr, scr, 6, 1);
			scr = (flags & 0x2000) != 0 ? 4096+512 : 4096;
			drawSprite2d(g, 154, 99, scr, scr, 6, 3);
			// Both bits are cleared after drawing. The enlargement therefore lasts only one frame
			// unless the bits are set again.
			flags &= ~0x3000;

			String spStr = langNames[21];
			drawFontText(g, 0, spStr, 22, 117, 0);
			drawMeter(g, 117, 117, 0, ammo, 6);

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
		switch (state) {
		case 131072:
			for (int i = 0; i < 4; i++) {
				// cursor packs page * 7 + slot. Here cursor / 7 is the page and links is indexed
				// by page.
				int cs = cursor / 7;
				if ((keys & keyMasks[i]) != 0 && links[cs][i] != -1) {
					// Moving always lands on slot 1 of the linked page. The move starts only if
					// that slot is already visited.
					target = links[cs][i] * 7 + 1;
					if (visited[target]) {
						changeStage(131073);
					}
				}
			}
			if ((keys & 0x700020) != 0) {
				changeStage(131075);
				return; // change stage
			}
			break;
		case 131073:
			timer++;
			if (timer == 20) {
				cursor = target;
				changeStage(131072);
				return; // change stage
			}
			break;
		case 131074:
			int to1 = cursor - cursor%7 + 1;
			visited[to1] = true;
			// From page 1 the next slot to open is 7 ahead. From any other page it is 14 ahead.
			int to2 = to1 + (cursor/7 == 1 ? 7 : 14);
			if (visited[to2]) {
				changeStage(131072);
				return;
			}
			timer++;
			// The unlock takes effect on tick 20, matching the 20-step road growth drawn in
			// drawWorldMap.
			if (timer == 20) {
				visited[to2] = true;
				visited[to2 + 7] = false;
			}
			break;
		case 131075:
			timer++;
			if (timer == 20) {
				cursor = cursor - cursor%7 + 1;
				target = cursor;
				// Entering the second map chooses 65536 when neither slot 2 nor slot 3 of this
				// page is visited. Otherwise it chooses 262144.
				if (visited[cursor + 1] == false &&
						visited[cursor + 2] == false) {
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
		if (stageData != null) {
			cameraMode = 1;
			camX = mapX * 128;
			camY = 0;
			camZ = mapZ * 128;
			setCamera(camX, camY, camZ, angle / 2, 55, 6144);
			renderBackdrop(frame, 0, 38, 176, 182, zoom);
			clearBuffer(frame);
			applyLighting(frame, 4096);
			if (images[13] != null) {
				renderFigure(frame, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			else {
				renderFloor(frame, false);
			}
			drawTiles(frame);
			renderObjects(frame);
			int i;
			for (i = 0; i < shadows.length; i++) {
				drawEffect(frame, shadows[i]);
			}
			applyFog(frame, 4096);
			for (i = 0; i < markers.length; i++) {
				drawPulse(frame, markers[i]);
			}
			renderSprites(frame);
			frame.flush();

			frame.release(g);
		}

		// 绘制第一层的道路
		int[] p0, p1;
		int curLv, nxLv, p0page, p1page;
		for (int i = 0; i < routeA.length; i++) {
			curLv = 20;
			// nxLv repeats the to2 computation from updateState. The road whose start is that
			// slot, or the slot 7 after it, is the one animated.
			nxLv = (cursor-cursor%7) + 1 + (cursor/7 == 1 ? 7 : 14);
			p0page = routeA[i][0] * 7 + 1;
			p1page = routeA[i][1] * 7 + 1;
			// 新开通的道路按timer逐步画出
			if (state == 131074 &&
					(p0page == nxLv || p0page == nxLv + 7) &&
					visited[p0page] == false && visited[p1page]) {
				curLv = timer;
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
				drawMarker(g,6 + (p0[0] * (e - j) + p1[0] * j) / e,
				             p0[1] + 6,
				             3, 0);
			}
		}
		// 绘制第一层的标点
		for (int i = 1; i < nodes.length; i++) {
			if (state == 131075 && (i == cursor / 7)) {
				continue;
			}
			drawMarker(g, nodes[i][0], nodes[i][1], 8, i);
		}
		// 绘制主角
		p0 = nodes[cursor / 7];
		int arcval = angle * 256;
		curLv = p0[0];
		nxLv = p0[1];
		// 过渡状态则绘制节点插值
		if (state == 131073) {
			p1 = nodes[target / 7];
			int i = timer;
			int k = 20 - i;
			// This is a linear blend over the same 20 ticks that state 131073 counts before it
			// commits cursor = target.
			curLv = (p0[0] * k + p1[0] * i) / 20;
			nxLv = (p0[1] * k + p1[1] * i) / 20;
		}
		// 绘制4个方向指示
		if (state == 131072 && (angle & 8) == 0) {
			for (int i = 0; i < 4; i++) {
				int cclv = cursor / 7;
				if (links[cclv][i] == -1 || ! visited[links[cclv][i] * 7 + 1]) {
					continue;
				}
				drawSprite2d(g, curLv + dirs[i][0] * 18 +
				                (dirs[i][0] != 0 ? 0 : nodes[cclv][0] < nodes[links[cclv][i]][0]
				                    ? 9 : -9),
				                nxLv + dirs[i][1] * 18,
				                4096, 4096, 6, i);
			}
		}
		// Util3D.sin is scaled by 4096, so the bob is ±8 pixels. The squash is ±1024 out of 4096,
		// with width and height moving in opposite directions.
		drawSprite2d(g, curLv, nxLv - 12 + (Util3D.sin(arcval) * 8 >> 12),
				4096 + Util3D.sin(arcval)/4, 4096 - Util3D.sin(arcval)/4, 2, 0);
		// 底部文字
		String pageText = new String(langNames[9] + " " + Integer.toString(cursor/7));
		drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);

		if (state == 131075) {
			int pageid = cursor / 7;
			int ch = timer;
			int p0x = nodes[2][0];
			int p0y = 36;
			// The page marker moves toward (nodes[2] x, 36) over 20 ticks.
			int dx = (p0x - nodes[pageid][0]) * ch / 20;
			int dy = (p0y - nodes[pageid][1]) * ch / 20;
			drawMarker(g, nodes[pageid][0] + dx, nodes[pageid][1] + dy, 8, pageid);
		}
		// flags is overwritten here rather than OR-ed, so any bits set earlier are discarded.
		flags = 0x0002;
		drawHud(g);
	}

	/**
	 * 绘制第二层地图。
	 * @param g 标准的Graphics对象。
	 */
	public final void drawSecondMap(Graphics g) {
		if (stageData != null) {
			setCamera(camX, camY, camZ, pitch, yaw, roll);
			renderBackdrop(frame, 0, 38, 176, 182, zoom);
			clearBuffer(frame);
			applyLighting(frame, 4096);
			if (images[13] != null) {
				renderFigure(frame, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			else {
				renderFloor(frame, false);
			}
			drawTiles(frame);
			renderObjects(frame);
			int i;
			for (i = 0; i < shadows.length; i++) {
				drawEffect(frame, shadows[i]);
			}
			applyFog(frame, 4096);
			for (i = 0; i < markers.length; i++) {
				drawPulse(frame, markers[i]);
			}
			renderSprites(frame);
			renderTint(frame, 64);
			frame.flush();
		}

		int[] p0, p1;
		int curLv, nxLv, p0page, p1page;
		int page;
		for (int i = 0; i < routeB.length; i++) {
			curLv = 20;
			page = cursor - cursor%7;
			// 新开通的道路按timer逐步画出
			if (state == 262146 &&
					((target == page + routeB[i][1] && visited[page + routeB[i][1]] == false &&
					  visited[page + routeB[i][0]]) ||
					 (target == page + routeB[i][0] && visited[page + routeB[i][0]] == false &&
					  visited[page + routeB[i][1]]))) {
				curLv = timer;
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
				drawMarker(g,(p0[0] * (e - j) + p1[0] * j) / e,
				             (p0[1] * (e - j) + p1[1] * j) / e,
				             3, 0);
			}
		}

		for (int i = 0; i < 7; i++) {
			drawMarker(g, nodesB[i][0], nodesB[i][1], 3,
					cleared[cursor - cursor%7 + i] ? 2 : 1);
		}
		// 绘制主角
		p0 = nodesB[cursor % 7];
		int arcval = angle * 256;
		curLv = p0[0];
		nxLv = p0[1];
		// 过渡状态则绘制节点插值
		if (state == 262145) {
			// target minus the page base gives the destination slot within nodesB.
			p1 = nodesB[target - (cursor - cursor%7)];
			page = timer;
			int k = 20 - page;
			curLv = (p0[0] * k + p1[0] * page) / 20;
			nxLv = (p0[1] * k + p1[1] * page) / 20;
		}
		if (state == 262144 && (angle & 8) == 0) {
			for (int i = 0; i < 4; i++) {
				int cclv = cursor % 7;
				if (dirsB[cclv][i] == -1 ||
				    (dirsB[cclv][i] != 7 &&
				     visited[cursor - cclv + dirsB[cclv][i]] == false)) {
					continue;
				}
				drawSprite2d(g, curLv + dirs[i][0] * 18 +
				                (dirs[i][0] != 0 ? 0 : nodesB[cclv][0] < nodesB[dirsB[cclv][i]][0]
				                	 ? 9 : -9),
				                nxLv + dirs[i][1] * 18,
				                4096, 4096, 6, i);
			}
		}
		drawSprite2d(g, curLv, nxLv - 12 + (Util3D.sin(arcval) * 8 >> 12),
				4096 + Util3D.sin(arcval)/4, 4096 - Util3D.sin(arcval)/4, 2, 0);
		int pagext = getStringWidth(0, langNames[9]);
		// Slot 0 shows the plain page label plus an extra tag. Other slots show a "page-slot"
		// label.
		if (cursor % 7 == 0) {
			String pageText = new String(langNames[9] + " " + Integer.toString(cursor/7));
			drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);
			int tagWidth = getStringWidth(0, langNames[10]);
			drawFontText(g, 0, langNames[10], (176 - tagWidth) / 2, 143, 0);
		}
		else {
			String pageText = new String(langNames[9] + " " + Integer.toString(cursor/7)+"-"+
											 Integer.toString(cursor % 7));
			drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);
		}
		flags = 0x0002;
		drawHud(g);
	}

	public final void resetObjects() {
		// 重置全部单位状态
		int i, j;
		for (i = 0; i < units.length; i++) {
			resetUnit(units[i]);
		}
		for (i = 0; i < items.length; i++) {
			resetUnit(items[i]);
		}
		for (i = 0; i < doors.length; i++) {
			resetUnit(doors[i]);
		}
		for (i = 0; i < traps.length; i++) {
			resetUnit(traps[i]);
		}
		for (i = 0; i < stageData.length; i++) {
			int[] _od = stageData[i];
			// Stage entries of type 2 and 3 revert to type 0 on reset.
			if (_od[0] == 3 || _od[0] == 2) {
				_od[0] = 0;
			}
		}
		for (j = 0; j < unitCount; j++) {
			int[] u = units[j];
			// Only units whose u[25] has reached threshold are placed. They are all placed at the
			// map centre, with height sampled from the terrain.
			if (u[25] < threshold) continue;
			u[0] = j;
			u[2] = mapX * 128;
			u[4] = mapZ * 128;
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
		timer++;
		for (int i = 0; i < units.length; i++) {
			int[] u = units[i];
			if (u[0] == -1) {
				continue;
			}
			u[10]++;
		}
		// One effect is spawned per frame at a random x in ±mapX * 128 and a random z in ±mapZ *
		// 128. Its height is 1280 and it falls with a downward speed of 16..31.
		spawnEffect(randomInt(mapX*256*2) - mapX*128,
					1280,
					randomInt(mapZ*256*2) - mapZ*128,
					randomInt(32)-16,
					-16 - randomInt(16),
					randomInt(32)-16,
					12);
		updateEffects();
		if ((keys & 0x300020) != 0) {
			changeStage(196608);
			inGame = false;
			introDone = false;
		}
	}

	/**
	 * 展示当前关卡的介绍。
	 * @param g 标准的图形对象。
	 */
	public final void drawLevelIntro(Graphics g) {
		cameraMode = 1;
		camX = mapX * 128;
		camY = 256;
		camZ = mapZ * 128;
		setCamera(camX, camY, camZ, timer / 2, 30, 2560);
		renderBackdrop(frame, 0, 0, 176, 220, zoom);
		clearBuffer(frame);
		applyLighting(frame, 4096);
		if (images[13] != null) {
			renderFigure(frame, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
		}
		else {
			renderFloor(frame, false);
		}
		drawTiles(frame);
		renderObjects(frame);
		int i;
		for (i = 0; i < units.length; i++) {
			renderEntity(frame, units[i]);
		}
		drawEffects(frame);
		renderSprites(frame);
		frame.flush();
		String stmodeText = langNames[12];
		drawFontText(g, 0, stmodeText, (176 - getStringWidth(0, stmodeText)) / 2, 27, 0);
		int tagWidth = getStringWidth(0, langNames[16]);
		int ml = (176 - tagWidth) / 2;
		for (i = 0; i < unitCount; i++) {
			int[] u = units[i];
			if (u[25] < threshold) continue;
			int t = ml - 10;
			drawMarker(g, t - 1 - 1, 187, 2, i);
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
		if (timer == 0) return;

		if ((hudFlags & 0x0020) != 0) {
			int tagWidth = getStringWidth(0, langNames[23]);
			ml = (176 - tagWidth) / 2;
			drawFontText(g, 0, langNames[23], ml, 91, 0);
		}
		String plvTag = langNames[8];
		drawFontText(g, 0, plvTag, 22, 117, 0);
		drawMeter(g, 125, 117, 0, level, 5);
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
